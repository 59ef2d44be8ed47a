/*
 * Friend record ordered by key ignoring case, compareTo returning only -1, 0 or 1.
 */
package com.zenrodor.fb;

public class Friend implements Comparable<Friend> {
	public String id;
	public String name;
	public String key;

	public Friend() {
	}

	@Override
	public int compareTo(Friend fbFriend) {
		int diff = key.compareToIgnoreCase(fbFriend.key);
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}
}
