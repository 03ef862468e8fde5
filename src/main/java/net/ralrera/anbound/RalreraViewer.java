/*
 * Lists remote topics page by page, with optional filters. onCreate clears any saved filter values
 * so each launch starts unfiltered, then wires the list and calls refresh. getLoader builds each
 * page's request from preferences set by the drawer's filter dialog and the settings screen, and
 * adds each parameter only when its value is present.
 */
package net.ralrera.anbound;

import android.os.Bundle;
import android.util.Log;

import net.ralrera.anbound.auxiliary.TopicListAdapter;
import net.ralrera.anbound.loader.TopicListLoader;
import net.ralrera.framework.communication.ExtendedNameValuePair;

@SuppressWarnings("unchecked")
public class RalreraViewer extends EndlessList {
    /**
     * Holds the same value, 100, as the base class's preferences request code.
     */
    protected static final int SUB_ACTIVITY_REQUEST_CODE = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuResId = R.menu.ralrera_viewer;
        setContentView(R.layout.list);
        setTitle(R.string.title_ralrera);
        listItemAdapter = new TopicListAdapter(getApplicationContext(), list);
        listView = findViewById(R.id.ListViewArticles);
        listView.setAdapter(listItemAdapter);

        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        // Because the keys are removed here, a filter lasts only while this screen instance is
        // open.
        if (prefs.getString("RalreraViewer.FilterDateBefore", null) != null) {
            prefs.edit().remove("RalreraViewer.FilterDateBefore").apply();
        }
        if (prefs.getString("RalreraViewer.FilterCategory", null) != null) {
            prefs.edit().remove("RalreraViewer.FilterCategory").apply();
        }

        // The first scroll callback starts a load, whose loader reads what is set above.
        listView.setOnScrollListener(this);
        refresh();
    }

    @Override
    protected TopicListLoader getLoader(long page, long topicId) {
        TopicListLoader listLoader = new TopicListLoader(this, this.isLocal());

        try {
            String downloadThumbnail = prefs.getString("preference_download_thumbnail", "true");
            // The thumbnail preference defaults to "true" here; any other stored value leaves the
            // parameter out rather than sending a false value.
            if (downloadThumbnail.equals("true")) {
                listLoader.builder.addParam(new ExtendedNameValuePair("thumbnail", downloadThumbnail));
            }

            // A topicId of 0 or less adds no high_id parameter.
            if (topicId > 0) {
                listLoader.builder.addParam(new ExtendedNameValuePair("high_id", String.valueOf(topicId)));
            }

            String filterDateBefore = prefs.getString("RalreraViewer.FilterDateBefore", null);
            if (filterDateBefore != null) {
                listLoader.builder.addParam(new ExtendedNameValuePair("date_before", filterDateBefore));
            }
            String filterCategory = prefs.getString("RalreraViewer.FilterCategory", null);
            if (filterCategory != null) {
                listLoader.builder.addParam(new ExtendedNameValuePair("category", filterCategory));
            }
        } catch (Exception e) {
            Log.v("net.ralrera.skyuptown", e.toString());
        }
        return listLoader;
    }

    @Override
    protected boolean isLocal() {
        return false;
    }
}
