/*
 * Holds a public list of deleted halo ids, null until it is assigned.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class HalosDeleted {
    public ArrayList<Integer> deletedIds;
}
