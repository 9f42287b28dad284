/*
 * Stand-in for the UUCun ad SDK (an ad service, not rebuilt here): the points balance lives in
 * SharedPreferences and starts at 0; the offer wall only logs.
 */
package com.uucun.adsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UUAppConnect {
	static final String PREFS = "uucun_points";
	static final String POINTS = "points";
	static final String UNIT = "points";
	private final SharedPreferences mPrefs;

	private UUAppConnect(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static UUAppConnect getInstance(Context context) {
		return new UUAppConnect(context);
	}

	public void initSdk() {
		Log.i("UUCun", "initSdk");
	}

	public void exitSdk() {
		Log.i("UUCun", "exitSdk");
	}

	public void showOffers() {
		Log.i("UUCun", "offer wall");
	}

	public void getPoints(UpdatePointListener listener) {
		listener.onSuccess(UNIT, mPrefs.getInt(POINTS, 0));
	}

	public void spendPoints(int points, UpdatePointListener listener) {
		int balance = mPrefs.getInt(POINTS, 0);
		if (balance < points) {
			listener.onError("balance " + balance + " is below " + points);
			return;
		}
		mPrefs.edit().putInt(POINTS, balance - points).commit();
		listener.onSuccess(UNIT, balance - points);
	}
}
