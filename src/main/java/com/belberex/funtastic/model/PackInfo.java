/*
 * Plain data record of a base name, version, point position and scale.
 */
package com.belberex.funtastic.model;

public class PackInfo {
	
	public int version; 
	public String baseName; 
	public int pointX;
	public int pointY; 
	public float pointScale;
	
}
