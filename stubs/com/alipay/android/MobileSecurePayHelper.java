/*
 * Stand-in for the Alipay secure-pay SDK's service check (a billing service, not rebuilt here):
 * true when the secure-pay service app is installed, else a dialog asking to install it.
 */
package com.alipay.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class MobileSecurePayHelper {
	static final String SERVICE_PACKAGE = "com.alipay.android.app";
	private Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	public boolean detectMobile_sp() {
		try {
			mContext.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			BaseHelper.showDialog((Activity) mContext, "Alipay",
					"Please install the Alipay secure-pay service first.",
					android.R.drawable.ic_dialog_info);
			return false;
		}
	}
}
