/*
 * Content provider that stores recent search queries, keeping only the query text, under the
 * authority taken from MyConfig.
 */
package com.dorrilia.lggwatch.provider;

import android.content.SearchRecentSuggestionsProvider;

import com.dorrilia.lggwatch.model.MyConfig;

/**
 * 搜索记录的provider
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = MyConfig.mProvider;
	public final static int MODE = DATABASE_MODE_QUERIES;

	public MySuggestionProvider() {
		// setupSuggestions must run in the constructor, and any SearchRecentSuggestions that
		// writes here must pass this same AUTHORITY and MODE.
		setupSuggestions(AUTHORITY, MODE);
	}
}
