/*
 * Lists the topics of one taxonomy term, taking the term id from the last path segment of the
 * launching intent's data URI and building on the EndlessList screen. onCreate wires the list,
 * adapter and listeners before calling refresh. getLoader builds each remote TopicListLoader from
 * preferences, the paging id and the term id.
 */
package net.ralrera.anbound;

import android.os.Bundle;
import android.util.Log;

import net.ralrera.anbound.auxiliary.TopicListAdapter;
import net.ralrera.anbound.loader.TopicListLoader;
import net.ralrera.framework.communication.ExtendedNameValuePair;

/**
 * Topics of one hot tag or column author. HotTagViewer passes the term taxonomy id as the last
 * path segment of the intent's data URI.
 */
@SuppressWarnings("unchecked")
public class TagViewer extends EndlessList {
    private String tagId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the intent has no data URI; the segment is kept as text and sent unchanged as
        // the tag parameter.
        tagId = getIntent().getData().getLastPathSegment();
        setContentView(R.layout.list);
        setTitle(R.string.title_tag);
        listItemAdapter = new TopicListAdapter(getApplicationContext(), list);
        listView = findViewById(R.id.ListViewArticles);
        listView.setAdapter(listItemAdapter);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        refresh();
    }

    @Override
    protected TopicListLoader getLoader(long page, long topicId) {
        TopicListLoader listLoader = new TopicListLoader(this, this.isLocal());

        try {
            // The preference is stored as a string; only the exact text "true", which is also the
            // default when unset, adds the thumbnail parameter.
            String downloadThumbnail = prefs.getString("preference_download_thumbnail", "true");
            if (downloadThumbnail.equals("true")) {
                listLoader.builder.addParam(new ExtendedNameValuePair("thumbnail", downloadThumbnail));
            }

            // Zero or below sends no high_id; a positive topic id is sent as the paging bound.
            if (topicId > 0) {
                listLoader.builder.addParam(new ExtendedNameValuePair("high_id", String.valueOf(topicId)));
            }

            listLoader.builder.addParam(new ExtendedNameValuePair("tag", tagId));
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
