/*
 * Holds what one inventory query gathered. IabHelper fills both maps by SKU, later entries
 * replacing earlier ones, and the getters give null for a SKU never seen.
 */
package com.velvivia.trueskate.util;

import java.util.HashMap;
import java.util.Map;

// What an inventory query found: the listed products and the owned purchases, by SKU
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku)
	{
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
}
