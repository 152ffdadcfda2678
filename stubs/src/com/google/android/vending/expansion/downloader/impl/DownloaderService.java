// Stand-in for the Google Play Downloader Library's DownloaderService, which no registry serves.
// Written from its callers. The download first asks Google Play's licence server for the file's
// URL; that server can't be had, so the stand-in for its answer always refuses, and a download
// that starts ends in STATE_FAILED_UNLICENSED. No key is made, read or decoded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService
{
	private Messenger mServiceMessenger;
	private IDownloaderClient mClient;
	private int mState = IDownloaderClient.STATE_IDLE;

	/** The app's licensing key, for the licence server. */
	public abstract String getPublicKey();

	/** The salt for the licence answer's cache. */
	public abstract byte[] getSALT();

	/** The receiver that the service's alarms restart it through. */
	public abstract String getAlarmReceiverClassName();

	@Override
	public void onCreate()
	{
		super.onCreate();
		mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
		startDownload();
	}

	/** The binder of the messenger that the client's requests arrive on. */
	@Override
	public IBinder onBind(Intent intent)
	{
		return mServiceMessenger.getBinder();
	}

	private void startDownload()
	{
		setState(IDownloaderClient.STATE_FETCHING_URL);
		// Stand-in for the licence server's answer: always refused.
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void setState(int state)
	{
		mState = state;
		if (mClient != null)
		{
			mClient.onDownloadStateChanged(state);
		}
	}

	public void requestPauseDownload()
	{
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	/**
	 * Continuing runs the refused licence check again, so it always ends in
	 * STATE_FAILED_UNLICENSED, where the library's service would resume the download.
	 */
	public void requestContinueDownload()
	{
		startDownload();
	}

	/** The client is told the current state at once. */
	public void onClientUpdated(Messenger clientMessenger)
	{
		mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
		mClient.onDownloadStateChanged(mState);
	}
}
