/*
 * Stand-in for the maker's internal ZKProperties, which can't be had here. Instead of ZooKeeper it
 * reads each node's data as a properties file at the node's path under the folder that the system
 * property zk.local.dir names: node "/data/common" is the file data/common in that folder.
 */
package com.lenovo.czlib.nodex.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ZKProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public ZKProperties(String[] nodes) {
		for (String node : nodes) {
			File file = new File(System.getProperty("zk.local.dir"), node);
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Can not read node " + node + " from " + file, e);
			}
		}
	}
}
