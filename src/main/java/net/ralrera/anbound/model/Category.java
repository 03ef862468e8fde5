/*
 * Holds one serializable portal category: id, title, parent id and term taxonomy id, all zero or
 * empty until set.
 */
package net.ralrera.anbound.model;

import java.io.Serializable;

public class Category implements Serializable {

	/**
	 * Fixed, so instances serialized before a compatible change to the fields still read back.
	 */
	private static final long serialVersionUID = 6417359201846512093L;
	
	private long id = 0;
	
	private String title = "";
	
	private long parentId = 0;
	
	private long termTaxonomyId = 0;
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	
	public long getTermTaxonomyId() {
		return termTaxonomyId;
	}
	
	public void setTermTaxonomyId(long termTaxonomyId) {
		this.termTaxonomyId = termTaxonomyId;
	}
}
