/*
 * Drives the engine's activity through touch input, the on-screen text field, engine dialogs, back
 * and menu keys, quitting, orientation requests, pause and resume, and the renderer's resize, draw
 * and screenshot paths. Results are read from recorded native calls, so helpers idle the main
 * looper before checking them. Touch events go straight to the GL view found in the layout. The
 * renderer is driven with null or a GL10 proxy because there is no real GL context.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

/** Touch, keyboard, engine dialog, back/menu/quit, orientation, pause/resume, rendering. */
public class ScreenTest extends TestBase
{
	/**
	 * Expects the GL view to be a direct child of the screen's first child.
	 */
	private CitrusGLSurfaceView gl()
	{
		ViewGroup l = (ViewGroup) ((ViewGroup) screen()).getChildAt(0);
		for (int k = 0; ; k++)
			if (l.getChildAt(k) instanceof CitrusGLSurfaceView) return (CitrusGLSurfaceView) l.getChildAt(k);
	}

	/**
	 * Builds one pointer per x,y pair with ids 0, 1 and so on, so ev(ACTION_DOWN, 10, 20) is one
	 * pointer at (10,20).
	 */
	private static MotionEvent ev(int action, int... xy)
	{
		int n = xy.length / 2;
		int[] ids = new int[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int k = 0; k < n; k++)
		{
			ids[k] = k;
			pc[k] = new MotionEvent.PointerCoords();
			pc[k].x = xy[2 * k];
			pc[k].y = xy[2 * k + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, ids, pc, 0, 1, 1, 0, 0, 0, 0);
	}

	private static String touches()
	{
		String s = "";
		// Each call prints its pointer count, a field that the expected text shows as 1 for a
		// press, 0 for a move and -1 for a release, the first count coordinate pairs (or - when
		// null), and then the pointer going down and the pointer going up (-1 for none).
		for (Object[] c : calls("nativeTouch"))
			s += c[0] + " " + c[1] + " " + (c[2] == null ? "-" : Arrays.toString(Arrays.copyOf((int[]) c[2], 2 * (Integer) c[0]))) + " " + c[3] + " " + c[4] + ";";
		return s;
	}

	private static Object[] last(String name)
	{
		List<Object[]> c = calls(name);
		return c.isEmpty() ? null : c.get(c.size() - 1);
	}

	/**
	 * Idles after each command so anything posted to the main looper has run before checks.
	 */
	private static int cmd(int c, String text, int value)
	{
		int r = JavaCallbacks.handleCommand(c, text, value);
		idle();
		return r;
	}

	/**
	 * Command 98 opens the keyboard field with the given text and flags, and the field is read
	 * back from the activity.
	 */
	private CitrusAndroidActivity.CitrusEditText field(String text, int flags)
	{
		cmd(98, text, flags);
		return activity.keyboardEditText;
	}

	@Test
	public void touch() throws Exception
	{
		obb("main", "x", new byte[1]);
		launch();
		CitrusGLSurfaceView v = gl();
		v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 10, 20));
		v.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 11, 21));
		// The pointer index goes in bits 8 and up of the action, so this is pointer 1 going down.
		v.onTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 11, 21, 30, 40));
		v.onTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | (1 << 8), 11, 21, 31, 41));
		v.onTouchEvent(ev(MotionEvent.ACTION_UP, 12, 22));
		// After the last finger lifts, one more call is recorded with no pointers and no
		// coordinates.
		assertEquals("1 1 [10, 20] 0 -1;1 0 [11, 21] -1 -1;2 1 [11, 21, 30, 40] 1 -1;2 -1 [11, 21, 31, 41] -1 1;"
				+ "1 -1 [12, 22] -1 0;0 -1 - -1 -1;", touches());
		ShadowJavaCallbacks.reset();
		// While the keyboard field is open, touches are not passed on.
		field("", 4);
		v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, 1));
		assertEquals("", touches());
		activity.onBackPressed();
		// After back closes the field and the engine is marked not ready, a touch yields only the
		// empty no-pointer call.
		JavaCallbacks.ready = false;
		v.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, 1));
		assertEquals("0 -1 - -1 -1;", touches());
	}

	@Test
	public void keyboard() throws Exception
	{
		obb("main", "x", new byte[1]);
		launch();
		// Command 92 with 5 limits the text sent back: "hello world" returns as "hello", and later
		// "xyzuvw" as "xyzuv".
		cmd(92, null, 5);
		CitrusAndroidActivity.CitrusEditText e = field("hello world", 4);
		assertTrue(e.isShown());
		assertEquals("hello world", e.getText().toString());
		// Done sends the text with code 1 and removes the field from the layout.
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertArrayEquals(new Object[] { "hello", 1 }, last("nativeSetKeyboardText"));
		assertNull(activity.keyboardEditText);
		assertNull(e.getParent());
		// With flags 4, Enter sends the text with code 3 and turns the newline into a space.
		field("a\nb", 4).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertArrayEquals(new Object[] { "a b", 3 }, last("nativeSetKeyboardText"));
		// Adding flag 16 makes Enter send nothing, and back before the IME then sends code 2.
		e = field("a\nb", 4 | 16);
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(2, calls("nativeSetKeyboardText").size());
		e.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, last("nativeSetKeyboardText")[1]);
		// With flags 0 each edit is sent at once with code -1.
		e = field("", 0);
		e.append("xyz");
		assertArrayEquals(new Object[] { "xyz", -1 }, last("nativeSetKeyboardText"));
		e.append("uvw");
		assertArrayEquals(new Object[] { "xyzuv", -1 }, last("nativeSetKeyboardText"));
	}

	@Test
	public void dialog() throws Exception
	{
		obb("main", "x", new byte[1]);
		launch();
		// Commands 97 and 96 set title and message, each 95 adds a button and 94 shows the dialog.
		cmd(97, "T", 0);
		cmd(96, "M", 0);
		for (String b : new String[] { "A", "B", "C" }) cmd(95, b, 0);
		cmd(94, null, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("M", shadowOf(d).getMessage());
		// With three buttons the second is the negative one, and clicking the neutral one reports
		// 2.
		assertEquals("B", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertArrayEquals(new Object[] { 2 }, last("nativeDialogButton"));
		assertFalse(d.isShowing());
		cmd(97, "T", 0);
		// No message is set this time, yet the title reads "T\nM", and four buttons are shown as a
		// list of items.
		for (String b : new String[] { "A", "B", "C", "D" }) cmd(95, b, 0);
		cmd(94, null, 0);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("T\nM", shadowOf(d).getTitle());
		assertEquals(4, shadowOf(d).getItems().length);
		// Clicking item 3 reports index 3.
		shadowOf(d).clickOnItem(3);
		assertArrayEquals(new Object[] { 3 }, last("nativeDialogButton"));
	}

	@Test
	public void backMenuQuit() throws Exception
	{
		obb("main", "x", new byte[1]);
		launch();
		field("k", 4);
		// Back closes an open field first, sending its text with code 2.
		activity.onBackPressed();
		assertArrayEquals(new Object[] { "k", 2 }, last("nativeSetKeyboardText"));
		assertNull(activity.keyboardEditText);
		TwitterServer s = new TwitterServer();
		s.start();
		JavaCallbacks.twitterStart("k", "s", "c");
		// This message puts the sign-in web view, tagged WEBVIEW, on screen.
		CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_SHOWTWITTER);
		idle();
		s.stop();
		assertNotNull(screen().findViewWithTag("WEBVIEW"));
		// Back closes the web view, clears CitrusTwitter.i and reports -6 through commands 32 and
		// 59, leaving the GL view in place.
		activity.onBackPressed();
		idle();
		assertNull(CitrusTwitter.i);
		assertArrayEquals(new Object[] { 32, -6, null }, last("nativeHandleStringsCommand"));
		assertArrayEquals(new Object[] { 59, -6 }, last("nativeHandleCommand"));
		assertNotNull(gl());
		assertTrue(calls("nativeButton").isEmpty());
		// With nothing left to close, back and the options menu reach the engine as buttons 66 and
		// 77. The activity stays open until command 81 finishes it.
		activity.onBackPressed();
		activity.onPrepareOptionsMenu(null);
		assertEquals(Arrays.asList(66, 77), Arrays.asList(calls("nativeButton").get(0)[0], calls("nativeButton").get(1)[0]));
		assertFalse(activity.isFinishing());
		assertEquals(1, cmd(81, null, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void orientation() throws Exception
	{
		obb("main", "x", new byte[1]);
		launch();
		CitrusRenderer r = new CitrusRenderer();
		// For an 800 by 480 surface, value 1 sets orientation 7,
		// SCREEN_ORIENTATION_SENSOR_PORTRAIT, and a repeat returns 0. For 480 by 800, value 0 sets
		// 6, SENSOR_LANDSCAPE.
		r.onSurfaceChanged(null, 800, 480);
		assertEquals(1, cmd(18, null, 1));
		assertEquals(7, activity.getRequestedOrientation());
		assertEquals(0, cmd(18, null, 1));
		r.onSurfaceChanged(null, 480, 800);
		assertEquals(1, cmd(18, null, 0));
		assertEquals(6, activity.getRequestedOrientation());
	}

	@Test
	public void pauseResume() throws Exception
	{
		MediaPlayer[] mp = new MediaPlayer[1];
		// Every media source reports 1000 ms, and the create listener keeps the player so the test
		// can check it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((p, sh) -> mp[0] = p);
		obb("main", "x", new byte[1], "m.ogg", new byte[64]);
		// Built directly rather than through launch so the controller is kept for pause and
		// resume.
		ActivityController<CitrusAndroidActivity> c = Robolectric.buildActivity(CitrusAndroidActivity.class).setup();
		activity = c.get();
		idle();
		JavaCallbacks.InitSound(2, 2);
		assertEquals(1, JavaCallbacks.LoadSound("m.ogg", 0, 0));
		idle();
		JavaCallbacks.PlaySound(0, 1, 0.5f);
		assertTrue(mp[0].isPlaying());
		CitrusGLSurfaceView v = gl();
		ShadowJavaCallbacks.reset();
		// Pausing stops the music, calls nativePause and sends command 16 with 0.
		c.pause();
		assertFalse(mp[0].isPlaying());
		assertFalse(calls("nativePause").isEmpty());
		assertArrayEquals(new Object[] { 16, 0 }, last("nativeHandleCommand"));
		c.resume();
		assertTrue(mp[0].isPlaying());
		// Resuming restarts the music and builds a new GL view, which is shown.
		assertNotSame(v, gl());
		assertTrue(gl().isShown());
	}

	@Test
	public void renderAndScreenshot() throws Exception
	{
		obb("main", "x", new byte[1]);
		launch();
		int[] px = { 0xFF332211, 0xFF665544, 0xFF998877, 0xFFCCBBAA };
		GL10 g = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(p, m, a) -> m.getName().equals("glReadPixels") ? ((IntBuffer) a[6]).put(px) : null);
		CitrusRenderer r = new CitrusRenderer();
		activity._handleMainMenu(null);
		// The first resize reports 1 as its third value, and an identical second resize reports 0.
		r.onSurfaceChanged(g, 2, 2);
		r.onSurfaceChanged(g, 2, 2);
		assertArrayEquals(new Object[] { 2, 2, 1 }, calls("nativeResize2").get(0));
		assertArrayEquals(new Object[] { 2, 2, 0 }, calls("nativeResize2").get(1));
		File dir = Environment.getExternalStorageDirectory();
		r.onDrawFrame(g);
		// Only the frame drawn after saveScreenshot is saved, as shot1.png, and later frames write
		// nothing.
		JavaCallbacks.saveScreenshot("shot");
		r.onDrawFrame(g);
		r.onDrawFrame(g);
		assertEquals(3, calls("nativeRender").size());
		assertFalse(new File(dir, "shot2.png").exists());
		// The saved image has its rows flipped and red and blue swapped: 0xFF332211, read first,
		// ends up at (0,1) as 0xFF112233.
		BufferedImage b = ImageIO.read(new File(dir, "shot1.png"));
		assertEquals(0xFF778899, b.getRGB(0, 0));
		assertEquals(0xFFAABBCC, b.getRGB(1, 0));
		assertEquals(0xFF112233, b.getRGB(0, 1));
		assertEquals(0xFF445566, b.getRGB(1, 1));
	}
}
