/*
 * Tests the engine's outgoing intents and network features: e-mail, web and PDF viewing, the
 * connection check, background download, purchases with no store, thread spawning, version and
 * map. Each test stages assets with obb and launches first. Intents are read from the activity's
 * started list after the looper is idled, and asynchronous results are read from recorded native
 * calls. The connection and download tests use a real loopback socket and the JDK's HttpServer.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

/** E-mail, web and PDF, connection test, file download, purchases, threads, version, map. */
public class NetTest extends TestBase
{
	private static int cmd(int c, String text, int v) { return JavaCallbacks.handleCommand(c, text, v); }

	/**
	 * Idles first so intents posted to the main looper have been started. The intent it returns is
	 * consumed.
	 */
	private Intent next() { idle(); return shadowOf(activity).getNextStartedActivity(); }

	@Test
	public void sendsAnEmailWithAnAttachment() throws Exception
	{
		obb("main", "mail.png", "PNG".getBytes());
		launch();
		// Command 1 begins a mail, commands 3 to 5 set subject, body and MIME type, command 6
		// attaches an asset (returning -1 if it is missing) and command 2 sends.
		cmd(1, "", 0);
		cmd(3, "Subj", 0);
		cmd(4, "<b>Body</b>", 0);
		cmd(5, "image/png", 0);
		assertEquals(0, cmd(6, "mail.png", 0));
		assertEquals(-1, cmd(6, "none.png", 0));
		assertEquals(0, cmd(2, "", 0));
		// The send intent is wrapped in EXTRA_INTENT, and its text extra holds the body with the
		// HTML tags gone.
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Subj", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is copied out of the assets to a file that the stream uri points at.
		assertArrayEquals("PNG".getBytes(), Files.readAllBytes(new File(uri.getPath()).toPath()));
		// Sending again returns -1, so each send uses up the mail.
		assertEquals(-1, cmd(2, "", 0));
	}

	@Test
	public void opensAWebPageAndAPdf() throws Exception
	{
		obb("main", "net.pdf", "%PDF".getBytes());
		launch();
		JavaCallbacks.showWebview("https://example.com/p");
		Intent web = next();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.com/p", web.getDataString());
		// Command 99 copies the PDF asset to a file and opens it with an application/pdf view
		// intent, returning -1 for a missing asset.
		assertEquals(0, cmd(99, "net.pdf", 0));
		Intent pdf = next();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertArrayEquals("%PDF".getBytes(), Files.readAllBytes(new File(pdf.getData().getPath()).toPath()));
		assertEquals(-1, cmd(99, "none.pdf", 0));
		// checkActivities makes startActivity throw when nothing resolves the intent, and the
		// command then returns -2.
		shadowOf(app).checkActivities(true);
		assertEquals(-2, cmd(99, "net.pdf", 0));
	}

	@Test
	public void testsTheConnection() throws Exception
	{
		obb("main", "x", "x".getBytes());
		launch();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		// Command 7 is expected to return 1 on Wi-Fi when the host accepts on port 80, -1 when
		// nothing listens or there is no network, and 0 on a mobile network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The try block closes the listener before the next check, so that check finds port 80
		// closed.
		try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getLoopbackAddress()))
		{
			assertEquals(1, cmd(7, host, 0));
		}
		assertEquals(-1, cmd(7, host, 0));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(-1, cmd(7, host, 0));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(0, cmd(7, host, 0));
	}

	private List<Object[]> fetch(String url, String name) throws Exception
	{
		// Clears recorded calls so the list holds only this download's messages.
		ShadowJavaCallbacks.reset();
		// Command 42 takes the URL and the file name to save under.
		JavaCallbacks.uploadStrings(new String[] {url, name}, 0, 42);
		List<Object[]> c = calls("nativeHandleCommand");
		// Waits about five seconds at most for command 44, the last message of a download, and
		// returns whatever arrived if it never comes.
		for (int t = 0; t < 500 && (c.isEmpty() || !c.get(c.size() - 1)[0].equals(44)); t++)
		{
			idle();
			Thread.sleep(10);
			c = calls("nativeHandleCommand");
		}
		return c;
	}

	@Test
	public void downloadsAFileInTheBackground() throws Exception
	{
		obb("main", "x", "x".getBytes());
		launch();
		byte[] body = new byte[5000];
		// The last byte is non-zero so a short or zero-filled file would not match.
		body[4999] = 7;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/f", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
		server.start();
		try
		{
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
			File root = Environment.getExternalStorageDirectory(), dir = new File(root, "Android/data/" + app.getPackageName() + "/download");
			// Sets up storage stats for external storage. The later call cuts available blocks to
			// 1, and that download fails with progress 0.
			ShadowStatFs.registerStats(root, 1000, 1000, 1000);
			List<Object[]> c = fetch(url + "/f", "f.bin");
			// Command 64 carries the content length first, command 43 reports progress up to 5000,
			// and command 44 with 0 marks success.
			assertArrayEquals(new Object[] {64, 5000}, c.get(0));
			assertArrayEquals(new Object[] {43, 5000}, c.get(c.size() - 2));
			assertArrayEquals(new Object[] {44, 0}, c.get(c.size() - 1));
			assertArrayEquals(body, Files.readAllBytes(new File(dir, "f.bin").toPath()));
			c = fetch(url + "/none", "n.bin");
			// The server answers 404 for unknown paths, and the download ends with 44 and 1 and
			// leaves no file.
			assertArrayEquals(new Object[] {44, 1}, c.get(c.size() - 1));
			assertFalse(new File(dir, "n.bin").exists());
			ShadowStatFs.registerStats(root, 1000, 1000, 1);
			c = fetch(url + "/f", "s.bin");
			// Exactly three messages arrive, length, progress 0 and failure, and no file is
			// written.
			assertArrayEquals(new Object[][] {{64, 5000}, {43, 0}, {44, 1}}, c.toArray());
			assertFalse(new File(dir, "s.bin").exists());
		}
		finally
		{
			// Stops the server at once, even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	public void answersPurchasesWithoutAStore() throws Exception
	{
		obb("main", "x", "x".getBytes());
		launch();
		// Without a store, commands 76 to 79 are expected to give the fixed answers 1, 1, 0 and
		// -1.
		assertEquals(1, cmd(76, "coins", 0));
		assertEquals(1, cmd(77, "", 1));
		assertEquals(0, cmd(79, "", 0));
		assertEquals(-1, cmd(78, "coins", 0));
	}

	@Test
	public void spawnsThreadsAndGivesTheVersion() throws Exception
	{
		obb("main", "x", "x".getBytes());
		launch();
		JavaCallbacks.spawnThread(3);
		// The second value recorded for nativeSpawnThread is a thread name that differs from the
		// test thread's, so the callback ran on another thread.
		Object[] c = await("nativeSpawnThread", 1).get(0);
		assertEquals(3, c[0]);
		assertNotEquals(Thread.currentThread().getName(), c[1]);
		// GetVersion returns bytes, decoded here with the platform charset.
		assertEquals("1.0", new String(JavaCallbacks.GetVersion()));
	}

	@Test
	public void showsNoMapWithoutAMapsLibrary() throws Exception
	{
		obb("main", "x", "x".getBytes());
		launch();
		// showMap returns 0 when no maps library is available.
		assertEquals(0, JavaCallbacks.showMap());
	}
}
