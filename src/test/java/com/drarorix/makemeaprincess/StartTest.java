/*
 * Checks that launching the activity puts the engine's layout first in the content view, creates
 * the ad factory and sets the engine's app name.
 */
package com.drarorix.makemeaprincess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchGivesTheEngineLayoutAndTheAdFactory() {
		MakeMeAPrincess game = Robolectric.buildActivity(MakeMeAPrincess.class).setup().get();
		ViewGroup content = game.findViewById(android.R.id.content);
		assertSame(game.mLayout, content.getChildAt(0));
		assertNotNull(game.mADFactory);
		// appName is static on the engine activity, so this reads what the launch set.
		assertEquals("Make Me a Princess", Cocos2dxActivity.appName);
	}
}
