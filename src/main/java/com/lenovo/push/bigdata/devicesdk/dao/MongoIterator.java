/*
 * Adapts a MongoDB cursor to a Java Iterator, leaving each subclass to turn a raw Document into
 * its element type; callers must call close to free the cursor.
 */
package com.lenovo.push.bigdata.devicesdk.dao;

import com.mongodb.client.MongoCursor;

import java.util.Iterator;

import org.bson.Document;

public abstract class MongoIterator<T> implements Iterator<T>
{
	private MongoCursor<Document> cursor;

	public MongoIterator(MongoCursor<Document> cursor)
	{
		this.cursor = cursor;
	}

	public boolean hasNext()
	{
		return cursor.hasNext();
	}

	public T next()
	{
		return toTargetType(cursor.next());
	}

	public abstract T toTargetType(Document doc);

	public void remove()
	{
		cursor.remove();
	}

	public void close()
	{
		cursor.close();
	}
}
