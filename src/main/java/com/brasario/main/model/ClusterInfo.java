/*
 * ORMLite row for a cluster at a position, where attributes, nodeNumber and zoomLevel together
 * form a unique combination.
 */
package com.brasario.main.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class ClusterInfo {
	
	@DatabaseField(uniqueCombo=true)
	public String attributes;
	
	@DatabaseField(uniqueCombo=true)
	public long nodeNumber;
	@DatabaseField
	public int nUsers;
	@DatabaseField(uniqueCombo=true)
	public int zoomLevel;
	@DatabaseField
	public double latitude;

	@DatabaseField
	public double logitude;
	
	@DatabaseField(allowGeneratedIdInsert=true,generatedId=true)
	public int cId;
	
    /**
     * Lazy collection of the MyInt rows whose clusterInfo points here; iterating it queries the
     * database.
     */
    @ForeignCollectionField(eager = false)
    public Collection<MyInt> userids;


}
