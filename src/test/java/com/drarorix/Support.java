package com.drarorix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Waits for the app's threads, and reads what the engine stand-in was told. */
public class Support {
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	public static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	/** The last offer result handed to the game, or null. */
	public static String offerRes() {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Cocos2dxActivity");
		return items.isEmpty() ? null : items.get(items.size() - 1).msg;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Has the device take the game's coming update download for this app, signed as this app. */
	public static void signedAsThisApp(Activity game) {
		PackageInfo self = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName());
		self.signatures = new Signature[] { new Signature("0a1b2c3d") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = self.packageName;
		archive.signatures = self.signatures;
		Object manager = ReflectionHelpers.getField(ReflectionHelpers.getField(game, "mVersionCheck"), "mVersionManager");
		shadowOf(game.getPackageManager()).setPackageArchiveInfo(((File) ReflectionHelpers.getField(manager, "mTargetPackage")).getPath(), archive);
	}
}
