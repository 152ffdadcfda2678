package com.galbetra.androidengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvator.msshmgooglefull.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The start: does what the host does, and no more. Robolectric creates CitrusAndroidApplication
 * from the manifest; Launch puts the game data where Google Play puts the main expansion file
 * (with -Dobb=FILE), launches CitrusAndroidActivity through create, start and resume, then prints
 * the views on screen and the engine calls recorded, and writes target/launch.png.
 * Run with: mvn -q test -Dtest=Launch [-Dobb=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	@Test
	public void launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The host's storage: the free space of the disk this runs on.
		File storage = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096), (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
		String obb = System.getProperty("obb");
		if (obb != null && !obb.isEmpty())
		{
			String pkg = app.getPackageName();
			File dir = new File(storage, "Android/obb/" + pkg);
			dir.mkdirs();
			File main = new File(dir, "main." + app.getResources().getInteger(R.integer.obb_version) + "." + pkg + ".obb");
			Files.copy(new File(obb).toPath(), main.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		CitrusAndroidActivity activity = Robolectric.buildActivity(CitrusAndroidActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		System.out.println("Views on screen:");
		print(root, "  ");
		System.out.println("Engine calls:");
		synchronized (ShadowJavaCallbacks.calls)
		{
			for (Object[] call : ShadowJavaCallbacks.calls)
				System.out.println("  " + Arrays.deepToString(call));
		}

		// A device lays the views out at its own screen size; here they are always measured and
		// drawn at 480 by 800.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/launch.png"))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View v, String indent)
	{
		String text = (v instanceof TextView) ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getName() + (v.getTag() != null ? " [" + v.getTag() + "]" : "") + text);
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++)
				print(g.getChildAt(k), indent + "  ");
		}
	}
}
