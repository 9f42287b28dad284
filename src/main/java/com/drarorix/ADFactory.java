/*
 * Keeps at most one ad view for each ad type and creates it on first request. Show, hide, offer,
 * lifecycle and payment calls go to every view created so far. Only showAD and showOffer create
 * views, so the other calls reach only views those two have made, and they do nothing while the
 * map is empty.
 */
package com.drarorix;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ADFactory {
	Cocos2dxActivity mGameActivity;
	/**
	 * Raw map from the boxed ad type int to its IFAdView. Entries are added but never removed, so
	 * a view stays in the map after onDestroy.
	 */
	Map mAdViews;

	public ADFactory(Cocos2dxActivity gameActivity) {
		mGameActivity = gameActivity;
		mAdViews = new HashMap();
	}

	/**
	 * Adds a view only when the type has none yet, so repeated calls reuse the first instance.
	 * WOOBOO and any unlisted value leave adView null and store nothing.
	 */
	protected void CreateAdView(int adType) {
		if (false == mAdViews.containsKey(adType)) {
			IFAdView adView = null;
			switch (adType) {
			case ADType.ND:
				adView = new NdView(mGameActivity);
				break;
			case ADType.UUCUN:
				adView = new UUCunView(mGameActivity);
				break;
			case ADType.YOUMI:
				adView = new YoumiView(mGameActivity);
				break;
			}
			if (adView != null) {
				mAdViews.put(adType, adView);
			}
		}
	}

	/**
	 * Shows on every stored view, not only the one for adType, in HashMap iteration order, which
	 * is unspecified.
	 */
	public void showAD(int gravity, int adType) {
		CreateAdView(adType);
		for (Object key : mAdViews.keySet()) {
			IFAdView currView = (IFAdView) mAdViews.get(key);
			currView.showAD(gravity);
		}
	}

	public void hideAD() {
		for (Object key : mAdViews.keySet()) {
			IFAdView currView = (IFAdView) mAdViews.get(key);
			currView.hideAD();
		}
	}

	public void showOffer(String commonString, int needPoint, int returnPoint, int showType,
			int adType) {
		CreateAdView(adType);
		for (Object key : mAdViews.keySet()) {
			IFAdView currView = (IFAdView) mAdViews.get(key);
			currView.showOffer(commonString, needPoint, returnPoint, showType);
		}
	}

	public void onResume() {
		for (Object key : mAdViews.keySet()) {
			IFAdView adView = (IFAdView) mAdViews.get(key);
			adView.onResume();
		}
	}

	public void onPause() {
		for (Object key : mAdViews.keySet()) {
			IFAdView adView = (IFAdView) mAdViews.get(key);
			adView.onPause();
		}
	}

	public void onDestroy() {
		for (Object key : mAdViews.keySet()) {
			IFAdView adView = (IFAdView) mAdViews.get(key);
			adView.onDestroy();
		}
	}

	public void PaySuccess() {
		for (Object key : mAdViews.keySet()) {
			IFAdView adView = (IFAdView) mAdViews.get(key);
			adView.PaySuccess();
		}
	}
}
