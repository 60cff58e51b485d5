/*
 * Static helpers that pass emptiness checks and joining to commons-lang's StringUtils, and
 * trimming to String.trim.
 */
package com.pelroza.utils;

import java.util.List;

/**
 * Static string helpers. Not instantiable.
 */
public class StringUtils
{
	private StringUtils()
	{
	}

	public static boolean isEmpty(String s)
	{
		// True for null and for "", but false for a string of only whitespace.
		return org.apache.commons.lang.StringUtils.isEmpty(s);
	}

	/**
	 * Joins the strings in order, with the separator between each two.
	 */
	public static String formatAsEnumeration(List<String> list, String separator)
	{
		return org.apache.commons.lang.StringUtils.join(list, separator);
	}

	public static String trimAll(String s)
	{
		return s.trim();
	}
}
