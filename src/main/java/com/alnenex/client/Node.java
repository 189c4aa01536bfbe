package com.alnenex.client;

/**
 * An entry of a doubly linked ring, as NodeCache keeps them.
 */
public class Node
{
	public final void unlink()
	{
		if (next == null)
			return;
		prev.next = next;
		next.prev = prev;
		next = null;
		prev = null;
	}

	public long id;
	public Node prev;
	public Node next;
}
