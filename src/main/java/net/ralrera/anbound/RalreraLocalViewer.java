/*
 * Lists topics page by page in local mode. onCreate wires the list, adapter and listeners and then
 * calls refresh, and the base list asks getLoader for each page. getLoader builds a
 * TopicListLoader with isLocal true and sets only the page; it ignores the topic id argument and
 * adds no thumbnail or filter parameters.
 */
package net.ralrera.anbound;

import android.os.Bundle;

import net.ralrera.anbound.auxiliary.TopicListAdapter;
import net.ralrera.anbound.loader.TopicListLoader;

@SuppressWarnings("unchecked")
public class RalreraLocalViewer extends EndlessList {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuResId = R.menu.ralrera_local_viewer;
        setContentView(R.layout.list);
        setTitle(R.string.title_ralrera_local);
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
        listLoader.setPage(page);
        return listLoader;
    }

    @Override
    protected boolean isLocal() {
        return true;
    }
}
