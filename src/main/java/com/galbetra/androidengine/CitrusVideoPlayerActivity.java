package com.galbetra.androidengine;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the engine's videos in a VideoView at the rectangle that PlayVideo gives.
 */
public class CitrusVideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener
{
	/**
	 * Set by PlayVideo before showVideoView places the view.
	 */
	public static int videoX = 0;
	public static int videoY = 0;
	public static int videoW = 0;
	public static int videoH = 0;
	public static boolean bVideoControls = false;
	private static String nextVideo = null;

	/**
	 * Set while a started video still owes the engine its VideoFinished.
	 */
	public boolean bNeedFinalCallback = false;
	private VideoView videoView = null;
	private MediaPlayer videoPlayer = null;

	public static void SetNextVideo(String fileName)
	{
		nextVideo = fileName;
	}

	public void showVideoView(AbsoluteLayout layout)
	{
		if (videoView != null)
		{
			// a video still showing is replaced, and owes the engine no VideoFinished
			bNeedFinalCallback = false;
			onCompletion(null);
		}
		File file = JavaCallbacks.GetSharedFile(nextVideo);
		if (file == null)
		{
			// nothing to play: the engine is told at once that the video is over
			JavaCallbacks.VideoFinished();
			return;
		}
		videoView = new VideoView(this);
		layout.addView(videoView, new AbsoluteLayout.LayoutParams(videoW, videoH, videoX, videoY));
		if (bVideoControls)
		{
			MediaController controller = new MediaController(this);
			controller.setAnchorView(videoView);
			videoView.setMediaController(controller);
		}
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				videoPlayer = mp;
				// VideoView keeps the video's aspect ratio inside w x h, from x,y
				int w = videoW;
				int h = videoH;
				int vw = mp.getVideoWidth();
				int vh = mp.getVideoHeight();
				if (vw > 0 && vh > 0)
				{
					// Example: with a 300x200 box and a 640x360 video, 640*200 = 128000 is more
					// than 300*360 = 108000, so h = 300*360/640 = 168 and the engine gets 300x168.
					if (vw * h < w * vh) w = h * vw / vh;
					else if (vw * h > w * vh) h = w * vh / vw;
				}
				JavaCallbacks.VideoSize(videoX, videoY, w, h);
			}
		});
		videoView.setVideoPath(file.getPath());
		videoView.start();
		// Set after start so that exactly one later onCompletion reports VideoFinished.
		bNeedFinalCallback = true;
	}

	public void onCompletion(MediaPlayer mp)
	{
		if (videoView != null)
		{
			videoView.stopPlayback();
			ViewGroup parent = (ViewGroup)videoView.getParent();
			if (parent != null) parent.removeView(videoView);
			videoView = null;
		}
		videoPlayer = null;
		if (bNeedFinalCallback)
		{
			// Cleared before the callback so that a call made again during it cannot report twice.
			bNeedFinalCallback = false;
			JavaCallbacks.VideoFinished();
		}
	}

	public int getVideoPos()
	{
		// The field is read once, so a completion that clears it cannot leave a null here.
		VideoView view = videoView;
		return (view == null) ? 0 : view.getCurrentPosition();
	}

	public int SetVideoSoundVolume(float volume)
	{
		MediaPlayer player = videoPlayer;
		// Null until onPrepared runs, so a volume change before then returns 0.
		if (player == null) return 0;
		player.setVolume(volume, volume);
		return 1;
	}
}
