/*
 * Holds one serializable taxonomy term as a plain bean of ids, title, count, slug, author
 * description and avatar. Numbers start at zero and strings start empty, so the getters return
 * non-null text unless a setter is passed null.
 */
package net.ralrera.anbound.model;

import java.io.Serializable;

/**
 * A term of the portal's taxonomy: a hot tag or a column author.
 */
public class Taxonomy implements Serializable {

	/**
	 * Fixed, so objects serialized before a compatible change to the fields can still be read
	 * back.
	 */
	private static final long serialVersionUID = -2310487921315442371L;
	
	private long termTaxonomyId = 0;
	
	private String title = "";
	
	/**
	 * An int, unlike the long ids.
	 */
	private int count = 0;
	
	private long termId = 0;
	
	private String slug = "";
	
	private String authorDescription = "";
	
	private String avatar = "";
	
	public long getTermTaxonomyId() {
		return termTaxonomyId;
	}
	
	public void setTermTaxonomyId(long termTaxonomyId) {
		this.termTaxonomyId = termTaxonomyId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setTermId(long termId) {
		this.termId = termId;
	}
	
	public void setSlug(String slug) {
		this.slug = slug;
	}
	
	public String getAuthorDescription() {
		return authorDescription;
	}
	
	public void setAuthorDescription(String authorDescription) {
		this.authorDescription = authorDescription;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
