package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/*
 * Store the user info in a DB at client
 * int for userid
 * session token 
 * email id
 * 
 * 
 */
@DatabaseTable
public class UserTable {
	/**
	 * userId is set by the code, not generated, and is the primary key.
	 */
	@DatabaseField(id=true)
	public int userId;
	@DatabaseField
	public String sessionToken;
	/**
	 * deviceId is a long, not a string.
	 */
	@DatabaseField
	public long deviceId;
	@DatabaseField
	public String email;
}
