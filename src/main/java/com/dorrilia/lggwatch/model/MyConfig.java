/*
 * Gathers app-wide constants: a cache folder path under external storage, built once when the
 * class loads, and fixed provider, section and version strings.
 */
package com.dorrilia.lggwatch.model;

import android.os.Environment;

import java.io.File;

public class MyConfig {
	public final static String cachePath = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "Android"
			+ File.separator
			+ "data"
			+ File.separator
			+ "com.ywh.android.cc"
			+ File.separator
			+ "candycrushsacache";

	public static final String mProvider = "com.fanatapp.samsunggearlive.provider.MySuggestionProvider";
	public static final String section = "167";
	public static final String version = "1.0";
}
