/*
 * Pairs a Friends record with its ContactTable row in public fields.
 */
package com.brasario.main.entity;

import com.brasario.main.model.ContactTable;
import com.brasario.main.model.Friends;

public class FriendInfo {
	public Friends friend;
	public ContactTable contact;
}
