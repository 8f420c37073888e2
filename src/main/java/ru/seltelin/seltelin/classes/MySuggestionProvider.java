/*
 * Provides search suggestions taken from recently entered queries, registering its authority and
 * the query-only mode with the base class when constructed.
 */
package ru.seltelin.seltelin.classes;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY = "ru.seltelin.seltelin.classes.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider()
    {
        setupSuggestions(AUTHORITY, MODE);
    }
}
