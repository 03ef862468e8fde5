/*
 * Loads one topic by id, preferring a copy stored in the topic database over the network. A
 * downloaded valid topic gets its stored thumbnail, and its content is replaced by the rendered
 * HTML page before the topic is stored. Later loads read that finished HTML back and use it
 * directly. Rendering fills the template named by the content_template_file preference and appends
 * one related_post.html fragment per related topic.
 */
package net.ralrera.anbound.loader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;

import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.auxiliary.Helper;
import net.ralrera.anbound.json.TopicHandler;
import net.ralrera.anbound.model.Topic;
import net.ralrera.anbound.model.database.ThumbnailDbHelper;
import net.ralrera.anbound.model.database.TopicDbHelper;
import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.ExtendedNameValuePair;
import net.ralrera.framework.communication.RequestBuilder;

public class TopicLoader extends BaseLoader implements Loader<Topic>
{
	public RequestBuilder<Topic, TopicHandler> builder;
	private boolean isEncrypted = true;
	private boolean isGzipped = true;
	private long id;
	private Context _context;
	private String baseUrl;
	
	public TopicLoader(Context context, long id)
	{
		super(context);
		_context = context;
		this.id = id;
		
		// When the topic is already stored, no builder is created, and getResult relies on
		// hasLocal still being true at that point.
		if (hasLocal()) {
			return;
		}
		
		baseUrl = Constants.getPostUrl();
		
		builder = new RequestBuilder<Topic, TopicHandler>(
			context, baseUrl, isEncrypted, isGzipped, 
			new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true)
		);
		builder.setHandler(new TopicHandler());
		builder.addParam(new ExtendedNameValuePair("id", String.valueOf(this.id)));
		onCreate(builder);
	}

	@Override
	public Topic getResult()
	{
		
		Topic result;
		if (hasLocal()) {
			try {
				TopicDbHelper db = new TopicDbHelper(_context);
				result = db.fetch(id);
				db.close();
			} catch (Exception e) {
				Log.v("net.ralrera.skyuptown", e.toString());
				result = new Topic();
			}
		} else {
			try {
				result = builder.execute();

				// Invalid topics are returned as they are and are not stored, so the next load
				// asks the server again.
				if (result.isValid()) {
					
					ThumbnailDbHelper thumbnails = new ThumbnailDbHelper(_context);
					if (thumbnails.exists(result.getId())) {
						result.setThumbnailBase64(thumbnails.fetch(result.getId()).getThumbnailBase64());
					}
					thumbnails.close();
					// From here on, content holds the full page rather than the body, and that
					// page is what the database keeps.
					result.setContent(createView(result));
					
					TopicDbHelper db = new TopicDbHelper(_context);
					db.create(result);
					db.close();
				}
			} catch (Exception e) {
				Log.v("net.ralrera.skyuptown", e.toString());
				result = new Topic();
			}
		}
		
		// For a stored topic or a valid download, content already holds the rendered page, so it
		// is reused as the view.
		result.setView(result.getContent());
		return result;
	}
	
	public String createView(Topic topic)
	{
		if (!topic.isValid()) {
			return "";
		}
		
		String html = "";
		try {
			String templateFilename = PreferenceManager.getDefaultSharedPreferences(_context)
				.getString("content_template_file", "layout/plain.html");
			html = Helper.readTextFile(_context.getAssets().open(templateFilename));
		} catch (IOException e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		
		// The placeholders are replaced literally, and the title and body go in without escaping.
		String view = html.replace("%Page Title%", topic.getTitle()).replace("%Page Content%", topic.getContent());
		
		String relatedView = "";
		// A failure while walking the related topics keeps the fragments built so far; a template
		// that cannot be read adds nothing for that topic.
		try {
			Iterator<Topic> it = topic.getRelatedTopic().iterator();
			while (it.hasNext()) {
				Topic item = it.next();
				html = "";
				try {
					html = Helper.readTextFile(_context.getAssets().open("layout/related_post.html"));
				} catch (IOException e) {
					Log.v("net.ralrera.skyuptown", e.toString());
				}
				relatedView = relatedView + html.replace("%TITLE%", item.getTitle()).replace("%ID%", String.valueOf(item.getId()));
			}
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		
		return view.replace("%Related Posts%", relatedView);
	}
	
	/**
	 * Opens and closes a database helper on each call; the constructor calls it, and getResult
	 * calls it again.
	 */
	public boolean hasLocal()
	{
		TopicDbHelper db = new TopicDbHelper(_context);
		boolean result = db.exists(id);
		db.close();
		return result;
	}
	
	public void truncateLocal()
	{
		TopicDbHelper db = new TopicDbHelper(_context);
		db.truncate();
		db.close();
	}
	
	public void deleteLocal()
	{
		TopicDbHelper db = new TopicDbHelper(_context);
		db.delete(id);
		db.close();
	}
}
