/*
 * Checks that datapart.split treats the delimiter as literal text rather than a regex, and keeps
 * every empty piece, a trailing one too.
 */
package com.brasario.main.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DatapartTest {

	@Test
	public void splitsOnTheLiteralDelimiterKeepingEmptyParts() {
		assertArrayEquals(new String[] { "hi", "", "3", "" }, new datapart().split("hi$$3$", "$"));
		assertArrayEquals(new String[] { "a.b", "c" }, new datapart().split("a.b@c", "@"));
	}
}
