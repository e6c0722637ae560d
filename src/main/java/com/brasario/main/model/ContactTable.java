package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/*
 * 
 * Store user info in a DB at client
 * int for userid
 * Name	: the name of the user
 * imageHash : image hash (imageid) of the user (used for moving image to cache)
 * 
 * 
 */
@DatabaseTable
public class ContactTable implements Serializable {
	/**
	 * userId is set by the code, not generated, so creating a second row with the same userId
	 * fails on the key.
	 */
	@DatabaseField(id = true)
	public int userId;
	@DatabaseField
	public String imageHash;
	@DatabaseField
	public String name;
	@DatabaseField
	public int friendscount;
	/**
	 * The column default is the character n.
	 */
	@DatabaseField(defaultValue="n")
	public char gender;
	
	/**
	 * Boolean defaults are read as true/false text, so the default is given as true.
	 */
	@DatabaseField(defaultValue="true")
	public boolean showimage;
	
	//this field denotes that the user has blocked this user in it's entirety
	
	@DatabaseField(defaultValue="0")
	public boolean blocked;
	
	//This field has no relation with blocked,this field denotes that the user must block this user in it's entirety	
	@DatabaseField(defaultValue="0")
	public boolean masterBlocked;
	
}
