package com.brasario.main.utils;

/**
* All logging to the output or error stream is done through this
* single utility class which turns logging of partial functionality or
* completely on/off.
*/

public class Log
{
	/**
	 * Stores whether or not logging is on.
	 */
	private static boolean logging = true;
	
	
	/*
	 * Methods that access the underlying Android Log functionality and
	 * calls those only when logging is turned on.
	 */

	public static void d(String tag, String text)
	{
		// Every wrapper checks this flag before delegating, so setting logging to false silences
		// all output routed through this class.
		if (logging)
		{
			android.util.Log.d(tag, text);
		}
	} 
	
	public static void e(String tag, String text)
	{
		if (logging)
		{
			android.util.Log.e(tag, text);
		}
	} 
	
	public static void e(String tag, String text, Throwable e)
	{
		if (logging)
		{
			// Passes the throwable along so its stack trace is logged too.
			android.util.Log.e(tag, text, e);
		}
	} 
	
	public static void i(String tag, String text)
	{
		if (logging)
		{
			android.util.Log.i(tag, text);
		}
	} 
	
	public static void v(String tag, String text)
	{
		if (logging)
		{
			android.util.Log.v(tag, text);
		}
	} 
	
	public static void w(String tag, String text)
	{
		if (logging)
		{
			android.util.Log.w(tag, text);
		}
	} 
	
	public static void wtf(String tag, String text)
	{
		if (logging)
		{
			android.util.Log.wtf(tag, text);
		}
	} 
}
