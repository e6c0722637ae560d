/*
 * Event pairing a callingClass string with a list of selected attribute strings.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class SelectedAttributes {
       public String callingClass;

	public ArrayList<String> selectedAttributes;

}
