/*
 * Holds one public attributes string, null until the creator assigns it.
 */
package com.brasario.main.event;

public class ClusterInfoUpdated {
    public String attributes;
}
