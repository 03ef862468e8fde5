/*
 * Supplies one page of the topic list, either from the local database or from the server. In local
 * mode no builder is created, and page and LIMIT select the rows. In remote mode a Cache entry
 * keyed by the request hash is reused for up to REQUEST_CACHE_TIME. On a miss the list is
 * downloaded, new thumbnails are saved, and the list is cached.
 */
package net.ralrera.anbound.loader;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import net.ralrera.anbound.auxiliary.Cache;
import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.json.TopicListHandler;
import net.ralrera.anbound.model.Topic;
import net.ralrera.anbound.model.TopicList;
import net.ralrera.anbound.model.database.ThumbnailDbHelper;
import net.ralrera.anbound.model.database.TopicListDbHelper;
import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.RequestBuilder;

public class TopicListLoader extends BaseLoader implements Loader<TopicList>
{
	public RequestBuilder<TopicList, TopicListHandler> builder;
	public boolean isLocal = false;
	public long page = 1;
	private boolean isEncrypted = true;
	private boolean isGzipped = true;
	private Context _context;
	private String baseUrl;
	
	public static final long REQUEST_CACHE_TIME = 600000;//10 minutes
	public static final int LIMIT = 30;

	public TopicListLoader(Context context, boolean isLocal)
	{
		super(context);
		_context = context;
		this.isLocal = isLocal;
		if (this.isLocal) {
			// Returning here leaves builder null, so the remote branch of getResult must only run
			// when isLocal was false at construction.
			return;
		}
		
		baseUrl = Constants.getListUrl();
		
		builder = new RequestBuilder<TopicList, TopicListHandler>(
			context, baseUrl, isEncrypted, isGzipped, 
			new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true)
		);
		builder.setHandler(new TopicListHandler());
		onCreate(builder);
	}
	
	public void setPage(long page)
	{
		// In the code here, page is read only by the local database query.
		this.page = page;
	}

	@Override
	public TopicList getResult()
	{
		TopicList result;
		
		if (isLocal) {
			try {
				TopicListDbHelper db = new TopicListDbHelper(_context, page, LIMIT);
				result = db.fetch();
				db.close();
			} catch (Exception e) {
				Log.v("net.ralrera.skyuptown", e.toString());
				result = new TopicList();
			}
		} else {
			Cache cache = new Cache(_context);
			result = (TopicList) cache.readSerializable("tll_" + builder.getRequestHash(), REQUEST_CACHE_TIME);
			
			if (result == null) {
				try {
					result = builder.execute();
					
					//insert thumbnails into sqlite
					ThumbnailDbHelper thumbnails = null;
					try {
						thumbnails = new ThumbnailDbHelper(_context);
						Iterator<Topic> it = result.iterator();
						while (it.hasNext()) {
							Topic item = it.next();
							// Only topics with a non-empty thumbnail that the database does not
							// already hold are stored, so repeat downloads add no duplicate rows.
							if (item.getThumbnailBase64().length() > 0 && !thumbnails.exists(item.getId())) {
								thumbnails.create(item);
							}
						}
					} catch (Exception e) {
						//ignore exceptions
					} finally {
						if (thumbnails != null) {
							thumbnails.close();
						}
					}

					// The list is written only after a successful download, so a failure is tried
					// again on the next call instead of being cached.
					cache.writeSerializable("tll_" + builder.getRequestHash(), result);
				} catch (Exception e) {
					Log.v("net.ralrera.skyuptown", e.toString());
					result = new TopicList();
				}
			}
		}
		return result;
	}
}
