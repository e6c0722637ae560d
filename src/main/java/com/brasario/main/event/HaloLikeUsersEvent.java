/*
 * Carries a halo id, a success flag and a JSON array of users, all set in the constructor.
 */
package com.brasario.main.event;

import org.json.JSONArray;

public class HaloLikeUsersEvent {
    int haloId;
    boolean success;
    JSONArray likeUsers;

    public HaloLikeUsersEvent(int haloId, boolean success, JSONArray likeUsers) {
        this.haloId = haloId;
        this.success = success;
        this.likeUsers = likeUsers;
    }

    public int getHaloId() {
        return haloId;
    }

    /**
     * Only the halo id has a setter; success and the user array stay as they were constructed.
     */
    public void setHaloId(int haloId) {
        this.haloId = haloId;
    }

    public boolean isSuccess() {
        return success;
    }

    public JSONArray getLikeUsers() {
        return likeUsers;
    }
}
