package net.ralrera.anbound.model;

import java.util.ArrayList;

/**
 * Ordered list of Category entries, as the portal sends them.
 */
public class CategoryList extends ArrayList<Category> {

	private static final long serialVersionUID = -1958520337140926712L;
	
}
