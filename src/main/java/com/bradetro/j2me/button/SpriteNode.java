package com.bradetro.j2me.button;

/**
 * Node of a circular doubly linked list. A new node links to itself.
 */
public class SpriteNode
{
public Layer sprite;
public int offset;
public int distance;
public SpriteNode next;
public SpriteNode prev;

public SpriteNode(Layer sprite, int xOffset, int distance)
{
	this.offset = xOffset;
	this.sprite = sprite;
	this.distance = distance;
	next = this;
	prev = this;
}

/**
 * Links node just before this one, which is the tail when this is the head.
 */
public void insert(SpriteNode node)
{
	prev.next = node;
	node.prev = prev;
	node.next = this;
	prev = node;
}

/**
 * Walks forward from this node. After passing sentinel, distances count one lap further on, and a
 * second arrival at sentinel ends the walk. before steps back one node.
 */
public SpriteNode findNode(int targetPosition, int lapLength, SpriteNode sentinel,
						   boolean before)
{
	SpriteNode node = this;
	boolean wrapped = false;
	while (!wrapped && node.distance < targetPosition || wrapped && (node.distance + lapLength <
								   targetPosition && node != this))
	{
		node = node.next;
		if (!wrapped)
		{
			wrapped = node == sentinel;
		}
		else if (node == sentinel)
		{
			break;
		}
	}
	if (before)
	{
		node = node.prev;
	}
	return node;
}

/**
 * Ascending by distance. The returned node is the new head.
 */
public SpriteNode sortList()
{
	// Bubble sort.
	// swapWithNext is the pointer surgery that swaps two nodes.
	SpriteNode head = this;
	int swapCount;
	do
	{
		swapCount = 0;
		SpriteNode node = head;
		while (node.next != head)
		{
			if (node.distance > node.next.distance)
			{
				node.swapWithNext();
				++swapCount;
				if (node == head)
				{
					head = node.prev;
				}
			}
			else
			{
				node = node.next;
			}
		}
	}
	while (swapCount != 0);
	return head;
}

/**
 * The order prev, this, next, X becomes prev, next, this, X.
 */
public void swapWithNext()
{
	SpriteNode newNext = next.next;
	// With two nodes the ring already reads next, this.
	if (newNext == this)
	{
		return;
	}
	prev.next = next;
	next.prev = prev;
	next.next.prev = this;
	next.next = this;
	prev = next;
	next = newNext;
}

// Distance along the track from this node to the other one. A node that lies behind is
// counted across the lap line instead when that puts it no more than 24576 ahead.
public int distanceTo(SpriteNode other, int lapLength)
{
	int dist;
	// With lapLength 100000, this at 95000 and other at 2000: -93000 + 100000 = 7000.
	if ((dist = other.distance - distance) < 0 && dist + lapLength <= 24576)
	{
		dist += lapLength;
	}
	return dist;
}
}
