/*
 * Checks BitmapLoader against a local HTTP server. A served 7 by 5 PNG must arrive at onLoaded
 * with those sizes. A request for an unserved path must reach onFailed with the message network
 * error!.
 */
package com.iflytek.voiceads.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
	private HttpServer server;
	/**
	 * Either callback counts it down once. JUnit makes a new test instance per test, so each test
	 * has its own latch.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private Bitmap loaded;
	private Exception failure;

	private void load(String path) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 picks a free port, which is read back to build the URL. Only /image.png has a
		// handler, so other paths get the server's 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/image.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		new BitmapLoader("http://127.0.0.1:" + server.getAddress().getPort() + path,
				new BitmapLoader.BitmapCallback() {
					@Override
					public void onLoaded(Bitmap bmp) {
						loaded = bmp;
						done.countDown();
					}

					@Override
					public void onFailed(Exception e) {
						failure = e;
						done.countDown();
					}
				}).startLoading();
		// Fails the test if neither callback arrives within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	@After
	public void stopServer() {
		// Runs after each test so the port is released.
		server.stop(0);
	}

	@Test
	public void loadsTheImage() throws Exception {
		load("/image.png");
		assertEquals(7, loaded.getWidth());
		assertEquals(5, loaded.getHeight());
	}

	@Test
	public void failsOnAnErrorStatus() throws Exception {
		load("/missing.png");
		assertEquals("network error!", failure.getMessage());
	}
}
