package net.ralrera.anbound.model;

import java.util.ArrayList;

/**
 * The comments of one post, with the HTML view that CommentListLoader renders from them.
 */
public class CommentList extends ArrayList<Comment> {

	private static final long serialVersionUID = 2286905174468313094L;
	
	private long postId;
	
	private String view = "";
	
	public CommentList(long postId) {
		this.postId = postId;
	}
	
	public String getView() {
		return view;
	}
	
	public void setView(String view) {
		this.view = view;
	}
}
