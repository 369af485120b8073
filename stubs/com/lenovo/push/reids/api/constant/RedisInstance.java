/*
 * Stand-in for the maker's internal RedisInstance, which can't be had here: the name of the Redis
 * instance that ShardedRedisUtil serves.
 */
package com.lenovo.push.reids.api.constant;

public enum RedisInstance {
	REDIS_PUSH_DATA
}
