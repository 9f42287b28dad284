/*
 * Stand-in for the 91 platform SDK (a sign-in and billing service, not rebuilt here): a login
 * always succeeds (code 0) and holds until logout; a purchase is accepted (0) and answered unpaid
 * (-18003).
 */
package com.nd.commplatform;

import android.content.Context;
import android.util.Log;

import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdBuyInfo;

public class NdCommplatform {
	private static final String TAG = "NdCommplatform";
	private static NdCommplatform sInstance = new NdCommplatform();
	private boolean mLogined = false;

	public static NdCommplatform getInstance() {
		return sInstance;
	}

	public void initial(int flag, NdAppInfo appInfo) {
		Log.i(TAG, "initial " + appInfo);
	}

	public boolean isLogined() {
		return mLogined;
	}

	public void ndLogin(Context context, NdMiscCallbackListener.OnLoginProcessListener listener) {
		mLogined = true;
		Log.i(TAG, "ndLogin");
		listener.finishLoginProcess(0);
	}

	public void ndSendChannel(Context context, Object channel) {
		Log.i(TAG, "ndSendChannel");
	}

	public void ndLogout(int flag, Context context) {
		mLogined = false;
		Log.i(TAG, "ndLogout");
	}

	public int ndUniPay(NdBuyInfo buyInfo, Context context,
			NdMiscCallbackListener.OnPayProcessListener listener) {
		Log.i(TAG, "ndUniPay " + buyInfo);
		listener.finishPayProcess(-18003);
		return 0;
	}
}
