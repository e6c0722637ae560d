/*
 * ORMLite join row linking a ContactTable to an Attributes row. A contact can hold each attribute
 * only once, and both objects are loaded on query.
 */
package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class UserAttributes {
	
	public UserAttributes(){
		
	}
    
	@DatabaseField(columnName = "userId",uniqueCombo=true,foreign = true,foreignAutoRefresh=true)
	public ContactTable  contactTable;
     
	@DatabaseField(columnName="attributeid",foreign = true,uniqueCombo=true,foreignAutoRefresh=true)
	public Attributes attribute;

}
