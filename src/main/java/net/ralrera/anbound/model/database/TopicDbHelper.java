/*
 * Stores whole topics (id, title, publish date, thumbnail, content and a stored-at time) in an
 * SQLite table keyed by topic id, and reads single topics back. The constructor opens one db
 * handle, and every method uses it until close. TopicListDbHelper inherits that handle and the
 * table name to page through rows. The date is written as text in the format Topic parses, and the
 * added column is set from the clock on each write.
 */
package net.ralrera.anbound.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.ralrera.anbound.model.Topic;

public class TopicDbHelper extends SQLiteOpenHelper {
	protected static final String DATABASE_NAME = "RalreraDbTopicV7.db";
	protected static final String DATABASE_TABLE = "topics";
	protected static final int DATABASE_VERSION = 1;
	
	/**
	 * added holds the System.currentTimeMillis value written by create, and it is the column the
	 * paged list sorts on.
	 */
	private static final String DATABASE_CREATE =
			"CREATE TABLE " + DATABASE_TABLE + 
			"(_id integer primary key, title text not null," +
			"date text,thumbnail text,added integer,content text);";
	
	private static final String DATABASE_UPGRADE =
			"DROP TABLE " + DATABASE_TABLE + ";" +
			DATABASE_CREATE;
	
	private static final String DATABASE_TRUNCATE =
			"DELETE FROM " + DATABASE_TABLE + ";" +
			"VACUUM;";
	
	protected Context _context;
	protected SQLiteDatabase db;
	
	public TopicDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		// Falls back to a read-only connection when a writable one fails, and leaves db null if
		// both fail.
		try {
			db = this.getWritableDatabase();
		} catch (SQLiteException ex) {
			Log.v("net.ralrera.skyuptown", ex.toString());
			try {
				db = this.getReadableDatabase();
			}
			catch (Exception e) {
				Log.v("net.ralrera.skyuptown", e.toString());
				db = null;
			}
		}
		
		_context = context;
	}
	
	@Override
	public void close() {
		db.close();
	}
	
	/**
	 * The publish date must be set, because it is formatted here. The topic's own added value is
	 * ignored: each call stamps the current time, so saving a topic again moves it to the front of
	 * the added DESC listing.
	 */
	public void create(Topic topic) {
		ContentValues insertValues = new ContentValues();
		
		insertValues.put("_id", topic.getId());
		insertValues.put("title", topic.getTitle());
		// Stored in the same pattern that Topic.setPublishDate(String) parses
		insertValues.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
				.format(topic.getPublishDate()));
		insertValues.put("thumbnail", topic.getThumbnailBase64());
		insertValues.put("content", topic.getContent());
		insertValues.put("added", System.currentTimeMillis());
		
		// The _id primary key makes replace overwrite an existing row for the same topic rather
		// than add a second one.
		db.replace(DATABASE_TABLE, null, insertValues);
	}
	
	public void delete(long id) {
		db.delete(DATABASE_TABLE, "_id=" + id, null);
	}
	
	public void truncate() {
		// execSQL runs one statement a call, so the VACUUM after the DELETE gets its own.
		for (String statement : DATABASE_TRUNCATE.split(";")) {
			db.execSQL(statement);
		}
	}
	
	public boolean exists(long topicId) {
		Cursor mCursor = null;
		
		try {
			// As in ThumbnailDbHelper, id 0 never counts as present, and a failed query is logged
			// and reported as false.
			mCursor = db.query(DATABASE_TABLE,
					new String[]{"_id"}, 
					"_id=" + topicId + " AND _id <> 0", null, null, null, null);
			if (mCursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		} finally {
			if (mCursor != null) {
				try {
					mCursor.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}
	
	/**
	 * Fills title, date, content and thumbnail from the matching row. added is not read, so the
	 * result keeps added 0 and TopicComparator orders it by id. With no row or a failed query, the
	 * Topic has only its id set.
	 */
	public Topic fetch(long topicId) {
		Cursor mCursor = null;
		
		Topic item = new Topic();
		
		item.setId(topicId);
				
		try {
			mCursor = db.query(DATABASE_TABLE,
					new String[]{"_id", "title", "date", "content", "thumbnail"}, 
					"_id=" + item.getId(), null, null, null, null);
			
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				
				item.setTitle(mCursor.getString(1));
				// The stored text goes back through Topic's parser. The Topic is new, so an
				// unparsable value leaves its publish date null.
				item.setPublishDate(mCursor.getString(2));
				item.setContent(mCursor.getString(3));
				item.setThumbnailBase64(mCursor.getString(4));
			}
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		} finally {
			if (mCursor != null) {
				try {
					mCursor.close();
				} catch (Exception e) {
				}
			}
		}
						
		return item;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DATABASE_UPGRADE);
	}
}
