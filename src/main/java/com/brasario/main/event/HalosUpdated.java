/*
 * Holds a public list of updated halo ids, null until it is assigned.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class HalosUpdated {
    public ArrayList<Integer> updatedIds;
}
