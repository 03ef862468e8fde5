/*
 * Shows search results for a query that arrives in an ACTION_SEARCH intent and saves the query to
 * the recent-suggestions provider; any other intent closes the screen. getLoader builds each
 * page's request with thumbnail and high_id parameters as RalreraViewer does, plus the query as
 * the term parameter passed through an Encryptor.
 */
package net.ralrera.anbound;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;

import net.ralrera.anbound.auxiliary.SearchSuggestionProvider;
import net.ralrera.anbound.auxiliary.TopicListAdapter;
import net.ralrera.anbound.loader.TopicListLoader;
import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.ExtendedNameValuePair;

@SuppressWarnings("unchecked")
public class SearchViewer extends EndlessList {
    /**
     * The query from the search intent; if it is null, no term parameter is sent.
     */
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses RalreraViewer's drawer menu.
        menuResId = R.menu.ralrera_viewer;
        setContentView(R.layout.list);
        setTitle(R.string.title_search);
        listItemAdapter = new TopicListAdapter(getApplicationContext(), list);
        listView = findViewById(R.id.ListViewArticles);
        listView.setAdapter(listItemAdapter);

        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // recently query suggestions
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                    this,
                    SearchSuggestionProvider.AUTHORITY,
                    SearchSuggestionProvider.MODE);
            // The null second argument stores the query without an extra display line.
            suggestions.saveRecentQuery(query, null);

            // The first scroll callback starts a load, whose loader reads what is set above.
            listView.setOnScrollListener(this);
            refresh();
        } else {
            finish();
        }
    }

    @Override
    protected TopicListLoader getLoader(long page, long topicId) {
        TopicListLoader listLoader = new TopicListLoader(this, this.isLocal());
        Encryptor encryptor = new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true);

        try {
            // Unlike RalreraViewer, thumbnails default to off here; only a stored "true" adds the
            // parameter.
            String downloadThumbnail = prefs.getString("preference_download_thumbnail", "false");
            if (downloadThumbnail.equals("true")) {
                listLoader.builder.addParam(new ExtendedNameValuePair("thumbnail", downloadThumbnail));
            }

            if (topicId > 0) {
                listLoader.builder.addParam(new ExtendedNameValuePair("high_id", String.valueOf(topicId)));
            }

            if (query != null) {
                listLoader.builder.addParam(new ExtendedNameValuePair("term", query, encryptor, 1));
            }
        } catch (Exception e) {
            // A failure is logged, and the loader is still returned with the parameters added so
            // far.
            Log.v("net.ralrera.skyuptown", e.toString());
        }
        return listLoader;
    }

    @Override
    protected boolean isLocal() {
        return false;
    }
}
