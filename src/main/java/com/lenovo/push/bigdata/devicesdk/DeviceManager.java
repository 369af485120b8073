/*
 * Reads and writes entities through a cache in front of MongoDB. Lookups try the cache first; on a
 * miss they load from MongoDB and store the result back. Each write goes to MongoDB first and then
 * deletes the cached copy, so the next read reloads fresh data. The did/pid relation of a device
 * is cached the same way, in both directions. A lazily built shared instance wires in the default
 * database and cache clients, and the setters can replace them.
 */
package com.lenovo.push.bigdata.devicesdk;

import com.lenovo.push.bigdata.devicesdk.dao.CacheClient;
import com.lenovo.push.bigdata.devicesdk.dao.MongoDBClient;
import com.lenovo.push.bigdata.devicesdk.dao.MongoIterator;
import com.lenovo.push.bigdata.devicesdk.entity.BaseEntity;
import com.lenovo.push.bigdata.devicesdk.entity.Device;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeviceManager {
	private MongoDBClient mongoDBClient;
	private CacheClient cacheClient;
	
	/**
	 * Volatile, so the double-checked locking in getDefaultInstance publishes a fully wired
	 * object; fields are set on a local before the assignment.
	 */
	private static volatile DeviceManager defaultInstance;
	
	public static DeviceManager getDefaultInstance() {
		if (defaultInstance == null) {
			synchronized (DeviceManager.class) {
				if (defaultInstance == null) {
					DeviceManager instance = new DeviceManager();
					instance.mongoDBClient = MongoDBClient.getDefaultInstance();
					instance.cacheClient = CacheClient.getDefaultInstance();
					defaultInstance = instance;
				}
			}
		}
		return defaultInstance;
	}
	
	public void save(BaseEntity entity) {
		// A null entity or one without _id throws IllegalArgumentException here, before MongoDB or
		// the cache is touched.
		validate(entity);
		mongoDBClient.save(entity);
		
		// Dropping the cache entry instead of refreshing it makes the next findOne reload from
		// MongoDB.
		cacheClient.remove(entity.getClass(), entity.get_id());
	}
	/**
	 * 对象校验
	 * @param entity
	 */
	private void validate(BaseEntity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Entity validate fail: null");
		}
		if (entity.get_id() == null) {
			throw new IllegalArgumentException("Entity validate fail: _id field is not set.");
		}
	}
	
	public <T extends BaseEntity> T findOne(Class<? extends BaseEntity> targetType,
			String id) {
		T result = cacheClient.getEntity(targetType, id);
		if (result != null) {
			return result;
		}
		
		result = mongoDBClient.findOne(targetType, id);
		
		if (result != null) {
			cacheClient.save(result);
		}
		return result;
	}
	
	/**
	 * Resolves the did to a pid first, then loads the Device whose _id is that pid; returns null
	 * when no pid is known.
	 */
	public Device getDeviceByDID(String did) {
		String pid = getPid(did);
		if (pid != null)
			return findOne(Device.class, pid);
		return null;
	}
	
	public String getDeviceId(String pid) {
		String deviceId = cacheClient.getDeviceId(pid);
		if (deviceId == null) {
			deviceId = (String)mongoDBClient.findSingleField(Device.class, "did", pid);
			if (deviceId != null) {
				cacheClient.saveIdRelation(deviceId, pid);
			}
		}
		return deviceId;
	}
	
	public String getPid(String deviceId) {
		String pid = cacheClient.getPid(deviceId);
		if (pid == null) {
			// On a cache miss, fetches the _id of a Device whose did equals deviceId, passing a
			// descending _id sort; a found value is cached in both directions.
			pid = (String)mongoDBClient.findSingleField(Device.class, "_id", Filters.eq("did", deviceId), Sorts.descending("_id"));
			if (pid != null) {
				cacheClient.saveIdRelation(deviceId, pid);
			}
		}
		return pid;
	}
	
	public boolean isExists(Class<? extends BaseEntity> targetType,
			String  id) {
		// A cache hit short-circuits; otherwise the id exists when MongoDB returns a non-null _id
		// for it.
		return (cacheClient.isExists(targetType, id))
				|| mongoDBClient.findSingleField(targetType,"_id", id) != null;
	}
	
	public void setProperty(Class<? extends BaseEntity> targetType, 
			String id, String name, Object value) {
		mongoDBClient.setProperty(targetType, id, name, value);
		cacheClient.remove(targetType, id);
	}
	
	public void unsetProperty(Class<? extends BaseEntity> targetType, String id,
			String name) {
		mongoDBClient.unsetProperty(targetType, id, name);
		cacheClient.remove(targetType, id);
	}

	public void addToSet(Class<? extends BaseEntity> targetType, String id,
			String setFieldName, String value) {
		mongoDBClient.addToSet(targetType, id, setFieldName, value);
		cacheClient.remove(targetType, id);
	}

	
	public void pull(Class<? extends BaseEntity> targetType, String id,
			String setFieldName, String value) {
		mongoDBClient.pull(targetType, id, setFieldName, value);
		cacheClient.remove(targetType, id);
	}
	
	public MongoIterator<String> iterateActiveIds(Class<? extends BaseEntity> targetEntity) {
		
		// The cutoff is six months before now, formatted as a yyMMdd string; ids are kept when
		// lastSeenDate compares greater than that string.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -6);
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		return mongoDBClient.iterateIds(targetEntity, Filters.gt("lastSeenDate", sdf.format(c.getTime())), null);
	}

	public MongoDBClient getMongoDBClient() {
		return mongoDBClient;
	}

	public void setMongoDBClient(MongoDBClient mongoDBClient) {
		this.mongoDBClient = mongoDBClient;
	}

	public void setCacheClient(CacheClient cacheClient) {
		this.cacheClient = cacheClient;
	}

}
