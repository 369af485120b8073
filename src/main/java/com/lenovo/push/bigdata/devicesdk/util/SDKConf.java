/*
 * Reads shared settings from one static ZKProperties instance built from the "/data/common" path,
 * and names the keys callers look up.
 */
package com.lenovo.push.bigdata.devicesdk.util;

import com.lenovo.czlib.nodex.conf.ZKProperties;

import java.util.Properties;

public class SDKConf {
	private static final Properties properties = new ZKProperties(new String[]{"/data/common"});
	
	public static final String KEY_MONGODB_CONN_STR = "mongodb.conn.str";
	public static final String KEY_REDIS_CLUSTER_ZK_CONN_STR = "redis_cluster.zk.conn_str";
	public static final String KEY_LIST_FILE_SERVER_URL = "list_file_server.url";
	
	public static String getProperty(String key){
		return properties.getProperty(key);
	}
}
