package com.alnenex.client;

/**
 * A player in the scene: name, team and rights, as the server sends them.
 */
public final class Player extends Entity
{
	@Override
	public boolean isVisible()
	{
		return visible;
	}

	public String name;
	public int team;
	public int rights;
	boolean visible;
}
