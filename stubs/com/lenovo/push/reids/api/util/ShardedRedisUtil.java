/*
 * Stand-in for the maker's internal ShardedRedisUtil, which can't be had here: the members that are
 * called, handed on to Jedis's ShardedJedisPool over real Redis. The connection string lists the
 * shards as host:port, comma separated; host:port/db picks a database other than 0.
 */
package com.lenovo.push.reids.api.util;

import com.lenovo.push.reids.api.constant.RedisInstance;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

public class ShardedRedisUtil {
	private final ShardedJedisPool pool;

	public ShardedRedisUtil(String connStr, int timeout, RedisInstance instance) {
		List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
		for (String shard : connStr.split(",")) {
			JedisShardInfo info = new JedisShardInfo(URI.create("redis://" + shard.trim()));
			info.setConnectionTimeout(timeout);
			info.setSoTimeout(timeout);
			shards.add(info);
		}
		pool = new ShardedJedisPool(new GenericObjectPoolConfig(), shards);
	}

	public boolean exists(String key) {
		try (ShardedJedis jedis = pool.getResource()) {
			return jedis.exists(key);
		}
	}

	public void del(String key) {
		try (ShardedJedis jedis = pool.getResource()) {
			jedis.del(key);
		}
	}

	public void set(String key, String value) {
		try (ShardedJedis jedis = pool.getResource()) {
			jedis.set(key, value);
		}
	}

	public String get(String key) {
		try (ShardedJedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public void expire(String key, int seconds) {
		try (ShardedJedis jedis = pool.getResource()) {
			jedis.expire(key, seconds);
		}
	}

	public void sadd(String key, String... members) {
		try (ShardedJedis jedis = pool.getResource()) {
			jedis.sadd(key, members);
		}
	}

	public boolean sismember(String key, String member) {
		try (ShardedJedis jedis = pool.getResource()) {
			return jedis.sismember(key, member);
		}
	}

	public ScanResult<String> sscan(String key, String cursor) {
		try (ShardedJedis jedis = pool.getResource()) {
			return jedis.sscan(key, cursor);
		}
	}
}
