/*
 * Parses a JSON array of terms into a TaxonomyList sorted by descending count. An element may be a
 * bare term object or wrap one under "Term". Only term_taxonomy_id and name are required; the
 * other fields default to 0 or an empty string. A JSONException is logged and stops the loop
 * before sorting, so the partial list comes back in input order.
 */
package net.ralrera.anbound.json;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;

import net.ralrera.anbound.model.Taxonomy;
import net.ralrera.anbound.model.TaxonomyList;
import net.ralrera.framework.communication.Parsable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxonomyListHandler implements Parsable<TaxonomyList> {
	
	private class TaxonomyComparator implements Comparator<Taxonomy>{

		public int compare(Taxonomy lhs, Taxonomy rhs) {
			// Subtracting lhs from rhs puts larger counts first: lhs 3 and rhs 7 give 4, so 7
			// sorts ahead.
			return rhs.getCount() - lhs.getCount();
		}
		
	}

	public TaxonomyList parse(String json){
		TaxonomyList tl = new TaxonomyList();
		try{
			JSONArray ja = new JSONArray(json);
			for (int i = 0; i < ja.length(); i++){
				Taxonomy t = new Taxonomy();
				JSONObject jo = ja.getJSONObject(i);
				// Unwraps a nested "Term" object when present, so both element shapes share the
				// field reads below.
				if (jo.has("Term")){
					jo = jo.getJSONObject("Term");
				}
				t.setTermTaxonomyId(Integer.parseInt(jo.getString("term_taxonomy_id")));
				t.setTitle(jo.getString("name"));
				if (jo.has("count")){
					// count is read as a JSON int, while the id fields are parsed from strings.
					t.setCount(jo.getInt("count"));
				}else{
					t.setCount(0);
				}
				if (jo.has("term_id")){
					t.setTermId(Integer.parseInt(jo.getString("term_id")));
				}else{
					t.setTermId(0L);
				}
				if (jo.has("slug")){
					t.setSlug(jo.getString("slug"));
				}else{
					t.setSlug("");
				}
				if (jo.has("author_description")){
					t.setAuthorDescription(jo.getString("author_description"));
				}else{
					t.setAuthorDescription("");
				}
				if (jo.has("avatar")){
					t.setAvatar(jo.getString("avatar"));
				}else{
					t.setAvatar("");
				}
				tl.add(t);
			}
			Collections.sort(tl, new TaxonomyComparator());
		}catch (JSONException e){
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		return tl;
	}
	
}
