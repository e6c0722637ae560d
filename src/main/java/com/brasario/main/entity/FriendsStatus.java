/*
 * Holds an updated Friends record together with an integer status code.
 */
package com.brasario.main.entity;

import com.brasario.main.model.Friends;

public class FriendsStatus {
	public Friends updatedFriend;
	public int status;
}
