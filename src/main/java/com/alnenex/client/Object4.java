/*
 * Holds a placed object's tile, height, three renderables, uid and orientation.
 */
package com.alnenex.client;

final class Object4 {

	int tileX;
	int tileY;
	int tileHeight;
	Animable model0;
	Animable model1;
	Animable model2;
	int uid;
	int orientation;
}
