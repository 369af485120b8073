/*
 * Holds one app record tied to a device and builds its BSON form. Its _id joins sid and did, so
 * each pair maps to exactly one document.
 */
package com.lenovo.push.bigdata.devicesdk.entity;

import com.google.gson.Gson;

import org.bson.Document;

public class App extends BaseEntity
{
	String sid;
	String did;
	String pkgName;
	String appVerCode;
	String engineVerCode;
	String engineVerName;
	String integratedMode;
	String engineWorkMode;

	/**
	 * Must be called after sid and did are set; it throws otherwise, and it replaces any existing
	 * _id.
	 */
	public void initId()
	{
		set_id(toId(this.did, sid));
	}

	/**
	 * Puts sid first despite the parameter order: did d1 and sid s7 give s7_d1. Either value being
	 * null throws IllegalStateException.
	 */
	public static String toId(String did, String sid)
	{
		if (sid == null || did == null)
		{
			throw new IllegalStateException("need sid and did to create id");
		}
		return sid + "_" + did;
	}

	public String getSid()
	{
		return sid;
	}

	public void setSid(String sid)
	{
		this.sid = sid;
	}

	public String getDid()
	{
		return did;
	}

	public void setDid(String did)
	{
		this.did = did;
	}

	public String getPkgName()
	{
		return pkgName;
	}

	public void setPkgName(String pkgName)
	{
		this.pkgName = pkgName;
	}

	public String getAppVerCode()
	{
		return appVerCode;
	}

	public void setAppVerCode(String appVerCode)
	{
		this.appVerCode = appVerCode;
	}

	public String getEngineVerCode()
	{
		return engineVerCode;
	}

	public void setEngineVerCode(String engineVerCode)
	{
		this.engineVerCode = engineVerCode;
	}

	public String getEngineVerName()
	{
		return engineVerName;
	}

	public void setEngineVerName(String engineVerName)
	{
		this.engineVerName = engineVerName;
	}

	public String getIntegratedMode()
	{
		return integratedMode;
	}

	public void setIntegratedMode(String integratedMode)
	{
		this.integratedMode = integratedMode;
	}

	public String getEngineWorkMode()
	{
		return engineWorkMode;
	}

	public void setEngineWorkMode(String engineWorkMode)
	{
		this.engineWorkMode = engineWorkMode;
	}

	/**
	 * Adds the app fields on top of the base ones, null values included, so save sets every one of
	 * them in storage.
	 */
	public Document toBSONDocument()
	{
		Document doc = super.toBSONDocument();
		doc.put("sid", this.sid);
		doc.put("did", this.did);
		doc.put("pkgName", this.pkgName);
		doc.put("appVerCode", this.appVerCode);
		doc.put("engineVerCode", this.engineVerCode);
		doc.put("engineVerName", this.engineVerName);
		doc.put("integratedMode", this.integratedMode);
		doc.put("engineWorkMode", this.engineWorkMode);
		return doc;
	}

	/**
	 * Gson reflection serialises every field, inherited ones included, to JSON.
	 */
	public String toString()
	{
		return new Gson().toJson(this);
	}

}
