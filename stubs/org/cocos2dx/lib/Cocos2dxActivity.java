/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * It keeps only what the Java side calls: the app name, the layout where the GL view would be,
 * the offer result that the engine hands to the C++ game (logged here), and the two pay screens
 * that the game's activity opens.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	public static String appName;
	public FrameLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		mLayout = new FrameLayout(this);
		setContentView(mLayout);
	}

	public static void setOfferRes(boolean success) {
		Log.i("Cocos2dxActivity", "setOfferRes(" + success + ")");
	}

	public abstract void showAlipay();

	public abstract void showNdpay();
}
