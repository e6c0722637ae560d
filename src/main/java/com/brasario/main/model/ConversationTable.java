package com.brasario.main.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/*
Table storing the conversation data for local sql
 Master Conversation Table

*/
@DatabaseTable
public class ConversationTable {
	
	//Conversationid generated locally
	@DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
	public int cId;

	//server side conversation id
	@DatabaseField(uniqueCombo=true)
	public int conversationid=-1;
	
	//updated time of the conversation
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date updatedat=new Date();
    
    //Type of the conversation
    /*
    * T - Text (Default)
    * P - Picture
    * R - Halo Request
    * S - Share Location
    */
    @DatabaseField
    public char conversationType;
    
    //number of message sent/received present in the conversation
	@DatabaseField(defaultValue="0")
	public int messageCount;

    //foreign relation for the conversation table
    @DatabaseField(columnName = "userId",foreign=true,foreignAutoRefresh=true,uniqueCombo=true)
    public ContactTable  contactTable;
    
	//store if the conversation has been deleted
    @DatabaseField(defaultValue="0")
	public boolean deleted;
    
	//store the language of the first message in the conversation
    @DatabaseField
	public String senderLanguage;
    
    /**
     * Stored as 0 or 1, with a column default of 0 (false).
     */
    @DatabaseField(defaultValue="0")
	public boolean useTranslation;
}
