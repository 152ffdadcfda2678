/*
 * Stand-in for Google's analytics tracker, GoogleAnalyticsTracker, which no registry here serves,
 * and whose server can't be had. It keeps the open session's hits in order, as a dispatch would
 * send them, and logs each one. Nothing is sent.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker
{
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance = null;

	private String accountId = null;
	private final List<String> hits = new ArrayList<String>();

	public static synchronized GoogleAnalyticsTracker getInstance()
	{
		if (instance == null) instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context)
	{
		this.accountId = accountId;
		hits.clear();
		hit("session " + accountId + ", " + dispatchPeriod);
	}

	public void trackEvent(String category, String action, String label, int value)
	{
		hit("event " + category + ", " + action + ", " + label + ", " + value);
	}

	public void setCustomVar(int index, String name, String value)
	{
		hit("var " + index + ", " + name + ", " + value);
	}

	public void trackPageView(String page)
	{
		hit("page " + page);
	}

	public void stopSession()
	{
		Log.v(TAG, "session " + accountId + " stopped");
		accountId = null;
	}

	/**
	 * The hits of the last session opened, oldest first; they stay readable after stopSession.
	 */
	public List<String> getHits()
	{
		return hits;
	}

	private void hit(String hit)
	{
		if (accountId == null)
		{
			Log.w(TAG, "no session: " + hit);
			return;
		}
		Log.v(TAG, hit);
		hits.add(hit);
	}
}
