/*
 * Downloads an image over HTTP on a thread of its own and hands the result to a BitmapCallback.
 * startLoading starts the thread, and run calls downloadBitmap. downloadBitmap sends a GET
 * request, decodes the body through SkippingInputStream and calls the listener with the bitmap or
 * a failure. Callbacks run on this loader thread, not on the UI thread.
 */
package com.iflytek.voiceads.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.iflytek.voiceads.utils.AdLog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BitmapLoader extends Thread{
	
	/**
	 * onLoaded can receive null when BitmapFactory cannot decode the body. onFailed gets a new
	 * Exception that only names the kind of failure; the underlying cause is only logged.
	 */
	public interface BitmapCallback{
		void onLoaded(Bitmap bmp);
		void onFailed(Exception e);
	}
	
	private String url;
	private BitmapCallback listener = null;
	
	public BitmapLoader(String url, BitmapCallback listener){
		this.url = url;
		this.listener = listener;
	}

	private void downloadBitmap() {	
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// Both timeouts are in milliseconds: 15 * 1000 = 15000. A stalled connect, or a read that
		// waits 15 s for data, ends as an IOException in the catch below.
		HttpConnectionParams.setConnectionTimeout(params, 15 * 1000);
		HttpConnectionParams.setSoTimeout(params, 15 * 1000);
		final HttpGet getRequest = new HttpGet(url);
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, such as 404, is reported as a network failure and the
			// body is never read.
			if (statusCode != HttpStatus.SC_OK) {
				AdLog.info("Ad_Android_SDK","Error " + statusCode
						+ " while retrieving bitmap from " + url);
				listener.onFailed(new Exception("network error!"));
				return;
			}
			final HttpEntity entity = response.getEntity();
			// A 200 response without an entity calls neither onLoaded nor onFailed.
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					final SkippingInputStream sis = new SkippingInputStream(inputStream);
					Looper.prepare();
					Bitmap bitmap = BitmapFactory.decodeStream(sis);
					listener.onLoaded(bitmap);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}
		} catch (IOException e) {
			getRequest.abort();
			AdLog.error("Ad_Android_SDK","I/O error while retrieving bitmap from " + url, e);
			listener.onFailed(new Exception("I/O error!"));
		} catch (IllegalStateException e) {
			getRequest.abort();
			AdLog.info("Ad_Android_SDK","Incorrect URL: " + url);
			listener.onFailed(new Exception("Incorrect URL!"));
		} catch (Exception e) {
			getRequest.abort();
			AdLog.error("Ad_Android_SDK","Error while retrieving bitmap from " + url, e);
			listener.onFailed(new Exception("network error!"));
		} finally {
			// This runs on every path, including the early return for a non-200 status, so the
			// client's connections are always released.
			client.getConnectionManager().shutdown();
		}
	}
	
	public void startLoading(){
		start();
	}
	
	@Override
	public void run() {
		downloadBitmap();
	}
	
	/**
	 * Makes skip(n) cover n bytes unless the stream ends, even when the wrapped stream's skip
	 * returns 0 early.
	 */
	static class SkippingInputStream extends FilterInputStream {

        public SkippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // Example with n = 10: in.skip returns 4, then returns 0, so one byte is read and
            // counted, giving 5; skipping then resumes for the other 5. A read of -1 means end of
            // stream, and the shorter total is returned.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

}
