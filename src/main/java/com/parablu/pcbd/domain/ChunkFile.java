package com.parablu.pcbd.domain;

/**
 * A chunk of a backed-up file, as listed in the file's chunkFiles.
 */
public class ChunkFile {

	private String md5;
	private String fileName;
	private String fSPath;
	private String cloudStoragePath;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}
}
