package com.solvito.tiku.json;

/** A recorded lesson as the app keeps it: its download status and where the file lies. */
public class LiveVod {
	public String status;
	public String localPath;
}
