// Stand-in for the Google Play Downloader Library's RR, which no registry serves. Written from its
// callers: it finds the app's resources by name.
package com.google.android.vending.expansion.downloader;

import android.content.res.Resources;

public class RR
{
	private static Resources resources;
	private static String packageName;

	public static void DownloaderInit(Resources _resources, String _packageName)
	{
		resources = _resources;
		packageName = _packageName;
	}

	static int string(String name)
	{
		return resources.getIdentifier(name, "string", packageName);
	}
}
