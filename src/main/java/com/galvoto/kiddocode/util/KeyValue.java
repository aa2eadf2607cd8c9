/*
 * Mutable holder pairing a string key with a string value; both start null until set.
 */
package com.galvoto.kiddocode.util;

public class KeyValue
{
	private String key;
	private String value;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
