/*
 * Holds one topic's id, title, content, view text, publish date, a base64-encoded thumbnail, a
 * stored-at time and a sorted set of related topics, and is Serializable so it can be passed
 * whole. An id of 0 marks an unset topic. copy and setRelatedTopic both build a fresh TopicList
 * for the related topics. The new set is separate from the source's, but the Topic objects inside
 * it are shared.
 */
package net.ralrera.anbound.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;

public class Topic implements Serializable {

	private static final long serialVersionUID = 8176520068838295413L;
	
	/**
	 * Zero means unset: isValid returns false for it, and the database exists checks never report
	 * id 0 as present.
	 */
	private long id = 0;
	
	private String title = "";
	
	private String content = "";
	
	private String view = "";
	
	private Date publishDate;
	
	private String thumbnail_base64 = "";
	
	private TopicList relatedTopic;
	
	/**
	 * Milliseconds stamped by TopicDbHelper.create when the topic was stored. 0 means unknown,
	 * which makes TopicComparator fall back to id order.
	 */
	private long added = 0;
	
	public Topic() {
		
	}
	
	public final long getAdded() {
		return this.added;
	}

	public final void setAdded(long added) {
		this.added = added;
	}
	
	/**
	 * Copies every field from the source. The related set becomes a new TopicList holding the same
	 * Topic objects, and a null source set leaves it empty.
	 */
	public void copy(Topic from) {
		setId(from.getId());
		setThumbnailBase64(from.getThumbnailBase64());
		setTitle(from.getTitle());
		setContent(from.getContent());
		setView(from.getView());
		setAdded(from.getAdded());
		setPublishDate(from.getPublishDate());
		
		relatedTopic = new TopicList();
		relatedTopic.copy(from.relatedTopic);
	}
	
	public boolean isValid() {
		return (this.getId() != 0);
	}
	
	public long getId() {
		return this.id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public TopicList getRelatedTopic() {
		return this.relatedTopic;
	}
	
	public void setRelatedTopic(TopicList topics) {
		relatedTopic = new TopicList();
		relatedTopic.copy(topics);
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getView() {
		return this.view;
	}
	
	public void setView(String view) {
		this.view = view;
	}
	
	public boolean existView() {
		return this.view.length() > 0;
	}
	
	public Date getPublishDate() {
		return this.publishDate;
	}
	
	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}
	
	/**
	 * Parses the yyyy-MM-dd HH:mm:ss form that TopicDbHelper.create writes. If parsing fails, the
	 * error is only logged and the previous publish date is kept.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setPublishDate(String date) {
		SimpleDateFormat dateFormat = 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try {
	        this.publishDate = dateFormat.parse(date);
	    } catch (ParseException e) {
	    	Log.v("net.ralrera.skyuptown", e.toString());
	    }
	}
	
	/**
	 * Decodes the base64 text into bytes and lets BitmapFactory build the Bitmap. BitmapFactory
	 * itself returns null for bytes it cannot decode.
	 */
	public Bitmap getThumbnail() {
		if (thumbnail_base64 == "") return null; 
		
		byte[] decodedString = Base64.decodeBase64(
				thumbnail_base64.getBytes());
		return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	}
	
	public String getThumbnailBase64() {
		return this.thumbnail_base64;
	}
	
	public void setThumbnailBase64(String thumbnailBase64) {
		this.thumbnail_base64 = thumbnailBase64;
	}
}
