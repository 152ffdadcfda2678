// Stand-in for the Google Play Downloader Library's Helpers, which no registry serves.
// Written from its callers; only the member they call.
package com.google.android.vending.expansion.downloader;

public class Helpers
{
	/**
	 * The app's state_* string for a download state, found by name through RR.
	 */
	public static int getDownloaderStringResourceIDFromState(int state)
	{
		String name;
		switch (state)
		{
			case IDownloaderClient.STATE_IDLE: name = "state_idle"; break;
			case IDownloaderClient.STATE_FETCHING_URL: name = "state_fetching_url"; break;
			case IDownloaderClient.STATE_CONNECTING: name = "state_connecting"; break;
			case IDownloaderClient.STATE_COMPLETED: name = "state_completed"; break;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: name = "state_paused_network_unavailable"; break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST: name = "state_paused_by_request"; break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: name = "state_paused_wifi_disabled"; break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: name = "state_paused_wifi_unavailable"; break;
			case IDownloaderClient.STATE_PAUSED_ROAMING: name = "state_paused_roaming"; break;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: name = "state_paused_sdcard_unavailable"; break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED: name = "state_failed_unlicensed"; break;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL: name = "state_failed_fetching_url"; break;
			default: name = "state_unknown"; break;
		}
		// A name with no string resource gives 0 here, where the library returns its own compiled
		// R.string ids.
		return RR.string(name);
	}
}
