package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 
 * Contains the store item attributes
 *
 */
@DatabaseTable
public class StoreItems {
	
	//type of the item
	@DatabaseField
	public String type;
	
	//quantity of the item
	@DatabaseField
	public int quantity;
	
	//description of the item
	
	@DatabaseField
	public String description;
	
	//points for the item
	@DatabaseField
	public int pointCost;
	
	//itemId of the item
	@DatabaseField(unique=true,id=true)
	public int itemId;
	
}
