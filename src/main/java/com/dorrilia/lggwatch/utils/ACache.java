/*
 * Caches strings on disk, one file per key, inside an ACache folder in the app's cache directory;
 * put writes a value and getAsString reads it back whole.
 */
package com.dorrilia.lggwatch.utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 简单的文件缓存: 每个key一个文件, 放在应用的缓存目录下
 */
public class ACache {
	private File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	public static ACache get(Context ctx) {
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	public void put(String key, String value) {
		try {
			// The file name is the decimal key.hashCode(), which can be negative, such as -12345;
			// an existing file for that name is overwritten.
			FileOutputStream fos = new FileOutputStream(new File(cacheDir, String.valueOf(key.hashCode())));
			fos.write(value.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 没有缓存时返回null */
	public String getAsString(String key) {
		File file = new File(cacheDir, String.valueOf(key.hashCode()));
		if (!file.exists())
			return null;
		try {
			// The buffer is sized from the file length so readFully fills it exactly; a read error
			// returns null, just as a missing file does.
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
