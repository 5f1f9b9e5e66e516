/*
 * Posted to the UI thread by startDownloadOrNotify. It shows the manager's confirmation dialog,
 * and on confirm DownloadStartCallback downloads the stored url.
 */
package com.iflytek.voiceads.download;

import android.app.Activity;

class ShowDialogRunnable implements Runnable{
	final DownloadManager manager;
	final Activity activity;
	final String url;
	
	ShowDialogRunnable(DownloadManager manager, Activity activity, String url){
		this.manager = manager;
		this.activity = activity;
		this.url = url;
	}
	
	@Override
	public void run() {
		manager.showConfirmDialog(activity, new DownloadStartCallback(this));
	}
}
