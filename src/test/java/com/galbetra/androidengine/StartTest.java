/*
 * Launches the activity twice: once after writing a main expansion file, where the engine is
 * marked ready, its GL view sits inside an AbsoluteLayout, and a file is read back from the
 * expansion's assets, and once with no file, where the download screen shows its text box and
 * button.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

/** The start with and without the game data. */
public class StartTest extends TestBase
{
	@Test
	public void startsTheGameWhenTheDataIsPresent() throws Exception
	{
		obb("main", "hello.txt", "hi".getBytes());
		launch();
		assertTrue(JavaCallbacks.ready);
		assertTrue(((android.view.ViewGroup) screen()).getChildAt(0) instanceof android.widget.AbsoluteLayout);
		assertTrue(((android.view.ViewGroup) ((android.view.ViewGroup) screen()).getChildAt(0)).getChildAt(0) instanceof CitrusGLSurfaceView);
		assertEquals("com.telvator.msshmgooglefull", calls("nativeInit").get(0)[0]);
		// The test passes the bare name and gets back what obb() stored under assets/hello.txt.
		assertArrayEquals("hi".getBytes(), JavaCallbacks.loadFile("hello.txt", 1));
	}

	@Test
	public void showsTheDownloadScreenWithoutTheData()
	{
		launch();
		// TestBase sets ready to true before each test, so false here shows that the launch
		// cleared it.
		assertTrue(!JavaCallbacks.ready);
		EditText text = (EditText) screen().findViewWithTag("DOWNLOAD_TEXTBOX");
		assertTrue(text.getText().toString().contains("100 MB"));
		assertNotNull((Button) screen().findViewWithTag("DOWNLOAD_BUTTON"));
	}
}
