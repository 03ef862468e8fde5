/*
 * Orders topics newest first: by added time when both topics have one, otherwise by id descending.
 * Topics that compare equal count as duplicates in a TopicList.
 */
package net.ralrera.anbound.model;

import java.io.Serializable;
import java.util.Comparator;

public class TopicComparator implements Comparator<Topic>, Serializable {

	private static final long serialVersionUID = -4736886335288061065L;

	@Override
	public int compare(Topic lhs, Topic rhs) {
		if (lhs.getAdded() > 0 && rhs.getAdded() > 0) {
			if (lhs.getAdded() < rhs.getAdded()) return 1;
			if (lhs.getAdded() == rhs.getAdded()) return 0;
			return -1;
		}
		
		if (lhs.getId() < rhs.getId()) return 1;
		if (lhs.getId() == rhs.getId()) return 0;
		return -1;
	}

}
