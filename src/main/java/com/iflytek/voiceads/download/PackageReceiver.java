/*
 * Marks tasks as installed when a package-added broadcast arrives, and checks only tasks in state
 * 1. A task matches if the broadcast data, such as "package:com.example.app", contains its package
 * name; an empty package name therefore matches any install. The name "noPackage" also accepts any
 * install. A match sets state 2, reports the task's install-success URLs and unregisters this
 * receiver.
 */
package com.iflytek.voiceads.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iflytek.voiceads.utils.AdLog;

class PackageReceiver extends BroadcastReceiver{
	final DownloadManager manager;
	PackageReceiver(DownloadManager manager){
		this.manager = manager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			AdLog.debug("Ad_Android_SDK", "有应用被add" + intent.getDataString());
			for (DownloadManager.DownloadTask task : manager.downloadTasks) {
				if (task.state == 1) {
					AdLog.debug("Ad_Android_SDK", task.packageName);
					AdLog.debug("Ad_Android_SDK", intent.getDataString());
					if (intent.getDataString().contains(task.packageName)) {
						task.state = 2;
						manager.reportUrlsSync(task.installSuccUrls);
						manager.unregisterReceiver();
					} else if(task.packageName.equals("noPackage")){
						task.state = 2;
						manager.reportUrlsSync(task.installSuccUrls);
						manager.unregisterReceiver();
					}
					AdLog.debug("Ad_Android_SDK", "安装监控");
					AdLog.record(manager.context, "监控：安装完成", 2);
				}
			}
		}
	}
}
