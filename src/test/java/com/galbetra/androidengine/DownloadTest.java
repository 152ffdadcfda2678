/*
 * Robolectric tests of the expansion-file download screen and of JavaCallbacks' file lookups,
 * using the helpers from TestBase. downloadScreenFlow binds a real DownloaderService to the app
 * and feeds progress and state changes through the service's private client. It checks the
 * screen's texts, progress bar and cancel/retry button, then checks that completion brings in the
 * GL view and a command to the engine. readsGameFiles places files under "main" and "patch", in
 * app storage and in the download folder, and checks which place each load mode reads.
 * readsNothingWithoutGameData checks that each lookup gives null or 0 when no game data exists.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.telvator.msshmgooglefull.CitrusDownloaderService;
import com.telvator.msshmgooglefull.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The download screen flow and reading the game files. */
public class DownloadTest extends TestBase
{
	/**
	 * Returns the text of the TextView with this tag on the current screen; it fails if no such
	 * view exists.
	 */
	private String text(String tag)
	{
		return ((TextView) screen().findViewWithTag(tag)).getText().toString();
	}

	/**
	 * The try-with-resources closes the stream after it is read in full.
	 */
	private static String read(InputStream in) throws Exception
	{
		try (InputStream i = in)
		{
			return new String(i.readAllBytes());
		}
	}

	/**
	 * Opens private fields for the tests: DownloaderService's mClient and JavaCallbacks'
	 * _tempPath.
	 */
	private static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void downloadScreenFlow() throws Exception
	{
		launch();
		// Any bind to CitrusDownloaderService gets this real service's binder, so the screen's
		// client connects to it.
		DownloaderService service = Robolectric.buildService(CitrusDownloaderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CitrusDownloaderService.class), service.onBind(new Intent()));
		// Without the loading timer layout the download still starts, and its progress shows nowhere.
		CitrusAndroidApplication.packageName = "none";
		// getIdentifier looks names up under packageName, so during this click the layout lookup
		// fails; the real name is put back right after.
		screen().findViewWithTag("DOWNLOAD_BUTTON").performClick();
		CitrusAndroidApplication.packageName = app.getPackageName();
		idle();
		((IDownloaderClient) field(DownloaderService.class, "mClient").get(service)).onDownloadProgress(new DownloadProgressInfo(100, 1, 0, 1f));
		idle();
		// A recreated activity's new downloader gets the service's reports.
		launch();
		screen().findViewWithTag("DOWNLOAD_BUTTON").performClick();
		// Right after the click, before queued work runs, the screen shows the starting texts.
		assertEquals("Downloading...", text("LOADING_INFO"));
		assertEquals("0%", text("LOADING_PERCENT"));
		assertEquals(CitrusDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// After idling, the info line holds the state_failed_unlicensed string, which later steps
		// expect again once the download resumes.
		idle();
		String refused = app.getString(R.string.state_failed_unlicensed);
		assertEquals(refused, text("LOADING_INFO"));

		// The service's reports reach the client through the client's messenger.
		IDownloaderClient client = (IDownloaderClient) field(DownloaderService.class, "mClient").get(service);
		// Remaining times in ms and the text each should give: 30000 shows "30 s", 0 shows
		// "unknown", and 125000 shows "2:05" (2 min 5 s).
		long[] ms = {30000, 0, 125000};
		String[] times = {"30 s", "unknown", "2:05"};
		for (int k = 0; k < 3; k++)
		{
			// 25,000,000 of 100,000,000 bytes at 512 KB/s each time, so only the time part of the
			// text changes between rounds.
			client.onDownloadProgress(new DownloadProgressInfo(100000000, 25000000, ms[k], 512f));
			idle();
			assertEquals("25.00 MB/100.00 MB (25%)\n" + app.getString(R.string.time_remaining_text) + times[k] + " (512.00 KB/s)", text("LOADING_PERCENT"));
		}
		ProgressBar bar = (ProgressBar) screen().findViewWithTag("LOADING_PROGRESS");
		// Byte counts are shifted right by 8 for the bar: 100000000 >> 8 is 390625 and 25000000 >>
		// 8 is 97656.
		assertEquals(100000000 >> 8, bar.getMax());
		assertEquals(25000000 >> 8, bar.getProgress());
		assertFalse(bar.isIndeterminate());

		TextView cancel = (TextView) screen().findViewWithTag("CANCEL_BUTTON");
		// The first click pauses the download, and both the info line and the button switch to the
		// paused texts.
		cancel.performClick();
		idle();
		assertEquals("Download paused", text("LOADING_INFO"));
		assertEquals("RETRY", cancel.getText().toString());
		// The second click resumes it: the button goes back to CANCEL but is hidden, and the info
		// line returns to the refused text.
		cancel.performClick();
		idle();
		assertEquals(refused, text("LOADING_INFO"));
		assertEquals("CANCEL", cancel.getText().toString());
		assertEquals(View.INVISIBLE, cancel.getVisibility());
		// After a network pause the button offers RETRY, and a click continues the download.
		client.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
		idle();
		assertEquals("RETRY", cancel.getText().toString());
		cancel.performClick();
		idle();
		assertEquals(refused, text("LOADING_INFO"));

		// Placed before completion so that the final loadFile has a file to read.
		obb("main", "a.txt", "data".getBytes());
		client.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		idle();
		CitrusAndroidActivity.FIX_OPENGL_BUG = false;
		// After completion the root's first child holds a CitrusGLSurfaceView first, and the first
		// recorded nativeHandleCommand call is (15, 0).
		assertTrue(((ViewGroup) ((ViewGroup) screen()).getChildAt(0)).getChildAt(0) instanceof CitrusGLSurfaceView);
		assertArrayEquals(new Object[] {15, 0}, calls("nativeHandleCommand").get(0));
		assertEquals("data", new String(JavaCallbacks.loadFile("a.txt", 1)));
	}

	@Test
	public void readsGameFiles() throws Exception
	{
		// "main" holds a.txt, b.txt and images/clock_font.png, and "patch" holds its own a.txt.
		obb("main", "a.txt", "main".getBytes(), "b.txt", "bee".getBytes(), "images/clock_font.png", "zip".getBytes());
		obb("patch", "a.txt", "patch".getBytes());
		launch();
		// With a.txt in both, mode 1 returns the patch copy; b.txt, found only in main, is read in
		// mode 0.
		assertEquals("patch", new String(JavaCallbacks.loadFile("a.txt", 1)));
		assertEquals("bee", new String(JavaCallbacks.loadFile("b.txt", 0)));
		assertEquals(1, JavaCallbacks.testFile("b.txt", 1));
		// The zip wins over the assets (the framework's: the app ships none); what it lacks comes from them.
		assertEquals("zip", read(JavaCallbacks.getInputStream("images/clock_font.png")));
		assertTrue(JavaCallbacks.loadFile("images/progress_font.png", 1).length > 1000);
		assertNull(JavaCallbacks.loadFile("c.txt", 1));
		assertEquals(0, JavaCallbacks.testFile("c.txt", 1));

		// Clearing _tempPath makes GetSharedFile work out its directory again, here
		// Android/temp/<package> under external storage.
		field(JavaCallbacks.class, "_tempPath").set(null, null);
		File shared = JavaCallbacks.GetSharedFile("b.txt");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/temp/" + app.getPackageName() + "/b.txt"), shared);
		assertEquals("bee", new String(Files.readAllBytes(shared.toPath())));
		// A name found in no game file gives null rather than a file.
		assertNull(JavaCallbacks.GetSharedFile("c.txt"));

		// The descriptor points into a file at an offset, so the read seeks to getStartOffset
		// before taking the 3 bytes.
		AssetFileDescriptor afd = JavaCallbacks.getAssetFileDescriptor("b.txt");
		assertEquals(3, afd.getLength());
		try (FileInputStream in = new FileInputStream(afd.getFileDescriptor()))
		{
			in.getChannel().position(afd.getStartOffset());
			assertEquals("bee", new String(in.readNBytes(3)));
		}

		// u.txt exists only in the app's files directory and d.txt only in the download folder, so
		// each mode's reach can be told apart.
		Files.write(new File(app.getFilesDir(), "u.txt").toPath(), "user".getBytes());
		File down = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/download/d.txt");
		down.getParentFile().mkdirs();
		Files.write(down.toPath(), "down".getBytes());
		assertEquals("user", new String(JavaCallbacks.loadFile("u.txt", 2)));
		assertEquals("down", new String(JavaCallbacks.loadFile("d.txt", 3)));
		assertEquals(1, JavaCallbacks.testFile("d.txt", 3));
		// testFile agrees with loadFile: mode 2 does not see the download folder.
		assertEquals(0, JavaCallbacks.testFile("d.txt", 2));
		assertNull(JavaCallbacks.loadFile("u.txt", 3));
		assertNull(JavaCallbacks.loadFile("b.txt", 2));
	}

	@Test
	public void readsNothingWithoutGameData() throws Exception
	{
		// Launched with no game data written at all.
		launch();
		assertNull(JavaCallbacks.loadFile("a.txt", 1));
		assertEquals(0, JavaCallbacks.testFile("a.txt", 0));
		assertNull(JavaCallbacks.getAssetFileDescriptor("a.txt"));
		// As in readsGameFiles, the temp path is reset so GetSharedFile computes it again; with no
		// game data it still returns null.
		field(JavaCallbacks.class, "_tempPath").set(null, null);
		assertNull(JavaCallbacks.GetSharedFile("a.txt"));
	}
}
