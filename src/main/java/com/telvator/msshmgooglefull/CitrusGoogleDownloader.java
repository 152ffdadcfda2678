/*
 * Drives the expansion-file download screen. The constructor shows a loading menu whose download
 * button calls showDownloadMenu. That method swaps in the progress layout, creates a client stub
 * and starts the download service, connecting only when a download is needed. The service then
 * calls back through IDownloaderClient: onServiceConnected stores the remote proxy used by the
 * cancel button, onDownloadStateChanged switches the button and status text, and
 * onDownloadProgress formats megabytes, percent, time left and speed. The view fields stay null
 * until showDownloadMenu finds its layout, so the callbacks check them first.
 */
package com.telvator.msshmgooglefull;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galbetra.androidengine.CitrusAndroidActivity;
import com.galbetra.androidengine.CitrusAndroidApplication;
import com.galbetra.androidengine.CitrusFileDownloader;
import com.galbetra.androidengine.CitrusGoogleDownloaderInterface;
import com.galbetra.androidengine.JavaCallbacks;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.RR;

public class CitrusGoogleDownloader implements IDownloaderClient
{
	private static final String TAG = "CitrusGoogleDownloader"; 
	private ProgressBar progressBar = null;
	private TextView percentView = null;
	private TextView infoView = null;
	private String percentText = "";
	/**
	 * The last info and percent strings are kept so either view can be redrawn when only one of
	 * them changes.
	 */
	private String infoText = "";
    /**
     * One per downloader, so the service's callbacks reach the instance whose screen is showing.
     */
    private IStub mDownloaderClientStub = null;
    /**
     * Null until onServiceConnected runs; the cancel handler skips pause and resume requests while
     * it is null.
     */
    public IDownloaderService mRemoteService;
    private CancelButtonHandler cancelButtonHandler;
    
    /**
     * Toggles between a running state with the button hidden and labelled CANCEL, and a paused
     * state that shows RETRY.
     */
    public static class CancelButtonHandler implements View.OnClickListener
    {
        private CitrusGoogleDownloader downloader;
        private Button button;
        private boolean mStatePaused = false;
        
        public CancelButtonHandler(Button _button, CitrusGoogleDownloader _downloader)
        {
            button = _button;
            downloader = _downloader;
        }
        
        public void handleState(boolean state)
        {
            IDownloaderService mRemoteService = downloader.mRemoteService;
            if (null != mRemoteService)
            {
                // False means resume the download and true means pause it, matching mStatePaused.
                if (state == false)
                {
                    mRemoteService.requestContinueDownload();
                }
                else
                {
                    mRemoteService.requestPauseDownload();
                }
            }

        }
        
        public void showState(boolean state)
        {
            mStatePaused = state;
            
            // The view changes are posted to the button's handler so they run on the thread that
            // owns the view, whichever thread the download callbacks arrive on.
            if (state)
            {
            	button.getHandler().post(new Runnable()
            	{
					@Override
					public void run()
					{
                        button.setText("RETRY");
                        button.setVisibility(View.VISIBLE);
					}
            	});
            }
            else
            {
            	button.getHandler().post(new Runnable()
            	{
					@Override
					public void run()
					{
                        button.setVisibility(View.INVISIBLE);
                        button.setText("CANCEL");
					}
            	});
            }
        }
        
        @Override
        public void onClick(@SuppressWarnings("unused") View view)
        {
            // Each click flips the state. Pressing CANCEL pauses the download and shows RETRY;
            // pressing RETRY resumes it and hides the button.
            boolean newState = !mStatePaused;
            showState(newState);
            handleState(newState);
        }
    }
    

    
	public CitrusGoogleDownloader()
	{
		// Downloader resources are set up before any downloader strings or layouts are used.
		RR.DownloaderInit(CitrusAndroidApplication.resources, CitrusAndroidApplication.packageName);

        CitrusAndroidActivity activity = CitrusAndroidActivity.i;
        int loadingMenuID = activity.loadXMLView("loadingmenu");
        // A zero ID means the loading menu layout was not loaded, so the button and text setup is
        // skipped.
        if(loadingMenuID != 0)
        {
        	View view = activity.findViewById(android.R.id.content);
        	Button button = (Button)view.findViewWithTag("DOWNLOAD_BUTTON");
            button.setOnClickListener
            ( 
                new View.OnClickListener()
                {
                    public void onClick(@SuppressWarnings("unused") View view2)
                    {
                        showDownloadMenu();
                    }
                }
            );
            
            //Set the loading menu text
            EditText editText = (EditText)view.findViewWithTag("DOWNLOAD_TEXTBOX");
            String loading_menu_text_format = activity.getString(R.string.loading_menu_format);
            String size = activity.getString(R.string.obb_size_megs);
            // Free space is shown in whole mebibytes, e.g. 1,610,612,736 bytes / 1,048,576 = 1536.
            int expansion_megs_available = (int)(CitrusFileDownloader.GetAvailableSpace() / (1024.0 * 1024.0));
            String final_text = String.format(loading_menu_text_format, size, expansion_megs_available);
            editText.setText(final_text);
        }
	}

    public void setInfoText(String text)
    {
    	infoText = text;
    	// With a separate percent view the info view shows only the info text. Without one, the
    	// percent text is appended after a blank line so both still appear.
    	if (percentView != null)
    	{
	    	infoView.setText(text);
	    }
	    else if (infoView != null)
	    {
	    	text += "\n\n" + percentText;
	    	infoView.setText(text);
	    }
    }
    
	public void setPercentText(String text)
	{
		percentText = text;
		if (percentView != null)
		{
			percentView.setText(text);
		}
		else
		{
			// With no percent view, the combined info view is redrawn with the stored info text
			// and the new percent.
			setInfoText(infoText);
		}
	}
	
	public void showDownloadMenu()
	{
        CitrusAndroidActivity activity = CitrusAndroidActivity.i;
        int loadingMenuID = activity.loadXMLView("loadingtimer");
        if(loadingMenuID != 0)
        {
        	View view = activity.findViewById(android.R.id.content);
        	Button cancelButton = (Button)view.findViewWithTag("CANCEL_BUTTON");
        	cancelButtonHandler = new CancelButtonHandler(cancelButton, this);
        	cancelButton.setOnClickListener(cancelButtonHandler);
        	progressBar = (ProgressBar)view.findViewWithTag("LOADING_PROGRESS");
        	if (progressBar != null)
        	{
        		// The bar stays indeterminate until the first progress callback supplies totals.
        		progressBar.setIndeterminate(true);
        	}
        	percentView = (TextView)view.findViewWithTag("LOADING_PERCENT");
        	infoView = (TextView)view.findViewWithTag("LOADING_INFO");
        	setPercentText("0%");
        	setInfoText("Downloading...");
        }
        

        // The stub is created once and reused if the menu is shown again.
        if (null == mDownloaderClientStub)
        {
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, CitrusDownloaderService.class);
        }
        try
        {
	        Intent launchIntent = activity.getIntent();
	        Intent intentToLaunchThisActivityFromNotification =
	        	new Intent(activity, activity.getClass());
	        intentToLaunchThisActivityFromNotification.setFlags(
	        	Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	
	        if (launchIntent.getCategories() != null)
	        {
	            for (String category : launchIntent.getCategories())
	            {
	                intentToLaunchThisActivityFromNotification.addCategory(category);
	            }
	        }
	
	        // Build PendingIntent used to open this activity from
	        // Notification
	        PendingIntent pendingIntent =
	            PendingIntent.getActivity(
	                activity,
	                0,
	                intentToLaunchThisActivityFromNotification,
	                PendingIntent.FLAG_UPDATE_CURRENT);
	        // Request to start the download
	        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent,
	                CitrusDownloaderService.class);
	
	        // The stub connects only when the service reports work to do, so the callbacks below
	        // fire only during an actual download.
	        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
	        {
	            // A download is required, so connect the client stub
	            // to receive progress
	            if (null != mDownloaderClientStub)
	            {
	                mDownloaderClientStub.connect(activity);
	            }
	        }        	
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
	}
	
	@Override
	public void onServiceConnected(Messenger m) 
	{
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // The service is given the stub's messenger so progress and state messages come back to
        // this instance; this relies on the stub created in showDownloadMenu.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
        
        // infoView and cancelButtonHandler are set together in showDownloadMenu, so this check
        // also guards the handler.
        if (null != infoView)
        {
            boolean showDashboard = true;
            switch (newState)
            {
                case IDownloaderClient.STATE_FETCHING_URL:
                case IDownloaderClient.STATE_CONNECTING:
                    cancelButtonHandler.showState(false);
                    break;

                // On completion the game is signalled and the downloader stopped. The method
                // returns before the status text update.
                case IDownloaderClient.STATE_COMPLETED:
                	// The OBB downloader is now done and we can call the Citrus game.
                	CitrusAndroidActivity.FIX_OPENGL_BUG = true;
                	JavaCallbacks.ready = true;
                	JavaCallbacks.instance.LoadZipFile();
                	JavaCallbacks.DownloadFinished();
                	CitrusGoogleDownloaderInterface.stop();
                	return;

                case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                    // Each paused or failed state shows the RETRY button so the user can resume.
                    cancelButtonHandler.showState(true);
                    break;

                case IDownloaderClient.STATE_PAUSED_ROAMING:
                case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                    cancelButtonHandler.showState(true);
                    break;

                case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                    cancelButtonHandler.showState(true);
                    break;

                default:
                    break;
            }
            
            if (showDashboard)
            {
                CitrusAndroidActivity activity = CitrusAndroidActivity.i;
                // The status text comes from the downloader's string resource for the new state.
                setInfoText(activity.getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
            }
        }
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		if (progressBar != null)
		{
			// Shifting right by 8 divides both counts by 256, so byte counts too large for an int
			// still fit after the cast, and the ratio is unchanged. For example, 3,000,000,000
			// bytes becomes 11,718,750.
			progressBar.setMax((int)(progress.mOverallTotal >> 8));
			progressBar.setProgress((int) (progress.mOverallProgress >> 8));
			progressBar.setIndeterminate(false);
		}
		
        CitrusAndroidActivity activity = CitrusAndroidActivity.i;
		String loading_format = activity.getString(R.string.format_megabytes);
		// Multiplying by 0.000001 converts bytes to decimal megabytes, e.g. 52,428,800 bytes
		// becomes 52.4288.
		String progress_string = String.format(loading_format, 0.000001f * progress.mOverallProgress);
		String total_string = String.format(loading_format, 0.000001f * progress.mOverallTotal);
		// The percent uses whole-number division, e.g. 52,428,800 * 100 / 104,857,600 gives 50.
		String percent_string = Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%";
		
		String timeremaining_string;
		// The remaining time arrives in milliseconds. Zero or negative means no estimate, under a
		// minute is shown in seconds, and longer times are split into minutes and seconds, e.g.
		// 125 s gives 2 and 5.
		long secondsremaining = (progress.mTimeRemaining / 1000);
		if (secondsremaining <= 0)
		{
			timeremaining_string = activity.getString(R.string.time_unknown);
		}
		else if (secondsremaining < 60)
		{
			String format_string = activity.getString(R.string.format_seconds);
			timeremaining_string = String.format(format_string, secondsremaining);
		}
		else
		{
			String format_string = activity.getString(R.string.format_minutes_seconds);
			timeremaining_string = String.format(format_string, secondsremaining / 60, secondsremaining % 60);
		}
		
		String speed_format = activity.getString(R.string.format_kb_per_second);
		String speed = String.format(speed_format, progress.mCurrentSpeed);
		String text = progress_string + "/" + total_string + " (" + percent_string + ")\n" + activity.getString(R.string.time_remaining_text) +
				timeremaining_string + " (" + speed + ")";
		// The full progress line goes through setPercentText, so it lands in the percent view or
		// is merged into the info view.
		setPercentText(text);
	}
}
