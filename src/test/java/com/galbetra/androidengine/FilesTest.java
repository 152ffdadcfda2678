/*
 * Exercises the engine's file and image callbacks under Robolectric's native graphics mode, so
 * real PNG and JPEG encoding and decoding run. Helpers build PNG bytes, write them to files and
 * read back image bounds. The loadImage results are checked through their first four ints, with
 * pixels starting at index 8. Tests stage assets with obb before launch, and the user-picture
 * tests answer the picker activity by hand.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** User files, images, user pictures and the photo roll. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest extends TestBase
{
	/**
	 * Encodes a w by h bitmap filled with one ARGB colour as PNG. PNG is lossless, so the quality
	 * of 100 has no effect.
	 */
	static byte[] png(int w, int h, int color)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static String write(File f, byte[] data) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
		return f.getPath();
	}

	static BitmapFactory.Options size(String path)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decodes only the header, which fills outWidth, outHeight and outMimeType without loading
		// pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o;
	}

	void start() throws Exception
	{
		obb("main", "d.txt", new byte[1]);
		launch();
	}

	static void header(int[] p, int... h)
	{
		// The first two ints are the image size and the next two the padded buffer size, as the
		// cases below show: a 40 by 20 picture comes back as 40, 20, 64, 32.
		assertArrayEquals(h, java.util.Arrays.copyOf(p, 4));
	}

	@Test
	public void savesAndDeletesUserFiles() throws Exception
	{
		start();
		// The last argument caps the bytes written. Saving "abc" with 2 writes "ab" and returns 2,
		// while 9 writes only the three bytes given and returns 3.
		assertEquals(2, JavaCallbacks.saveFile("s.sav", "abc".getBytes(), 2));
		assertEquals(1, JavaCallbacks.testFile("s.sav", 2));
		assertArrayEquals("ab".getBytes(), JavaCallbacks.loadFile("s.sav", 2));
		assertEquals(3, JavaCallbacks.saveFile("s.sav", "abc".getBytes(), 9));
		assertEquals(3, new File(app.getFilesDir(), "s.sav").length());
		// A null buffer with a positive length returns -1. With -1 it deletes the file, returning
		// 1 the first time and 0 once the file is gone.
		assertEquals(-1, JavaCallbacks.saveFile("s.sav", null, 1));
		assertEquals(1, JavaCallbacks.saveFile("s.sav", null, -1));
		assertEquals(0, JavaCallbacks.saveFile("s.sav", null, -1));
		assertEquals(0, JavaCallbacks.testFile("s.sav", 2));
		assertNull(JavaCallbacks.loadFile("s.sav", 2));
	}

	@Test
	public void loadsImages() throws Exception
	{
		// Loading "i.png" picks i.android.png, so the result is 4 by 4 green rather than 2 by 2
		// red.
		obb("main", "i.png", png(2, 2, 0xffff0000), "i.android.png", png(4, 4, 0xff00ff00), "b.png", png(32, 16, 0xff0000ff));
		launch();
		int[] p = JavaCallbacks.loadImage("i.png", 0, 0);
		header(p, 4, 4, 8, 8);
		// Rows are as long as the padded width 8, so pixel (3,3) sits at 8 + 3*8 + 3. Column 4 of
		// row 0 is padding and stays 0.
		assertEquals(0xff00ff00, p[8 + 3 * 8 + 3]);
		assertEquals(0, p[8 + 4]);
		// With 16 as the third argument the 32 by 16 image comes back as 16 by 8. With the
		// renderer size at 4, a value of 8 gives 8 by 4 padded to 8 by 8.
		header(JavaCallbacks.loadImage("b.png", 0, 16), 16, 8, 16, 8);
		CitrusRenderer.width = CitrusRenderer.height = 4;
		header(JavaCallbacks.loadImage("b.png", 0, 8), 8, 4, 8, 8);
		// The renderer size is static, so it is reset to keep it from reaching later tests.
		CitrusRenderer.width = CitrusRenderer.height = 0;
		assertNull(JavaCallbacks.loadImage("none.png", 0, 0));
		// loadImageInternal decodes raw bytes: a 3 by 9 PNG is padded to 8 by 16, and bytes that
		// are not an image give null.
		header(JavaCallbacks.loadImageInternal(png(3, 9, -1)), 3, 9, 8, 16);
		assertNull(JavaCallbacks.loadImageInternal("junk".getBytes()));
	}

	@Test
	public void resizesImageFiles() throws Exception
	{
		String a = write(new File(app.getCacheDir(), "a.png"), png(40, 20, -1));
		String b = new File(app.getCacheDir(), "b.jpg").getPath(), c = new File(app.getCacheDir(), "c.png").getPath();
		// The output format follows the target's extension, so b.jpg is JPEG and c.png is PNG.
		// Asking for width 10 gives width 10, but asking for height 30 of a 20-pixel-high image
		// leaves the width at 40.
		assertTrue(JavaCallbacks.resizeImageFile(a, b, 10, 0, false));
		assertEquals(10, size(b).outWidth);
		assertEquals("image/jpeg", size(b).outMimeType);
		assertTrue(JavaCallbacks.resizeImageFile(a, c, 0, 30, false));
		assertEquals(40, size(c).outWidth);
		assertEquals("image/png", size(c).outMimeType);
		// Resizing a file onto itself at its own size succeeds, and a null target returns false.
		assertTrue(JavaCallbacks.resizeImageFile(a, a, 40, 20, false));
		assertFalse(JavaCallbacks.resizeImageFile(a, null, 10, 10, false));
	}

	/**
	 * Request intent captured by the latest pick, so tests can inspect the gallery or camera
	 * request.
	 */
	Intent asked;

	/**
	 * Asks for a user image and answers the started activity. For camera 0 the reply's data is a
	 * cache file written here, and for camera 1 the picture goes to the EXTRA_OUTPUT uri in the
	 * request. Returns the first value of the last nativeUserImage call, which is the image id, or
	 * 0 when the tests expect failure.
	 */
	int pick(int camera, int max, int result, byte[] png) throws Exception
	{
		JavaCallbacks.getUserImage(camera, max, max);
		idle();
		asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri uri = camera == 0 ? Uri.fromFile(new File(app.getCacheDir(), "p.png")) : (Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A null png leaves no file, standing for a camera that wrote nothing.
		if (png != null)
			write(new File(uri.getPath()), png);
		shadowOf(activity).receiveResult(asked, result, new Intent().setData(uri));
		List<Object[]> c = calls("nativeUserImage");
		return (Integer) c.get(c.size() - 1)[0];
	}

	@Test
	public void takesTheUserPicture() throws Exception
	{
		start();
		int id = pick(0, 0, Activity.RESULT_OK, png(40, 20, 0xff00ff00));
		Intent inner = asked.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		assertEquals("image/*", inner.getType());
		// A null name with an id loads the picked user image by that id.
		int[] p = JavaCallbacks.loadImage2(null, id, 0);
		header(p, 40, 20, 64, 32);
		assertEquals(0xff00ff00, p[8]);
		// Command 47 frees the image, returning 1 the first time and 0 when it is already gone,
		// after which loading by id gives null.
		assertEquals(1, JavaCallbacks.handleCommand(47, null, id));
		assertEquals(0, JavaCallbacks.handleCommand(47, null, id));
		assertNull(JavaCallbacks.loadImage(null, id, 0));

		// A maximum of 10 scales 40 by 20 down to 10 by 5, padded to 16 by 8, from both the
		// gallery and the camera.
		header(JavaCallbacks.loadImage(null, pick(0, 10, Activity.RESULT_OK, png(40, 20, -1)), 0), 10, 5, 16, 8);
		id = pick(1, 10, Activity.RESULT_OK, png(40, 20, -1));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		header(JavaCallbacks.loadImage(null, id, 0), 10, 5, 16, 8);
		// A cancelled pick and a camera that wrote no file both report id 0.
		assertEquals(0, pick(0, 0, Activity.RESULT_CANCELED, png(4, 4, -1)));
		assertEquals(0, pick(1, 0, Activity.RESULT_OK, null));
	}

	@Test
	public void savesToThePhotoRoll() throws Exception
	{
		start();
		// Type 63 saves the pixels as a PNG in a folder named by the caption under external
		// storage, named like shot123.png.
		assertEquals(0, JavaCallbacks.socialUploadImage(JavaCallbacks.loadImageInternal(png(3, 2, 0xff0000ff)), "shot", 0, 63, 0, 0));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "shot").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("shot\\d+\\.png"));
		Bitmap b = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(3, b.getWidth());
		assertEquals(0xff0000ff, b.getPixel(2, 1));
		// Null pixels return -3.
		assertEquals(-3, JavaCallbacks.socialUploadImage(null, "shot", 0, 63, 0, 0));
	}
}
