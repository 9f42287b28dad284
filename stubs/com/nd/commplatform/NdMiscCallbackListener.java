/*
 * Stand-in for the 91 platform SDK's callbacks (a sign-in and billing service, not rebuilt here).
 */
package com.nd.commplatform;

public class NdMiscCallbackListener {
	public interface OnLoginProcessListener {
		void finishLoginProcess(int code);
	}

	public interface OnPayProcessListener {
		void finishPayProcess(int code);
	}
}
