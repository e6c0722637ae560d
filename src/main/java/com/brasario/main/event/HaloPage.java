/*
 * Bundles a success flag, a user id and a JSON object of halos.
 */
package com.brasario.main.event;

import org.json.JSONObject;

public class HaloPage {
    public boolean success;
    public int userid;
    public JSONObject halos;
}
