/*
 * Stand-in for the 91 platform SDK's app settings (a sign-in and billing service, not rebuilt
 * here).
 */
package com.nd.commplatform.entry;

import android.content.Context;

public class NdAppInfo {
	private Context mCtx;
	private int mAppId;
	private String mAppKey;

	public void setCtx(Context ctx) {
		mCtx = ctx;
	}

	public void setAppId(int appId) {
		mAppId = appId;
	}

	public void setAppKey(String appKey) {
		mAppKey = appKey;
	}

	@Override
	public String toString() {
		return "app " + mAppId;
	}
}
