/*
 * Checks what TrueskateActivity does on first start: the engine's setup calls, and the licence
 * dialog that appears in this test environment and whose OK button ends the game.
 */
package com.velvivia.trueskate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.velvivia.trueskate.host.ShadowTrueskateLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest
{
	@Before
	public void clearEngine()
	{
		ShadowTrueskateLib.calls.clear();
	}

	@Test
	public void startingTheGameSetsUpTheEngine()
	{
		// create, start and resume each run once, so each setup call is expected exactly once.
		Robolectric.buildActivity(TrueskateActivity.class).create().start().resume();

		assertEquals(1, ShadowTrueskateLib.argsOf("SetMemoryLimits").size());
		assertEquals(1, ShadowTrueskateLib.argsOf("initLowLatencySound").size());
		assertEquals(1, ShadowTrueskateLib.argsOf("ResetFrameDelay").size());
	}

	@Test
	public void refusedLicenceShowsDialogWhoseOkFinishesTheGame()
	{
		TrueskateActivity activity = Robolectric.buildActivity(TrueskateActivity.class).create().start().resume().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("App License", shadowOf(dialog).getTitle().toString());
		// The dialog alone doesn't finish the activity; only the button does.
		assertFalse(activity.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the looper so work posted by the click runs before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
