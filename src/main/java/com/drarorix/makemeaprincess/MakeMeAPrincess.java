/*
 * Game activity that builds the ad factory in onCreate and then starts two background checks, both
 * using the manifest metadata. The full-version check marks the factory as paid when the answer is
 * positive. The update check starts the download when an update is needed and finishes the
 * activity once the download is over. Pay screens return through onActivityResult, where RESULT_OK
 * also marks the factory paid and reports a true offer result to the engine. Lifecycle calls are
 * passed on to the factory, and onDestroy stops the checks and sends the exit notice.
 */
package com.drarorix.makemeaprincess;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.drarorix.ADFactory;
import com.drarorix.AlipayActivity;
import com.drarorix.FullVersionCheckThread;
import com.drarorix.NdPayActivity;
import com.drarorix.VersionCheckThread;
import com.drarorix.VersionManager;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's start: makes the ad factory that the game's calls use, starts the full-version and
 * update checks, and opens the pay screens.
 */
public class MakeMeAPrincess extends Cocos2dxActivity {
	private static final String TAG = "MakeMeAPrincess";
	private static final int REQUEST_PAY = 1;

	/**
	 * Created first in onCreate, before either check can call back into it.
	 */
	public ADFactory mADFactory;
	private FullVersionCheckThread mFullVersionCheck;
	private VersionCheckThread mVersionCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mADFactory = new ADFactory(this);

		ApplicationInfo ai = null;
		try {
			// On NameNotFoundException, ai stays null and both checks are still built with it.
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mFullVersionCheck = new FullVersionCheckThread(this, ai);
		mFullVersionCheck.setHandler(new FullVersionCheckThread.FullVersionCheckHandler() {
			public void isFullVersion(boolean fullVersion) {
				Log.i(TAG, "full version: " + fullVersion);
				if (fullVersion)
					mADFactory.PaySuccess();
			}
		});
		mFullVersionCheck.startCheck();

		mVersionCheck = new VersionCheckThread(this, ai);
		mVersionCheck.setHandler(new VersionManager.UpdateEventHandler() {
			public void onNeedUpdate() {
				mVersionCheck.startUpdate(new VersionCheckThread.VersionCheckUpdateHandler() {
					public void downloadOver() {
						// runOnUiThread makes finish run on the main thread, whichever thread
						// calls downloadOver.
						runOnUiThread(new Runnable() {
							public void run() {
								finish();
							}
						});
					}
				});
			}

			public void onHttpFailed() {
				Log.i(TAG, "update failed");
			}
		});
		mVersionCheck.startCheck();
	}

	@Override
	public void showAlipay() {
		startActivityForResult(new Intent(this, AlipayActivity.class), REQUEST_PAY);
	}

	@Override
	public void showNdpay() {
		startActivityForResult(new Intent(this, NdPayActivity.class), REQUEST_PAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK counts; a cancelled pay screen reports nothing here.
		if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
			mADFactory.PaySuccess();
			setOfferRes(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mADFactory.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mADFactory.onPause();
	}

	@Override
	protected void onDestroy() {
		// shutdown can hold the main thread for up to one second per running check thread before
		// the exit notice goes out on its own thread.
		mADFactory.onDestroy();
		mFullVersionCheck.shutdown();
		mVersionCheck.shutdown();
		mVersionCheck.notifyAppExit();
		super.onDestroy();
	}
}
