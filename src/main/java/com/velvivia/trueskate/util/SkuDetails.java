/*
 * Parses one product listing from the service. productId must be present or JSONException is
 * thrown, while title, description and price fall back to empty strings.
 */
package com.velvivia.trueskate.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product as the billing service lists it
public class SkuDetails
{
	String mSku;
	String mTitle;
	String mDescription;
	String mPrice;

	SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
