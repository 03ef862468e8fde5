/*
 * Parses a JSON object with a "Post" entry into a Topic, filling id, title, content and publish
 * date. If post_related is present, its string value is handed to TopicListHandler and the
 * resulting list is stored as the related topics. A JSONException is logged and leaves the fields
 * set before it in place.
 */
package net.ralrera.anbound.json;

import android.util.Log;

import net.ralrera.anbound.model.Topic;
import net.ralrera.framework.communication.Parsable;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicHandler implements Parsable<Topic> {

	private Topic topic;
	
	public TopicHandler(){
		super();
		topic = new Topic();
	}
	
	/**
	 * Fills the caller's existing Topic instead of creating a new one.
	 */
	public TopicHandler(Topic topic){
		super();
		this.topic = topic;
	}
	
	public Topic parse(String json){
		try{
			JSONObject jo = new JSONObject(json);
			topic.setId(Integer.parseInt(jo.getJSONObject("Post").getString("ID")));
			topic.setTitle(jo.getJSONObject("Post").getString("post_title"));
			topic.setContent(jo.getJSONObject("Post").getString("post_content"));
			topic.setPublishDate(jo.getJSONObject("Post").getString("post_date"));
			if (jo.getJSONObject("Post").has("post_related")){
				topic.setRelatedTopic(new TopicListHandler().parse(jo.getJSONObject("Post").getString("post_related")));
			}
		}catch (JSONException e){
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		return topic;
	}
	
}
