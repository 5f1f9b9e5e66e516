/*
 * Fires a one-shot HTTP GET at a report URL on its own thread.
 */
package com.iflytek.voiceads.utils;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlReporter {
	public static void report(final String url, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int code = conn.getResponseCode();
					conn.disconnect();
					if (handler != null) {
						// The status becomes the message's what field, for example 200; on an I/O
						// error the handler gets nothing.
						handler.sendEmptyMessage(code);
					}
				} catch (IOException e) {
					AdLog.error("Ad_Android_SDK", "report failed: " + url, e);
				}
			}
		}.start();
	}
}
