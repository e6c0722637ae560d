/*
 * Holds a public list of integer ids, null until a caller assigns it.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class BlockedUser {
    public ArrayList<Integer> blockedIds;
}
