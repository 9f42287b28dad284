/*
 * Robolectric tests of the licence and update checks that the activity starts in onCreate, run
 * against a local GameServer on the port named in the manifest's URLs. A test starts the server
 * with the version it should advertise and a random package file, launches the activity, and waits
 * through Support.waitFor for a log line or a recorded request. The tests cover the signed licence
 * request, installing an update only when the archive is signed as the app, the cases with no
 * update, the exit notice, and stopping a download halfway through a slow server.
 */
package com.drarorix;

import static com.drarorix.Support.logged;
import static com.drarorix.Support.signedAsThisApp;
import static com.drarorix.Support.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.drarorix.makemeaprincess.MakeMeAPrincess;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The licence and update checks that the start sets going, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChecksTest {
	static final int PORT = 8642; // the manifest's URLs
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	GameServer server;

	File startServer(String version) throws Exception {
		File apk = folder.newFile("makemeaprincess.apk");
		// 200000 random bits from seed 7 give about 25000 fixed bytes, so the downloaded copy can
		// be compared byte for byte.
		Files.write(apk.toPath(), new BigInteger(200000, new java.util.Random(7)).toByteArray());
		server = new GameServer(PORT, version, apk);
		server.start();
		return apk;
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	boolean requested(String text) {
		// The server's threads fill requests, so it is read under its own lock.
		synchronized (server.requests) {
			for (String request : server.requests)
				if (request.contains(text))
					return true;
		}
		return false;
	}

	@Test
	public void licenceCheckSendsItsSignedRequestAndHearsNotFull() throws Exception {
		startServer("1.0.0");
		// Fixing ANDROID_ID makes the mac parameter and the expected signature known in advance.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		MakeMeAPrincess game = Robolectric.buildActivity(MakeMeAPrincess.class).setup().get();
		// The offer opens before the licence answer arrives; a not-full answer must leave it
		// showing, since only a full answer calls PaySuccess.
		game.mADFactory.showOffer("Crown", 100, 0, 1, ADType.YOUMI);
		waitFor(() -> logged("MakeMeAPrincess", "full version: false"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The expected sign is the MD5 of the id, the game name and the key joined together,
		// written as 32 upper-case hex digits; %032X keeps any leading zeros.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("a1b2c3makemeaprincessYOUR_FV_PRIVATE_KEY".getBytes("UTF-8"));
		assertTrue(requested("GET /fullversion?mac=a1b2c3&game=makemeaprincess&sign="
				+ String.format("%032X", new BigInteger(1, md5)) + " -> 200"));
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstallerOnlyWhenSignedAsThisApp() throws Exception {
		File apk = startServer("1.0.1");
		// Without matching signatures, the downloaded package is not installed: the update reports
		// failure, the activity keeps running and nothing is started.
		MakeMeAPrincess stranger = Robolectric.buildActivity(MakeMeAPrincess.class).setup().get();
		waitFor(() -> logged("MakeMeAPrincess", "update failed"));
		assertFalse(stranger.isFinishing());
		assertNull(shadowOf(stranger).getNextStartedActivity());

		// signedAsThisApp reads the VersionCheckThread made in onCreate, so it must run between
		// create and start.
		ActivityController<MakeMeAPrincess> controller = Robolectric.buildActivity(MakeMeAPrincess.class).create();
		MakeMeAPrincess game = controller.get();
		signedAsThisApp(game);
		controller.start().postCreate(null).resume().visible();
		waitFor(game::isFinishing);
		// The version request carries the app's 1.0.0 and the device values Robolectric reports:
		// the default MAC, and null for device and IMEI.
		assertTrue(requested("&version=1.0.0&board=android&macaddr=02:00:00:00:00:00&device=null&imei=null"));
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent must point to a file holding exactly the served bytes.
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void noUpdateWhenServerIsDownOrVersionsMatchStopAbortsAndExitIsNoticed() throws Exception {
		// No server is running yet, so the version request fails and HttpEngine logs it.
		MakeMeAPrincess game = Robolectric.buildActivity(MakeMeAPrincess.class).setup().get();
		waitFor(() -> logged("HttpEngine", "/version?"));
		assertFalse(game.isFinishing());

		startServer("1.0.0");
		ActivityController<MakeMeAPrincess> controller = Robolectric.buildActivity(MakeMeAPrincess.class).setup();
		waitFor(() -> logged("VersionManager", "already the latest"));
		// The sleep after the log line gives a late update time to finish the activity before the
		// assertion.
		Thread.sleep(500);
		assertFalse(controller.get().isFinishing());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().destroy();
		// onDestroy's notifyAppExit sends an action=exit request, which the server records.
		waitFor(() -> requested("&action=exit"));

		// started opens once the first half of the body has been sent, and go holds back the
		// second half until stopUpdate has been called.
		CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String root = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
		slow.createContext("/", exchange -> {
			boolean check = exchange.getRequestURI().getPath().equals("/version");
			// The download declares 16384 bytes, sent as two halves of 8192.
			exchange.sendResponseHeaders(200, check ? root.length() : 2 * 8192);
			OutputStream out = exchange.getResponseBody();
			if (check) {
				out.write(root.getBytes());
			} else {
				out.write(new byte[8192]);
				out.flush();
				started.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
				}
				out.write(new byte[8192]);
			}
			out.close();
		});
		slow.start();
		try {
			ApplicationInfo ai = game.getPackageManager().getApplicationInfo(game.getPackageName(), PackageManager.GET_META_DATA);
			// Points this separate check at the slow server, whose answer to the version request
			// is its own root URL.
			ai.metaData.putString("V_updateurl", root + "version?");
			VersionCheckThread check = new VersionCheckThread(game, ai);
			boolean[] failed = { false };
			check.setHandler(new VersionManager.UpdateEventHandler() {
				public void onNeedUpdate() {
					check.startUpdate(() -> { });
				}

				public void onHttpFailed() {
					failed[0] = true;
				}
			});
			check.startCheck();
			waitFor(() -> started.getCount() == 0);
			// stopUpdate arrives while the server holds back the second half, so the download must
			// end as a failure once it resumes, which posts onHttpFailed.
			check.stopUpdate();
			go.countDown();
			waitFor(() -> failed[0]);
		} finally {
			slow.stop(0);
		}
	}
}
