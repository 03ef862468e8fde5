/*
 * Parses a JSON array of "Post" wrappers into a TopicList of summary topics with id, title,
 * publish date and an optional base64 thumbnail. A JSONException outside the thumbnail read is
 * logged and stops the loop, returning the topics added so far.
 */
package net.ralrera.anbound.json;

import android.util.Log;

import net.ralrera.anbound.model.Topic;
import net.ralrera.anbound.model.TopicList;
import net.ralrera.framework.communication.Parsable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListHandler implements Parsable<TopicList> {

	public TopicList parse(String json){
		TopicList tl = new TopicList();
		try{
			JSONArray ja = new JSONArray(json);
			for (int i = 0; i < ja.length(); i++){
				Topic p = new Topic();
				JSONObject jo = ja.getJSONObject(i);
				p.setId(Integer.parseInt(jo.getJSONObject("Post").getString("ID")));
				p.setTitle(jo.getJSONObject("Post").getString("post_title"));
				try{
					String thumb64 = jo.getJSONObject("Post").getString("thumbnail");
					// Strips a data URI prefix such as "data:image/png;base64," and the CRLF line
					// breaks, leaving bare base64 text.
					thumb64 = thumb64.replaceFirst("data:image/\\w+;base64,", "");
					thumb64 = thumb64.replace("\r\n", "");
					p.setThumbnailBase64(thumb64);
				}catch (JSONException e){ }
				p.setPublishDate(jo.getJSONObject("Post").getString("post_date"));
				tl.add(p);
			}
		}catch (JSONException e){
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		return tl;
	}
	
}
