/*
 * Stand-in for bfgManager of the bfglib ad and purchase SDK, which can't be had. It shows no
 * adverts and only keeps whether they would be showing. Every purchase answers unpaid, unless a
 * test has called payNextPurchase first.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;

public class bfgManager
{
	private static boolean showingAds = false;
	private static boolean payNext = false;

	public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
	{
	}

	public static void activityCreated(Activity activity)
	{
	}

	public static void pause(Class<?> activityClass)
	{
	}

	public static void resume(Class<?> activityClass)
	{
	}

	public static void activityFinished(Class<?> activityClass)
	{
	}

	public static void destroy()
	{
		showingAds = false;
	}

	public static void startAds(int placement)
	{
		showingAds = true;
	}

	public static void stopAds()
	{
		showingAds = false;
	}

	public static boolean isShowingAds()
	{
		return showingAds;
	}

	/**
	 * Returns whether the product was paid for: false, unless a test asked for one paid purchase.
	 */
	public static boolean purchase(String productId)
	{
		boolean paid = payNext;
		payNext = false;
		return paid;
	}

	/**
	 * For tests only: the next purchase is paid.
	 */
	public static void payNextPurchase()
	{
		payNext = true;
	}
}
