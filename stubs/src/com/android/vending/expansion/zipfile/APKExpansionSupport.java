// Stand-in for the APK Expansion Zip Library's APKExpansionSupport (Google Play expansion files),
// which no registry serves. Written from its callers; only the member they call.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Environment;

public class APKExpansionSupport
{
	/**
	 * Opens main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb from
	 * <external storage>/Android/obb/<package>/, where Google Play puts them. Either may be
	 * missing; null when neither is there.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException
	{
		String packageName = ctx.getPackageName();
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		File main = new File(dir, "main." + mainVersion + "." + packageName + ".obb");
		File patch = new File(dir, "patch." + patchVersion + "." + packageName + ".obb");
		List<File> files = new ArrayList<File>();
		// The patch comes first, so its entries win over the main file's.
		if (patch.isFile())
		{
			files.add(patch);
		}
		if (main.isFile())
		{
			files.add(main);
		}
		return files.isEmpty() ? null : new ZipResourceFile(files);
	}
}
