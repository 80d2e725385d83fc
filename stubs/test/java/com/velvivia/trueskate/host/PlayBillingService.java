// Stand-in for Google Play's in-app billing service (API version 3), on the host's side. It
// answers unpaid: billing is supported, it lists only the products and owns only the
// purchases that a test's own call adds, gives a buy intent for its purchase screen, whose
// answer the test gives, and consumes an owned purchase.
package com.velvivia.trueskate.host;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class PlayBillingService extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	// Products' details JSON, and owned purchases as { JSON, signature }
	final List<String> products = new CopyOnWriteArrayList<String>();
	public final List<String[]> purchases = new CopyOnWriteArrayList<String[]>();

	// Binds this service for the billing intent the game binds
	public void connect()
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", PlayBillingService.class.getName()), this);
	}

	public void addProduct(String sku, String title, String description, String price) throws JSONException
	{
		products.add(new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("description", description).put("price", price).toString());
	}

	public void addPurchase(String json, String signature)
	{
		purchases.add(new String[] { json, signature });
	}

	/**
	 * Only version 3 with type inapp counts as supported here, and packageName is ignored, whereas
	 * Play also supports subs and later API versions.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return (apiVersion == 3 && type.equals("inapp")) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (String product : products)
		{
			if (skus.contains(field(product, "productId")))
				details.add(product);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : purchases)
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		// Play's answer also carries INAPP_PURCHASE_ITEM_LIST with the SKUs and, when more
		// purchases remain, INAPP_CONTINUATION_TOKEN; this one gives neither, ignores type and
		// continuationToken, and so returns every owned purchase in one page.
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	// The purchase screen: its answer comes back as the game's activity result
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		Bundle answer = new Bundle();
		// Always answers OK, even for a SKU already owned or never added, where Play answers
		// ITEM_ALREADY_OWNED (7) or ITEM_UNAVAILABLE (4).
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (String[] purchase : purchases)
		{
			if (purchaseToken.equals(field(purchase[0], "purchaseToken")))
			{
				purchases.remove(purchase);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	static String field(String json, String name)
	{
		try
		{
			return new JSONObject(json).getString(name);
		}
		catch (JSONException e)
		{
			return null;
		}
	}
}
