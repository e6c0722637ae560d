/*
 * Holds a public list of FeedBack.FeedBackOptions, null until a caller assigns it.
 */
package com.brasario.main.event;

import com.brasario.main.view.FeedBack;

import java.util.ArrayList;

public class FeedBackOptionList {
    public ArrayList<FeedBack.FeedBackOptions> options;
}
