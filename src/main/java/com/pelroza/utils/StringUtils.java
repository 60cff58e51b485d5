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
		return s == null || s.length() == 0;
	}

	/**
	 * Joins the strings in order, with the separator between each two.
	 */
	public static String formatAsEnumeration(List<String> list, String separator)
	{
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < list.size(); i++)
		{
			if (i > 0) buffer.append(separator);
			buffer.append(list.get(i));
		}
		return buffer.toString();
	}

	public static String trimAll(String s)
	{
		return s.trim();
	}
}
