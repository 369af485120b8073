/*
 * Metadata of a list: name, description and creator, on top of the fields BaseEntity keeps.
 * toBSONDocument extends the base document with these three for MongoDB, and toString renders the
 * whole object as JSON through Gson.
 */
package com.lenovo.push.bigdata.devicesdk.entity;

import com.google.gson.Gson;

import org.bson.Document;

public class ListInfo extends BaseEntity
{
	String name;
	String description;
	String creator;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	/**
	 * All three keys are put even when a field is null, so the stored document holds them as null
	 * values.
	 */
	public Document toBSONDocument()
	{
		Document doc = super.toBSONDocument();
		doc.put("name", this.name);
		doc.put("description", this.description);
		doc.put("creator", this.creator);
		return doc;
	}

	public String toString()
	{
		return new Gson().toJson(this);
	}
}
