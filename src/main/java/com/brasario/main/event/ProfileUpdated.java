/*
 * Wraps a UserProfile object in a public field, null until it is assigned.
 */
package com.brasario.main.event;

import com.brasario.main.entity.UserProfile;

public class ProfileUpdated {
    public UserProfile profile;
}
