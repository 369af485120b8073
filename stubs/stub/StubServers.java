/*
 * Starts the stand-in servers that this machine lacks, where the settings (node "/data/common")
 * point: the in-memory MongoDB of mongo-java-server at mongodb.conn.str, and the stand-in list file
 * service at list_file_server.url, writing to the Redis of redis_cluster.zk.conn_str.
 */
package stub;

import com.lenovo.push.bigdata.devicesdk.util.SDKConf;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.URI;

public class StubServers {
	public static void main(String[] args) throws Exception {
		String mongo = SDKConf.getProperty(SDKConf.KEY_MONGODB_CONN_STR);
		String[] hostPort = mongo.split(":");
		new MongoServer(new MemoryBackend()).bind(hostPort[0], Integer.parseInt(hostPort[1]));
		String listUrl = SDKConf.getProperty(SDKConf.KEY_LIST_FILE_SERVER_URL);
		new ListFileServer(URI.create(listUrl).getPort(), SDKConf.getProperty(SDKConf.KEY_REDIS_CLUSTER_ZK_CONN_STR));
		System.out.println("MongoDB on " + mongo + ", list file service on " + listUrl + "; Ctrl-C stops them");
	}
}
