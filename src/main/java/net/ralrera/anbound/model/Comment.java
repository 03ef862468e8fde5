/*
 * Holds one comment on a post: the post id given at construction, plus id, author, content and
 * date text, whose strings start empty rather than null.
 */
package net.ralrera.anbound.model;

public class Comment {
	
	private long id = 0;
	
	private long postId;
	
	private String author = "";
	
	private String content = "";
	
	private String date = "";
	
	/**
	 * The post id is the only value required up front; the rest keep their defaults until a setter
	 * is called.
	 */
	public Comment(long postId) {
		this.postId = postId;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getPostId() {
		return postId;
	}
	
	public void setPostId(long postId) {
		this.postId = postId;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
}
