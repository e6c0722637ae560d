/*
 * Holds only a public success flag, which stays false until a caller sets it.
 */
package com.brasario.main.event;

public class AttributesList {
    public boolean isSuccess;
}
