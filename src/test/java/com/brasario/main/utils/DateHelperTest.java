/*
 * Checks how DateHelper parses server timestamps, that bad input is an error, and its birthday and
 * plain-date conversions.
 */
package com.brasario.main.utils;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

public class DateHelperTest {

	@Test
	public void parsesServerTimestampsWithZoneAndOffset() throws ParseException {
		assertEquals(1398939630000L, DateHelper.parseISO8601("2014-05-01T10:20:30.000Z").getTime());
		// 10:20:30 at +02:00 is 08:20:30 UTC, so this value is 7,200,000 ms below the Z case.
		assertEquals(1398932430000L, DateHelper.parseISO8601("2014-05-01T10:20:30+02:00").getTime());
	}

	@Test(expected = ParseException.class)
	public void badTimestampIsAParseException() throws ParseException {
		DateHelper.parseISO8601("yesterday");
	}

	@Test
	public void birthdayRoundTripsAndPlainDateDropsTheTime() throws ParseException {
		Date birthday = DateHelper.parseBirthday("1-5-1995");
		assertEquals("1-5-1995", DateHelper.formatBirthday(birthday));
		// The deprecated Date constructor counts years from 1900 and months from 0, so both are 1
		// May 2014, at 09:30 and 22:05.
		Date morning = new Date(2014 - 1900, 4, 1, 9, 30);
		Date evening = new Date(2014 - 1900, 4, 1, 22, 5);
		assertEquals(DateHelper.parseToPlainDate(morning), DateHelper.parseToPlainDate(evening));
	}
}
