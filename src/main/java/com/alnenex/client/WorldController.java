package com.alnenex.client;

/**
 * Renderer stand-in: the 3D scene graph is not part of this build. The scene is drawn flat, seen
 * from straight above: the tiles around the camera, the blocked ones darker, and the things the
 * client puts on it as dots. It keeps the last view so a point on the screen maps to its tile.
 */
public final class WorldController
{
	/**
	 * Pixels a tile is wide on the flat scene at Projection.focal 512; the tile grows with the
	 * focal length, so a zoom shows larger tiles.
	 */
	static final int TILE = 16;

	/**
	 * Rebuilds the visibility tables for a view of w by h; the flat scene needs none.
	 */
	public static void buildVisibilityTables(int minZ, int maxZ, int w, int h, int[] heights)
	{
	}

	/**
	 * Draws the scene into the current drawing area, centred on x, y (world units, 128 a tile)
	 * and turned by yaw.
	 */
	public void drawScene(int x, int y, int yaw, int z, int plane, int pitch)
	{
		tileSize = TILE * Projection.focal;
		cameraX = x;
		cameraY = y;
		cameraYaw = yaw & 2047;
		viewWidth = DrawingArea.width;
		viewHeight = DrawingArea.height;
		int sin = Texture.sine[cameraYaw], cos = Texture.cosine[cameraYaw];
		int[] pixels = DrawingArea.pixels;
		for (int py = DrawingArea.topY; py < DrawingArea.bottomY; py++)
			for (int px = DrawingArea.topX; px < DrawingArea.bottomX; px++)
			{
				int u = px - viewWidth / 2, v = py - viewHeight / 2;
				int wx = x + ((u * cos + v * sin >> 16) * 65536 / tileSize);
				int wy = y - ((v * cos - u * sin >> 16) * 65536 / tileSize);
				int tx = wx >> 7, ty = wy >> 7;
				int colour;
				if (tx < 0 || ty < 0 || tx >= 104 || ty >= 104)
					colour = 0;
				else if (blocked != null && blocked[tx][ty])
					colour = 0x4a3c2a;
				else
					colour = (wx & 127) < 128 / TILE || (wy & 127) < 128 / TILE ? 0x285a24
						: (tx + baseX + ty + baseY & 1) == 0 ? 0x2f6b2a : 0x2c6628;
				pixels[px + py * DrawingArea.width] = colour;
			}
		for (int i = 0; i < marks; i++)
		{
			int[] at = screenAt(markX[i], markY[i], viewWidth, viewHeight);
			if (at != null)
				DrawingArea.fillRect(8, at[1] - 4, at[0] - 4, markColour[i], 8);
		}
	}

	public void clearObj5Cache()
	{
	}

	void clearMarks()
	{
		marks = 0;
	}

	/**
	 * Something to show on the next drawing, at x, y in world units.
	 */
	void addMark(int x, int y, int rgb)
	{
		if (marks == markX.length)
			return;
		markX[marks] = x;
		markY[marks] = y;
		markColour[marks++] = rgb;
	}

	/**
	 * Where world point x, y fell on the last drawing, scaled to an area of w by h; null when
	 * nothing has been drawn or it is off the view.
	 */
	int[] screenAt(int x, int y, int w, int h)
	{
		if (viewWidth == 0)
			return null;
		int sin = Texture.sine[cameraYaw], cos = Texture.cosine[cameraYaw];
		int dx = (x - cameraX) * tileSize / 65536, dy = (y - cameraY) * tileSize / 65536;
		int u = dx * cos + dy * sin >> 16;
		int v = dx * sin - dy * cos >> 16;
		int sx = (u + viewWidth / 2) * w / viewWidth, sy = (v + viewHeight / 2) * h / viewHeight;
		return sx < 0 || sy < 0 || sx >= w || sy >= h ? null : new int[] { sx, sy };
	}

	/**
	 * The absolute tile under point px, py of the last drawing, or null off the map.
	 */
	int[] tileAt(int px, int py)
	{
		if (viewWidth == 0 || px < 0 || py < 0 || px >= viewWidth || py >= viewHeight)
			return null;
		int sin = Texture.sine[cameraYaw], cos = Texture.cosine[cameraYaw];
		int u = px - viewWidth / 2, v = py - viewHeight / 2;
		int tx = cameraX + ((u * cos + v * sin >> 16) * 65536 / tileSize) >> 7;
		int ty = cameraY - ((v * cos - u * sin >> 16) * 65536 / tileSize) >> 7;
		return tx < 0 || ty < 0 || tx >= 104 || ty >= 104 ? null : new int[] { baseX + tx, baseY + ty };
	}

	/**
	 * The region the scene shows: its corner tile and its blocked tiles, [x][y].
	 */
	int baseX;
	int baseY;
	boolean[][] blocked;
	/**
	 * The last drawing's tile width in 512ths of a pixel.
	 */
	private int tileSize = TILE * 512;
	private int cameraX;
	private int cameraY;
	private int cameraYaw;
	private int viewWidth;
	private int viewHeight;
	private final int[] markX = new int[MAX_MARKS];
	private final int[] markY = new int[MAX_MARKS];
	private final int[] markColour = new int[MAX_MARKS];
	private int marks;
	private static final int MAX_MARKS = client.MAX_PLAYERS + 1;
}
