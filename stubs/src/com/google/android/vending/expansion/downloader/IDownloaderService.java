// Stand-in for the Google Play Downloader Library's IDownloaderService, which no registry serves.
// Written from its callers; only the requests they make.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	/**
	 * The library's interface also has requestAbortDownload and setDownloadFlags.
	 */
	void requestPauseDownload();

	void requestContinueDownload();

	/** Tells the service the client's messenger, to which it reports state and progress. */
	void onClientUpdated(Messenger clientMessenger);
}
