package com.iflytek.voiceads.download;

import android.app.Activity;

/**
 * A Runnable that, when run, asks the inherited manager to show the confirm dialog on the
 * inherited activity.
 */
class ConfirmDownloadRunnable extends ShowDialogRunnable{
	
	ConfirmDownloadRunnable(DownloadManager manager, Activity activity, String url){
		super(manager, activity, url);
	}
	
	@Override
	public void run() {
		manager.showConfirmDialog(activity, new ActivityCallback(this));
	}
}
