package com.gensee.utils;

import android.util.Log;

/** Stand-in for the Gensee SDK's log: writes to android.util.Log. */
public class GenseeLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
