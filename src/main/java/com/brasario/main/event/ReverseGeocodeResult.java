/*
 * Event carrying a location string for a user id; the constructor sets both fields, and the
 * setters can replace either one later.
 */
package com.brasario.main.event;

public class ReverseGeocodeResult {
	
	int userid;
	String locationString;
	
	public ReverseGeocodeResult(int userid,String locationstring){
		this.userid=userid;
		this.locationString=locationstring;
	}
	public int getUserid() {
		return userid;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public String getLocationString() {
		return locationString;
	}
	public void setLocationString(String locationString) {
		this.locationString = locationString;
	}
	

}
