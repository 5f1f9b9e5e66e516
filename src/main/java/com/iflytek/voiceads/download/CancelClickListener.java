/*
 * Cancel-button listener that notifies the manager's confirm listener with onCancel, then clears
 * it so that the listener hears at most one outcome.
 */
package com.iflytek.voiceads.download;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{
	final DownloadManager manager;
	
	CancelClickListener(DownloadManager manager){
		this.manager = manager;
	}
	
	@Override
	public void onClick(DialogInterface dialog,
			int which) {
		if (manager.confirmListener != null) {
			manager.confirmListener.onCancel();
			manager.confirmListener = null;
		}
	}
}
