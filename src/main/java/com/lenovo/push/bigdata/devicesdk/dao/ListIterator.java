/*
 * Walks the members of one Redis set page by page with SSCAN. It holds the current page and an
 * index into it, and asks CacheClient for the next page from the stored cursor once the page is
 * used up. A returned cursor of "0" marks the final page and is recorded in last.
 */
package com.lenovo.push.bigdata.devicesdk.dao;

import java.util.Iterator;
import java.util.List;

import redis.clients.jedis.ScanResult;

public class ListIterator implements Iterator<String> {
	private ScanResult<String> scanResult;
	private boolean last = false;
	private int index = 0;
	
	private CacheClient cacheClient;
	private String key;
	
	protected ListIterator(String key,CacheClient cacheClient) {
		this.key = key;
		this.cacheClient = cacheClient;
		// fetch the first page, starting from cursor "0"
		scanResult = cacheClient.scanList(key, "0");
		if (scanResult != null && "0".equals(scanResult.getStringCursor())) {
			last = true;
		}
	}
	
	@Override
	public boolean hasNext() {
		try {
			List<String> subResult = scanResult.getResult();
			if (index < subResult.size())
				return true;
			if (last) {
				return false;
			}
			if ("0".equals(scanResult.getStringCursor())) {
				return false;
			}
			// When the page is used up and more pages remain, fetches the next page and recurses,
			// so empty pages are skipped. Any exception, such as a null page from a failed scan,
			// ends iteration with false.
			scanResult = cacheClient.scanList(key, scanResult.getStringCursor());
			if ("0".equals(scanResult.getStringCursor())) {
				last = true;
			}
			index = 0;
			return hasNext();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String next() {
		try {
			List<String> subResult = scanResult.getResult();
			if (index < subResult.size()) {
				String result = subResult.get(index);
				index++;
				return result;
			}
			
			// Once the set is exhausted or a scan fails, next returns null instead of throwing.
			if (last) {
				return null;
			}
			scanResult = this.cacheClient.scanList(this.key, scanResult.getStringCursor());
			if ("0".equals(scanResult.getStringCursor())) {
				last = true;
			}
			index = 0;
			return next();
			
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void remove() {
		throw new IllegalStateException("This method is not implemented.");
	}

}
