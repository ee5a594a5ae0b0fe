/*
 * Holds one device entry: its UUID, display name, owner and destCollection. In the test data,
 * destCollection names the BACKUP_<user> collection that holds the device's records. decoupled and
 * blocked can be set but have no getters, and as Booleans they stay null when unset.
 */
package com.parablu.pcbd.domain;

/**
 * A backed-up device, as read from the DEVICE (or USER) collection.
 */
public class Device {

	private String deviceUUID;
	private String destCollection;
	private String deviceName;
	private String userName;
	private Boolean decoupled;
	private Boolean blocked;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDecoupled(Boolean decoupled) {
		this.decoupled = decoupled;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}
}
