/*
 * JUnit tests of ListManager against ListFileServer, which keeps list contents in memory and on
 * load copies a list into the Redis set that match and iterate read. A list's life runs
 * createList, append, load, then match or iterate, and finally unload or deleteListInfo; listOf
 * and loadedMembers wrap the first and last of these steps. All tests share one manager and leave
 * their lists behind, so each test names its own lists.
 */
package com.lenovo.push.bigdata.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lenovo.push.bigdata.devicesdk.entity.ListInfo;
import com.lenovo.push.bigdata.devicesdk.util.SDKConf;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.client.HttpResponseException;
import org.junit.BeforeClass;
import org.junit.Test;

public class ListManagerTest {
	private static ListManager manager;

	@BeforeClass
	public static void start() {
		StandInServers.start();
		manager = ListManager.getDefaultInstance();
	}

	private static ListInfo listOf(String name, String... items) throws Exception {
		ListInfo list = manager.createList(name, "test list " + name);
		manager.append(list.get_id(), Arrays.asList(items));
		return list;
	}

	/**
	 * The list is loaded first because iterate reads the Redis copy that only load makes; a
	 * TreeSet makes the result independent of the order the scan returns.
	 */
	private static Set<String> loadedMembers(String listID) throws Exception {
		manager.load(listID);
		Set<String> members = new TreeSet<String>();
		for (Iterator<String> iterator = manager.iterate(listID); iterator.hasNext();) {
			members.add(iterator.next());
		}
		return members;
	}

	@Test
	public void createFindAndUpdateListInfo() throws Exception {
		ListInfo list = manager.createList("create", "first");
		list.setCreator("alice");
		manager.updateListInfo(list);
		ListInfo found = manager.find(list.get_id());
		assertEquals("create", found.getName());
		assertEquals("first", found.getDescription());
		assertEquals("alice", found.getCreator());
		assertNull(manager.find("no-such-list"));
	}

	@Test
	public void getAllMatchesIdNameDescriptionOrCreator() throws Exception {
		ListInfo list = manager.createList("searchable-name", "d");
		// Characters 4 to 11 of the generated id are enough for getAll to find the list by part of
		// its id.
		String idPart = list.get_id().substring(4, 12);
		assertEquals(list.get_id(), manager.getAll(idPart).get(0).get_id());
		// The filter is taken as a pattern, so a name anchored with ^ finds the list too.
		assertEquals(list.get_id(), manager.getAll("^searchable-").get(0).get_id());
		List<ListInfo> all = manager.getAll(null);
		assertTrue(all.size() > 1);
		// A null filter and an empty one both return every list.
		assertEquals(all.size(), manager.getAll("").size());
	}

	@Test
	public void appendLoadMatchAndUnload() throws Exception {
		ListInfo list = listOf("append", "a", "b");
		// Empty and null appends are accepted, and until load the list reports not cached.
		manager.append(list.get_id(), Collections.<String>emptyList());
		manager.append(list.get_id(), null);
		assertEquals(ListManager.CACHE_STATE_NOTCACHED, manager.getState(list.get_id()));
		manager.load(list.get_id());
		assertEquals(ListManager.CACHE_STATE_CACHED, manager.getState(list.get_id()));
		assertTrue(manager.match(list.get_id(), "a"));
		assertFalse(manager.match(list.get_id(), "c"));
		// An empty string is not a member.
		assertFalse(manager.match(list.get_id(), ""));
		// Saving the metadata through DeviceManager writes to the same store ListManager reads,
		// and leaves the loaded members in place, so b still matches.
		DeviceManager.getDefaultInstance().save(manager.find(list.get_id()));
		assertEquals("append", DeviceManager.getDefaultInstance().<ListInfo>findOne(ListInfo.class, list.get_id()).getName());
		assertTrue(manager.match(list.get_id(), "b"));
		// Unload drops the Redis copy, so match is false again although the contents are still
		// kept by the service.
		manager.unload(list.get_id());
		assertEquals(ListManager.CACHE_STATE_NOTCACHED, manager.getState(list.get_id()));
		assertFalse(manager.match(list.get_id(), "a"));
	}

	@Test
	public void iteratePagesThroughTheWholeList() throws Exception {
		// 300 members make a set large enough that iterate has to follow the scan cursor over more
		// than one page.
		String[] items = new String[300];
		for (int i = 0; i < items.length; i++) {
			items[i] = "member-" + i;
		}
		ListInfo list = listOf("iterate", items);
		assertEquals(new TreeSet<String>(Arrays.asList(items)), loadedMembers(list.get_id()));
		// An unknown list gives null rather than an empty iterator.
		assertNull(manager.iterate("no-such-list"));
	}

	@Test
	public void deleteDropsTheMetadataOnlyWhenTheServiceAnswersOkAndErrorsThrow() throws Exception {
		ListInfo list = listOf("delete", "a");
		manager.load(list.get_id());
		// Deleting a loaded list removes its metadata and its cache state together.
		manager.deleteListInfo(list.get_id());
		assertNull(manager.find(list.get_id()));
		assertEquals(ListManager.CACHE_STATE_NOTCACHED, manager.getState(list.get_id()));

		ListInfo kept = manager.createList("kept", "");
		String url = SDKConf.getProperty(SDKConf.KEY_LIST_FILE_SERVER_URL);
		// With the prefix the service sees no action it knows and answers 400, which surfaces as
		// HttpResponseException; the URL is restored in finally so later tests reach the service
		// again.
		manager.setListFileServcieUrl(url + "not-");
		try {
			assertThrows(HttpResponseException.class, () -> manager.deleteListInfo(kept.get_id()));
			assertThrows(HttpResponseException.class, () -> manager.append(kept.get_id(), Arrays.asList("a")));
		} finally {
			manager.setListFileServcieUrl(url);
		}
		// The failed delete left the metadata in place.
		assertNotNull(manager.find(kept.get_id()));
	}

	@Test
	public void mergeTakeSameAndTakeDifferent() throws Exception {
		// With 1,2,3 and 2,3,4: merge gives 1 to 4, takeSame gives 2 and 3, takeDifferent gives 1;
		// each result is a new list that must be loaded before it can be iterated.
		String first = listOf("first", "1", "2", "3").get_id();
		String second = listOf("second", "2", "3", "4").get_id();
		assertEquals(new TreeSet<String>(Arrays.asList("1", "2", "3", "4")), loadedMembers(manager.merge(first, second).get_id()));
		assertEquals(new TreeSet<String>(Arrays.asList("2", "3")), loadedMembers(manager.takeSame(first, second).get_id()));
		assertEquals(new TreeSet<String>(Arrays.asList("1")), loadedMembers(manager.takeDifferent(first, second).get_id()));
	}
}
