/*
 * Base record shared by the entities: common fields, a free-form string property map, and
 * reflective conversion to and from BSON Documents. Writing goes through toBSONDocument, which
 * subclasses extend. Reading goes through fromBSONDocument, which fills declared fields by name
 * from a static field cache and puts other keys into the property map, so extra stored fields
 * survive a round trip as strings.
 */
package com.lenovo.push.bigdata.devicesdk.entity;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

public class BaseEntity
{
	String _id;

	String shardKey;

	long createTime;

	long updateTime;

	/**
	 * Created lazily. It holds keys that have no declared field, and toBSONDocument writes them at
	 * the top level of the document.
	 */
	HashMap<String, String> properties;

	String lastSeenDate;

	public String get_id()
	{
		return _id;
	}

	public void set_id(String _id)
	{
		this._id = _id;
	}

	public void setProperty(String name, String value)
	{
		if (this.properties == null)
		{
			this.properties = new HashMap<String, String>();
		}
		this.properties.put(name, value);
	}

	public String getProperty(String name)
	{
		if (this.properties == null)
		{
			return null;
		}
		return this.properties.get(name);
	}

	public HashMap<String, String> getProperties()
	{
		if (this.properties == null)
		{
			this.properties = new HashMap<String, String>();
		}
		return this.properties;
	}

	public String getShardKey()
	{
		return shardKey;
	}

	public void setShardKey(String shardKey)
	{
		this.shardKey = shardKey;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(long createTime)
	{
		this.createTime = createTime;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime(long updateTime)
	{
		this.updateTime = updateTime;
	}

	public String getLastSeenDate()
	{
		return lastSeenDate;
	}

	public void setLastSeenDate(String lastSeenDate)
	{
		this.lastSeenDate = lastSeenDate;
	}

	/**
	 * Properties go in first, so a property sharing a name with a common field such as _id is
	 * overwritten by that field.
	 */
	public Document toBSONDocument()
	{
		Document doc = new Document();
		if (properties != null)
		{
			doc.putAll(properties);
		}

		doc.put("_id", this._id);
		doc.put("shardKey", this.shardKey);
		doc.put("createTime", this.createTime);
		doc.put("updateTime", this.updateTime);
		doc.put("lastSeenDate", this.lastSeenDate);
		return doc;
	}

	/**
	 * Fields are keyed by declaring type and name, so types sharing a field name do not clash.
	 */
	private static final Map<String, Field> FIELDS_MAP = new ConcurrentHashMap<String, Field>();
	private static final Set<Class<?>> REG_TYPES = new HashSet<Class<?>>();

	static
	{
		regType(BaseEntity.class);
	}

	/**
	 * Accepts BaseEntity or a direct subclass only. Each declared field is made accessible and
	 * cached under the fully qualified class name, a dot and the field name. Registering a type
	 * again overwrites the same keys.
	 */
	static public void regType(Class<?> type)
	{
		if (!(type.equals(BaseEntity.class) || type.getSuperclass().equals(BaseEntity.class)))
		{
			throw new IllegalArgumentException("Only support type of : " + BaseEntity.class);
		}
		Field[] fields = type.getDeclaredFields();
		for (Field f : fields)
		{
			f.setAccessible(true);
			FIELDS_MAP.put(type.getName() + "." + f.getName(), f);
		}
	}

	/**
	 * Creates the type through its no-argument constructor and matches each key to the type's own
	 * field first, then to a BaseEntity field. Unmatched non-null values become string properties,
	 * so an Integer 5 becomes "5"; null values are skipped and leave defaults. Strings and
	 * primitives are set directly, and collections are copied into a sorted TreeSet. Any other
	 * field type or reflection failure ends as IllegalArgumentException.
	 */
	@SuppressWarnings(
	{ "unchecked", "rawtypes" })
	public static <T> T fromBSONDocument(Document doc, Class<T> type)
	{
		if (!REG_TYPES.contains(type))
		{
			regType(type);
		}
		try
		{
			BaseEntity result = (BaseEntity) type.newInstance();
			for (Map.Entry<String, Object> entry : doc.entrySet())
			{
				String key = entry.getKey();
				Object value = entry.getValue();
				Field field = FIELDS_MAP.get(type.getName() + "." + key);
				if (field == null)
				{
					field = FIELDS_MAP.get(BaseEntity.class.getName() + "." + key);
				}
				if (field == null)
				{
					if (value != null)
					{
						result.setProperty(key, value.toString());
					}
					continue;
				}
				if (value == null)
				{
					continue;
				}
				if (field.getType().equals(String.class) || field.getType().isPrimitive())
				{
					field.set(result, value);
				}
				else if (value instanceof Collection)
				{
					Set<String> valueSet = new TreeSet<String>();
					valueSet.addAll((Collection<String>) value);
					field.set(result, valueSet);
				}
				else
				{
					throw new IllegalArgumentException("Not support filed type :." + field.getType());
				}
			}
			return (T) result;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Converting error.", e);
		}
	}
}
