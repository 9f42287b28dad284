/*
 * Robolectric tests of the two pay screens that an offer's positive button opens, each built from
 * the same intent the game would start. The AlipayActivity test covers the service check, signing
 * with a generated RSA key through a subclass, the progress dialog, and the two ways of leaving
 * unpaid. The NdPayActivity tests cover logging in before paying, a failed payment, a zero price
 * refused with a toast, and a paid screen whose result reaches the game as a true offer result
 * once the platform's payment call is replaced.
 */
package com.drarorix;

import static com.drarorix.AdsTest.click;
import static com.drarorix.AdsTest.dialog;
import static com.drarorix.Support.idle;
import static com.drarorix.Support.logged;
import static com.drarorix.Support.offerRes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alipay.android.Rsa;
import com.drarorix.cocos2d.R;
import com.drarorix.makemeaprincess.MakeMeAPrincess;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.entry.NdBuyInfo;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The full-version pay screens, opened from an offer as the game opens them. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {
	MakeMeAPrincess game;

	/** An Alipay screen with a merchant key that the test makes. */
	public static class KeyedAlipayActivity extends AlipayActivity {
		/**
		 * Static, so each screen built afterwards signs with the key the test set last.
		 */
		static String key;

		@Override
		String sign(String signType, String content) {
			return Rsa.sign(content, key);
		}
	}

	@Before
	public void launch() {
		game = Robolectric.buildActivity(MakeMeAPrincess.class).setup().get();
		// Logging out before each test means the ND screen has to log in by itself.
		NdCommplatform.getInstance().ndLogout(1, game);
	}

	Intent payScreen(int adType) {
		// Show type 1's positive button starts the pay screen for a result, and the returned
		// intent lets the test build that screen.
		game.mADFactory.showOffer("Crown", 100, 0, 1, adType);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		return shadowOf(game).getNextStartedActivityForResult().intent;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void alipayScreenChecksTheServiceSignsAndPaysButStaysOpenUnpaid() throws Exception {
		Intent intent = payScreen(ADType.YOUMI);
		AlipayActivity screen = Robolectric.buildActivity(AlipayActivity.class, intent).setup().get();
		assertEquals("Make Me a Princess", text(screen, R.id.alipayTextGameName));
		// Both pay screens show the same game name and the price 6.00.
		assertEquals("6.00", text(screen, R.id.alipayGamePrice));
		// Clearing earlier dialogs ensures the latest one comes from the pay click.
		ShadowDialog.reset();
		screen.findViewById(R.id.button_Pay).performClick();
		// Without the payment service package installed, a click only shows a dialog and sends no
		// pay request.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(logged("MobileSecurePayer", "pay"));

		PackageInfo service = new PackageInfo();
		service.packageName = "com.alipay.android.app";
		// Installing a package under the service's name gets past that check, yet this screen
		// still sends nothing.
		shadowOf(game.getPackageManager()).installPackage(service);
		screen.findViewById(R.id.button_Pay).performClick();
		assertFalse(logged("MobileSecurePayer", "pay"));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// A fresh 1024-bit RSA key, as Base64 of its encoded private-key form, is what Rsa.sign
		// receives.
		KeyedAlipayActivity.key = Base64.encodeToString(generator.generateKeyPair().getPrivate().getEncoded(), Base64.DEFAULT);
		screen = Robolectric.buildActivity(KeyedAlipayActivity.class, intent).setup().get();
		screen.findViewById(R.id.button_Pay).performClick();
		// Now the pay request goes out with total_fee 6.00 and a sign field.
		assertTrue(logged("MobileSecurePayer", "total_fee=\"6.00\"") && logged("MobileSecurePayer", "&sign=\""));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Draining the looper dismisses the progress dialog, but the screen stays open without a
		// paid result.
		idle();
		assertFalse(progress.isShowing());
		assertFalse(screen.isFinishing());

		// Not pay and the back key both finish with RESULT_CANCELED, which the game's
		// onActivityResult ignores.
		screen.findViewById(R.id.button_NotPay).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		screen = Robolectric.buildActivity(AlipayActivity.class, intent).setup().get();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void ndPayScreenLogsInAndPaysButTheStandInAnswersUnpaid() {
		NdPayActivity screen = Robolectric.buildActivity(NdPayActivity.class, payScreen(ADType.ND)).setup().get();
		assertEquals("Make Me a Princess", text(screen, R.id.alipayTextGameName));
		assertEquals("6.00", text(screen, R.id.alipayGamePrice));
		screen.findViewById(R.id.button_Pay).performClick();
		// Pressing pay logs in, and the failed payment is shown as a toast while the screen stays
		// open.
		assertTrue(NdCommplatform.getInstance().isLogined());
		assertTrue(ShadowToast.showedToast("Payment failed"));
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.button_NotPay).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
				.applicationInfo.metaData.putFloat("Price", 0f);
		screen = Robolectric.buildActivity(NdPayActivity.class, payScreen(ADType.ND)).setup().get();
		screen.findViewById(R.id.button_Pay).performClick();
		assertEquals("price Too Small", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPaidScreenReachesTheGame() throws Exception {
		// Swaps the platform singleton, by reflection, for one whose ndUniPay reports 0 at once;
		// finally puts the old one back so later tests see it.
		Field instance = NdCommplatform.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		Object standIn = instance.get(null);
		instance.set(null, new NdCommplatform() {
			@Override
			public int ndUniPay(NdBuyInfo buyInfo, Context context,
					NdMiscCallbackListener.OnPayProcessListener listener) {
				listener.finishPayProcess(0);
				return 0;
			}
		});
		try {
			Intent intent = payScreen(ADType.ND);
			NdPayActivity screen = Robolectric.buildActivity(NdPayActivity.class, intent).setup().get();
			screen.findViewById(R.id.button_Pay).performClick();
			assertTrue(screen.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			// Hands the screen's result to the game as the system would, which runs
			// onActivityResult and reports true.
			shadowOf(game).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			assertEquals("setOfferRes(true)", offerRes());
		} finally {
			instance.set(null, standIn);
		}
	}
}
