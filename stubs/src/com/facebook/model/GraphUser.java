// Stand-in for the Facebook SDK 3 com.facebook.model.GraphUser: a Graph API user object.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	/**
	 * Of the SDK's getters only getId and getName exist.
	 */
	String getId();

	String getName();
}
