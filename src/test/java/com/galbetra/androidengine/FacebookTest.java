/*
 * Drives the engine's Facebook commands against a stubbed Graph, whose tokens, profile, posts,
 * places and friends are set directly, and checks the answers the engine receives by reading
 * recorded native calls. Each test first calls login, which launches the activity and starts
 * sign-in. Then answer feeds a result to the sign-in activity that was started for result, and the
 * later steps depend on that order. The helpers until and got poll the main looper because many
 * answers arrive asynchronously.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.facebook.android.Graph;
import com.facebook.example.FriendsList;
import com.facebook.example.Places;
import com.telvator.msshmgooglefull.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Facebook sign-in, name, photo, wall post, places and friends. */
public class FacebookTest extends TestBase
{
	/**
	 * Builds a JSONObject from alternating keys and values, so o("id", "9", "name", "Ann") gives
	 * {"id":"9","name":"Ann"}. An odd argument count throws ArrayIndexOutOfBoundsException on the
	 * missing value, and a non-String key throws ClassCastException.
	 */
	static JSONObject o(Object... kv) throws Exception
	{
		JSONObject j = new JSONObject();
		for (int k = 0; k < kv.length; k += 2)
			j.put((String) kv[k], kv[k + 1]);
		return j;
	}

	static void until(BooleanSupplier c) throws Exception
	{
		// Polls at most 500 times with 10 ms sleeps, about five seconds, and returns quietly on
		// timeout so the caller's next assertion reports the failure. The last idle drains work
		// queued after the final check.
		for (int t = 0; t < 500 && !c.getAsBoolean(); t++)
		{
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	/** The last engine call of that command: {command, value, strings}, or null. */
	static Object[] last(String name, int c)
	{
		List<Object[]> l = calls(name);
		// The int argument is boxed to Integer, so only calls whose first element is an Integer of
		// that value match.
		for (int k = l.size() - 1; k >= 0; k--)
			if (l.get(k)[0].equals(c))
				return l.get(k);
		return null;
	}

	static Object[] got(int c) throws Exception
	{
		// If the command never arrives within until's limit this returns null, and the callers'
		// casts then fail.
		until(() -> last("nativeHandleStringsCommand", c) != null);
		return last("nativeHandleStringsCommand", c);
	}

	void answer(int code)
	{
		idle();
		// getNextStartedActivityForResult removes the entry it returns, so each answer consumes
		// one sign-in request.
		Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(i, code, new Intent().putExtra("access_token", "tok"));
	}

	void login() throws Exception
	{
		// Stub data for the fake Graph: the token that the sign-in reply carries, and the profile
		// name that command 62 later delivers.
		Graph.tokens.add("tok");
		Graph.profile = o("id", "9", "name", "Ann");
		obb("main", "x", new byte[1]);
		launch();
		// Command 23 with "app" is expected to return 1 before sign-in and 2 after it, and command
		// 26 reports 0 here but 1 once a successful answer arrives.
		assertEquals(1, JavaCallbacks.handleCommand(23, "app", 0));
		assertEquals(0, last("nativeHandleCommand", 26)[1]);
		// Command 24 starts the sign-in activity that answer completes. It returns 1 again after a
		// cancelled attempt.
		assertEquals(1, JavaCallbacks.handleCommand(24, null, 0));
	}

	Activity open(Class<? extends Activity> c)
	{
		// Turns the next started intent into a real activity of the given class and runs setup so
		// its views exist. This consumes that intent.
		return Robolectric.buildActivity(c, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	@Test
	public void logsInPostsAndLogsOut() throws Exception
	{
		login();
		answer(Activity.RESULT_CANCELED);
		assertEquals(1, JavaCallbacks.handleCommand(24, null, 0));
		answer(Activity.RESULT_OK);
		assertEquals(1, last("nativeHandleCommand", 26)[1]);
		// The name set in login comes back as the single string of command 62.
		assertArrayEquals(new String[] { "Ann" }, (String[]) got(62)[2]);
		assertEquals(2, JavaCallbacks.handleCommand(23, "app", 0));
		// Laid out like the arrays loadImage returns in FilesTest, with the one pixel at index 8.
		int[] px = { 1, 1, 1, 0, 0, 0, 0, 0, 0xff00ff00 };
		assertEquals(0, JavaCallbacks.facebookUploadImage(px, "pic", 0));
		Object[] r = got(27);
		assertEquals(0, r[1]);
		// The string returned with command 27 is the id of a post in Graph.posts, and the caption
		// becomes that post's message.
		assertEquals("pic", Graph.posts.get(((String[]) r[2])[0]).getString("message"));
		// Command 35 with key and value pairs posts a text, and its result arrives as command 28.
		assertEquals(0, JavaCallbacks.uploadStrings(new String[] { "message", "hi" }, 0, 35));
		r = got(28);
		assertEquals(0, r[1]);
		assertEquals("hi", Graph.posts.get(((String[]) r[2])[0]).getString("message"));
		// Command 25 logs out, returning 1 the first time and 2 when already logged out. After
		// logout both upload calls return 3.
		assertEquals(1, JavaCallbacks.handleCommand(25, null, 0));
		assertEquals(0, last("nativeHandleCommand", 26)[1]);
		assertEquals(3, JavaCallbacks.facebookUploadImage(px, "pic", 0));
		assertEquals(3, JavaCallbacks.uploadStrings(new String[] { "message", "hi" }, 0, 35));
		assertEquals(2, JavaCallbacks.handleCommand(25, null, 0));
	}

	@Test
	public void choosesAPlace() throws Exception
	{
		login();
		answer(Activity.RESULT_OK);
		// Only two of these three places are expected in the list: the one at latitude 11 is left
		// out, and position 1 is the place at 10.001.
		Graph.places = new JSONArray();
		for (double lat : new double[] { 10.001, 11, 10.0001 })
			Graph.places.put(o("id", "p" + lat, "name", "at " + lat, "location", o("latitude", lat, "longitude", 20.0)));
		assertEquals(0, JavaCallbacks.facebookGetPlace(10, 20, 500, 5));
		idle();
		// peek leaves the intent queued so that open can consume it, and in is kept to build a
		// second Places screen for the back-press case.
		Intent in = shadowOf(activity).peekNextStartedActivity();
		ListView list = (ListView) open(Places.class).findViewById(R.id.places_list);
		until(() -> list.getCount() > 0);
		assertEquals(2, list.getCount());
		list.performItemClick(null, 1, 1);
		// The chosen place comes back as command 29 with id, name, latitude and longitude as
		// strings.
		assertArrayEquals(new String[] { "p10.001", "at 10.001", "10.001", "20.0" }, (String[]) got(29)[2]);
		// Backing out of a fresh Places screen reports command 29 with value 6 and no strings.
		Robolectric.buildActivity(Places.class, in).setup().get().onBackPressed();
		assertArrayEquals(new Object[] { 29, 6, null }, last("nativeHandleStringsCommand", 29));
	}

	@Test
	public void handsCheckedFriendsOver() throws Exception
	{
		login();
		answer(Activity.RESULT_OK);
		Graph.friends = new JSONArray().put(o("id", "1", "name", "Bo")).put(o("id", "2", "name", "Cy")).put(o("id", "3", "name", "Di"));
		assertEquals(0, JavaCallbacks.handleCommand(30, null, 0));
		idle();
		Activity f = open(FriendsList.class);
		ListView list = (ListView) f.findViewById(R.id.friends_list);
		until(() -> list.getCount() > 0);
		// Clicking 0, 1, 2 and then 1 again unchecks Cy, which leaves Bo and Di.
		for (int p : new int[] { 0, 1, 2, 1 })
			list.performItemClick(null, p, p);
		// The button sends the checked friends as id and name pairs in command 31, then finishes
		// the activity.
		f.findViewById(R.id.button1).performClick();
		assertArrayEquals(new String[] { "1", "Bo", "3", "Di" }, (String[]) last("nativeHandleStringsCommand", 31)[2]);
		assertTrue(f.isFinishing());
		assertEquals(0, JavaCallbacks.handleCommand(30, null, 0));
		idle();
		// Backing out instead sends command 31 with value 0 and no strings.
		open(FriendsList.class).onBackPressed();
		assertArrayEquals(new Object[] { 31, 0, null }, last("nativeHandleStringsCommand", 31));
	}
}
