/*
 * Sets the content of an Image built from the constructor's source to the "content" string under
 * the JSON "Image" object. On a JSONException it logs and returns the Image without that content.
 */
package net.ralrera.anbound.json;

import android.util.Log;

import net.ralrera.anbound.model.Image;
import net.ralrera.framework.communication.Parsable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageHandler implements Parsable<Image> {
	
	private Image image;
	
	public ImageHandler(String source){
		super();
		image = new Image(source);
	}
	
	public Image parse(String json){
		try{
			JSONObject jo = new JSONObject(json);
			image.setContent(jo.getJSONObject("Image").getString("content"));
		}catch (JSONException e){
			Log.v("net.ralrera.skyuptown", e.toString());
		}
		return image;
	}
	
}
