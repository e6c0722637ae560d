package com.brasario.main.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/*
 * Store the Responses for the current user
 * Store the response for each message
 * response could be either from the User receiving it or User createing it 
 * 
 */
@DatabaseTable
public class ResponseTable {

	//generated id locally
	@DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
	public int cId;

	//server created id
	@DatabaseField
	public int responseId;
	
	//from user id
	@DatabaseField
	public int fromUserId;
	
	//to user id
	@DatabaseField
	public int toUserId;
	
	//teh haloId attached to the response
	@DatabaseField
	public int haloId;
	
	
	//response content
	@DatabaseField
	public String content;
	
	
	//type of the response
	@DatabaseField
	public char responseType;
	
	/**
	 * responseKey carries no constraint.
	 */
	@DatabaseField
	public int responseKey;
	
	@DatabaseField
	public boolean read;
	
	//direction of the response
	@DatabaseField
	public boolean ResponseDirection;
	
	/**
	 * The userId column holds ContactTable.userId, and the contact is loaded on query.
	 */
	@DatabaseField(columnName = "userId",foreign = true,foreignAutoRefresh=true)
	public ContactTable  contactTable;

    /**
     * Stored as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date createdAt;
    
    /**
     * Stored as 0 or 1, with a column default of 0 (false).
     */
    @DatabaseField(defaultValue ="0")
	public boolean sent;
}
