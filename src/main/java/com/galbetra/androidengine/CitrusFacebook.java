/*
 * Bridges the engine to the Facebook Android SDK through static entry points. Start builds the
 * Facebook object, restores a saved session and registers the single instance for session events;
 * LogIn, LogOut, the uploads and the place or friend requests then act on shared static state. A
 * non-null mAsyncRunner gates every request. It exists once a valid session was restored or
 * authorize was called, and LogOut drops it. Request results arrive on listener threads and go
 * back through JavaCallbacks, as do login state changes and the user's name, which is also cached
 * in activity preferences. LogIn2 and onAuthSucceed use mFacebook directly, so Start must run
 * first.
 */
package com.galbetra.androidengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.example.BaseRequestListener;
import com.facebook.example.Places;
import com.facebook.example.SessionEvents;
import com.facebook.example.SessionStore;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CitrusFacebook implements SessionEvents.AuthListener,
		SessionEvents.LogoutListener {
	/**
	 * Codes returned by the upload, location and friend calls and passed to FacebookCallback.
	 * Start, LogIn, LogIn2, LogOut and SetPermissions instead return NONE + 1 or NONE + 2, that is
	 * 1 or 2, which share their values with PARAMETERS and NOT_INITIALISED.
	 */
	public static final int FACEBOOK_ERROR_NONE = 0;
	public static final int FACEBOOK_ERROR_PARAMETERS = 1;
	public static final int FACEBOOK_ERROR_NOT_INITIALISED = 2;
	public static final int FACEBOOK_ERROR_NOT_AUTHENTICATED = 3;
	public static final int FACEBOOK_ERROR_NOT_IMPLEMENTED = 4;
	public static final int FACEBOOK_ERROR_BUSY = 5;
	public static final int FACEBOOK_ERROR_CANCELLED = 6;
	public static final int FACEBOOK_ERROR_OTHER = 7;

	static final String TAG = "CitrusFacebook";

	/**
	 * Created by Start and registered as the auth and logout listener; all other state here is
	 * static.
	 */
	private static CitrusFacebook instance = null;

	private static Facebook mFacebook;
	/**
	 * Null until a session is valid or a login was requested, and reset to null by LogOut. Every
	 * request method returns NOT_AUTHENTICATED or skips its work while it is null.
	 */
	private static AsyncFacebookRunner mAsyncRunner;

	public static AsyncFacebookRunner GetRunner() {
		return CitrusFacebook.mAsyncRunner;
	}

	private static String userName = "";

	private static String[] asFacebookPermissions = null;

	/**
	 * Mirrored to JavaCallbacks on each write through SetLoggedIn, so change it only through that
	 * setter.
	 */
	private static boolean _bLoggedIn = false;

	private static boolean GetLoggedIn() {
		return _bLoggedIn;
	}

	private static void SetLoggedIn(boolean bFlag) {
		_bLoggedIn = bFlag;
		// Reports to JavaCallbacks even when the value did not change; for example, onLogoutBegin
		// and onLogoutFinish both report false.
		JavaCallbacks.instance.setFacebookLoggedin(_bLoggedIn);
	}

	/**
	 * CitrusFacebook - Set Permissions
	 * 
	 * @return status code
	 */
	public static int SetPermissions(String sPermissions) {
		// Splits on commas without trimming: "email,user_photos" gives two entries, while "a, b"
		// keeps the leading space in " b". Until this is called, LogIn2 passes null permissions.
		// The return value is always 1.
		asFacebookPermissions = sPermissions.split(",");
		return FACEBOOK_ERROR_NONE + 1;
	}

	/**
	 * CitrusFacebook - Start
	 * 
	 * @return 2 if already logged in, 1 otherwise
	 */
	public static int Start(String sAppID) {
		// The order matters: the session is restored into the new Facebook object before the
		// logged-in flag is read from isSessionValid, and the listeners are registered before any
		// login can fire events.
		instance = new CitrusFacebook();

		mFacebook = new Facebook(sAppID);
		SessionStore.restore(mFacebook, CitrusAndroidActivity.i);
		SessionEvents.addAuthListener(instance);
		SessionEvents.addLogoutListener(CitrusFacebook.instance);

		SetLoggedIn(mFacebook.isSessionValid());

		// Without a valid restored session no runner is made here; LogIn2 creates it later.
		if (GetLoggedIn())
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		// A cached name is pushed to the engine at once. An empty or missing name triggers
		// GetName, which does nothing without a runner or token; in that case onAuthSucceed
		// fetches the name later.
		userName = LoadName();
		if (userName == null) {
			userName = "";
		} else if (!"".equals(userName)) {
			JavaCallbacks.FacebookName(userName);
		}

		if ("".equals(userName)) {
			GetName();
		}

		// Returns 2 when the restored session is valid, 1 otherwise.
		return GetLoggedIn() ? FACEBOOK_ERROR_NONE + 2 : FACEBOOK_ERROR_NONE + 1;
	}

	/**
	 * CitrusFacebook - LogIn
	 * 
	 * @return 2 if already logged in, 1 if a login was requested
	 */
	public static int LogIn() {
		Log.v(TAG, "LogIn:E");
		if (GetLoggedIn()) {
			Log.v(TAG, "LogIn:TRUE");
			return FACEBOOK_ERROR_NONE + 2;
		} else {
			// Login does not start on the calling thread; the request is handed to the activity
			// through SendThreadMessage with MSG_FACEBOOKLOGIN.
			CitrusAndroidActivity
					.SendThreadMessage(CitrusAndroidActivity.MSG_FACEBOOKLOGIN);
			return FACEBOOK_ERROR_NONE + 1;
		}
	}

	/**
	 * CitrusFacebook - LogIn2 - internal function call
	 * 
	 * @return status code
	 */
	public static int LogIn2() {
		// Sets both activity flags before authorize opens the login;
		// LoginDialogListener.onComplete clears FIX_TIMEOUT_BUG again.
		CitrusAndroidActivity.FIX_OPENGL_BUG = true;
		CitrusAndroidActivity.FIX_TIMEOUT_BUG = true;
		mFacebook.authorize(CitrusAndroidActivity.i, asFacebookPermissions,
				new LoginDialogListener());
		// The runner is made right after authorize is called, before the outcome is known. From
		// here on, request methods pass their runner check and rely on the access-token check
		// until login completes.
		if (mAsyncRunner == null)
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		Log.v(TAG, "LogIn:X");
		return FACEBOOK_ERROR_NONE + 1;
	}

	/**
	 * CitrusFacebook - LogOut
	 * 
	 * @return 2 if not logged in, 1 if a logout was started
	 */
	public static int LogOut() {
		Log.v(TAG, "LogOut:E");
		if (!GetLoggedIn()) {
			return FACEBOOK_ERROR_NONE + 2;
		} else {
			// Fires logout-begin listeners, among them this instance's onLogoutBegin, so the flag
			// is cleared before the network logout runs.
			SessionEvents.onLogoutBegin();
			CitrusFacebook.mAsyncRunner.logout(CitrusAndroidActivity.i,
					new LogoutRequestListener());
			// The runner is dropped and the cached name erased at once, while the server logout is
			// still running; LogoutRequestListener handles its result.
			mAsyncRunner = null;
			userName = "";
			SaveName("");
			return FACEBOOK_ERROR_NONE + 1;
		}
	}

	/**
	 * CitrusFacebook - UploadPicture
	 * 
	 * @return FACEBOOK_ERROR_NONE if successful, error code otherwise
	 */
	public static int UploadPicture(byte[] imgData, String message,
			int bCallback) {
		// Checks run in order: empty data, missing runner, then missing access token. Returning
		// NONE only means the POST to me/photos was queued; the outcome arrives later at
		// PhotoUploadListener.
		if (imgData == null || imgData.length == 0) {
			return FACEBOOK_ERROR_PARAMETERS;
		}
		if (mAsyncRunner == null) {
			return FACEBOOK_ERROR_NOT_AUTHENTICATED;
		}
		String token = CitrusFacebook.mFacebook.getAccessToken();
		if (token == null) {
			return FACEBOOK_ERROR_NOT_AUTHENTICATED;
		}

		Bundle params = new Bundle();
		params.putString("access_token", token);
		params.putByteArray("source", imgData);
		if (message != null) {
			params.putString("message", message);
		}

		CitrusFacebook.mAsyncRunner.request("me/photos", params, "POST",
				new PhotoUploadListener(), null);
		return FACEBOOK_ERROR_NONE;
	}

	/**
	 * CitrusFacebook - UploadWall
	 * 
	 * @return FACEBOOK_ERROR_NONE if successful, error code otherwise
	 */
	public static int UploadWall(String[] stringsAndTags, int bCallback) {
		// Expects key and value pairs in alternating order. With an odd length the last key has no
		// value and the loop below throws.
		if (stringsAndTags == null || stringsAndTags.length < 2) {
			return FACEBOOK_ERROR_PARAMETERS;
		}
		if (mAsyncRunner == null) {
			return FACEBOOK_ERROR_NOT_AUTHENTICATED;
		}
		String token = CitrusFacebook.mFacebook.getAccessToken();
		if (token == null) {
			return FACEBOOK_ERROR_NOT_AUTHENTICATED;
		}

		Bundle params = new Bundle();
		params.putString("access_token", token);

		// Each pair becomes a Bundle entry: {"message","hi","link","x"} gives message=hi and
		// link=x. A repeated key keeps the later value.
		for (int i = 0; i < stringsAndTags.length; i += 2) {
			params.putString(stringsAndTags[i], stringsAndTags[i + 1]);
		}

		CitrusFacebook.mAsyncRunner.request("me/feed", params, "POST",
				new WallUploadListener(), null);
		return FACEBOOK_ERROR_NONE;
	}

	/**
	 * CitrusFacebook - ChooseLocation
	 * 
	 * @return FACEBOOK_ERROR_NONE if successful, error code otherwise
	 */
	public static int ChooseLocation(double latitude, double longitude, int radius, int count) {
		// The search values are stored in Places before the authentication check, so they are kept
		// even when NOT_AUTHENTICATED is returned.
		Places.radius = radius;
		Places.latitude = latitude;
		Places.longitude = longitude;
		Places.count = count;
		if (mAsyncRunner == null) {
			return FACEBOOK_ERROR_NOT_AUTHENTICATED;
		}
		// Only posts MSG_FACEBOOKLOCATION to the activity; NONE does not report whether a place
		// was chosen.
		CitrusAndroidActivity
				.SendThreadMessage(CitrusAndroidActivity.MSG_FACEBOOKLOCATION);
		return FACEBOOK_ERROR_NONE;
	}
	
	/**
	 * CitrusFacebook - ShowFriendList
	 * 
	 * @return FACEBOOK_ERROR_NONE if successful, error code otherwise
	 */
	public static int ShowFriendList() {
		if (mAsyncRunner == null) {
			return FACEBOOK_ERROR_NOT_AUTHENTICATED;
		}

		// Same hand-off as ChooseLocation, using MSG_FACEBOOKFRIENDS.
		CitrusAndroidActivity
				.SendThreadMessage(CitrusAndroidActivity.MSG_FACEBOOKFRIENDS);
		return FACEBOOK_ERROR_NONE;
	}

	/**
	 * CitrusFacebook - onActivityResult
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The activity must forward results here so the SDK can finish an authorize started in
		// LogIn2; calls before Start are ignored.
		if (mFacebook != null) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * CitrusFacebook - onAuthSucceed
	 */
	@Override
	public void onAuthSucceed() {
		SetLoggedIn(true);

		// Persists the new token so the next Start can restore it.
		SessionStore.save(mFacebook, CitrusAndroidActivity.i);

		Log.v(TAG, "onAuthSucceed");

		// Fetches the name only when none is cached, which covers a first login after Start found
		// no runner.
		if (userName == "") {
			GetName();
		}
	}

	/**
	 * CitrusFacebook - onAuthFail
	 */
	@Override
	public void onAuthFail(String error) {
		SetLoggedIn(false);
		Log.v(TAG, "onAuthFail");
	}

	/**
	 * CitrusFacebook - onLogoutBegin
	 */
	@Override
	public void onLogoutBegin() {
		SetLoggedIn(false);
	}

	/**
	 * CitrusFacebook - onLogoutFinish
	 */
	@Override
	public void onLogoutFinish() {
		// Clears the stored session so the next Start does not restore it.
		SetLoggedIn(false);
		SessionStore.clear(CitrusAndroidActivity.i);
	}

	/**
	 * Stores the name under "facebookname" in this activity's private preferences. From API 9 up,
	 * apply writes asynchronously; below that, commit blocks. LogOut stores "" here.
	 */
	@SuppressLint("NewApi")
	private static void SaveName(String userName) {
		SharedPreferences settings = CitrusAndroidActivity.i.getPreferences(
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("facebookname", userName);
		// Commit the edits
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/**
	 * Any exception, for example when CitrusAndroidActivity.i is null, yields "", which Start
	 * treats as no cached name.
	 */
	private static String LoadName() {
		String defaultValue = "";
		try {
			SharedPreferences settings = CitrusAndroidActivity.i
					.getPreferences(Context.MODE_PRIVATE);
			defaultValue = settings.getString("facebookname", "");
		} catch (Exception ex) {
		}
		return defaultValue;
	}

	/**
	 * Does nothing without a runner or access token; otherwise it GETs "me" and lets
	 * GetNameListener store and report the name.
	 */
	private static void GetName() {
		if (mAsyncRunner != null) {
			String token = CitrusFacebook.mFacebook.getAccessToken();
			if (token != null) {
				Bundle params = new Bundle();
				params.putString("access_token", token);
				CitrusFacebook.mAsyncRunner.request("me", params, "GET",
						new GetNameListener(), null);
			}
		}
	}

	//
	// Login Listener for authorization request 要求のための リスナ
	//
	private static final class LoginDialogListener implements Facebook.DialogListener {
		/**
		 * Each failure path reports through SessionEvents.onLoginError and clears the flag; a
		 * cancel is reported with the text "Action Canceled". On success it notifies login
		 * listeners and sets the flag.
		 */
		static final String TAG = "CitrusFacebook." + "LoginDialogListener";

		@Override
		public void onComplete(Bundle values) {
			CitrusAndroidActivity.FIX_TIMEOUT_BUG = false;
			SessionEvents.onLoginSuccess();
			Log.v(TAG, "onComplete");
			SetLoggedIn(true);
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
			Log.v(TAG, "onFacebookError:" + error.getMessage());
			SetLoggedIn(false);
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
			Log.v(TAG, "onError:" + error.getMessage());
			SetLoggedIn(false);
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
			Log.v(TAG, "onCancel");
			SetLoggedIn(false);
		}
	}

	//
	// Handle request to get name ， リクエストを取得する際に、名前
	//

	public static class GetNameListener extends BaseRequestListener {
		/**
		 * Responses with an "error" object, without "name" or with JSON that does not parse are
		 * dropped silently, leaving userName and the cached value unchanged.
		 */
		@Override
		public void onComplete(final String response, final Object state) {
			try {
				// process the response here: get name
				// (executed in background thread)

				JSONObject json = new JSONObject(response);

				final JSONObject error = json.optJSONObject("error");
				if (error != null) {
					// There was an error
				} else {
					String name = json.getString("name");
					if (name != null && name != "") {
						userName = name;

						SaveName(name);
						JavaCallbacks.FacebookName(name);
					}
				}
			} catch (final FacebookError error) {
			} catch (JSONException e) {
			}
		}
	}

	//
	// Handle request to upload picture リクエストは、画像をアップロード
	//

	public static class PhotoUploadListener extends BaseRequestListener {
		/**
		 * The second FacebookCallback argument is true for photo results, which sets them apart
		 * from wall posts (false). On success the new object's "id" is passed with NONE; failures
		 * pass the error message with FACEBOOK_ERROR_OTHER.
		 */
		@Override
		public void onComplete(final String response, final Object state) {
			try {
				// process the response here: report the photo id
				// (executed in background thread)

				JSONObject json = new JSONObject(response);

				final JSONObject error = json.optJSONObject("error");
				Log.d(TAG, "Photo Response: " + response.toString());
				if (error != null) {
					JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER,
							true, error.getString("message"));
				} else {
					JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_NONE, true,
							json.getString("id"));
				}
			} catch (final FacebookError error) {
				Log.d(TAG, "Photo Error: " + error.getMessage());
				// There was an error
				JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER, true,
						error.getMessage());
			} catch (JSONException e) {
				Log.d(TAG, "Photo Error: " + e.getMessage());
				JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER, true,
						e.getMessage());
			}
		}

		@Override
		public void onFacebookError(final FacebookError error,
				final Object state) {
			Log.d(TAG, "Photo Error: " + error.getMessage());
			// There was an error
			JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER, true,
					error.getMessage());
		}

		@Override
		public void onIOException(IOException e, Object state) {
			Log.d(TAG, "Photo Error: " + e.getMessage());
			JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER, true,
					e.getMessage());
		}
	}

	//
	// Handle request to upload wall ， リクエストは、壁をアップロード
	//

	public static class WallUploadListener extends BaseRequestListener {
		/**
		 * Mirrors PhotoUploadListener for me/feed posts, passing false as the second
		 * FacebookCallback argument.
		 */
		@Override
		public void onComplete(final String response, final Object state) {
			try {
				// process the response here: report the post id
				// (executed in background thread)

				JSONObject json = new JSONObject(response);

				final JSONObject error = json.optJSONObject("error");
				Log.d(TAG, "Wall Response: " + response.toString());
				if (error != null) {
					JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER,
							false, error.getString("message"));
				} else {
					JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_NONE, false,
							json.getString("id"));
				}
			} catch (final FacebookError error) {
				Log.d(TAG, "Wall Error: " + error.getMessage());
				JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER, false,
						error.getMessage());
				// There was an error
			} catch (JSONException e) {
				Log.d(TAG, "Wall Error: " + e.getMessage());
				JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER, false,
						e.getMessage());
			}
		}

		@Override
		public void onFacebookError(final FacebookError error,
				final Object state) {
			Log.d(TAG, "Wall Error: " + error.getMessage());
			JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER, false,
					error.getMessage());
		}

		@Override
		public void onIOException(IOException e, Object state) {
			Log.d(TAG, "Wall Error: " + e.getMessage());
			JavaCallbacks.FacebookCallback(FACEBOOK_ERROR_OTHER, false,
					e.getMessage());
		}
	}

	//
	// Handle logoff request
	//

	private static class LogoutAsync extends
			AsyncTask<Integer, Integer, Integer> {

		/**
		 * Runs on the main thread after an empty doInBackground, so logout-finish listeners are
		 * notified there before the flag is cleared.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			SessionEvents.onLogoutFinish();
			SetLoggedIn(false);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			return null;
		}

	}

	private static class LogoutRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response, Object state) {
			// callback should be run in the original thread,
			// not the background thread
			new LogoutAsync().execute();
		}

		@Override
		public void onFacebookError(final FacebookError error,
				final Object state) {
			// A Facebook error during logout only clears the flag; logout-finish listeners are not
			// notified on this path.
			SetLoggedIn(false);
		}
	}
}
