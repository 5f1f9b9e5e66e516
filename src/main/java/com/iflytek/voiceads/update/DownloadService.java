/*
 * Downloads one APK per start request on a background thread, saves it under the app's files
 * directory and opens the system package installer on it. Every listener registered with the
 * UpdateDownloader singleton is notified. On HTTP 200 they get download-finished and then
 * install-started; on any other status or an I/O failure they get only an error.
 */
package com.iflytek.voiceads.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.iflytek.voiceads.update.impl.common.DownloadConstants;
import com.iflytek.voiceads.update.impl.download.UpdateDownloader;
import com.iflytek.voiceads.utils.AdLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent.getStringExtra("url");
		Toast.makeText(this, intent.getStringExtra("title"), Toast.LENGTH_SHORT).show();
		// Network work runs off the main thread. stopSelf(startId) only stops the service once
		// this is the latest start, so overlapping downloads keep it alive.
		new Thread() {
			@Override
			public void run() {
				download(url);
				stopSelf(startId);
			}
		}.start();
		// The system will not recreate the service after killing it, so an interrupted download is
		// not retried.
		return START_NOT_STICKY;
	}

	private void download(String url) {
		Collection<UpdateDownloader.DownloadListener> listeners = UpdateDownloader.getInstance(this).getListeners();
		// For a non-200 answer this stays the HTTP status, so a 404 reaches onDownloadError as
		// 404; -1 marks an I/O failure.
		int status = -1;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				// The same URL always maps to the same file name, and REPLACE_EXISTING overwrites
				// an earlier copy. A negative hash still gives eight hex digits: a hash of -1
				// gives ffffffff.apk.
				File file = new File(getFilesDir(), Integer.toHexString(url.hashCode()) + ".apk");
				try (InputStream in = conn.getInputStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Intent finished = new Intent(DownloadConstants.ACTION_DOWNLOAD_FINISHED).putExtra("url", url);
				for (UpdateDownloader.DownloadListener listener : listeners) {
					listener.onDownloadFinished(finished);
				}
				startActivity(new Intent(Intent.ACTION_VIEW)
						.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				Intent installStart = new Intent(DownloadConstants.ACTION_INSTALL_START).putExtra("url", url);
				for (UpdateDownloader.DownloadListener listener : listeners) {
					listener.onInstallStarted(installStart);
				}
				// Returning here skips the error notification below, which every other path
				// reaches.
				return;
			}
		} catch (IOException e) {
			status = -1;
			AdLog.error("Ad_Android_SDK", "download failed: " + url, e);
		}
		Intent error = new Intent().putExtra("url", url);
		for (UpdateDownloader.DownloadListener listener : listeners) {
			listener.onDownloadError(status, error);
		}
	}
}
