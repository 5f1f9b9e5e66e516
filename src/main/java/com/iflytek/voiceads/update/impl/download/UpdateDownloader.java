/*
 * A process-wide entry point that starts DownloadService with a title and a URL. It also keeps the
 * listeners that the service notifies. The service reads them back through getInstance, so both
 * sides share the one instance.
 */
package com.iflytek.voiceads.update.impl.download;

import android.content.Context;
import android.content.Intent;

import com.iflytek.voiceads.update.DownloadService;

import java.util.Collection;
import java.util.HashMap;

public class UpdateDownloader {
	private static UpdateDownloader instance;
	private final Context context;
	private final HashMap<String, DownloadListener> listeners = new HashMap<String, DownloadListener>();

	public interface DownloadListener {
		void onDownloadError(int errorCode, Intent i);

		void onDownloadFinished(Intent i);

		void onInstallStarted(Intent i);
	}

	private UpdateDownloader(Context c) {
		// Keeps the application context, so the singleton does not hold on to whichever activity
		// created it.
		this.context = c.getApplicationContext();
	}

	public static synchronized UpdateDownloader getInstance(Context c) {
		if (instance == null) {
			instance = new UpdateDownloader(c);
		}
		return instance;
	}

	/**
	 * A key registered again replaces its earlier listener.
	 */
	public void addListener(String key, DownloadListener listener) {
		listeners.put(key, listener);
	}

	public Collection<DownloadListener> getListeners() {
		return listeners.values();
	}

	public void download(String title, String url) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		context.startService(intent);
	}
}
