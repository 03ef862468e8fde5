/*
 * Fetches the hot tag list as a TaxonomyList. The constructor builds an encrypted, gzipped request
 * to the hot tag URL with a TaxonomyListHandler and applies the base network settings, and
 * getResult runs that request.
 */
package net.ralrera.anbound.loader;

import android.content.Context;
import android.util.Log;

import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.json.TaxonomyListHandler;
import net.ralrera.anbound.model.TaxonomyList;
import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.RequestBuilder;

public class HotTagLoader extends BaseLoader implements Loader<TaxonomyList>
{
	public RequestBuilder<TaxonomyList, TaxonomyListHandler> builder;
	private boolean isEncrypted = true;
	private boolean isGzipped = true;
	private String baseUrl = Constants.getHotTagUrl();
	
	public HotTagLoader(Context context)
	{
		super(context);
		
		builder = new RequestBuilder<TaxonomyList, TaxonomyListHandler>(
				context, baseUrl, isEncrypted, isGzipped, 
				new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true)
		);
		builder.setHandler(new TaxonomyListHandler());
		onCreate(builder);
	}

	@Override
	public TaxonomyList getResult()
	{
		TaxonomyList result;
		try {
			result = builder.execute();
		} catch (Exception e) {
			// Any failure is logged and becomes an empty TaxonomyList, so a failed fetch reaches
			// the caller as an empty list rather than an exception.
			Log.v("net.ralrera.skyuptown", e.toString());
			result = new TaxonomyList();
		}
		return result;
	}
}
