package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the Gensee SDK's VOD downloader, which no registry serves. It downloads for real from
 * the VOD server that the setting vod.server (a Java system property) stands in for: a URL prefix on
 * this machine under which each recording lies by its id. The queue is saved in the app's files when
 * an entry's status changes or entries are deleted, and read back by a new instance. The copying runs
 * in steps posted to the main looper, a block of bytes each, so that every callback arrives on the
 * main thread.
 */
public class VodDownLoader {
	private static final String TAG = "VodDownLoader";
	private static final int BLOCK = 8192;

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);
		void onDLStart(String downLoadId);
		void onDLPosition(String downLoadId, int position);
		void onDLFinish(String downLoadId, String localPath);
		void onDLStop(String downLoadId);
		void onDLError(String downLoadId, int errorId);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final byte[] block = new byte[BLOCK];
	private final OnDownloadListener listener;
	private final File dir;
	private final File listFile;
	private final ArrayList<VodDownLoadEntity> entities;
	private final LinkedList<String> waiting = new LinkedList<String>();
	private VodDownLoadEntity current;
	private InputStream in;
	private OutputStream out;
	private long done;
	private boolean autoDownloadNext;

	/** Saves into dir, or where dir is null into the app's external files. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(context, listener, dir);
	}

	@SuppressWarnings("unchecked")
	private VodDownLoader(Context context, OnDownloadListener listener, String dir) {
		this.listener = listener;
		this.dir = dir != null ? new File(dir) : context.getExternalFilesDir("vod");
		listFile = new File(context.getFilesDir(), "vod_downloads");
		ArrayList<VodDownLoadEntity> saved = new ArrayList<VodDownLoadEntity>();
		if (listFile.exists()) {
			try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(listFile))) {
				saved = (ArrayList<VodDownLoadEntity>) input.readObject();
			} catch (Exception e) {
				Log.e(TAG, "queue not read", e);
			}
		}
		entities = saved;
	}

	public List<VodDownLoadEntity> getDownloadList() {
		return entities;
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	/**
	 * 0 queued, 1 already waiting or downloading, 3 no download folder, 4 no such recording at the
	 * server, 5 empty id, 6 no server set.
	 */
	public int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		if (waiting.contains(id) || current != null && current.getDownLoadId().equals(id)) {
			return 1;
		}
		if (System.getProperty("vod.server", "").isEmpty()) {
			return 6;
		}
		long length;
		try {
			URLConnection connection = url(id).openConnection();
			connection.getInputStream().close();
			length = connection.getContentLengthLong();
		} catch (IOException e) {
			return 4;
		}
		if (dir == null || !dir.isDirectory() && !dir.mkdirs()) {
			return 3;
		}
		VodDownLoadEntity entity = find(id);
		if (entity == null) {
			entity = new VodDownLoadEntity(id);
			entities.add(entity);
		}
		entity.nPercent = 0;
		entity.nLength = length;
		waiting.add(id);
		set(entity, VodDownLoadStatus.WAIT);
		handler.post(this::next);
		return 0;
	}

	public void stop(String id) {
		VodDownLoadEntity entity = find(id);
		if (entity == null || !waiting.remove(id) && entity != current) {
			return;
		}
		if (entity == current) {
			end();
		}
		set(entity, VodDownLoadStatus.STOP);
		listener.onDLStop(id);
	}

	public void delete(List<String> ids) {
		for (String id : ids) {
			VodDownLoadEntity entity = find(id);
			if (entity != null) {
				waiting.remove(id);
				if (entity == current) {
					end();
				}
				entities.remove(entity);
				file(entity).delete();
			}
		}
		save();
	}

	/** Ends the work; the saved statuses stay as they are. */
	public void release() {
		waiting.clear();
		end();
	}

	private void next() {
		if (current != null || waiting.isEmpty()) {
			return;
		}
		final VodDownLoadEntity entity = find(waiting.remove());
		current = entity;
		set(entity, VodDownLoadStatus.BEGIN);
		listener.onDLPrepare(entity.getDownLoadId());
		handler.post(() -> start(entity));
	}

	private void start(VodDownLoadEntity entity) {
		if (entity != current) {
			return;
		}
		try {
			in = url(entity.getDownLoadId()).openStream();
			out = new FileOutputStream(file(entity));
		} catch (IOException e) {
			fail(entity, e);
			return;
		}
		done = 0;
		set(entity, VodDownLoadStatus.START);
		listener.onDLStart(entity.getDownLoadId());
		handler.post(() -> copy(entity));
	}

	private void copy(VodDownLoadEntity entity) {
		if (entity != current) {
			return;
		}
		String id = entity.getDownLoadId();
		try {
			int count = in.read(block);
			if (count < 0) {
				end();
				set(entity, VodDownLoadStatus.FINISH);
				listener.onDLFinish(id, file(entity).getPath());
				return;
			}
			out.write(block, 0, count);
			done += count;
		} catch (IOException e) {
			fail(entity, e);
			return;
		}
		int percent = entity.nLength > 0 ? (int) Math.min(100, done * 100 / entity.nLength) : 0;
		if (percent != entity.nPercent) {
			entity.nPercent = percent;
			listener.onDLPosition(id, percent);
		}
		handler.post(() -> copy(entity));
	}

	private void fail(VodDownLoadEntity entity, IOException e) {
		Log.e(TAG, "download failed: " + entity.getDownLoadId(), e);
		end();
		set(entity, VodDownLoadStatus.FAILED);
		listener.onDLError(entity.getDownLoadId(), 0);
	}

	/** Closes the current download and, with autoDownloadNext, starts the next waiting one. */
	private void end() {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
		in = null;
		out = null;
		current = null;
		if (autoDownloadNext) {
			handler.post(this::next);
		}
	}

	private void set(VodDownLoadEntity entity, VodDownLoadStatus status) {
		entity.nStatus = status.getStatus();
		save();
	}

	private void save() {
		try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(listFile))) {
			output.writeObject(entities);
		} catch (IOException e) {
			Log.e(TAG, "queue not saved", e);
		}
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity entity : entities) {
			if (entity.getDownLoadId().equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private File file(VodDownLoadEntity entity) {
		return new File(dir, entity.getDownLoadId());
	}

	private URL url(String id) throws IOException {
		String server = System.getProperty("vod.server", "");
		return new URL(server.endsWith("/") ? server + id : server + "/" + id);
	}
}
