/*
 * A TreeSet of topics kept in TopicComparator order. copy adds every topic from another list and
 * ignores null.
 */
package net.ralrera.anbound.model;

import java.io.Serializable;
import java.util.TreeSet;

public class TopicList extends TreeSet<Topic> implements Serializable {

	private static final long serialVersionUID = 3528149351052045104L;
	
	public TopicList() {
		super(new TopicComparator());
	}
	
	public void copy(TopicList from) {
		if (from != null) {
			addAll(from);
		}
	}
	
}
