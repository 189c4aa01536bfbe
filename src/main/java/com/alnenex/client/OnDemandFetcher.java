package com.alnenex.client;

/**
 * The version lists of the cache's stores: versions[store][file]; versions[2] lists the songs.
 */
public final class OnDemandFetcher extends OnDemandFetcherParent
{
	public final int[][] versions = new int[4][];
}
