package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

//Class to store the pending uploads to server

@DatabaseTable
public class PendingUploads {
	
	//uploads locally unique id
	@DatabaseField(columnName="cId",id = true)
	public int cId;
	
	//requestId of the file upload
	@DatabaseField(columnName="requestId")
	public int requestId;
	
	//message to which this upload belongs
	@DatabaseField(foreign = true,foreignAutoRefresh=true)
	public MessageTable messageTable;
	
	//If the upload is in progress
    @DatabaseField(columnName="inProgress",defaultValue="0")
    public boolean inProgress;
    
}
