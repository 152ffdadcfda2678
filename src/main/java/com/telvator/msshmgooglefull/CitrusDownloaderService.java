/*
 * Supplies the expansion download service with its licensing public key, salt and alarm receiver
 * class, reading the key and salt from string resources.
 */
package com.telvator.msshmgooglefull;

import android.util.Base64;

import com.galbetra.androidengine.CitrusPurchaseManager;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class CitrusDownloaderService extends DownloaderService
{
	public CitrusDownloaderService()
	{
	}
	@Override
	public String getPublicKey()
	{
		//The key is stored twiddled across two string resources.
		return CitrusPurchaseManager.TwiddleBase64(getString(R.string.as), getString(R.string.ax));
	}

	@Override
	public byte[] getSALT()
	{
		// The salt resource holds Base64 text, decoded here into the raw salt bytes.
		return Base64.decode(getString(R.string.salt), Base64.DEFAULT);
	}

	@Override
	public String getAlarmReceiverClassName()
	{
		// The alarm receiver's class name is returned so the service's wake-up alarms reach
		// CitrusAlarmReceiver, which restarts this service.
		return CitrusAlarmReceiver.class.getName();
	}

}
