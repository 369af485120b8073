/*
 * One short example of the library as its callers use it, through DeviceManager.getDefaultInstance()
 * and ListManager.getDefaultInstance(), against the servers that stubs/zk/data/common names. It is
 * not part of the library's jar; README says how to run it.
 */
import com.lenovo.push.bigdata.devicesdk.DeviceManager;
import com.lenovo.push.bigdata.devicesdk.ListManager;
import com.lenovo.push.bigdata.devicesdk.dao.MongoIterator;
import com.lenovo.push.bigdata.devicesdk.entity.Device;
import com.lenovo.push.bigdata.devicesdk.entity.ListInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class Example {
	public static void main(String[] args) throws Exception {
		DeviceManager devices = DeviceManager.getDefaultInstance();
		// Dates go in as yyMMdd strings, the same form DeviceManagerTest uses for lastSeenDate.
		SimpleDateFormat yyMMdd = new SimpleDateFormat("yyMMdd");
		Calendar longAgo = Calendar.getInstance();
		longAgo.add(Calendar.YEAR, -1);
		// Two devices share did-42: pid-1001 last seen a year ago and pid-1002 today.
		devices.save(device("pid-1001", "did-42", yyMMdd.format(longAgo.getTime())));
		devices.save(device("pid-1002", "did-42", yyMMdd.format(Calendar.getInstance().getTime())));
		// As DeviceManagerTest shows, a did shared by several pids maps to the highest pid, so
		// this prints pid-1002.
		System.out.println("getDeviceByDID(did-42)      = " + devices.getDeviceByDID("did-42"));
		// The change goes through the manager, so the next findOne sees K10 even if the device was
		// already cached.
		devices.setProperty(Device.class, "pid-1002", "deviceModel", "K10");
		Device found = devices.findOne(Device.class, "pid-1002");
		System.out.println("deviceModel after set       = " + found.getDeviceModel());
		List<String> active = new ArrayList<String>();
		// Only devices seen in the last six months come back, so pid-1002 but not pid-1001; the
		// iterator is closed once the walk ends.
		MongoIterator<String> ids = devices.iterateActiveIds(Device.class);
		while (ids.hasNext()) {
			active.add(ids.next());
		}
		ids.close();
		System.out.println("iterateActiveIds(Device)    = " + active);

		ListManager lists = ListManager.getDefaultInstance();
		ListInfo fruit = lists.createList("fruit", "things to eat");
		ListInfo red = lists.createList("red", "red things");
		lists.append(fruit.get_id(), Arrays.asList("apple", "banana", "cherry"));
		lists.append(red.get_id(), Arrays.asList("apple", "cherry", "fire truck"));
		// Match and iterate read the cached copy that only load makes, so the list is loaded first
		// and getState then reports it as cached.
		lists.load(fruit.get_id());
		System.out.println("getState(fruit) after load  = " + lists.getState(fruit.get_id()));
		System.out.println("match(fruit, banana)        = " + lists.match(fruit.get_id(), "banana"));
		System.out.println("iterate(fruit)              = " + members(lists, fruit.get_id()));
		// takeSame makes a new list of the members both share, apple and cherry, which needs its
		// own load before it can be iterated.
		ListInfo same = lists.takeSame(fruit.get_id(), red.get_id());
		lists.load(same.get_id());
		System.out.println("takeSame(fruit, red)        = " + members(lists, same.get_id()));
	}

	private static Device device(String pid, String did, String lastSeenDate) {
		Device device = new Device();
		device.set_id(pid);
		device.setDid(did);
		device.setLastSeenDate(lastSeenDate);
		return device;
	}

	/**
	 * The list must already be loaded, since iterate walks the cached copy.
	 */
	private static List<String> members(ListManager lists, String listID) throws Exception {
		List<String> members = new ArrayList<String>();
		for (Iterator<String> iterator = lists.iterate(listID); iterator.hasNext();) {
			members.add(iterator.next());
		}
		return members;
	}
}
