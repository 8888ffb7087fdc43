package com.gensee.download;

import java.io.Serializable;

/**
 * Stand-in for the Gensee SDK's queue entry: one recording of the VodDownLoader's queue, saved with
 * the queue in the app's files.
 */
public class VodDownLoadEntity implements Serializable {
	private final String downLoadId;
	private final String name;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId, String name) {
		this.downLoadId = downLoadId;
		this.name = name;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return name;
	}

	public String getNickName() {
		return name;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
