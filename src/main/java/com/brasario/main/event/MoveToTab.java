/*
 * Holds a raw Class reference in a public field, null until it is assigned.
 */
package com.brasario.main.event;

public class MoveToTab {
    public Class whichClass;
}
