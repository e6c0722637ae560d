/*
 * ORMLite row that queues a request: a type value, a params string and a database-generated
 * requestId.
 */
package com.brasario.main.model;

import com.brasario.main.utils.GHUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class PendingRequest {
	
	@DatabaseField
	//request type
	public GHUtils.PENDING_REQUEST_TYPE type;
	
	//locally generated request id
	@DatabaseField(allowGeneratedIdInsert = true,generatedId = true)
	public int requestId;
	
	@DatabaseField
	//request params
	public String requestParams;

}
