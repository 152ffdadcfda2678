package com.facebook.example;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.IOException;

/**
 * A request listener that logs the error callbacks; subclasses handle the response.
 */
public abstract class BaseRequestListener implements RequestListener {
	static final String TAG = "BaseRequestListener";

	/**
	 * Errors are only logged, so a subclass that overrides just onComplete gets no other call when
	 * a request fails.
	 */
	@Override
	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, "onFacebookError: " + e.getMessage());
	}

	@Override
	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "onIOException: " + e.getMessage());
	}
}
