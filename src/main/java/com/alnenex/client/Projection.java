package com.alnenex.client;

/**
 * Renderer stand-in: the 3D projection's focal length, which the scene steps read.
 */
public final class Projection
{
	public static int focal = 512;
}
