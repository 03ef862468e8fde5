/*
 * Fetches the category list. The constructor builds an encrypted, gzipped request to the category
 * URL with a CategoryListHandler and applies the base network settings, and getResult runs that
 * request.
 */
package net.ralrera.anbound.loader;

import android.content.Context;
import android.util.Log;

import net.ralrera.anbound.auxiliary.Constants;
import net.ralrera.anbound.json.CategoryListHandler;
import net.ralrera.anbound.model.CategoryList;
import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.RequestBuilder;

public class CategoryListLoader extends BaseLoader implements Loader<CategoryList>
{
	public RequestBuilder<CategoryList, CategoryListHandler> builder;
	private boolean isEncrypted = true;
	private boolean isGzipped = true;
	private String baseUrl = Constants.getCategoryUrl();
	
	public CategoryListLoader(Context context)
	{
		super(context);
		
		builder = new RequestBuilder<CategoryList, CategoryListHandler>(
				context, baseUrl, isEncrypted, isGzipped, 
				new Encryptor("YOURLONGSTRINGABCDEFGABCDEFG1234", true, true)
		);
		builder.setHandler(new CategoryListHandler());
		onCreate(builder);
	}

	@Override
	public CategoryList getResult()
	{
		CategoryList result;
		try {
			result = builder.execute();
		} catch (Exception e) {
			Log.v("net.ralrera.skyuptown", e.toString());
			result = new CategoryList();
		}
		return result;
	}
}
