/*
 * Multimap whose add creates an ArrayList on a key's first use, so duplicate keys collect values:
 * add(k,1) then add(k,2) leaves [1, 2] under k.
 */
package com.pelroza.collection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A CollectionMap whose values for a key are a List in the order they were added, null values
 * kept.
 */
public class ListMap<K, V> extends CollectionMap<K, V>
{
	/**
	 * Appends the value to the key's list, creating the list when the key is new.
	 */
	public void add(K key, V value)
	{
		Collection<V> values = get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			put(key, values);
		}
		values.add(value);
	}
}
