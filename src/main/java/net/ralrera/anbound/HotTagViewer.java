/*
 * Shows a list of hot tags, or of column authors when the intent's style extra is
 * STYLE_COLUMN_AUTHOR, and opens TagViewer for the tapped entry. columnAuthorStyle, set once in
 * onCreate, picks the title, cache file name, loader and row text. refresh() runs AsyncLoader,
 * which clears the list and shows a progress dialog. It then reads the list from the cache in the
 * background, fetches it with the matching loader when the cache yields nothing, and finally fills
 * the adapter.
 */
package net.ralrera.anbound;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.ralrera.anbound.auxiliary.Cache;
import net.ralrera.anbound.loader.ColumnAuthorLoader;
import net.ralrera.anbound.loader.HotTagLoader;
import net.ralrera.anbound.model.Taxonomy;
import net.ralrera.anbound.model.TaxonomyList;

public class HotTagViewer extends RalreraActivity {
  /**
   * Intent extra key and its two values that choose what this screen lists.
   */
  public static final String STYLE = "style";
  public static final String STYLE_HOT_TAG = "hot_tag";
  public static final String STYLE_COLUMN_AUTHOR = "column_author";
  private ProgressDialog progressDialog;
  private TagAdapter tagAdapter;
  private TaxonomyList tagList;

  /**
   * Starts false, so a missing or unknown style shows hot tags.
   */
  private boolean columnAuthorStyle = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.hot_tag);

    String style = getIntent().getStringExtra(HotTagViewer.STYLE);

    // The extra may be absent, so null is checked before equals.
    if (style != null) {
      if (style.equals(HotTagViewer.STYLE_COLUMN_AUTHOR)) {
        columnAuthorStyle = true;
      }
    }

    if (columnAuthorStyle) {
      setTitle(R.string.column_author);
    } else {
      setTitle(R.string.title_hot_tag);
    }

    ListView listView = findViewById(R.id.ListViewTags);

    tagList = new TaxonomyList();
    tagAdapter = new TagAdapter(this, R.layout.hot_tag_row, tagList);
    listView.setAdapter(tagAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Picks the tapped entry from an array copy of tagList and passes its term taxonomy id in
        // the path of the data URI.
        long tagId =
            tagList.toArray(new Taxonomy[tagList.size()])[position]
                .getTermTaxonomyId();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri
            .parse("http://www.newsportal.example" + "/tagId/" + tagId), HotTagViewer.this,
            TagViewer.class);
        startActivity(i);
      }
    });

    // Runs after the adapter is set, since AsyncLoader.onPreExecute clears tagList and notifies
    // tagAdapter.
    refresh();
  }

  @Override
  protected void refresh() {
    try {
      new AsyncLoader(this).execute();
    } catch (Exception e) {
      Log.v("net.ralrera.skyuptown", e.toString());
    }
  }

  /**
   * Non-static so that getView can read columnAuthorStyle and use the activity's layout inflater.
   */
  private class TagAdapter extends ArrayAdapter<Taxonomy> {
    private TaxonomyList object;
    private int textViewResourceId;

    TagAdapter(Context context, int textViewResourceId, TaxonomyList objects) {
      super(context, textViewResourceId, objects);
      object = objects;
      this.textViewResourceId = textViewResourceId;
    }

    @Override
    public long getItemId(int position) {
      // Item ids are term taxonomy ids, which lets hasStableIds return true.
      return object.get(position).getTermTaxonomyId();
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView,
        @NonNull ViewGroup parent) {
      // Reuses a recycled row when the list offers one, and inflates a new row only otherwise.
      if (convertView == null) {
        convertView =
            getLayoutInflater().inflate(textViewResourceId, null);
      }

      TextView text = convertView.findViewById(R.id.TextViewTitle);
      // The item is read back through the parent AdapterView at this position.
      Taxonomy tag =
          (Taxonomy) ((AdapterView) parent).getItemAtPosition(position);
      if (columnAuthorStyle) {
        text.setText(tag.getAuthorDescription());
      } else {
        // For example, a tag titled Sports with count 12 shows as "Sports(12)".
        text.setText(tag.getTitle() + "(" + tag.getCount() + ")");
      }

      return convertView;
    }
  }

  protected static class AsyncLoader extends
      AsyncTask<Void, Void, TaxonomyList> {
    WeakReference<Context> mContext;

    AsyncLoader(Context context) {
      mContext = new WeakReference<>(context);
    }

    @Override
    protected TaxonomyList doInBackground(Void... params) {

      Context context = mContext.get();
      if(context == null) {
        return null;
      }

      HotTagViewer hotTagViewer = (HotTagViewer) context;

      TaxonomyList newItems;
      // Each style has its own cache file, so the two lists never overwrite each other.
      String fileName = hotTagViewer.columnAuthorStyle ? STYLE_COLUMN_AUTHOR : "hot_tags";
      Cache cache = new Cache(context);
      newItems =
          (TaxonomyList) cache.readSerializable(fileName,
              43200000 / 2);

      // A null or empty cache read leads to a fresh load, and that result is written back under
      // the same file name for later reads.
      if (newItems == null || newItems.size() == 0) {
        newItems = hotTagViewer.columnAuthorStyle ? new ColumnAuthorLoader(context).getResult() :
            new HotTagLoader(context).getResult();
        cache.writeSerializable(fileName, newItems);
      }

      return newItems;
    }

    @Override
    protected void onPreExecute() {

      Context context = mContext.get();
      if(context != null) {
        HotTagViewer hotTagViewer = (HotTagViewer) context;
        // Empties the shown list before loading, so old entries disappear while the dialog is up.
        hotTagViewer.tagList.clear();
        hotTagViewer.tagAdapter.notifyDataSetChanged();
        hotTagViewer.progressDialog = new ProgressDialog(context);
        hotTagViewer.progressDialog.setMessage(context.getString(R.string.loading_dialog_text));
        hotTagViewer.progressDialog.setCancelable(true);
        hotTagViewer.progressDialog.show();
      }

    }

    @Override
    protected void onPostExecute(TaxonomyList result) {

      Context context = mContext.get();
      if(context != null) {
        HotTagViewer hotTagViewer = (HotTagViewer) context;
        // The dialog is dismissed first. A null result, such as when the activity was gone during
        // the background step, leaves the list empty.
        if (hotTagViewer.progressDialog != null) {
          hotTagViewer.progressDialog.dismiss();
        }

        if (result != null) {
          hotTagViewer.tagList.addAll(result);
          hotTagViewer.tagAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
