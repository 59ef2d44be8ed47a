/*
 * Mutable data holder for a content pack; the constructor starts it unpurchased with an empty,
 * non-null info list.
 */
package com.belberex.funtastic.model;

import java.util.ArrayList;

public class Pack {

	public boolean isPurchased;
	public int version;
	public String groupID;
	public String displayName;
	public int numElem;
	public String freeUrl, paidUrl;
	public ArrayList<PackInfo> info;
	
	
	public Pack() {
		isPurchased = false;
		info = new ArrayList<PackInfo>();
	}
	
}
