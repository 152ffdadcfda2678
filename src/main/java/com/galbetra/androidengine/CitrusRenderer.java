/*
 * Connects GLSurfaceView callbacks to the native engine through JavaCallbacks.instance. Surface
 * creation runs native init with the package name. Each resize reloads textures, then passes the
 * new size and a one-shot flag. Each frame renders natively and takes a pending screenshot only
 * after a frame whose render result is nonzero.
 */
package com.galbetra.androidengine;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CitrusRenderer implements GLSurfaceView.Renderer
{
	private static final String TAG = "CitrusRenderer";

	public static int width = 0;
	public static int height = 0;
	public boolean VALID = false;
	
	/**
	 * Extra value passed with the next resize only; onSurfaceChanged resets it to 0 once it has
	 * been used.
	 */
	public static int flag = 0;

	/**
	 * Static, so a request made through setNeedScreenshot is seen by the renderer's next frame;
	 * takeScreenshot clears it.
	 */
	static private boolean bNeedScreenshot = false;

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		JavaCallbacks.instance.nativeInit(CitrusAndroidApplication.packageName.getBytes());
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		Log.v(TAG, "onSurfaceChanged (gl, " + w + ", " + h + " ) flag="+flag);
		JavaCallbacks.instance.reloadTextures();
		JavaCallbacks.instance.nativeResize2(w, h, flag);
		flag = 0; // flag is a use-once thing
		// Recorded so takeScreenshot can size the capture to the current surface.
		width = w;
		height = h;
		VALID = true;
	}

	public void onDrawFrame(GL10 gl)
	{
		int iSwapFirstScratch = JavaCallbacks.instance.nativeRender();
		// A request stays pending across frames where nativeRender returns 0 and is served by the
		// first frame that returns nonzero.
		if(bNeedScreenshot && iSwapFirstScratch!=0)
			{takeScreenshot(gl);}
	}
	
	private void takeScreenshot(GL10 gl)
	{
		bNeedScreenshot = false;
		JavaCallbacks.instance.takeScreenshot(gl, width, height);
	}

	public static void setNeedScreenshot()
	{
		bNeedScreenshot = true;
	}
}
