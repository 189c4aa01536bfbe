package com.alnenex.client;

/**
 * Renderer stand-in: a graphic played on an entity. No definitions are read, so cache stays empty.
 */
public final class SpotAnim
{
	public static SpotAnim[] cache = new SpotAnim[0];

	public Model getModel()
	{
		return null;
	}

	public Animation animation;
	public int scaleXZ = 128;
	public int scaleY = 128;
	public int ambient;
	public int contrast;
}
