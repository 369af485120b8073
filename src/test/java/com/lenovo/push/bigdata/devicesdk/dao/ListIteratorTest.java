package com.lenovo.push.bigdata.devicesdk.dao;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.ScanResult;

public class ListIteratorTest {
	/**
	 * SSCAN may answer a page with no members, in the middle or as the final page; neither may
	 * show up as a member, whether or not hasNext is called before next.
	 */
	@Test
	public void emptyPagesGiveNoMembers() {
		final Map<String, ScanResult<String>> pages = new HashMap<String, ScanResult<String>>();
		pages.put("0", new ScanResult<String>("7", Arrays.asList("a", "b")));
		pages.put("7", new ScanResult<String>("3", Collections.<String>emptyList()));
		pages.put("3", new ScanResult<String>("5", Arrays.asList("c")));
		pages.put("5", new ScanResult<String>("0", Collections.<String>emptyList()));
		CacheClient cacheClient = new CacheClient("127.0.0.1:6379") {
			@Override
			protected ScanResult<String> scanList(String key, String cursor) {
				return pages.get(cursor);
			}
		};
		List<String> members = new ArrayList<String>();
		for (Iterator<String> iterator = cacheClient.listIterator("any"); iterator.hasNext();) {
			members.add(iterator.next());
		}
		assertEquals(Arrays.asList("a", "b", "c"), members);
		Iterator<String> iterator = cacheClient.listIterator("any");
		assertEquals(Arrays.asList("a", "b", "c", null),
				Arrays.asList(iterator.next(), iterator.next(), iterator.next(), iterator.next()));
	}
}
