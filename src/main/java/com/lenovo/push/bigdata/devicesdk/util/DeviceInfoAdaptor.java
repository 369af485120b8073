/*
 * Copies selected properties from any bean onto a Device, renaming each source property to the
 * Device property that the static table pairs with it. mergeFrom walks that table, reads each
 * source value as a string through BeanUtils, and sets it on the target.
 */
package com.lenovo.push.bigdata.devicesdk.util;

import com.lenovo.push.bigdata.devicesdk.entity.Device;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

public class DeviceInfoAdaptor {
	/**
	 * Keys are source bean property names and values are Device property names, so adding an entry
	 * here is enough to copy one more field.
	 */
	public static final Map<String, String> fieldNameMap = new HashMap<String, String>();
	static{
		fieldNameMap.put("pid", "_id");
		fieldNameMap.put("deviceid", "did");
		fieldNameMap.put("deviceid_type", "didType");
		fieldNameMap.put("device_model", "deviceModel");
		fieldNameMap.put("device_imsi", "imsi");
		fieldNameMap.put("os_version", "osVer");
		fieldNameMap.put("cust_version", "custVer");
		fieldNameMap.put("pe_version", "peVer");
		fieldNameMap.put("pe_vercode", "peVerc");
		fieldNameMap.put("pe_pkgname", "pePkg");
		fieldNameMap.put("pepollversion", "pollVer");
		fieldNameMap.put("channelname", "channelName");
		fieldNameMap.put("channel_version", "channelVer");
		fieldNameMap.put("channel_vercode", "channelVerc");
		fieldNameMap.put("country_code", "countryCode");
		fieldNameMap.put("city_name", "cityName");
		fieldNameMap.put("area_name", "areaName");
		fieldNameMap.put("operation_type", "operationType");
	}
	
	public void mergeFrom(Object fromDeviceInfoVo, Device toDevice) {
		for(Map.Entry<String, String> entry : fieldNameMap.entrySet()){
			try{
				String value = BeanUtils.getProperty(fromDeviceInfoVo, entry.getKey());
				// A null source value leaves the Device's current value untouched, so the merge
				// only overwrites fields the source actually carries.
				if(value == null){
					continue;
				}
				BeanUtils.setProperty(toDevice, entry.getValue(), value);
			}catch (Exception e) {
				// Any read or set failure stops the whole merge. Fields copied before it stay set,
				// and HashMap order decides which ones those are.
				throw new IllegalArgumentException("Not a invalid deviceInfoVo : " + fromDeviceInfoVo);
			}
		}
	}
}
