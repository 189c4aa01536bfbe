/*
 * A hash table of 1024 buckets, each a circular list headed by a sentinel node, with the key's low
 * ten bits selecting the bucket.
 */
package com.alnenex.client;

import com.alnenex.client.sign.signlink;

final class NodeCache {

	public NodeCache() {
		cache = new Node[size = 1024];
		for (int j = 0; j < size; j++) {
			Node n = cache[j] = new Node();
			n.prev = n;
			n.next = n;
		}
	}

	public Node findNodeByID(long l) {
		// The size is a power of two, so masking with size - 1 gives the bucket.
		Node n = cache[(int) (l & size - 1)];
		for (Node n1 = n.prev; n1 != n; n1 = n1.prev)
			if (n1.id == l)
				return n1;

		return null;
	}

	public void put(Node n, long l) {
		try {
			// A node already in a list is unlinked first, so it is never in two buckets at once.
			if (n.next != null)
				n.unlink();
			Node n1 = cache[(int) (l & size - 1)];
			n.next = n1.next;
			n.prev = n1;
			n.next.prev = n;
			n.prev.next = n;
			n.id = l;
		} catch (RuntimeException e) {
			signlink
					.reporterror("91499, " + n + ", " + l + ", " + 7 + ", "
							+ e.toString());
			throw new RuntimeException();
		}
	}

	public final int size;
	public final Node[] cache;
}
