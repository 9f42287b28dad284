/*
 * Runs a points-based unlock offer for a Cocos2d-x game through the UUAppConnect SDK. The
 * constructor starts the SDK and fetches the point balance. showOffer builds a dialog whose
 * buttons can spend points, open the SDK's offer wall or call the activity's showAlipay.
 * Point-spending outcomes report back through Cocos2dxActivity.setOfferRes with true or false. The
 * cached balance mCurrentPoint is written by updatePoint and by the spend callback, and read
 * whenever a dialog message is built. The mLastOffer_ fields and mShowOffer let onPause drop an
 * open offer dialog and onResume rebuild it, until PaySuccess sets mPaySuccess.
 */
package com.drarorix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.Toast;

import com.drarorix.cocos2d.R;
import com.uucun.adsdk.UUAppConnect;
import com.uucun.adsdk.UpdatePointListener;

import org.cocos2dx.lib.Cocos2dxActivity;

public class UUCunView implements IFAdView {
	/**
	 * Bound to the looper of the thread that constructs this object; SDK callbacks post through it
	 * so balance updates and toasts run on that thread.
	 */
	Handler handler = new Handler();
	Cocos2dxActivity mGameActivity = null;
	AlertDialog mOfferDialog = null;
	
	boolean mPaySuccess = false;
	boolean mShowOffer = false;
	/**
	 * Last known point balance; it changes only when a getPoints or spendPoints callback arrives,
	 * so it can lag the server.
	 */
	int mCurrentPoint = 0;
	/**
	 * These hold the arguments of the last showOffer call, which onResume replays to rebuild the
	 * same dialog.
	 */
	int mLastOffer_needPoint;
	int mLastOffer_returnPoint;
	int mLastOffer_showType;
	int mLastOffer_fullOpenPoint;
	int mFullOpenSelect;
	String mLastOffer_commonString;
	
	UUCunView(Cocos2dxActivity gameActivity) {
		mGameActivity = gameActivity;
		// The SDK is initialised before the first balance request, so the cached balance starts
		// filling as soon as the object exists.
		UUAppConnect.getInstance(mGameActivity).initSdk();
		updatePoint();
	}
	
	/**
	 * Handles the use-points button: it keeps the offer's price and refund so a click can check
	 * the cached balance and charge the difference.
	 */
	public class OfferButtonListener implements DialogInterface.OnClickListener {
		int mNeedPoint;
		int mReturnPoint;
		OfferButtonListener(int needpoint, int returnPoint) {
			mNeedPoint = needpoint;
			mReturnPoint = returnPoint;
		}
		
		public void SpendPoint(int point) {
			// On success, the SDK's returned total replaces the cached balance and a dialog
			// reports the result; its button and its cancel both report true. On error, a toast
			// and a failure dialog both lead to a false result.
			UUAppConnect.getInstance(mGameActivity).spendPoints(point, new UpdatePointListener() {
				@Override
				public void onSuccess(String unit, int total) {
					mCurrentPoint = total;
					
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int id) {
			    			Cocos2dxActivity.setOfferRes(true);
			    		}
			    	};
			    	
			    	DialogInterface.OnCancelListener okCancelListener = new  DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Cocos2dxActivity.setOfferRes(true);
						}
			    	};
			    	
			    	final Resources resources = mGameActivity.getResources();
			    	// With no refund the message shows only the new balance. For example,
			    	// needPoint 50 and returnPoint 10 charge 40 points, and the message lists the
			    	// 10 returned plus the new total.
			    	if(mReturnPoint == 0) {
			    		showMessageBox((String) resources.getText(R.string.TextPaidSuccess),
			    				(String) resources.getText(R.string.TextCurrentPoint) + mCurrentPoint,
			    				okListener, okCancelListener);
			    	}
			    	else {
			    		showMessageBox((String) resources.getText(R.string.TextPaidSuccess),
			    				(String) resources.getText(R.string.TextReturnPointSuccess) + mReturnPoint + "\n" +
			    				(String) resources.getText(R.string.TextCurrentPoint) + mCurrentPoint,
			    				okListener, okCancelListener);
			    	}
			    }
	
			    @Override
			    public void onError(String msg) {
			    	showToast((String) mGameActivity.getResources().getText(R.string.TextPayError) + msg);
			    	
			    	DialogInterface.OnClickListener failedListener = new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int id) {
				        	Cocos2dxActivity.setOfferRes(false);
				        }
				    };
				    
					DialogInterface.OnCancelListener failedCancelListener = new  DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Cocos2dxActivity.setOfferRes(false);
						}
				    };
				    
				    final Resources resources = mGameActivity.getResources();
					showMessageBox((String) resources.getText(R.string.TextPaidFailed),
							(String) resources.getText(R.string.TextCurrentPoint) + mCurrentPoint,
							failedListener, failedCancelListener);
				}
			});
		}

		public void originClick(DialogInterface dialog) {
			// Cleared first so onResume will not rebuild the offer once the player has acted on
			// it.
			mShowOffer = false;
			final Resources resources = mGameActivity.getResources();
			// The balance check compares the cached balance with the full needPoint, while the
			// charge is needPoint minus returnPoint. With need 50, return 10 and balance 60, 40
			// points are spent; with balance 45 the failure dialog appears.
			final int total = mCurrentPoint;
			if(total >= mNeedPoint)
			{
				SpendPoint(mNeedPoint - mReturnPoint);
			}
			else {
				DialogInterface.OnClickListener failedListener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id) {
			        	Cocos2dxActivity.setOfferRes(false);
			        }
			    };
			    
				DialogInterface.OnCancelListener failedCancelListener = new  DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Cocos2dxActivity.setOfferRes(false);
					}
			    };
				showMessageBox((String) resources.getText(R.string.TextPaidFailed),
						(String) resources.getText(R.string.TextCurrentPoint) + mCurrentPoint,
						failedListener, failedCancelListener);
			}
			// The offer dialog closes in both branches; the result reaches the game later, through
			// the message box listeners.
			dialog.dismiss();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			originClick(dialog);
		}
		
		private void showMessageBox(String title, String msg, 
				DialogInterface.OnClickListener listerner, DialogInterface.OnCancelListener cancelListener) 
		{
			final Resources resources = mGameActivity.getResources();
			try {
				new AlertDialog.Builder(mGameActivity)
					.setTitle(title)
					.setMessage(msg)
					.setNegativeButton(resources.getText(R.string.TextOK), listerner)
					.setOnCancelListener(cancelListener)
					.create().show();
			} catch (Exception ex) {
				// If the dialog cannot be shown, the cancel listener is called directly with a
				// null dialog, so the game still gets its setOfferRes result.
				cancelListener.onCancel(null);
			}
		}
	}
	
    /**
     * Asks the SDK for the balance without blocking. A successful value is applied through
     * handler, so mCurrentPoint is written on the handler's thread; errors only produce a toast.
     */
    void updatePoint() {
		UUAppConnect.getInstance(mGameActivity).getPoints(new UpdatePointListener() {
		    @Override
		    public void onSuccess(final String unit, final int total) {
		    handler.post(new Runnable() {
		    	@Override
		    	public void run() {
			    	mCurrentPoint = total;
		    	}
		    });
		    }
		    
		    @Override
		    public void onError(final String msg) {
		    	showToast("Get Points OnError: " + msg);
		    }
		});
    }
    
    void showToast(final String msg) {
    	handler.post(new Runnable() {
    	   	@Override
    	   	public void run() {
    	   		Toast.makeText(mGameActivity, msg, Toast.LENGTH_SHORT).show();
    	   	}	
    	});
    }
    
	/**
	 * Shows the offer again with its saved arguments only if it was open when paused and no
	 * payment has succeeded since.
	 */
	public void onResume() {
		if(mShowOffer) {
			if(!mPaySuccess) {
				showOffer(mLastOffer_commonString, mLastOffer_needPoint, mLastOffer_returnPoint, mLastOffer_showType);
			}
		}
	}
	
	/**
	 * Dismisses the dialog but leaves mShowOffer set, which is what lets onResume show it again.
	 */
	public void onPause(){
		if(mShowOffer) {
			if(mOfferDialog!=null) {
				mOfferDialog.dismiss();
				mOfferDialog = null;
			}
		}
		
	}
	
	public void onDestroy() {
		UUAppConnect.getInstance(mGameActivity).exitSdk();
	}
	
	@Override
	public void showAD(int adPosition) {
	}

	@Override
	public void hideAD() {
	}

	@Override
	public void showOffer(String commonString, int needPoint, int returnPoint, int showType) {
		// The refresh is asynchronous, so the balance written into the messages below is the value
		// cached before this call.
		updatePoint();
		mShowOffer = true;

		mLastOffer_commonString = commonString;
		mLastOffer_needPoint = needPoint;
		mLastOffer_returnPoint = returnPoint;
		mLastOffer_showType = showType;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
		if(showType == 0) {
	        builder.setTitle(commonString);
	        if(returnPoint == 0) {
				builder.setMessage((String) mGameActivity.getResources().getText(R.string.TextYourScore) +
						"\t" + mCurrentPoint + "\n" + 
						(String) mGameActivity.getResources().getText(R.string.TextNeedUse) +
						"\t" + needPoint);
	        } else {
				builder.setMessage((String) mGameActivity.getResources().getText(R.string.TextYourScore) +
						"\t" + mCurrentPoint + "\n" + 
						(String) mGameActivity.getResources().getText(R.string.TextNeedUse) +
						"\t" + needPoint + "\n" + 
						(String) mGameActivity.getResources().getText(R.string.TextReturnPoint)+
						"\t" + returnPoint);
	        }
	        
			builder.setNeutralButton(mGameActivity.getResources().getText(R.string.TextUsePoint), new OfferButtonListener(needPoint, returnPoint));
		    builder.setNegativeButton(mGameActivity.getResources().getText(R.string.openappoffer), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	UUAppConnect.getInstance(mGameActivity).showOffers();
		        }
		    });
		}
		else if(showType == 1) {
		    builder.setTitle(R.string.TextOnlyPayTitle);
		    builder.setMessage(R.string.TextOnlyPayMsg);
		    builder.setPositiveButton(mGameActivity.getResources().getText(R.string.TextPayToFullVersion), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	mGameActivity.showAlipay();
		        }
		    });
		    builder.setNegativeButton(mGameActivity.getResources().getText(R.string.TextCancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	Cocos2dxActivity.setOfferRes(false);
		        	mShowOffer = false;
		        }
		    });
		}
		else if(showType == 2) {
			builder.setTitle(commonString);
			String msg;
			msg = (String) mGameActivity.getResources().getText(R.string.TextYourScore) +
				"\t" + mCurrentPoint + "\n" + 
				(String) mGameActivity.getResources().getText(R.string.TextNeedUse) +
				"\t" + needPoint;
	        if(returnPoint !=0) {
	        	msg += "\n" + 
	        			(String) mGameActivity.getResources().getText(R.string.TextReturnPoint)+
	        			"\t" + returnPoint;
	        }
			builder.setMessage(msg);
			builder.setNeutralButton(mGameActivity.getResources().getText(R.string.TextUsePoint), new OfferButtonListener(needPoint, returnPoint));
		    builder.setPositiveButton(mGameActivity.getResources().getText(R.string.TextPayToFullVersion), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	mGameActivity.showAlipay();
		        }
		    });
		    builder.setNegativeButton(mGameActivity.getResources().getText(R.string.openappoffer), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	UUAppConnect.getInstance(mGameActivity).showOffers();
		        }
		    });
		}
		
		mOfferDialog = builder.create();
		// A back press or outside touch reports failure and clears mShowOffer, so the offer is not
		// restored on resume.
		mOfferDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				Cocos2dxActivity.setOfferRes(false);
	        	mShowOffer = false;
			}
		});
		mOfferDialog.show();
	}

	@Override
	public void PaySuccess() {
		// Blocks onResume from re-showing the offer and closes any offer dialog still open.
		mPaySuccess = true;
		if(mOfferDialog != null) {
			mOfferDialog.dismiss();
			mOfferDialog = null;
		}
	}
}
