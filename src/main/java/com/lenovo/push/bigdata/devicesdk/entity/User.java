/*
 * A BaseEntity with no fields of its own; DeviceManagerTest saves and finds one by id alone.
 */
package com.lenovo.push.bigdata.devicesdk.entity;

public class User extends BaseEntity
{
}
