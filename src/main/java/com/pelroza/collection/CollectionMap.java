/*
 * Base for multimaps, built on an insertion-ordered LinkedHashMap from each key to a collection
 * that subclasses choose; getChildrenCount sums every collection's size.
 */
package com.pelroza.collection;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Maps a key to a collection of its values. Keys keep the order in which they were first added.
 */
public abstract class CollectionMap<K, V> extends LinkedHashMap<K, Collection<V>>
{
	/**
	 * The number of values over all keys.
	 */
	public int getChildrenCount()
	{
		int count = 0;
		for (Collection<V> values : values()) count += values.size();
		return count;
	}
}
