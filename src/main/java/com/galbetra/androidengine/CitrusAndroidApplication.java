/*
 * The process-wide hub for the engine. The static initialiser loads the native library "citrus"
 * when the class is first used. onCreate publishes the instance, resources and package name in
 * static fields and creates the JavaCallbacks. The rest switches location and accelerometer
 * listening on and off and forwards each reading to JavaCallbacks.instance. Location counts its
 * users as bits: startLocation and stopLocation change that set, while pauseLocation and
 * unpauseLocation follow the activity's lifecycle without changing it. Tilt keeps the requested
 * state in tiltSensorActive so that unpauseTiltSensor can restore it after a pause.
 */
package com.galbetra.androidengine;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The application: loads the engine, owns the one JavaCallbacks, and runs the location and tilt
 * sensors for the activity.
 */
public class CitrusAndroidApplication extends Application
{
	/**
	 * i is set in onCreate. The static tilt methods dereference it, and getIdentifier needs
	 * resources and packageName, so none of them may run before onCreate.
	 */
	public static CitrusAndroidApplication i = null;
	public static Resources resources = null;
	public static String packageName = null;

	static
	{
		System.loadLibrary("citrus");
	}

	private JavaCallbacks javaCallbacks = null;

	// landscape, as setPortrait(false) asks for while the tilt sensor is off
	public int targetorientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

	public boolean locationActive = false;
	/**
	 * Users (bits) that keep the location updates running while the activity is paused.
	 */
	public int locationBackgroundUsers = 0;
	/**
	 * A bitmask of the callers that asked for location; updates stop only when it drops to 0.
	 * Example: startLocation(1), startLocation(2), stopLocation(1) leaves 2, so updates keep
	 * running.
	 */
	private int locationUsers = 0;

	public static boolean tiltSensorActive = false;
	private boolean tiltListening = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		i = this;
		resources = getResources();
		packageName = getPackageName();
		javaCallbacks = new JavaCallbacks(this);
	}

	public JavaCallbacks getJavaCallbacks()
	{
		return javaCallbacks;
	}

	public static int getIdentifier(String name, String type)
	{
		return resources.getIdentifier(name, type, packageName);
	}

	// location

	private final LocationListener locationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			JavaCallbacks.instance.setLocation((float)location.getLatitude(), (float)location.getLongitude());
		}
	};

	private void listenLocation(boolean bListen)
	{
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (!bListen)
		{
			lm.removeUpdates(locationListener);
			return;
		}
		String provider = lm.getBestProvider(new Criteria(), true);
		// With no enabled provider nothing is requested and no fixes arrive. Otherwise updates
		// come at most once every 1000 ms, with no minimum distance.
		if (provider != null)
			lm.requestLocationUpdates(provider, 1000, 0, locationListener);
	}

	public void startLocation(int user)
	{
		locationUsers |= user;
		if (!locationActive)
		{
			locationActive = true;
			listenLocation(true);
		}
	}

	public void stopLocation(int user)
	{
		locationUsers &= ~user;
		if (locationActive && locationUsers == 0)
		{
			locationActive = false;
			listenLocation(false);
		}
	}

	public void pauseLocation()
	{
		// Background users keep updates running through a pause. locationActive is left unchanged
		// so that unpauseLocation can restart them.
		if (locationBackgroundUsers == 0)
			listenLocation(false);
	}

	public void unpauseLocation()
	{
		if (locationActive)
			listenLocation(true);
	}

	// tilt

	private final SensorEventListener tiltListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{
			JavaCallbacks.instance.nativeSetTilt(event.values[0], event.values[1], event.values[2]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	private void listenTilt(boolean bListen)
	{
		// Returns early when the state already matches, so the listener is never registered twice
		// or unregistered while idle.
		if (bListen == tiltListening) return;
		SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		if (bListen)
		{
			// registerListener returns false when there is no accelerometer. tiltListening then
			// stays false, so a later call tries again.
			tiltListening = sm.registerListener(tiltListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
		else
		{
			sm.unregisterListener(tiltListener);
			tiltListening = false;
		}
	}

	public static void setTiltSensorEnabled(boolean bEnable)
	{
		tiltSensorActive = bEnable;
		i.listenTilt(bEnable);
	}

	public static void pauseTiltSensor()
	{
		i.listenTilt(false);
	}

	public static void unpauseTiltSensor()
	{
		i.listenTilt(tiltSensorActive);
	}
}
