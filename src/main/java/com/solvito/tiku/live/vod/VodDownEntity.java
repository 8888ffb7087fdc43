package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** One entry of the download queue, as the snapshot broadcast hands it to the app's screens. */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
