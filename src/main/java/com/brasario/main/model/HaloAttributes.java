/*
 * ORMLite join row linking an Attributes row to a cId; each attribute and cId pair may appear only
 * once.
 */
package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class HaloAttributes {

	public HaloAttributes() {

	}

	@DatabaseField(columnName = "attributeid", foreign = true, uniqueCombo = true, foreignAutoRefresh = true)
	public Attributes attribute;

	@DatabaseField(uniqueCombo = true)
	public int cId;

}
