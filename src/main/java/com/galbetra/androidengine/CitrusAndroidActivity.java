/*
 * Hosts the engine's OpenGL view inside an absolute layout and serves as the main-thread
 * dispatcher for requests from other code. Callers post a bare message code through
 * SendThreadMessage, and handleMessage runs the matching work: location control, video overlay,
 * image picking, keyboard, dialogs, orientation switches and external activities. ShowView lazily
 * builds the layout and GL view once JavaCallbacks.ready is set, and EndView drops them. Lifecycle
 * callbacks and every launch of another activity pair these two calls, so the view is rebuilt on
 * each return. Message payloads travel in fields that are set before posting, and the static i
 * must be set by onCreate first.
 */
package com.galbetra.androidengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.facebook.example.FriendsList;
import com.facebook.example.Places;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements Handler.Callback so that mainThreadHandler delivers its messages to handleMessage.
 * Implements TextWatcher so that a hidden edit field can stream its text to native code while the
 * user types.
 */
public class CitrusAndroidActivity extends CitrusVideoPlayerActivity implements Handler.Callback, TextWatcher {
	private static final String TAG = "CitrusAndroidActivity";
	
	/**
	 * Static handle to the running activity, assigned in onCreate. SendThreadMessage and
	 * showWebview dereference it, so calling them before onCreate throws a NullPointerException.
	 */
	public static CitrusAndroidActivity i = null;
	
	/**
	 * Both the GL view and its layout stay null until ShowView creates them, and EndView sets them
	 * back to null.
	 */
	private CitrusGLSurfaceView			mGLView = null;
	private AbsoluteLayout				mGLlayout = null;
    private JavaCallbacks				jcb = null;
    private CitrusAndroidApplication	app = null;

    public static final int TYPE_ENDED = -1;
    public static final int TYPE_MOVED = 0;
    public static final int TYPE_BEGAN = 1;
    public static final int TYPE_CANCELLED = 69;

    /**
     * Codes that handleMessage switches on. A code without a matching case falls to default and
     * does nothing.
     */
    public static final int MSG_ENDVIDEO			= 1;
	public static final int MSG_PLAYVIDEO			= 0;
	public static final int MSG_STARTLOCATION		= 2;
	public static final int MSG_PAUSELOCATION		= 3;
	public static final int MSG_STOPLOCATION		= 4;
	public static final int MSG_UNPAUSELOCATION		= 5;
	public static final int MSG_GETIMAGECAMERA		= 6;
	public static final int MSG_GETIMAGEPHOTOROLL	= 7;
	public static final int MSG_SHOWWEBVIEW			= 8;
	public static final int MSG_SHOWKEYBOARD		= 9;
	public static final int MSG_SHOWJAVADIALOG		= 10;
	public static final int MSG_SHOWMAP				= 11;
	public static final int MSG_SWITCHPORTRAIT		= 12;
	public static final int MSG_RELOADACTIVITYIFINVALID		= 13;
	public static final int MSG_FACEBOOKLOCATION	= 14;
	public static final int MSG_FACEBOOKFRIENDS		= 15;
	public static final int MSG_SHOWVIEW			= 16;
	public static final int MSG_SHOWTWITTER			= 17;
	public static final int MSG_HIDEMAP				= 18;
	public static final int MSG_MOVEMAP				= 19;
	public static final int MSG_LOGINTIMEOUT		= 20;
	public static final int MSG_STOPVIDEO			= 21;

	public static final int MSG_END_DOWNLOAD		= 22;
	public static final int MSG_FACEBOOKLOGIN		= 23;
	public static final int MSG_CLOSEWINDOW			= 24;

	/**
	 * Codes for the bfgManager ad and purchase requests, numbered from 100 to keep them apart from
	 * the view and location codes.
	 */
	public static final int MSG_BIGFISH_STARTADVERTS= 100;
	public static final int MSG_BIGFISH_STOPADVERTS	= 101;
	public static final int MSG_BIGFISH_STARTPURCHASE=102;

	/**
	 * Static, so its value outlives the activity instance. onPause sets it and onResume clears it
	 * after calling bfgManager.resume, which limits resume to once per pause. It starts true, so
	 * the first onResume also reports a resume.
	 */
	private static boolean bBigFishNeedResume = true;
    public static final int DIALOG_BIGFISH = 1;
    public static final int DIALOG_ZIP_ERROR = 2;
    /**
     * When FIX_OPENGL_BUG is true, ShowView schedules a GL validity check 500 ms later.
     * FIX_TIMEOUT_BUG makes the next ShowView post MSG_LOGINTIMEOUT after 500 ms and then clear
     * the flag.
     */
    public static boolean FIX_OPENGL_BUG = false;
    public static boolean FIX_TIMEOUT_BUG = false;
	
	/**
	 * Created in onCreate with this activity as its callback, so messages run on the thread that
	 * ran onCreate.
	 */
	private Handler mainThreadHandler;



    /**
     * i, app and jcb are set before the handler is created, and the handler exists before ShowView
     * runs, because ShowView may post delayed messages through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: E");
        
        super.onCreate(savedInstanceState);
        
        i = this;
        app = CitrusAndroidApplication.i;
        jcb = app.getJavaCallbacks();
        jcb.init(this);
        
        mainThreadHandler = new Handler(this);
        // Passes the package name as bytes in the platform default charset.
        JavaCallbacks.instance.nativeInit(CitrusAndroidApplication.packageName.getBytes());

        setRequestedOrientation(app.targetorientation);
        bfgManager.initializeWithActivity(this, savedInstanceState);
        bfgManager.activityCreated(this);

		// Registers _handleMainMenu by its method name for the main-menu notification, so renaming
		// that method breaks the link.
		NSNotificationCenter.defaultCenter().addObserver( this, "_handleMainMenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU" , null);

        // Does nothing until JavaCallbacks.ready is true. In that case the view first appears on a
        // later onResume or MSG_SHOWVIEW.
        ShowView();
    }
    

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
    }
    
    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
		bfgManager.pause(getClass());
		bBigFishNeedResume = true;
        super.onPause();
        // The GL view is paused before EndView reloads textures and drops it, so every resume
        // works with a newly built view.
        if (mGLView != null) mGLView.onPause();
        // Posted rather than called directly, so the location pause runs on a later turn of the
        // handler after onPause returns.
        if (app.locationActive) SendThreadMessage(CitrusAndroidActivity.MSG_PAUSELOCATION);
        JavaCallbacks.PauseMusic();
        JavaCallbacks.instance.stopTouch();
        EndView();
        CitrusAndroidApplication.pauseTiltSensor();
    }
    
    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
		bfgManager.destroy();
        CitrusBF.Clean();
        super.onDestroy();
    }
    
    /**
     * After a normal pause mGLView is null, because onPause's EndView cleared it; ShowView below
     * then creates a new one. onActivityResult also calls this method directly, after its own
     * ShowView.
     */
    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        if (mGLView != null) mGLView.onResume();
        if (app.locationActive) SendThreadMessage(CitrusAndroidActivity.MSG_UNPAUSELOCATION);
        JavaCallbacks.UnpauseMusic();
        CitrusAndroidApplication.unpauseTiltSensor();
        ShowView();
        if( bBigFishNeedResume )
        {
			bfgManager.resume(getClass());
			bBigFishNeedResume = false;
        }
        
        
    }

    @Override
    public void onRestart() {
        Log.v(TAG, "onRestart");
        super.onRestart();
    }

    /**
     * Reapplies the target orientation. If the engine is ready, it creates the layout and GL view
     * when they are missing, or resumes an existing view in continuous draw mode. It then re-adds
     * any open keyboard field and makes the layout the content view.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void ShowView() {
        setRequestedOrientation(app.targetorientation);
        if (JavaCallbacks.ready) {
        	if (FIX_TIMEOUT_BUG)
        	{
        		FIX_TIMEOUT_BUG = false;
        		// Arms the login timeout that MSG_SHOWTWITTER requested; handleMessage then calls
        		// JavaCallbacks.loginTimeout half a second later.
        		mainThreadHandler.sendMessageDelayed(mainThreadHandler.obtainMessage(MSG_LOGINTIMEOUT), 500);
        	}
        	if (mGLlayout==null) mGLlayout = new AbsoluteLayout(this);
        	if (mGLView==null) {
                mGLView = new CitrusGLSurfaceView(this);
                mGLView.setFocusableInTouchMode(true);
                // setFilterTouchesWhenObscured exists only from API 9, which is why this branch is
                // guarded and the method is marked with @TargetApi.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                	mGLView.setFilterTouchesWhenObscured(false);
                
                mGLlayout.addView(mGLView, new ViewGroup.LayoutParams(
        				ViewGroup.LayoutParams.FILL_PARENT,
        				ViewGroup.LayoutParams.FILL_PARENT));
                Log.v(TAG,"new CitrusGLSurfaceView");
        	}
        	else
        	{
        		mGLView.setDrawContinuous();
                mGLView.onResume();
                Log.v(TAG,"mGLView.onResume");
        	}
            // A keyboard field that is still open gets re-added to the new layout and refocused.
            // showKeyboard2 needs mGLlayout, which is non-null at this point.
            if (keyboardEditText != null) showKeyboard2();
            setContentView(mGLlayout);
            // If the new view is not yet valid, a recheck is posted 500 ms later, and
            // MSG_RELOADACTIVITYIFINVALID restarts the activity if it is still invalid. If the
            // view is valid, the flag is cleared at once.
            if (FIX_OPENGL_BUG)
            {
            	if (!mGLView.VALID())
            		mainThreadHandler.sendMessageDelayed(mainThreadHandler.obtainMessage(MSG_RELOADACTIVITYIFINVALID), 500);
            	else
            		FIX_OPENGL_BUG = false;
            }
        }
    }


	/**
	 * Stops drawing and hides the soft keyboard but keeps the view objects. Callers follow it with
	 * EndView when leaving for another activity.
	 */
	public void HideView() {
        if (mGLView != null) {
        	mGLView.setDrawDirty();
            mGLView.onPause();
        }
        if (keyboardEditText != null) {
            InputMethodManager imm  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles the soft input first, then hides it from the edit field's window.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            imm.hideSoftInputFromWindow(keyboardEditText.getWindowToken(), 0);
        }
    }

	/**
	 * reloadTextures runs while the GL view still exists. The keyboard field is detached from the
	 * layout but keyboardEditText is kept, so the next ShowView can re-add it.
	 */
	public void EndView() {
        if (mGLView != null) {
            JavaCallbacks.instance.reloadTextures();
        	mGLView.setDrawDirty();
            mGLView.onPause();
        	mGLView = null;
        }
        if (mGLlayout != null) {
            if (keyboardEditText != null) mGLlayout.removeView(keyboardEditText);
            mGLlayout = null;
        }
    }

    /**
     * Returns 0 when the renderer's shape already matches the target orientation kind. It returns
     * 1 when the shape matches but a sensor variant is requested and tilt is active, so only
     * setRequestedOrientation is needed. It returns 2 when the shape is wrong or the target is not
     * one of the listed constants. Example: target LANDSCAPE with a 1280x720 renderer,
     * SENSOR_LANDSCAPE requested and tilt on gives 1; a 720x1280 renderer gives 2.
     */
    public int CheckView() {
        int i = 2;
        int currentorientation = getRequestedOrientation();
        switch (app.targetorientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            if (CitrusRenderer.width>CitrusRenderer.height) {
                if (currentorientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && CitrusAndroidApplication.tiltSensorActive) i = 1; else i = 0;
            } else {
                i = 2;
            }
            break;
        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            if (CitrusRenderer.width<CitrusRenderer.height) {
                if (currentorientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && CitrusAndroidApplication.tiltSensorActive) i = 1; else i = 0;
            } else {
                i = 2;
            }
            break;
        default:
            break;
        }
        return i;
    }

	/**
	 * With the tilt sensor active, it locks to a fixed orientation that follows the current
	 * rotation: 180 gives reverse portrait, 270 gives reverse landscape, and any other rotation
	 * gives the normal one. Without tilt, it picks the sensor variant. It posts MSG_SWITCHPORTRAIT
	 * and returns 1 only when the target differs from the requested orientation.
	 */
	public int setPortrait_Gingerbread(boolean bWantPortrait) {
        int i = 0;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
		if (CitrusAndroidApplication.tiltSensorActive) {
			if (bWantPortrait) {
	        	if( rotation == Surface.ROTATION_180 )
	        		app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        	else
	        		app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else  {
	        	if( rotation == Surface.ROTATION_270 )
	        		app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        	else
	        		app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
        } else  {
			if (bWantPortrait) {
				app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				app.targetorientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
        }
        int currentorientation = getRequestedOrientation();
        if (currentorientation!=app.targetorientation) {
            SendThreadMessage(CitrusAndroidActivity.MSG_SWITCHPORTRAIT);
            i = 1;
        }
        return i;
	}

    /**
     * Before API 9 only the plain portrait and landscape constants are used. It returns 1 when a
     * switch was posted and 0 otherwise.
     */
    public int setPortrait(boolean bWantPortrait) {
        int i = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			i = setPortrait_Gingerbread(bWantPortrait);
		} else {
			app.targetorientation = (bWantPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			int currentorientation = getRequestedOrientation();
			if (currentorientation!=app.targetorientation) {
				SendThreadMessage(CitrusAndroidActivity.MSG_SWITCHPORTRAIT);
				i = 1;
			}
		}
        return i;
    }

    /**
     * Runs on the handler's thread. Returning false lets the Handler's own handleMessage run as
     * well, which does nothing for this plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case CitrusAndroidActivity.MSG_STARTLOCATION:
            app.startLocation(1);
            break;
        case CitrusAndroidActivity.MSG_PAUSELOCATION:
            app.pauseLocation();
            break;
        case CitrusAndroidActivity.MSG_STOPLOCATION:
            app.stopLocation(1);
            break;
        case CitrusAndroidActivity.MSG_UNPAUSELOCATION:
            app.unpauseLocation();
            break;
        case CitrusAndroidActivity.MSG_STOPVIDEO:
            onCompletion(null);
            break;
        case CitrusAndroidActivity.MSG_PLAYVIDEO:
            // A view that is not video compatible is rebuilt through EndView and ShowView after
            // needVideoCompatible is set, before the video is overlaid.
            if (!CitrusGLSurfaceView.isVideoCompatible) {
                CitrusGLSurfaceView.needVideoCompatible = true;
                EndView();
                ShowView();
            }
            // Relies on ShowView having built mGLView and mGLlayout. The GL view becomes
            // transparent and moves to the media overlay layer, and MSG_ENDVIDEO undoes both
            // settings.
            mGLView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mGLView.setZOrderMediaOverlay(true);
            showVideoView(mGLlayout);
            break;
        case CitrusAndroidActivity.MSG_ENDVIDEO:
            JavaCallbacks.VideoFinished2();
            if (mGLView != null) {
                mGLView.setZOrderMediaOverlay(false);
                mGLView.setBackgroundResource(0);
            }
            break;
        case CitrusAndroidActivity.MSG_END_DOWNLOAD:
            ShowView();
            JavaCallbacks.DownloadFinished2();
            break;
        case CitrusAndroidActivity.MSG_GETIMAGECAMERA:
            getImageCamera();
            break;
        case CitrusAndroidActivity.MSG_GETIMAGEPHOTOROLL:
            getImagePhotoRoll();
            break;
        case CitrusAndroidActivity.MSG_SHOWWEBVIEW:
            CitrusAndroidActivity.showWebview();
            break;
        case CitrusAndroidActivity.MSG_SHOWKEYBOARD:
            showKeyboard2a();
            break;
        case CitrusAndroidActivity.MSG_SHOWJAVADIALOG:
            // Removing the cached dialog first makes onCreateDialog rebuild it from the current
            // Dialog_Title, Dialog_Text and Dialog_Buttons instead of showing the old one.
            removeDialog(DIALOG_FROMJAVA);
            showDialog(DIALOG_FROMJAVA);
            break;

            
        case CitrusAndroidActivity.MSG_SWITCHPORTRAIT:
            // CheckView result 1 only reapplies the orientation, result 2 rebuilds the view, and
            // result 0 leaves everything as it is.
            switch (CheckView()) {
            case 1:
                setRequestedOrientation(app.targetorientation);
                break;
            case 2:
                EndView();
                ShowView();
                break;
            default:
                break;
            }
            break;
            
        // Clears the flag and any queued duplicate checks, then starts a new instance of this
        // activity if the GL view is still invalid. When mGLView is null, nothing changes.
        case CitrusAndroidActivity.MSG_RELOADACTIVITYIFINVALID:
            if (mGLView!=null)
			{
            	FIX_OPENGL_BUG = false;
            	mainThreadHandler.removeMessages(MSG_RELOADACTIVITYIFINVALID);
 				if (!mGLView.VALID())
 				{
 					Log.v(TAG,"Reloading activity");
					Intent in = new Intent(this, getClass());
					startActivity(in);
 				}
			}
            break;
            
        case CitrusAndroidActivity.MSG_FACEBOOKLOCATION:
        	ChooseLocation();
        	break;
        	
        case CitrusAndroidActivity.MSG_FACEBOOKLOGIN:
        	CitrusFacebook.LogIn2();
        	break;
        	

        case CitrusAndroidActivity.MSG_FACEBOOKFRIENDS:
        	ShowFacebookFriends();
        	break;
            
        case CitrusAndroidActivity.MSG_SHOWVIEW:
        	// Arms the GL validity check that the following ShowView schedules.
        	FIX_OPENGL_BUG = true;
            ShowView();
            break;
            
        case CitrusAndroidActivity.MSG_SHOWTWITTER:
        	// Arms FIX_TIMEOUT_BUG before the login screen opens, so the next ShowView posts
        	// MSG_LOGINTIMEOUT.
        	FIX_TIMEOUT_BUG = true;
        	CitrusTwitter.ShowLogin();
            break;

        case CitrusAndroidActivity.MSG_LOGINTIMEOUT:
        	JavaCallbacks.loginTimeout(0);
        	break;

        case CitrusAndroidActivity.MSG_CLOSEWINDOW:
        	// force is true, so when no keyboard or CitrusTwitter window is open the activity
        	// finishes instead of sending the escape code.
        	closeTopWindow(true);
        	break;

		case CitrusAndroidActivity.MSG_BIGFISH_STARTADVERTS:
			bfgManager.startAds(2);
			break;

		case CitrusAndroidActivity.MSG_BIGFISH_STOPADVERTS:
			bfgManager.stopAds();
			break;
				
		case CitrusAndroidActivity.MSG_BIGFISH_STARTPURCHASE:
			CitrusBF.start(this);
			break;
        default:
            break;
        }
        return false;
    }
    
    /**
     * Static entry point that posts only a code. Data goes through fields set beforehand, such as
     * webViewURL, keyboardEditString or the Dialog_ statics. It needs i and its handler from
     * onCreate.
     */
    public static void SendThreadMessage(int msg) {
        i.mainThreadHandler.sendMessage(i.mainThreadHandler.obtainMessage(msg));
    }

    public void MakeVideoHandler() {
        SendThreadMessage(CitrusAndroidActivity.MSG_PLAYVIDEO);
    }

	public void SendVideoFinishedMessage() {
        SendThreadMessage(CitrusAndroidActivity.MSG_ENDVIDEO);
    }


	public void SendDownloadFinishedMessage() {
        SendThreadMessage(CitrusAndroidActivity.MSG_END_DOWNLOAD);
    }
	
    /**
     * Only bit 0 of locationBackgroundUsers belongs to this caller, and the other bits are left
     * alone. Example: 6 becomes 7 with bBackground true and stays 6 with false.
     */
    public void MakeStartLocationHandler(boolean bBackground) {
        if (bBackground) {
        	app.locationBackgroundUsers |= 1;
        } else {
        	app.locationBackgroundUsers &= ~1;
        }
        SendThreadMessage(CitrusAndroidActivity.MSG_STARTLOCATION);
    }
    
    public void MakeStopLocationHandler() {
        SendThreadMessage(CitrusAndroidActivity.MSG_STOPLOCATION);
    }

    
    public static void StartAdverts() {
    	SendThreadMessage(CitrusAndroidActivity.MSG_BIGFISH_STARTADVERTS);
    }

    public static void StopAdverts() {
    	SendThreadMessage(CitrusAndroidActivity.MSG_BIGFISH_STOPADVERTS);
    }
    
    public static void BigFishStartPurchase() {
    	SendThreadMessage(CitrusAndroidActivity.MSG_BIGFISH_STARTPURCHASE);
    }

    
    /**
     * Observer method registered by name in onCreate; it sets CitrusRenderer.flag to 1.
     */
    public void _handleMainMenu( NSNotification notification )
    {
    	CitrusRenderer.flag = 1;
    	Log.v(TAG,"_handleMainMenu");
    }
    

    // userImage

    public static final int USERIMAGE_PHOTO_ROLL = 1;
    /**
     * Request codes passed to startActivityForResult. On return, USERIMAGE_SENDEMAIL only forces
     * the view to be rebuilt.
     */
    public static final int USERIMAGE_CAMERA_INPUT = 2;
    public static final int USERIMAGE_SENDEMAIL = 3;

    /**
     * bCamera 0 picks from the gallery, and any other value uses the camera. The size limits are
     * stored for the resize step in onActivityResult.
     */
    public void GetUserImage(int bCamera, int iMaxWidth, int iMaxHeight) {
        iUserImageMaxWidth = iMaxWidth;
        iUserImageMaxHeight = iMaxHeight;
        FIX_OPENGL_BUG = true;
        SendThreadMessage(bCamera==0?CitrusAndroidActivity.MSG_GETIMAGEPHOTOROLL:CitrusAndroidActivity.MSG_GETIMAGECAMERA);
    }
    
    int iUserImageMaxWidth = 0;
    int iUserImageMaxHeight = 0;
    /**
     * photo_save_path is looked up once and cached. camera_index holds the id chosen by the last
     * getNewPhotoURI call, and onActivityResult reads it back to find the image file.
     */
    private String photo_save_path = null;
    private int camera_index =1;
    private Uri cameraFileUri = null;

    public String getPhotoName(int iUniqueID) {
        if (photo_save_path == null) {
        	photo_save_path = JavaCallbacks.getExternalPath("data", "userpic");
        }
        // The id is appended straight after the cached path with no separator added. Example: id
        // 42 gives path + "Image42.png".
        return photo_save_path + "Image" + iUniqueID + ".png";
    }

    public Uri getNewPhotoURI() {
        do {
            // Math.random() is in [0,1), so the cast gives 0 to 2113929215, and adding 1 gives 1
            // to 2113929216. The id is therefore never 0, the value onActivityResult passes when
            // no image is available. The loop retries until it finds a file name that does not
            // exist.
            camera_index = (int)(2113929216.0 * Math.random()) + 1;
            File newFile = new File(getPhotoName(camera_index));
            if (!newFile.exists()) return Uri.fromFile(newFile);
        } while (true);
    }

    public boolean testPhotoID(int iUniqueID) {
        File file = new File(getPhotoName(iUniqueID));
        return file.exists();
    }


    /**
     * The output URI is stored before launch, and its camera_index names the file checked when the
     * result returns. The view is torn down here, and onActivityResult rebuilds it and makes the
     * matching onResume call.
     */
    private void getImageCamera() {
        cameraFileUri = getNewPhotoURI();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
        onPause();
        HideView();
        EndView();
        startActivityForResult(cameraIntent, USERIMAGE_CAMERA_INPUT);
    }
    
    private void getImagePhotoRoll(){
        Intent intent = new Intent();
        // Asks for any image content through ACTION_GET_CONTENT, wrapped in a chooser so the user
        // picks the app.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        onPause();
        HideView();
        EndView();
        startActivityForResult(Intent.createChooser(intent,"Select photo with:" ), USERIMAGE_PHOTO_ROLL);
    }

    /**
     * Every result goes to CitrusFacebook first, then the view is rebuilt and onResume runs. For
     * the two image codes, native code then receives camera_index on success or 0 on cancel or
     * failure; other codes stop after the rebuild.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	//facebook result
    	CitrusFacebook.onActivityResult(requestCode, resultCode, data);

    	if (requestCode==USERIMAGE_SENDEMAIL)
    	{
    		// For the email request the old view is ended first, so ShowView creates a new one.
    		EndView();
    	}
		ShowView();
        onResume();
        
        if ( resultCode != Activity.RESULT_OK ) {
            switch (requestCode) {
            case USERIMAGE_PHOTO_ROLL:
            case USERIMAGE_CAMERA_INPUT:
                JavaCallbacks.instance.nativeUserImage(0);
                break;
            }
        } else {
            switch (requestCode) {
            case USERIMAGE_PHOTO_ROLL:
                Uri loadImageUri = data.getData();
                if (loadImageUri==null) {
                    JavaCallbacks.instance.nativeUserImage(0);
                } else {
                    // Called only to choose a free camera_index, and its URI is ignored. The
                    // picked image is copied and resized into that file, and success is judged by
                    // whether the file exists afterwards.
                    getNewPhotoURI();
                    String szFile = getPhotoName(camera_index);
                    JavaCallbacks.resizeImageFile(loadImageUri, szFile, iUserImageMaxWidth, iUserImageMaxHeight, true);
                    if (testPhotoID(camera_index)) {
                        JavaCallbacks.instance.nativeUserImage(camera_index);
                    } else {
                        JavaCallbacks.instance.nativeUserImage(0);
                    }                    
                }
                break;
            case USERIMAGE_CAMERA_INPUT:
                if (testPhotoID(camera_index)) {
                    // The camera file is resized in place only when a limit is set; with both
                    // limits 0 it keeps its original size.
                    if (iUserImageMaxWidth!=0 || iUserImageMaxHeight!=0) {
                        String szFile = getPhotoName(camera_index);
                        JavaCallbacks.resizeImageFile(szFile, szFile, iUserImageMaxWidth, iUserImageMaxHeight, true);
                    }
                    JavaCallbacks.instance.nativeUserImage(camera_index);
                } else {
                    JavaCallbacks.instance.nativeUserImage(0);
                }
                break;
            }
        }
    }
    
    /**
     * Only sets the request flag on CitrusRenderer.
     */
    public static void takeScreenshot() {
    	CitrusRenderer.setNeedScreenshot();
    }
    
    /**
     * Holds the URL between MakeShowWebviewHandler and the handling of MSG_SHOWWEBVIEW. A second
     * call made before then replaces it.
     */
    private static String webViewURL;
    
    /**
     * Opens the URL with an ACTION_VIEW intent, leaving the choice of viewer to the system.
     */
    public static void showWebview() {
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse(webViewURL));
        i.startActivity(in);
    }

    public void MakeShowWebviewHandler(String URL) {
        webViewURL = new String(URL);
        SendThreadMessage(CitrusAndroidActivity.MSG_SHOWWEBVIEW);
    }
    
    /**
     * Bit flags for showKeyboard's nFlags. In this class only MULTI_LINE, SHOW_TEXT and
     * RESIZESCREEN are read.
     */
    private static final int KEYBOARD_CREATE_FLAG_DISABLE_CANCEL = 1;
    private static final int KEYBOARD_CREATE_FLAG_ALPHANUMERIC_START = 2;
    private static final int KEYBOARD_CREATE_FLAG_SHOW_TEXT = 4;
    private static final int KEYBOARD_CREATE_FLAG_SHOW_KEYBOARD = 8;
    private static final int KEYBOARD_CREATE_FLAG_MULTI_LINE = 16;
    private static final int KEYBOARD_CREATE_FLAG_USE_CARET_FOR_CR = 32;
    private static final int KEYBOARD_CREATE_FLAG_NATIVE = 64;
    private static final int KEYBOARD_CREATE_FLAG_RESIZESCREEN = 128;
    
    public static boolean keyboardMultiLine = false;
    /**
     * Limit used both for truncation in EndText and for the LengthFilter in keyboardUpdateFilters.
     */
    public static int keyboardMaxLength = 512-1;//null terminate 
    
    /**
     * keyboardVisibleScreen is true when SHOW_TEXT is not set. The field is then transparent, sits
     * under the GL view, and streams its text to native code on every change. keyboardScreenResize
     * lets the window leave fullscreen while typing.
     */
    private boolean keyboardVisibleScreen = false;
    private boolean keyboardScreenResize = false;

    private String keyboardEditString = null;
    
    /**
     * Inner class so that it can reach the activity's keyboard fields. Input ends through EndText
     * with code 1 for Done, 2 for back and 3 for Enter in single-line mode.
     */
    public class CitrusEditText extends EditText implements TextView.OnEditorActionListener, View.OnKeyListener {
        public InputMethodManager   imm;
        public boolean checkColour = false;
        
        public CitrusEditText(Context context) {
            super(context);            
            setOnEditorActionListener(this);
            setOnKeyListener(this);
            setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        
        /**
         * In single-line mode one trailing newline is dropped and the rest become spaces, so
         * "ab\ncd\n" becomes "ab cd". The text is cut to keyboardMaxLength and sent with the
         * result code. The field is then hidden and detached, and keyboardEditText is cleared so
         * the next showKeyboard builds a new field. imm must already be set by showKeyboard2.
         */
        public void EndText(int result) {
            String newText = getText().toString();
            if (!keyboardMultiLine) {
                if (newText.endsWith("\n")) newText = newText.substring(0,newText.length()-1);
                newText = newText.replace('\n', ' ');
            }
            if (newText.length()>keyboardMaxLength) newText = newText.substring(0,keyboardMaxLength);
            JavaCallbacks.instance.nativeSetKeyboardText(newText.getBytes(), result);
            if (!keyboardVisibleScreen) setTextColor(Color.BLACK);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
                
            if (keyboardEditText != null && mGLlayout != null) {
                mGLlayout.removeView(keyboardEditText);
            }
            if (keyboardVisibleScreen) {
                // Stops afterTextChanged from sending further updates, and restores the fullscreen
                // flag that showKeyboard2 may have cleared.
                removeTextChangedListener(CitrusAndroidActivity.i);
                CitrusAndroidActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            keyboardEditText = null;
        }
        
        
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // The physical back button closes the keyboard and consumes the event;
            // any other key is left to the super implementation.
            checkColour();
            boolean retVal;
            
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Code 2 is the same cancel code that closeTopWindow uses.
                EndText(2);
                retVal = true;
            } else {
                retVal = super.onKeyPreIme(keyCode, event);
                Log.v(TAG,"keyCode="+keyCode);
            }

            return retVal;
        }
        
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // We're only interested in when the user has pressed the "Done" button on the keyboard.
            checkColour();
            boolean retVal;
            if( actionId == EditorInfo.IME_ACTION_DONE ) {
                EndText(1);
                // indicate event consumed.
                retVal = true;
            } else {
                // We didn't consume the event here, return false so that it can be processed further by
                // other handlers...
                retVal = false;
            }
            
            return retVal;
        }
        
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            checkColour();
            boolean retVal;
            // Only the key-down of Enter ends the input, so a single press calls EndText once.
            if(!keyboardMultiLine && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {            
                EndText(3);
                // done here - we've consumed the event
                retVal = true;
            } else {
                // not handled here - return false for it to be processed further.
                retVal = false;
            }
            
            return retVal;
        }
        
        /**
         * In hidden mode the caret is forced to the end so that edits always append. With "abc", a
         * tap at 1 becomes selection 3,3, and the setSelection call re-enters this method with end
         * positions, which then pass to super.
         */
        public void onSelectionChanged(int selStart, int selEnd) {
            if (keyboardVisibleScreen) {
                CharSequence text = getText();
                if (text != null && (selStart != text.length() || selEnd != text.length()) ) {
                    setSelection(text.length(), text.length());
                    return;
                }
            }
            super.onSelectionChanged(selStart, selEnd);
        }

        /**
         * Runs once after showKeyboard2 sets checkColour. It chooses black text when the input
         * method is in fullscreen extract mode and white otherwise, to match the black field
         * background.
         */
        public void checkColour() {
            if (checkColour) {
                checkColour = false;
                if (!keyboardVisibleScreen) {
                    if (imm.isFullscreenMode()) setTextColor(Color.BLACK);
                    else setTextColor(Color.WHITE);
                }
            }
        }
        
    };

    /**
     * Reapplies keyboardMaxLength to the open field, so a changed limit takes effect without
     * rebuilding it.
     */
    public void keyboardUpdateFilters() {
        if (keyboardEditText != null) keyboardEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(keyboardMaxLength)});
    }
    
    public CitrusEditText keyboardEditText = null;
    
    /**
     * Stores the mode and text in fields and posts MSG_SHOWKEYBOARD, and the field itself is built
     * on the handler's thread. The text is applied only when no field is open yet.
     */
    public void showKeyboard(String text, int nFlags) {
        keyboardMultiLine = (nFlags & KEYBOARD_CREATE_FLAG_MULTI_LINE) != 0;
        keyboardScreenResize = (nFlags & KEYBOARD_CREATE_FLAG_RESIZESCREEN) != 0;
        keyboardVisibleScreen = (nFlags & KEYBOARD_CREATE_FLAG_SHOW_TEXT) == 0;
        keyboardEditString = text;
        SendThreadMessage( CitrusAndroidActivity.MSG_SHOWKEYBOARD);
    }
    
    private void showKeyboard2a() {
        if (keyboardEditText == null) {
            keyboardEditText = new CitrusEditText(this);
            if (keyboardEditString != null) {
                keyboardEditText.setText(keyboardEditString);
                keyboardEditString = null;
            }
            keyboardEditText.setGravity(Gravity.TOP);
            if(!keyboardMultiLine) {
                keyboardEditText.setTransformationMethod(new SingleLineTransformationMethod());
            }
            if (!keyboardVisibleScreen) {
                keyboardEditText.setTextColor(Color.WHITE);
                keyboardEditText.setBackgroundResource(android.R.color.black);
            } else {
                keyboardEditText.setTextColor(Color.TRANSPARENT);
                keyboardEditText.setBackgroundResource(android.R.color.transparent);
                keyboardEditText.addTextChangedListener(this);
                keyboardEditText.setCursorVisible(false);
                // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its own fullscreen edit
                // box, which would reveal the hidden text.
                keyboardEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            }
            keyboardUpdateFilters();
        }
        showKeyboard2();
    }
    
    private void showKeyboard2() {
        InputMethodManager mgr;
        mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing FLAG_FULLSCREEN lets the window resize for the keyboard, and EndText adds the
        // flag back.
        if (keyboardVisibleScreen && keyboardScreenResize) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // indexOfChild keeps the field from being added twice. Hidden mode inserts it at index 0
        // so the GL view draws over it. mGLlayout must be non-null here.
        if (mGLlayout.indexOfChild(keyboardEditText)==-1) {
            if (!keyboardVisibleScreen) {
                mGLlayout.addView(keyboardEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            } else {
                mGLlayout.addView(keyboardEditText, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
        }
        keyboardEditText.requestFocus();
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        mgr.showSoftInput(keyboardEditText, InputMethodManager.SHOW_IMPLICIT);
        // imm and checkColour are set after the keyboard is shown, and checkColour takes effect on
        // the next key or editor action.
        keyboardEditText.imm = mgr;
        keyboardEditText.checkColour = true;
    }

    private static final int DIALOG_FROMJAVA = 0;

    /**
     * Filled in by callers before SendJavaDialogMessage and read in onCreateDialog; an empty
     * string hides the title or message.
     */
    public static String Dialog_Title = "_MISSINGTITLE_";
    public static String Dialog_Text = "_MISSINGTEXT_";
    public static ArrayList<String> Dialog_Buttons = new ArrayList<String>();
    
    /**
     * Up to three buttons map by index to the positive, negative and neutral buttons, and more
     * than three become a list. Either way, the index in Dialog_Buttons goes to
     * nativeDialogButton. The dialog cannot be cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String allText = "";
        int TextMask = 0;

        int buttonIndex = 0;
        
        switch(id) {
            case DIALOG_FROMJAVA:
                builder = builder.setCancelable(false);

                // more than three buttons are shown as a list
                if (Dialog_Buttons.size()>3) {
                    // Bit 1 marks a title and bit 2 marks text. Example: title "Save?" with empty
                    // text gives 1, so only the title is used; both empty gives 0 and no title.
                    if (!"".equals(Dialog_Title)) TextMask+=1;
                    if (!"".equals(Dialog_Text)) TextMask+=2;

                    switch (TextMask) {
                    case 0:
                        allText = null;
                        break;
                    case 1:
                        allText = Dialog_Title;
                        break;
                    case 2:
                        allText = Dialog_Text;
                        break;
                    case 3:
                        allText = Dialog_Title + "\n" + Dialog_Text;
                        break;
                    }
                    if (allText!=null) builder = builder.setTitle(allText);
                
                    
                    
                    final DialogInterface.OnClickListener listener;
                    
                    listener = new DialogInterface.OnClickListener() {
                        // For a list the click index is the item position, which equals the index
                        // in Dialog_Buttons.
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            JavaCallbacks.instance.nativeDialogButton(id);
                        }
                    };
                    
                    String[] items = Dialog_Buttons.toArray(new String[Dialog_Buttons.size()]);
                    builder = builder.setItems(items, listener);
                    
                    
                } else {
                    
                    if (!"".equals(Dialog_Title)) builder = builder.setTitle(Dialog_Title);
                    if (!"".equals(Dialog_Text)) builder = builder.setMessage(Dialog_Text);
                    
                    for(String item : Dialog_Buttons) {
                        
                        // Captured because the button listener's id is a DialogInterface.BUTTON_
                        // constant rather than the button's index.
                        final int myID = buttonIndex;
                        
                        final DialogInterface.OnClickListener listener;
                        
                        listener = new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                JavaCallbacks.instance.nativeDialogButton(myID);
                            }
                        };
                        
                        switch (buttonIndex) {
                            case 0:
                                builder = builder.setPositiveButton(item, listener);
                                break;

                            case 1:
                                builder = builder.setNegativeButton(item, listener);
                                break;

                            case 2:
                                builder = builder.setNeutralButton(item, listener);
                                break;
                        }
                        
                        ++buttonIndex;
                    }
                }
                
                break;
                
            case DIALOG_BIGFISH:
            	// These cases let CitrusBF and CitrusFileDownloader fill the same builder.
            	CitrusBF.onCreateDialog(id,builder);
            	break;
            	
            case DIALOG_ZIP_ERROR:
            	CitrusFileDownloader.onCreateDialog(id,builder);
            	break;
        }
        
        return builder.create();
    }
    
    public void SendJavaDialogMessage() {
        SendThreadMessage(CitrusAndroidActivity.MSG_SHOWJAVADIALOG);
    }
    
    /**
     * Returns 0 when the layout name is not found, and then nothing changes. Otherwise the GL view
     * is replaced by the XML layout and dropped, and a later ShowView is needed to bring it back.
     */
    public int loadXMLView(String fileName) {
        int id = CitrusAndroidApplication.getIdentifier(fileName,"layout");
        if (id==0) {
            Log.v(TAG,"loadXMLView: id==null");
        } else {
            HideView();
            setContentView(id);
            EndView();
        }
        return id;
    }
       
    /**
     * Hides and ends the view around the launch and stops touch tracking, so the view is rebuilt
     * through onResume when the user returns.
     */
    public void ChooseLocation(){
    	Intent myIntent = new Intent(this, Places.class);
    	HideView();
 	    startActivity(myIntent);
 	    EndView();
 	    JavaCallbacks.instance.stopTouch();
    }

 	public void ShowFacebookFriends(){
 		Intent myIntent = new Intent(this, FriendsList.class);
 		HideView();
 		startActivity(myIntent);
 		EndView();
 		JavaCallbacks.instance.stopTouch();
 	}
    
    /**
     * Back never forces, so with nothing open it sends the escape code instead of finishing.
     */
    @Override
    public void onBackPressed() { closeTopWindow(false); }
    
    /**
     * Handles, in this order, an open keyboard field, then an open CitrusTwitter window reported
     * as cancelled, then either finishing when force is set or sending code 66 to native. It
     * returns 1 only when the activity finishes.
     */
    public int closeTopWindow(boolean force) {
    	if (keyboardEditText != null) {
    		keyboardEditText.EndText(2);
    	} else if( CitrusTwitter.i != null )
    	{
    		CitrusTwitter.HideMenu();
    		JavaCallbacks.twitterResult(CitrusTwitter.TWITTER_ERROR_CANCELLED,null);
			JavaCallbacks.twitterLoginResult(CitrusTwitter.TWITTER_ERROR_CANCELLED);
    	}
    	else
    	{
    		if (force)
    		{
				bfgManager.activityFinished(getClass()); 
				super.onBackPressed();
				return 1;
    		}
    		jcb.nativeButton(66);// escape
    	}	
    	return 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Sends code 77 to native code and returns false, so no options menu is displayed.
    	jcb.nativeButton(77);// menu
        return false;
    }

    /**
     * Empty because only afterTextChanged is used from TextWatcher.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Registered only in hidden mode. It sends the whole current text with result -1 on every
     * change, and EndText later sends the final text with code 1 to 3.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (keyboardVisibleScreen) {
            JavaCallbacks.instance.nativeSetKeyboardText(keyboardEditText.getText().toString().getBytes(),-1);
        }
    }

}
