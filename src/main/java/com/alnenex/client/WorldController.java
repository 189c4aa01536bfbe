package com.alnenex.client;

/**
 * Renderer stand-in: the 3D scene graph is not part of this build. The client draws its scene as a
 * flat top-down grid instead, and these calls only keep what they are given.
 */
public final class WorldController
{
	/**
	 * Rebuilds the visibility tables for a view of w by h; the stand-in keeps the size.
	 */
	public static void method310(int minZ, int maxZ, int w, int h, int[] heights)
	{
		viewWidth = w;
		viewHeight = h;
	}

	/**
	 * Draws the scene from the camera; the stand-in keeps the camera for the flat scene.
	 */
	public void method313(int x, int y, int yaw, int z, int plane, int pitch)
	{
		cameraX = x;
		cameraY = y;
		cameraYaw = yaw;
		cameraZ = z;
		cameraPlane = plane;
		cameraPitch = pitch;
	}

	public void clearObj5Cache()
	{
	}

	static int viewWidth;
	static int viewHeight;
	int cameraX;
	int cameraY;
	int cameraZ;
	int cameraYaw;
	int cameraPitch;
	int cameraPlane;
}
