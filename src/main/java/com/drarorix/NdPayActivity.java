/*
 * Shows a portrait purchase screen for the game's price and runs the payment through
 * NdCommplatform. onCreate reads the price and callback URL from the app's manifest meta-data. The
 * pay button logs the user in if needed, builds an NdBuyInfo and hands it to ndUniPay. Login and
 * payment both finish in asynchronous callbacks, and the login callback starts the purchase
 * itself, so the click path buys directly only when the user is already logged in. A successful
 * payment returns RESULT_OK with the launching intent and closes the screen; the other button or
 * the back key just closes it.
 */
package com.drarorix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdBuyInfo;
import com.drarorix.cocos2d.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NdPayActivity extends Activity implements View.OnClickListener {

	private String TAG = "AlipayActivity";
	//mSubject: product name; mBody: pay description; mPrice: pay amount
	private Button mButtonPay, mButtonNotPay;
	private String mBody,mSubject;
	private Intent intent;
	private Bundle extras;
	private ProgressDialog progressDialog = null;
	/**
	 * Two-decimal text of the meta-data Price; it stays null only when the package lookup throws,
	 * and then the pay button does nothing.
	 */
	private String mPrice = null;
	private String mPayRecallUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		extras = intent.getExtras();
		try { 
			ApplicationInfo info = 
			this.getPackageManager().getApplicationInfo(this.getPackageName(), 
			PackageManager.GET_META_DATA); 
			Bundle bundle = info.metaData; 
			// getFloat gives 0.0 for an absent key, so mPrice becomes "0.00", which checkBuyInfo
			// later rejects as under 0.01; a Price of 6.5 shows as "6.50".
			mPrice =String.format("%.2f",bundle.getFloat("Price"));
			
			mPayRecallUrl =bundle.getString("PayRecallUrl");
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace(); 
		} 
		setContentView(R.layout.ndpaylayout);

		mButtonPay = findViewById(R.id.button_Pay);
		mButtonNotPay = findViewById(R.id.button_NotPay);
		mButtonPay.setOnClickListener(this);
		mButtonNotPay.setOnClickListener(this);
		TextView textView=findViewById(R.id.alipayTextGameName);
		textView.setText(Cocos2dxActivity.appName);
		mSubject = getResources().getString(R.string.TextSubject);
		// The product name sent to the platform is the app name followed by the TextSubject
		// string.
		mSubject = Cocos2dxActivity.appName + mSubject;
		TextView textViewprice = findViewById(R.id.alipayGamePrice);
		textViewprice.setText(mPrice);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Returns true only when already logged in; otherwise it starts the login and returns false,
	 * and that login calls goToBuyMenu itself on success, so the caller must not buy again.
	 */
	private boolean checkLogin(){
		if (NdCommplatform.getInstance().isLogined()){
			return true;
		}	
		else {
			showLogin();
			return false;
		}
	}
	
	private void showLogin(){
		showLoading();
		NdCommplatform.getInstance().ndLogin(this,new NdMiscCallbackListener.OnLoginProcessListener() {
		@Override
			 public void finishLoginProcess(int code) {
				hideLoading();
				String NdlogOrPay = null;
				  // Code 0 sends the channel report and goes straight to the purchase; -12 and
				  // every other code only show a toast, leaving the screen open for another tap.
				  if (code==0){
					  NdlogOrPay=getResources().getString(R.string.NdLoginSucess);
					  NdCommplatform.getInstance().ndSendChannel(NdPayActivity.this, null);
					  goToBuyMenu();
				  }else if (code==-12){
					  NdlogOrPay=getResources().getString(R.string.NdLoginFailed);
				  }else{
					  NdlogOrPay = getResources().getString(R.string.NdLoginError)+code;
				  }
				  Toast.makeText(NdPayActivity.this, NdlogOrPay, Toast.LENGTH_SHORT).show();
				}
		});
	}
	
	/**
	 * Each call makes a new non-cancelable dialog and overwrites progressDialog, so hideLoading
	 * reaches only the latest one.
	 */
	protected void showLoading() {
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setMessage("Loading");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}


	protected void hideLoading() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}
	
	/**
	 * Returns null after a toast when the price is missing, blank or under 0.01; otherwise one
	 * unit of fixed product id 10000 at the parsed price, with a serial from getOutTradeNo.
	 */
	private NdBuyInfo checkBuyInfo(){
		NdBuyInfo buyInfo = null;

		String serial = getOutTradeNo();
		String productId = "10000";
		String productName = mSubject;
		String priceStr = mPrice;
		String description = getResources().getString(R.string.NdTextBody);
		if (priceStr != null && !priceStr.trim().equals( "".trim())){
			double price  = Double.parseDouble(priceStr);
			if(price<0.01){
				Toast.makeText(NdPayActivity.this,"price Too Small",Toast.LENGTH_SHORT).show();
			}
			else
			{
				buyInfo = new NdBuyInfo();
				buyInfo.setSerial(serial);
				buyInfo.setProductId(productId);
				buyInfo.setProductName(productName);
				buyInfo.setProductPrice(price);
				buyInfo.setCount(1);
				buyInfo.setDesription(description);
			}
		}
		else
		{
			Toast.makeText(NdPayActivity.this,"Pricess Error",Toast.LENGTH_SHORT).show();
		}
		return buyInfo;
	}
	
	public String getAndroidId()
	{
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Builds the serial as time_lastPackageSegment_androidId; at 14:07:09 on 5 March with package
	 * com.drarorix it gives 0305140709_drarorix_ followed by the Android ID. The bounds check
	 * keeps the whole package name when its last dot is missing, first or last.
	 */
	String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);
		
		String game = this.getApplicationInfo().packageName;
		int Dotposition = game.lastIndexOf('.');
		if(Dotposition>0 && Dotposition < (game.length()-1))
			game = game.substring(Dotposition+1);
		
		String	strAndroidId = getAndroidId();
			 
		 Log.i(TAG, "====Pay OutTradeNo:" 
				 + key + "_" + game + "_" + strAndroidId);
		 return key+"_" + game + "_" + strAndroidId;
	}
	

	/**
	 * Does nothing when checkBuyInfo returns null. A nonzero return from ndUniPay shows the error
	 * toast at once; the listener reports the outcome later, and only code 0 sets RESULT_OK and
	 * closes the activity.
	 */
	void goToBuyMenu(){
		NdBuyInfo product = checkBuyInfo();
		if(product!=null){
			 int returnCode = NdCommplatform.getInstance().ndUniPay(product, 
					 this,new NdMiscCallbackListener.OnPayProcessListener() {
				@Override
				public void finishPayProcess(int arg0) {
					if(arg0==0){
						Toast.makeText(NdPayActivity.this, getResources().getString(R.string.NdPaySucess), Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK,intent);
						finish();
					}else if(arg0==-18003){
						Toast.makeText(NdPayActivity.this,getResources().getString(R.string.NdPayFailed), Toast.LENGTH_SHORT).show();
					}else if(arg0==-18004){
						Toast.makeText(NdPayActivity.this,getResources().getString(R.string.NdPayCancle), Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(NdPayActivity.this,getResources().getString(R.string.NdPayError), Toast.LENGTH_SHORT).show();
					}
				}
			});
			 if(returnCode!=0){
				  Toast.makeText(NdPayActivity.this,getResources().getString(R.string.NdPayError), Toast.LENGTH_SHORT).show();
			 }
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == mButtonPay)
		{
			// The null check stops a purchase when the meta-data could not be read.
			if(mPrice!=null && checkLogin()){
				goToBuyMenu();
			}
		}
		else if (v == mButtonNotPay)
		{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bKeyProcessed = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			finish();
			bKeyProcessed = true;
		}
		default:
			break;
		}

		return bKeyProcessed;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any loading dialog still showing as the activity goes away.
		hideLoading();
	}

	@Override
	protected void onResume() {
		// Portrait is requested again on resume whenever the current request differs, matching
		// onCreate.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}


}
