/*
 * Pairs a UserProfile with a user id; both are public and set by callers.
 */
package com.brasario.main.event;

import com.brasario.main.entity.UserProfile;

public class FriendsProfileUpdated {
    public UserProfile profile;
    public int userId;
}
