/*
 * Shows a filter dialog with a category list and a date picker, either of which can be hidden
 * through the enable flags passed in. On creation it starts RetrieveCategoryTask, which reads the
 * category list from a cache or a loader in the background. The task then fills the list through
 * CategoryAdapter, whose item ids are term taxonomy ids. When the dialog stops, the checked ids
 * and the picked date are written to default preferences under keys prefixed with the viewer name.
 */
package net.ralrera.anbound.auxiliary;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.ralrera.anbound.R;
import net.ralrera.anbound.loader.CategoryListLoader;
import net.ralrera.anbound.model.Category;
import net.ralrera.anbound.model.CategoryList;

public class FilterDialog extends Dialog {
	
	/**
	 * Index 0 shows the date picker and index 1 the category list, so the array must hold at least
	 * two entries.
	 */
	private boolean[] enable;
	private ListView categories;
	private DatePicker dateBefore;
	
	/**
	 * Prefix of the stored keys: "topics" gives "topics.FilterCategory", so each viewer keeps its
	 * own filter.
	 */
	private String viewer;
	private Context mContext;
	
	public FilterDialog(Context context, String viewer, boolean[] enable)
	{
		super(context);
		
		mContext = context;
		this.viewer = viewer;
		this.enable = enable;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_dialog);
        setTitle(R.string.dialog_filter_title);
        
        dateBefore = findViewById(R.id.DatePickerDateBefore);
        if (!enable[0]) {
        	// The label becomes INVISIBLE and keeps its space, while the widget itself is GONE.
        	findViewById(R.id.TextViewDateBefore).setVisibility(View.INVISIBLE);
        	dateBefore.setVisibility(View.GONE);
        }
        
        categories = findViewById(R.id.ListViewCategory);
        if (!enable[1]) {
        	categories.setVisibility(View.GONE);
        	findViewById(R.id.TextViewCategory).setVisibility(View.INVISIBLE);
        }
        
        new RetrieveCategoryTask(mContext, this).execute();
        
	}
	
	@Override
	protected void onStop()
	{
		// Checked ids come from CategoryAdapter.getItemId, so categories 3 and 7 give "3,7", and
		// none checked gives an empty string. Values are saved even for hidden widgets.
		String categoryId = Helper.implode(categories.getCheckedItemIds(), ",");
		
		
		Calendar date = Calendar.getInstance();
		// Stores the day after the picked one. Calendar is lenient by default, so a month's last
		// day rolls into the first day of the next month.
		date.set(dateBefore.getYear(), dateBefore.getMonth(), dateBefore.getDayOfMonth() + 1);
		
		String dateString =
		    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date.getTime());
		
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
			.putString(viewer + ".FilterCategory", categoryId)
			.putString(viewer + ".FilterDateBefore", dateString)
			.apply();
		
		super.onStop();
	}
	private static class RetrieveCategoryTask extends AsyncTask<Void, Void, Void>
	{
		
		private ProgressDialog pd;
		private CategoryList categoryList;

        WeakReference<Context> mContext;
        WeakReference<FilterDialog> mDialog;

        RetrieveCategoryTask(Context context, FilterDialog dialog) {
            mContext = new WeakReference<>(context);
            mDialog = new WeakReference<>(dialog);
        }
		
		@Override
		protected void onPreExecute()
		{
			Context context = mContext.get();
			if(context != null) {
                pd = new ProgressDialog( context );
                pd.setMessage(context.getString(R.string.loading_dialog_text));
                // Cancelling only closes the progress dialog; the task keeps running and still
                // fills the list.
                pd.setCancelable(true);
                pd.show();
            }
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			Context context = mContext.get();
			if(context != null) {
                Cache cache = new Cache( context );
                // Cached category list expires after 30 days
                categoryList = (CategoryList) cache.readSerializable("categories", 2592000000L);
                // A missing or empty cache entry triggers a fresh load, and its result is written
                // back to the cache.
                if(categoryList == null || categoryList.size() == 0) {
                    CategoryListLoader loader = new CategoryListLoader( context );
                    categoryList = loader.getResult();
                    cache.writeSerializable("categories", categoryList);
                }
            }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Context context = mContext.get();
			if (context != null) {
                if ( pd != null )
                    pd.dismiss();

                FilterDialog dialog = mDialog.get();
                if (dialog != null) {
                    // The list is filled only if the dialog object is still reachable.
                    dialog.categories.setAdapter(new CategoryAdapter(context,
                            R.layout.filter_dialog_category_row, categoryList));
                }
            }
		}
	}
	
	private static class CategoryAdapter extends ArrayAdapter<Category>
	{

		private Context mContext;
		private CategoryList objects;
		
		CategoryAdapter(Context context, int textViewResourceId, CategoryList objects) 
		{
			super(context, textViewResourceId, objects);
			this.objects = objects;
			this.mContext = context;
		  }
		
		@Override
		public long getItemId(int position) 
		{
	        // Makes each row's id its category's term taxonomy id, which is what onStop saves.
	        return objects.get(position).getTermTaxonomyId();
	    }
		
		@Override
		public boolean hasStableIds() 
		{
	        // getCheckedItemIds returns ids only when the adapter reports stable ids.
	        return true;
	    }
		
		@NonNull
		@Override
	    public View getView(int position, View view, @NonNull ViewGroup parent) 
		{
	        if (view == null) {
	            // The cast requires the dialog to have been built with an Activity context.
	            view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.filter_dialog_category_row, null);
	        }
	        
	        CheckedTextView text = view.findViewById(R.id.CheckedTextViewTitle);
	        text.setText(((Category)((AdapterView) parent).getItemAtPosition(position)).getTitle());
	        
	        return view;
	    }
	}

}
