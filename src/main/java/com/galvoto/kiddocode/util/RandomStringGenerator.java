/*
 * Builds random strings of a fixed length by picking each character from an alphabet with a given
 * Random; defaults are length 8, SecureRandom and 62 letters and digits.
 */
package com.galvoto.kiddocode.util;

import java.security.SecureRandom;
import java.util.Objects;
import java.util.Random;

public class RandomStringGenerator
{
	private final char[] alphabet;
	private final Random random;
	private final char[] buffer;

	public RandomStringGenerator()
	{
		this(8);
	}

	public RandomStringGenerator(int length)
	{
		this(length, new SecureRandom());
	}

	public RandomStringGenerator(int length, Random random)
	{
		this(length, random, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
	}

	public RandomStringGenerator(int length, Random random, String alphabet)
	{
		// Length must be at least 1 and the alphabet at least 2 characters, or
		// IllegalArgumentException is thrown; a null random throws NullPointerException.
		if (length < 1)
			throw new IllegalArgumentException();
		if (alphabet.length() < 2)
			throw new IllegalArgumentException();
		this.random = Objects.requireNonNull(random);
		this.alphabet = alphabet.toCharArray();
		this.buffer = new char[length];
	}

	public String generate()
	{
		for (int i = 0; i < this.buffer.length; i++)
			this.buffer[i] = this.alphabet[this.random.nextInt(this.alphabet.length)];
		return new String(this.buffer);
	}
}
