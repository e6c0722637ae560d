/*
 * Pairs a FriendRequest with its ContactTable row in public fields.
 */
package com.brasario.main.entity;

import com.brasario.main.model.ContactTable;
import com.brasario.main.model.FriendRequest;

public class FriendRequestInfo {
	public FriendRequest friendRequest;
	public ContactTable contact;
}
