/*
 * Holds a CitrusGoogleDownloader created by start and drops the reference in stop; start always
 * returns true.
 */
package com.galbetra.androidengine;

import com.telvator.msshmgooglefull.CitrusGoogleDownloader;

public class CitrusGoogleDownloaderInterface {

	private static Object citrusGoogleDownloader = null;
	
	//-----------------------------------------------------------------------
	/**
	 * Start
	 */
	public static boolean start() {
		citrusGoogleDownloader = new CitrusGoogleDownloader();
		return true;
	}
	
	//-----------------------------------------------------------------------
	/**
	 * stop
	 */
	public static void stop() {
		citrusGoogleDownloader = null;
	}
}
