/*
 * Asks a server in the background whether this install is a full version and reports the answer
 * through FullVersionCheckHandler. The constructor reads the request URL and signing key from
 * manifest meta-data. startCheck then builds a URL signed with an MD5 of the Android ID, package
 * segment and key. It fetches that URL on a worker thread, waits three seconds and posts the
 * callback to mHandler. Only a reply of 1 or 0 reaches the handler.
 */
package com.drarorix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FullVersionCheckThread {
	private Context mContent;
	private String mFVUrl = null;
	private String mFVPrivateKey = null;
	private String ANDROID_TAG = "FULL_VERSION";
	private Thread mThreadVersionCheck = null;
	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * this object. Callbacks run on that thread, and construction needs a thread with a Looper.
	 */
	private Handler mHandler = new Handler();
	private FullVersionCheckHandler mFullVersionHandler = null;

	public FullVersionCheckThread(Context content, ApplicationInfo ai) {
		mContent = content;
		// With a null ApplicationInfo, the URL and key both stay null.
		if (ai != null) {
			Bundle bundle = ai.metaData;
			mFVUrl = bundle.getString("FV_Url");
			mFVPrivateKey = bundle.getString("FV_PrivateKey");
		}
		Log.i(ANDROID_TAG, "FullVersionCheckThread start");
	}

	synchronized public void setHandler(FullVersionCheckHandler handler) {
		mFullVersionHandler = handler;
	}

	synchronized public void startCheck() {
		mThreadVersionCheck = new Thread(null, new Runnable() {
			public void run() {
				String strRet = HttpEngine.getStringWith(makeFullVersionCheck());
				Log.i(ANDROID_TAG, "==Result==:" + strRet);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i(ANDROID_TAG, "==Have Sleep 3000==");
				if (strRet != null) {
					// The match ignores case, but any reply other than "1" or "0", including null,
					// produces no callback.
					if (strRet.equalsIgnoreCase("1")) {
						mHandler.post(new Runnable() {
							public void run() {
								notifyFullVersion(true);
							}
						});
					} else if (strRet.equalsIgnoreCase("0")) {
						mHandler.post(new Runnable() {
							public void run() {
								notifyFullVersion(false);
							}
						});
					}
				}
			}
		}, "version_check");
		mThreadVersionCheck.start();
	}

	public String getAndroidId() {
		return Settings.Secure.getString(mContent.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Hex-encodes the MD5 digest and pads single-digit bytes with a zero, so 16 bytes give 32
	 * characters. For example, byte 0x0A becomes "0a" and then "0A" after upper-casing.
	 */
	public String getMD5(String val) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(val.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return md5StrBuff.toString().toUpperCase();
	}

	/**
	 * The signed text is the Android ID, then the last package segment, then the key, with no
	 * separators, so the server must hash the same concatenation. FV_Url is used as a format
	 * string with the query appended directly. It therefore has to end where a parameter can
	 * begin, such as with '?', and any '%' in it is read as a format specifier.
	 */
	public String makeFullVersionCheck() {
		String androidId = getAndroidId();

		String Game = mContent.getApplicationInfo().packageName;
		int i = Game.lastIndexOf('.');
		if (i > 0 && i < Game.length() - 1) {
			Game = Game.substring(i + 1);
		}
		String key = mFVPrivateKey;
		Log.i(ANDROID_TAG, "need Sign:" + androidId + Game);

		String strSign = getMD5(androidId + Game + key);

		String strFormat = mFVUrl;
		strFormat += "mac=%s&game=%s&sign=%s";

		return String.format(strFormat, androidId, Game, strSign);
	}

	/**
	 * Waits at most one second for the worker started by the latest startCheck. A callback that is
	 * already posted may still run afterwards.
	 */
	synchronized public void shutdown() {
		try {
			if (mThreadVersionCheck != null)
				mThreadVersionCheck.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	synchronized private void notifyFullVersion(boolean fullVersion) {
		if (mFullVersionHandler != null) {
			mFullVersionHandler.isFullVersion(fullVersion);
		}
	}

	public interface FullVersionCheckHandler {
		abstract public void isFullVersion(boolean fullVersion);
	}
}
