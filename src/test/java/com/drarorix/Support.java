package com.drarorix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** Waits for the app's threads, and reads what the engine stand-in was told. */
public class Support {
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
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
}
