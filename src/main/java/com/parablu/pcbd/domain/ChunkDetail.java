/*
 * Carries where one chunk, keyed by its md5, is kept: its container, cloud storage path and cloud
 * chunk name, an optional encoded name, and a reference count. All fields start null, and userName
 * can be set but has no getter.
 */
package com.parablu.pcbd.domain;

/**
 * Where a chunk is stored, as read from a CHUNK_DETAIL_<n> collection.
 */
public class ChunkDetail {

	private String cloudStoragePath;
	private String md5;
	private String cloudChunkName;
	private String containerName;
	/**
	 * An Integer, so a missing count stays null, and unboxing it would throw.
	 */
	private Integer refCount;
	private String userName;
	private String encodedName;

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public Integer getRefCount() {
		return refCount;
	}

	public void setRefCount(Integer refCount) {
		this.refCount = refCount;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}
}
