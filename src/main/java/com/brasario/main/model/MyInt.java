/*
 * ORMLite row holding one user id, optionally tied to a ClusterInfo whose userids collection
 * gathers these rows.
 */
package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class MyInt implements Serializable {

	@DatabaseField(canBeNull = true, foreign = true)
	public ClusterInfo clusterInfo;
	
	
	 @DatabaseField
	public int userid;
	 
	 public MyInt(){
		
	 }

}
