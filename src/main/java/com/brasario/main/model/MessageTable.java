package com.brasario.main.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The conversationid column holds ConversationTable's local cId key, not its server
 * conversationid.
 */
@DatabaseTable
public class MessageTable {

	    /**
	     * This annotation applies to cId below; the comment in between does not change that.
	     */
	    @DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
	    
	    //This is the unique local generated id for each table
	    public int cId;
	    
	    @DatabaseField
	    //user id of the user this message is from
	    public int fromUserId;
	    
	    @DatabaseField
	    //user id of the user this message is send to
	    public int toUserId;
	    
	    @DatabaseField
	    //Content of this message
	    public String content;
	    
	    @DatabaseField
	    //if this message is read
	    public boolean read;
		/* 
		 * Message type
		 * T - Text (Default)
		 * P - Picture 
		 * 
		 */
		 @DatabaseField
		 public char messageType;
		
		 //message source
		 /*
		  H=Halo
		  C=Chat  
		  */
		 @DatabaseField
		 public char source;
		 /**
		  * rootid is a plain int with no foreign constraint.
		  */
		 @DatabaseField
		 public int rootid;

		 //If the message has been sent to the server
		 @DatabaseField(defaultValue="0")
		 public boolean sent;

	    /**
	     * messageid is a plain int; its column carries no unique constraint.
	     */
	    @DatabaseField
	    //serverMessageId
	    public int messageid;
	    
	    
		//translation of the message
	     @DatabaseField
		 public String translation;
	
		    /**
		     * Stored as epoch milliseconds.
		     */
		    @DatabaseField(dataType = DataType.DATE_LONG)
		    public Date createdAt;

	      //Foreign relation with the conversation table
	  	 @DatabaseField(columnName = "conversationid",foreign = true,foreignAutoRefresh=true)
	  	 public ConversationTable  conversationTable;
}
