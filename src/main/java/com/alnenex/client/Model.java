package com.alnenex.client;

/**
 * Renderer stand-in: the 3D model and its transforms are not part of this build. It keeps the model
 * files' headers by id (PaliModels loads them on demand), the sine and cosine tables (real, 2048
 * steps to a turn, scaled by 65536), the mouse-pick state the scene steps set, and the members the
 * entity code calls, which do nothing to a model that has no geometry.
 */
public class Model extends Animable
{
	public static ModelHeader[] modelHeaders;
	public static final int[] sine = Texture.sine;
	public static final int[] cosine = Texture.cosine;
	public static boolean aBoolean1684;
	public static int pickX;
	public static int pickY;
	public static int anInt1687;

	/**
	 * Keeps a model file's bytes under its id.
	 */
	public static void prepare(byte[] data, int id)
	{
		if (data == null)
		{
			modelHeaders[id] = null;
			return;
		}
		modelHeaders[id] = new ModelHeader(data);
	}

	public static void release(int id)
	{
		modelHeaders[id] = null;
	}

	public Model(int id)
	{
		header = modelHeaders[id];
	}

	public Model(boolean shareColours, boolean shareAlpha, boolean shareVertices, Model model)
	{
		header = model.header;
	}

	public Model(Model[] models)
	{
		header = models.length > 0 ? models[0].header : null;
	}

	public void translate(int x, int y, int z)
	{
	}

	public void prepareSkeleton()
	{
	}

	public void applyFrame(int frame)
	{
	}

	public void scale(int x, int z, int y)
	{
	}

	public void light(int ambient, int contrast, int x, int y, int z, boolean flat)
	{
	}

	final ModelHeader header;
	public int[][] vertexGroups;
	public int[][] faceGroups;
	public boolean fitsOnSingleSquare;
	public int modelHeight = 1000;
}
