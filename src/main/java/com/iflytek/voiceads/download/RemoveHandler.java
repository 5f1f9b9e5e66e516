/*
 * Handler on the manager's "download" thread. On the removeWhat message, sent one minute after a
 * finished download, it unregisters the package receiver. It ignores other message codes and any
 * exception.
 */
package com.iflytek.voiceads.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.iflytek.voiceads.utils.AdLog;

class RemoveHandler extends Handler{
	final DownloadManager manager;
	
	RemoveHandler(DownloadManager manager, Looper looper){
		super(looper);
		this.manager = manager;
	}
	
	@Override
	public void handleMessage(Message msg) {
		  if(msg.what == manager.removeWhat){
			  try{
				  manager.unregisterReceiver();
				  AdLog.debug("Ad_Android_SDK", "移除广播 end");
			  }catch (Exception e){
			  }
		  }
	}
}
