/*
 * Stand-in for the maker's internal CacheKey, which can't be had here: a key is the prefix followed
 * by the id.
 */
package com.lenovo.push.reids.api.util;

public class CacheKey {
	private final String prefix;

	public CacheKey(String prefix) {
		this.prefix = prefix;
	}

	public String getKey(String id) {
		return prefix + id;
	}
}
