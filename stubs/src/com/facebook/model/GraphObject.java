// Stand-in for the Facebook SDK 3 com.facebook.model.GraphObject: a Graph API JSON object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	/**
	 * The SDK's getProperty, setProperty, asMap and cast are absent.
	 */
	JSONObject getInnerJSONObject();
}
