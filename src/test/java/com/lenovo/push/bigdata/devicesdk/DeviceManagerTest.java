/*
 * JUnit tests of DeviceManager and of the entity and util classes it relies on, run against the
 * in-memory MongoDB, the list file service and Redis database that StandInServers prepares once.
 * All tests share one manager from getDefaultInstance, and saved data stays for the whole run, so
 * each test uses its own ids (save-, find-, map-, prop- and so on) to stay out of the others' way.
 * Several tests call findOne first to fill the manager's cache, then check that a write through
 * the manager is seen while a write straight through getMongoDBClient is not.
 */
package com.lenovo.push.bigdata.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lenovo.push.bigdata.devicesdk.dao.MongoIterator;
import com.lenovo.push.bigdata.devicesdk.entity.App;
import com.lenovo.push.bigdata.devicesdk.entity.BaseEntity;
import com.lenovo.push.bigdata.devicesdk.entity.Device;
import com.lenovo.push.bigdata.devicesdk.entity.ListInfo;
import com.lenovo.push.bigdata.devicesdk.entity.User;
import com.lenovo.push.bigdata.devicesdk.util.DeviceInfoAdaptor;
import com.lenovo.push.bigdata.devicesdk.util.SDKConf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceManagerTest {
	private static DeviceManager manager;

	/**
	 * Calling start loads StandInServers, whose static block writes the settings node and sets
	 * zk.local.dir; this has to happen before getDefaultInstance so the manager finds its
	 * connection settings.
	 */
	@BeforeClass
	public static void start() {
		StandInServers.start();
		manager = DeviceManager.getDefaultInstance();
	}

	private static Device saveDevice(String pid, String did, String lastSeenDate) {
		Device device = new Device();
		device.set_id(pid);
		device.setDid(did);
		device.setLastSeenDate(lastSeenDate);
		manager.save(device);
		return device;
	}

	@Test
	public void saveUpsertsEveryTypeAndDropsTheCachedCopy() {
		// A second save of the same id replaces the stored device, so the later findOne sees M1,
		// with the shard key unchanged.
		Device device = saveDevice("save-1", "did-save", null);
		assertEquals("did-save", manager.<Device>findOne(Device.class, "save-1").getDid());
		device.setDeviceModel("M1");
		manager.save(device);
		Device found = manager.findOne(Device.class, "save-1");
		assertEquals("M1", found.getDeviceModel());
		assertNotNull(found.getShardKey());
		assertEquals(device.getShardKey(), found.getShardKey());

		App app = new App();
		app.setSid("s1");
		app.setDid("did-save");
		app.initId();
		User user = new User();
		user.set_id("user-1");
		ListInfo list = new ListInfo();
		list.set_id("save-list-1");
		// Save is not tied to Device: App, User and ListInfo each come back from findOne under
		// their own class and id.
		for (BaseEntity entity : new BaseEntity[] { app, user, list }) {
			manager.save(entity);
			assertEquals(entity.get_id(), manager.findOne(entity.getClass(), entity.get_id()).get_id());
		}
		// A null entity and a Device that was never given an _id are both rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> manager.save(null));
		assertThrows(IllegalArgumentException.class, () -> manager.save(new Device()));
	}

	@Test
	public void findOneServesTheCacheFirstAndMissingGivesNull() {
		saveDevice("find-1", "did-find", null);
		manager.findOne(Device.class, "find-1");
		// This write goes to MongoDB past the manager, so the copy cached by the findOne above
		// stays and still gives did-find.
		manager.getMongoDBClient().setProperty(Device.class, "find-1", "did", "changed-behind-the-cache");
		assertEquals("did-find", manager.<Device>findOne(Device.class, "find-1").getDid());
		assertNull(manager.findOne(Device.class, "find-missing"));
	}

	@Test
	public void getDeviceByDidGoesThroughThePid() {
		saveDevice("bydid-1", "did-bydid", null);
		assertEquals("bydid-1", manager.getDeviceByDID("did-bydid").get_id());
		assertNull(manager.getDeviceByDID("did-unknown"));
	}

	@Test
	public void idMappingTakesTheHighestIdAndIsCachedUnderBothKeys() {
		saveDevice("map-1", "did-map", null);
		saveDevice("map-2", "did-map", null);
		saveDevice("map-3", "did-map3", null);
		// map-1 and map-2 share did-map and getPid picks the higher pid, map-2.
		assertEquals("map-2", manager.getPid("did-map"));
		assertEquals("did-map3", manager.getDeviceId("map-3"));
		for (String pid : new String[] { "map-1", "map-2", "map-3" }) {
			manager.getMongoDBClient().delete(Device.class, pid);
		}
		// With all three records deleted from MongoDB, every answer below must come from the
		// cache.
		assertEquals("map-2", manager.getPid("did-map"));
		// getDeviceId(map-2) was never asked before, so getPid must have cached the mapping in the
		// other direction as well.
		assertEquals("did-map", manager.getDeviceId("map-2"));
		assertEquals("did-map3", manager.getDeviceId("map-3"));
		// Likewise getPid(did-map3) was never asked, yet answers map-3 from what getDeviceId
		// cached.
		assertEquals("map-3", manager.getPid("did-map3"));
	}

	@Test
	public void isExists() {
		saveDevice("exists-1", "did-exists", null);
		assertTrue(manager.isExists(Device.class, "exists-1"));
		assertFalse(manager.isExists(Device.class, "exists-missing"));
	}

	@Test
	public void setAndUnsetPropertyAreSeenByTheNextFindOne() {
		saveDevice("prop-1", "did-prop", null);
		// The record is cached first, so the next findOne only shows M2 and red if setProperty
		// updates or drops the cached copy.
		manager.findOne(Device.class, "prop-1");
		manager.setProperty(Device.class, "prop-1", "deviceModel", "M2");
		manager.setProperty(Device.class, "prop-1", "color", "red");
		Device found = manager.findOne(Device.class, "prop-1");
		assertEquals("M2", found.getDeviceModel());
		// color is not a field of Device, so it is kept and read back through the property map.
		assertEquals("red", found.getProperty("color"));
		manager.unsetProperty(Device.class, "prop-1", "deviceModel");
		assertNull(manager.<Device>findOne(Device.class, "prop-1").getDeviceModel());
	}

	@Test
	public void addToSetAndPull() {
		saveDevice("set-1", "did-set", null);
		manager.findOne(Device.class, "set-1");
		manager.addToSet(Device.class, "set-1", "sids", "b");
		manager.addToSet(Device.class, "set-1", "sids", "a");
		manager.addToSet(Device.class, "set-1", "sids", "a");
		// Adding a twice keeps one copy, and sids come back in sorted order, a then b, though b
		// went in first.
		assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(manager.<Device>findOne(Device.class, "set-1").getSids()));
		manager.pull(Device.class, "set-1", "sids", "a");
		assertEquals(Collections.singleton("b"), manager.<Device>findOne(Device.class, "set-1").getSids());
	}

	@Test
	public void iterateActiveIdsKeepsTheLastSixMonths() {
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
		Calendar longAgo = Calendar.getInstance();
		// Seven months back lies outside the six-month window, so active-2 must be left out while
		// active-1, seen today, is kept.
		longAgo.add(Calendar.MONTH, -7);
		saveDevice("active-1", "did-active", format.format(Calendar.getInstance().getTime()));
		saveDevice("active-2", "did-active", format.format(longAgo.getTime()));
		List<String> ids = new ArrayList<String>();
		MongoIterator<String> iterator = manager.iterateActiveIds(Device.class);
		while (iterator.hasNext()) {
			ids.add(iterator.next());
		}
		iterator.close();
		assertTrue(ids.contains("active-1"));
		assertFalse(ids.contains("active-2"));
	}

	@Test
	public void mergeFromCopiesMappedFieldsAndSkipsNulls() {
		Map<String, String> info = new HashMap<String, String>();
		info.put("pid", "merge-1");
		info.put("deviceid", "did-merge");
		// A null value in the map must not overwrite the existing osVer of 9; pid and deviceid map
		// onto _id and did.
		info.put("os_version", null);
		Device device = new Device();
		device.setOsVer("9");
		new DeviceInfoAdaptor().mergeFrom(info, device);
		assertEquals("merge-1", device.get_id());
		assertEquals("did-merge", device.getDid());
		assertEquals("9", device.getOsVer());
		// A source that is not a Map is rejected.
		assertThrows(IllegalArgumentException.class, () -> new DeviceInfoAdaptor().mergeFrom(new Object(), device));
	}

	@Test
	public void entitiesBuildIdsAndRoundTripThroughBson() {
		App app = new App();
		app.setSid("s1");
		app.setDid("d9");
		app.initId();
		// An App's id joins sid and did with an underscore: s1 and d9 give s1_d9; a null part
		// throws IllegalStateException.
		assertEquals("s1_d9", app.get_id());
		assertThrows(IllegalStateException.class, () -> App.toId(null, "s1"));

		Device device = new Device();
		device.set_id("p1");
		device.addSid("b");
		device.addSid("a");
		device.addSid("b");
		device.setProperty("color", "red");
		device.setCreateTime(5);
		// b added twice is kept once, and the set reads back sorted.
		assertEquals(Arrays.asList("a", "b"), new ArrayList<String>(device.getSids()));
		Device copy = BaseEntity.fromBSONDocument(device.toBSONDocument(), Device.class);
		// Comparing the JSON of both shows every field, sids and properties included, survives the
		// BSON round trip.
		assertEquals(device.toString(), copy.toString());
		assertEquals("red", new Gson().fromJson(copy.toString(), Device.class).getProperty("color"));
		app.setProperty("imsi", "stored as a property");
		assertEquals("stored as a property", BaseEntity.fromBSONDocument(app.toBSONDocument(), App.class).getProperty("imsi"));
	}

	@Test
	public void sdkConfReadsTheCommonNode() {
		// The Redis connection string comes back exactly as StandInServers wrote it; a key not in
		// the node gives null.
		assertEquals(StandInServers.REDIS, SDKConf.getProperty(SDKConf.KEY_REDIS_CLUSTER_ZK_CONN_STR));
		assertNull(SDKConf.getProperty("no.such.key"));
	}
}
