/*
 * Plain holder for one album row's id, name, count, date and cover.
 */
package com.zenrodor.fb;

public class Album {

	public String id, name;
	public int total;
	public String date;
	public String cover;
	
}
