package com.lenovo.push.bigdata.devicesdk;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import redis.clients.jedis.Jedis;
import stub.ListFileServer;

/**
 * Starts, once a test run, the in-memory MongoDB and the stand-in list file service on free ports,
 * and writes the "/data/common" node that SDKConf reads through the ZKProperties stand-in. The
 * tests' keys live in Redis database 15, emptied here, apart from other data.
 */
final class StandInServers {
	static final String REDIS = "127.0.0.1:6379/15";

	static {
		try {
			InetSocketAddress mongo = new MongoServer(new MemoryBackend()).bind();
			ListFileServer lists = new ListFileServer(0, REDIS);
			Path dir = Files.createTempDirectory("zk");
			Files.createDirectories(dir.resolve("data"));
			Files.write(dir.resolve("data/common"), Arrays.asList(
					"mongodb.conn.str=" + mongo.getHostString() + ":" + mongo.getPort(),
					"redis_cluster.zk.conn_str=" + REDIS,
					"list_file_server.url=http://127.0.0.1:" + lists.getPort() + "/"));
			System.setProperty("zk.local.dir", dir.toString());
			try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
				jedis.select(15);
				jedis.flushDB();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void start() {
	}
}
