package com.alnenex.client;

/**
 * Renderer stand-in: what Model.prepare keeps of a model file, its bytes.
 */
public final class ModelHeader
{
	ModelHeader(byte[] modelData)
	{
		this.modelData = modelData;
	}

	final byte[] modelData;
}
