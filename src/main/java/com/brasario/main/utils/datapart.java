package com.brasario.main.utils;

import java.util.ArrayList;

/**
 * Splits text on a literal delimiter. Unlike String.split, the delimiter is not a regular
 * expression (so "$" works), and empty parts are kept, trailing ones included: "a$$b$" gives
 * "a", "", "b", "". A backslash before the delimiter or before another backslash keeps that
 * character inside the part, as GHUtils.addToPendingRequest writes them: "5\$ off$2" gives
 * "5$ off", "2".
 */
public class datapart {

	public datapart() {
	}

	public String[] split(String text, String delimiter) {
		ArrayList<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			if (text.startsWith(delimiter, i)) {
				parts.add(part.toString());
				part.setLength(0);
				i += delimiter.length() - 1;
				continue;
			}
			if (text.charAt(i) == '\\' && (text.startsWith(delimiter, i + 1) || text.startsWith("\\", i + 1)))
				i++;
			part.append(text.charAt(i));
		}
		parts.add(part.toString());
		return parts.toArray(new String[parts.size()]);
	}
}
