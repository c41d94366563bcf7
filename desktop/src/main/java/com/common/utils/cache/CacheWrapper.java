/*
 * Generic key-value cache contract for storing and looking up values.
 */
package com.common.utils.cache;

public interface CacheWrapper<K, V> {

	public void put(K key, V value);
	
	public V get(K key);

}
