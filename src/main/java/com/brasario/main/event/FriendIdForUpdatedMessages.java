/*
 * Holds a list of updated ids and an updateView flag that defaults to false.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class FriendIdForUpdatedMessages {
    public boolean updateView = false;
    public ArrayList<Integer> updatedIds;
}
