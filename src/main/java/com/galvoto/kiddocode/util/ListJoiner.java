/*
 * Joins a list of strings with commas, so ["a","b"] gives "a,b"; a null or empty list gives an
 * empty string.
 */
package com.galvoto.kiddocode.util;

import java.util.List;

public class ListJoiner
{
	public static String join(List<String> list)
	{
		String str = "";
		if (list != null)
		{
			for (String item : list)
			{
				if (str.length() == 0)
					str = item;
				else
					str = new StringBuilder(str).append(",").append(item).toString();
			}
		}
		return str;
	}
}
