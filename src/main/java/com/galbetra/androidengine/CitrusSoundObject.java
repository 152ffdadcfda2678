/*
 * Sound handles built by LoadSound: a nonzero unique ID gives a MediaPlayer over a recorded user
 * file, an .ogg asset name gives a MediaPlayer over the asset, and any other name loads into the
 * shared SoundPool. While a sound is not ready, the base Play only records the request.
 * ReadyCallback marks the sound ready and replays that request through the subclass Play. The
 * subclasses call ReadyCallback when the pool load matches or the player finishes preparing.
 */
package com.galbetra.androidengine;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CitrusSoundObject
{
	private static final String TAG = "CitrusSoundObject";
	public boolean valid = false;
	public boolean ready = false;
	/**
	 * Holds only the latest request made before the sound became ready; later calls overwrite it.
	 */
	private DeferredPlay NextDeferredPlay = null;
	
	public static CitrusSoundObject LoadSound(String fileName, int uniqueID)
	{
		// The ID test comes first, so fileName is ignored whenever uniqueID is nonzero.
		CitrusSoundObject csndobj = null;
		if (uniqueID!=0)
			{ csndobj = new CitrusSoundObject_Stream(uniqueID); }
		else if (fileName.endsWith(".ogg"))
			{ csndobj = new CitrusSoundObject_Stream(fileName); }
		else
			{ csndobj = new CitrusSoundObject_Pool(fileName); }
		return csndobj;
	}

	private CitrusSoundObject()
	{
	}

	public int Play(int loop, float volume)
	{
		NextDeferredPlay = new DeferredPlay(loop, volume);
		return 0;
	}
	
	public void Stop()
	{
	}
	
	public int TestPlaying()
	{
		Log.v(TAG, "TestPlaying");
		return 0;
	}
	
	public void SetVolume(float volume)
	{
	}
	
	public void Pause()
	{
	}
	
	public void Unpause()
	{
	}

	public boolean PoolReady(int iPoolID)
	{
		return false;
	}
	
	public void Close()
	{
	}

	/**
	 * Play dispatches to the subclass, which now sees ready true and plays; clearing the request
	 * afterwards makes it run at most once.
	 */
	protected void ReadyCallback()
	{
		ready = true;
		if (NextDeferredPlay!=null)
		{
			Play(NextDeferredPlay.iLoop, NextDeferredPlay.fVolume);
			NextDeferredPlay = null;
		}
	}

	private static class DeferredPlay
	{
		public int iLoop;
		public float fVolume;
		
		public DeferredPlay(int _iLoop, float _fVolume)
		{
			iLoop = _iLoop;
			fVolume = _fVolume;
		}
	}
	
	// Pool 
	
	private static class CitrusSoundObject_Pool extends CitrusSoundObject
	{
		private static final String TAG = "CitrusSoundObject_Pool";
		private int soundID = 0;
		private int streamID = 0;
		
		/**
		 * SoundPool.load returns an ID at once, but the sound is not ready until PoolReady
		 * receives that ID; valid stays false if loading throws.
		 */
		protected CitrusSoundObject_Pool(String fileName)
		{
			AssetFileDescriptor afd = JavaCallbacks.getAssetFileDescriptor(fileName);
			try{
				soundID = JavaCallbacks.mSoundPool.load(afd, 1);
				streamID = 0;
				valid = true;
			}catch(Exception e){
			}
		}
		
		/**
		 * Only one-shot requests (loop 0) are deferred while loading; a looping request made
		 * before the load finishes returns 0 and is dropped.
		 */
		public int Play(int loop, float volume)
		{
			if (!ready)
			{
				if (loop==0)
					{ super.Play(loop, volume); }
				if (!ready)
					{ return 0; }
			}
			SoundPool sp = JavaCallbacks.mSoundPool;
			// A loop of -1 plays forever, so the previous stream is stopped first; other loop
			// values overwrite streamID and leave the old stream running.
			if (loop==-1) { sp.stop(streamID); }
			streamID = sp.play(soundID, volume, volume, 99, loop, 1.0f);
			return streamID;
		}
		
		public void Stop()
		{
			SoundPool sp = JavaCallbacks.mSoundPool;
			sp.stop(streamID);
		}
		
		public int TestPlaying()
		{
			return 0;
		}
		
		public void SetVolume(float volume)
		{
			SoundPool sp = JavaCallbacks.mSoundPool;
			sp.setVolume(streamID, volume, volume);
		}
		
		public void Close()
		{
			SoundPool sp = JavaCallbacks.mSoundPool;
			sp.stop(streamID);
			streamID = 0;
			sp.unload(soundID);
			soundID = 0;
		}

		/**
		 * Returns true, marks the sound ready and replays any deferred request only when the given
		 * ID is this object's sound ID.
		 */
		public boolean PoolReady(int iPoolID)
		{
			if (iPoolID == soundID)
			{
				ReadyCallback();
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	// MediaPlayer
	
	private static class CitrusSoundObject_Stream extends CitrusSoundObject implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
	{
		private static final String TAG = "CitrusSoundObject_Stream";
		private boolean bPlaying = false;
		private MediaPlayer mediaPlayer = null;
		private FileDescriptor mediaFile = null;
		private FileInputStream mediaStream = null;
		private String mediaFileName = null;
		
		/**
		 * Only opens the recorded file here; Play builds the player from mediaFile, and
		 * mediaStream stays open until Close so the descriptor remains usable.
		 */
		protected CitrusSoundObject_Stream(int uniqueID)
		{
			super();
			String fileName = CitrusSoundRecorder.getPath(uniqueID);
			File file = new File(fileName);
			FileInputStream fis;
			try {
				fis = new FileInputStream(file);
				mediaFile = fis.getFD();
				mediaStream = fis;
				valid = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		protected CitrusSoundObject_Stream(String fileName)
		{
			super();

			LoadFile(fileName, true);
		}
		
		/**
		 * Asynchronous preparation leaves ready false until onPrepared runs. On any failure the
		 * half-built player is released and valid stays false.
		 */
		private void LoadFile(String fileName, boolean async)
		{
			valid = false;
			ready = false;
			MediaPlayer mp = null;
			try{
				AssetFileDescriptor afd = JavaCallbacks.getAssetFileDescriptor(fileName);
				mp = new MediaPlayer();
				mp.setOnPreparedListener(this); // When data is fully loaded, will call onPrepared
				
				mediaFile = afd.getFileDescriptor();
				mp.setDataSource(mediaFile, afd.getStartOffset(), afd.getLength());
				// The player no longer needs the asset descriptor once setDataSource returns.
				afd.close();
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setVolume(1.0f, 1.0f);
				if (async)
					{ mp.prepareAsync(); }
				else
					{ mp.prepare(); }
				mediaPlayer = mp;
				mediaFileName = fileName;
				valid = true;
			}catch(Exception e){
				Log.v(TAG, "LoadSound: Exception="+e.toString());
				if (mp!=null)
					{ mp.release(); }
			}
		}
				
		/**
		 * The player is null before the first load, after a one-shot finishes (onCompletion
		 * releases it) and after Close. An asset sound is then reloaded synchronously, and a
		 * recorded sound is rebuilt from mediaFile.
		 */
		public int Play(int loop, float volume)
		{
			MediaPlayer mp = mediaPlayer;
			
			if (mp==null)
			{
				if (mediaFileName!=null)
				{
					LoadFile(mediaFileName, false);
					if (!valid)
						{ return 0; }
					else
						{ mp = mediaPlayer; }
				}
				else
				{
					mp = new MediaPlayer();
					try{
						mp.setDataSource(mediaFile);
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.prepare();
						mediaPlayer = mp;
						// Synchronous prepare has finished, so ready is set here rather than
						// waiting for onPrepared.
						bPlaying = false;
						ready = true;
					} catch(IllegalArgumentException e){
						e.printStackTrace();
						mp.release();
						return 0;
					} catch(IllegalStateException e){
						e.printStackTrace();
						mp.release();
						return 0;
					} catch(IOException e) {
						e.printStackTrace();
						mp.release();
						return 0;
					}
				}
			}
			
			// Still preparing, so the request is deferred and onPrepared replays it.
			if (!ready)
			{
				super.Play(loop, volume);
				if (!ready)
					{ return -1; }
			}
			
			// Any nonzero loop means endless looping. bPlaying stops an already playing player
			// from being restarted, so a repeat call only updates looping and volume.
			if (loop!=0)
			{
				mp.setLooping(true);
				mp.setVolume(volume, volume);
				if (!bPlaying)
				{
					mp.start();
					bPlaying = true;
				}
			}
			else
			{
				mp.setLooping(false);
				mp.setVolume(volume, volume);
				if (!bPlaying)
				{
					mp.start();
					bPlaying = true;
				}
				// Only one-shot playback listens for completion; completion releases the player,
				// so the next Play builds a new one.
				mp.setOnCompletionListener(this);
			}
			
			// Returns -1 when playing or deferred and 0 when setup fails; no stream ID is exposed.
			return -1;
		}
		
		/**
		 * Pauses instead of stopping, so Play can restart the player without preparing it again. A
		 * one-shot sound rewinds to the start, while a loop resumes where it left off.
		 */
		public void Stop()
		{
			MediaPlayer mp = mediaPlayer;
			if (mp!=null && bPlaying)
			{
				boolean loop = mp.isLooping();
				mp.setVolume(0.0f, 0.0f);
				mp.setLooping(false);
				bPlaying = false;
				mp.pause();
				if (!loop)
					{ mp.seekTo(0); }
			}
		}
		
		/**
		 * Gives 1 only while a player exists and was started; Stop, completion and Close each make
		 * this 0.
		 */
		public int TestPlaying()
		{
			int iResult = 0;
			if ( (mediaFile!=null) && (mediaPlayer!=null) && bPlaying)
				{ iResult = 1; }
			return iResult;
		}
		
		public void SetVolume(float volume)
		{
			MediaPlayer mp = mediaPlayer;
			if (mp!=null)
				{ mp.setVolume(volume, volume); }
		}
		
		/**
		 * mediaFileName is kept, so a later Play on an asset sound reloads it.
		 */
		public void Close()
		{
			MediaPlayer mp = mediaPlayer;
			if (mp!=null)
			{
				mp.stop();
				mp.release();
				mediaPlayer = null;
			}
			mediaFile = null;
			if (mediaStream!=null)
			{
				try {
					mediaStream.close();
				} catch (IOException e) {
				}
				mediaStream = null;
			}
		}
		
		/**
		 * bPlaying stays true while paused, so Unpause resumes only sounds that were playing.
		 */
		public void Pause()
		{
			MediaPlayer mp = mediaPlayer;
			if (mp!=null)
			{
				if(bPlaying)
				{
					mp.pause();
				}
			}
		}
		
		public void Unpause()
		{
			MediaPlayer mp = mediaPlayer;
			if (mp!=null)
			{
				if(bPlaying)
				{
					mp.start();
				}
			}
		}
		
		/**
		 * Ignores callbacks from a player that is no longer current.
		 */
		public void onCompletion(MediaPlayer mp)
		{
			if (mp==mediaPlayer)
			{
				mediaPlayer = null;
				mp.release();
				bPlaying = false;
			}
		}
		
		public void onPrepared(MediaPlayer mp)
		{
			ReadyCallback();
		}
	}
}
