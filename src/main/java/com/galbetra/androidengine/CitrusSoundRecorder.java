/*
 * Runs a record and play dialog for user sound samples. HandleButton maps button codes to
 * stopping, recording to or playing a 3GP file named by a random unique ID, and cancelling or
 * confirming, with results reported through JavaCallbacks.soundRecorderResult. The most recently
 * constructed instance is kept statically so IsRecording and IsPlaying can query it. Playback
 * prepares asynchronously: onPrepared starts it and onCompletion releases the player.
 */
package com.galbetra.androidengine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CitrusSoundRecorder implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener   
{
	public final static int USERSAMPLE_MENU_BUTTON_RECORD = 1;
	public final static int USERSAMPLE_MENU_BUTTON_PLAY = 2;
	public final static int USERSAMPLE_MENU_BUTTON_STOP = 4;
	public final static int USERSAMPLE_MENU_BUTTON_CANCEL = 8;
	public final static int USERSAMPLE_MENU_BUTTON_OK = 16;
	
	private final static String TAG = "CitrusSoundRecorder";
	public static CitrusSoundRecorder i = null;
	private static String soundPath = null;
	
	MediaRecorder recorder = null;
	MediaPlayer player = null;
	String path = null;
	int iUniqueID = 0;
	
	/**
	 * The base directory is looked up once and cached; for example, ID 42 gives that directory
	 * plus /UserSound42.3gp.
	 */
	public static String getPath(int iUniqueID)
	{
		if (soundPath==null)
			{ soundPath = JavaCallbacks.getExternalPath("data","usersound"); }
		return soundPath+"/UserSound"+iUniqueID+".3gp";
	}
   
	/**
	 * Returns 1 whenever the file existed, whatever delete reports, and 0 for ID 0 or a missing
	 * file.
	 */
	static int DeleteSound(int iUniqueID)
	{
		if (iUniqueID==0)
			{ return 0; }
		File file = new File(getPath(iUniqueID));
		if (file.exists())
		{
			file.delete();
			return 1;
		}
		return 0;
	}
   
	public static int IsRecording()
	{
		if (i!=null)
		{
			if (i.recorder != null)
				{ return 1; }
		}
		return 0;
	}

	public static int IsPlaying()
	{
		if (i!=null)
		{
			if (i.player != null)
				{ return 1; }
		}
		return 0;
	}

	public CitrusSoundRecorder()
	{
		i = this;
	}

	private void initPath()
	{
		path = getPath(iUniqueID);
	}
	   
	public int HandleButton(int iButton)
	{
		Log.v(TAG, "Sound recorder button = "+iButton);
		int iResult = 1;

		// Every button except STOP ends any recording or playback first; STOP stops things below
		// so it can report whether anything was running.
		switch (iButton)
		{
		case USERSAMPLE_MENU_BUTTON_RECORD:
		case USERSAMPLE_MENU_BUTTON_PLAY:
		case USERSAMPLE_MENU_BUTTON_CANCEL:
		case USERSAMPLE_MENU_BUTTON_OK:
			if (recorder!=null) { stopRecording(); }
			if (player!=null) { stopPlaying(); }
			break;
		}
		
		switch (iButton)
		{
		// PLAY needs an existing take ID; with none it returns 0 without creating one.
		case USERSAMPLE_MENU_BUTTON_PLAY:
			if (iUniqueID==0)
				{ return 0; }
			break;
		// Deletes the current take and forgets its ID, returning 1 only if a file was removed; the
		// engine is told 0 either way.
		case USERSAMPLE_MENU_BUTTON_CANCEL:
			if (iUniqueID!=0)
			{
				if (path==null)
					{ initPath(); }
				File file = new File(path);
				if (file.exists())
					{ file.delete();
					  iResult = 1; }
				else
					{ iResult = 0; }
			}
			else
				{ iResult = 0; }
			path = null;
			iUniqueID = 0;
			JavaCallbacks.soundRecorderResult(0);
			return iResult;
		// Reports the ID to the engine only if its file exists, otherwise 0, and returns -1. The
		// ID is kept, so later buttons still act on the same take.
		case USERSAMPLE_MENU_BUTTON_OK:
			if (iUniqueID!=0)
			{
				if (path==null)
					{ initPath(); }
				File file = new File(path);
				if (file.exists())
					{ iResult = iUniqueID; }
				else
					{ iResult = 0; }
			}
			else
				{ iResult = 0; }
			JavaCallbacks.soundRecorderResult(iResult);
			return -1;
		case USERSAMPLE_MENU_BUTTON_STOP:
			iResult = 0;
			if ( (recorder!=null) || (player!=null) )
			{
				if (recorder!=null) { stopRecording(); }
				if (player!=null) { stopPlaying(); }
				iResult = 1;
			}
			return iResult;
		}

		// With no current ID (RECORD or an unrecognised code), a random ID from 1 to 134217726 is
		// picked, retrying while it is 0 or its file already exists.
		if (iUniqueID==0)
		{
			do
			{
				iUniqueID = (int)(Math.random()*134217727);
				initPath();
				Log.v(TAG, "Sound recorder button iUniqueID = "+iUniqueID);
			} while (new File(path).exists() || iUniqueID==0);
		}
		else
		{
			if (path==null)
				{ initPath(); }
		}
	   
		switch (iButton)
		{
		case USERSAMPLE_MENU_BUTTON_RECORD:
			iResult = startRecording();
			break;
		case USERSAMPLE_MENU_BUTTON_PLAY:
			File file = new File(path);
			if (file.exists())
				{ iResult = startPlaying(); }
			else
				{ iResult = 0; }
			break;
		}
		
		return iResult;
	}
	   
	/**
	 * Returns 1 only if external storage is mounted, the parent folder exists or can be made, and
	 * the recorder starts; recorder is assigned last, so IsRecording reports only a started
	 * recorder.
	 */
	private int startRecording()
	{
		Log.v(TAG, "startRecording");
		int iResult = 0;
		MediaRecorder r = null;
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File dir = (new File(path)).getParentFile();
				if (dir.exists() || dir.mkdirs())
				{
					r = new MediaRecorder();
					// MediaRecorder needs this order: source, output format, encoder, output file,
					// then prepare and start.
					r.setAudioSource(MediaRecorder.AudioSource.MIC);
					r.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					r.setOutputFile(path);
					r.prepare();
					r.start();
					recorder = r;
					Log.v(TAG, "startRecording OK");
					iResult = 1;
				}
			}
		} catch (IOException e) {
			Log.v(TAG, "startRecording failed");
			if (r != null)
				{ r.release(); }
		}
		return iResult;
	}
	   
	/**
	 * Returns 1 whenever a recorder was active; release and clearing happen even when stop throws.
	 */
	private int stopRecording()
	{
		MediaRecorder r = recorder;
		if (r == null)
			{ return 0; }
		try {
			r.stop();
		} catch (RuntimeException e) {
			// Stopped before any audio was written: the take holds no sound.
			new File(path).delete();
		}
		r.release();
		recorder = null;
		return 1;
	}
	   
	/**
	 * The file is opened only to obtain a descriptor. The player is stored before preparation
	 * completes, so IsPlaying reports 1 from here on. A player whose setup threw is released and 0
	 * returned.
	 */
	private int startPlaying()
	{
		int iResult = 0;
		if (path != null)
		{
			File file = new File(path);
			FileInputStream fis;
			FileDescriptor fdes = null;
			try {
				fis = new FileInputStream(file);
				fdes = fis.getFD();
			} catch (FileNotFoundException e) {
				return iResult;
			} catch (IOException e) {
				return iResult;
			}
			MediaPlayer p = new MediaPlayer();
			try {
				p.setDataSource(fdes);
				// The player keeps its own copy of the descriptor.
				fis.close();
				p.setAudioStreamType(AudioManager.STREAM_MUSIC);
				p.setVolume(1.0f, 1.0f);

				p.setOnPreparedListener(this);
				p.prepareAsync();
				player = p;
				iResult = 1;
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			if (iResult == 0)
				{ p.release(); }
		}
		return iResult;
	}
	   
	/**
	 * Returns 1 if a player was released; clearing player makes IsPlaying report 0.
	 */
	private int stopPlaying()
	{
		MediaPlayer p = player;
		if (p != null)
		{
			p.setVolume(0.0f, 0.0f);
			p.setLooping(false);
			// A player still preparing can be neither paused nor stopped, only released.
			if (p.isPlaying())
			{
				p.pause();
				p.stop();
			}
			p.release();
			player = null;
			return 1;
		}
		return 0;
	}
	
	/**
	 * Starts playback once asynchronous preparation completes and registers for completion so the
	 * player is released when the take ends.
	 */
	public void onPrepared(MediaPlayer this_player)
	{
		if (this_player!=null)
		{
			this_player.setLooping(false);
			this_player.setVolume(1.0f, 1.0f);
			this_player.setOnCompletionListener(this);
			this_player.start();
		}
	}
	 
	/**
	 * Releases whichever player is current, not only the one that finished.
	 */
	public void onCompletion(MediaPlayer mp)
	{
		stopPlaying();
	}  
}
