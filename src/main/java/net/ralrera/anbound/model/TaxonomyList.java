/*
 * An ArrayList of Taxonomy entries with only a no-argument constructor.
 */
package net.ralrera.anbound.model;

import java.util.ArrayList;

public class TaxonomyList extends ArrayList<Taxonomy> {

	private static final long serialVersionUID = 5042021458746445250L;

	public TaxonomyList() {
		
	}
	
}
