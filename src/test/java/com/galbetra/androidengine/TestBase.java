package com.galbetra.androidengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests share: the host's part of a start, and reading what reached the engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase
{
	protected Application app;
	protected CitrusAndroidActivity activity;

	@Before
	public void setUpHost()
	{
		// Every test starts with no recorded engine calls and with ready set to true.
		ShadowJavaCallbacks.reset();
		JavaCallbacks.ready = true;
		app = RuntimeEnvironment.getApplication();
	}

	/** Writes an expansion file ("main" or "patch") of stored entries under assets/: name, bytes, … */
	protected File obb(String kind, Object... entries) throws Exception
	{
		String pkg = app.getPackageName();
		// Version 1 is in the name, so a reader looking for any other obb version won't find this
		// file.
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/" + kind + ".1." + pkg + ".obb");
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			// Entries come in name, bytes pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int k = 0; k < entries.length; k += 2)
			{
				byte[] data = (byte[]) entries[k + 1];
				ZipEntry entry = new ZipEntry("assets/" + entries[k]);
				// A stored entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return file;
	}

	/** Launches the activity as the launcher does, with the game data in place when obb() wrote it. */
	protected CitrusAndroidActivity launch()
	{
		activity = Robolectric.buildActivity(CitrusAndroidActivity.class).setup().get();
		idle();
		return activity;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected View screen()
	{
		return activity.findViewById(android.R.id.content);
	}

	/** The arguments of each engine call of that name so far. */
	protected static List<Object[]> calls(String name)
	{
		return ShadowJavaCallbacks.calls(name);
	}

	/** Waits up to five seconds, running the main looper, until the engine has had count calls of that name. */
	protected static List<Object[]> await(String name, int count) throws InterruptedException
	{
		// 500 passes of 10 ms make about five seconds. On timeout the shorter list is returned,
		// not an error.
		for (int t = 0; t < 500 && calls(name).size() < count; t++)
		{
			idle();
			Thread.sleep(10);
		}
		idle();
		return calls(name);
	}
}
