/*
 * Adapts a TopicList to a list view by copying it into an array, so the count, items and ids all
 * come from that copy until notifyDataSetChanged rebuilds it. Each row shows the topic title with
 * its thumbnail and, when a TopicDbHelper lookup finds the topic id, a check icon, plus the id as
 * text. Callers must call notifyDataSetChanged after changing the list, or the adapter keeps
 * reporting the old items.
 */
package net.ralrera.anbound.auxiliary;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import net.ralrera.anbound.R;
import net.ralrera.anbound.model.Topic;
import net.ralrera.anbound.model.TopicList;
import net.ralrera.anbound.model.database.TopicDbHelper;

public class TopicListAdapter extends BaseAdapter implements ListAdapter{
	
	private Context _context;
	private TopicList _data;
	/**
	 * Array copy of _data that getCount, getItem and getItemId read, so positions stay consistent
	 * between refreshes.
	 */
	private Topic[] listCache;
	
	/**
	 * Rebuilds the array before the base class tells views to requery, so they see the new size.
	 */
	public void notifyDataSetChanged(){
		refreshListCache();
		super.notifyDataSetChanged();
	}
	
	private void refreshListCache(){
		listCache = _data.toArray(new Topic[_data.size()]);
	}
	
	public TopicListAdapter(Context context, TopicList data){
		super();
		_context = context;
		_data = data;
		refreshListCache();
	}

	public int getCount() {
		return listCache.length;
	}

	public Object getItem(int position) {
		return listCache[position];
	}

	public long getItemId(int position) {
		return listCache[position].getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when no recycled view is passed; a recycled row has its
			// fields overwritten below.
			convertView = inflater.inflate(R.layout.list_items, null);
		}
		Topic topic = (Topic) getItem(position);
		if (topic != null){
			TextView topicTitle = convertView.findViewById(R.id.ItemTitle);
			if (topicTitle != null){
				topicTitle.setText(topic.getTitle());
				Drawable thumbnail;
				if (topic.getThumbnail() != null){
					thumbnail = new BitmapDrawable(_context.getResources(), topic.getThumbnail());
					// Bounds are fixed at 468 by 310 whatever the bitmap size, because
					// setCompoundDrawables draws nothing without bounds.
					thumbnail.setBounds(0, 0, 468, 310);
				}else{
					thumbnail = null;
				}
				Drawable checkDrawable;
				boolean isFavorite = false;
				// Opens and closes a database helper for every row shown; any exception leaves
				// isFavorite false, so the row shows no check.
				try {
					TopicDbHelper db = new TopicDbHelper(_context);
					isFavorite = db.exists(topic.getId());
					db.close();
				}catch(Exception e) {}
				if (isFavorite){
					checkDrawable = _context.getResources().getDrawable(R.drawable.checked);
					checkDrawable.setBounds(0, 0, 16, 16);
				}else{
					checkDrawable = null;
				}
				// Argument order is left, top, right, bottom: the check sits right of the title
				// and the thumbnail below it.
				topicTitle.setCompoundDrawables(null, null, checkDrawable, thumbnail);
			}
			TextView topicId = convertView.findViewById(R.id.ItemId);
			if (topicId != null){
				topicId.setText(String.valueOf(topic.getId()));
			}
		}
		return convertView;
	}

}
