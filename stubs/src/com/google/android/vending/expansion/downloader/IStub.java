// Stand-in for the Google Play Downloader Library's IStub, which no registry serves.
// Written from its callers; only the members they call.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The library's IStub also has disconnect(Context).
 */
public interface IStub
{
	/** The messenger that delivers state and progress to the client. */
	Messenger getMessenger();

	/** Binds to the download service. */
	void connect(Context c);
}
