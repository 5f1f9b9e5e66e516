/*
 * Process-wide singleton that starts ad app downloads, optionally after a confirmation dialog, and
 * reports tracking URLs as each task moves through its stages. addDownloadTask parses a JSON task,
 * registers the package receiver and passes the url to UpdateDownloader. The downloader's
 * callbacks and PackageReceiver then find tasks by url and by package name and move their state
 * from 0 to 1 to 2. One minute after a download finishes, a message on a background HandlerThread
 * unregisters the receiver. confirmListener is shared with the dialog listeners, which notify it
 * and then clear it.
 */
package com.iflytek.voiceads.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.iflytek.voiceads.config.AdInfo;
import com.iflytek.voiceads.listener.DialogConfirmListener;
import com.iflytek.voiceads.update.impl.common.DownloadConstants;
import com.iflytek.voiceads.update.impl.download.UpdateDownloader;
import com.iflytek.voiceads.utils.ActivityHolder;
import com.iflytek.voiceads.utils.AdLog;
import com.iflytek.voiceads.utils.ResourceUtil;
import com.iflytek.voiceads.utils.UrlReporter;
import com.iflytek.voiceads.utils.dialog.DialogBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager implements UpdateDownloader.DownloadListener {
	/**
	 * Created lazily by getInstance and kept for the whole process; only the Context from the
	 * first call is stored.
	 */
	private static DownloadManager instance;
	Context context;
	ArrayList<DownloadTask> downloadTasks;
	private AdInfo adInfo;
	private Handler handler;
	private HandlerThread handlerThread;
	final int removeWhat = 0;
	/**
	 * 1 * 60 * 1000 = 60000 ms, the wait between a finished download and the removal of the
	 * package receiver.
	 */
	private final int removeDelay = 1 * 60 * 1000;
	/**
	 * Set by setConfirmListener. Whichever path reports confirm or cancel also clears it, so each
	 * listener hears one outcome.
	 */
	DialogConfirmListener confirmListener;

	private final BroadcastReceiver packageReceiver = new PackageReceiver(this);

	private DownloadManager(Context c) {

		this.context = c;
		// Registering under the "Ad_Android_SDK" key routes download-finished, install-start and
		// error events to this manager.
		UpdateDownloader.getInstance(this.context).addListener("Ad_Android_SDK", this);

		downloadTasks = new ArrayList<DownloadTask>();
		initHandler();
	}

	public interface ConfirmCallback {
		void onConfirmed();
	}

	public static synchronized DownloadManager getInstance(Context c) {
		if (instance == null) {
			instance = new DownloadManager(c);
		}
		return instance;
	}

	void showConfirmDialog(Activity activity, final ConfirmCallback callback) {
		Activity current;
		// The activity from ActivityHolder is preferred as the dialog host. If the lookup throws
		// or returns null, the caller's activity is used.
		try {
			// 获取当前的Activity
			current = ActivityHolder.getCurrentActivity();
		} catch (Exception e) {
			current = activity;
		}
		try {
			if (current == null) {
				AdLog.info("Ad_Android_SDK", "context null");
				current = activity;
			}
			int layoutId = ResourceUtil.getIdentifier(current.getApplicationContext(), "layout",
					"iflyad_diag_layout");
			// A layout id of 0 or less means the custom layout resource is absent, so a plain
			// AlertDialog with fixed text is shown instead. Both dialogs ignore touches outside
			// them, so the user has to pick a button.
			if (layoutId > 0) {
				DialogBuilder builder = new DialogBuilder(current);
				Context applicationContext = current.getApplicationContext();
				// 弹出对话框中
				builder.setTitle(
						current.getString(ResourceUtil.getIdentifier(
								applicationContext,
								"string", "iflyad_updateTitle")))
						.setCancelButton(current.getString(ResourceUtil.getIdentifier(
								applicationContext,
								"string", "iflyad_updateCancelButton")),
								new CancelClickListener(this))
						.setConfirmButton(current.getString(ResourceUtil.getIdentifier(
								applicationContext,
								"string", "iflyad_updateConfirmButton")),
								new DialogButtonListener(this, callback));
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						current);
				builder.setMessage("确认下载？").setPositiveButton("下载",
						new ConfirmClickListener(this, callback));
				builder.setNegativeButton("取消", new CancelClickListener(this));
				builder.show().setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			// If building or showing the dialog fails, the failure is only logged, and neither the
			// callback nor the confirm listener is notified.
			AdLog.info("Ad_Android_SDK", "createDialog " + activity);
			e.printStackTrace();
		}

	}

	/**
	 * Synchronizing on the manager makes URL lists from the receiver and from the downloader
	 * callbacks report one list at a time.
	 */
	synchronized void reportUrlsSync(JSONArray urls) {
		reportUrls(urls);
	}

	private void initHandler() {
		handlerThread = new HandlerThread("download");
		handlerThread.start();
		// The handler runs on its own "download" thread, so the delayed unregister does not wait
		// on the main thread.
		handler = new RemoveHandler(this, handlerThread.getLooper());
	}

	/**
	 * The receiver listens for package additions with the "package" data scheme, so that install
	 * success can be matched by package name.
	 */
	public void registerReceiver() {
		try {
			IntentFilter filter = new IntentFilter(
					Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			context.registerReceiver(packageReceiver, filter);
			AdLog.debug("Ad_Android_SDK", "注册广播");
			AdLog.record(context, "注册广播", 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadError(int errorCode, Intent i) {
		AdLog.debug("Ad_Android_SDK", "downloadError  errorCode = " + errorCode);
	}

	/**
	 * Returns without action for an empty url, a null activity, or an app lacking the
	 * DownloadService class. setAdInfo must be called first, because adInfo is read here. A
	 * "download_alert" parameter of "true" (in any case) shows a confirmation dialog on the UI
	 * thread first; any other value, or no value, queues the task at once.
	 */
	public synchronized void startDownload(final Activity activity, final String url) {
		if (TextUtils.isEmpty(url) || activity == null) {
			return;
		}
		try {
			Class.forName("com.iflytek.voiceads.update.DownloadService");
		} catch (ClassNotFoundException e) {
			AdLog.info("Ad_Android_SDK", "service not found");
			return;
		}
		if (Boolean.parseBoolean(adInfo.getParam("download_alert"))) {
			activity.runOnUiThread(new ConfirmDownloadRunnable(this, activity, url));
		} else {
			addDownloadTask(url);
		}
	}

	/**
	 * Here url is a plain address checked by URLUtil.isValidUrl and passed straight to
	 * UpdateDownloader, so no task is recorded and no tracking URLs fire. Without an alert, the
	 * confirm listener receives onCancel and is cleared.
	 */
	public synchronized void startDownloadOrNotify(Activity activity,
			String url, boolean alert) {
		if (!URLUtil.isValidUrl(url) || activity == null)
			return;
		if (alert) {
			activity.runOnUiThread(new ShowDialogRunnable(this, activity, url));
		} else {
			UpdateDownloader.getInstance(activity).download("正在下载", url);
			if (confirmListener != null) {
				confirmListener.onCancel();
				confirmListener = null;
			}
		}
	}

	@Override
	public void onDownloadFinished(Intent i) {
		if (i == null)
			return;
		String url = i.getStringExtra("url");
		// Every task whose url matches moves to state 1 and reports its success URLs, so duplicate
		// tasks for one url each report.
		if (DownloadConstants.ACTION_DOWNLOAD_FINISHED.equals(i.getAction())) {
			AdLog.debug("Ad_Android_SDK", "download finished");
			for (DownloadTask task : downloadTasks) {
				if (url.equals(task.url)) {
					task.state = 1;
					reportUrlsSync(task.downSuccUrls);
					AdLog.debug("Ad_Android_SDK", "下载完成监控");
					AdLog.record(context, "监控：下载完成", 2);
				}
			}
			AdLog.debug("Ad_Android_SDK", "移除广播 start");
			// Removing pending messages restarts the countdown. For example, downloads finishing
			// at 0 s and at 40 s unregister the receiver at 100 s, not at 60 s.
			handler.removeMessages(removeWhat);
			handler.sendEmptyMessageDelayed(removeWhat, removeDelay);
		}
	}

	public void setAdInfo(AdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public void setConfirmListener(DialogConfirmListener listener) {
		confirmListener = listener;
	}

	/**
	 * json must be an object with "url", "package_name" and four tracking arrays. A missing string
	 * field becomes "", and a missing array becomes null, which only logs when reported. Invalid
	 * JSON is logged and nothing is queued, but the receiver is already registered by then.
	 */
	public synchronized void addDownloadTask(String json) {
		try {
			AdLog.record(context, "start download ad", 2);
			registerReceiver();
			JSONObject object = new JSONObject(json);
			DownloadTask task = new DownloadTask();
			task.url = object.optString("url");
			task.packageName = object.optString("package_name");
			task.downStartUrls = object.optJSONArray("inst_downstart_url");
			task.downSuccUrls = object.optJSONArray("inst_downsucc_url");
			task.installStartUrls = object.optJSONArray("inst_installstart_url");
			task.installSuccUrls = object.optJSONArray("inst_installsucc_url");
			task.statusText = "正在下载";
			downloadTasks.add(task);
			UpdateDownloader.getInstance(context).download(task.statusText, task.url);
			// 开始下载监控
			reportUrlsSync(task.downStartUrls);
			AdLog.info("Ad_Android_SDK", "下载地址：" + task.url);
			AdLog.debug("Ad_Android_SDK", "开始下载监控");
			AdLog.record(context, "监控：开始下载", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void reportUrls(JSONArray urls) {
		if (urls != null) {
			int size = urls.length();
			// Each entry is reported on its own. An entry that getString rejects is skipped, and
			// the remaining entries still report.
			for (int i = 0; i < size; i++) {
				String url;
				try {
					url = urls.getString(i);
					AdLog.debug("Ad_Android_SDK", "监控地址----" + url);
					UrlReporter.report(url, null);
					AdLog.info("Ad_Android_SDK", "report url: " + url);
				} catch (JSONException e) {
				}
			}
		} else {
			AdLog.debug("Ad_Android_SDK", "monitor: no valid url");
		}
	}

	public void unregisterReceiver() {
		try {
			context.unregisterReceiver(packageReceiver);
			AdLog.debug("Ad_Android_SDK", "注销广播");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInstallStarted(Intent i) {
		if (i == null)
			return;
		String url = i.getStringExtra("url");
		if (DownloadConstants.ACTION_INSTALL_START.equals(i.getAction())) {
			AdLog.debug("Ad_Android_SDK", "start installation");
			for (DownloadTask task : downloadTasks) {
				if (url.equals(task.url)) {
					// Install start also sets state 1, so a task whose finish event never arrived
					// can still be matched by PackageReceiver.
					task.state = 1;
					reportUrlsSync(task.installStartUrls);
					AdLog.debug("Ad_Android_SDK", "开始安装监控");
					AdLog.record(context, "监控：安装开始", 2);
				}
			}
		}
	}

	/**
	 * state is 0 when queued, 1 after download finish or install start, and 2 once PackageReceiver
	 * matches the installed package.
	 */
	class DownloadTask {
		public int state;
		public String url;
		public String statusText;
		public JSONArray downStartUrls;
		public JSONArray downSuccUrls;
		public JSONArray installStartUrls;
		public JSONArray installSuccUrls;
		public String packageName;

		private DownloadTask() {
		}
	}

}
