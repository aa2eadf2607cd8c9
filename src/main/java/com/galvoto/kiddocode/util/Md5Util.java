/*
 * Byte helpers: trimming trailing zero bytes, and turning an MD5 digest into a 32-character
 * lowercase hex string.
 */
package com.galvoto.kiddocode.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Md5Util
{
	public static byte[] trimTrailingZeros(byte[] chars)
	{
		int len;
		for (len = chars.length - 1; len >= 0; len--)
			if (chars[len] != 0)
				break;
		// Example: {1,0,2,0,0} becomes {1,0,2}; an all-zero or empty array becomes empty.
		return Arrays.copyOf(chars, len + 1);
	}

	public static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(bytes);
		String hash = new BigInteger(1, digest).toString(16);
		// BigInteger drops leading zero digits, so a digest starting with a zero byte is padded
		// back to 32 characters.
		while (hash.length() < 32)
			hash = "0" + hash;
		return hash;
	}
}
