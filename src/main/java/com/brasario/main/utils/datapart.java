package com.brasario.main.utils;

import java.util.ArrayList;

/**
 * Splits text on a literal delimiter. Unlike String.split, the delimiter is not a regular
 * expression (so "$" works), and empty parts are kept, trailing ones included: "a$$b$" gives
 * "a", "", "b", "".
 */
public class datapart {

	public datapart() {
	}

	public String[] split(String text, String delimiter) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = text.indexOf(delimiter, start)) != -1) {
			parts.add(text.substring(start, index));
			start = index + delimiter.length();
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
