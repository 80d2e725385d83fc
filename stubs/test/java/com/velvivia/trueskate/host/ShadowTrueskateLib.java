// Stand-in for the native engine behind TrueskateLib: the engine can't be had here, so each
// call the game makes into it is recorded with its arguments (tests read them) and printed.
package com.velvivia.trueskate.host;

import com.velvivia.trueskate.TrueskateLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrueskateLib.class)
public class ShadowTrueskateLib
{
	// Each call: its name, then its arguments
	public static final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

	// The arguments of each call of that name, in order
	public static List<Object[]> argsOf(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls)
		{
			if (call[0].equals(name))
				found.add(Arrays.copyOfRange(call, 1, call.length));
		}
		return found;
	}

	static void record(String name, Object... args)
	{
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy(args, 0, call, 1, args.length);
		calls.add(call);

		StringBuilder line = new StringBuilder("engine <- " + name + "(");
		for (int nLoop = 0; nLoop < args.length; nLoop++)
		{
			Object arg = args[nLoop];
			line.append(nLoop > 0 ? ", " : "");
			line.append(arg instanceof byte[] ? "byte[" + ((byte[]) arg).length + "]"
					: arg instanceof int[] ? "int[" + ((int[]) arg).length + "]" : String.valueOf(arg));
		}
		System.out.println(line.append(")"));
	}

	@Implementation
	protected static void SetMemoryLimits(int nLevel)
	{
		record("SetMemoryLimits", nLevel);
	}

	@Implementation
	protected static void initLowLatencySound(boolean bLowLatency, int nSampleRate, int nSampleSize)
	{
		record("initLowLatencySound", bLowLatency, nSampleRate, nSampleSize);
	}

	@Implementation
	protected static void ExperiaZhack()
	{
		record("ExperiaZhack");
	}

	@Implementation
	protected static void ResetFrameDelay()
	{
		record("ResetFrameDelay");
	}

	@Implementation
	protected static void initStore(boolean bActive)
	{
		record("initStore", bActive);
	}

	@Implementation
	protected static void populateStore(String sku, String title, String description, String price)
	{
		record("populateStore", sku, title, description, price);
	}

	@Implementation
	protected static void purchaseSuccess(String sku, String originalJson, String encodedSignature)
	{
		record("purchaseSuccess", sku, originalJson, encodedSignature);
	}

	@Implementation
	protected static void purchaseFail(String sku, int nError)
	{
		record("purchaseFail", sku, nError);
	}

	@Implementation
	protected static void ResetIAPMessages()
	{
		record("ResetIAPMessages");
	}

	@Implementation
	protected static void LoadFromPicker(int nWidth, int nHeight, boolean bAlpha, int[] nPixels)
	{
		record("LoadFromPicker", nWidth, nHeight, bAlpha, nPixels.clone());
	}

	@Implementation
	protected static void CancelPicker()
	{
		record("CancelPicker");
	}

	@Implementation
	protected static void ServerResponse(byte[] body, int nLength, int Context)
	{
		record("ServerResponse", body.clone(), nLength, Context);
	}

	@Implementation
	protected static void ServerError(int nError, int Context)
	{
		record("ServerError", nError, Context);
	}

	@Implementation
	protected static void setDlcSize(int nSize)
	{
		record("setDlcSize", nSize);
	}

	// The game reuses its buffer: keep the bytes this call hands on
	@Implementation
	protected static void updateDlcRecievedSize(int nCount, byte[] data)
	{
		record("updateDlcRecievedSize", nCount, Arrays.copyOf(data, nCount));
	}

	@Implementation
	protected static void DlcOnloaded()
	{
		record("DlcOnloaded");
	}

	@Implementation
	protected static void DlcError()
	{
		record("DlcError");
	}

	@Implementation
	protected static void IAPCheckSuccess(int nPlatform, int nGameId, int nVerified, int nError, int Context)
	{
		record("IAPCheckSuccess", nPlatform, nGameId, nVerified, nError, Context);
	}

	@Implementation
	protected static void IAPCheckFail(int Context)
	{
		record("IAPCheckFail", Context);
	}
}
