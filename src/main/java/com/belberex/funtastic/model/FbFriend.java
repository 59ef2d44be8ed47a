/*
 * Friend record whose natural order compares keys case-insensitively, reduced to -1, 0 or 1.
 */
package com.belberex.funtastic.model;

public class FbFriend implements Comparable<FbFriend>
{
	public String key;
	public String name;
	public String id;
	
	@Override
	public int compareTo(FbFriend fbFriend)
	{
		int c = key.compareToIgnoreCase(fbFriend.key);
		return c<0 ? -1 : c>0 ? 1 : 0;
	}
}
