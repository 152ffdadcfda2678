package com.galbetra.androidengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Video, location, tilt, analytics, Big Fish. */
public class AppTest extends TestBase
{
	private static final String D = "\u0001\u0002";
	private ActivityController<CitrusAndroidActivity> c;

	private void go() throws Exception
	{
		obb("main", "movie.mp4", "MOVIE".getBytes());
		c = Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		activity = c.get();
		idle();
	}

	private static VideoView find(android.view.ViewGroup g)
	{
		for (int k = 0; k < g.getChildCount(); k++)
		{
			if (g.getChildAt(k) instanceof VideoView) return (VideoView) g.getChildAt(k);
			if (g.getChildAt(k) instanceof android.view.ViewGroup)
			{
				VideoView v = find((android.view.ViewGroup) g.getChildAt(k));
				if (v != null) return v;
			}
		}
		return null;
	}

	private static int cmd(int n, String text, int v)
	{
		return JavaCallbacks.handleCommand(n, text, v);
	}

	@Test
	public void playsAVideoAndTellsTheEngineWhenItEnds() throws Exception
	{
		go();
		JavaCallbacks.PlayVideo(10, 20, 300, 200, "movie.mp4");
		idle();
		VideoView v = find((android.view.ViewGroup) screen());
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
		assertArrayEquals(new int[] {10, 20, 300, 200}, new int[] {p.x, p.y, p.width, p.height});
		ShadowVideoView s = shadowOf(v);
		assertEquals("MOVIE", new String(Files.readAllBytes(new java.io.File(s.getVideoPath()).toPath())));
		MediaPlayer mp = new MediaPlayer();
		s.getOnPreparedListener().onPrepared(mp);
		assertArrayEquals(new String[] {"10", "20", "300", "200"}, (String[]) calls("nativeHandleStringsCommand").get(0)[2]);
		assertEquals(1, cmd(84, "", 32768));
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0.001f);
		JavaCallbacks.PlayVideo(10, 20, 300, 200, "movie.mp4");
		idle();
		VideoView w = find((android.view.ViewGroup) screen());
		assertTrue(w != v && v.getParent() == null);
		shadowOf(w).getOnCompletionListener().onCompletion(mp);
		idle();
		assertNull(find((android.view.ViewGroup) screen()));
		assertEquals(1, calls("nativeHandleCommand").size());
		assertArrayEquals(new Object[] {15, -1}, calls("nativeHandleCommand").get(0));
	}

	@Test
	public void stoppedOrMissingVideos() throws Exception
	{
		go();
		JavaCallbacks.PlayVideo(0, 0, 100, 100, "movie.mp4");
		idle();
		assertNotNull(find((android.view.ViewGroup) screen()));
		assertEquals(1, cmd(72, "", 0));
		idle();
		assertNull(find((android.view.ViewGroup) screen()));
		assertEquals(0, cmd(74, "", 0));
		assertEquals(0, cmd(84, "", 100));
		assertTrue(calls("nativeHandleCommand").isEmpty());
		JavaCallbacks.PlayVideo(0, 0, 100, 100, "none.mp4");
		idle();
		assertNull(find((android.view.ViewGroup) screen()));
		assertArrayEquals(new Object[] {15, -1}, calls("nativeHandleCommand").get(0));
	}

	private Location fix(double lat, double lon)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
		return l;
	}

	@Test
	public void locationFixesReachTheEngineUntilPausedOrStopped() throws Exception
	{
		go();
		cmd(13, "", 0);
		idle();
		fix(51.5, -0.1);
		fix(51.6, -0.1);
		float[] d = new float[1];
		Location.distanceBetween(51.6f, -0.1f, 51.5f, -0.1f, d);
		assertArrayEquals(new Object[] {51.6f, -0.1f, d[0]}, calls("nativeSetLocation").get(1));
		c.pause();
		idle();
		fix(1, 1);
		assertEquals(2, calls("nativeSetLocation").size());
		c.resume();
		idle();
		fix(2, 2);
		assertEquals(3, calls("nativeSetLocation").size());
		cmd(14, "", 0);
		idle();
		fix(3, 3);
		assertEquals(3, calls("nativeSetLocation").size());
	}

	@Test
	public void backgroundLocationKeepsRunningWhilePaused() throws Exception
	{
		go();
		cmd(13, "", 1);
		idle();
		c.pause();
		idle();
		fix(4, 4);
		assertEquals(1, calls("nativeSetLocation").size());
	}

	@Test
	public void tiltReachesTheEngineUntilPaused() throws Exception
	{
		go();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor a = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(a);
		try
		{
			assertEquals(1, cmd(75, "", 1));
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(a, new float[] {1, 2, 3}).build());
			assertArrayEquals(new Object[] {1f, 2f, 3f}, calls("nativeSetTilt").get(0));
			c.pause();
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(a, new float[] {4, 5, 6}).build());
			assertEquals(1, calls("nativeSetTilt").size());
			c.resume();
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(a, new float[] {7, 8, 9}).build());
			assertEquals(2, calls("nativeSetTilt").size());
		}
		finally
		{
			cmd(75, "", 0);
		}
	}

	@Test
	public void analyticsRecordsHitsInOrderAndRefusesMisuse() throws Exception
	{
		go();
		cmd(11, "", 0);
		assertEquals(-1, cmd(21, "/early", 0));
		assertEquals(1, cmd(8, "UA-1", 20));
		assertEquals(1, cmd(9, "menu" + D + "tap" + D + "play", 3));
		assertEquals(-2, cmd(9, "menu" + D + "tap", 3));
		assertEquals(-2, cmd(9, "menu", 3));
		assertEquals(1, cmd(10, "level" + D + "2", 1));
		assertEquals(1, cmd(21, "/shop", 0));
		cmd(11, "", 0);
		assertEquals(-1, cmd(21, "/late", 0));
		assertEquals(Arrays.asList("session UA-1, 20", "event menu, tap, play, 3", "var 1, level, 2", "page /shop"),
			GoogleAnalyticsTracker.getInstance().getHits());
	}

	@Test
	public void bigFishAdsPurchaseAndMainMenu() throws Exception
	{
		go();
		cmd(127, "", 1);
		idle();
		assertTrue(bfgManager.isShowingAds());
		cmd(127, "", 0);
		idle();
		assertFalse(bfgManager.isShowingAds());
		assertEquals(1, cmd(127, "gold", 2));
		idle();
		Object[] r = calls("nativeHandleStringsCommand").get(0);
		assertArrayEquals(new Object[] {126, -1}, new Object[] {r[0], r[1]});
		assertArrayEquals(new String[] {"gold"}, (String[]) r[2]);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("The purchase failed.", shadowOf(d).getMessage().toString());
		CitrusRenderer.flag = 0;
		NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
		assertEquals(1, CitrusRenderer.flag);
	}
}
