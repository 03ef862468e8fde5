/*
 * Parses a JSON array of category objects into a CategoryList, reading id, parent and
 * term_taxonomy_id as numeric strings and name as the title. A JSONException is logged and stops
 * the loop, and the categories added before it are still returned.
 */
package net.ralrera.anbound.json;

import android.util.Log;

import net.ralrera.anbound.model.Category;
import net.ralrera.anbound.model.CategoryList;
import net.ralrera.framework.communication.Parsable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListHandler implements Parsable<CategoryList> {

	public CategoryList parse(String json){
		CategoryList cl = new CategoryList();
		try{
			JSONArray ja = new JSONArray(json);
			for (int i = 0; i < ja.length(); i++){
				Category c = new Category();
				JSONObject jo = ja.getJSONObject(i);
				c.setId(Integer.parseInt(jo.getString("id")));
				c.setTitle(jo.getString("name"));
				c.setParentId(Integer.parseInt(jo.getString("parent")));
				c.setTermTaxonomyId(Integer.parseInt(jo.getString("term_taxonomy_id")));
				cl.add(c);
			}
		}catch (JSONException e){
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		return cl;
	}
	
}
