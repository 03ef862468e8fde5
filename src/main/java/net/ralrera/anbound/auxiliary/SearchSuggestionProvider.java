/*
 * Registers a recent-search suggestion provider under a fixed authority; DATABASE_MODE_QUERIES
 * makes the platform base class store past queries only.
 */
package net.ralrera.anbound.auxiliary;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider{
	
	public static final String AUTHORITY = "net.ralrera.skyuptown.auxiliary.SearchSuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;
	
	public SearchSuggestionProvider(){
		setupSuggestions(AUTHORITY, MODE);
	}

}
