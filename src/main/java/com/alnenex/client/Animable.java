package com.alnenex.client;

/**
 * Renderer stand-in: something the scene can hold and ask for its model.
 */
public class Animable
{
	public Model getRotatedModel()
	{
		return null;
	}
}
