/*
 * Drives LiveDownloadService through broadcasts, as the app's screens send them, and checks what
 * it leaves in the vod table, in the notifyWTKlist snapshot broadcast and in Toasts. A temporary
 * folder plays the VOD server that the stub downloader reads through the vod.server property, and
 * each test starts with rows for recordings a and b whose status is empty. Broadcast delivery and
 * the stub's download steps all run as tasks on Robolectric's main looper. A test therefore either
 * idles the looper fully or runs it task by task to stop at a chosen status. Row statuses are the
 * status ordinal as text, or 100 once a download is prepared.
 */
package com.solvito.tiku.service;

import static com.gensee.download.VodDownLoadStatus.FAILED;
import static com.gensee.download.VodDownLoadStatus.FINISH;
import static com.gensee.download.VodDownLoadStatus.START;
import static com.gensee.download.VodDownLoadStatus.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	/**
	 * Prefix of the actions the service is addressed with, and of the snapshot it sends back.
	 */
	private static final String VOD = "com.solvito.CJkuaijizc.tiku.live.vod.";

	@Rule
	public TemporaryFolder server = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseUtil db = new DatabaseUtil(app);
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() throws IOException {
		// The stub builds each recording's URL from this prefix plus the id, so the files in the
		// temporary folder are the recordings.
		System.setProperty("vod.server", server.getRoot().toURI().toString());
		// 16384 bytes are two of the stub's 8192-byte blocks, so a downloads in two copy steps and
		// passes 50 percent between them; b's 100 bytes fit in one block.
		recording("a", 16384);
		recording("b", 100);
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		System.clearProperty("vod.server");
	}

	/** A recording at the server, and its row as the lesson list writes it. */
	private void recording(String id, int size) throws IOException {
		Files.write(server.newFile(id).toPath(), new byte[size]);
		ContentValues row = new ContentValues();
		row.put("vodId", id);
		// An empty status is the row before any download; several tests expect it to stay so.
		row.put("status", "");
		db.getWritableDatabase().insert("vod", null, row);
	}

	private void send(Intent intent) {
		// Delivery waits for the main looper to run.
		app.sendBroadcast(intent, "com.solvito.custom.permission");
	}

	private void send(String action, String vodId) {
		send(new Intent(VOD + action).putExtra("vodId", vodId));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(String id) {
		return db.queryByVodId(id).status;
	}

	private static String of(VodDownLoadStatus status) {
		// START is stored as 0, FINISH as 4, STOP as 5 and FAILED as 6, as the stub's getStatus
		// returns the ordinal.
		return status.getStatus() + "";
	}

	/** Runs the main looper one task at a time until the row has that status. */
	private void runUntil(String id, String status) {
		// At most 100 tasks, so a status that never comes fails the assert below instead of
		// hanging; one task at a time lets a test stop between the prepare, start and copy steps.
		for (int i = 0; i < 100 && !status.equals(status(id)); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(status, status(id));
	}

	private Intent lastSnapshot() {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((VOD + "notifyWTKlist").equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private List<?> entities() {
		return (List<?>) lastSnapshot().getSerializableExtra("vodentity");
	}

	private VodDownEntity entity() {
		return (VodDownEntity) entities().get(0);
	}

	@Test
	public void addDownloadsWhileTheRowFollows() {
		send("add", "a");
		// The row is expected to pass through 100 at the prepare step, 0 at the start step, and 4
		// once the read after the second block hits the end.
		runUntil("a", "100");
		runUntil("a", of(START));
		runUntil("a", of(FINISH));
		File local = new File(app.getExternalFilesDir("vod"), "a");
		assertEquals(local.getPath(), db.queryByVodId("a").localPath);
		assertEquals(16384, local.length());
	}

	@Test
	public void beginResumesAStoppedDownload() {
		send("add", "a");
		// Stopped right after the prepare step, with the start step still pending, so stop ends
		// the download while it is current.
		runUntil("a", "100");
		send("stop", "a");
		idle();
		assertEquals(of(STOP), status("a"));
		send("begin", "a");
		idle();
		assertEquals(of(FINISH), status("a"));
		assertEquals(FINISH.getStatus(), entity().getnStatus);
	}

	@Test
	public void stopStopsTheDownload() {
		send("add", "a");
		runUntil("a", of(START));
		send("stop", "a");
		idle();
		assertEquals(of(STOP), status("a"));
		assertEquals(STOP.getStatus(), entity().getnStatus);
	}

	@Test
	public void stopLeavesAnEmptyStatus() {
		send("add", "a");
		// Both broadcasts are delivered in order by the idle below, so stop finds a still waiting,
		// before the prepare step that add posted; the row keeps its empty status.
		send("stop", "a");
		idle();
		assertEquals("", status("a"));
	}

	@Test
	public void deleteRemovesEntries() {
		send("add", "a");
		send("add", "b");
		idle();
		// delete takes its ids as a list in vodlist, unlike the single vodId of the other actions.
		send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("a"))));
		idle();
		assertEquals(1, entities().size());
		assertEquals("b", entity().getDownloadId);
		assertFalse(new File(app.getExternalFilesDir("vod"), "a").exists());
	}

	@Test
	public void snapshotListsTheQueue() {
		send("add", "a");
		idle();
		// The index a snapshot asked for with notifylist.service must be one above the last.
		int index = lastSnapshot().getIntExtra("index", -1);
		send(new Intent(VOD + "notifylist.service"));
		idle();
		assertEquals(index + 1, lastSnapshot().getIntExtra("index", -1));
		assertEquals(0, lastSnapshot().getIntExtra("flag", -1));
		VodDownEntity entity = entity();
		assertEquals("a", entity.getDownloadId);
		assertEquals("a", entity.getVodSubject);
		assertEquals(100, entity.getnPercent);
		assertEquals(16384, entity.getnLength);
	}

	@Test
	public void progressIsBroadcastAndAFailureIsStored() {
		send("add", "a");
		runUntil("a", of(START));
		// One copy step: 8192 of 16384 bytes is 50 percent, which the snapshot is expected to
		// carry.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(50, entity().getnPercent);

		send("add", "b");
		// b's prepare step comes only once a is no longer current, so this loop also runs a's
		// remaining steps.
		runUntil("b", "100");
		// Without b's file its start step fails to open the stream, and FAILED is expected in the
		// row.
		new File(server.getRoot(), "b").delete();
		idle();
		assertEquals(of(FAILED), status("b"));
	}

	@Test
	public void createRestoresUnfinishedDownloads() {
		send("add", "a");
		runUntil("a", of(START));
		// The stub saved the queue, with a as started, in the app's files; the new service's
		// downloader reads it back and is expected to finish a.
		controller.destroy();
		Robolectric.buildService(LiveDownloadService.class).create();
		idle();
		assertEquals(of(FINISH), status("a"));
	}

	@Test
	public void destroyUnregistersThenReleases() {
		send("add", "a");
		runUntil("a", "100");
		controller.destroy();
		send("add", "b");
		idle();
		assertEquals("100", status("a"));
		assertEquals("", status("b"));
	}

	@Test
	public void refusedRequestsShowTheirMessage() {
		send("add", "a");
		// The second add finds a already waiting, the stub's code 1; then x, missing at the
		// server, is code 4, null is 5, and no server set is 6.
		send("add", "a");
		idle();
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		send("add", "x");
		idle();
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		send("add", null);
		idle();
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		System.clearProperty("vod.server");
		send("add", "b");
		idle();
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}
}
