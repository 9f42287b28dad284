/*
 * Runs an in-game purchase offer on top of the Cocos2d-x activity using NdCommplatform, which the
 * constructor initializes with an app id and key from manifest meta-data. showOffer builds a
 * dialog whose buttons, chosen by showType, pay with points through NdOfferButtonListener, open
 * the separate pay screen via showNdpay, or log out and rebuild the same offer. The last offer
 * arguments, mShowOffer and mPaySuccess are shared with the lifecycle methods, so the dialog is
 * dropped on pause and rebuilt on resume until a payment succeeds. Offer outcomes reach the game
 * through Cocos2dxActivity.setOfferRes.
 */
package com.drarorix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdBuyInfo;
import com.drarorix.cocos2d.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NdView implements IFAdView {
	Cocos2dxActivity mGameActivity = null;
	NdView(Cocos2dxActivity gameactivity){
		mGameActivity = gameactivity;
		
		//read app key and id
		try { 
			ApplicationInfo info = 
				mGameActivity.getPackageManager().getApplicationInfo(mGameActivity.getPackageName(), 
				PackageManager.GET_META_DATA); 
			Bundle bundle = info.metaData; 
			// getInt gives 0 for an absent key, and an id of 0 makes every points purchase stop in
			// checkBuyInfo.
			appID_91Bean = bundle.getInt("91appID");
			appKEY_91Bean =bundle.getString("91appKEY");
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace(); 
		} 
		
		NdAppInfo mNdAppInfo = new NdAppInfo();
		mNdAppInfo.setCtx(mGameActivity);
	    mNdAppInfo.setAppId(appID_91Bean);
	    mNdAppInfo.setAppKey(appKEY_91Bean);
	    // Initialization happens in the constructor, before any login or payment call made from
	    // this class.
	    NdCommplatform.getInstance().initial(0, mNdAppInfo);
	    
	}
	
	AlertDialog mOfferDialog = null;
	/**
	 * Set only by PaySuccess and never cleared here; once true, onResume stops rebuilding the
	 * offer.
	 */
	boolean mPaySuccess = false;
	/**
	 * True while an offer is meant to be on screen; onPause and onResume use it to drop and
	 * rebuild the dialog, and the cancel listener and the points button clear it.
	 */
	boolean mShowOffer = false;
	
	@Override
	public void showAD(int gravity) {

	}

	@Override
	public void hideAD() {

	}
	
	boolean mbInitOffer = false;
	/**
	 * Arguments of the most recent offer, kept so logout, a failed login and onResume can rebuild
	 * the identical dialog.
	 */
	String mLastOffer_commonString;
	int mLastOffer_needPoint, mLastOffer_returnPoint, mLastOffer_showType;
	@Override
	public void showOffer(String commonString, int needPoint, int returnPoint, int showType) {
		mShowOffer = true;
		if(!mbInitOffer){
			
			mbInitOffer =true;
		}
		mLastOffer_commonString = commonString;
		mLastOffer_needPoint = needPoint;
		mLastOffer_returnPoint = returnPoint;
		mLastOffer_showType = showType;
		// Points count in hundredths: needPoint 600 with returnPoint 100 gives 5.00 in the
		// message.
		float realNeedMoney = (needPoint - returnPoint) / 100.0f;
		AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
		// Type 0 offers points payment and logout, type 1 only the full-version pay screen and
		// logout, type 2 both payment buttons and logout.
		if (showType == 0){
			builder.setTitle(commonString);
			builder.setMessage((String)mGameActivity.getResources().getText(R.string.NdTextNeedUse)
					+ "\t"
					+ String.format("%.2f",realNeedMoney));
			builder.setNeutralButton(mGameActivity.getResources().getText(R.string.NdTextUsePoint), 
					new NdOfferButtonListener(needPoint,returnPoint));
			builder.setNegativeButton(mGameActivity.getResources().getText(R.string.NdLogOut),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clicking an AlertDialog button dismisses it, so after logging out
							// the offer is rebuilt from the stored arguments to keep it on screen.
							NdCommplatform.getInstance().ndLogout(1, mGameActivity);
			        		Toast.makeText(mGameActivity, 
			        				mGameActivity.getResources().getText(R.string.NdLogOutSucess),
			        				Toast.LENGTH_SHORT).show();
			        		showOffer(mLastOffer_commonString, mLastOffer_needPoint, 
			        				mLastOffer_returnPoint, mLastOffer_showType);
						}
					});
		}else if (showType == 1){

			// This variant shows fixed texts and ignores commonString and the point amounts.
			builder.setTitle(R.string.TextOnlyPayTitle);
			builder.setMessage(R.string.TextOnlyPayMsg);
			
			builder.setPositiveButton(mGameActivity.getResources().getText(R.string.TextPayToFullVersion), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mGameActivity.showNdpay();
						}
					});
			
			builder.setNegativeButton(mGameActivity.getResources().getText(R.string.NdLogOut),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NdCommplatform.getInstance().ndLogout(1, mGameActivity);
			        		Toast.makeText(mGameActivity, 
			        					mGameActivity.getResources().getText(R.string.NdLogOutSucess),
			        					Toast.LENGTH_SHORT).show();
			        		showOffer(mLastOffer_commonString, mLastOffer_needPoint, 
			        				mLastOffer_returnPoint, mLastOffer_showType);
						}
			});
		}
		else if (showType == 2){
			builder.setTitle(commonString);
			builder.setMessage((String)mGameActivity.getResources().getText(R.string.NdTextNeedUse)
					+ "\t"
					+ String.format("%.2f",realNeedMoney));
			
			builder.setPositiveButton(mGameActivity.getResources().getText(R.string.TextPayToFullVersion), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mGameActivity.showNdpay();
						}
					});
			builder.setNeutralButton(mGameActivity.getResources().getText(R.string.NdTextUsePoint), 
					new NdOfferButtonListener(needPoint,returnPoint));
			builder.setNegativeButton(mGameActivity.getResources().getText(R.string.NdLogOut),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NdCommplatform.getInstance().ndLogout(1, mGameActivity);
			        		Toast.makeText(mGameActivity, 
			        				mGameActivity.getResources().getText(R.string.NdLogOutSucess),
			        				Toast.LENGTH_SHORT).show();
			        		showOffer(mLastOffer_commonString, mLastOffer_needPoint, 
			        				mLastOffer_returnPoint, mLastOffer_showType);
						}
					});
			
		}

		mOfferDialog = builder.create();
		// Only a cancel, such as the back key, reports a declined offer and clears mShowOffer; the
		// dismiss calls in onPause and PaySuccess do not fire this listener.
		mOfferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Cocos2dxActivity.setOfferRes(false);
				mShowOffer = false;
			}
		});
		mOfferDialog.show();
	}

	/**
	 * Handles the points button: logs in if needed, builds a one-unit NdBuyInfo at the offer's
	 * price and reports the platform result to the game through a message box. Each showOffer call
	 * creates a new listener, so the amounts always match the dialog it belongs to.
	 */
	public class NdOfferButtonListener implements DialogInterface.OnClickListener{
		ProgressDialog progressDialog;
		int mNeedPoint,mReturnPoint;
		float mRealNeedMoney;
		NdOfferButtonListener(int needpoint,int returnPoint){
			mNeedPoint = needpoint;
			mReturnPoint = returnPoint;
			// Same hundredths conversion as showOffer, so 250 minus 50 gives 2.0.
			mRealNeedMoney = (needpoint - returnPoint) / 100.0f;
		}
		private NdBuyInfo checkBuyInfo(){
			NdBuyInfo buyInfo = null;

			String serial = getOutTradeNo();
			String productId = "1";
			String productName = mLastOffer_commonString;
			String priceStr = String.format("%.2f",mRealNeedMoney);
			String description = "";
			// An app id of 0, the default left when the constructor could not read one, stops the
			// order here.
			if(appID_91Bean == 0){
				Toast.makeText(mGameActivity,"appID error",Toast.LENGTH_SHORT).show();
				return buyInfo;
			}
			
			// The formatted price is never null; amounts that round below 0.01 are rejected, so
			// 100 needed with 100 returned gives 0.00 and only a toast.
			if (priceStr != null && !priceStr.trim().equals( "".trim())){
				double price  = Double.parseDouble(priceStr);
				if(price<0.01){
					Toast.makeText(mGameActivity,"price Too Small",Toast.LENGTH_SHORT).show();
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
				Toast.makeText(mGameActivity,"Pricess Error",Toast.LENGTH_SHORT).show();
			}
			return buyInfo;
		}
		
		public String getAndroidId()
		{
			return Settings.Secure.getString(mGameActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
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
			NdCommplatform.getInstance().ndLogin(mGameActivity,new NdMiscCallbackListener.OnLoginProcessListener() {
			@Override
				 public void finishLoginProcess(int code) {
					hideLoading();
					String NdlogOrPay = null;
					  if (code==0){
						  NdlogOrPay=mGameActivity.getResources().getString(R.string.NdLoginSucess);
						  NdCommplatform.getInstance().ndSendChannel(mGameActivity, null);
						  goToBuyMenu();
					  }else if (code==-12){
						  NdlogOrPay=mGameActivity.getResources().getString(R.string.NdLoginFailed);
					  }else{
						  NdlogOrPay = mGameActivity.getResources().getString(R.string.NdLoginError)+code;
					  }
					  
					  // A failed login rebuilds the offer, because the button click that led here
					  // already closed it; a successful login goes on to goToBuyMenu instead.
					  if( code != 0)
					  {
						  showOffer(mLastOffer_commonString, mLastOffer_needPoint, 
				        				mLastOffer_returnPoint, mLastOffer_showType);
					  }
					  
					  Toast.makeText(mGameActivity, NdlogOrPay, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		protected void showLoading() {
	    	progressDialog = new ProgressDialog(mGameActivity);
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
		 * Same serial scheme as the pay screen: MMddHHmmss time, last package segment and Android
		 * ID, joined by underscores.
		 */
		String getOutTradeNo() {
			SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
			Date date = new Date();
			String key = format.format(date);
			
			String game = mGameActivity.getApplicationInfo().packageName;
			int Dotposition = game.lastIndexOf('.');
			if(Dotposition>0 && Dotposition < (game.length()-1))
				game = game.substring(Dotposition+1);
			
			String	strAndroidId = getAndroidId();
				 
			 Log.i("NdView", "====Pay OutTradeNo:" 
					 + key + "_" + game + "_" + strAndroidId);
			 return key+"_" + game + "_" + strAndroidId;
		}
		

		void goToBuyMenu(){
			NdBuyInfo product = checkBuyInfo();
			if(product!=null){
				 // The outcome comes only from the listener's code: 0 leads to a paid box whose OK
				 // or cancel reports true to the game, any other code to a failed box that reports
				 // false.
				 NdCommplatform.getInstance().ndUniPay(product, 
						 mGameActivity,new NdMiscCallbackListener.OnPayProcessListener() {
					@Override
					public void finishPayProcess(int arg0) {
						if(arg0==0){
							Toast.makeText(mGameActivity, mGameActivity.getResources().getString(R.string.NdPaySucess), Toast.LENGTH_SHORT).show();
							DialogInterface.OnClickListener listerner  = new DialogInterface.OnClickListener(){
			        			public void onClick(DialogInterface dialog, int which){
			        			  Cocos2dxActivity.setOfferRes(true);
			        			}
			        		};
			        		
			        		DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener(){
			        			public void onCancel(DialogInterface dialog){
			        			  Cocos2dxActivity.setOfferRes(true);
			        			}
			        		};
			        		showMessageBox((String)mGameActivity.getResources().getText(R.string.NdTextPaidSuccess), 
		        							"",listerner,oncancel);
			        		
							
						}else{
							
							
							DialogInterface.OnClickListener listerner  = new DialogInterface.OnClickListener(){
		        			public void onClick(DialogInterface dialog, int which){
		        			  Cocos2dxActivity.setOfferRes(false);
		        			}
		        		};
		        		
		        		DialogInterface.OnCancelListener oncancel = new DialogInterface.OnCancelListener(){
		        			public void onCancel(DialogInterface dialog){
		        			  Cocos2dxActivity.setOfferRes(false);
		        			}
		        		};
		        		showMessageBox((String)mGameActivity.getResources().getText(R.string.NdTextPaidFailed), 
	        							"",listerner,oncancel);
							
						}
					}
					});
			}
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cleared first so onResume does not rebuild the offer while login or payment screens
			// are in front.
			mShowOffer = false;
			// When the user is not yet logged in, checkLogin starts the login, and its callback
			// either continues the purchase or rebuilds the offer.
			if(checkLogin()){
				goToBuyMenu();
				dialog.dismiss();
			}
			
		}
		
		private void showMessageBox(String title, String msg, DialogInterface.OnClickListener listerner, DialogInterface.OnCancelListener cancelListener){
	        Cocos2dxActivity context = mGameActivity;
	        Resources resources = context.getResources();
	        
            // When the box can't be built or shown, the game still hears its result.
            try {
            	new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setNegativeButton(resources.getText(R.string.TextOK), listerner)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
            } catch (Exception e) {
            	// Passing null as the dialog works here because both cancel listeners given to
            	// this method ignore their argument.
            	cancelListener.onCancel(null);
            }
		}
	}

	/**
	 * Instance initializers run before the constructor body, so these defaults do not overwrite
	 * the meta-data values even though they are declared lower down.
	 */
	private int appID_91Bean =0;
	private String appKEY_91Bean =null;
	
	@Override
	public void onResume() {
		// Rebuilds the offer that onPause dismissed, unless a payment has already been reported.
		if(mShowOffer && (!mPaySuccess))
		{
			showOffer(mLastOffer_commonString, mLastOffer_needPoint, 
					mLastOffer_returnPoint, mLastOffer_showType);
		}
	}

	@Override
	public void onPause() {
		// dismiss does not fire the cancel listener, so mShowOffer stays true and onResume can
		// restore the dialog.
		if(mShowOffer && (mOfferDialog != null)){
			mOfferDialog.dismiss();
			mOfferDialog = null;
		}
		
	}

	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public void PaySuccess(){
		// mShowOffer is left as it is, but mPaySuccess already keeps onResume from showing the
		// offer again.
		mPaySuccess = true;
		if(mOfferDialog != null){
			mOfferDialog.dismiss();
			mOfferDialog = null;
		}
	}

}
