/*
 * Plays one audio source at a time in a background service, controlled by broadcast actions and
 * reporting play state, buffering and position back by broadcast. The receiver sets currentPath
 * and the offset fields; play() then either resumes a paused player or resets and loads the
 * source, preparing network paths asynchronously. A worker thread sends the position once a second
 * while playing and otherwise waits on its own monitor. play, seekTo, onPrepared and onDestroy
 * notify it to check again. The flags and fields are shared between the receiver thread and that
 * worker.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	private InnerReceiver receiver;
	private boolean isLooper;// 用于控制子线程无限循环
	private boolean needUpdate;// 用于控制progress是否更新
	private boolean isPause;
	private Thread workThread;
	/**
	 * Last buffering percent from onBufferingUpdate, 0 to 100. It is reset to 0 when a source is
	 * loaded and used by seekTo to cap network seeks.
	 */
	private int currentPrecent = 0;
	private String currentPath = "";
	private int totalDuration = 0;// 播放音频的总时长毫秒数
	/**
	 * When a PLAY intent sets this, the total duration and start offset come from the intent
	 * rather than from the player.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;// 从哪个毫秒点开始播放
	/**
	 * With newmedia false and a paused player, playback resumes in place. Otherwise, including
	 * after stop() has cleared isPause, the current path is reloaded from the start. An empty path
	 * returns right after reset, which skips the isPause reset and the worker wake-up below.
	 */
	public void play(boolean newmedia) {

		if (isPause && !newmedia) {
			player.start();
		} else {
			try {

				player.reset();

				if(currentPath.equals("")) // 如果没有指定路径，则不播放
					return ;

				// 重置当前缓冲进度为0
				currentPrecent = 0;

				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);

				// Only paths containing "http:" prepare asynchronously and start in onPrepared;
				// any other path blocks in prepare() and starts at once.
				if(currentPath.contains("http:"))//初始化是网络音频，使用异步准备音频
				{
					player.prepareAsync();
				}else
				{
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 加载失败，与播放出错一样通知播放结束
				Intent intent = new Intent("com.solvito.CJkuaijizc.tiku.action.PLAY_STATE");
				// Uses the same playState value that onCompletion sends.
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		}

		isPause = false;
		// The worker waits on its own monitor, which is this workThread object, so notifying it
		// here resumes progress broadcasts.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	/**
	 * Ignores negative targets and targets at or past the end, and for paths containing "http"
	 * also targets beyond the buffered share. Example: totalDuration 60000 at 50 percent buffered
	 * caps seeks below 30000; with isFromAnaly and startMills 10000, the end becomes 70000 and the
	 * cap 35000.
	 */
	public void seekTo(int milliseconds) {

		int total = totalDuration;// 最大毫秒值
		int buffer = currentPrecent;// 获取当前mediaplayer的缓冲百分比
		int screenTotal = total * buffer / 100;// 获取当前缓冲后的时长毫秒值

		if(isFromAnaly){
			screenTotal = (startMills + total) * buffer / 100;// 获取当前缓冲后的时长毫秒值
			total = startMills + totalDuration;
		}

		int max = total;
		if (currentPath.contains("http"))// 如果播放的是网络音频，则seekTo值不能超过当时的缓冲范围
		{
			max = screenTotal;
		}

		if (milliseconds >= 0) {
			if (milliseconds < total && milliseconds < max) {
				player.seekTo(milliseconds);

				if (isPause)// 如果是播放到一半暂停的状态，则seekTo完成后开始继续播放
				{
					player.start();
					isPause = false;
					synchronized (workThread) {
						try {
							workThread.notify();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();

		// 音乐播放完成事件
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.CJkuaijizc.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);

			}
		});

		// 音频播放错误
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				return false;
			}
		});

		// 音乐准备完成事件
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				// isFromAnaly sources already took their duration from the intent, so playback
				// jumps to startMills instead of reading getDuration.
				if(isFromAnaly){

					player.seekTo(startMills);
				}else{

					totalDuration = player.getDuration();
				}

				KaoBaPlayManager.pause();
				player.start();

				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.CJkuaijizc.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				// The duration extra is only sent when it was read from the player.
				if(!isFromAnaly)
					intent.putExtra("playduration", totalDuration);

				sendBroadcast(intent);

			}
		});

		// 播放时网络缓冲更新事件
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPrecent = percent;

				Intent intent = new Intent(
						"com.solvito.CJkuaijizc.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);

			}
		});

		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// This loop ends when playback stops or needUpdate is cleared. Unless the service is
					// destroyed or playback has started meanwhile, the thread then blocks until play,
					// seekTo, onPrepared or onDestroy notifies it.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.CJkuaijizc.tiku.action.PLAY_UPDATE_PROGRESS");

						intent.putExtra("currentProgress", player.getCurrentPosition());

						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					synchronized (this) {
						try {
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.CJkuaijizc.tiku.action.PAUSE");
		filter.addAction("com.solvito.CJkuaijizc.tiku.action.STOP");
		filter.addAction("com.solvito.CJkuaijizc.tiku.action.PLAY");
		filter.addAction("com.solvito.CJkuaijizc.tiku.action.SEEKTO");
		filter.addAction("com.solvito.CJkuaijizc.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.CJkuaijizc.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.CJkuaijizc.tiku.action.ACTIVITY_STOP");

		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isLooper is cleared before the notify so the woken worker leaves both loops instead of
		// waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;

		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.CJkuaijizc.tiku.action.PLAY".equals(action)) {
				// newmedia defaults to true, so a PLAY intent without this extra loads a new
				// source.
				boolean newmedia = intent.getBooleanExtra("newmedia", true);

				if(newmedia)
				   player.reset();

				if (newmedia) {
					currentPath = intent.getStringExtra("newmediapath");

					// Without isFromAnaly, totalDuration stays as it was until onPrepared reads it
					// from the player. startMills keeps its last value but is only read when
					// isFromAnaly is set.
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly)
					{
						currentPath = intent.getStringExtra("newmediapath");

						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newmedia);
			} else if ("com.solvito.CJkuaijizc.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.CJkuaijizc.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.CJkuaijizc.tiku.action.SEEKTO".equals(action))// seekBar progress拖动
			{
				// A missing extra gives 0, which seeks to the start.
				int position = intent.getIntExtra("currentProgress", 0);

				seekTo(position);
			} else if ("com.solvito.CJkuaijizc.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// needUpdate is cleared so progress broadcasts end before stopSelf leads to
				// onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}
	}
}
