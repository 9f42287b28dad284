/*
 * Robolectric tests that drive the ad factory as the game does, through showAD, hideAD and
 * showOffer on a freshly set-up activity, and then check the views, dialogs and results that come
 * back. Offer tests seed points in each ad type's own shared-preferences file, click dialog
 * buttons, and read the engine's last offer result from the log through Support.offerRes. Other
 * tests cover the ND login flow, a zero app id in the manifest metadata, and how pause, resume and
 * a pay result affect an open offer dialog.
 */
package com.drarorix;

import static com.drarorix.Support.idle;
import static com.drarorix.Support.logged;
import static com.drarorix.Support.offerRes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarorix.makemeaprincess.MakeMeAPrincess;
import com.nd.commplatform.NdCommplatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Banner and offers, as the game calls them on the start's ad factory. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	ActivityController<MakeMeAPrincess> controller;
	MakeMeAPrincess game;

	@Before
	public void launch() {
		// setup runs create, start and resume, so the factory and both checks exist before each
		// test.
		controller = Robolectric.buildActivity(MakeMeAPrincess.class).setup();
		game = controller.get();
	}

	void setPoints(String prefs, int points) {
		// commit writes synchronously, so an offer shown right after reads the new balance.
		game.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putInt("points", points).commit();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Drains the main looper after the click, so any follow-up dialog or result is in place before
	 * the next assertion.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void youmiBannerIsPlacedMovedAndRemoved() {
		// ND and UUCUN banners add nothing to the engine layout; only YOUMI places a view, and
		// gravity 6 must put it at bottom centre.
		game.mADFactory.showAD(6, ADType.ND);
		game.mADFactory.showAD(6, ADType.UUCUN);
		assertEquals(0, game.mLayout.getChildCount());
		game.mADFactory.showAD(6, ADType.YOUMI);
		assertEquals(1, game.mLayout.getChildCount());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) game.mLayout.getChildAt(0).getLayoutParams();
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);

		// A second showAD moves the existing banner instead of adding one, so the child count
		// stays at one while the gravity becomes top-left.
		game.mADFactory.showAD(9, ADType.YOUMI);
		assertEquals(1, game.mLayout.getChildCount());
		params = (FrameLayout.LayoutParams) game.mLayout.getChildAt(0).getLayoutParams();
		assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);

		game.mADFactory.hideAD();
		assertEquals(0, game.mLayout.getChildCount());
	}

	@Test
	public void youmiOfferSpendsPointsOnlyWhenTheBalanceCoversTheNeed() {
		setPoints("youmi_points", 150);
		// With 150 points against a need of 100 and a return of 20, paying leaves 150 - 100 + 20 =
		// 70, and the paid dialog shows both 20 and 70.
		game.mADFactory.showOffer("Crown", 100, 20, 0, ADType.YOUMI);
		assertTrue(message(dialog()).contains("150"));
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Paid", shadowOf(dialog()).getTitle());
		assertTrue(message(dialog()).contains("20") && message(dialog()).contains("70"));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("setOfferRes(true)", offerRes());

		// The 70 points left are below the need of 100, so payment is refused and false is
		// reported.
		game.mADFactory.showOffer("Crown", 100, 0, 0, ADType.YOUMI);
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Not paid: too few points", shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("setOfferRes(false)", offerRes());

		// With show type 2, the negative button opens the offer wall, seen in the log, and the
		// positive button starts AlipayActivity for a result.
		game.mADFactory.showOffer("Crown", 100, 0, 2, ADType.YOUMI);
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(logged("Youmi", "offer wall"));
		game.mADFactory.showOffer("Crown", 100, 0, 2, ADType.YOUMI);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(AlipayActivity.class.getName(),
				shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Cancelling the dialog reports false, the same as a refusal.
		game.mADFactory.showOffer("Crown", 100, 0, 1, ADType.YOUMI);
		dialog().cancel();
		idle();
		assertEquals("setOfferRes(false)", offerRes());
	}

	@Test
	public void uucunOfferSpendsItsOwnPoints() {
		setPoints("uucun_points", 100);
		// Exactly enough: 100 points meet the need of 100, leaving 0 + 40 = 40; the extra idle
		// drains what showOffer posted before the dialog is read.
		game.mADFactory.showOffer("Wand", 100, 40, 0, ADType.UUCUN);
		idle();
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Paid", shadowOf(dialog()).getTitle());
		assertTrue(message(dialog()).endsWith("Points now: 40"));
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("setOfferRes(true)", offerRes());

		// The 40 points left fall short of 100, so show type 2 refuses as well.
		game.mADFactory.showOffer("Wand", 100, 40, 2, ADType.UUCUN);
		idle();
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Not paid: too few points", shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("setOfferRes(false)", offerRes());

		game.mADFactory.showOffer("Wand", 100, 40, 1, ADType.UUCUN);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(AlipayActivity.class.getName(),
				shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
		game.mADFactory.showOffer("Wand", 100, 40, 1, ADType.UUCUN);
		// Clearing the log first means offerRes can only read what this decline writes.
		ShadowLog.clear();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("setOfferRes(false)", offerRes());
	}

	@Test
	public void ndOfferBuysThroughLoginAndReopensOnLogout() {
		// Logging out first means the neutral button must log in before it buys.
		NdCommplatform.getInstance().ndLogout(1, game);
		game.mADFactory.showOffer("Gems", 500, 200, 0, ADType.ND);
		// The price text 3.00 is expected in both the prompt and the ndUniPay log line.
		assertTrue(message(dialog()).contains("3.00"));
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(NdCommplatform.getInstance().isLogined());
		assertTrue(logged("NdCommplatform", "ndUniPay") && logged("NdCommplatform", " 3.00"));
		// The payment call does not report success, so the dialog reads Not bought and false is
		// reported.
		assertEquals("Not bought", shadowOf(dialog()).getTitle());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("setOfferRes(false)", offerRes());

		// With show type 1, the negative button logs out, shows a toast and opens a new offer
		// dialog, whose positive button starts NdPayActivity.
		game.mADFactory.showOffer("Gems", 500, 200, 1, ADType.ND);
		AlertDialog offer = dialog();
		click(offer, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(NdCommplatform.getInstance().isLogined());
		assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
		assertNotSame(offer, dialog());
		assertTrue(dialog().isShowing());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(NdPayActivity.class.getName(),
				shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void ndOfferRefusesAppIdZero() throws Exception {
		// Sets 91appID to 0 on the installed package, so the neutral click must show the appID
		// error toast and make no payment call.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
				.applicationInfo.metaData.putInt("91appID", 0);
		NdCommplatform.getInstance().ndLogout(1, game);
		game.mADFactory.showOffer("Gems", 500, 200, 0, ADType.ND);
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(ShadowToast.showedToast("appID error"));
		assertFalse(logged("NdCommplatform", "ndUniPay"));
	}

	@Test
	public void pauseHidesTheOfferResumeShowsItAndPaymentEndsIt() {
		// With two offers open, pause must hide the latest dialog and resume must show it again.
		game.mADFactory.showOffer("Crown", 100, 0, 0, ADType.YOUMI);
		game.mADFactory.showOffer("Wand", 100, 0, 0, ADType.UUCUN);
		controller.pause();
		assertFalse(dialog().isShowing());
		controller.resume();
		assertTrue(dialog().isShowing());

		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		game.mADFactory.showOffer("Crown", 100, 0, 1, ADType.YOUMI);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The result arrives while the activity is paused, as it would while a pay screen is in
		// front; after resume, the dialog is gone and true has been reported.
		controller.pause();
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		controller.resume();
		assertFalse(dialog().isShowing());
		assertEquals("setOfferRes(true)", offerRes());

		// Destroying the activity passes onDestroy to the factory, which ends the UUCUN session,
		// seen as exitSdk in the log.
		controller.pause().stop().destroy();
		assertTrue(logged("UUCun", "exitSdk"));
	}
}
