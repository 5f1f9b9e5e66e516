/*
 * Intent action strings that the download service puts on the intents it passes to listeners.
 */
package com.iflytek.voiceads.update.impl.common;

public class DownloadConstants {
	public static final String ACTION_DOWNLOAD_FINISHED = "com.iflytek.download.finished";
	public static final String ACTION_INSTALL_START = "com.iflytek.download.install_start";
}
