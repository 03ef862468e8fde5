/*
 * Keeps topic thumbnails as base64 text in their own SQLite database, one row per topic id. The
 * constructor opens the database once, and every later method works through that shared db handle
 * until close. create stores or overwrites a row, and fetch reads it back into a Topic carrying
 * only the id and thumbnail. exists checks for a row, while delete and truncate remove rows.
 */
package net.ralrera.anbound.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.ralrera.anbound.model.Topic;

public class ThumbnailDbHelper extends SQLiteOpenHelper {
	protected static final String DATABASE_NAME = "RalreraDbThumbnailV6.db";
	protected static final String DATABASE_TABLE = "thumbnails";
	protected static final int DATABASE_VERSION = 1;
	
	private static final String DATABASE_CREATE =
			"CREATE TABLE " + DATABASE_TABLE + 
			"(_id integer primary key, thumbnail text);";
	
	private static final String DATABASE_UPGRADE =
			"DROP TABLE " + DATABASE_TABLE + ";" +
			DATABASE_CREATE;
	
	private static final String DATABASE_TRUNCATE =
			"DELETE FROM " + DATABASE_TABLE + ";" +
			"VACUUM;";
	
	protected Context _context;
	protected SQLiteDatabase db;
	
	public ThumbnailDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		// If a writable connection cannot be opened, a read-only one is tried. If that fails too,
		// db is left null.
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
	
	public void create(Topic topic) {
		ContentValues insertValues = new ContentValues();
		
		insertValues.put("_id", topic.getId());
		insertValues.put("thumbnail", topic.getThumbnailBase64());
		
		// replace inserts a row, or overwrites it when the _id primary key already exists, so
		// storing a topic twice keeps one row with the latest thumbnail.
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
			// The _id <> 0 clause means id 0 never counts as present, matching Topic.isValid. Any
			// query error is logged and reported as false.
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
	 * Always returns a Topic with the requested id. When no row matches or the query fails, its
	 * thumbnail stays the empty default. Because _id is the primary key, at most one row comes
	 * back.
	 */
	public Topic fetch(long topicId) {
		Cursor mCursor = null;
		
		Topic item = new Topic();
		
		item.setId(topicId);
				
		try {
			mCursor = db.query(DATABASE_TABLE,
					new String[]{"_id", "thumbnail"}, 
					"_id=" + item.getId(), null, null, null, null);
			
			if (mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				
				// Column 1 is thumbnail, following the order of the projection above.
				item.setThumbnailBase64(mCursor.getString(1));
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
