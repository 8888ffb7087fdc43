/*
 * Runs both services together and prints what they broadcast, as a walk-through rather than a set
 * of assertions. The audio path and a comma-separated list of recording ids come from the system
 * properties audio and vod. Each id gets an empty-status row and an add request, then the audio is
 * played. The run waits until a PLAY_STATE carries 4 or the audio's duration plus ten seconds has
 * passed, and prints the rows as the download service left them.
 */
package com.solvito.tiku.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Plays the host's part for both services (see the README). Robolectric's MediaPlayer gives the
 * prepared event after prepare(), as a device does.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesExample {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by the receiver when a PLAY_STATE carries 4; it ends the wait loop.
	 */
	private boolean completed;

	@Test
	public void run() throws Exception {
		String audio = new File(System.getProperty("audio")).getAbsolutePath();
		AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(audio));
		// Milliseconds from frame count and rate, in long arithmetic: 441000 frames at 44100
		// frames per second give 10000 ms, and the shadow player plays that long.
		int duration = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(duration, 0));

		// One receiver hears the download snapshot and the three music broadcasts.
		IntentFilter filter = new IntentFilter("com.solvito.CJkuaijizc.tiku.live.vod.notifyWTKlist");
		for (String action : new String[] { "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED" }) {
			filter.addAction("com.solvito.CJkuaijizc.tiku.action." + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println(describe(intent));
				// |= keeps the flag once set, since later broadcasts without playState read as 0.
				completed |= intent.getIntExtra("playState", 0) == 4;
			}
		}, filter);
		Robolectric.buildService(LiveDownloadService.class).create();
		Robolectric.buildService(MusicPlayService.class).create();

		DatabaseUtil db = new DatabaseUtil(app);
		String[] ids = System.getProperty("vod").split(",");
		for (String id : ids) {
			// The row, as the lesson list writes it.
			ContentValues row = new ContentValues();
			row.put("vodId", id);
			row.put("status", "");
			db.getWritableDatabase().insert("vod", null, row);
			send(new Intent("com.solvito.CJkuaijizc.tiku.live.vod.add").putExtra("vodId", id));
		}
		send(new Intent("com.solvito.CJkuaijizc.tiku.action.PLAY").putExtra("newmediapath", audio));

		// The real sleep gives the music service's worker thread time to run, and idleFor moves
		// the looper clock the shadow player plays by, 100 ms of each per turn.
		for (long waited = 0; !completed && waited < duration + 10000; waited += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		for (String id : ids) {
			LiveVod vod = db.queryByVodId(id);
			System.out.println("row " + id + ": status " + vod.status + ", localPath " + vod.localPath);
		}
	}

	/** Sends as the app's screens do, runs the main looper and prints a Toast that comes back. */
	private void send(Intent intent) {
		// Counted before sending, so only a Toast raised by this broadcast is printed.
		int toasts = ShadowToast.shownToastCount();
		app.sendBroadcast(intent, "com.solvito.custom.permission");
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowToast.shownToastCount() > toasts) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.getAction());
		for (String key : intent.getExtras().keySet()) {
			Object value = intent.getExtras().get(key);
			// The snapshot's list of entries is shown as id, status and percent for each.
			if (value instanceof List) {
				StringBuilder entities = new StringBuilder();
				for (Object entity : (List<?>) value) {
					VodDownEntity vod = (VodDownEntity) entity;
					entities.append(" [" + vod.getDownloadId + " status " + vod.getnStatus + ", " + vod.getnPercent + "%]");
				}
				value = entities;
			}
			text.append(' ').append(key).append('=').append(value);
		}
		return text.toString();
	}
}
