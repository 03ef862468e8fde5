/*
 * Fetches an image in one of two modes and caches it through Cache under a key built from the
 * URL's hash code. With isLoad, the raw content comes from the image-load URL and is cached as it
 * is. Otherwise it comes from the image URL, is wrapped in the image.html template, and the
 * finished HTML view is cached. The constructor checks once whether a cached copy exists, and
 * getResult chooses cache or network from that snapshot.
 */
package net.ralrera.anbound.loader;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import net.ralrera.anbound.auxiliary.Cache;
import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.auxiliary.Helper;
import net.ralrera.anbound.json.ImageHandler;
import net.ralrera.anbound.model.Image;
import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.ExtendedNameValuePair;
import net.ralrera.framework.communication.RequestBuilder;

public class ImageLoader extends BaseLoader implements Loader<Image>
{
	public RequestBuilder<Image, ImageHandler> builder;
	private boolean isEncrypted = true;
	private boolean isGzipped = true;
	private String url;
	private Context _context;
	private String baseUrl;
	private Cache cache;
	private boolean isLocal;
	private boolean isLoad;

	public ImageLoader(Context context, String url, boolean isLoad)
	{
		super(context);
		_context = context;
		this.url = url;
		cache = new Cache(context);
		this.isLoad = isLoad;
		// isLoad must be assigned before this call, because hasLocal takes its cache key prefix
		// from it.
		isLocal = this.hasLocal();
		
		if (isLoad) {
			baseUrl = Constants.getImageLoadUrl();
		} else {
			baseUrl = Constants.getImageUrl();
		}

		Encryptor encryptor = new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true);
		
		builder = new RequestBuilder<Image, ImageHandler>(
			context, baseUrl, isEncrypted, isGzipped, encryptor
		);
		builder.setHandler(new ImageHandler(this.url));

		try {
			// The URL is sent encrypted. If encryption fails, the error is only logged and the
			// request goes out without the url parameter.
			builder.addParam(new ExtendedNameValuePair("url", this.url, encryptor, 1));
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		
		onCreate(builder);
	}
	
	@Override
	public Image getResult()
	{
		Image result;

		if (isLoad) {
			if (isLocal) {
				Image image = new Image(url);
				// In this branch isLoad is true, so the key is "image_load_" plus the hash; for
				// the url "a" (hash 97) the key is "image_load_97".
				image.setContent(cache.read("image_" + (isLoad ? "load_" : "") + url.hashCode()));
				return image;
			}
			
			try {
				result = builder.execute();
			} catch (Exception e) {
				Log.v("net.ralrera.skyuptown", e.toString());
				result = null;
			}

			// An empty or failed download yields null in load mode and is not cached.
			if (result != null && result.getContent().length() > 0) {
				cache.write("image_" + (isLoad ? "load_" : "") + url.hashCode(), result.getContent());
			} else {
				result = null;
			}
			
			return result;
		}
		
		if (isLocal) {
			Image image = new Image(url);
			image.setView(cache.read("image_" + url.hashCode()));
			return image;
		}

		try {
			result = builder.execute();
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
			result = new Image(url);
		}
		
		if (result.getContent().length() > 0) {
			result.setView(createView(result));
			cache.write("image_" + url.hashCode(), result.getView());
		} else {
			result.setView("");
		}
		
		return result;
	}
	
	public String createView(Image image)
	{
		String html = "";
		try {
			html = Helper.readTextFile(_context.getAssets().open("layout/image.html"));
		} catch (IOException e) {
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		
		return html.replace("Page Content", image.getContent());
	}
	
	public boolean hasLocal()
	{
		return cache.exist("image_" + (isLoad ? "load_" : "") + url.hashCode());
	}
	
	public void truncateLocal()
	{
		cache.removeAll("image_");
	}
}
