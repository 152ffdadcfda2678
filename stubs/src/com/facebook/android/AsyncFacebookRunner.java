/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (outside code) and for Facebook's
 * graph service: each request is answered on a background thread from the in-memory Graph. A
 * request without an access_token param uses the session's token; a missing or unknown token,
 * or an unknown path, gets an {"error":{"message":…}} body.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request copies its params, adds the session token when none is given, and answers on a new
 * thread while holding the Graph class lock. Parse failures come back through onComplete as error
 * JSON; this stub never calls onIOException or onFacebookError.
 */
public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook fb;
	private static int lastPostId = 0;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final Bundle params,
			final String method, final RequestListener listener, final Object state) {
		final Bundle p = params == null ? new Bundle() : new Bundle(params);
		if (!p.containsKey(Facebook.TOKEN) && fb.getAccessToken() != null) {
			p.putString(Facebook.TOKEN, fb.getAccessToken());
		}
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					synchronized (Graph.class) {
						response = answer(graphPath, p, method);
					}
				} catch (JSONException | RuntimeException e) {
					response = error("Invalid parameter: " + e.getMessage());
				}
				listener.onComplete(response, state);
			}
		}.start();
	}

	/**
	 * The SDK's logout also calls the server; this stub only clears the token and expiry and
	 * always answers "true".
	 */
	public void logout(Context context, final RequestListener listener) {
		fb.setAccessToken(null);
		fb.setAccessExpires(0);
		new Thread() {
			@Override
			public void run() {
				listener.onComplete("true", null);
			}
		}.start();
	}

	private static String answer(String path, Bundle p, String method) throws JSONException {
		String token = p.getString(Facebook.TOKEN);
		if (token == null || !Graph.tokens.contains(token)) {
			return error("Invalid OAuth access token");
		}
		p.remove(Facebook.TOKEN);
		String request = method + " " + path;
		if (request.equals("GET me")) {
			return Graph.profile.toString();
		} else if (request.equals("GET me/friends")) {
			return new JSONObject().put("data", Graph.friends).toString();
		} else if (request.equals("POST me/photos") || request.equals("POST me/feed")) {
			if (path.equals("me/photos") && p.getByteArray("source") == null) {
				return error("Requires upload file");
			}
			String id = String.valueOf(++lastPostId);
			if (path.equals("me/feed")) {
				id = Graph.profile.optString("id") + "_" + id;
			}
			Graph.posts.put(id, p);
			return new JSONObject().put("id", id).toString();
		} else if (request.equals("GET search") && "place".equals(p.getString("type"))) {
			return new JSONObject().put("data", search(p)).toString();
		}
		return error("Unknown path components: " + request);
	}

	private static JSONArray search(Bundle p) throws JSONException {
		String[] center = p.getString("center").split(",");
		double lat = Double.parseDouble(center[0]);
		double lon = Double.parseDouble(center[1]);
		double distance = Double.parseDouble(p.getString("distance"));
		int limit = Integer.parseInt(p.getString("limit"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		List<Double> dists = new ArrayList<Double>();
		for (int i = 0; i < Graph.places.length(); i++) {
			JSONObject place = Graph.places.getJSONObject(i);
			double d = metres(lat, lon, place.getJSONObject("location"));
			if (d <= distance) {
				int at = 0;
				while (at < dists.size() && dists.get(at) <= d) {
					at++;
				}
				dists.add(at, d);
				found.add(at, place);
			}
		}
		JSONArray data = new JSONArray();
		for (int i = 0; i < found.size() && i < limit; i++) {
			data.put(found.get(i));
		}
		return data;
	}

	/** Great-circle distance from (lat, lon) to a location, in metres. */
	private static double metres(double lat, double lon, JSONObject loc) throws JSONException {
		double dLat = Math.toRadians(loc.getDouble("latitude") - lat);
		double dLon = Math.toRadians(loc.getDouble("longitude") - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(loc.getDouble("latitude")))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String error(String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
