/*
 * Stand-in for the Youmi offer wall (an ad service, not rebuilt here): it logs what it is asked.
 */
package net.youmi.android.appoffers;

import android.content.Context;
import android.util.Log;

public class YoumiOffersManager {
	public static void init(Context context, String appId, String appSecret) {
		Log.i("Youmi", "YoumiOffersManager.init " + appId);
	}

	public static void showOffers(Context context, int type) {
		Log.i("Youmi", "offer wall " + type);
	}
}
