package com.alnenex.client;

/**
 * Renderer stand-in: an NPC's definition. The stand-in server sends no NPCs, so no definitions are
 * read; the members are the ones the NPC code touches.
 */
public final class EntityDef
{
	public Model getAnimatedModel(int frame2, int frame1, int[] interleave)
	{
		return null;
	}

	/**
	 * The definition this one stands for under the current settings; the stand-in has no
	 * children, so it is itself.
	 */
	public EntityDef resolveChild()
	{
		return this;
	}

	public int size = 1;
	public boolean aBoolean84;
	public boolean aBoolean87;
	public int[] childrenIDs;
}
