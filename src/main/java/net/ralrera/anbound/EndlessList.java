/*
 * Shows a list of topics that grows by one page at a time as the user scrolls to its end, and
 * opens or fetches a topic when it is tapped or chosen from the context menu. Subclasses supply
 * the page loader and say whether the list is local, which decides between the remove and add menu
 * entries. Each page load runs in AsyncLoader, which takes the single permit from loadingLock,
 * shows a placeholder row, fetches the page for currentPage and the last topic id, then appends
 * the page and advances currentPage. A null or empty page starts a five-second cool-down during
 * which load() does nothing, and refresh() resets the page, list, cool-down and permit.
 */
package net.ralrera.anbound;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import net.ralrera.anbound.auxiliary.TopicListAdapter;
import net.ralrera.anbound.loader.TopicListLoader;
import net.ralrera.anbound.loader.TopicLoader;
import net.ralrera.anbound.model.Topic;
import net.ralrera.anbound.model.TopicList;

public abstract class EndlessList extends RalreraActivity implements
    AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
  protected ListView listView;
  protected TopicList list;
  /**
   * Page number passed to the next load. refresh() sets it to 1, and it goes up by one for each
   * non-empty page appended.
   */
  protected long currentPage;
  protected TopicListAdapter listItemAdapter;
  private ProgressDialog progressDialog;

  /**
   * Time in epoch milliseconds before which load() returns at once, with 0 meaning no cool-down.
   * For example, an empty page arriving at t=1000 blocks loads until t=6000.
   */
  private long coolDownTime = 0;
  /**
   * One permit, so at most one page load runs at a time. AsyncLoader takes it in onPreExecute and
   * returns it in onPostExecute. refresh() puts in a new one.
   */
  private Semaphore loadingLock = new Semaphore(1);
  private static final long COOL_DOWN_INTERVAL = 5000; // 5 second

  /**
   * Item ids shared by onCreateContextMenu and onContextItemSelected to tell the chosen entry
   * apart.
   */
  private static final int CONTEXT_MENU_REMOVE = 1;
  private static final int CONTEXT_MENU_ADD = 2;
  private static final int CONTEXT_MENU_VIEW = 3;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The list must exist before any load, because AsyncLoader adds its placeholder here and
    // load() reads the last element.
    list = new TopicList();
  }

  @Override
  protected void refresh() {
    currentPage = 1;
    list.clear();
    // Clears any running cool-down so the refresh load below is not skipped.
    coolDownTime = 0;
    // A new permit, so the load below is not refused by an earlier one still holding the old one,
    // whose page is then dropped.
    loadingLock = new Semaphore(1);
    load();
  }

  /**
   * Only the cool-down is checked here. The permit is checked later, in AsyncLoader.onPreExecute,
   * so a call made while another load holds the permit still creates a task, and that task cancels
   * itself.
   */
  protected void load() {
    if (coolDownTime > 0) {
      if (System.currentTimeMillis() < coolDownTime) {
        return;
      }
    }
    coolDownTime = 0;

    // If last() throws, the id passed with the page stays 0.
    long topicId = 0;
    try {
      topicId = list.last().getId();
    } catch (Exception ignore) {
      // In case of empty topic list
    }

    try {
      new AsyncLoader(this).execute(currentPage, topicId);
    } catch (Exception e) {
      Log.v("net.ralrera.skyuptown", e.toString());
      // execute() runs onPreExecute before handing the task to its executor, so a failure after
      // that point can leave the permit taken. This gives the permit back.
      loadingLock.release();
    }
  }


  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {
    // True once the last visible row reaches the end of the list. For example, first 10 plus 5
    // visible is at least 15 items, so a load starts. This fires on every scroll callback, and the
    // cool-down and permit keep repeated calls from stacking loads.
    boolean loadMore =
        firstVisibleItem + visibleItemCount >= totalItemCount;
    if (loadMore) {
      load();
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  private void openItem(Topic t) {
    try {
      new AsyncTopicLoader(this, true).execute(t);
    } catch (Exception e) {
      Log.v("net.ralrera.skyuptown", e.toString());
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // Copies the list to an array to pick the topic at the tapped position, which relies on the
    // adapter showing topics in the list's iteration order.
    openItem(list.toArray(new Topic[list.size()])[position]);
  }

  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(getString(R.string.CONTEXT_MENU_TITLE));
    menu.add(Menu.NONE, CONTEXT_MENU_VIEW, Menu.NONE, getString(R.string.CONTEXT_MENU_VIEW));
    // Local lists offer removal, and other lists offer adding, which runs AsyncTopicLoader without
    // opening the viewer.
    if (isLocal()) {
      menu.add(Menu.NONE, CONTEXT_MENU_REMOVE, Menu.NONE, getString(R.string.CONTEXT_MENU_REMOVE));
    } else {
      menu.add(Menu.NONE, CONTEXT_MENU_ADD, Menu.NONE, getString(R.string.CONTEXT_MENU_ADD));
    }
  }

  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    Topic[] array = list.toArray(new Topic[list.size()]);
    Topic t;
    TopicLoader tl;
    switch (item.getItemId()) {
      case CONTEXT_MENU_REMOVE:
        // Deletes the topic from local storage through TopicLoader, then removes it from the shown
        // list and redraws.
        t = array[info.position];
        tl = new TopicLoader(this, t.getId());
        tl.deleteLocal();
        list.remove(t);
        listItemAdapter.notifyDataSetChanged();
        return true;
      case CONTEXT_MENU_ADD:
        try {
          new AsyncTopicLoader(this, false).execute(array[info.position]);
        } catch (Exception e) {
          Log.v("net.ralrera.skyuptown", e.toString());
        }
        return true;
      case CONTEXT_MENU_VIEW:
        openItem(array[info.position]);
        return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Returns the loader for a page number and the id of the last shown topic. It is called on the
   * background thread from AsyncLoader.doInBackground.
   */
  protected abstract TopicListLoader getLoader(long page, long topicId);

  protected abstract boolean isLocal();

  /**
   * Loads one page off the main thread. The parameters are the page number, then the last topic
   * id. The activity is held through a WeakReference, so each step does nothing once the activity
   * is gone.
   */
  protected static class AsyncLoader extends AsyncTask<Long, Integer, TopicList> {
    /**
     * Placeholder row with id 0 and the loading text. It is added in onPreExecute and removed in
     * onPostExecute.
     */
    private Topic dummyTopic;
    /**
     * The permit object taken in onPreExecute. It is compared afterwards with the activity's
     * current one to detect a refresh() in between.
     */
    private Semaphore lock;
    WeakReference<Context> mContext;

    AsyncLoader(Context context) {
      mContext = new WeakReference<>(context);
    }

    @Override
    protected TopicList doInBackground(Long... page) {

      TopicList newItems = null;

      Context context = mContext.get();
      if(context != null) {
        TopicListLoader topicListLoader = ((EndlessList) context).getLoader(page[0], page[1]);
        newItems = topicListLoader.getResult();
      }

      return newItems;
    }

    @Override
    protected void onPreExecute() {

      Context context = mContext.get();
      if(context != null) {
        EndlessList endlessList = (EndlessList) context;

        lock = endlessList.loadingLock;
        // When another load holds the permit, this task cancels itself. AsyncTask then skips
        // onPostExecute, so no placeholder or page is added.
        if (!lock.tryAcquire()) {
          cancel(true);
          return;
        }

        dummyTopic = new Topic();
        dummyTopic.setId(0);
        dummyTopic.setTitle(context.getString(R.string.loading));
        endlessList.list.add(dummyTopic);
        endlessList.listItemAdapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onPostExecute(TopicList result) {

      Context context = mContext.get();
      if(context != null) {
        EndlessList endlessList = (EndlessList) context;
        // The list was refreshed since this load began: its page belongs to the old list.
        if (lock != endlessList.loadingLock) {
          lock.release();
          return;
        }

        // currentPage is left unchanged here, so the same page is requested again once the
        // five-second cool-down ends.
        if (result == null || result.isEmpty()) {
          endlessList.coolDownTime = System.currentTimeMillis() + COOL_DOWN_INTERVAL;
        } else {
          endlessList.list.addAll(result);
          endlessList.currentPage++;
        }

        // The placeholder is removed and the permit returned in both cases, so the next scroll to
        // the end can load again.
        endlessList.list.remove(dummyTopic);
        endlessList.listItemAdapter.notifyDataSetChanged();
        lock.release();
      }

    }
  }

  /**
   * Fetches full data for one topic in the background and copies it into the Topic object the list
   * holds. It then either opens the topic in ItemViewer behind a cancelable progress dialog, or
   * only reports the result with a toast.
   */
  private static class AsyncTopicLoader extends AsyncTask<Topic, Integer, Topic> {
    /**
     * Set in doInBackground only when the fetched topic is valid, and read in onPostExecute to
     * choose between failure and success.
     */
    private boolean canOpen = false;
    private boolean openInItemViewer;
    WeakReference<Context> mContext;

    AsyncTopicLoader(Context context, boolean openInItemViewer) {

      mContext = new WeakReference<>(context);
      this.openInItemViewer = openInItemViewer;
    }

    @Override
    protected Topic doInBackground(Topic... topics) {
      Topic topic = null;

      Context context = mContext.get();
      if(context != null) {
        topic = topics[0];
        TopicLoader topicLoader = new TopicLoader(context, topic.getId());
        Topic result = topicLoader.getResult();
        if (result.isValid()) {
          // The row keeps its own added time, which orders the list it sits in.
          result.setAdded(topic.getAdded());
          // Writes the fetched fields into the same object the list holds, so notifyDataSetChanged
          // in onPostExecute shows them.
          topic.copy(result);
          canOpen = true;
        }

      }

      return topic;
    }

    @Override
    protected void onPreExecute() {

      Context context = mContext.get();
      if(context != null) {
        EndlessList endlessList = (EndlessList) context;
        if (!openInItemViewer) {
          Toast.makeText(endlessList, context.getString(R.string.CONTEXT_MENU_ADD_START), Toast.LENGTH_SHORT)
              .show();
        } else {
          endlessList.progressDialog =
              new ProgressDialog(endlessList);
          endlessList.progressDialog.setMessage(context
              .getString(R.string.loading_dialog_text));
          endlessList.progressDialog.setCancelable(true);
          endlessList.progressDialog
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  // Cancels without interrupting the fetch. AsyncTask then skips onPostExecute, so
                  // the viewer is not opened.
                  cancel(false);
                }
              });
          endlessList.progressDialog.show();
        }
      }

    }

    @Override
    protected void onPostExecute(Topic topic) {

      Context context = mContext.get();
      if(context != null) {
        EndlessList endlessList = (EndlessList) context;
        if (!canOpen) {
          Toast.makeText(endlessList, context.getString(R.string.CONTEXT_MENU_ADD_FAILURE),
              Toast.LENGTH_SHORT).show();
          if (endlessList.progressDialog != null) {
            endlessList.progressDialog.dismiss();
          }
        } else {
          if (!openInItemViewer) {
            Toast.makeText(endlessList, context.getString(R.string.CONTEXT_MENU_ADD_SUCCESS),
                Toast.LENGTH_SHORT).show();
          } else if (endlessList.progressDialog != null) {
            endlessList.progressDialog.dismiss();
          }
          endlessList.listItemAdapter.notifyDataSetChanged();

          if (openInItemViewer) {
            // The topic id becomes the last path segment of the data URI that ItemViewer receives.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.newsportal.example"
                + "/archives/" + topic.getId()), context,
                ItemViewer.class);
            endlessList.startActivity(i);
          }
        }
      }
    }
  }
}
