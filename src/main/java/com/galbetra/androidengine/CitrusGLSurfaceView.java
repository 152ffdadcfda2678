/*
 * A GLSurfaceView that installs CitrusRenderer and, when needVideoCompatible is set, requests an
 * 8-bit RGBA config with a 16-bit depth buffer. It turns touch events into packed coordinate
 * arrays for native code. Touches go to the keyboard EditText when one exists and are dropped
 * until JavaCallbacks.ready is set.
 */
package com.galbetra.androidengine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

//
//  CitrusGLSurfaceView
//

class CitrusGLSurfaceView extends GLSurfaceView {
	private static final String TAG = "CitrusGLSurfaceView";

	public static boolean needVideoCompatible = true;
	public static boolean isVideoCompatible = false;

	private CitrusRenderer mRenderer;

	/**
	 * CitrusGLSurfaceView - public Constructor
	 */

	public CitrusGLSurfaceView(Context context) {
		super(context);
		// The second setFormat replaces RGBA_8888, so the surface ends up TRANSLUCENT. The config
		// chooser must be set before setRenderer.
		if (needVideoCompatible) {
			this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			this.getHolder().setFormat(PixelFormat.RGBA_8888);

			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		// Records what this construction actually used, so needVideoCompatible must be changed
		// before the view is created.
		isVideoCompatible = needVideoCompatible;

		mRenderer = new CitrusRenderer();
		setRenderer(mRenderer);
		Log.v(TAG, TAG + "(Context context)");
	}

	/**
	 * Render mode
	 */

	public void setDrawContinuous() {
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	public void setDrawDirty() {
		this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Touch Events
	 */
	int[] touches = new int[0];

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (CitrusAndroidActivity.i.keyboardEditText != null) {
			return CitrusAndroidActivity.i.keyboardEditText
					.onTouchEvent(event);
		}

		if (!JavaCallbacks.ready) {
			JavaCallbacks.instance.stopTouch();
			return true;
		}

		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		int pressedTouch = -1;
		int releasedTouch = -1;

		final int touch_type;

		switch (actionCode) {
		case MotionEvent.ACTION_DOWN: // primary touch
			pressedTouch = 0;
			touch_type = CitrusAndroidActivity.TYPE_BEGAN;
			break;
		case MotionEvent.ACTION_POINTER_DOWN: // non-primary touch
			// The pointer index sits in bits 8 to 15 of the action: a second finger down gives
			// 0x105, which masks to ACTION_POINTER_DOWN with index 1.
			pressedTouch = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			touch_type = CitrusAndroidActivity.TYPE_BEGAN;
			break;

		case MotionEvent.ACTION_UP: // primary touch
			releasedTouch = 0;
			touch_type = CitrusAndroidActivity.TYPE_ENDED;
			break;
		case MotionEvent.ACTION_POINTER_UP: // non-primary touch
			releasedTouch = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			touch_type = CitrusAndroidActivity.TYPE_ENDED;
			break;

		case MotionEvent.ACTION_CANCEL: // cancel all touches
			JavaCallbacks.instance.stopTouch();
			return true;

		case MotionEvent.ACTION_MOVE: // some touch moved
			touch_type = CitrusAndroidActivity.TYPE_MOVED;
			break;

		default:
			return true;
		}

		int touch_count = event.getPointerCount();
		// The buffer only grows and is reused. It holds an x, y pair per pointer, so 3 pointers
		// fill the first 6 entries and any later entries are stale.
		if (touches.length < touch_count*2) {
			touches = new int[touch_count*2];
		}

		int k = 0;
		for (int i = 0; i < touch_count; i++) {
			touches[k++] = (int) event.getX(i);
			touches[k++] = (int) event.getY(i);
		}

		JavaCallbacks.instance.nativeTouch(touch_count, touch_type, touches,
				pressedTouch, releasedTouch);

		// Compares the raw action, which for ACTION_UP carries no pointer bits, so tracking ends
		// when the last finger lifts.
		if (action == MotionEvent.ACTION_UP && touch_count <= 1) {
			JavaCallbacks.instance.stopTouch();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Touches are stopped before the engine is paused.
		JavaCallbacks.instance.stopTouch();
		JavaCallbacks.instance.nativePause();
	}

	/*
	 * Valid
	 */
	public boolean VALID() {
		if (mRenderer == null) return false;
		return mRenderer.VALID;
	}
}
