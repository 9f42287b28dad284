/*
 * Shows a Youmi banner ad inside the game activity's layout and runs a points-or-payment offer
 * dialog on top of the game. The constructor reads the Youmi ID and password from the app's
 * manifest meta-data. showAD creates the ad view once and places it by a gravity code, and hideAD
 * detaches it. showOffer saves its arguments and builds a dialog whose buttons depend on showType.
 * The button listener spends points and reports the outcome through Cocos2dxActivity.setOfferRes.
 * mShowOffer and mPaySuccess, set by showOffer, the listeners and PaySuccess, decide whether
 * onResume rebuilds the offer after onPause dismissed it.
 */
package com.drarorix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.drarorix.cocos2d.R;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;
import net.youmi.android.appoffers.YoumiOffersManager;
import net.youmi.android.appoffers.YoumiPointsManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class YoumiView implements IFAdView
{
	/**
	 * Created lazily by the first showAD and reused after that; stays null until then, which is
	 * why hideAD checks for null.
	 */
	View mYoumiAdView=null;

	Cocos2dxActivity mGameActivity =null;

	/**
	 * Both stay null if the package lookup throws NameNotFoundException.
	 */
	String mYoumiID;
	String mYoumiPW;

	AlertDialog mOfferDialog = null;

	/**
	 * Set only by PaySuccess and never cleared here, so once true, onResume stops rebuilding the
	 * offer.
	 */
	boolean mPaySuccess = false;
	/**
	 * True while an offer is pending; cleared by cancelling the offer dialog or by pressing its
	 * use-points button.
	 */
	boolean mShowOffer = false;
	YoumiView(Cocos2dxActivity gactivity)
	{
		mGameActivity=gactivity;

		try {
		    // GET_META_DATA is required, otherwise metaData comes back without the manifest
		    // entries.
		    ApplicationInfo ai = mGameActivity.getPackageManager().getApplicationInfo(mGameActivity.getPackageName(), PackageManager.GET_META_DATA);
		    Bundle bundle = ai.metaData;
		    mYoumiID = bundle.getString("Youmi_ID");
		    mYoumiPW = bundle.getString("Youmi_PW");  
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
	}
	
	@Override
	public void showAD(int gravity)
	{
		Log.w("AD_SHOW", String.format(" gravity %d ", gravity));
		// Detaches the banner first, so it is placed again below with the new layout params.
		hideAD();
		if(mYoumiAdView == null)
		{
			//广告条接口调用
			AdManager.init(mGameActivity, mYoumiID, mYoumiPW, 30, false);
			Log.w("YOUMI_INIT", String.format("AdManager.init(%s, %s, 30, false)", mYoumiID, mYoumiID));
			// AdManager.init and the view creation run only on the first call; later calls reuse
			// the same AdView.
			mYoumiAdView = new AdView(mGameActivity);
		}

		// A code the switch doesn't list, such as 3 or 12, leaves these params at their default
		// gravity. For example, 6 = 2|4 gives BOTTOM|CENTER_HORIZONTAL.
		FrameLayout.LayoutParams bannerlayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// gravity codes are bit flags: 1 top, 2 bottom, 4 center, 8 left, 16 right
		switch(gravity)
		{
		case 1:
			bannerlayoutParams.gravity=Gravity.TOP;
			break;
		case 2:
			bannerlayoutParams.gravity=Gravity.BOTTOM;
			break;
		case 4:
			bannerlayoutParams.gravity=Gravity.CENTER;
			break;
		case 5:
			bannerlayoutParams.gravity=Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			break;
		case 6:
			bannerlayoutParams.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			break;
		case 8:
			bannerlayoutParams.gravity=Gravity.LEFT;
			break;
		case 9:
			bannerlayoutParams.gravity=Gravity.TOP|Gravity.LEFT;
			break;
		case 10:
			bannerlayoutParams.gravity=Gravity.BOTTOM|Gravity.LEFT;
			break;
		case 16:
			bannerlayoutParams.gravity=Gravity.RIGHT;
			break;
		case 17:
			bannerlayoutParams.gravity=Gravity.TOP|Gravity.RIGHT;
			break;
		case 18:
			bannerlayoutParams.gravity=Gravity.BOTTOM|Gravity.RIGHT;
			break;
		}
		

		// Updates the params if the banner is still a child, otherwise adds it to the game layout.
		if(mGameActivity.mLayout.indexOfChild(mYoumiAdView)!=-1)
			mGameActivity.mLayout.updateViewLayout(mYoumiAdView,bannerlayoutParams);
		else
			mGameActivity.mLayout.addView(mYoumiAdView, bannerlayoutParams);
	}
	
	@Override
	public void hideAD()
	{
		// Calling this before any showAD, or twice, does nothing.
		if(mYoumiAdView != null && mGameActivity.mLayout.indexOfChild(mYoumiAdView)!=-1)
			mGameActivity.mLayout.removeView(mYoumiAdView);
	}
	
	@Override
	public void showOffer(String commonString,int needPoint,int returnPoint,int showType)
	{
		mShowOffer = true;
		// The offers SDK is initialized at most once per instance; mbInitOffer is declared near
		// the end of the class.
		if(!mbInitOffer)
		{			
			mbInitOffer = true;

			// The password is masked in the log.
			Log.w("YOUMI_OFFER_INIT", String.format("AppOffersManager.init(%s, %s, false)", mYoumiID, "***"));
	        YoumiOffersManager.init(mGameActivity, mYoumiID, mYoumiPW);
		}
        


		// Saved so onResume can rebuild the same dialog after onPause dismissed it.
		mLastOffer_commonString = commonString;
		mLastOffer_needPoint = needPoint;
		mLastOffer_returnPoint = returnPoint;
		mLastOffer_showType = showType;


        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
		// showType 0 offers spending points or opening the offer wall, 1 offers only payment, and
		// 2 offers all three buttons.
		if(showType== 0)
		{
			builder.setTitle(commonString);
			// The point balance is queried when the dialog is built; a returnPoint of 0 leaves out
			// the return line.
			if(returnPoint==0)
				builder.setMessage(((String)mGameActivity.getResources().getText(R.string.TextYourScore))+"\t"+YoumiPointsManager.queryPoints(mGameActivity)+"\n"+
						((String)mGameActivity.getResources().getText(R.string.TextNeedUse))+"\t"+needPoint);
			else
				builder.setMessage(((String)mGameActivity.getResources().getText(R.string.TextYourScore))+"\t"+YoumiPointsManager.queryPoints(mGameActivity)+"\n"+
						((String)mGameActivity.getResources().getText(R.string.TextNeedUse))+"\t"+needPoint+"\n"+
						((String)mGameActivity.getResources().getText(R.string.TextReturnPoint))+"\t"+returnPoint);

			builder.setNeutralButton(mGameActivity.getResources().getText(R.string.TextUsePoint),
					new YoumiOfferButtonListener(needPoint,returnPoint));			
			builder.setNegativeButton(mGameActivity.getResources().getText(R.string.openappoffer), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   YoumiOffersManager.showOffers(mGameActivity, 0);
	           }
	 
	        });
		}
		else if(showType==1)
		{
			builder.setTitle(R.string.TextOnlyPayTitle);
			builder.setMessage(R.string.TextOnlyPayMsg);
			builder.setPositiveButton(mGameActivity.getResources().getText(R.string.TextPayToFullVersion),new DialogInterface.OnClickListener()
		      {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		    		mGameActivity.showAlipay();
		        }
		      });
		}
		else if(showType==2)
		{
			builder.setTitle(commonString);
			if(returnPoint==0)
				builder.setMessage(((String)mGameActivity.getResources().getText(R.string.TextYourScore))+"\t"+YoumiPointsManager.queryPoints(mGameActivity)+"\n"+
						((String)mGameActivity.getResources().getText(R.string.TextNeedUse))+"\t"+needPoint);
			else
				builder.setMessage(((String)mGameActivity.getResources().getText(R.string.TextYourScore))+"\t"+YoumiPointsManager.queryPoints(mGameActivity)+"\n"+
						((String)mGameActivity.getResources().getText(R.string.TextNeedUse))+"\t"+needPoint+"\n"+
						((String)mGameActivity.getResources().getText(R.string.TextReturnPoint))+"\t"+returnPoint);
			
			builder.setPositiveButton(mGameActivity.getResources().getText(R.string.TextPayToFullVersion),new DialogInterface.OnClickListener()
		      {
		        public void onClick(DialogInterface dialog, int whichButton)
		        {
		    		mGameActivity.showAlipay();
		        }
		      });
			builder.setNeutralButton(mGameActivity.getResources().getText(R.string.TextUsePoint),
					new YoumiOfferButtonListener(needPoint,returnPoint));
			builder.setNegativeButton(mGameActivity.getResources().getText(R.string.openappoffer), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
	        	   YoumiOffersManager.showOffers(mGameActivity, 0);
		           }
		        });
		}
		
		mOfferDialog = builder.create();        
		// Back or an outside touch ends the offer and tells the game it failed. dismiss() in
		// onPause and PaySuccess doesn't fire this listener.
		mOfferDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				Cocos2dxActivity.setOfferRes(false);
				mShowOffer = false;
			}
		});
		
		mOfferDialog.show();
	}
	
	@Override
	public void onResume()
	{
		// For example, if the negative button opens the offer wall, the dialog closes but
		// mShowOffer stays true, so on return the dialog is rebuilt with a fresh point count.
		if(mShowOffer==true && mPaySuccess == false)
			showOffer(mLastOffer_commonString,mLastOffer_needPoint,mLastOffer_returnPoint,mLastOffer_showType);
	}
	
	@Override
	public void onPause()
	{
		// dismiss rather than cancel, so the cancel listener doesn't report failure and mShowOffer
		// stays true for onResume.
		if(mShowOffer == true && mOfferDialog != null)
		{
			mOfferDialog.dismiss();
			mOfferDialog=null;
		}
	}
	
	@Override
	public void onDestroy()
	{
		
	}
	
	@Override
	public void PaySuccess()
	{
		mPaySuccess=true;
		// Closes any open offer dialog once payment succeeds; the game is not notified through
		// setOfferRes here.
		if (mOfferDialog != null) 
		{
			mOfferDialog.dismiss();
			mOfferDialog = null;
		} 
	}
	
	boolean mbInitOffer = false;

	String mLastOffer_commonString;
	int mLastOffer_needPoint;
	int mLastOffer_returnPoint;
	int mLastOffer_showType;

	/**
	 * Non-static so it can clear mShowOffer and reach mGameActivity of the enclosing view.
	 */
	public class YoumiOfferButtonListener implements DialogInterface.OnClickListener
	{
		int mNeedPoint;
		int mReturnPoint;
		YoumiOfferButtonListener(int needpoint,int returnPoint)
		{
			mNeedPoint=needpoint;
			mReturnPoint=returnPoint;
		}
		public void onClick(DialogInterface dialog,int id)
		{					
			// Cleared first so onResume won't rebuild the offer after the result box.
			mShowOffer = false;

			final Cocos2dxActivity gameActivity = mGameActivity;
			Resources subres = gameActivity.getResources();

			int CurrentPoint = YoumiPointsManager.queryPoints(gameActivity);
			// Needs the full needPoint even though only needPoint minus returnPoint is spent.
			if(CurrentPoint>=mNeedPoint)
			{
				DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both report success, so the game hears the result however
						// the box is closed.
						Cocos2dxActivity.setOfferRes(true);
					}
					
				};
				DialogInterface.OnCancelListener cancelListener1 = new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						Cocos2dxActivity.setOfferRes(true);
						
					}
					
				};
				// For example, needPoint 100 and returnPoint 20 with a balance of 100 spends 80.
				YoumiPointsManager.spendPoints(gameActivity, mNeedPoint-mReturnPoint);
				if(mReturnPoint==0)
				{
					showMessageBox(
							(String)subres.getText(R.string.TextPaidSuccess),
								(String)subres.getText(R.string.TextCurrentPoint)+ YoumiPointsManager.queryPoints(gameActivity),
								listener1,cancelListener1
							);
				}
				else
				{
					showMessageBox(
						(String)subres.getText(R.string.TextPaidSuccess),
							((String)subres.getText(R.string.TextReturnPointSuccess)+mReturnPoint)+"\n"+
							(String)subres.getText(R.string.TextCurrentPoint)+ YoumiPointsManager.queryPoints(gameActivity),
							listener1,cancelListener1
						);

				}
			}
			else
			{
				// Nothing is spent on this path, and both ways of closing the box report failure.
				DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Cocos2dxActivity.setOfferRes(false);
					}
					
				};
				DialogInterface.OnCancelListener cancelListener1 = new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						Cocos2dxActivity.setOfferRes(false);
					}
					
				};
				showMessageBox(
							(String)subres.getText(R.string.TextPaidFailed),
							(String)subres.getText(R.string.TextCurrentPoint)+ YoumiPointsManager.queryPoints(gameActivity),
							listener1,cancelListener1
							);

			}
			// Closes the offer dialog the pressed button belongs to.
			dialog.dismiss();
		}
		
		
		private void showMessageBox(String title,String msg,DialogInterface.OnClickListener listerner,DialogInterface.OnCancelListener cancelListener)
		{
			Cocos2dxActivity gameActivity = mGameActivity;
			Resources subres = gameActivity.getResources();
			// When the box can't be built or shown, the game still hears its result.
			try {
				new AlertDialog.Builder(gameActivity).
				setTitle(title).
				setMessage(msg).
				setNegativeButton(subres.getText(R.string.TextOK),listerner).
				setOnCancelListener(cancelListener).
				create().show();
			}catch (Exception e) {
				// Passing null is harmless, because both cancel listeners handed in here ignore
				// their dialog argument.
				cancelListener.onCancel(null);
			}
		}
	}
}
