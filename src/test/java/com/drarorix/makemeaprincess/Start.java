/*
 * Asserts nothing and prints instead. It starts GameServer on port 8642 advertising 1.0.1 with a
 * small package file, then launches the activity with the archive registered as signed like the
 * app. It prints the view tree, waits for the update to finish the activity, and prints what was
 * started. Setting ShadowLog.stream sends the app's log lines to standard output alongside.
 */
package com.drarorix.makemeaprincess;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorix.Support;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command, mvn -q test -Dtest=Start: runs the game-server stand-in on the manifest's
 * port (serving version 1.0.1 against the app's 1.0.0), launches the game under Robolectric, lets
 * its checks answer and prints its window and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		File apk = new File(System.getProperty("java.io.tmpdir"), "makemeaprincess.apk");
		// The bytes are never compared, so any content serves.
		Files.write(apk.toPath(), "the next version's package".getBytes("UTF-8"));
		GameServer server = new GameServer(8642, "1.0.1", apk);
		server.start();
		ShadowLog.stream = System.out;
		try {
			ActivityController<MakeMeAPrincess> controller = Robolectric.buildActivity(MakeMeAPrincess.class).create();
			MakeMeAPrincess game = controller.get();
			// Registered between create and start, after onCreate has made the update check whose
			// target file it reads.
			Support.signedAsThisApp(game);
			controller.start().postCreate(null).resume().visible();
			System.out.println("Window of " + game.getTitle() + ":");
			print(game.getWindow().getDecorView(), "  ");
			// Polls up to 100 times at 100 ms, about ten seconds, draining the main looper so
			// posted callbacks such as finish can run.
			for (int i = 0; i < 100 && !game.isFinishing(); i++) {
				Thread.sleep(100);
				shadowOf(game.getMainLooper()).idle();
			}
			// A further wait and drain gives late callbacks a chance to run before the started
			// activity is read.
			Thread.sleep(3500);
			shadowOf(game.getMainLooper()).idle();
			Intent next = shadowOf(game).getNextStartedActivity();
			System.out.println("Started: " + next + "; game finishing: " + game.isFinishing());
		} finally {
			server.stop();
		}
	}

	/**
	 * Prints one line per view, depth-first, indenting each child two more spaces, with its class,
	 * size and any TextView text.
	 */
	static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x"
				+ view.getHeight() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
