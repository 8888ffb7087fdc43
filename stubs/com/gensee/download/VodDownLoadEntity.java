package com.gensee.download;

import java.io.Serializable;

/**
 * Stand-in for the Gensee SDK's queue entry: one recording of the VodDownLoader's queue, saved with
 * the queue in the app's files.
 */
public class VodDownLoadEntity implements Serializable {
	private final String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	/** The recording's name at the server, which is its id. */
	public String getVodSubject() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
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
