/*
 * Stand-in for the Alipay secure-pay SDK's payer (a billing service, not rebuilt here): every
 * order is answered unpaid, as the service answers an order that the user leaves.
 */
package com.alipay.android;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	public boolean pay(String info, Handler handler, int what, Activity activity) {
		BaseHelper.log("MobileSecurePayer", "pay " + info);
		handler.obtainMessage(what, "resultStatus={6001};memo={not paid};result={}").sendToTarget();
		return true;
	}
}
