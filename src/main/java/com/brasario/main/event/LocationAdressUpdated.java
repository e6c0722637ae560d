/*
 * Holds one public address string, null until a caller assigns it.
 */
package com.brasario.main.event;

public class LocationAdressUpdated {
    public String address;
}
