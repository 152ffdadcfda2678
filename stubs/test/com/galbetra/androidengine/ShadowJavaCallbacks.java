package com.galbetra.androidengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native (C++) engine, which is not in this repository. It shadows the native
 * methods of JavaCallbacks: each call is recorded with its arguments, in order, so that tests and
 * Launch can read what reached the engine. It computes nothing for the game. It returns 0, except
 * nativeRender, which returns 1 (a frame was drawn). Byte strings are recorded as Strings, without
 * the terminating NUL.
 */
@Implements(JavaCallbacks.class)
public class ShadowJavaCallbacks
{
	/** Each entry is the method's name followed by its arguments. */
	public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

	public static void reset()
	{
		calls.clear();
	}

	/** The arguments of each recorded call of the named method, in order. */
	public static List<Object[]> calls(String name)
	{
		List<Object[]> found = new ArrayList<Object[]>();
		synchronized (calls)
		{
			for (Object[] call : calls)
			{
				if (call[0].equals(name))
				{
					Object[] args = new Object[call.length - 1];
					System.arraycopy(call, 1, args, 0, args.length);
					found.add(args);
				}
			}
		}
		return found;
	}

	private static void record(Object... call)
	{
		for (int i = 1; i < call.length; i++)
		{
			if (call[i] instanceof byte[])
			{
				call[i] = text((byte[]) call[i]);
			}
			else if (call[i] instanceof int[])
			{
				call[i] = ((int[]) call[i]).clone();
			}
			else if (call[i] instanceof Object[])
			{
				Object[] in = (Object[]) call[i];
				String[] out = new String[in.length];
				for (int k = 0; k < in.length; k++)
					out[k] = in[k] == null ? null : text((byte[]) in[k]);
				call[i] = out;
			}
		}
		calls.add(call);
	}

	private static String text(byte[] b)
	{
		String s = new String(b);
		return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
	}

	@Implementation protected void nativeInit(byte[] dir) { record("nativeInit", dir); }
	@Implementation protected void nativeDone() { record("nativeDone"); }
	@Implementation protected void nativeResize(int w, int h) { record("nativeResize", w, h); }
	@Implementation protected void nativeResize2(int w, int h, int bpp) { record("nativeResize2", w, h, bpp); }
	@Implementation protected int nativeRender() { record("nativeRender"); return 1; }
	@Implementation protected void nativePause() { record("nativePause"); }
	@Implementation protected void nativeTouch(int count, int type, int[] points, int pressed, int released) { record("nativeTouch", count, type, points, pressed, released); }
	@Implementation protected void nativeUserImage(int textureID) { record("nativeUserImage", textureID); }
	@Implementation protected void nativeSetTilt(float x, float y, float z) { record("nativeSetTilt", x, y, z); }
	@Implementation protected void nativeSpawnThread(int index) { record("nativeSpawnThread", index, Thread.currentThread().getName()); }
	@Implementation protected void nativeSetKeyboardText(byte[] text, int cursorPos) { record("nativeSetKeyboardText", text, cursorPos); }
	@Implementation protected void nativeDialogButton(int button) { record("nativeDialogButton", button); }
	@Implementation protected void nativeButton(int button) { record("nativeButton", button); }
	@Implementation protected int nativeHandleStringsCommand(int nCommand, int nCallbackValue, Object[] strings) { record("nativeHandleStringsCommand", nCommand, nCallbackValue, strings); return 0; }
	@Implementation protected int nativeHandleCommand(int nCommand, int nValue) { record("nativeHandleCommand", nCommand, nValue); return 0; }
	@Implementation protected void nativeSetLocation(float lat, float lon, float distance) { record("nativeSetLocation", lat, lon, distance); }
}
