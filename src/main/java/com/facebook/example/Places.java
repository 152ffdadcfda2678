/*
 * Runs a Graph API place search around the coordinates in the static fields, lists each hit's name
 * and coordinates, and reports the user's choice to the engine. The caller must set latitude,
 * longitude, radius and count before starting the activity, because onCreate reads them once to
 * build the request. The listener posts the response to the main thread. There, show keeps the raw
 * array in places and one display map per entry in items at the same index, so onItemClick can
 * find the chosen place by row position. Failures and back go through done with an error code.
 */
package com.facebook.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.facebook.android.AsyncFacebookRunner;
import com.galbetra.androidengine.CitrusFacebook;
import com.galbetra.androidengine.JavaCallbacks;
import com.telvator.msshmgooglefull.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the places within radius metres of latitude/longitude, at most count of them, nearest
 * first. Choosing one hands it to the engine; back or a failed search hands an error instead.
 */
public class Places extends Activity implements OnItemClickListener {
	static final String TAG = "Places";

	/**
	 * Static so the starter can fill them before the activity exists; they are sent unchanged as
	 * the search's center, distance and limit.
	 */
	public static double latitude;
	public static double longitude;
	public static int radius;
	public static int count;

	/**
	 * Display rows for the adapter, one per entry of places and in the same order.
	 */
	private final List<Map<String, String>> items = new ArrayList<Map<String, String>>();
	/**
	 * Raw search results, replaced as a whole in show; row i of the list is entry i here.
	 */
	private JSONArray places = new JSONArray();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_list);
		adapter = new SimpleAdapter(this, items, R.layout.place_item,
				new String[] { "name", "location" },
				new int[] { R.id.place_name, R.id.place_location });
		ListView list = (ListView) findViewById(R.id.places_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		AsyncFacebookRunner runner = CitrusFacebook.GetRunner();
		if (runner == null) {
			// Without a runner there is no session, so the engine is told the user is not
			// authenticated.
			done(CitrusFacebook.FACEBOOK_ERROR_NOT_AUTHENTICATED);
			return;
		}
		Bundle params = new Bundle();
		params.putString("type", "place");
		// Example: latitude 51.5 and longitude -0.1 give center "51.5,-0.1".
		params.putString("center", latitude + "," + longitude);
		params.putString("distance", String.valueOf(radius));
		params.putString("limit", String.valueOf(count));
		runner.request("search", params, "GET", new SearchListener(), null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes places directly, because show added one row per entry in order.
		JSONObject place = places.optJSONObject(position);
		JSONObject location = place.optJSONObject("location");
		// A choice reports the id, name and coordinates, then finishes without going through done,
		// so no error code is sent.
		JavaCallbacks.FacebookLocationResult(place.optString("id"), place.optString("name"),
				location.optDouble("latitude"), location.optDouble("longitude"));
		finish();
	}

	@Override
	public void onBackPressed() {
		done(CitrusFacebook.FACEBOOK_ERROR_CANCELLED);
	}

	/**
	 * Each failure ends here: the engine gets the error code and the activity closes.
	 */
	private void done(int error) {
		JavaCallbacks.FacebookLocationError(error);
		finish();
	}

	/** Runs on the main thread with the search's response. */
	private void show(String response) {
		if (isFinishing()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			// An error object in the body means the search was refused, and it is reported as
			// FACEBOOK_ERROR_OTHER.
			if (json.has("error")) {
				Log.v(TAG, "search: " + json.getJSONObject("error").optString("message"));
				done(CitrusFacebook.FACEBOOK_ERROR_OTHER);
				return;
			}
			// If any entry lacks name, location or coordinates, the getters throw and the whole
			// search is reported as failed.
			places = json.getJSONArray("data");
			for (int i = 0; i < places.length(); i++) {
				JSONObject place = places.getJSONObject(i);
				JSONObject location = place.getJSONObject("location");
				Map<String, String> item = new HashMap<String, String>();
				item.put("name", place.getString("name"));
				// Example: latitude 51.5 and longitude -0.1 show as "51.5, -0.1".
				item.put("location", location.getDouble("latitude") + ", "
						+ location.getDouble("longitude"));
				items.add(item);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			Log.v(TAG, "search: " + e.getMessage());
			done(CitrusFacebook.FACEBOOK_ERROR_OTHER);
		}
	}

	private class SearchListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, Object state) {
			// show touches views, so the response is moved from the runner's thread onto the main
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					show(response);
				}
			});
		}
	}
}
