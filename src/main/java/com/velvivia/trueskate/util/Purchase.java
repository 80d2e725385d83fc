/*
 * Parses the purchase JSON that the service signed, keeping the raw string and signature beside it
 * for passing on. Only productId is required, so a missing one throws JSONException; a missing
 * state reads 0 and a missing token the empty string.
 */
package com.velvivia.trueskate.util;

import org.json.JSONException;
import org.json.JSONObject;

// An owned or just bought product, as the billing service signed it
public class Purchase
{
	String mSku;
	int mPurchaseState;
	String mToken;
	String mOriginalJson;
	String mSignature;

	Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
