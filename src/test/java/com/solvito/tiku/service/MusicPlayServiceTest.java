/*
 * Drives MusicPlayService through its action broadcasts and checks the Robolectric shadow
 * MediaPlayer it creates and the broadcasts it sends back. The local file prepares at once and the
 * stream only after 100 ms of looper time, and both last 60000 ms. The create listener keeps the
 * newest player so tests can inspect its state and position. send idles the main looper after each
 * broadcast; progress broadcasts come from the service's worker thread in real time, so a test
 * that waits for them also sleeps.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.CJkuaijizc.tiku.action.";
	private static final String FILE = "/sdcard/lesson.mp3";
	private static final String STREAM = "http://localhost/lesson.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private MediaPlayer player;
	private ServiceController<MusicPlayService> controller;

	@Before
	public void setUp() {
		// MediaInfo takes the duration and the preparation delay: 0 gives the prepared event at
		// once, 100 holds the stream's until the looper clock moves 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 100));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		controller = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Null after the stop-service test, which destroys the service itself.
			controller.destroy();
		}
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent, "com.solvito.custom.permission");
		idle();
	}

	private static Intent action(String action) {
		return new Intent(ACTION + action);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> received(String action) {
		List<Intent> intents = new ArrayList<Intent>();
		// A copy, as the worker thread broadcasts too.
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if ((ACTION + action).equals(intent.getAction())) {
				intents.add(intent);
			}
		}
		return intents;
	}

	private Intent last(String action) {
		List<Intent> intents = received(action);
		return intents.get(intents.size() - 1);
	}

	/** A local file: Robolectric gives the prepared event after prepare(), as a device does. */
	private void playFile(Intent play) {
		send(play.putExtra("newmediapath", FILE));
	}

	private void seek(int milliseconds) {
		send(action("SEEKTO").putExtra("currentProgress", milliseconds));
	}

	private void buffered(int percent) {
		// Calls the listener the service set on the player, reached through MediaPlayer's private
		// field, as a stream would report how much it has buffered.
		MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(player, percent);
		idle();
	}

	@Test
	public void playsALocalFile() throws InterruptedException {
		playFile(action("PLAY"));
		assertTrue(player.isPlaying());
		assertEquals(1, received("PLAY_STATE").size());
		// playState 1 on start, with the duration of 60000 ms.
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(60000, last("PLAY_STATE").getIntExtra("playduration", 0));
		// Up to five seconds of real time for two progress broadcasts from the worker thread.
		for (int i = 0; i < 50 && received("PLAY_UPDATE_PROGRESS").size() < 2; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(2, received("PLAY_UPDATE_PROGRESS").size());
	}

	@Test
	public void playsAStreamWhenPrepared() {
		send(action("PLAY").putExtra("newmediapath", STREAM));
		assertFalse(player.isPlaying());
		// The stream's 100 ms preparation delay passes only as the looper's clock is moved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(player.isPlaying());
		assertEquals(60000, last("PLAY_STATE").getIntExtra("playduration", 0));
		buffered(50);
		assertEquals(50, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
	}

	@Test
	public void playsAnAnalysisFromItsStart() {
		// An analysis plays 20000 ms from 10000 ms in, and its PLAY_STATE leaves the duration out.
		playFile(action("PLAY").putExtra("fromanaly", true).putExtra("playduration", 20000)
				.putExtra("playstartmills", 10000));
		assertTrue(player.isPlaying());
		assertEquals(10000, player.getCurrentPosition());
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void pauseAndResumeInPlace() {
		playFile(action("PLAY"));
		// Moving the clock 5 s moves the shadow player's position to 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		send(action("PAUSE"));
		assertFalse(player.isPlaying());
		// newmedia false resumes the current media in place instead of loading a path.
		send(action("PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());
	}

	@Test
	public void seekResumesAPausedPlayer() {
		playFile(action("PLAY"));
		send(action("PAUSE"));
		// A seek on a paused player is expected both to move it and to resume it.
		seek(30000);
		assertTrue(player.isPlaying());
		assertEquals(30000, player.getCurrentPosition());
	}

	@Test
	public void stopStopsThePlayer() {
		playFile(action("PLAY"));
		send(action("STOP"));
		assertEquals(State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void completionIsBroadcast() {
		playFile(action("PLAY"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// 61 s passes the 60000 ms duration, so completion comes and PLAY_STATE carries 4.
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void stopServiceEndsTheWorkerAndReleasesThePlayer() throws InterruptedException {
		send(action("PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// Taken before destroy, so the thread can still be joined after.
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		controller.destroy();
		controller = null;
		// Destroy is expected to end the worker within 2 s and release the player, leaving it in
		// the END state.
		worker.join(2000);
		assertFalse(worker.isAlive());
		assertEquals(State.END, shadowOf(player).getState());
	}

	@Test
	public void anEmptyPathPlaysNothing() {
		// An empty path leaves the player unprepared and sends no PLAY_STATE.
		send(action("PLAY").putExtra("newmediapath", ""));
		assertEquals(State.IDLE, shadowOf(player).getState());
		assertTrue(received("PLAY_STATE").isEmpty());
	}

	@Test
	public void seekStaysWithinItsBounds() {
		playFile(action("PLAY"));
		// For the local file 59999 is taken, while 60000, the duration, and -1 both leave the
		// position at 59999.
		seek(59999);
		assertEquals(59999, player.getCurrentPosition());
		seek(60000);
		seek(-1);
		assertEquals(59999, player.getCurrentPosition());

		send(action("PLAY").putExtra("newmediapath", STREAM));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// With the stream 50 percent buffered the limit is 60000 * 50 / 100 = 30000 ms, so 29999
		// is taken and 30000 is not.
		buffered(50);
		seek(29999);
		assertEquals(29999, player.getCurrentPosition());
		seek(30000);
		assertEquals(29999, player.getCurrentPosition());

		playFile(action("PLAY").putExtra("fromanaly", true).putExtra("playduration", 20000)
				.putExtra("playstartmills", 10000));
		// An analysis from 10000 ms lasting 20000 ms ends at 30000 ms, so 29999 is taken and 30000
		// is not.
		seek(29999);
		assertEquals(29999, player.getCurrentPosition());
		seek(30000);
		assertEquals(29999, player.getCurrentPosition());
	}
}
