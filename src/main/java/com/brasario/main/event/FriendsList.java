/*
 * Bundles a user id, a raw JSON friends array, and fullList and success flags.
 */
package com.brasario.main.event;

import org.json.JSONArray;

public class FriendsList {
    public int userid;
    public JSONArray friends;
    public boolean fullList;
    public boolean success;
}
