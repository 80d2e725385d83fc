// The start: runs the game under Robolectric as Android would (create, start, resume), with
// the Play billing stand-in bound, and prints what the engine receives and the dialog that
// shows. Not a test: `mvn -q test -Dtest=TrueskateLauncher` runs it.
package com.velvivia.trueskate.host;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrueskateLauncher
{
	@Test
	public void run()
	{
		new PlayBillingService().connect();
		Robolectric.buildActivity(TrueskateActivity.class).create().start().resume();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null)
		{
			System.out.println("screen: the game, no dialog");
			return;
		}
		System.out.println("screen: dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage()
				+ " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
	}
}
