/*
 * The calls an ad view answers: banner show and hide, priced offers, activity lifecycle and a paid
 * notice.
 */
package com.drarorix;

public interface IFAdView {
	public void showAD(int gravity);

	public void hideAD();

	public void showOffer(String commonString, int needPoint, int returnPoint, int showType);

	public void onResume();

	public void onPause();

	public void onDestroy();

	public void PaySuccess();
}
