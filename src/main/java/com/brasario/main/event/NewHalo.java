/*
 * Holds a public list of Halo entities, null until a caller assigns it.
 */
package com.brasario.main.event;

import com.brasario.main.entity.Halo;

import java.util.ArrayList;

public class NewHalo {
    public ArrayList<Halo> haloList;
}
