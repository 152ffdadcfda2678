/*
 * Drives Twitter sign-in, posts, search and sign-out through numbered JavaCallbacks commands,
 * against a local TwitterServer that records each request as a Hit. Results reach the engine
 * asynchronously as recorded native calls, so got polls the main looper for string results and
 * loggedIn reads the newest status. Before each test a server starts, a main expansion file lets
 * the game start, and command 56 signs out, as the first test's end shows.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Twitter sign-in, posts, search and name against the server stand-in. */
public class TwitterTest extends TestBase
{
	TwitterServer s = new TwitterServer();

	@Before
	public void up() throws Exception
	{
		s.start();
		obb("main", "x", new byte[1]);
		launch();
		JavaCallbacks.handleCommand(56, null, 0);
	}

	@After
	public void down()
	{
		s.stop();
	}

	/** The engine's string results of command c: {c, value, strings}, after waiting for n of them. */
	static List<Object[]> got(int c, int n) throws Exception
	{
		// The list is rebuilt on each pass because the recorded calls grow while waiting; after
		// about five seconds (500 passes of 10 ms) it returns what it has, so a caller's get can
		// then throw.
		List<Object[]> l = new ArrayList<Object[]>();
		for (int t = 0; t < 500 && l.size() < n; t++)
		{
			idle();
			Thread.sleep(10);
			l.clear();
			for (Object[] a : calls("nativeHandleStringsCommand"))
				if (a[0].equals(c))
					l.add(a);
		}
		return l;
	}

	static int loggedIn()
	{
		List<Object[]> l = calls("nativeHandleCommand");
		// Throws when no status has been recorded since the last reset.
		return (Integer) l.get(l.size() - 1)[1];
	}

	SharedPreferences prefs()
	{
		return activity.getPreferences(0);
	}

	WebView web()
	{
		idle();
		return (WebView) screen().findViewWithTag("WEBVIEW");
	}

	@Test
	public void logsInPostsSearchesAndLogsOut() throws Exception
	{
		assertEquals(0, JavaCallbacks.twitterStart("k", "s", "cb"));
		assertEquals(0, JavaCallbacks.handleCommand(54, null, 0));
		assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		activity.onBackPressed();
		assertEquals(-6, loggedIn());
		// Cancelling with back reports -6 both as the status and as command 32's value.
		assertEquals(-6, got(32, 1).get(0)[1]);
		assertNull(web());
		// Clearing the recorded calls makes the next got(32, 1) count only results from here on.
		ShadowJavaCallbacks.reset();
		assertEquals(0, JavaCallbacks.socialUploadImage(null, "hello", 0, 34, 0, 0));
		WebView w = web();
		// Without a session the post first opens the sign-in page; handing the client the server's
		// callback URL for that page completes sign-in, after which the pending post reaches
		// /update.json.
		assertTrue(CitrusTwitter.i.shouldOverrideUrlLoading(w, s.callbackUrl(shadowOf(w).getLastLoadedUrl())));
		assertEquals(0, loggedIn());
		assertArrayEquals(new String[] { s.name }, (String[]) got(61, 1).get(0)[2]);
		assertEquals(0, got(32, 1).get(0)[1]);
		assertEquals("hello", s.last("/update.json").param("status"));
		assertEquals(s.last("/update.json").token, prefs().getString("tat", ""));
		assertEquals(0, JavaCallbacks.socialUploadImage(new int[] { 1, 1, 1, 0, 0, 0, 0, 0, -1 }, "pic", 0, 34, 0, 0));
		assertEquals(0, got(32, 2).get(1)[1]);
		TwitterServer.Hit h = s.last("/update_with_media.json");
		assertTrue(h.multipart);
		assertEquals("pic", h.param("status"));
		assertNotNull(h.parts.get("media"));
		assertEquals(0, JavaCallbacks.uploadStrings(new String[] { "q", "HELL" }, 0, 36));
		String found = ((String[]) got(37, 1).get(0)[2])[0];
		assertTrue(found.contains("\"text\":\"hello\"") && !found.contains("pic"));
		// Nothing listens on loopback port 1, so the next post fails with -7, the third command-32
		// result.
		System.setProperty("twitter.host", "http://127.0.0.1:1");
		assertEquals(0, JavaCallbacks.socialUploadImage(null, "lost", 0, 34, 0, 0));
		assertEquals(-7, got(32, 3).get(2)[1]);
		assertEquals(1, JavaCallbacks.handleCommand(55, null, 0));
		assertEquals(0, JavaCallbacks.handleCommand(56, null, 0));
		assertEquals(0, JavaCallbacks.handleCommand(55, null, 0));
		assertEquals("", prefs().getString("tat", "-"));
	}

	@Test
	public void dropsARefusedRestoredToken() throws Exception
	{
		prefs().edit().putString("tat", "old").putString("tas", "x").putString("name", "Al").commit();
		JavaCallbacks.twitterStart("k", "s", "cb");
		assertArrayEquals(new String[] { "Al" }, (String[]) got(61, 1).get(0)[2]);
		assertEquals(1, JavaCallbacks.handleCommand(55, null, 0));
		assertEquals(0, JavaCallbacks.socialUploadImage(null, "x", 0, 34, 0, 0));
		// The server rejects the restored token with -3, and the session is then dropped.
		assertEquals(-3, got(32, 1).get(0)[1]);
		assertEquals(0, JavaCallbacks.handleCommand(55, null, 0));
		assertEquals("", prefs().getString("tat", "-"));
		// The server refuses the access-token exchange for a verifier it never issued.
		assertEquals(0, JavaCallbacks.handleCommand(54, null, 0));
		WebView w = web();
		assertTrue(CitrusTwitter.i.shouldOverrideUrlLoading(w, "oauth://twitter?oauth_token=t1&oauth_verifier=x"));
		assertEquals(-3, loggedIn());
		assertEquals(0, JavaCallbacks.handleCommand(55, null, 0));
	}
}
