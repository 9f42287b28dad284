/*
 * Runs the version check and the update download on background threads around one VersionManager,
 * and reports their outcomes through a Handler on the thread that built this object. startCheck
 * posts onNeedUpdate when the manager says an update is needed; the activity's listener answers
 * that by calling startUpdate, and a failed update posts onHttpFailed. shutdown waits briefly for
 * both threads, and notifyAppExit sends the exit notice on a separate thread.
 */
package com.drarorix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.util.Log;

public class VersionCheckThread {
	private String ANDROID_TAG = "VERSION_CHECK";
	private VersionManager mVersionManager;
	private Thread mThreadVersionCheck = null;
	private Thread mThreadUpdate = null;
	/**
	 * new Handler() needs a Looper on the constructing thread, and posted callbacks run on that
	 * thread, which is the main thread when an activity builds this.
	 */
	private Handler mHandler = new Handler();
	private VersionManager.UpdateEventHandler mUpdateHandler = null;

	public VersionCheckThread(Context context, ApplicationInfo ai) {
		mVersionManager = new VersionManager(context, ai);
		Log.i(ANDROID_TAG, "VersionCheckThread start");
	}

	synchronized public void setHandler(VersionManager.UpdateEventHandler handler) {
		mUpdateHandler = handler;
	}

	synchronized public void startCheck() {
		mThreadVersionCheck = new Thread(null, new Runnable() {
			public void run() {
				mVersionManager.checkVersion();
				if (mVersionManager.needUpdate()) {
					mHandler.post(new Runnable() {
						public void run() {
							// mUpdateHandler is read when the posted runnable runs, so a handler
							// set after startCheck still receives the result.
							if (mUpdateHandler != null)
								mUpdateHandler.onNeedUpdate();
						}
					});
				}
			}
		}, "version_check");
		mThreadVersionCheck.start();
	}

	synchronized public void startUpdate(final VersionCheckUpdateHandler handle) {
		mThreadUpdate = new Thread(null, new Runnable() {
			public void run() {
				if (!mVersionManager.performUpdate(handle)) {
					mHandler.post(new Runnable() {
						public void run() {
							if (mUpdateHandler != null)
								mUpdateHandler.onHttpFailed();
						}
					});
				}
			}
		}, "version_update");
		mThreadUpdate.start();
	}

	/**
	 * Not synchronized, so it can signal the manager while startUpdate's thread is still
	 * downloading.
	 */
	public void stopUpdate() {
		mVersionManager.stopUpdate();
	}

	public void notifyAppExit() {
		new Thread(null, new Runnable() {
			public void run() {
				mVersionManager.notifyAppExit();
			}
		}, "version_exit").start();
	}

	/**
	 * Waits at most one second per thread and returns even if a thread is still running. An
	 * interrupt during the first join skips the second one.
	 */
	synchronized public void shutdown() {
		try {
			if (mThreadVersionCheck != null)
				mThreadVersionCheck.join(1000);
			if (mThreadUpdate != null)
				mThreadUpdate.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public interface VersionCheckUpdateHandler {
		public void downloadOver();
	}
}
