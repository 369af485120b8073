/*
 * Describes one device and maps it to a BSON Document by adding its own fields to the base ones.
 * The sids set is kept sorted and free of duplicates by addSid and by loading. It is written only
 * when non-empty, so saving a device without sids leaves the stored ones in place. Most fields are
 * plain strings stored as given.
 */
package com.lenovo.push.bigdata.devicesdk.entity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.bson.Document;

public class Device extends BaseEntity
{
	String did;

	String didType;

	/**
	 * Loaded from storage as a TreeSet by BaseEntity.fromBSONDocument. It stays null when never
	 * set, or when the stored document has no sids.
	 */
	Set<String> sids;
	// 设备型号
	String deviceModel;

	String imsi;
	// 系统版本
	String osVer;

	String custVer;
	// 引擎版本PE
	String peVer;
	// 引擎版本PE string
	String peVerc;
	// 通道版本
	String pollVer;

	/**
	 * Fixed two-character codes with a PEPOLL_ prefix; this class never checks any field against
	 * them, so any string is stored as given.
	 */
	public static final String PEPOLL_OLDPOLL = "01";

	public static final String PEPOLL_NEW21POLL = "02";

	public static final String PEPOLL_NEW22POLL = "03";
	// push包名
	String pePkg;
	// 通道名
	String channelName;

	String channelVer;

	String channelVerc;
	// 国家代码
	String countryCode;
	// 城市名
	String cityName;
	// 地区
	String areaName;

	String operationType;

	/**
	 * Fixed two-character codes with an OPERATION_ prefix; setOperationType accepts any string,
	 * not only these.
	 */
	public static final String OPERATION_MOB = "01";

	public static final String OPERATION_TEL = "02";

	public static final String OPERATION_UNI = "03";

	public static final String OPERATION_TIE = "04";

	public String getDid()
	{
		return did;
	}

	public void setDid(String did)
	{
		this.did = did;
	}

	public String getDidType()
	{
		return didType;
	}

	public void setDidType(String didType)
	{
		this.didType = didType;
	}

	public Set<String> getSids()
	{
		return sids;
	}

	public void setSids(Set<String> sids)
	{
		this.sids = sids;
	}

	public String getDeviceModel()
	{
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel)
	{
		this.deviceModel = deviceModel;
	}

	public String getImsi()
	{
		return imsi;
	}

	public void setImsi(String imsi)
	{
		this.imsi = imsi;
	}

	public String getOsVer()
	{
		return osVer;
	}

	public void setOsVer(String osVer)
	{
		this.osVer = osVer;
	}

	public String getCustVer()
	{
		return custVer;
	}

	public void setCustVer(String custVer)
	{
		this.custVer = custVer;
	}

	public String getPeVer()
	{
		return peVer;
	}

	public void setPeVer(String peVer)
	{
		this.peVer = peVer;
	}

	public String getPeVerc()
	{
		return peVerc;
	}

	public void setPeVerc(String peVerc)
	{
		this.peVerc = peVerc;
	}

	public String getPollVer()
	{
		return pollVer;
	}

	public void setPollVer(String pollVer)
	{
		this.pollVer = pollVer;
	}

	public String getPePkg()
	{
		return pePkg;
	}

	public void setPePkg(String pePkg)
	{
		this.pePkg = pePkg;
	}

	public String getChannelName()
	{
		return channelName;
	}

	public void setChannelName(String channelName)
	{
		this.channelName = channelName;
	}

	public String getChannelVer()
	{
		return channelVer;
	}

	public void setChannelVer(String channelVer)
	{
		this.channelVer = channelVer;
	}

	public String getChannelVerc()
	{
		return channelVerc;
	}

	public void setChannelVerc(String channelVerc)
	{
		this.channelVerc = channelVerc;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public String getCityName()
	{
		return cityName;
	}

	public void setCityName(String cityName)
	{
		this.cityName = cityName;
	}

	public String getAreaName()
	{
		return areaName;
	}

	public void setAreaName(String areaName)
	{
		this.areaName = areaName;
	}

	public String getOperationType()
	{
		return operationType;
	}

	public void setOperationType(String operationType)
	{
		this.operationType = operationType;
	}

	/**
	 * Creates a TreeSet on first use, so ids stay sorted and an id added twice is kept once.
	 */
	public void addSid(String sid)
	{
		if (this.sids == null)
		{
			this.sids = new TreeSet<String>();
		}
		this.sids.add(sid);
	}

	/**
	 * sids is written as a list copy in sorted order. When null or empty the key is left out, so
	 * save keeps whatever sids are already stored instead of clearing them.
	 */
	public Document toBSONDocument()
	{
		Document doc = super.toBSONDocument();
		doc.put("did", this.did);
		doc.put("didType", this.didType);
		if (sids != null && sids.size() > 0)
		{
			doc.put("sids", new ArrayList<>(sids));
		}
		doc.put("deviceModel", this.deviceModel);
		doc.put("imsi", this.imsi);
		doc.put("osVer", this.osVer);
		doc.put("custVer", this.custVer);
		doc.put("peVer", this.peVer);
		doc.put("peVerc", this.peVerc);
		doc.put("pollVer", this.pollVer);
		doc.put("pePkg", this.pePkg);
		doc.put("channelName", this.channelName);
		doc.put("channelVer", this.channelVer);
		doc.put("channelVerc", this.channelVerc);
		doc.put("countryCode", this.countryCode);
		doc.put("cityName", this.cityName);
		doc.put("areaName", this.areaName);
		doc.put("operationType", this.operationType);
		return doc;
	}

	/**
	 * Gson output includes the inherited fields, with sids as a JSON array.
	 */
	public String toString()
	{
		return new Gson().toJson(this);
	}
}
