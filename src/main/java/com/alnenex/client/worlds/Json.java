package com.alnenex.client.worlds;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

/**
 * Plain JSON values: objects come back as Map, arrays as List, numbers as Double.
 */
final class Json
{
	private static final Gson GSON = new Gson();

	private Json()
	{
	}

	/**
	 * @throws IOException the text is not JSON
	 */
	static Object parse(String json) throws IOException
	{
		if (json == null)
			throw new IOException("worlds: empty answer");

		try
		{
			return GSON.fromJson(json, Object.class);
		}
		catch (JsonParseException e)
		{
			throw new IOException("worlds: the answer is not JSON (" + e.getMessage() + ")");
		}
	}
}
