/*
 * ORMLite row for a friend request between two user ids, with status flags and timestamps. Because
 * requestid is the only uniqueCombo field, no two rows can share a server id.
 */
package com.brasario.main.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class FriendRequest {
	//generated id locally
	@DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
	public int crequestid;
	//server created id
	@DatabaseField(uniqueCombo=true)
	public int requestid;
	@DatabaseField
	public int requestfromuserid;

	

	@DatabaseField
	public int requesttouserid;
	@DatabaseField
	public boolean accepted;
	@DatabaseField
	public boolean denied;
	@DatabaseField
	public boolean cancelled;
	@DatabaseField
	public boolean blocked;
	
	
	//is the friend request viewed
	@DatabaseField
	public boolean viewed;
	
	/**
	 * Stores the contact's userId as a foreign key; foreignAutoRefresh loads the full ContactTable
	 * on each query.
	 */
	@DatabaseField(columnName = "userId", foreign = true,foreignAutoRefresh=true)
	public ContactTable  contactTable;
	
	/**
	 * DATE_LONG stores the date as epoch milliseconds.
	 */
	@DatabaseField(dataType = DataType.DATE_LONG)
    public Date createdAt;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updatedAt;

}
