/*
 * Runs the activity's store code, through IabHelper, against PlayBillingService, a local billing
 * service, and checks what reaches the engine. Answers come from IabHelper's worker threads via
 * the main looper, so tests wait with awaitAnswer. setUp lists two products, and openStore
 * connects the service before building the activity so that binding succeeds.
 */
package com.velvivia.trueskate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velvivia.trueskate.host.PlayBillingService;
import com.velvivia.trueskate.host.ShadowTrueskateLib;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	/**
	 * Field initialisers run for each test, so every test starts with an empty service holding
	 * only setUp's products.
	 */
	PlayBillingService store = new PlayBillingService();

	@Before
	public void setUp() throws Exception
	{
		ShadowTrueskateLib.calls.clear();
		// These static flags outlive any one activity, so each test resets them to false.
		TrueskateActivity.storeActive = false;
		TrueskateActivity.inventoryAsyncInProgress = false;
		TrueskateActivity.stopRestoreAsyncInProgress = false;
		store.addProduct(TrueskateActivity.SKU_SKATE_PARK_2, "Skate Park 2", "A second park", "$0.99");
		store.addProduct(TrueskateActivity.SKU_SLOW_MOTION_TIME, "Slow Motion", "Unlimited slow motion", "$1.99");
	}

	/**
	 * IabHelper names its worker threads IabHelper, so any live one means an answer is still to
	 * come.
	 */
	static boolean helperRunning()
	{
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("IabHelper"));
	}

	// Runs the main looper until the billing helper's background work has answered on it
	static void awaitAnswer() throws InterruptedException
	{
		// The loop below ends only when no helper thread was alive either before or after an idle
		// and the looper has nothing left. An answer that starts another query keeps it going, and
		// it fails after 5 seconds.
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 5000;
		boolean bRunning;
		do
		{
			assertTrue("no answer from the billing helper", System.currentTimeMillis() < end);
			// a helper thread that has ended has posted its answer
			bRunning = helperRunning();
			Thread.sleep(10);
			mainLooper.idle();
		}
		while (bRunning || helperRunning() || !mainLooper.isIdle());
	}

	TrueskateActivity openStore() throws InterruptedException
	{
		store.connect();
		TrueskateActivity activity = Robolectric.buildActivity(TrueskateActivity.class).setup().get();
		// Drops calls made while the activity was built, so only the store's own calls are
		// counted.
		ShadowTrueskateLib.calls.clear();
		activity.storeInitialise();
		awaitAnswer();
		return activity;
	}

	@Test
	public void openingTheStoreListsProductsAndFailsThoseNotOwned() throws Exception
	{
		openStore();

		assertArrayEquals(new Object[] { true }, ShadowTrueskateLib.argsOf("initStore").get(0));
		List<Object[]> listed = ShadowTrueskateLib.argsOf("populateStore");
		assertEquals(2, listed.size());
		assertArrayEquals(new Object[] { TrueskateActivity.SKU_SKATE_PARK_2, "Skate Park 2", "A second park", "$0.99" }, listed.get(0));
		assertEquals(TrueskateActivity.SKU_SLOW_MOTION_TIME, listed.get(1)[0]);
		List<Object[]> failed = ShadowTrueskateLib.argsOf("purchaseFail");
		// Four purchaseFail calls, each with error 0, even though only two products are listed, so
		// the failures cover more SKUs than the listing.
		assertEquals(4, failed.size());
		for (Object[] args : failed)
			assertEquals(0, args[1]);
		assertEquals(0, ShadowTrueskateLib.argsOf("purchaseSuccess").size());
	}

	@Test
	public void withoutBillingServiceTheStoreIsNotOpened() throws Exception
	{
		TrueskateActivity activity = Robolectric.buildActivity(TrueskateActivity.class).setup().get();
		activity.storeInitialise();
		// Without connect, binding fails and setup answers at once with code 3, so one idle is
		// enough and initStore gets false.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, ShadowTrueskateLib.argsOf("initStore").size());
		assertArrayEquals(new Object[] { false }, ShadowTrueskateLib.argsOf("initStore").get(0));
	}

	@Test
	public void cancelledPurchaseScreenFailsThatPurchase() throws Exception
	{
		TrueskateActivity activity = openStore();
		ShadowTrueskateLib.calls.clear();

		activity.onPurchase(TrueskateActivity.SKU_UNLOCK_ALL_MISSIONS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TrueskateActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// RESULT_CANCELED with null data: getResponseCode gives 0, handleActivityResult turns that
		// into user cancel (1), and the activity fails that SKU.
		shadowOf(activity).callOnActivityResult(TrueskateActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals(TrueskateActivity.SKU_UNLOCK_ALL_MISSIONS, ShadowTrueskateLib.argsOf("purchaseFail").get(0)[0]);
		assertEquals(0, ShadowTrueskateLib.argsOf("purchaseSuccess").size());
	}

	@Test
	public void ownedPurchaseWithBadSignatureIsNotBoughtNorConsumed() throws Exception
	{
		// This signature doesn't verify against the game's key, so queryPurchases drops the
		// purchase and the inventory owns nothing.
		store.addPurchase("{\"productId\":\"" + TrueskateActivity.SKU_SKATE_PARK_2 + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "bm90IGEgc2lnbmF0dXJl");
		TrueskateActivity activity = openStore();

		assertEquals(0, ShadowTrueskateLib.argsOf("purchaseSuccess").size());
		assertEquals(4, ShadowTrueskateLib.argsOf("purchaseFail").size());

		activity.consumePurchase(TrueskateActivity.SKU_SKATE_PARK_2);
		awaitAnswer();
		// The service still holds its one purchase, so no consume reached it.
		assertEquals(1, store.purchases.size());
	}

	@Test
	public void restoringResetsMessagesAndQueriesAgain() throws Exception
	{
		TrueskateActivity activity = openStore();
		ShadowTrueskateLib.calls.clear();

		activity.restorePurchases();
		// ResetIAPMessages comes first and synchronously, before the new query answers.
		assertEquals("ResetIAPMessages", ShadowTrueskateLib.calls.get(0)[0]);
		awaitAnswer();
		assertEquals(2, ShadowTrueskateLib.argsOf("populateStore").size());
	}

	@Test
	public void closingTheStoreUnbindsTheService() throws Exception
	{
		TrueskateActivity activity = openStore();

		activity.storeFinalise();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing must release exactly one connection, the helper's binding.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
