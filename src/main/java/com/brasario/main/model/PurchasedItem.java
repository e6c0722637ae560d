package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 
 * This object is a representation of the purchased item
 *
 */
@DatabaseTable
public class PurchasedItem {
	
	//type of the item
	@DatabaseField(unique=true)
	public String type;
	
	//quantity of the item
	@DatabaseField
	public int quantity;

}
