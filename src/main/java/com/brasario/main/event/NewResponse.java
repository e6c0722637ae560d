/*
 * Holds a public list of Response entities, null until a caller assigns it.
 */
package com.brasario.main.event;

import com.brasario.main.entity.Response;

import java.util.ArrayList;

public class NewResponse {
    public ArrayList<Response> responseList;
}
