/*
 * Shows the user's friends from the Graph API "me/friends" request as a check-box list and reports
 * the final choice to the engine through JavaCallbacks.FacebookFriendListResult. onCreate ties the
 * adapter to the shared items list and starts the asynchronous request. The request's listener
 * moves the response to the main thread, where show fills items. Row clicks flip each row's
 * checked flag in place. Every way out (the button, back, a missing runner, an error response)
 * goes through done, which reports once and finishes.
 */
package com.facebook.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
 * Lists the user's friends, each with a check box. The button hands the checked friends to the
 * engine as id and name pairs: { id1, name1, id2, name2, … }; back or a failed request hands an
 * empty list instead.
 */
public class FriendsList extends Activity implements OnItemClickListener, OnClickListener {
	static final String TAG = "FriendsList";

	/**
	 * Each row is a map with "id", "name" and a Boolean "checked". The adapter reads this same
	 * list, so any change needs notifyDataSetChanged before it shows.
	 */
	private final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_list);
		// Binds "name" to the text view and "checked" to the check box; "id" stays in the map for
		// onClick but is never displayed.
		adapter = new SimpleAdapter(this, items, R.layout.friend_item,
				new String[] { "name", "checked" },
				new int[] { R.id.name, R.id.check_box });
		ListView list = (ListView) findViewById(R.id.friends_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);

		AsyncFacebookRunner runner = CitrusFacebook.GetRunner();
		// With no runner no request can be made, so the engine gets an empty list at once and the
		// activity closes.
		if (runner == null) {
			done(new String[0]);
			return;
		}
		// The response comes back on the runner's thread through FriendsListener, which posts it
		// to show.
		runner.request("me/friends", new Bundle(), "GET", new FriendsListener(), null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> item = items.get(position);
		// The stored flag is the only selection state, so flipping it and redrawing is the whole
		// toggle.
		item.put("checked", !(Boolean) item.get("checked"));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Example: with Ann (id "1") and Bob (id "2") checked, in list order, the result is { "1",
		// "Ann", "2", "Bob" }; with nothing checked it is an empty array.
		List<String> checked = new ArrayList<String>();
		for (Map<String, Object> item : items) {
			if ((Boolean) item.get("checked")) {
				checked.add((String) item.get("id"));
				checked.add((String) item.get("name"));
			}
		}
		done(checked.toArray(new String[checked.size()]));
	}

	@Override
	public void onBackPressed() {
		done(new String[0]);
	}

	private void done(String[] friends) {
		// finish() marks the activity as finishing, so a second call, such as back pressed after
		// the button, reports nothing more.
		if (isFinishing()) {
			return;
		}
		JavaCallbacks.FacebookFriendListResult(friends);
		finish();
	}

	/** Runs on the main thread with the friend list; an error hands the engine an empty list. */
	private void show(String response) {
		// A response that lands after the activity has already reported must neither fill the list
		// nor report again.
		if (isFinishing()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error")) {
				Log.v(TAG, "me/friends: " + json.getJSONObject("error").optString("message"));
				done(new String[0]);
				return;
			}
			// A missing "data", "id" or "name" throws JSONException and ends in an empty result,
			// even when some rows were already added.
			JSONArray friends = json.getJSONArray("data");
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.getJSONObject(i);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("id", friend.getString("id"));
				item.put("name", friend.getString("name"));
				item.put("checked", false);
				items.add(item);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			Log.v(TAG, "me/friends: " + e.getMessage());
			done(new String[0]);
		}
	}

	private class FriendsListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, Object state) {
			// show changes the adapter's data and views, so it must run on the main thread rather
			// than the runner's.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					show(response);
				}
			});
		}
	}
}
