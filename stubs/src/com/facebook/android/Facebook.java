/*
 * Stand-in for the Facebook Android SDK's Facebook class (outside code) and for Facebook's sign-in
 * service. authorize starts the login activity for a result (action LOGIN_ACTION, request code
 * AUTHORIZE_REQUEST, extras "client_id" and "scope"); the host (a test or a run) answers it. An
 * answer with RESULT_OK whose "access_token" extra is a token that Graph knows signs in (an
 * optional long "expires_in" extra gives its lifetime in seconds); a cancelled answer cancels.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook {
	public static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
	public static final int AUTHORIZE_REQUEST = 0xFB;
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private DialogListener authListener;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions,
			DialogListener listener) {
		authListener = listener;
		Intent intent = new Intent(LOGIN_ACTION);
		intent.putExtra("client_id", appId);
		if (permissions != null) {
			intent.putExtra("scope", TextUtils.join(",", permissions));
		}
		try {
			activity.startActivityForResult(intent, AUTHORIZE_REQUEST);
		} catch (ActivityNotFoundException e) {
			// This reports an error, while the SDK instead falls back to its web login dialog when
			// no login activity is found.
			listener.onError(new DialogError(e.getMessage()));
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST || authListener == null) {
			return;
		}
		DialogListener listener = authListener;
		authListener = null;
		if (resultCode != Activity.RESULT_OK) {
			listener.onCancel();
			return;
		}
		String token = data == null ? null : data.getStringExtra(TOKEN);
		boolean known;
		synchronized (Graph.class) {
			known = token != null && Graph.tokens.contains(token);
		}
		if (!known) {
			listener.onFacebookError(new FacebookError("Invalid access token"));
			return;
		}
		long expiresIn = data.getLongExtra(EXPIRES, 0);
		setAccessToken(token);
		setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
		listener.onComplete(data.getExtras());
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
