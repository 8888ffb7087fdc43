package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/** The app's other audio player. MusicPlayService silences it before it starts its own audio. */
public class KaoBaPlayManager {
	private static MediaPlayer player;

	public static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
}
