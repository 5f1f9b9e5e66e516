/*
 * Confirmation callback that queues the url held by its ConfirmDownloadRunnable through the
 * manager's addDownloadTask.
 */
package com.iflytek.voiceads.download;

class ActivityCallback implements DownloadManager.ConfirmCallback{
	final ConfirmDownloadRunnable parent;
	
	ActivityCallback(ConfirmDownloadRunnable parent){
		this.parent = parent;
	}
	@Override
	public void onConfirmed() {
		parent.manager.addDownloadTask(parent.url);
	}
}
