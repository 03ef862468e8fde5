/*
 * Reads one page of the topics table, newest added first, into a TopicList of summaries. Each
 * summary holds id, title, thumbnail and added time, but no content or date.
 */
package net.ralrera.anbound.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import net.ralrera.anbound.model.Topic;
import net.ralrera.anbound.model.TopicList;

public class TopicListDbHelper extends TopicDbHelper {
	
	private String limit;
	
	public TopicListDbHelper(Context context, long page, int perPage) {
		super(context);
		
		// Pages start at 1. For example, page 3 with 10 per page gives offset 20 and the limit
		// "20,10", which SQLite reads as skip 20, return 10.
		long offset = (page - 1) * perPage;
		
		limit = String.valueOf(offset) + "," + String.valueOf(perPage);
	}
		
	public TopicList fetch() {
		Cursor mCursor = null;
		
		TopicList items = new TopicList();
		
		try {
			mCursor = db.query(DATABASE_TABLE,
					new String[]{"_id", "title", "thumbnail", "added"}, 
							null, null, null, null, "added DESC", limit);
			
			// On an empty page, moveToFirst returns false and the loop below runs zero times, so
			// an empty list is returned.
			mCursor.moveToFirst();
			
			for (int i = 0; i < mCursor.getCount(); i++) {
				Topic topic = new Topic();
				
				topic.setId(mCursor.getLong(0));
				topic.setTitle(mCursor.getString(1));
				topic.setThumbnailBase64(mCursor.getString(2));
				topic.setAdded(mCursor.getLong(3));
				
				// The TopicList sorts by added, which matches the query's added DESC order. Two
				// rows with equal added values compare as equal, so only the first is kept.
				items.add(topic);
				
				mCursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		} finally {
			if (mCursor != null) {
				try {
					mCursor.close();
				} catch (Exception e) {
				}
			}
		}
						
		return items;
	}
}
