/*
 * Checks a remote server for a newer build of this app and, when one is offered, downloads and
 * installs it. The constructor reads the update settings from the application's manifest metadata
 * and creates a temp .apk file as the download target. checkVersion sends a query built from those
 * settings plus device identifiers, then records whether an update is needed and where it is.
 * performUpdate clears old temp files and downloads into the target through HttpEngine. It starts
 * the system installer only when the downloaded package has this app's package name and
 * signatures. checkVersion must run before performUpdate, because mNeedUpdate and mUpdateUri are
 * set only there.
 */
package com.drarorix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

public class VersionManager {
	private static final String ANDROID_TAG = "VersionManager";
	private static final String kTempFilePrefix = ".tmp-";
	/**
	 * Filled by makeCheckRequest in argument order; the first %s is kUpdateUrl, with nothing
	 * between it and "game=", so the base URL must carry its own separator.
	 */
	private static final String kVersionRequest = "%sgame=%s&company=%s&remoter=%s&lang=%s&use_auth=%s&use_network=%s" +
			"&version=%s&board=android&macaddr=%s&device=%s&imei=%s";
	
	private Context mContext;
	private String mAndroidId;
	private String mUpdateUri;
	private String mUpdateRootDir;
	/**
	 * Download target, created once in the constructor; it stays null if creating it fails.
	 */
	private File mTargetPackage = null;
	private boolean mNeedUpdate = false;
	
	/*
	 * Default values.
	 */
	private String kApkName = "test.apk";
	private String kVersionString = "0.0.0";
	private String kUpdateUrl;
	private String kGame;
	private String kCompany;
	private String kRemoter;
	private String kLang;
	private String kUse_auth;
	private String kUse_networt;
	
	public interface UpdateEventHandler {
		public void onNeedUpdate();
		public void onHttpFailed();
	}
	
	/*
	 * Constructor.
	 */
	public VersionManager(Context context, ApplicationInfo ai) {
		mContext = context;
		mAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Without ApplicationInfo the defaults stay and the URL parts stay null. With it, every
		// listed metadata key is read, and toString on a missing key throws NullPointerException.
		if( ai != null ) {
			Bundle md = ai.metaData;
			kApkName = md.get("V_apkname").toString();
			kVersionString = md.get("V_version").toString();
			kUpdateUrl = md.get("V_updateurl").toString();

			kGame = md.get("V_game").toString();
			kCompany = md.get("V_company").toString();
			kRemoter = md.get("V_remoter").toString();
			kLang = md.get("V_lang").toString();
			kUse_auth = md.get("V_use_auth").toString();
			kUse_networt = md.get("V_use_network").toString();
		}
		Log.i(ANDROID_TAG, 
				"\n"+
				"kApkName "+kApkName + "\n"+
				"kVersionString "+kVersionString + "\n"+
				"kUpdateUrl "+kUpdateUrl + "\n"+
				"kGame "+kGame + "\n"+
				"kCompany "+kCompany + "\n"+
				"kRemoter "+kRemoter + "\n"+
				"kLang "+kLang + "\n"+
				"kUse_auth "+kUse_auth + "\n"+
				"kUse_networt "+kUse_networt
		);
		try {
			// createTempFile puts a random part between prefix and suffix, giving names of the
			// form .tmp-<random>.apk that clearTempFiles later matches.
			mTargetPackage = File.createTempFile(kTempFilePrefix, ".apk");
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(ANDROID_TAG, "Failed to create temp file.");
		}
	}
	
	/*
	 * Check the version on the remote server with the local one.
	 */
	public boolean checkVersion() {
		// Reset before the network call; handleCheckResult sets it again from the reply.
		mNeedUpdate = false;
		
        /*
         * Check the latest version from the remote(http) server.
         */
        String requestUrl = makeCheckRequest();
        String result = HttpEngine.getStringWith(requestUrl);
        // handleCheckResult always returns true, so callers read needUpdate() for the actual
        // outcome.
        return handleCheckResult(result);
	}
	
	public void notifyAppExit() {
		String requestUrl = makeCheckRequest();
		// Reuses the check query with an exit action appended; the reply is ignored.
		requestUrl = requestUrl + "&action=exit";
		HttpEngine.getStringWith(requestUrl);
	}
	
	/*
	 * Whether the apk needs updating; 
	 * call this after checkVersion()
	 */
	public boolean needUpdate() {
		return mNeedUpdate;
	}
	
	/*
	 * Update the apk and if good, launch it.
	 */
	public boolean performUpdate(VersionCheckThread.VersionCheckUpdateHandler handle) {
		// Clears the stop flag first, so a stopUpdate from an earlier run does not cancel this
		// download.
		HttpEngine.mThreadStop = false;
        if( mNeedUpdate ) {
        	
        	/*
        	 * Delete all temporary files.
        	 */
        	clearTempFiles();

        	/*
        	 * Download the apk file onto a temp file.
        	 */
        	boolean result = downloadFile(mUpdateUri, handle);
        	// Installation is tried only after a successful download. The result is false when no
        	// update is pending, the download fails or installation is refused.
        	if( result ) {
        		result = installPackage(handle);
        	}
        	return result;
        }
        
        return false;
	}
	
	public void stopUpdate(){
		HttpEngine.mThreadStop = true;
	}
	
	private String makeCheckRequest() {
		WifiManager wifiman = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo= wifiman.getConnectionInfo();
        String mac_addr = wifiinfo.getMacAddress();
        
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);  
        String imei = telephonyManager.getDeviceId();
                
        return String.format(kVersionRequest, 
        		kUpdateUrl, kGame,
                kCompany, kRemoter, kLang, kUse_auth,
                kUse_networt, kVersionString, mac_addr, mAndroidId, imei);
	}
	
	private boolean handleCheckResult(String result) {
        // A null or blank reply means no update. Any other reply is taken as a base location, and
        // kApkName is appended directly: a reply "base/" with kApkName "game.apk" gives
        // "base/game.apk".
        if( result==null || result.trim().length()==0) {
        	mNeedUpdate = false;
        	Log.i(ANDROID_TAG, "It's already the latest version.");
        }
        else {
    		mNeedUpdate = true;
            mUpdateRootDir = result.trim();
			mUpdateUri = mUpdateRootDir + kApkName;
        }
        return true;
	}
	
	private boolean downloadFile(String uri, VersionCheckThread.VersionCheckUpdateHandler handle) {
		return HttpEngine.getFileWith(uri, mTargetPackage, handle);
	}
	
	private void clearTempFiles() {
        // Deletes matching files in the temp file's directory, including mTargetPackage itself,
        // since it matches the same prefix and suffix.
        File rootDir = mTargetPackage.getParentFile();
        File[] tempFiles = rootDir.listFiles(new FilenameFilter() {
			public boolean accept(File file, String str) {
				return str.startsWith(kTempFilePrefix)
					&& str.endsWith(".apk");
			}
		});
        if( tempFiles != null ) {
	        for(File tempFile : tempFiles) {
	        	tempFile.delete();
	        }
        }
	}
	
	private boolean installPackage(VersionCheckThread.VersionCheckUpdateHandler handle) {
        boolean result = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        Uri data = Uri.fromFile(mTargetPackage);
        int flags =  Intent.FLAG_ACTIVITY_NEW_TASK;
        
        // The installer is started only for a package whose name and signatures match the running
        // app; handle.downloadOver runs only if startActivity does not throw.
        if( data != null && isSignedAsThisApp() ) {
        	Log.i(ANDROID_TAG, "URI: "+data.toString());
            intent.setDataAndType(data, type).addFlags(flags);
            try {
            	Log.i(ANDROID_TAG, "Intent: data - "
            			+ intent.getData().toString() + ", type = " + intent.getType());
            	mContext.startActivity(intent);
            	handle.downloadOver();
            	result = true;
        	} catch (Exception e) {
        		Log.i(ANDROID_TAG, "Exception: " + e.toString());
        	} 
        }
        
        return result;
	}
	
	/*
	 * Whether the downloaded apk is this app, signed with this app's certificates.
	 */
	private boolean isSignedAsThisApp() {
		PackageManager pm = mContext.getPackageManager();
		// getPackageArchiveInfo returns null for an unreadable or invalid archive, which makes the
		// check false; Arrays.equals compares the two signature arrays element by element, in
		// order.
		PackageInfo apk = pm.getPackageArchiveInfo(mTargetPackage.getPath(), PackageManager.GET_SIGNATURES);
		try {
			PackageInfo self = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return apk != null && self.packageName.equals(apk.packageName)
					&& Arrays.equals(self.signatures, apk.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
