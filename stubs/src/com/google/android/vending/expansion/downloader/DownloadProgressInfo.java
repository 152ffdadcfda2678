// Stand-in for the Google Play Downloader Library's DownloadProgressInfo, which no registry
// serves. Written from its callers; only the fields they read.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	public long mOverallTotal;		// bytes
	public long mOverallProgress;	// bytes
	public long mTimeRemaining;		// milliseconds
	public float mCurrentSpeed;		// KB per second

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
