package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/*
 * Store the attribute categories
 * 
 */
@DatabaseTable
public class AttributesCategories implements Serializable {

	// This is the unique server id for each category table
	@DatabaseField(id = true)
	public int categoryid;
	// category name
	@DatabaseField(unique = true)
	public String category;
	// category translation
	@DatabaseField
	public String translation;
	// Score for the category
	@DatabaseField
	public int score;

}
