package com.alnenex.client;

/**
 * Player names as numbers: a name of up to 12 characters from a-z, 0-9 and space packs into
 * one long in base 37, so each name has one value.
 */
public final class TextClass
{
	private TextClass()
	{
	}

	public static long longForName(String s)
	{
		long l = 0L;
		for (int i = 0; i < s.length() && i < 12; i++)
		{
			char c = s.charAt(i);
			l *= 37L;
			if (c >= 'A' && c <= 'Z')
				l += (1 + c) - 65;
			else if (c >= 'a' && c <= 'z')
				l += (1 + c) - 97;
			else if (c >= '0' && c <= '9')
				l += (27 + c) - 48;
		}

		// Trailing spaces add nothing, so "bob " and "bob" are one name.
		while (l % 37L == 0L && l != 0L)
			l /= 37L;
		return l;
	}

	/**
	 * The display form: underscores become spaces and each word starts with a capital.
	 */
	public static String fixName(String s)
	{
		if (s == null)
			return "";
		char[] chars = s.replace('_', ' ').toLowerCase().toCharArray();
		for (int i = 0; i < chars.length; i++)
			if (i == 0 || chars[i - 1] == ' ')
				chars[i] = Character.toUpperCase(chars[i]);
		return new String(chars);
	}
}
