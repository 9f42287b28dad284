/*
 * Stand-in for the Youmi points account (an ad service, not rebuilt here): the balance lives in
 * SharedPreferences and starts at 0.
 */
package net.youmi.android.appoffers;

import android.content.Context;
import android.content.SharedPreferences;

public class YoumiPointsManager {
	static final String PREFS = "youmi_points";
	static final String POINTS = "points";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static int queryPoints(Context context) {
		return prefs(context).getInt(POINTS, 0);
	}

	public static boolean spendPoints(Context context, int points) {
		int balance = queryPoints(context);
		if (balance < points)
			return false;
		return prefs(context).edit().putInt(POINTS, balance - points).commit();
	}
}
