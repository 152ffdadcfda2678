/*
 * Stand-in for NSNotification of the bfglib ad and purchase SDK, which can't be had: a posted
 * notification's name and sender.
 */
package com.telvator.bfglib;

public class NSNotification
{
	public final String name;
	public final Object object;

	public NSNotification(String name, Object object)
	{
		this.name = name;
		this.object = object;
	}
}
