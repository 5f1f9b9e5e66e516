/*
 * Confirmation callback for the dialog path of startDownloadOrNotify. It passes the runnable's url
 * straight to UpdateDownloader, with no task record and no tracking URLs.
 */
package com.iflytek.voiceads.download;

import com.iflytek.voiceads.update.impl.download.UpdateDownloader;

class DownloadStartCallback implements DownloadManager.ConfirmCallback{
	final ShowDialogRunnable parent;
	
	DownloadStartCallback(ShowDialogRunnable parent){
		this.parent = parent;
	}
	
	@Override
	public void onConfirmed() {
		UpdateDownloader.getInstance(parent.activity).download("正在下载", parent.url);	
	}
}
