/*
 * Manages shared lists. Their metadata (ListInfo) lives in MongoDB, while their contents are
 * handled by a list file service reached over HTTP at a configured base URL. Creating, finding and
 * updating metadata goes straight to MongoDB. Loading, unloading, appending, deleting and set
 * calculations are requests to the service. Membership checks, iteration and cache state are read
 * from the cache, not from the service. The calculation methods first save a new empty ListInfo,
 * so that its id can be passed to the service as the target of the result.
 */
package com.lenovo.push.bigdata.devicesdk;

import com.lenovo.push.bigdata.devicesdk.dao.CacheClient;
import com.lenovo.push.bigdata.devicesdk.dao.MongoDBClient;
import com.lenovo.push.bigdata.devicesdk.dao.MongoIterator;
import com.lenovo.push.bigdata.devicesdk.entity.ListInfo;
import com.lenovo.push.bigdata.devicesdk.util.HttpClient;
import com.lenovo.push.bigdata.devicesdk.util.SDKConf;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.bson.conversions.Bson;

public class ListManager {
	private MongoDBClient mongoDBClient;
	private CacheClient cacheClient;
	
	private String listFileServcieUrl;
	/**
	 * These are the states getState reports; CACHE_STATE_NOTCACHED is returned whenever the cache
	 * holds no state for the list.
	 */
	public final static String CACHE_STATE_MAKING_CACHE = "making_cache";
	public final static String CACHE_STATE_CACHED = "cached";
	public final static String CACHE_STATE_NOTCACHED = "not_cached";
	
	private static volatile ListManager defaultInstance;
	
	public static ListManager getDefaultInstance() {
		if (defaultInstance == null) {
			synchronized (DeviceManager.class) {
				if (defaultInstance == null) {
					ListManager instance = new ListManager();
					instance.mongoDBClient = MongoDBClient.getDefaultInstance();
					instance.cacheClient = CacheClient.getDefaultInstance();
					instance.listFileServcieUrl = SDKConf.getProperty(SDKConf.KEY_LIST_FILE_SERVER_URL);
					defaultInstance = instance;
				}
			}
		}
		return defaultInstance;
	}
	
	/**
	 * Sends the list id as the listid parameter in a GET to the service's load path; the response
	 * body is ignored.
	 */
	public void load(String listID) throws Exception {
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("listid", listID));
		HttpClient.doGet(listFileServcieUrl + "/load", formParams);
	}
	
	public String getState(String listID) throws Exception {
		String result = cacheClient.getListState(listID);
		if (result == null)
			return CACHE_STATE_NOTCACHED;
		return result;
	}
	
	public void unload(String listID) throws Exception {
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("listid", listID));
		HttpClient.doGet(listFileServcieUrl + "unload", formParams);
	}
	
	public ListInfo find(String listID) {
		return mongoDBClient.findOne(ListInfo.class, listID);
	}
	
	public List<ListInfo> getAll(String regexp) {
		Bson query = null;
		// An empty or null regexp leaves the query null and passes it on unchanged; otherwise a
		// document matches when any of _id, name, description or creator matches the pattern.
		if (StringUtils.isEmpty(regexp)) {
			query = null;
		} else {
			query = Filters.or(
					Filters.regex("_id", regexp),
					Filters.regex("name", regexp),
					Filters.regex("description", regexp),
					Filters.regex("creator", regexp));
		}
		MongoIterator<ListInfo> listIterator = mongoDBClient.query(ListInfo.class, query, null);
		List<ListInfo> all = new ArrayList<ListInfo>();
		try {
			while (listIterator.hasNext()) {
				all.add(listIterator.next());
			}
		} finally {
			listIterator.close();
		}
		return all;
	}
	
	public ListInfo createList(String name, String description) throws Exception {
		ListInfo listInfo = new ListInfo();
		listInfo.setDescription(description);
		listInfo.setName(name);
		// A random UUID string becomes the _id, so each call creates a new document, even with the
		// same name and description.
		listInfo.set_id(UUID.randomUUID().toString());
		mongoDBClient.save(listInfo);
		return listInfo;
	}
	
	public void append(String listID, List<String> listItems) throws Exception {
		// Null or empty input returns with no request, which also keeps the substring below from
		// running on an empty builder, where length - 1 would be -1.
		if (listItems == null || listItems.size() == 0)
			return;
		
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("listid", listID));
        StringBuilder items = new StringBuilder();
        for (String item : listItems) {
        	items.append(item);
        	items.append(",");
        }
        // Items are joined with commas and the trailing comma dropped: ["a","b"] builds "a,b," and
        // sends "a,b".
        formParams.add(new BasicNameValuePair("listcontent",
        		items.substring(0, items.length() - 1)));
        HttpClient.doPost(listFileServcieUrl + "append", formParams);
	}
	
	public void deleteListInfo(String listID) throws Exception {
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("listid", listID));
		String result = HttpClient.doGet(listFileServcieUrl + "delete", formParams);
		// The MongoDB metadata is removed only when the service replies exactly "ok"; any other
		// reply leaves the ListInfo in place.
		if ("ok".equals(result)) {
			//remove listInfo
			mongoDBClient.delete(ListInfo.class, listID);
		}
	}
	
	public void updateListInfo(ListInfo listInfo) throws Exception {
		mongoDBClient.save(listInfo);
	}
	
	public boolean match(String listID, String listItem) throws Exception {
		return cacheClient.isInList(listID, listItem);
	}
	
	public Iterator<String> iterate(String listID) throws Exception {
		// Returns null, not an empty iterator, when no ListInfo exists; otherwise members are
		// scanned from the cache set.
		if (find(listID) == null)
			return null;
		return cacheClient.listIterator(listID);
	}
	
	public ListInfo merge(String listID1, String listID2) throws Exception {
		// The new ListInfo is saved with an empty name and description before the request is sent,
		// so it stays in MongoDB even if the calculate call throws.
		ListInfo listInfo = createList("", "");
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("listid1", listID1));
		formParams.add(new BasicNameValuePair("listid2", listID2));
		formParams.add(new BasicNameValuePair("newid", listInfo.get_id()));
		// merge sends cm=1, takeSame sends cm=2 and takeDifferent sends cm=3; all three otherwise
		// build the same request.
		formParams.add(new BasicNameValuePair("cm", "1"));
		HttpClient.doGet(listFileServcieUrl + "calculate", formParams);
		return listInfo;
	}
	
	public ListInfo takeDifferent(String listID1, String listID2) throws Exception {
		ListInfo listInfo = createList("", "");
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("listid1", listID1));
		formParams.add(new BasicNameValuePair("listid2", listID2));
		formParams.add(new BasicNameValuePair("newid", listInfo.get_id()));
		formParams.add(new BasicNameValuePair("cm", "3"));
		HttpClient.doGet(listFileServcieUrl + "calculate", formParams);
		return listInfo;
	}
	
	public ListInfo takeSame(String listID1, String listID2) throws Exception {
		ListInfo listInfo = createList("", "");
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("listid1", listID1));
		formParams.add(new BasicNameValuePair("listid2", listID2));
		formParams.add(new BasicNameValuePair("newid", listInfo.get_id()));
		formParams.add(new BasicNameValuePair("cm", "2"));
		HttpClient.doGet(listFileServcieUrl + "calculate", formParams);
		return listInfo;
	}

	public void setMongoDBClient(MongoDBClient mongoDBClient) {
		this.mongoDBClient = mongoDBClient;
	}

	public void setCacheClient(CacheClient cacheClient) {
		this.cacheClient = cacheClient;
	}

	public void setListFileServcieUrl(String listFileServcieUrl) {
		this.listFileServcieUrl = listFileServcieUrl;
	}
}
