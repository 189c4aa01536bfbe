/*
 * Holds four mutable package-visible int fields with no behavior of its own.
 */
package com.alnenex.client;

final class IntQuad
{
	int
		valueA,
		valueB,
		valueC,
		valueD;

	public IntQuad()
	{
	}
}
