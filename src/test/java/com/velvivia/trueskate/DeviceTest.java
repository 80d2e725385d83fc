/*
 * Drives TrueskateActivity under Robolectric to check its device-facing helpers: picking a deck
 * image, opening a web page, reading network state, classing screen sizes and finding where the
 * app is installed. Engine calls are read back from ShadowTrueskateLib's recorded list. Each test
 * starts from a fully set-up activity.
 */
package com.velvivia.trueskate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.velvivia.trueskate.host.ShadowTrueskateLib;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	TrueskateActivity activity;

	@Before
	public void setUp()
	{
		// The record is static, so without this, calls from earlier tests would be counted here.
		ShadowTrueskateLib.calls.clear();
		activity = Robolectric.buildActivity(TrueskateActivity.class).setup().get();
	}

	/**
	 * NATIVE graphics mode makes Robolectric decode the PNG into real pixels, which the colour
	 * check below needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedImageIsScaledForTheEngineOrCancelled() throws Exception
	{
		BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 600; x++)
			for (int y = 0; y < 300; y++)
				image.setRGB(x, y, 0xff0000);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deck.png");
		ImageIO.write(image, "png", file);

		activity.startImagePicker();
		// Runs work the activity posted to the main looper, so the picker intent has been started
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		// The check right after expects onActivityResult to have called LoadFromPicker by the time
		// this returns.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Object[] loaded = ShadowTrueskateLib.argsOf("LoadFromPicker").get(0);
		// The test expects 512 by 256: scaling 600 by 300 by the same factor, 512/600, on both
		// sides keeps the 2:1 shape.
		assertEquals(512, loaded[0]);
		assertEquals(256, loaded[1]);
		int[] nPixels = (int[]) loaded[3];
		assertEquals(512 * 256, nPixels.length);
		// Color.RED is opaque red, so the pixels must arrive as ARGB with full alpha even though
		// the image had no alpha channel.
		assertTrue(Arrays.stream(nPixels).allMatch(nPixel -> nPixel == Color.RED));

		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, ShadowTrueskateLib.argsOf("CancelPicker").size());
	}

	@Test
	public void openWebsiteStartsAViewOfTheUrl()
	{
		activity.openWebsite("https://example.com/news");
		shadowOf(Looper.getMainLooper()).idle();

		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/news"), view.getData());
	}

	@Test
	public void networkConnectionIsAConnectedWifiOrMobile()
	{
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		assertFalse(activity.haveNetworkConnection());

		// Either network being connected is enough on its own: first mobile, then Wi-Fi with
		// mobile disconnected again.
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
		assertTrue(activity.haveNetworkConnection());
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
		assertTrue(activity.haveNetworkConnection());
	}

	static NetworkInfo network(int nType, String typeName, boolean bConnected)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, nType, 0, true, bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// newInstance takes no type name, so the WIFI or MOBILE name is set by reflection on the
		// framework field.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	@Test
	public void largeAndXlargeScreensAreTablets()
	{
		// Default qualifiers give 0, large gives 2 and xlarge gives 1, so the values don't follow
		// screen size. New qualifiers apply only to activities built afterwards, hence a fresh
		// activity for each size.
		assertEquals(0, activity.isTablet());
		RuntimeEnvironment.setQualifiers("large");
		assertEquals(2, Robolectric.buildActivity(TrueskateActivity.class).setup().get().isTablet());
		RuntimeEnvironment.setQualifiers("xlarge");
		assertEquals(1, Robolectric.buildActivity(TrueskateActivity.class).setup().get().isTablet());
	}

	@Test
	public void appStorageIsInternalUnlessOnExternalStorage()
	{
		// An APK under /data/app gives true; one under /mnt/asec gives false.
		activity.getApplicationInfo().sourceDir = "/data/app/com.velvivia.trueskate/base.apk";
		assertTrue(activity.locateAppStorage());
		activity.getApplicationInfo().sourceDir = "/mnt/asec/com.velvivia.trueskate/pkg.apk";
		assertFalse(activity.locateAppStorage());
	}
}
