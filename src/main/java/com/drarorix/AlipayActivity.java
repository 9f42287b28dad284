/*
 * Shows a portrait payment screen with the game name and a price read from the app's manifest
 * meta-data. The pay button builds an Alipay order string, RSA-signs it and hands it to
 * MobileSecurePayer. The result comes back as message 1 on mHandler, which closes the progress
 * dialog. On success it returns RESULT_OK with the launching intent and finishes; otherwise it may
 * show a signature-failure or memo dialog and stays open. The not-pay button and the back key
 * finish without setting a result.
 */
package com.drarorix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.android.BaseHelper;
import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.MobileSecurePayer;
import com.alipay.android.ResultChecker;
import com.alipay.android.Rsa;
import com.drarorix.cocos2d.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AlipayActivity extends Activity implements View.OnClickListener {
	private String TAG = "AlipayActivity";
	private ProgressDialog mProgress = null;
	private String mPrice = null;
	private String mPayRecallUrl = null;
	private Intent intent;
	private Bundle extras;

	/**
	 * Receives the pay result as the String in msg.obj. Only what == 1 is acted on, which is the
	 * code onClick passes to pay.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1: {
					closeProgress();

					BaseHelper.log(TAG, strRet);
					String sMemo = "";
					try {
						String memo = "memo=";
						// Takes the text between "memo=" and ";result=" and strips the braces, so
						// a result holding memo={done};result= gives sMemo "done". If ";result="
						// is absent, substring throws and the catch below shows a dialog with
						// sMemo still empty.
						int imemoStart = strRet.indexOf("memo=");
						imemoStart += memo.length();
						int imemoEnd = strRet.indexOf(";result=");
						memo = strRet.substring(imemoStart, imemoEnd);
						sMemo = memo;
						sMemo = sMemo.replace("{", "");
						sMemo = sMemo.replace("}", "");
						// 提示交易
						ResultChecker resultChecker = new ResultChecker(strRet);
						// On success the launching intent goes back as RESULT_OK and the method
						// returns early, which skips super.handleMessage.
						if (resultChecker.isPayOk()) {
							setResult(RESULT_OK, intent);
							finish();
							return;
						} else {
							// 判断签名是否正确
							if (resultChecker.checkSign() == 1) {
								// Reached only when the payment is not OK and checkSign() returns
								// 1. Any other return value shows nothing and leaves the screen
								// open.
								BaseHelper.showDialog(
										AlipayActivity.this,
										(String) getResources()
												.getText(R.string.TextTip),
										getResources().getString(
												R.string.check_sign_failed),
										android.R.drawable.ic_dialog_alert);
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.showDialog(
								AlipayActivity.this,
								(String) getResources().getText(R.string.TextTip),
								sMemo, R.drawable.infoicon);
					}

				}
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	// 支付宝安全支付UI
	private Button mButtonPay;
	private Button mButtonNotPay;
	private String mSubject;
	private String mBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent is kept so the success path can hand it back through setResult.
		intent = getIntent();
		extras = intent.getExtras();
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// Formats the float Price meta-data with two decimals in the default locale, so 6.0
			// becomes 6.00, and an absent key reads as 0.0. mPrice stays null only when the
			// package lookup throws, which onClick checks before paying.
			mPrice = String.format("%.2f", bundle.getFloat("Price"));
			mPayRecallUrl = bundle.getString("PayRecallUrl");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 初始化安全支付服务
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		// 检测安全支付服务及图片服务是否已经安装，如果没有安装，提示用户安装客户端
		mspHelper.detectMobile_sp();

		// 设置UI显示内容
		setContentView(R.layout.alipaylayout);
		mButtonPay = findViewById(R.id.button_Pay);
		mButtonNotPay = findViewById(R.id.button_NotPay);
		mButtonPay.setOnClickListener(this);
		mButtonNotPay.setOnClickListener(this);

		TextView textGameName = findViewById(R.id.alipayTextGameName);
		textGameName.setText(Cocos2dxActivity.appName);

		mSubject = getResources().getString(R.string.TextSubject);
		mSubject = Cocos2dxActivity.appName + mSubject;

		TextView textPrice = findViewById(R.id.alipayGamePrice);
		textPrice.setText(mPrice);

		// Locks the screen to portrait; onResume reapplies it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Builds the unsigned order as key="value" pairs joined by '&'. onClick signs this exact
	 * string, so changing any field or its order changes what is signed.
	 */
	String getOrderInfo() {

		// 合作者身份ID
		String strOrderInfo = "partner=" + "\""
				+ "YOUR_PARTNER_ID" + "\"";

		// 签约卖家支付宝账号
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\""
				+ "YOUR_PARTNER_ID" + "\"";

		// 商户网站唯一订单号
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\""
				+ getOutTradeNo() + "\"";

		// 商品名称
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + mSubject + "\"";

		// 商品详情
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + "Pay Game" + "\"";

		// 商品金额
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + mPrice + "\"";

		// 服务器异步通知页面路径
		strOrderInfo += "&";
		strOrderInfo += "notify_url=" + "\"" + mPayRecallUrl + "\"";

		return strOrderInfo;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * The trade number joins three parts with '_': a ten-digit month-day-hour-minute-second stamp,
	 * the last segment of the package name, and the Android ID. A package named
	 * com.drarorix.cocos2d contributes cocos2d, while a name with no dot or ending in a dot is
	 * used whole. The stamp has no year or milliseconds, so orders placed within the same second
	 * on one device share a number.
	 */
	String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String strDate = format.format(date);
		String Game = getApplicationInfo().packageName;
		int i = Game.lastIndexOf('.');
		if (i > 0 && i < Game.length() - 1) {
			Game = Game.substring(i + 1);
		}
		String strAndroidId = getAndroidId();
		Log.i(TAG, "====Pay OutTradeNo:" + strDate + "_" + Game + "_"
				+ strAndroidId);
		return strDate + "_" + Game + "_" + strAndroidId;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param signType
	 *            签名方式
	 * @param content
	 *            待签名订单信息
	 */
	String sign(String signType, String content) {
		// The RSA signature covers content alone. onClick appends the sign and sign_type fields
		// after signing.
		String sign = Rsa.sign(
				content,
				"YOUR_RSA_PRIVATE_KEY");
		return sign;
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * get the characet which we use. 获取字符集
	 * 
	 */
	String getCharset() {
		return "charset=\"utf-8\"";
	}

	public void onClick(View v) {
		// 检测安全支付服务及图片服务是否已经安装，如果没有安装，提示用户安装客户端
		if (v == mButtonPay) {
			// mPrice is null only when the package lookup in onCreate failed. In that case an
			// error dialog is shown and no order is built.
			if (mPrice == null) {
				BaseHelper.showDialog(
						AlipayActivity.this,
						(String) getResources().getText(R.string.TextPayError),
						(String) getResources().getText(R.string.TextPayErrorMsg),
						R.drawable.infoicon);
				return;
			}
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			// When detectMobile_sp reports false, the click ends here with nothing further shown
			// by this method.
			boolean isMobile_spExist = mspHelper.detectMobile_sp();
			if (!isMobile_spExist)
				return;

			try {
				String orderInfo = getOrderInfo();
				String signType = getSignType();
				// Order matters: the signature is computed over orderInfo alone, then URL-encoded
				// and appended with sign_type. The final string reads
				// orderInfo&sign="..."&sign_type="RSA".
				String strsign = sign(signType, orderInfo);
				strsign = URLEncoder.encode(strsign);
				String info = orderInfo + "&sign=" + "\"" + strsign + "\""
						+ "&" + getSignType();
				MobileSecurePayer msp = new MobileSecurePayer();
				// Passes mHandler with code 1, the only what value handleMessage acts on.
				boolean bRet = msp.pay(info, mHandler, 1,
						this);

				// The progress dialog appears only when pay returns true. Closing any earlier one
				// first keeps at most one open, and it is dismissed when the result message
				// arrives or in onDestroy.
				if (bRet) {
					closeProgress();
					mProgress = BaseHelper.showProgress(this, null,
							getResources().getText(R.string.TextPaying), false,
							true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (v == mButtonNotPay) {
			finish();
		}
	}

	/**
	 * Dismisses and clears the progress dialog, and does nothing when none is showing. This lets
	 * both the result handler and onDestroy call it.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bret = false;
		switch (keyCode) {
		// Back finishes without setResult, so the caller gets the default cancelled result, as
		// with the not-pay button. Other keys return false.
		case KeyEvent.KEYCODE_BACK:
			finish();
			bret = true;
			break;
		default:
			break;
		}

		return bret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		closeProgress();
	}

	@Override
	protected void onResume() {
		// Reapplies portrait on each resume if the requested orientation has changed since
		// onCreate.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onResume();
	}
}
