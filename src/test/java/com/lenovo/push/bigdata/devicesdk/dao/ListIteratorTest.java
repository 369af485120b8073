package com.lenovo.push.bigdata.devicesdk.dao;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.ScanResult;

public class ListIteratorTest {
	/**
	 * SSCAN may answer a page with no members, in the middle or as the final page; neither may
	 * show up as a member.
	 */
	@Test
	public void emptyPagesGiveNoMembers() {
		final List<ScanResult<String>> pages = new ArrayList<ScanResult<String>>(Arrays.asList(
				new ScanResult<String>("7", Arrays.asList("a", "b")),
				new ScanResult<String>("3", Collections.<String>emptyList()),
				new ScanResult<String>("5", Arrays.asList("c")),
				new ScanResult<String>("0", Collections.<String>emptyList())));
		CacheClient cacheClient = new CacheClient("127.0.0.1:6379") {
			@Override
			protected ScanResult<String> scanList(String key, String cursor) {
				return pages.remove(0);
			}
		};
		List<String> members = new ArrayList<String>();
		for (Iterator<String> iterator = cacheClient.listIterator("any"); iterator.hasNext();) {
			members.add(iterator.next());
		}
		assertEquals(Arrays.asList("a", "b", "c"), members);
	}
}
