package com.iflytek.voiceads.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.iflytek.voiceads.config.AdInfo;
import com.iflytek.voiceads.listener.DialogConfirmListener;
import com.iflytek.voiceads.update.DownloadService;
import com.iflytek.voiceads.update.impl.download.UpdateDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives DownloadManager end to end under Robolectric against a local HTTP server that records
 * every request path. Only /app.apk returns a body; every report URL answers 404 and is just
 * recorded, so the tests wait for paths to appear in asked. Started services are captured and run
 * by hand, dialogs are clicked by resource name, and package installs are faked by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * Compared byte for byte with the file that the installer intent points at.
	 */
	private static final byte[] APK = { 'P', 'K', 3, 4, 1, 2 };
	/**
	 * Written on the server and reporter threads while the test thread polls, hence the
	 * copy-on-write lists.
	 */
	private final List<String> asked = new CopyOnWriteArrayList<String>();
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private Application app;
	private Activity activity;
	private DownloadManager manager;
	/**
	 * Tests set download_alert after setUp has handed this object over, so they rely on the
	 * manager reading this same object when a download starts.
	 */
	private AdInfo adInfo = new AdInfo();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			boolean apk = exchange.getRequestURI().getPath().equals("/app.apk");
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(apk ? 200 : 404, apk ? APK.length : -1);
			if (apk) {
				exchange.getResponseBody().write(APK);
			}
			exchange.close();
		});
		server.start();
		// Clearing both singletons gives each test a fresh manager and an empty listener map. A
		// listener from one test then never hears another test's download.
		for (Class<?> c : new Class<?>[] { DownloadManager.class, UpdateDownloader.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = DownloadManager.getInstance(app);
		manager.setAdInfo(adInfo);
		manager.setConfirmListener(new DialogConfirmListener() {
			@Override
			public void onConfirm() {
				heard.add("confirm");
			}

			@Override
			public void onCancel() {
				heard.add("cancel");
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Builds the ad JSON: the APK URL, the package name, and one-element report lists for download
	 * start, download success, install start and install success.
	 */
	private String json(String apkPath, String packageName) {
		return "{\"url\":\"" + url(apkPath) + "\",\"package_name\":\"" + packageName + "\","
				+ "\"inst_downstart_url\":[\"" + url("/downstart") + "\"],"
				+ "\"inst_downsucc_url\":[\"" + url("/downsucc") + "\"],"
				+ "\"inst_installstart_url\":[\"" + url("/installstart") + "\"],"
				+ "\"inst_installsucc_url\":[\"" + url("/installsucc") + "\"]}";
	}

	/** Runs the started service as Android would; returns the url it was handed. */
	private String runStartedService() {
		// Pops the intent that startService queued. Nothing runs until startCommand, and the
		// download then continues on the service's own thread.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		return started.getStringExtra("url");
	}

	/**
	 * Polls every 50 ms for up to 200 rounds, about 10 seconds, because reports arrive from other
	 * threads.
	 */
	private void awaitAsked(String path) throws InterruptedException {
		for (int i = 0; i < 200 && !asked.contains(path); i++) {
			Thread.sleep(50);
		}
		assertTrue(path + " asked", asked.contains(path));
	}

	private void installed(String packageName) {
		// Idling the main looper delivers the broadcast to receivers registered on it.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickDialogButton(String idName) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The button's click handler also dismisses the dialog.
		dialog.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())).performClick();
	}

	@Test
	public void downloadsInstallsAndReportsEachStep() throws Exception {
		manager.startDownload(activity, json("/app.apk", "com.example.game"));
		assertEquals(url("/app.apk"), runStartedService());
		awaitAsked("/downstart");
		awaitAsked("/downsucc");
		awaitAsked("/installstart");
		// The ACTION_VIEW intent that the service started for the saved file.
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(APK, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

		// Only an install of the package named in the JSON should trigger the install-success
		// report.
		installed("com.example.game");
		awaitAsked("/installsucc");
	}

	@Test
	public void anotherPackageInstalledIsNotReported() throws Exception {
		manager.startDownload(activity, json("/app.apk", "com.example.game"));
		runStartedService();
		awaitAsked("/installstart");
		installed("com.example.other");
		// Gives a later request to wait for before checking that no install-success report was
		// made.
		manager.reportUrls(new JSONArray().put(url("/marker")));
		awaitAsked("/marker");
		assertFalse(asked.contains("/installsucc"));
	}

	@Test
	public void failedDownloadReportsTheErrorOnly() throws Exception {
		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		UpdateDownloader.getInstance(app).addListener("test", new UpdateDownloader.DownloadListener() {
			@Override
			public void onDownloadError(int errorCode, Intent i) {
				codes.add(errorCode);
			}

			@Override
			public void onDownloadFinished(Intent i) {
			}

			@Override
			public void onInstallStarted(Intent i) {
			}
		});
		// The server answers /gone.apk with 404, so the service passes 404 to onDownloadError and
		// never reports finish or install start.
		manager.startDownload(activity, json("/gone.apk", "com.example.game"));
		runStartedService();
		for (int i = 0; i < 200 && codes.isEmpty(); i++) {
			Thread.sleep(50);
		}
		// Exactly one error, carrying the HTTP status.
		assertEquals(List.of(404), codes);
		// The download-start report is still made; the success report is not.
		awaitAsked("/downstart");
		assertFalse(asked.contains("/downsucc"));
	}

	@Test
	public void plainUrlDownloadsAtOnceWithoutAlert() {
		// A string that is not a URL starts no service.
		manager.startDownloadOrNotify(activity, "not a url", false);
		assertNull(shadowOf(app).getNextStartedService());
		manager.startDownloadOrNotify(activity, url("/app.apk"), false);
		assertEquals(url("/app.apk"), runStartedService());
		// Without an alert the download starts at once, and the confirm listener hears cancel, not
		// confirm.
		assertEquals(List.of("cancel"), heard);
	}

	@Test
	public void alertAsksBeforeDownloading() throws Exception {
		adInfo.setParam("download_alert", "true");
		manager.startDownload(activity, json("/app.apk", "com.example.game"));
		TextView title = ShadowDialog.getLatestDialog().findViewById(
				app.getResources().getIdentifier("iflyad_diag_title", "id", app.getPackageName()));
		// The exact title text expected in the confirmation dialog.
		assertEquals("确认下载？", title.getText().toString());
		// Nothing is downloaded until the user answers.
		assertNull(shadowOf(app).getNextStartedService());
		clickDialogButton("iflyad_diag_confirm");
		assertEquals(url("/app.apk"), runStartedService());
		assertEquals(List.of("confirm"), heard);
		awaitAsked("/downstart");
	}

	@Test
	public void cancelledAlertDownloadsNothing() {
		adInfo.setParam("download_alert", "true");
		manager.startDownload(activity, json("/app.apk", "com.example.game"));
		clickDialogButton("iflyad_diag_cancel");
		assertEquals(List.of("cancel"), heard);
		assertNull(shadowOf(app).getNextStartedService());
		// The cancel click dismisses the dialog as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void plainUrlWithAlertDownloadsOnConfirm() {
		// With the alert flag, a plain URL also waits for the confirm click.
		manager.startDownloadOrNotify(activity, url("/app.apk"), true);
		clickDialogButton("iflyad_diag_confirm");
		assertEquals(url("/app.apk"), runStartedService());
	}
}
