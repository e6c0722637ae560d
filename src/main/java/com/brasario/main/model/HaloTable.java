package com.brasario.main.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/*
 * Store the Halos for the current user
 * Store the haloID for each message
 * haloID could be either from the User receiving it or User createing it 
 * 
 */
@DatabaseTable
public class HaloTable {

	//generated id locally
	@DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
	public int cId;

	//server created id
	@DatabaseField
	public int haloId;
	
	//halo image
	@DatabaseField
	public String haloImage;
	
	//type of the halo
	@DatabaseField
	public char haloType;
	
	//halo content
	@DatabaseField
	public String content;
	
	//language of the halo content
	@DatabaseField
	public String language;
	
	//translation of the halo
	@DatabaseField
	public String translation;
	
	
	//vote count for the current user
	@DatabaseField
	public int voteCount;
	//Use translation
	@DatabaseField(defaultValue ="0")
	public boolean useTranslation;
	
	/**
	 * Stored as 0 or 1, with a column default of 0 (false).
	 */
	@DatabaseField(defaultValue ="0")
	public boolean sent;
	
	//direction of the halo
	@DatabaseField
	public boolean HaloDirection;
	
	@DatabaseField(defaultValue="0")
	public boolean voteUp;

	@DatabaseField
	public boolean read;
	/**
	 * The userId column holds ContactTable.userId, not the contact's data.
	 */
	@DatabaseField(columnName = "userId",foreign = true,foreignAutoRefresh=true)
	public ContactTable  contactTable;

    /**
     * Both dates are stored as epoch milliseconds.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date createdAt;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updatedAt;
    
    @DatabaseField
	public String fromAddress;
}
