package com.brasario.main.model;

import com.brasario.main.utils.GHUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 
 * This table stores the notification information. It can be
 * a new message, a new halo or a new request
 *
 */
@DatabaseTable
public class NotificationTable {
	
	/**
	 * Generated locally; an explicit nonzero id may also be inserted.
	 */
	@DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
	public int notificationId;
	
	/**
	 * Enums are stored by constant name by default, so renaming a constant orphans stored rows.
	 */
	@DatabaseField
	//Notification type
	public GHUtils.NOTIFICATION_TYPE type;
	
	//related userId
	@DatabaseField(columnName = "userId",foreign = true,foreignAutoRefresh=true)
	public ContactTable contactTable;
	
	@DatabaseField(defaultValue="0")
	//if this is read or not
	public boolean read;
	
	@DatabaseField(dataType = DataType.DATE_LONG)
    public Date createdAt;
	
	/**
	 * Kept as plain text; nothing here parses it.
	 */
	@DatabaseField
	public String requestParams;
	
	
}
