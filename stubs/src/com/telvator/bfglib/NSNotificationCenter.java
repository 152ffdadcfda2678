/*
 * Stand-in for NSNotificationCenter of the bfglib ad and purchase SDK, which can't be had.
 * Observers name a public method for a notification; posting that notification calls the method
 * with an NSNotification.
 */
package com.telvator.bfglib;

import java.util.ArrayList;

public class NSNotificationCenter
{
	private static class Observer
	{
		final Object target;
		final String methodName;
		final String notificationName;
		final Object sender;

		Observer(Object target, String methodName, String notificationName, Object sender)
		{
			this.target = target;
			this.methodName = methodName;
			this.notificationName = notificationName;
			this.sender = sender;
		}
	}

	private static NSNotificationCenter center = null;
	private final ArrayList<Observer> observers = new ArrayList<Observer>();

	public static synchronized NSNotificationCenter defaultCenter()
	{
		if (center == null) center = new NSNotificationCenter();
		return center;
	}

	/**
	 * A null sender observes the notification from any sender.
	 */
	public synchronized void addObserver(Object observer, String methodName, String notificationName, Object sender)
	{
		observers.add(new Observer(observer, methodName, notificationName, sender));
	}

	public void postNotification(String notificationName, Object sender)
	{
		NSNotification notification = new NSNotification(notificationName, sender);
		ArrayList<Observer> list;
		synchronized (this)
		{
			list = new ArrayList<Observer>(observers);
		}
		for (Observer o : list)
		{
			if (!notificationName.equals(o.notificationName)) continue;
			if (o.sender != null && o.sender != sender) continue;
			try
			{
				o.target.getClass().getMethod(o.methodName, NSNotification.class).invoke(o.target, notification);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
