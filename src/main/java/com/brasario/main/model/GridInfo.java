package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/*
 * Store the grid info
 * 
 * hasvalue: if the node has a value
 */
@DatabaseTable
public class GridInfo {
	//grid string , x:y points
	@DatabaseField(id=true,uniqueCombo=true)
	public String gLabel;
	//if the node has some info
	@DatabaseField(defaultValue = "0")
	public boolean hasValue;
	/**
	 * gLabel is the primary key, so each label has at most one row whatever attributes holds.
	 */
	@DatabaseField(uniqueCombo=true)
	public String attributes;

}
