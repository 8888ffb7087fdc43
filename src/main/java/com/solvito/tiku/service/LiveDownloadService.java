/*
 * Runs a background service that drives the VOD downloader and keeps a database record for each
 * download id in step with the downloader's callbacks. On creation it restarts unfinished tasks
 * and registers a receiver for add, delete, begin, stop and list-refresh actions. Receiver actions
 * call into the loader. The loader's onDL callbacks write the new status through DatabaseUtil and
 * then call notifyData, which broadcasts a snapshot of every queued entry to listeners. The loader
 * is created before the receiver is registered and is released in onDestroy.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;

	private VodDownLoader mVodDownLoader;
	private String currentVodId;

	/**
	 * Static counter sent as the "index" extra of each list broadcast. Because it is static, it
	 * keeps rising across service instances in the same process.
	 */
	private static int index;

	private DatabaseUtil baseUtil;
	@Override
	public void onCreate() {
		super.onCreate();

		baseUtil = new DatabaseUtil(this);

		ChatResource.initChatResource(this);
		// This service is passed as both the context and the download listener, so the onDL
		// callbacks below are invoked by this loader.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// 恢复未完成的下载任务
		for (int i = 0; i < downloadList.size(); i++) {
			// Entries in START, BEGIN, WAIT or DENY status are handed back to the loader; entries
			// in any other status are left as they are.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.CJkuaijizc.tiku.live.vod.add");
		filter.addAction("com.solvito.CJkuaijizc.tiku.live.vod.delete");
		filter.addAction("com.solvito.CJkuaijizc.tiku.live.vod.begin");
		filter.addAction("com.solvito.CJkuaijizc.tiku.live.vod.stop");
		filter.addAction("com.solvito.CJkuaijizc.tiku.live.vod.notifylist.service");
		// Only senders holding this permission can deliver these actions to the receiver.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;

		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad","vodBean.status -- " +vodBean.status +", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int position) {
		// Progress ticks write nothing to the database; listeners get the current percent from the
		// entries in the broadcast snapshot.
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A record whose stored status is blank is left unchanged and no broadcast is sent; any
		// other record becomes STOP.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorId) {
		LiveVod localBean = baseUtil.queryByVodId(downLoadId);
		localBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(localBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	private LiveReceiver receiver;
	private IntentFilter filter;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Handles the add action. It shows a toast for loader result codes 1, 3, 4, 5 and 6, and any
	 * other code returns silently. It sends no list broadcast itself, so listeners learn of the
	 * change through the loader callbacks.
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			int iRes = mVodDownLoader.download(vodId);

			switch (iRes) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				return;

			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				return;

			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				return;

			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				return;

			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				return;
			}
		}
	}


	/**
	 * Maps each registered action to a loader call; every branch except add also broadcasts the
	 * list right away.
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " +action);

			if ("com.solvito.CJkuaijizc.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.CJkuaijizc.tiku.live.vod.delete".equals(action)) {
				ArrayList<String> mIds = intent.getStringArrayListExtra("vodlist");

				// Deletion goes to the loader as a list of ids; database records are not touched
				// here.
				mVodDownLoader.delete(mIds);
				notifyData(1);
			} else if ("com.solvito.CJkuaijizc.tiku.live.vod.begin".equals(action)) {
				// Begin calls the loader directly rather than download(), so its result code shows
				// no toast.
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			} else if ("com.solvito.CJkuaijizc.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if ("com.solvito.CJkuaijizc.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			} 
		}
	}




	/**
	 * Copies status, subject, percent, id and length from each loader entry into a new
	 * VodDownEntity and broadcasts the whole list. num only adds extra logging when it is 5, so
	 * every caller sends the same payload.
	 */
	private void notifyData(int num) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		ArrayList<VodDownEntity> entitys = new ArrayList<VodDownEntity>();
		if(num == 5){
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			}
		}

		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			entitys.add(entity);
		}

		Intent intent = new Intent("com.solvito.CJkuaijizc.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", entitys);
		intent.putExtra("flag", 0);

		// Post-increment, so the first broadcast carries index 0.
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
