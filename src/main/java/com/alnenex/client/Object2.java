/*
 * Holds a placed object's tile, height, orientation, remaining ticks, renderable and uid.
 */
package com.alnenex.client;

public final class Object2 {

	int tileX;
	int tileY;
	int tileHeight;
	int orientation;
	int ticksLeft;
	public Animable model;
	public int uid;
	byte kind;
}
