// Stand-in for the Google Play Downloader Library's DownloaderServiceMarshaller, which no registry
// serves. Written from its callers: requests travel from the client to the service as Messages.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
	private static final String TAG = "DownloaderServiceMarshaller";
	private static final int MSG_REQUEST_PAUSE = 1;
	private static final int MSG_REQUEST_CONTINUE = 2;
	private static final int MSG_CLIENT_UPDATED = 3;

	/**
	 * The service as the client sees it: each request is sent to the service's messenger.
	 */
	public static IDownloaderService CreateProxy(final Messenger messenger)
	{
		return new IDownloaderService()
		{
			public void requestPauseDownload()
			{
				send(Message.obtain(null, MSG_REQUEST_PAUSE));
			}

			public void requestContinueDownload()
			{
				send(Message.obtain(null, MSG_REQUEST_CONTINUE));
			}

			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
				msg.replyTo = clientMessenger;
				send(msg);
			}

			private void send(Message msg)
			{
				try
				{
					messenger.send(msg);
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Service request lost: " + e);
				}
			}
		};
	}

	/**
	 * The service's messenger: requests arrive on the main looper and go to the service.
	 */
	public static Messenger CreateStub(final IDownloaderService service)
	{
		return new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MSG_REQUEST_PAUSE:
						service.requestPauseDownload();
						break;
					case MSG_REQUEST_CONTINUE:
						service.requestContinueDownload();
						break;
					case MSG_CLIENT_UPDATED:
						service.onClientUpdated(msg.replyTo);
						break;
				}
			}
		});
	}
}
