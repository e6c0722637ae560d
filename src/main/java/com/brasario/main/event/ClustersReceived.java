/*
 * Bundles a raw JSON response with a success flag, zoom level, label list and attributes string,
 * all public and set by the creator.
 */
package com.brasario.main.event;

import java.util.ArrayList;

import org.json.JSONObject;

public class ClustersReceived {
    public JSONObject response;
    public boolean isSuccess;
    public int zoomLevel;
    public ArrayList<String> gLabels;
    public String attributes;
}
