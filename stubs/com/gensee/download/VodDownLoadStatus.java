package com.gensee.download;

/**
 * Stand-in for the Gensee SDK's download status (the SDK is served by no registry). Each status is
 * stored as an int; none of them is 100, which the app keeps for a prepared download.
 */
public enum VodDownLoadStatus {
	START, BEGIN, WAIT, DENY, FINISH, STOP, FAILED;

	public int getStatus() {
		return ordinal();
	}
}
