/*
 * Stand-in for the Youmi ad SDK (an ad service, not rebuilt here): init only records the app's
 * id for the log.
 */
package net.youmi.android;

import android.content.Context;
import android.util.Log;

public class AdManager {
	public static void init(Context context, String appId, String appSecret, int requestInterval,
			boolean testMode) {
		Log.i("Youmi", "AdManager.init " + appId + " every " + requestInterval + "s");
	}
}
