/*
 * Holds a placed object's tile, height, renderable, uid and kind.
 */
package com.alnenex.client;

public final class Object3 {

	int tileX;
	int tileY;
	int tileHeight;
	public Animable model;
	public int uid;
	byte kind;
}
