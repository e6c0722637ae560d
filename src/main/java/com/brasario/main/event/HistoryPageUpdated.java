/*
 * Carries a success flag plus start and end limits as public fields.
 */
package com.brasario.main.event;

public class HistoryPageUpdated {
    public boolean success;
    public int startLimit;
    public int endLimit;
}
