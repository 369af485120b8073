/*
 * Maps entity classes to collections of the push database and runs their reads and writes through
 * the MongoDB driver. Each write here is an upsert keyed on _id, so saving an entity or changing
 * one field of an absent document creates that document. save also stamps a shard key when the
 * entity has none. Reads turn each returned Document back into an entity through
 * BaseEntity.fromBSONDocument, either one at a time or lazily through a MongoIterator over an open
 * cursor. A process-wide instance is built once from the configured connection string.
 */
package com.lenovo.push.bigdata.devicesdk.dao;

import com.lenovo.push.bigdata.devicesdk.entity.App;
import com.lenovo.push.bigdata.devicesdk.entity.BaseEntity;
import com.lenovo.push.bigdata.devicesdk.entity.Device;
import com.lenovo.push.bigdata.devicesdk.entity.ListInfo;
import com.lenovo.push.bigdata.devicesdk.entity.User;
import com.lenovo.push.bigdata.devicesdk.util.SDKConf;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UpdateOptions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoDBClient
{
	private static final Log log = LogFactory.getLog(MongoDBClient.class.getName());

	/**
	 * Thirty days in milliseconds; dividing the clock by it gives a month count that steps every
	 * 30 days rather than on calendar months.
	 */
	private static final long MONTH_MS = 30l * 24 * 3600 * 1000;

	/**
	 * Builds the key from the month count as four hex digits and a bucket as two hex digits, where
	 * the bucket is the key's hash modulo 128. For example, a month count of 660 and a hashCode of
	 * 300 give 300 % 128 = 44, so the key is 0294_2c. The same id saved in a different 30-day
	 * period gets a different month part.
	 */
	public static String createShardKey(Object searchKey)
	{ // month number _ hash bucket, both in hex
		long monthNum = System.currentTimeMillis() / MONTH_MS;
		int hashBucket = Math.abs(searchKey.hashCode()) % 128;
		return String.format("%04x_%02x", monthNum, hashBucket);
	}

	/**
	 * Shared by all the update methods, so each one inserts a document when no document matches
	 * the _id filter.
	 */
	private UpdateOptions UPDATE_OPTIONS = new UpdateOptions().upsert(true);

	private static volatile MongoDBClient defaultInstance;

	/**
	 * Lazily builds the shared instance with double-checked locking; the volatile field lets
	 * threads that skip the lock still see a fully built object. Reads go to secondaries when any
	 * are available, so a read right after a write may not see it yet.
	 */
	public static MongoDBClient getDefaultInstance()
	{
		if (defaultInstance == null)
		{
			synchronized (MongoDBClient.class)
			{
				if (defaultInstance == null)
				{
					MongoClient client = new MongoClient(SDKConf.getProperty(SDKConf.KEY_MONGODB_CONN_STR));
					client.setReadPreference(ReadPreference.secondaryPreferred());
					defaultInstance = new MongoDBClient(client);
				}
			}
		}
		return defaultInstance;
	}

	private MongoDatabase mogodb;

	/**
	 * Binds to the database named push; only the database handle is kept, not the client.
	 */
	public MongoDBClient(MongoClient client)
	{
		this.mogodb = client.getDatabase("push");
	}

	/**
	 * Requires a non-null entity with an _id. A missing shard key is derived from the _id and also
	 * written back onto the entity.
	 */
	public void save(BaseEntity entity)
	{
		if (entity == null)
		{
			throw new IllegalArgumentException("Can not save null entity to MONGODB");
		}

		if (entity.get_id() == null)
		{
			throw new IllegalArgumentException("'_id' must provide in entity");
		}
		if (entity.getShardKey() == null)
		{
			entity.setShardKey(createShardKey(entity.get_id()));
		}

		// $set with the whole entity document replaces each listed field, so fields that are null
		// on the entity become null in storage. Stored fields the document does not list, such as
		// Device sids when empty, stay as they were.
		getCollection(entity.getClass()).updateOne(Filters.eq("_id", entity.get_id()), new Document("$set", entity.toBSONDocument()), UPDATE_OPTIONS);
	}

	/**
	 * Changes one field of the document with the given id; name may be any field, declared or not.
	 * A missing document is created holding just _id and that field.
	 */
	public void setProperty(Class<? extends BaseEntity> targetType, String id, String name, Object value)
	{
		getCollection(targetType).updateOne(Filters.eq("_id", id), new Document("$set", new Document(name, value)), UPDATE_OPTIONS);
	}

	public void unsetProperty(Class<? extends BaseEntity> targetType, String id, String name)
	{
		getCollection(targetType).updateOne(Filters.eq("_id", id), new Document("$unset", new Document(name, 1)), UPDATE_OPTIONS);
	}

	/**
	 * $addToSet adds value to the array only when it is not already there; pull removes every
	 * element equal to value.
	 */
	public void addToSet(Class<? extends BaseEntity> targetType, String id, String setFieldName, String value)
	{
		getCollection(targetType).updateOne(Filters.eq("_id", id), new Document("$addToSet", new Document(setFieldName, value)), UPDATE_OPTIONS);
	}

	public void pull(Class<? extends BaseEntity> targetType, String id, String setFieldName, String value)
	{
		getCollection(targetType).updateOne(Filters.eq("_id", id), new Document("$pull", new Document(setFieldName, value)), UPDATE_OPTIONS);
	}

	/**
	 * Looks up by _id and converts the match, returning null when none exists. T is an unchecked
	 * cast, so asking for a different type fails with a ClassCastException at the caller's
	 * assignment.
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseEntity> T findOne(Class<? extends BaseEntity> targetType, String id)
	{
		Document doc = getCollection(targetType).find(Filters.eq("_id", id)).first();
		if (doc != null)
		{
			return (T) BaseEntity.fromBSONDocument(doc, targetType);
		}
		return null;

	}

	/**
	 * Sorts on orderByField, descending when desc is true, and converts only the first document,
	 * giving the match with the largest or smallest value.
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseEntity> T findOne(Class<? extends BaseEntity> targetType, Bson query, String orderByField, boolean desc)
	{
		Document doc = getCollection(targetType).find(query).sort(new Document(orderByField, desc ? -1 : 1)).first();
		if (doc != null)
		{
			return (T) BaseEntity.fromBSONDocument(doc, targetType);
		}
		return null;

	}

	/**
	 * Only these four exact classes map to a collection; subclasses or other types throw, and
	 * every method here goes through this check.
	 */
	public MongoCollection<Document> getCollection(Class<? extends BaseEntity> targetType)
	{
		if (targetType.equals(Device.class))
		{
			return this.mogodb.getCollection("device");
		}
		else if (targetType.equals(App.class))
		{
			return this.mogodb.getCollection("app");
		}
		else if (targetType.equals(ListInfo.class))
		{
			return this.mogodb.getCollection("list");
		}
		else if (targetType.equals(User.class))
		{
			return this.mogodb.getCollection("user");
		}
		throw new IllegalArgumentException("Could find MONGODB collection for type :" + targetType);
	}

	/**
	 * Projects fieldName, plus _id, which include keeps by default, from the first match in sort
	 * order. Returns the raw stored value, or null when nothing matches or the field is absent.
	 */
	public Object findSingleField(Class<? extends BaseEntity> targetEntity, String fieldName, Bson query, Bson sort)
	{
		Document doc = getCollection(targetEntity).find(query).sort(sort).projection(Projections.include(fieldName)).first();
		if (doc != null)
		{
			return doc.get(fieldName);
		}
		return null;
	}

	public Object findSingleField(Class<? extends BaseEntity> targetEntity, String fieldName, String id)
	{
		Document doc = getCollection(targetEntity).find(Filters.eq("_id", id)).projection(Projections.include(fieldName)).first();
		if (doc != null)
		{
			return doc.get(fieldName);
		}
		return null;
	}

	public void delete(Class<? extends BaseEntity> targetEntity, String id)
	{
		getCollection(targetEntity).deleteOne(Filters.eq("_id", id));
	}

	/**
	 * Returns a lazy iterator over the matching entities. The caller should close it to release
	 * the server cursor.
	 */
	public <T extends BaseEntity> MongoIterator<T> query(final Class<? extends BaseEntity> targetEntity, Bson where, Bson sort)
	{
		MongoCursor<Document> cursor = buildFind(getCollection(targetEntity), where, sort, null).iterator();
		return new MongoIterator<T>(cursor)
		{
			@SuppressWarnings("unchecked")
			public T toTargetType(Document doc)
			{
				return (T) BaseEntity.fromBSONDocument(doc, targetEntity);
			}
		};
	}

	/**
	 * Like query, but fetches only _id and returns it as a string, or null for a document without
	 * one.
	 */
	public MongoIterator<String> iterateIds(Class<? extends BaseEntity> targetEntity, Bson where, Bson sort)
	{
		MongoCursor<Document> cursor = buildFind(getCollection(targetEntity), where, sort, Projections.include("_id")).iterator();
		return new MongoIterator<String>(cursor)
		{
			@Override
			public String toTargetType(Document doc)
			{
				if (doc != null)
				{
					Object result = doc.get("_id");
					if (result != null)
					{
						return result.toString();
					}
				}
				return null;
			}
		};
	}

	/**
	 * A null where matches all documents, and a null sort leaves the order to the server.
	 */
	private FindIterable<Document> buildFind(MongoCollection<Document> coll, Bson where, Bson sort, Bson projections)
	{
		FindIterable<Document> fit;
		if (where == null)
		{
			fit = coll.find();
		}
		else
		{
			fit = coll.find(where);
		}
		if (sort != null)
		{
			fit = fit.sort(sort);
		}
		if (projections != null)
		{
			fit.projection(projections);
		}
		return fit;
	}

	public MongoDatabase getMogodb()
	{
		return mogodb;
	}

	/**
	 * Replacing the database redirects all later calls on this instance, including the shared
	 * default one.
	 */
	public void setMogodb(MongoDatabase mogodb)
	{
		this.mogodb = mogodb;
	}
}
