/*
 * Holds one parsed photo: urlN from picture, urlS from source.
 */
package com.zenrodor.fb;

public class Photo {
	public String id;
	public String urlN;
	public String urlS;
	public String date;
}
