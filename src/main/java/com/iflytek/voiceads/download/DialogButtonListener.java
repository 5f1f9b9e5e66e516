/*
 * Handles both buttons of the custom dialog. Positive runs the confirm callback, then notifies and
 * clears the manager's confirm listener. Negative only reports onCancel and clears the listener.
 */
package com.iflytek.voiceads.download;

import android.content.DialogInterface;

class DialogButtonListener implements DialogInterface.OnClickListener{
	final DownloadManager manager;
	final DownloadManager.ConfirmCallback confirmCallback;
	
	DialogButtonListener(DownloadManager manager,DownloadManager.ConfirmCallback callback){
		this.manager = manager;
		this.confirmCallback = callback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 确认下载，开始下载
		if (which == DialogInterface.BUTTON_POSITIVE) {	
			confirmCallback.onConfirmed();
			if (manager.confirmListener != null) {
				manager.confirmListener.onConfirm();
				manager.confirmListener = null;
			}
		}
		// 取消下载
		else if (which == DialogInterface.BUTTON_NEGATIVE) {
			if (manager.confirmListener != null) {
				manager.confirmListener.onCancel();
				manager.confirmListener = null;
			}
		}
		// Any other button value, such as BUTTON_NEUTRAL, changes nothing but still dismisses the
		// dialog.
		dialog.dismiss();
	}
}
