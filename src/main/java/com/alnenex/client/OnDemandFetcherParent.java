/*
 * Supplies an empty fetch-completion callback for subclasses to override.
 */
package com.alnenex.client;

public class OnDemandFetcherParent
{

	public void onFetchDone(int i)
	{
	}

	/**
	 * Package-private, so only same-package classes can instantiate or extend it.
	 */
	OnDemandFetcherParent()
	{
	}
}
