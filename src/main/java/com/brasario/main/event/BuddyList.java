/*
 * Holds a public id list and a flag, which stay null and false until a caller assigns them.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class BuddyList {
    public ArrayList<Integer> buddyIds;
    public boolean haveBuddies;
}
