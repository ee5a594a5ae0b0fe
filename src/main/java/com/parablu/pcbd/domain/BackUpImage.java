/*
 * Holds one backed-up file version as a mutable bean: where it sits on the device (devicePath and
 * fileName), its owner and device, where it is stored, the server modification time, its size and
 * the list of its chunks. Every field is a boxed type or a list, so each stays null until set.
 * storagePlace can be set but has no getter here.
 */
package com.parablu.pcbd.domain;

import java.util.List;

/**
 * One version of a backed-up file, as read from a device's backup collection.
 */
public class BackUpImage {

	private String devicePath;
	private String fileName;
	private String userName;
	private String deviceUUID;
	private String storagePlace;
	/**
	 * A Long rather than a long, so a record without a time leaves this null, and unboxing it
	 * would throw a NullPointerException.
	 */
	private Long lastServerModifiedTime;
	private Long size;
	private List<ChunkFile> chunkFiles;

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public Long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(Long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
