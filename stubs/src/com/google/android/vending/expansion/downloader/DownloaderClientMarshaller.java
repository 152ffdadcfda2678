// Stand-in for the Google Play Downloader Library's DownloaderClientMarshaller, which no registry
// serves. Written from its callers: it starts and binds the download service, and state and
// progress travel from the service to the client as Messages.
package com.google.android.vending.expansion.downloader;

import java.io.File;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderClientMarshaller
{
	private static final String TAG = "DownloaderClientMarshaller";
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	/**
	 * This is 1 here, while the library's DOWNLOAD_REQUIRED is 2 and its LVL_CHECK_REQUIRED is 1;
	 * only 0 means the same in both.
	 */
	private static final int DOWNLOAD_REQUIRED = 1;
	private static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;
	private static final int MSG_ONDOWNLOADPROGRESS = 2;

	/**
	 * NO_DOWNLOAD_REQUIRED when the main expansion file is in place; else starts the service
	 * and answers a non-zero value. The stand-in service shows no notification, so the
	 * PendingIntent that would open the activity from it is not kept.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException
	{
		return startIfRequired(context, serviceClass);
	}

	/** The same, from the service's alarm. */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException
	{
		return startIfRequired(context, serviceClass);
	}

	private static int startIfRequired(Context context, Class<?> serviceClass)
	{
		// The main file's version is the app's obb_version, as the app's own reader names it.
		Resources r = context.getResources();
		String packageName = context.getPackageName();
		int version = r.getInteger(r.getIdentifier("obb_version", "integer", packageName));
		File main = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/" + packageName + "/main." + version + "." + packageName + ".obb");
		// Only the file counts here; the library decides from its download database and a license
		// check.
		if (main.isFile())
		{
			return NO_DOWNLOAD_REQUIRED;
		}
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}

	/**
	 * The client's side: a messenger that delivers state and progress to the client on the main
	 * looper, and connect, which binds to the service and hands its messenger to the client.
	 */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MSG_ONDOWNLOADSTATE_CHANGED:
						client.onDownloadStateChanged(msg.arg1);
						break;
					case MSG_ONDOWNLOADPROGRESS:
						client.onDownloadProgress((DownloadProgressInfo)msg.obj);
						break;
				}
			}
		});
		final ServiceConnection connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				client.onServiceConnected(new Messenger(service));
			}

			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		return new IStub()
		{
			public Messenger getMessenger()
			{
				return messenger;
			}

			public void connect(Context c)
			{
				if (!c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE))
				{
					Log.e(TAG, "Cannot bind to the download service");
				}
			}
		};
	}

	/**
	 * The client as the service sees it: each report is sent to the client's messenger. The
	 * service and the client share one process, so progress travels as the Message's object.
	 */
	public static IDownloaderClient CreateProxy(final Messenger messenger)
	{
		return new IDownloaderClient()
		{
			public void onServiceConnected(Messenger m)
			{
				// The client gets the service's messenger from the binding, not from the service.
			}

			public void onDownloadStateChanged(int newState)
			{
				send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
			}

			public void onDownloadProgress(DownloadProgressInfo progress)
			{
				send(Message.obtain(null, MSG_ONDOWNLOADPROGRESS, progress));
			}

			private void send(Message msg)
			{
				try
				{
					messenger.send(msg);
				}
				catch (RemoteException e)
				{
					Log.e(TAG, "Client report lost: " + e);
				}
			}
		};
	}
}
