package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/*
 * Store the Images for the current user
 * Store all the imageIds for the current user and also match with the names (these should automatically be stored and id returned on reading the message)
 * 
 */
@DatabaseTable
public class UserImages {
		//imagehash id
	@DatabaseField(unique=true)
	public String imagehash;
	/**
	 * Generated locally; imagehash, not id, is the unique column.
	 */
	@DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
	public int id;
	
	/**
	 * Equality uses imagehash only, so this.imagehash must not be null.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof UserImages){
			UserImages ui=(UserImages) obj;
			if(this.imagehash.equals(ui.imagehash))
			{
				return true;
			}
				return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return imagehash == null ? 0 : imagehash.hashCode();
	}
}
