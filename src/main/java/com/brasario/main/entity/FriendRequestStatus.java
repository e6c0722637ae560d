/*
 * Holds an updated FriendRequest together with an integer status code.
 */
package com.brasario.main.entity;

import com.brasario.main.model.FriendRequest;

public class FriendRequestStatus {
	public FriendRequest updatedRequest;
	public int status;
}
