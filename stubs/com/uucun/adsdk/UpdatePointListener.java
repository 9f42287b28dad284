/*
 * Stand-in for the UUCun ad SDK's points callback (an ad service, not rebuilt here).
 */
package com.uucun.adsdk;

public interface UpdatePointListener {
	void onSuccess(String unit, int total);

	void onError(String msg);
}
