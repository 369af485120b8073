/*
 * Stand-in for the list file service, which can't be had here. It keeps each list's contents in
 * memory and answers ListManager's calls, the action being the last segment of the request's path:
 * load puts a list's items into the Redis set that CacheClient reads, unload drops it, append adds
 * items, delete removes a list, and calculate stores the union (cm=1), intersection (cm=2) or
 * difference (cm=3) of two lists into a new one.
 */
package stub;

import com.lenovo.push.bigdata.devicesdk.ListManager;
import com.lenovo.push.bigdata.devicesdk.dao.CacheClient;
import com.lenovo.push.reids.api.constant.RedisInstance;
import com.lenovo.push.reids.api.util.ShardedRedisUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ListFileServer {
	private final Map<String, Set<String>> lists = new HashMap<String, Set<String>>();
	private final ShardedRedisUtil redis;
	private final HttpServer server;

	/**
	 * Serves on the loopback address at port (0 takes a free one), writing to the Redis shards of
	 * redisConnStr, as redis_cluster.zk.conn_str lists them.
	 */
	public ListFileServer(int port, String redisConnStr) throws IOException {
		redis = new ShardedRedisUtil(redisConnStr, 60000, RedisInstance.REDIS_PUSH_DATA);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		int status = 200;
		String answer;
		try {
			answer = act(path.substring(path.lastIndexOf('/') + 1), params);
		} catch (RuntimeException e) {
			status = 400;
			answer = e.toString();
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty())
			return params;
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	private synchronized String act(String action, Map<String, String> params) {
		String listID = params.get("listid");
		switch (action) {
		case "load":
			String stateKey = CacheClient.KEY_CACHE_STATE.getKey(listID);
			redis.set(stateKey, ListManager.CACHE_STATE_MAKING_CACHE);
			redis.del(CacheClient.KEY_LIST.getKey(listID));
			Set<String> items = contents(listID);
			if (!items.isEmpty())
				redis.sadd(CacheClient.KEY_LIST.getKey(listID), items.toArray(new String[0]));
			redis.set(stateKey, ListManager.CACHE_STATE_CACHED);
			return "ok";
		case "unload":
			unload(listID);
			return "ok";
		case "append":
			Set<String> list = lists.computeIfAbsent(listID, id -> new TreeSet<String>());
			list.addAll(Arrays.asList(params.get("listcontent").split(",")));
			return "ok";
		case "delete":
			lists.remove(listID);
			unload(listID);
			return "ok";
		case "calculate":
			Set<String> result = new TreeSet<String>(contents(params.get("listid1")));
			Set<String> other = contents(params.get("listid2"));
			switch (String.valueOf(params.get("cm"))) {
			case "1":
				result.addAll(other);
				break;
			case "2":
				result.retainAll(other);
				break;
			case "3":
				result.removeAll(other);
				break;
			default:
				throw new IllegalArgumentException("unknown cm: " + params.get("cm"));
			}
			lists.put(params.get("newid"), result);
			return "ok";
		default:
			throw new IllegalArgumentException("unknown action: " + action);
		}
	}

	private Set<String> contents(String listID) {
		Set<String> items = lists.get(listID);
		return items == null ? Collections.<String>emptySet() : items;
	}

	private void unload(String listID) {
		redis.del(CacheClient.KEY_LIST.getKey(listID));
		redis.del(CacheClient.KEY_CACHE_STATE.getKey(listID));
	}
}
