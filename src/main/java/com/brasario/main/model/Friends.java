/*
 * ORMLite row keyed by friendid that links to a userid, with a friend flag, a message count
 * defaulting to 0, and timestamps stored as long milliseconds.
 */
package com.brasario.main.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/*
 * 
 * Store the friend relations in a DB at client
 * 
 */
@DatabaseTable
public class Friends {
	
	@DatabaseField(id=true)
	public int friendid;
	@DatabaseField
	public int userid;
	@DatabaseField(defaultValue = "0")
	public int messageCount;
	@DatabaseField
	public boolean friend;
	
	
	
	@DatabaseField(dataType = DataType.DATE_LONG)
    public Date createdat;
    
	@DatabaseField(dataType = DataType.DATE_LONG)
    public Date updatedat;
	
}
