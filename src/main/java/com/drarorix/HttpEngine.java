/*
 * Fetches the body of an HTTP GET over HttpURLConnection, either as a UTF-8 string or streamed
 * into a file. Both paths go through copyBody, which accepts only a 200 response and copies the
 * stream in 8192-byte chunks. Failures are logged and returned as null or false rather than
 * thrown. A file download can be aborted from another thread through the shared mThreadStop flag,
 * which copyBody reads before writing each chunk.
 */
package com.drarorix;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpEngine {
	private static final String ANDROID_TAG = "HttpEngine";
	/**
	 * Set by other threads and read inside the download loop; volatile lets the loop see a set
	 * made elsewhere without locking. Nothing in this class clears it.
	 */
	public static volatile boolean mThreadStop = false;

	/*
	 * The body of a GET on url, or null on any failure.
	 */
	public static String getStringWith(String url) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The string path passes stoppable=false, so mThreadStop cannot cut it short.
		if (!copyBody(url, body, false)) {
			return null;
		}
		try {
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/*
	 * Streams the body of a GET on url into target; false on failure or when
	 * mThreadStop is set during the download.
	 */
	public static boolean getFileWith(String url, File target,
			VersionCheckThread.VersionCheckUpdateHandler handle) {
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				// The stream is closed in finally even when copyBody returns false, so a stopped
				// or failed download leaves whatever bytes were already written at target.
				return copyBody(url, out, true);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.i(ANDROID_TAG, "Failed to write " + target + ": " + e);
			return false;
		}
	}

	private static boolean copyBody(String url, OutputStream out, boolean stoppable) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode sends the request, and any status other than 200 counts as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i(ANDROID_TAG, url + ": HTTP " + connection.getResponseCode());
				return false;
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// The flag is checked after a read but before that chunk's write. For example,
				// with a 16384-byte body and the flag set after the first chunk, 8192 bytes reach
				// out and false is returned.
				if (stoppable && mThreadStop) {
					Log.i(ANDROID_TAG, url + ": stopped");
					return false;
				}
				out.write(buffer, 0, count);
			}
			return true;
		} catch (Exception e) {
			Log.i(ANDROID_TAG, url + ": " + e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
