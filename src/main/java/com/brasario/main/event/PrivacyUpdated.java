/*
 * Wraps a UserPrivacy object in a public field, null until it is assigned.
 */
package com.brasario.main.event;

import com.brasario.main.entity.UserPrivacy;

public class PrivacyUpdated {
    public UserPrivacy privacy;
}
