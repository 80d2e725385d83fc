package com.velvivia.trueskate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.velvivia.trueskate.util.IabHelper;
import com.velvivia.trueskate.util.IabResult;
import com.velvivia.trueskate.util.Inventory;
import com.velvivia.trueskate.util.Purchase;
import com.velvivia.trueskate.util.SkuDetails;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import we.okc.dfv.Me;

public class TrueskateActivity extends NativeActivity
{
	// LVL
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private boolean bPopupOn = false; 
	
	// Server
	private HttpURLConnection[] conn;
	
	// Image Picker
	private static final int PICTURE_GALLERY = 1;
	
	// IAP
	// Debug tag, for logging
	static final String TAG = "True Skate";

	// SKUs for our products
	static final String SKU_SKATE_PARK_2 = "true_skate_skate_park_2";
	static final String SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION = "true_skate_unlimited_deck_image_customisation";
	static final String SKU_SLOW_MOTION_TIME = "true_skate_unlimited_slow_motion";
	static final String SKU_UNLOCK_ALL_MISSIONS = "true_skate_unlock_all_missions";
	static String skuForError;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };	
	protected static final int initialiseIAPHandler = 0x101;
	protected static final int finaliseIAPHandler = 0x102;
	protected static final int restoreIAPHandler = 0x103;
	protected static final int purchaseIAPHandler = 0x104;
	protected static final int imagePickerHandler = 0x105;
	protected static final int openWebsiteHandler = 0x106;
	protected static final int consume_SKU_SKATE_PARK_2_IAPHandler = 0x107;
	protected static final int consume_SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION_IAPHandler = 0x108;
	protected static final int consume_SKU_SLOW_MOTION_TIME_IAPHandler = 0x109;
	protected static final int consume_SKU_UNLOCK_ALL_MISSIONS_IAPHandler = 0x10A;
	
	static boolean inventoryAsyncInProgress = false;
	static boolean stopRestoreAsyncInProgress = false;
	static boolean storeActive = false;
	
	private static Handler ApiHandler;
	
    // The helper object
    IabHelper mHelper = null;
    
    // Listener that consumes the owned purchase once the inventory query finishes
    IabHelper.QueryInventoryFinishedListener mConsumeSKU_SKATE_PARK_2Listener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {     
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            	return;
            
            // Is it a failure?
            if (result.isFailure()) 
            {
                return;
            }

            boolean bFound = inventory.hasPurchase(SKU_SKATE_PARK_2);
            if (bFound == true) 
            {
                mHelper.consumeAsync(inventory.getPurchase(SKU_SKATE_PARK_2), null);
            }
        }
    };  
    
    IabHelper.QueryInventoryFinishedListener mConsumeSKU_UNLIMITED_DECK_IMAGE_CUSTOMISATIONListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {     
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            	return;
            
            // Is it a failure?
            if (result.isFailure()) 
            {
                return;
            }

            boolean bFound = inventory.hasPurchase(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION);
            if (bFound == true)
            {
                mHelper.consumeAsync(inventory.getPurchase(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION), null);
            }
        }
    }; 
    
    IabHelper.QueryInventoryFinishedListener mConsumeSKU_SLOW_MOTION_TIMEListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {     
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            	return;
            
            // Is it a failure?
            if (result.isFailure()) 
            {
                return;
            }

            boolean bFound = inventory.hasPurchase(SKU_SLOW_MOTION_TIME);
            if (bFound == true)
            {
                mHelper.consumeAsync(inventory.getPurchase(SKU_SLOW_MOTION_TIME), null);
            }
        }
    }; 
    
    IabHelper.QueryInventoryFinishedListener mConsumeSKU_UNLOCK_ALL_MISSIONSListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {     
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            	return;
            
            // Is it a failure?
            if (result.isFailure()) 
            {
                return;
            }

            boolean bFound = inventory.hasPurchase(SKU_UNLOCK_ALL_MISSIONS);
            if (bFound == true)
            {
                mHelper.consumeAsync(inventory.getPurchase(SKU_UNLOCK_ALL_MISSIONS), null);
            }
        }
    }; 
	 
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            	return;

            // Is it a failure?
            if (result.isFailure()) 
            {
                return;
            }

            if (inventory != null)
            {            	
            	// True Skate in app purchases
            	boolean bFound;
            	
            	// SKU_SKATE_PARK_2
            	bFound = inventory.hasDetails(SKU_SKATE_PARK_2);
	            if (bFound == true)
	            {
	            	SkuDetails oSkuDetails = inventory.getSkuDetails(SKU_SKATE_PARK_2);
	            	
	            	TrueskateLib.populateStore(SKU_SKATE_PARK_2, oSkuDetails.getTitle(), oSkuDetails.getDescription(), oSkuDetails.getPrice());
	            }
	            
	            // SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION
            	bFound = inventory.hasDetails(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION);
	            if (bFound == true)
	            {
	            	SkuDetails oSkuDetails = inventory.getSkuDetails(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION);
	            	
	            	TrueskateLib.populateStore(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, oSkuDetails.getTitle(), oSkuDetails.getDescription(), oSkuDetails.getPrice());
	            }
	            
	            // SKU_SLOW_MOTION_TIME
            	bFound = inventory.hasDetails(SKU_SLOW_MOTION_TIME);
	            if (bFound == true)
	            {
	            	SkuDetails oSkuDetails = inventory.getSkuDetails(SKU_SLOW_MOTION_TIME);
	            	
	            	TrueskateLib.populateStore(SKU_SLOW_MOTION_TIME, oSkuDetails.getTitle(), oSkuDetails.getDescription(), oSkuDetails.getPrice());
	            }
	            
	            // SKU_UNLOCK_ALL_MISSIONS
            	bFound = inventory.hasDetails(SKU_UNLOCK_ALL_MISSIONS);
	            if (bFound == true)
	            {
	            	SkuDetails oSkuDetails = inventory.getSkuDetails(SKU_UNLOCK_ALL_MISSIONS);
	            	
	            	TrueskateLib.populateStore(SKU_UNLOCK_ALL_MISSIONS, oSkuDetails.getTitle(), oSkuDetails.getDescription(), oSkuDetails.getPrice());
	            }
            	
	            // SKU_SKATE_PARK_2
            	bFound = inventory.hasPurchase(SKU_SKATE_PARK_2);
	            if (bFound == true)
	            {
	            	Purchase oPurchase = inventory.getPurchase(SKU_SKATE_PARK_2);
	            	if ((oPurchase.getPurchaseState() == 0) || (oPurchase.getPurchaseState() == 2))
	            	{
	            		if (verifyDeveloperPayload(oPurchase) == true)
		            	{
		            		try 
		            		{
		            			String encodedSignature = URLEncoder.encode(oPurchase.getSignature(), "UTF-8");
		            			TrueskateLib.purchaseSuccess(SKU_SKATE_PARK_2, oPurchase.getOriginalJson(), encodedSignature);
		            		} 
		            		catch (UnsupportedEncodingException e)
		            		{
		            			TrueskateLib.purchaseFail(SKU_SKATE_PARK_2, -2000);
		            		}
		            	} 
		            	else 
		            	{ 
		            		TrueskateLib.purchaseFail(SKU_SKATE_PARK_2, -2000);
		            	} 
	            	}
	            	else 
			        {
	            		TrueskateLib.purchaseFail(SKU_SKATE_PARK_2, result.getResponse());
			        }
	            }
	            else 
		        {
            		TrueskateLib.purchaseFail(SKU_SKATE_PARK_2, result.getResponse());
		        }
            	
	            // SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION
            	bFound = inventory.hasPurchase(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION);
				if (bFound == true) 
				{
					Purchase oPurchase = inventory.getPurchase(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION);
					if ((oPurchase.getPurchaseState() == 0) || (oPurchase.getPurchaseState() == 2))
					{
						if (verifyDeveloperPayload(oPurchase) == true) 
						{
							try 
							{
								String encodedSignature = URLEncoder.encode(oPurchase.getSignature(), "UTF-8");
								TrueskateLib.purchaseSuccess(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, oPurchase.getOriginalJson(), encodedSignature);
							}
							catch (UnsupportedEncodingException e)
							{
	            				TrueskateLib.purchaseFail(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, -2000);
	            			}
						}
						else 
						{
							// payload is bad
							TrueskateLib.purchaseFail(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, -2000);
						}
					}
					else 
			        {
	            		TrueskateLib.purchaseFail(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, result.getResponse());
			        }
				}
				else 
		        {
            		TrueskateLib.purchaseFail(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, result.getResponse());
		        }
	            
            	// SKU_SLOW_MOTION_TIME
            	bFound = inventory.hasPurchase(SKU_SLOW_MOTION_TIME);
            	if (bFound == true)
                {
                    Purchase oPurchase = inventory.getPurchase(SKU_SLOW_MOTION_TIME);
                    if ((oPurchase.getPurchaseState() == 0) || (oPurchase.getPurchaseState() == 2))
                    {
                    	 if (verifyDeveloperPayload(oPurchase) == true) 
     					 {
	     					try 
	 						{
	 							String encodedSignature = URLEncoder.encode(oPurchase.getSignature(), "UTF-8");
	 							TrueskateLib.purchaseSuccess(SKU_SLOW_MOTION_TIME, oPurchase.getOriginalJson(), encodedSignature);
	 						}
	 						catch (UnsupportedEncodingException e)
	 						{
	                			TrueskateLib.purchaseFail(SKU_SLOW_MOTION_TIME, -2000);
	                		}
                        }
                        else 
                        {
                        	// payload is bad
                        	TrueskateLib.purchaseFail(SKU_SLOW_MOTION_TIME, -2000);
                        }
                    }
                    else 
			        {
	            		TrueskateLib.purchaseFail(SKU_SLOW_MOTION_TIME, result.getResponse());
			        }
                }
                else         	
                {
            		TrueskateLib.purchaseFail(SKU_SLOW_MOTION_TIME, result.getResponse());
                }
            	
            	// SKU_UNLOCK_ALL_MISSIONS
            	bFound = inventory.hasPurchase(SKU_UNLOCK_ALL_MISSIONS);
            	if (bFound == true)
                {
                    Purchase oPurchase = inventory.getPurchase(SKU_UNLOCK_ALL_MISSIONS);
                    if ((oPurchase.getPurchaseState() == 0) || (oPurchase.getPurchaseState() == 2))
                    {
                    	 if (verifyDeveloperPayload(oPurchase) == true) 
     					 {
	     					try 
	 						{
	 							String encodedSignature = URLEncoder.encode(oPurchase.getSignature(), "UTF-8");
	 							TrueskateLib.purchaseSuccess(SKU_UNLOCK_ALL_MISSIONS, oPurchase.getOriginalJson(), encodedSignature);
	 						}
	 						catch (UnsupportedEncodingException e)
	 						{
	                			TrueskateLib.purchaseFail(SKU_UNLOCK_ALL_MISSIONS, -2000);
	                		}
                        }
                        else 
                        {
                            // payload is bad
                            TrueskateLib.purchaseFail(SKU_UNLOCK_ALL_MISSIONS, -2000);
                        }
                    }
                    else 
			        {
	            		TrueskateLib.purchaseFail(SKU_UNLOCK_ALL_MISSIONS, result.getResponse());
			        }
                }
                else
                {
            		TrueskateLib.purchaseFail(SKU_UNLOCK_ALL_MISSIONS, result.getResponse());
                }
            }
            else 
            {
        		TrueskateLib.purchaseFail(SKU_SKATE_PARK_2, result.getResponse());
        		TrueskateLib.purchaseFail(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, result.getResponse());
        		TrueskateLib.purchaseFail(SKU_SLOW_MOTION_TIME, result.getResponse());
        		TrueskateLib.purchaseFail(SKU_UNLOCK_ALL_MISSIONS, result.getResponse());
            }
            
            inventoryAsyncInProgress = false;
        }
    };
    
	 // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	// Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
            	return; 

            // Is it a failure?
            if (result.isFailure()) 
            {
        		TrueskateLib.purchaseFail(skuForError, result.getResponse());
        		
                return;
            }
            
            if (verifyDeveloperPayload(purchase) == false)
            {	
        		TrueskateLib.purchaseFail(purchase.getSku(), -2000);
                return;
            }
                 
            try 
    		{
    			String encodedSignature = URLEncoder.encode(purchase.getSignature(), "UTF-8");
            	TrueskateLib.purchaseSuccess(purchase.getSku(), purchase.getOriginalJson(), encodedSignature);
    		}
    		catch (UnsupportedEncodingException e)
    		{
    			
    		}
        }
    };
	    	    
    protected void onCreate(Bundle icicle) 
	{
		Me me = new Me(this);
		me.cl("YOUR_ME_CL_KEY");
		me.cd("YOUR_ME_CD_KEY");
		
		super.onCreate(icicle);	 

		final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final int memoryClass = am.getMemoryClass(); // In megabytes

		if (memoryClass <= 32)
		{
			TrueskateLib.SetMemoryLimits(1);// Low
		}
		else 
		{
			TrueskateLib.SetMemoryLimits(0);// Medium
		}
        
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
		{
			int nSampleRate = 22050;
			int nSampleSize = 512;
			int nLowLatency = 0;
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				PackageManager pm = getPackageManager();
				if (pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY))
				{
					try
					{
						AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
						nSampleRate = Integer.parseInt(audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
						nSampleSize = Integer.parseInt(audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));	
						nLowLatency = 1;
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				if (android.os.Build.MODEL.equals("Galaxy Nexus"))
				{
					nSampleRate = 44100;
					nSampleSize = 384;
					nLowLatency = 1;
				}
			}
			
			TrueskateLib.initLowLatencySound(nLowLatency != 0, nSampleRate, nSampleSize);		
		}
		
		// Config for a Sony Xperia Z
		if (android.os.Build.MODEL.equals("C6603"))
		{
			TrueskateLib.ExperiaZhack();
		}
		
		// Google play store licence check
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvC9GIcjppSW74evROLIy+RF5xVrLqLZdGOowtr1uIhclaXwp2FPwpk3BfHiFHq/gDz0K2XzjI2vQrkm1UAgsgdSnuvdiKgiopVpWHjxSrvSmZx6uOOUATkN4AbJKn+SUAgmHSoeHcDTapntTUbrplDPO2hdGzgrrRAz4CMBVK/GP51VpHtUhn/YXM0GL4AtftV+meiiIpVOz+KvQ3P0qRm1vfoj3y/LZKSy7JJDSbwuoZdba61arP4+go8HNSokFf6X+9yrG53jl9uPD1xkFLsdaYJohNZNPaStf00Y+S63It4ObR/bcQ+mDH5hmsS/ieJbS9hpCtn8RabARp1GgEwIDAQAB";	
		String deviceId = Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), base64EncodedPublicKey);
		
		ApiHandler = new Handler()
		{  
			@Override  
			public void handleMessage(Message msg) 
			{  	
				switch (msg.what)
				{
					case initialiseIAPHandler:
					{
						// IAP init
				        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvC9GIcjppSW74evROLIy+RF5xVrLqLZdGOowtr1uIhclaXwp2FPwpk3BfHiFHq/gDz0K2XzjI2vQrkm1UAgsgdSnuvdiKgiopVpWHjxSrvSmZx6uOOUATkN4AbJKn+SUAgmHSoeHcDTapntTUbrplDPO2hdGzgrrRAz4CMBVK/GP51VpHtUhn/YXM0GL4AtftV+meiiIpVOz+KvQ3P0qRm1vfoj3y/LZKSy7JJDSbwuoZdba61arP4+go8HNSokFf6X+9yrG53jl9uPD1xkFLsdaYJohNZNPaStf00Y+S63It4ObR/bcQ+mDH5hmsS/ieJbS9hpCtn8RabARp1GgEwIDAQAB";
				
				        // Create the helper, passing it our context and the public key to verify signatures with
				        mHelper = new IabHelper(TrueskateActivity.this, base64EncodedPublicKey);
				
				        // enable debug logging (for a production application, you should set this to false).
				        mHelper.enableDebugLogging(false);
				        
				        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
				        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
				        {
				            public void onIabSetupFinished(IabResult result) 
				            {
				                // Have we been disposed of in the meantime? If so, quit.
				                if (mHelper == null)
				                {
				                	TrueskateLib.initStore(false);
				                }
				                else
				                {				                
				                	// Oh noes, there was a problem.
					                if (!result.isSuccess()) 
					                {
					                	TrueskateLib.initStore(false);
					                }
					                else
					                {
					                	storeActive = true;
					                	TrueskateLib.initStore(true);
					                	
				                        if (inventoryAsyncInProgress == false)
				                        {				                         
				                        	// App specific inventory
				                            String[] moreSkus = { SKU_SKATE_PARK_2, SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, SKU_SLOW_MOTION_TIME, SKU_UNLOCK_ALL_MISSIONS };
				                            inventoryAsyncInProgress = true;
				                            mHelper.queryInventoryAsync(true, Arrays.asList(moreSkus), mGotInventoryListener);
				                        }
					                }
				                }
				            }
				        });
		                
		                break;
					}
					case finaliseIAPHandler:
					{
		                // cleanup
		                if (mHelper != null) 
		                {
		                	mHelper.dispose();
		                    mHelper = null;
		                }
		                
						break;
					}
					case restoreIAPHandler:
					{
		                if (mHelper != null)
					    {
		                	if (inventoryAsyncInProgress == false)
	                        {
					            mHelper.flagEndAsync(); 
		                        String[] moreSkus = { SKU_SKATE_PARK_2, SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION, SKU_SLOW_MOTION_TIME, SKU_UNLOCK_ALL_MISSIONS };
		                        inventoryAsyncInProgress = true;
		                        mHelper.queryInventoryAsync(true, Arrays.asList(moreSkus), mGotInventoryListener);
	                        }
					    }
						
						break;
					}
					case purchaseIAPHandler:
					{
	    	            // No developer payload is used
	    	            String payload = "";
	    	            
	    	            if (mHelper != null) 
	    	            {
	    	            	try { Thread.sleep(400); } 
	    					catch (InterruptedException e) { e.printStackTrace(); }
	    	            	
			                skuForError = (String) msg.obj;
			    	            
			    	        mHelper.launchPurchaseFlow(TrueskateActivity.this, (String) msg.obj, RC_REQUEST,  mPurchaseFinishedListener, payload);
	    	            }
						
						break;
					}
					case consume_SKU_SKATE_PARK_2_IAPHandler:
					{
		                // consume
		                if (mHelper != null) 
		                {
		                	mHelper.flagEndAsync();
		                	stopRestoreAsyncInProgress = true;
		                    mHelper.queryInventoryAsync(mConsumeSKU_SKATE_PARK_2Listener);
		                }
		                
						break;
					}
					case consume_SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION_IAPHandler:
					{
		                // consume
		                if (mHelper != null) 
		                {
		                	mHelper.flagEndAsync();
		                	stopRestoreAsyncInProgress = true;
		                    mHelper.queryInventoryAsync(mConsumeSKU_UNLIMITED_DECK_IMAGE_CUSTOMISATIONListener);
		                }
		                
						break;
					}
					case consume_SKU_SLOW_MOTION_TIME_IAPHandler:
					{
		                // consume
		                if (mHelper != null) 
		                {
		                	mHelper.flagEndAsync();
		                	stopRestoreAsyncInProgress = true;
		                    mHelper.queryInventoryAsync(mConsumeSKU_SLOW_MOTION_TIMEListener);
		                }
		                
						break;
					}
					case consume_SKU_UNLOCK_ALL_MISSIONS_IAPHandler:
					{
		                // consume
		                if (mHelper != null) 
		                {
		                	mHelper.flagEndAsync();
		                	stopRestoreAsyncInProgress = true;
		                    mHelper.queryInventoryAsync(mConsumeSKU_UNLOCK_ALL_MISSIONSListener);
		                }
		                
						break;
					}
					case imagePickerHandler:	
					{
						stopRestoreAsyncInProgress = true;
						
						// create intent to launch activity
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,  
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				 
						// set type to images
						photoPickerIntent.setType("image/*");
				 
						// launches photo picker and waits for result
						startActivityForResult(photoPickerIntent,  PICTURE_GALLERY );
											 						
						break;
					}
					case openWebsiteHandler:
					{
						stopRestoreAsyncInProgress = true;
						
						Uri webpage = Uri.parse((String)msg.obj);
					    Intent loWebIntent = new Intent(Intent.ACTION_VIEW, webpage);
					    startActivity(loWebIntent);
											 						
						break;
					}
				}
			}
		};
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		// LVL cleanup
		if (mChecker != null) 
		{
			mChecker.onDestroy();
			mChecker = null;
		}
        
		// IAP cleanup
        if (mHelper != null) 
        {
        	mHelper.dispose();
            mHelper = null;
        }
        
        if (isFinishing())
       	{
       		// make sure everything is cleared from memory
       		System.exit(0);
       	}
	}
	
	protected void onPause()
	{
		super.onPause();		
	}
	
	protected void onResume()
	{
		super.onResume();
		
		TrueskateLib.ResetFrameDelay();

		if (storeActive == true)
		{
			if (stopRestoreAsyncInProgress == false)
			{
				restorePurchases();
			}
			else
			{
				stopRestoreAsyncInProgress = false;
			}
		}
		
		if (mChecker != null)
		{
			// LVL check
			mChecker.checkAccess(mLicenseCheckerCallback);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	{
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, imageReturnedIntent)) 
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

            switch(requestCode) 
    		{ 
	    		case PICTURE_GALLERY:
	    			
	    	    	if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) 
	    	    	{
	    	            Uri selectedImage = imageReturnedIntent.getData();
	    	            String url = imageReturnedIntent.getData().toString();
	    	            boolean isPicasa = false;

	    	            if (url.matches("https?://\\w+\\.googleusercontent\\.com/.+")) 
	    	            {
	    	                isPicasa = true;
	    	            }
	    	            
	    	            // Get the selected image as a Bitmap
	    	            boolean bSuccess = false;
	    	            int nSize = 512;
	    	            
	    	            while ((nSize >= 64) && (bSuccess == false))
	    	            {
	    	            	try 
		    	            {
		    	            	Bitmap bm;
		    	            	if (isPicasa == false)
		    	            	{
		    	            		bm = decodeUriToBitmap(selectedImage, nSize);
		    	            	}
		    	            	else
		    	            	{
		    	            		bm = getPicasaBitmap("image_file_name.jpg", selectedImage, nSize);
		    	            	}
		    	            	
		    	            	if (bm != null)
		    	            	{
		    	            		int nNewWidth = bm.getWidth();
		    	            		int nNewHeight = bm.getHeight();
		    	            		
		       	            		if (nNewHeight > nSize)
		    	            		{
		    	            			nNewWidth = (nNewWidth * nSize) / nNewHeight;

		    	            			if (nNewWidth < 1)
		    	            				nNewWidth = 1;
		    	            			
		    	            			nNewHeight = nSize;
		    	            		}
		    	            		
		    	            		if (nNewWidth > nSize)
		    	            		{		    	            			
		    	            			nNewHeight = (nNewHeight * nSize) / nNewWidth;

		    	            			if (nNewHeight < 1)
		    	            				nNewHeight = 1;
		    	            			
		    	            			nNewWidth = nSize;
		    	            		}
		    	            		
		    	            		// Make divisible by 4
		    	            		nNewWidth = (nNewWidth >> 2) << 2;
		    	            		
		    	            		if (nNewWidth < 4)
		    	            			nNewWidth = 4;
		    	            				
		    	            		Bitmap s_bm = Bitmap.createScaledBitmap(bm, nNewWidth, nNewHeight, true);
		    	            		if (s_bm != null)
		    	            		{
			    	            		int nHeight = s_bm.getHeight();
			    	            		int nWidth = s_bm.getWidth();
			    	            		
			    	            		int[] nPixels = new int[nHeight * nWidth];
			    	            		s_bm.getPixels(nPixels, 0, nWidth, 0, 0, nWidth, nHeight);
			    	            		
			    	            		TrueskateLib.LoadFromPicker(nWidth, nHeight, s_bm.hasAlpha(), nPixels);
			    	            		
			    	            		nPixels = null;
			    								
		    	            			bSuccess = true;  			    		     
		    	            			s_bm.recycle();
			    	            	}		    	            					    	            		
		    	            		bm.recycle();
		    	            	}
		    	            	
		    	            	nSize = nSize / 2;
		    	            	
	    	            	} 
	    	            	catch (IOException e) 
		    		    	{
		    					e.printStackTrace();
		    					break;
		    				}
	    	            }
	    	            
	    	            if (bSuccess == false)
	    	            {
	    	            	TrueskateLib.CancelPicker();
	    	            }
	    	    	}
	    	    	else
	    	    	{
	    	    		TrueskateLib.CancelPicker();
	    	    	}
			    	break;
	    	}
        }
        else
        {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
	
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback 
    {
		public void allow(int reason) 
		{
			if (isFinishing()) 
			{
				// Don't update UI if Activity is finishing.
				return;
			}
		}

        public void dontAllow(int reason)
        {
    		if (isFinishing()) 
            {
		    	// Don't update UI if Activity is finishing.
			    return;
		    }
            
			if (reason == Policy.NOT_LICENSED)
			{
				showSimplePopUp();
			}
		}
        
        public void applicationError(int reason)
        {
        	if (isFinishing()) 
        	{
                // Don't update UI if Activity is finishing.
                return;
            }
        }
    }
	
	private void showSimplePopUp() 
    {
        
        if (bPopupOn == false)
        {
            bPopupOn = true;
	
	        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
	        helpBuilder.setTitle("App License");
	        helpBuilder.setMessage("Unable to find a valid license from the Google Play store. Please purchase from the store.");
	        helpBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which) 
	        	{
	            	TrueskateActivity.this.finish();
	        	}
	    	});
	   
	    	// Create the dialog.
	    	AlertDialog helpDialog = helpBuilder.create();
	    	helpDialog.show();
        }
    }
	
	class postThread extends Thread
	{
		postThread(boolean useUrlencoded_, String urlStr_, byte[] data_, int nDataLength_, int Context_)
		{
			useUrlencoded = useUrlencoded_;
			urlStr = urlStr_;
			data = data_;
			nDataLength = nDataLength_;
			Context = Context_;
		}
		
		boolean useUrlencoded;
		String urlStr;
		byte[] data;
		int nDataLength;
		int Context;
	}
	
	public void TaServer_InitialisePlatform(int nSize)
	{
		conn = new HttpURLConnection[nSize];
		for (int nLoop = 0; nLoop < nSize; nLoop++)
		{
			conn[nLoop] = null;
		}
	}
	
	public void TaServer_CancelPost(final int Context)
	{
		HttpURLConnection oConn = conn[Context];
		if (oConn != null)
		{
			oConn.disconnect();
			conn[Context] = null;
		}
	}
	
	public void TaServer_Post(boolean useUrlencoded, String urlStr, byte[] data, int nDataLength, int Context)
	{
		new postThread(useUrlencoded, urlStr, data, nDataLength, Context) 
		{
			
			public void run()
			{
				conn[Context] = null;				
				HttpURLConnection oConn = null;
				
				try 
				{
					URL url = new URL(this.urlStr);				
					oConn = (HttpURLConnection)url.openConnection();
					conn[Context] = oConn;
					oConn.setDoOutput(true);
					oConn.setUseCaches(false);
					oConn.setRequestMethod("POST");

					if (useUrlencoded == true)
					{
						oConn.setFixedLengthStreamingMode(data.length);
						oConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
					else
					{
						oConn.setFixedLengthStreamingMode(nDataLength);
						oConn.setRequestProperty("Content-Type", "application/octet-stream");
					}
					OutputStream out = oConn.getOutputStream();
					out.write(data);
					out.flush();
					out.close();

					int nError = oConn.getResponseCode();	
					
					if (nError == HttpURLConnection.HTTP_OK)
					{
						BufferedInputStream in = new BufferedInputStream(oConn.getInputStream());
						byte[] body = readStream(in);
						in.close();
						TrueskateLib.ServerResponse(body, body.length, Context);
					}					
					else
					{						
						TrueskateLib.ServerError(nError, Context);
					}
				}
				catch (MalformedURLException e) 
				{
					TrueskateLib.ServerError(500, Context);
					return;
				}
				catch (IOException e) 
				{
					TrueskateLib.ServerError(500, Context);
					return;
				}
				finally
				{
					if (oConn != null)
					{
						oConn.disconnect();
						conn[Context] = null;
					}
				}
			}
		}.start();
	}
	
	public void TaServer_GetDLC(String urlStr, byte[] data)
	{
		new postThread(true, urlStr, data, 0, 0) 
		{
			public void run()
			{				
				HttpURLConnection conn = null;
				
				try 
				{
					URL url = new URL(this.urlStr);				
					conn = (HttpURLConnection)url.openConnection();
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setFixedLengthStreamingMode(data.length);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.flush();
					out.close();
					
					TrueskateLib.setDlcSize(conn.getContentLength());
					
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
						byte[] buf = new byte[1024];
						for (;;) 
						{
							 int count = in.read(buf);
							 if (count == -1)
								 break;
							 
							 TrueskateLib.updateDlcRecievedSize(count, buf);
						}
						
						in.close();
						
						TrueskateLib.DlcOnloaded();
					}
					else
					{
						TrueskateLib.DlcError();
					}
				}
				catch (MalformedURLException e) 
				{
					TrueskateLib.DlcError();
					return;
				}
				catch (IOException e) 
				{
					TrueskateLib.DlcError();
					return;
				}
				finally
				{
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
	}
	
	public void TaServer_VerifyIAP(String urlStr, byte[] data, int Context)
	{
		new postThread(true, urlStr, data, 0, Context) 
		{
			public void run()
			{				
				HttpURLConnection conn = null;
				
				try 
				{
					URL url = new URL(this.urlStr);				
					conn = (HttpURLConnection)url.openConnection();
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setFixedLengthStreamingMode(data.length);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.connect();
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.flush();
					out.close();
					
					if (conn.getResponseCode() == 200)
					{
						BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
						byte[] body = readStream(in);
						in.close();
						
						String jsonstring = new String(body, "UTF-8");
						JSONObject jObject = new JSONObject(jsonstring);
						
						int nPlatform = jObject.getInt("platform"); 
						int nGameId = jObject.getInt("gameId");
						int nVerified = jObject.getInt("verified");
						int nError = jObject.getInt("error");
						
						TrueskateLib.IAPCheckSuccess(nPlatform, nGameId, nVerified, nError, Context);
					}
					else
					{
						TrueskateLib.IAPCheckFail(Context);
					}
				}
				catch (MalformedURLException e) 
				{
					TrueskateLib.IAPCheckFail(Context);
					return;
				}
				catch (IOException e) 
				{
					TrueskateLib.IAPCheckFail(Context);
					return;
				}
				catch (JSONException e) 
				{
					TrueskateLib.IAPCheckFail(Context);
					return;
				}
				finally
				{
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
	}

	private static byte[] readStream(InputStream in) throws IOException
	{
		byte[] buf = new byte[1024];	
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		
		for (;;) 
		{
			 int count = in.read(buf);
			 if (count == -1)
				 break;
			 
			 out.write(buf, 0, count);
		}
		
		return out.toByteArray();
	}
	
	// Server web open
	public void openWebsite(String address) 
	{
		Message msg = new Message();
    	
    	msg.what = openWebsiteHandler;
    	msg.obj = address;
    	ApiHandler.sendMessage(msg);
	}
	
    // ImagePicker
    public void startImagePicker() 
	{
		Message msg = new Message();
    	
    	msg.what = imagePickerHandler;
    	ApiHandler.sendMessage(msg);
	}
    private Bitmap getPicasaBitmap(String _filePath,Uri url,int nSize) throws FileNotFoundException{
        File root ;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        { 
             root = new File(Environment.getExternalStorageDirectory(), ".OCFL311");  
        }
        else
        { 
            root = getCacheDir(); 
        } 
        if(!root.exists()) root.mkdirs(); 
        File f= new File(root, _filePath);

        try (InputStream input = new URL(url.toString()).openStream();
             OutputStream output = new FileOutputStream (f)) {
            byte[] buffer = new byte[1024];
            int len ;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer,0,len);
                }
            output.close();

        // Now file is available, decode with original decodeFile function.
        return  decodeFileToBitmap(f.getPath(),nSize);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    private  Bitmap decodeFileToBitmap(String f,int nSize) throws FileNotFoundException{
        //decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(f, o);

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) 
		{
			if (width_tmp / 2 < nSize || height_tmp / 2 < nSize)
				break;
			
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
        return BitmapFactory.decodeFile(f, o2);
    }

    private Bitmap decodeUriToBitmap(Uri selectedImage,int nSize) throws IOException {

		//     Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		
		try (InputStream oStream = getContentResolver().openInputStream(selectedImage))
		{
			BitmapFactory.decodeStream(oStream, null, o);
		}
		    
		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) 
		{
			if (width_tmp / 2 < nSize || height_tmp / 2 < nSize)
				break;
			
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		
		try (InputStream oStream = getContentResolver().openInputStream(selectedImage))
		{
			return BitmapFactory.decodeStream(oStream, null, o2);
		}
    }
    
    // IAP
    public void storeInitialise()
	{
		Message msg = new Message();
    	
    	msg.what = initialiseIAPHandler;
    	ApiHandler.sendMessage(msg);
	}

	public void storeFinalise()
	{
		Message msg = new Message();
    	
    	msg.what = finaliseIAPHandler;
    	ApiHandler.sendMessage(msg);
	}
	
	public void onPurchase(String productId) 
	{
        if (storeActive == true)
        {
		    Message msg = new Message();
    	
        	msg.what = purchaseIAPHandler;
        	msg.obj = productId;
        	ApiHandler.sendMessage(msg);
        }
    }
	
	public void restorePurchases() 
	{
        if (storeActive == true)
        {
        	TrueskateLib.ResetIAPMessages();
        	
        	Message msg = new Message();
    	
        	msg.what = restoreIAPHandler;
        	ApiHandler.sendMessage(msg);
        }
    }
	
	public void consumePurchase(String productId)
    {
		if (storeActive == true)
        {
			Message msg = new Message();
	    	
	    	if (productId.equals(SKU_SKATE_PARK_2))
	       	{
	    		msg.what = consume_SKU_SKATE_PARK_2_IAPHandler;
	    	}
	    	else if (productId.equals(SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION))
	    	{
	    		msg.what = consume_SKU_UNLIMITED_DECK_IMAGE_CUSTOMISATION_IAPHandler;
	    	}
	    	else if (productId.equals(SKU_SLOW_MOTION_TIME))
	    	{
	    		msg.what = consume_SKU_SLOW_MOTION_TIME_IAPHandler;
	    	}
	    	else if (productId.equals(SKU_UNLOCK_ALL_MISSIONS))
	    	{
	    		msg.what = consume_SKU_UNLOCK_ALL_MISSIONS_IAPHandler;
	    	}
	    	else
	    	{
	    		return;
	    	}
	    	ApiHandler.sendMessage(msg);
        }
    }

	boolean verifyDeveloperPayload(Purchase p) 
	{
		return true;
	}  
    
	public boolean locateAppStorage()
	{
		ApplicationInfo appInfo = getApplicationInfo();

	    if (appInfo.sourceDir.startsWith("/data/")) 
	    {
			return true;
	    } 
	    else if (appInfo.sourceDir.startsWith("/mnt/") || appInfo.sourceDir.startsWith("/sdcard/")) 
	    {
			return false;
	    } 
	    else 
	    {
			return true;
	    }
	}

	public boolean haveNetworkConnection() 
	{
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    
	    for (NetworkInfo ni : netInfo) 
	    {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	        {
	        	if (ni.isConnected())
	            	haveConnectedWifi = true;
	        }
	        
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	        {
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	        }
	    }
	    
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	public int isTablet()
	{
		int intScreenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	int isTablet = 0;
    	
    	switch (intScreenSize) 
    	{
    		case Configuration.SCREENLAYOUT_SIZE_LARGE:
    		{
    			isTablet = 2;
    			break;
    		}
	  
	  		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	  		{
	  			isTablet = 1;
	  			break;
	  		}
	  
	  		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	  		{
	  			isTablet = 0;
	  			break;
	  		}
	  
	  		case Configuration.SCREENLAYOUT_SIZE_SMALL:
	  		{
	  			isTablet = 0;
	  			break;
	  		}
    	}
    	
    	return isTablet;
	}
}
