/*
 * Positive-button listener for the fallback AlertDialog. It first runs the given ConfirmCallback,
 * which starts the download. It then notifies the manager's confirm listener with onConfirm and
 * clears it, so a later click cannot reach that listener again.
 */
package com.iflytek.voiceads.download;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener{
	final DownloadManager manager;
	final DownloadManager.ConfirmCallback confirmCallback;
	
	ConfirmClickListener(DownloadManager manager, DownloadManager.ConfirmCallback callback){
		this.manager = manager;
		this.confirmCallback = callback;
	}
	
	@Override
	public void onClick(
			DialogInterface dialog, int which) {
		confirmCallback.onConfirmed();
		if (manager.confirmListener != null) {
			manager.confirmListener.onConfirm();
			manager.confirmListener = null;
		}
	}
}
