/*
 * Caches entities in sharded Redis as Gson JSON strings under a prefix for each type. The did/pid
 * relation is kept as two plain string keys, one for each direction. Shared-list state and members
 * are read from Redis, the members being stored as a set. Entity keys and relation keys expire
 * after deviceExpireSeconds; list keys are only read here. ListIterator pages through a list set
 * by calling scanList.
 */
package com.lenovo.push.bigdata.devicesdk.dao;

import com.lenovo.push.bigdata.devicesdk.entity.App;
import com.lenovo.push.bigdata.devicesdk.entity.BaseEntity;
import com.lenovo.push.bigdata.devicesdk.entity.Device;
import com.lenovo.push.bigdata.devicesdk.entity.ListInfo;
import com.lenovo.push.bigdata.devicesdk.entity.User;
import com.lenovo.push.bigdata.devicesdk.util.SDKConf;
import com.lenovo.push.reids.api.constant.RedisInstance;
import com.lenovo.push.reids.api.util.CacheKey;
import com.lenovo.push.reids.api.util.ShardedRedisUtil;

import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.log4j.Logger;

import redis.clients.jedis.ScanResult;

public class CacheClient {
	private final static Logger logger = Logger.getLogger(CacheClient.class);
	private static final CacheKey KEY_DEVICE = new CacheKey("DEV.");
	private static final CacheKey KEY_USER = new CacheKey("USER.");
	private static final CacheKey KEY_APP = new CacheKey("APP.");
	private static final CacheKey KEY_DID_PID = new CacheKey("DID_PID.");
	private static final CacheKey KEY_PID_DID = new CacheKey("PID_DID.");
	private static final CacheKey KEY_LIST_INFO = new CacheKey("LIST_INFO.");
	public static final CacheKey KEY_LIST = new CacheKey("LIST.");
	public static final CacheKey KEY_CACHE_STATE = new CacheKey("LIST_STATE.");
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	private ShardedRedisUtil redisUtil = null;
	/**
	 * 15552000 seconds is 180 days; save and saveIdRelation apply it after each set.
	 */
	private int deviceExpireSeconds = 15552000;
	
	private static volatile CacheClient defaultInstance;
	
	public static CacheClient getDefaultInstance() {
		if (defaultInstance == null) {
			synchronized (CacheClient.class) {
				if (defaultInstance == null) {
					defaultInstance = new CacheClient(
							SDKConf.getProperty(SDKConf.KEY_REDIS_CLUSTER_ZK_CONN_STR));
				}
			}
		}
		return defaultInstance;
	}
	
	/**
	 * Only Device, App, ListInfo and User have prefixes; any other type, or a null id, throws
	 * IllegalArgumentException. The class is matched with equals, so a subclass of these gets no
	 * prefix.
	 */
	private static String getEntityKey(Class<? extends BaseEntity> targetType, String id) {
		if (id == null)
			throw new IllegalArgumentException("id is null");
		
		CacheKey cacheKey = null;
		if (targetType.equals(Device.class)) {
			cacheKey = KEY_DEVICE;
		} else if (targetType.equals(App.class)) {
			cacheKey = KEY_APP;
		} else if (targetType.equals(ListInfo.class)) {
			cacheKey = KEY_LIST_INFO;
		} else if (targetType.equals(User.class)) {
			cacheKey = KEY_USER;
		} else {
			throw new IllegalArgumentException(
					"Could find cache key prefix for type :" + targetType);
		}
		return cacheKey.getKey(id);
	}
	
	// constructor
	public CacheClient(String zkConnStr) {
		redisUtil = new ShardedRedisUtil(zkConnStr, 
				60000, RedisInstance.REDIS_PUSH_DATA);
	}
	
	public boolean isExists(Class<? extends BaseEntity> targetType,
			String id) {
		return redisUtil.exists(getEntityKey(targetType, id));
	}
	
	/**
	 * 根据key移除cache
	 * @param targetType
	 * @param id
	 */
	public void remove(Class<? extends BaseEntity> targetType, String id) {
		redisUtil.del(getEntityKey(targetType, id));
	}
	
	/**
	 * 将对象保存cache
	 * @param entity
	 */
	public void save(BaseEntity entity) {
		String key = getEntityKey(entity.getClass(), entity.get_id());
		// The key is written and then given the expiry, so every save restarts the 180-day
		// lifetime.
		redisUtil.set(key, new Gson().toJson(entity));
		redisUtil.expire(key, deviceExpireSeconds);
	}
	
	public String getDeviceId(String pid) {
		String key = KEY_PID_DID.getKey(pid);
		return redisUtil.get(key);
	}
	
	public String getPid(String deviceId) {
		String key = KEY_DID_PID.getKey(deviceId);
		return redisUtil.get(key);
	}
	
	/**
	 * Writes both directions, the PID_DID key of pid to deviceId and the DID_PID key of deviceId
	 * to pid, each with the same expiry, so getDeviceId and getPid can each answer with a single
	 * get.
	 */
	public void saveIdRelation(String deviceId, String pid) {
		String keyDid = KEY_PID_DID.getKey(pid);
		String keyPid = KEY_DID_PID.getKey(deviceId);
		redisUtil.set(keyDid, deviceId);
		redisUtil.set(keyPid, pid);
		redisUtil.expire(keyDid, deviceExpireSeconds);
		redisUtil.expire(keyPid, deviceExpireSeconds);
	}
	
	public <T extends BaseEntity> T getEntity(Class<? extends BaseEntity> targetType, String id) {
		String key = getEntityKey(targetType, id);
		String value = redisUtil.get(key);
		
		try {
			if (value == null)
				return null;
			// Deserializes into targetType and casts unchecked to the caller's T; a missing key
			// yields null, while a parse failure is rethrown as IllegalStateException.
			return new Gson().fromJson(value, (Class<T>)targetType);
		} catch (Exception e) {
			throw new IllegalStateException("");
		}
	}
	public void setRedisUtil(ShardedRedisUtil redisUtil) {
		this.redisUtil = redisUtil;
	}
	
	//共享名单
	/**
	 * 查询名单状态
	 * @param listID
	 * @return
	 */
	public String getListState(String listID) {
		String key = KEY_CACHE_STATE.getKey(listID);
		return redisUtil.get(key);
	}
	
	/**
	 * 判断listItem是否在名单ID中
	 * @param listID
	 * @param listItem
	 * @return
	 */
	public boolean isInList(String listID, String listItem) {
		String key = KEY_LIST.getKey(listID);
		return redisUtil.sismember(key, listItem);
	}
	
	public Iterator<String> listIterator(String listId) {
		return new ListIterator(KEY_LIST.getKey(listId),this);
	}
	
	/**
	 * 扫描名单集合
	 * @param key
	 * @param cursor
	 * @return
	 */
	protected ScanResult<String> scanList(String key, String cursor) {
		ScanResult<String> result = null;
		try {
			// Any Redis failure is logged and null is returned; ListIterator then ends iteration.
			result = redisUtil.sscan(key, cursor);
		} catch (Exception ex) {
			logger.error(ex, ex);
		}
		return result;
	}
}
