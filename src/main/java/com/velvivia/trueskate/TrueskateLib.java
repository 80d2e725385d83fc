/*
 * Declares the native engine's entry points. The static block loads the trueskate library the
 * first time the class is used, and loadLibrary throws UnsatisfiedLinkError if it can't. The
 * activity calls the start-up methods first, then feeds store listings, purchase outcomes, picked
 * images and server answers back to the engine through the rest.
 */
package com.velvivia.trueskate;

// The JNI bridge: the native engine's entry points that the activity calls
public class TrueskateLib
{
	static
	{
		System.loadLibrary("trueskate");
	}

	// Start up
	public static native void SetMemoryLimits(int nLevel);
	public static native void initLowLatencySound(boolean bLowLatency, int nSampleRate, int nSampleSize);
	public static native void ExperiaZhack();
	public static native void ResetFrameDelay();

	// IAP
	public static native void initStore(boolean bActive);
	public static native void populateStore(String sku, String title, String description, String price);
	public static native void purchaseSuccess(String sku, String originalJson, String encodedSignature);
	public static native void purchaseFail(String sku, int nError);
	public static native void ResetIAPMessages();

	// Image Picker
	public static native void LoadFromPicker(int nWidth, int nHeight, boolean bAlpha, int[] nPixels);
	public static native void CancelPicker();

	// Server
	public static native void ServerResponse(byte[] body, int nLength, int Context);
	/**
	 * As with ServerResponse, Context is the number given with the request, and ServerTest expects
	 * it back unchanged. nError is an HTTP status such as 404, or 500 when no connection was made.
	 */
	public static native void ServerError(int nError, int Context);
	public static native void setDlcSize(int nSize);
	public static native void updateDlcRecievedSize(int nCount, byte[] data);
	public static native void DlcOnloaded();
	public static native void DlcError();
	public static native void IAPCheckSuccess(int nPlatform, int nGameId, int nVerified, int nError, int Context);
	public static native void IAPCheckFail(int Context);
}
