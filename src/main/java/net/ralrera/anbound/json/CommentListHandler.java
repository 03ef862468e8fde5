/*
 * Parses a JSON array whose elements each wrap a "Comment" object into a CommentList bound to the
 * post id given at construction. Each comment's own post id comes from comment_post_ID, not from
 * that constructor argument. On a JSONException the error is logged and the comments parsed so far
 * are returned.
 */
package net.ralrera.anbound.json;

import android.util.Log;

import net.ralrera.anbound.model.Comment;
import net.ralrera.anbound.model.CommentList;
import net.ralrera.framework.communication.Parsable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListHandler implements Parsable<CommentList> {

	private long postId;
	
	public CommentListHandler(long postId){
		super();
		this.postId = postId;
	}
	
	public CommentList parse(String json){
		CommentList cl = new CommentList(postId);
		try{
			JSONArray ja = new JSONArray(json);
			for (int i = 0; i < ja.length(); i++){
				// The 0L passed here is replaced when setId reads comment_ID just below.
				Comment cm = new Comment(0L);
				JSONObject jo = ja.getJSONObject(i);
				cm.setId(Integer.parseInt(jo.getJSONObject("Comment").getString("comment_ID")));
				cm.setPostId(Integer.parseInt(jo.getJSONObject("Comment").getString("comment_post_ID")));
				cm.setAuthor(jo.getJSONObject("Comment").getString("comment_author"));
				cm.setContent(jo.getJSONObject("Comment").getString("comment_content"));
				cm.setDate(jo.getJSONObject("Comment").getString("comment_date"));
				cl.add(cm);
			}
		}catch (JSONException e){
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		return cl;
	}
	
}
