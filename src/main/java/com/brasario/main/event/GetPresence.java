/*
 * Holds one public user string, null until a caller assigns it.
 */
package com.brasario.main.event;

public class GetPresence {
    public String user;
}
