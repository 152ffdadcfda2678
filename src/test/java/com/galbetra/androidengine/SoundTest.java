/*
 * Tests sound effects, music and voice recording through the engine's sound calls and commands,
 * using Robolectric's SoundPool, MediaPlayer and MediaRecorder shadows. Setup makes every media
 * source 1000 ms long, adds each new player's shadow to players in creation order, and launches
 * with a wav and an ogg asset. ShadowEmptyRecorder stands in for the recorder shadow so that a
 * test can make stop fail.
 */
package com.galbetra.androidengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Sound effects and music, and the voice recorder. */
@Config(shadows = SoundTest.ShadowEmptyRecorder.class)
public class SoundTest extends TestBase
{
	/**
	 * Player shadows in creation order; tests index this list to find the player behind a sound.
	 */
	List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void start() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		// The flag is static, so it is reset before every test.
		ShadowEmptyRecorder.empty = false;
		obb("main", "a.wav", new byte[64], "m.ogg", new byte[64]);
		launch();
	}

	/**
	 * Sends an engine command with no text.
	 */
	static int command(int command, int value)
	{
		return JavaCallbacks.handleCommand(command, null, value);
	}

	@Test
	public void playsSoundsAndMusic()
	{
		JavaCallbacks.InitSound(4, 3);
		assertEquals(1, JavaCallbacks.LoadSound("a.wav", 0, 0));
		assertEquals(1, JavaCallbacks.LoadSound("m.ogg", 1, 0));
		// playedSounds is a private field of the pool shadow, read by reflection to see which
		// plays really happened.
		List<ShadowSoundPool.Playback> pool = ReflectionHelpers.getField(shadowOf(JavaCallbacks.mSoundPool), "playedSounds");
		// Both plays made before loading completes return 0. After onLoadComplete only one play
		// has happened, with loop 0 and volume 2 held to 0.999.
		assertEquals(0, JavaCallbacks.PlaySound(0, 0, 2f));
		assertEquals(0, JavaCallbacks.PlaySound(0, -1, 1f));
		assertTrue(pool.isEmpty());
		JavaCallbacks.instance.onLoadComplete(JavaCallbacks.mSoundPool, 0, 0);
		assertEquals(1, pool.size());
		assertEquals(0.999f, pool.get(0).leftVolume, 0);
		assertEquals(0, pool.get(0).loop);
		assertEquals(1, JavaCallbacks.PlaySound(0, 0, 0.5f));

		// Sound 1 is music: playing returns -3 and starts a MediaPlayer that prepares and then
		// starts once the looper idles.
		assertEquals(-3, JavaCallbacks.PlaySound(1, 0, 0.5f));
		ShadowMediaPlayer mp = players.get(0);
		assertEquals(State.PREPARING, mp.getState());
		idle();
		assertEquals(State.STARTED, mp.getState());
		// Command 83 with 1 returns 1 while music runs, and 0 after the 1000 ms track has ended.
		assertEquals(1, command(83, 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(State.END, mp.getState());
		assertEquals(0, command(83, 1));
		int id = JavaCallbacks.PlaySound(1, 1, 0.5f);
		idle();
		mp = players.get(1);
		assertEquals(State.STARTED, mp.getState());
		assertEquals(1, command(83, 1));
		// With value 0 it returns 0 even while music plays.
		assertEquals(0, command(83, 0));
		JavaCallbacks.SetSoundVolume(id, 0.25f);
		assertEquals(0.25f, mp.getLeftVolume(), 0);
		JavaCallbacks.PauseMusic();
		assertEquals(State.PAUSED, mp.getState());
		JavaCallbacks.UnpauseMusic();
		assertEquals(State.STARTED, mp.getState());
		// StopSound leaves the player paused, not ended, and only UnloadSound ends it.
		JavaCallbacks.StopSound(id);
		assertEquals(State.PAUSED, mp.getState());
		assertEquals(0, command(83, 1));
		JavaCallbacks.UnloadSound(1);
		assertEquals(State.END, mp.getState());
		// A missing asset loads as 0.
		assertEquals(0, JavaCallbacks.LoadSound("x.ogg", 2, 0));
	}

	@Test
	public void recordsAVoice() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Command 38 with 1 returns 0 until command 40 with 0 has been accepted, which happens
		// only once. Command 38 with 2 returns 0 while there is no take.
		assertEquals(0, command(38, 1));
		assertEquals(1, command(40, 0));
		assertEquals(0, command(40, 0));
		assertEquals(0, command(38, 2));
		assertEquals(1, command(38, 1));
		// Command 45 returns 1 while recording, and 0 after 38 with 4 has stopped and released the
		// recorder.
		assertEquals(1, command(45, 0));
		ShadowMediaRecorder recorder = shadowOf(CitrusSoundRecorder.i.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		File take = new File(recorder.getOutputPath());
		// The shadow recorder writes nothing, so the take's file is created by hand for later
		// steps.
		assertTrue(take.createNewFile());
		assertEquals(1, command(38, 4));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(0, command(45, 0));
		assertEquals(0, command(38, 4));
		assertEquals(1, command(38, 2));
		// Stopped while still preparing: released without a pause or stop that would fail.
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		assertEquals(1, command(38, 4));
		assertEquals(State.END, players.get(0).getState());
		assertEquals(1, command(38, 2));
		assertEquals(1, command(46, 0));
		idle();
		assertEquals(State.STARTED, players.get(1).getState());
		assertEquals(-1, command(38, 16));
		assertEquals(0, command(46, 0));
		// The first recorded message is command 39 carrying the take's id, which names the file
		// UserSound<id>.3gp.
		Object[] ok = calls("nativeHandleCommand").get(0);
		assertEquals(39, ok[0]);
		int id = (Integer) ok[1];
		assertEquals("UserSound" + id + ".3gp", take.getName());

		JavaCallbacks.InitSound(2, 2);
		// A null name loads a recorded take by id, and an unknown id gives 0. Playing the take
		// returns -3 and starts a MediaPlayer, as music does.
		assertEquals(1, JavaCallbacks.LoadSound(null, 0, id));
		assertEquals(0, JavaCallbacks.LoadSound(null, 1, id + 1));
		assertEquals(-3, JavaCallbacks.PlaySound(0, 0, 1f));
		assertEquals(State.STARTED, players.get(2).getState());

		// After 40 with the id, 38 with 8 deletes that take and reports command 39 with 0. Command
		// 41 deletes by id, returning 0 when the file is already gone.
		assertEquals(1, command(40, id));
		assertEquals(1, command(38, 8));
		assertFalse(take.exists());
		assertArrayEquals(new Object[] {39, 0}, calls("nativeHandleCommand").get(1));
		assertEquals(0, command(41, id));
		assertTrue(take.createNewFile());
		assertEquals(1, command(41, id));
		assertFalse(take.exists());

		// A take stopped before any audio was written: the recorder is released and the take dropped.
		ShadowEmptyRecorder.empty = true;
		assertEquals(1, command(40, 0));
		assertEquals(1, command(38, 1));
		recorder = shadowOf(CitrusSoundRecorder.i.recorder);
		take = new File(recorder.getOutputPath());
		assertTrue(take.createNewFile());
		// Even though stop throws, 38 with 4 still reports 1.
		assertEquals(1, command(38, 4));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals(0, command(45, 0));
		assertFalse(take.exists());
	}

	/** A recorder whose stop fails, as a device's does when no audio has been written yet. */
	@Implements(MediaRecorder.class)
	public static class ShadowEmptyRecorder extends ShadowMediaRecorder
	{
		/**
		 * Static because Robolectric creates the shadow instance; start clears it before each
		 * test.
		 */
		static boolean empty;

		@Implementation
		protected void stop()
		{
			if (empty)
				throw new RuntimeException("stop failed");
			super.stop();
		}
	}
}
