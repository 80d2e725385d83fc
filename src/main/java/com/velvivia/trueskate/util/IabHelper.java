/*
 * Connects to the Play billing service and runs its version 3 calls for the game's one-time
 * products. startSetup must come first: it binds the service and reports through its listener, and
 * every later call uses the bound mService. Inventory queries and consumes run on a worker thread
 * named IabHelper and post their result to the main looper. A purchase opens the store's screen
 * and completes only when the activity passes its result to handleActivityResult. mAsyncInProgress
 * allows one operation at a time, and every purchase the service returns is checked against the
 * public key before it is kept.
 */
package com.velvivia.trueskate.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// In-app billing through Google Play's billing service (API version 3)
public class IabHelper
{
	// Billing service response codes
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own failures
	static final int IABHELPER_ERROR = -1001;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Set by flagStartAsync and cleared by flagEndAsync. A purchase keeps it set from
	 * launchPurchaseFlow until handleActivityResult, so no query or consume can start while the
	 * store's screen is open.
	 */
	boolean mAsyncInProgress = false;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so results posted from worker threads reach their listeners on the
	 * UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow waiting for its activity result
	int mRequestCode;
	/**
	 * Set only after getBuyIntent succeeded. handleActivityResult clears the listener, so a second
	 * result with the same code is ignored.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean bEnable)
	{
		mDebugLog = bEnable;
	}

	/**
	 * Binding is asynchronous: the listener runs later from onServiceConnected, or at once with
	 * code 3 when bindService refuses.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				mService = IInAppBillingService.Stub.asInterface(binder);
				// Stays 3, billing unavailable, when the binder yields no interface, and becomes
				// IABHELPER_ERROR when the call itself fails.
				int nResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
						nResponse = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					nResponse = IABHELPER_ERROR;
				}
				logDebug("Billing setup: " + nResponse);
				listener.onIabSetupFinished(new IabResult(nResponse));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	public void dispose()
	{
		// Unbinds only if startSetup ran. Clearing mPurchaseListener makes a purchase result that
		// arrives after dispose return false from handleActivityResult.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);

		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	// One asynchronous operation at a time
	boolean flagStartAsync()
	{
		// Returns false and changes nothing while an operation is under way. Callers then answer
		// their listener with IABHELPER_ERROR.
		if (mAsyncInProgress)
			return false;

		mAsyncInProgress = true;
		return true;
	}

	public void flagEndAsync()
	{
		mAsyncInProgress = false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(final boolean bQuerySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// A second query while one runs fails at once, on the caller's thread, with a null
		// inventory.
		if (!flagStartAsync())
		{
			listener.onQueryInventoryFinished(new IabResult(IABHELPER_ERROR), null);
			return;
		}

		// Ask the service off the UI thread, answer on it
		new Thread(() ->
		{
			Inventory oInventory = new Inventory();
			int nResponse;
			try
			{
				nResponse = queryPurchases(oInventory);
				// Product details are requested only after every page of purchases came back OK. A
				// failing code from either call becomes the query's result.
				if (nResponse == BILLING_RESPONSE_RESULT_OK && bQuerySkuDetails)
					nResponse = querySkuDetails(oInventory, moreSkus);
			}
			catch (Exception e)
			{
				// a failed call, an answer that isn't the documented one, or disposed meanwhile
				nResponse = IABHELPER_ERROR;
			}

			// The inventory goes to the listener even on failure, holding whatever was read before
			// the error.
			IabResult result = new IabResult(nResponse);
			mHandler.post(() ->
			{
				// The flag is cleared before the listener runs, so the listener may itself start
				// the next operation.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, oInventory);
			});
		}, "IabHelper").start();
	}

	int queryPurchases(Inventory oInventory) throws Exception
	{
		// A null token asks for the first page. Each reply may carry a token for the next page,
		// and the loop ends when one doesn't.
		String continueToken = null;
		do
		{
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int nResponse = getResponseCode(ownedItems);
			if (nResponse != BILLING_RESPONSE_RESULT_OK)
				return nResponse;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are matched by index. A SKU seen twice keeps the later
			// purchase.
			for (int nLoop = 0; nLoop < purchaseDataList.size(); nLoop++)
			{
				// A purchase whose signature fails is not owned
				if (verifyPurchase(purchaseDataList.get(nLoop), signatureList.get(nLoop)))
				{
					Purchase oPurchase = new Purchase(purchaseDataList.get(nLoop), signatureList.get(nLoop));
					oInventory.mPurchaseMap.put(oPurchase.getSku(), oPurchase);
				}
				else
				{
					logDebug("Signature verification failed: " + purchaseDataList.get(nLoop));
				}
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continueToken != null);

		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory oInventory, List<String> moreSkus) throws Exception
	{
		Bundle querySkus = new Bundle();
		// With bQuerySkuDetails set, moreSkus must not be null: copying null throws here, and the
		// whole query reports IABHELPER_ERROR.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int nResponse = getResponseCode(skuDetails);
		if (nResponse != BILLING_RESPONSE_RESULT_OK)
			return nResponse;

		// Each listing is keyed by productId, so a duplicate replaces the earlier one. An OK reply
		// with no DETAILS_LIST throws, and the query reports IABHELPER_ERROR.
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST"))
		{
			SkuDetails oSkuDetails = new SkuDetails(json);
			oInventory.mSkuMap.put(oSkuDetails.mSku, oSkuDetails);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		if (!flagStartAsync())
		{
			// The listener is optional; with none, a refused start is silent.
			if (listener != null)
				listener.onConsumeFinished(purchase, new IabResult(IABHELPER_ERROR));
			return;
		}

		new Thread(() ->
		{
			int nResponse;
			try
			{
				// Sends the token parsed from the purchase JSON, which is the empty string when
				// the JSON had none.
				nResponse = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
			}
			catch (Exception e)
			{
				nResponse = IABHELPER_ERROR;
			}

			IabResult result = new IabResult(nResponse);
			mHandler.post(() ->
			{
				flagEndAsync();
				if (listener != null)
					listener.onConsumeFinished(purchase, result);
			});
		}, "IabHelper").start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Every path except a started purchase screen answers the listener at once. A busy helper
		// gives IABHELPER_ERROR without touching the flag, and a bad code or an exception clears
		// the flag first.
		int nResponse = IABHELPER_ERROR;
		if (flagStartAsync())
		{
			try
			{
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				nResponse = getResponseCode(buyIntentBundle);
				if (nResponse == BILLING_RESPONSE_RESULT_OK)
				{
					// The store's purchase screen answers in handleActivityResult
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					// If launching throws, the catch below reports IABHELPER_ERROR.
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
			catch (Exception e)
			{
				nResponse = IABHELPER_ERROR;
			}
			flagEndAsync();
		}
		listener.onIabPurchaseFinished(new IabResult(nResponse), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with another request code, or with no purchase waiting, are left to the caller,
		// which sees false.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is taken and cleared before any other work, so each launched purchase is
		// answered once.
		mPurchaseListener = null;
		flagEndAsync();

		int nResponse = getResponseCode((data == null) ? null : data.getExtras());
		// A screen closed without RESULT_OK but carrying no error code counts as a user cancel.
		// For example, RESULT_CANCELED with null data gives 0 from getResponseCode, which becomes
		// 1 here.
		if (resultCode != Activity.RESULT_OK && nResponse == BILLING_RESPONSE_RESULT_OK)
			nResponse = BILLING_RESPONSE_RESULT_USER_CANCELED;

		Purchase oPurchase = null;
		if (nResponse == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try
			{
				// A bought purchase whose signature fails is a failed purchase
				if (verifyPurchase(purchaseData, dataSignature))
					oPurchase = new Purchase(purchaseData, dataSignature);
				else
					nResponse = IABHELPER_VERIFICATION_FAILED;
			}
			catch (Exception e)
			{
				nResponse = IABHELPER_ERROR;
			}
		}
		// oPurchase is non-null only for code 0; every failure reaches the listener with null.
		listener.onIabPurchaseFinished(new IabResult(nResponse), oPurchase);
		return true;
	}

	// No response code means OK; the service sends it as an int or a long
	int getResponseCode(Bundle b)
	{
		Object o = (b == null) ? null : b.get("RESPONSE_CODE");
		return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	// Checks the service's signature of the purchase data against the game's public key
	boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded from mSignatureBase64 on every check. A key that isn't a valid
			// X.509 RSA key makes every purchase fail verification.
			sig.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the exact UTF-8 bytes of the JSON string, so the data must be
			// passed along unmodified.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// no data or signature, or one that isn't base64
			return false;
		}
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
