/*
 * Event pairing a userid with a JSON array list, both set after construction.
 */
package com.brasario.main.event;

import org.json.JSONArray;

public class UserImageList {
	public int userid;
	public JSONArray list;
	public UserImageList(){
		
	}
}
