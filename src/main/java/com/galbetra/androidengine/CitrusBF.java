package com.galbetra.androidengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.telvator.bfglib.bfgManager;

/**
 * Big Fish adverts and purchase, for the engine's STRING_COMMAND_BIGFISH. HandleCommand takes
 * these values of nValue and answers 1 (0 for any other value):
 *   0  stop the adverts
 *   1  start the adverts
 *   2  buy the product whose id is in text
 * The purchase reaches the engine through JavaCallbacks.BigFishResult(productId, result), with
 * result 1 when paid and -1 when the purchase failed.
 */
public class CitrusBF
{
	private static final String TAG = "CitrusBF";

	private static final int BIGFISH_STOPADVERTS = 0;
	private static final int BIGFISH_STARTADVERTS = 1;
	private static final int BIGFISH_PURCHASE = 2;

	/**
	 * Held between HandleCommand and start, which the activity runs later; a second purchase
	 * before then replaces it.
	 */
	private static String productId = null;

	public static int HandleCommand(String text, int nValue)
	{
		switch (nValue)
		{
			case BIGFISH_STOPADVERTS:
				CitrusAndroidActivity.StopAdverts();
				return 1;

			case BIGFISH_STARTADVERTS:
				CitrusAndroidActivity.StartAdverts();
				return 1;

			case BIGFISH_PURCHASE:
				productId = text;
				CitrusAndroidActivity.BigFishStartPurchase();
				return 1;
		}
		return 0;
	}

	public static void start(Activity activity)
	{
		// Returns whether the purchase was paid.
		boolean paid = bfgManager.purchase(productId);
		Log.v(TAG, "purchase " + productId + (paid ? " paid" : " failed"));
		// The engine is told before the failure dialog is shown.
		JavaCallbacks.BigFishResult(productId, paid ? 1 : -1);
		if (!paid)
			activity.showDialog(CitrusAndroidActivity.DIALOG_BIGFISH);
	}

	public static void onCreateDialog(int id, AlertDialog.Builder builder)
	{
		builder.setMessage("The purchase failed.")
				.setPositiveButton(android.R.string.ok, null);
	}

	public static void Clean()
	{
		// After this, start would send a null product id.
		productId = null;
	}
}
