package com.gensee.rtlib;

import android.content.Context;

/**
 * Stand-in for the Gensee SDK's chat resources: the SDK loads its chat images here, for a chat
 * screen that this project lacks, so there is nothing to load.
 */
public class ChatResource {
	public static void initChatResource(Context context) {
	}
}
