package com.sap.ims.debug.utils;

import com.sap.ims.debug.jpda.ThreadInfo;

import java.util.Comparator;

/**
 * Orders thread info objects by ascending numeric status first and, when statuses are equal, by
 * display name in natural string order.
 */
public class ThreadComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		ThreadInfo t1 = (ThreadInfo) o1;
		ThreadInfo t2 = (ThreadInfo) o2;
		if (t1.getStatusInt()!=t2.getStatusInt())
			return t1.getStatusInt()-t2.getStatusInt();
		else
			return t1.getDisplayName().compareTo(t2.getDisplayName());
	}

}
