package com.alnenex.client.platform;

/**
 * Decodes encoded image bytes into packed pixel arrays.
 */
public interface ImageDecoder
{
	/**
	 * The result uses DecodedImage's packed, row-by-row pixel layout.
	 */
	DecodedImage decode(byte[] bytes);
}
