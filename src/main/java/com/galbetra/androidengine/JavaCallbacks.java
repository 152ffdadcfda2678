package com.galbetra.androidengine;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.FloatMath;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("unused")
public class JavaCallbacks implements SoundPool.OnLoadCompleteListener
{
	private static final String TAG = "JavaCallbacks";

    private static final int IO_ROOT_EXECUTABLE = 0;
    private static final int IO_ROOT_DATA = 1;
    private static final int IO_ROOT_USER = 2;
    private static final int IO_ROOT_DOWNLOADED = 3;
        
    private static final int EMAIL_COMMAND_NEWEMAIL = 1;
    private static final int EMAIL_COMMAND_SEND = 2;
    private static final int EMAIL_COMMAND_SUBJECT = 3;
    private static final int EMAIL_COMMAND_BODYTEXT = 4;
    private static final int EMAIL_COMMAND_MIMETYPE = 5;
    private static final int EMAIL_COMMAND_FILENAME = 6;
    
    private static final int NS_COMMAND_TESTCONNECTION = 7;
    
    private static final int IMAGE_LOAD_FLAG_KEEP_COLOUR = 1;
    private static final int IMAGE_LOAD_FLAG_KEEP_ALPHA = 2;
    private static final int IMAGE_LOAD_FLAG_OPAQUE = 4;
    private static final int IMAGE_LOAD_FLAG_FIXHEIGHT = 8;
    private static final int IMAGE_LOAD_FLAG_HALF_SIZE = 16;
    private static final int IMAGE_LOAD_FLAG_PATH_EXECUTABLE = 32;
    private static final int IMAGE_LOAD_FLAG_PATH_USER = 64;
    private static final int IMAGE_LOAD_FLAG_POW2 = 128;
    
    private static final int IMAGE_LOAD_FLAG_NOBIND = 256;
    
    private static final int IMAGE_COMMAND_FACEBOOKUPLOAD = 33;
    private static final int IMAGE_COMMAND_TWITTERUPLOAD = 34;
    private static final int IMAGE_COMMAND_SAVEIMAGE = 63;
    		          
    private static final int STRINGS_COMMAND_FACEBOOKPOST = 35;
    private static final int STRINGS_COMMAND_TWITTERSEARCH = 36;
    private static final int STRINGS_COMMAND_FILEDOWNLOAD = 42;
    
    private static final int STRING_FACEBOOK_PERMISSIONS = 22;
    private static final int STRING_FACEBOOK_APPID = 23;
    
    private static final int STRING_COMMAND_SHOWKEYBOARD = 98;
    private static final int STRING_COMMAND_DIALOGTITLE = 97;
    private static final int STRING_COMMAND_DIALOGTEXT = 96;
    private static final int STRING_COMMAND_DIALOGBUTTON = 95;
    private static final int STRING_COMMAND_OPENPDF = 99;
    
    private static final int STRING_ANALYTICS_OPEN = 8;
    private static final int STRING_ANALYTICS_TRACKEVENT = 9;
    private static final int STRING_ANALYTICS_CUSTOMVARIABLE = 10;
    private static final int STRING_ANALYTICS_STOP = 11;
    private static final int STRING_ANALYTICS_TRACKPAGE = 21;
        
    private static final int INT_COMMAND_STARTLOCATION = 13;
    private static final int INT_COMMAND_STOPLOCATION = 14;
    private static final int INT_COMMAND_PORTRAITMODE = 18;
    private static final int INT_COMMAND_MAP_SHOW = 12;
    private static final int INT_COMMAND_MAP_REMOVE = 19;
    private static final int NULL_COMMAND_MAP_CENTER = 20;    
    private static final int INT_COMMAND_MAP_X = 48;
    private static final int INT_COMMAND_MAP_Y = 49;
    private static final int INT_COMMAND_MAP_W = 50;
    private static final int INT_COMMAND_MAP_H = 51;
    private static final int INT_COMMAND_MAP_HIDE = 52;
    private static final int INT_COMMAND_MAP_ZOOMALL = 53;
    private static final int INT_COMMAND_MAP_SETPOS = 57;
    private static final int INT_COMMAND_TWITTER_LOGIN = 54;
    private static final int INT_COMMAND_TWITTER_TEST = 55;
    private static final int INT_COMMAND_TWITTER_LOGOUT = 56;
    
    private static final int INT_FACEBOOK_LOGIN = 24;
    private static final int INT_FACEBOOK_LOGOUT = 25;
    
    private static final int INT_COMMAND_RECORDSOUNDBUTTON = 38;
    private static final int INT_COMMAND_STARTRECORDSOUND = 40;
    private static final int INT_COMMAND_DELETERECORDSOUND = 41;
    private static final int INT_COMMAND_DELETE_USERIMAGE = 47;
    
    private static final int INT_COMMAND_PURCHASE_TESTPRODUCTS = 77;
    private static final int INT_COMMAND_PURCHASE_TESTBUSY = 79; 
    
    private static final int INT_COMMAND_ENABLE_VIDEO = 73;
    private static final int INT_COMMAND_ENABLE_VIDEOCONTROLS = 82;
    private static final int INT_COMMAND_ENABLE_TILT = 75;
    
    private static final int INT_COMMAND_VIDEO_X = 68;
    private static final int INT_COMMAND_VIDEO_Y = 69;
    private static final int INT_COMMAND_VIDEO_W = 70;
    private static final int INT_COMMAND_VIDEO_H = 71;
    
    private static final int INT_COMMAND_TEST_SAMPLEPLAYING = 83;
    private static final int INT_COMMAND_VIDEO_VOLUME = 84;
    
    private static final int INT_COMMAND_KEYBOARDMAXLENGTH = 92;
    private static final int NULL_COMMAND_DIALOGSHOW = 94;
    
    private static final int VOID_COMMAND_VIDEO_STOP = 72;
    private static final int VOID_COMMAND_VIDEO_POS = 74;

    private static final int STRING_COMMAND_BIGFISH = 127;
    private static final int NATIVE_COMMAND_BIGFISHCALLBACK = 126;
    
    private static final int STRING_COMMAND_PURCHASE_ADDPRODUCT = 76;    
    private static final int STRING_COMMAND_PURCHASE_BUYPRODUCT = 78;    
    private static final int NATIVE_COMMAND_PURCHASE_RESULT = 80;
    private static final int NULL_COMMAND_QUIT_APP = 81;

    private static final int NATIVE_COMMAND_RELOADTEXTURES = 16;    
    private static final int NATIVE_COMMAND_VIDEOFINISHED = 15;
    private static final int NATIVE_COMMAND_MAPFINISHED = 17;
    
    private static final int NATIVE_COMMAND_FACEBOOKPHOTOCALLBACK = 27;
    private static final int NATIVE_COMMAND_FACEBOOKWALLCALLBACK = 28;
    private static final int NATIVE_COMMAND_FACEBOOK_LOGGEDIN = 26;
    
    private static final int NATIVE_COMMAND_FACEBOOKLOCATIONCALLBACK = 29;   
    private static final int NULL_COMMAND_FACEBOOK_FRIENDLIST = 30;
    private static final int NATIVE_COMMAND_FACEBOOK_FRIENDLIST_CALLBACK = 31;   

    private static final int NATIVE_COMMAND_TWITTER_CALLBACK = 32;
    private static final int NATIVE_COMMAND_TWITTERNAME = 61;
    private static final int NATIVE_COMMAND_FACEBOOKNAME = 62;    
    private static final int NATIVE_COMMAND_TWITTERSEARCH_RESULT = 37;
    private static final int NATIVE_COMMAND_TWITTER_LOGGEDIN = 59;
    private static final int NATIVE_COMMAND_MAPICON_TEST = 65;
    private static final int NATIVE_COMMAND_MAPICON_MOVED = 67;
    private static final int NATIVE_COMMAND_MAP_LOCATION = 58;
    
    private static final int NATIVE_COMMAND_RECORDSOUND_RESULT = 39;
    private static final int NATIVE_COMMAND_FILEDOWNLOAD_RESULT = 44;
    private static final int NATIVE_COMMAND_FILEDOWNLOAD_PROGRESS = 43;
    private static final int NATIVE_COMMAND_FILEDOWNLOAD_SIZE = 64;
    
    private static final int NATIVE_COMMAND_LOGIN_TIMEOUT = 60;
    
    private static final int NULL_COMMAND_MAPICON_REFRESH = 66;
    
    private static final int NULL_RECORDSOUND_TESTRECORDING = 45;
    private static final int NULL_RECORDSOUND_TESTPLAYING = 46;
    
	private static final String divider = "\u0001\u0002"; 	
	
	private static CitrusAndroidActivity mActivity;
	
	private static AssetManager assetManager;

	public static AssetManager GetAssetManager() { return assetManager; }
	
	private static CitrusSoundRecorder soundRecorder = null;		
	public static SoundPool mSoundPool;	
	private static AudioManager mAudioManager; 
	private static CitrusSoundObject[] sounds;
	
	private static int ImageSaveIndex = 1;
		
	private static GoogleAnalyticsTracker tracker;

    private static String zipFilename = "Data.zip";
	private static ZipResourceFile apkExpansionFile = null;
	
	public static boolean ready = true;
	
	public void LoadZipFile()
	{
		Resources r = mActivity.getResources();
	    int GoogleZipVersion = r.getInteger(CitrusAndroidApplication.getIdentifier("obb_version", "integer"));
	    int GoogleZipVersionPatch = r.getInteger(CitrusAndroidApplication.getIdentifier("obb_patch_version", "integer"));
	    
	    try
	    {
	        apkExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(mActivity, GoogleZipVersion, GoogleZipVersionPatch);
	    }
	    catch(Exception x)
	    {
	    	apkExpansionFile = null;
	        Log.v(TAG, "ZipResourceFile: Exception=" + x.toString());
	    }
	    	    
		if (apkExpansionFile==null)
		{
			ready = false;			
			CitrusGoogleDownloaderInterface.start();
		}
	}
	
	public void init(CitrusAndroidActivity act)
	{		
		mActivity = act;
		LoadZipFile();
	}
	
	public void stopTouch()
	{
		nativeTouch(0, CitrusAndroidActivity.TYPE_ENDED, null, -1, -1);
	}
		
	public native void nativeInit(byte[] dir);    
	public native void nativeDone();
	public native void nativeResize(int w, int h);
	public native void nativeResize2(int w, int h, int bpp);	
	public native int nativeRender();
	public native void nativePause();
	public native void nativeTouch(int count, int type, int[] points, int pressed, int released);
	public native void nativeUserImage(int textureID);
	public native void nativeSetTilt(float x, float y, float z);
	public native void nativeSpawnThread(int index);	
	public native void nativeSetKeyboardText(byte[] text, int cursorPos);
	public native void nativeDialogButton(int button);
	public native void nativeButton(int button);
	
	public static JavaCallbacks instance;
		
	JavaCallbacks(CitrusAndroidApplication app)
	{		
		instance = this;
		assetManager = app.getAssets();
	}
	
	private static int fixTextureSize(int size)
	{
		int newsize = 8;
		while (newsize < size)
			newsize <<= 1;
		return newsize;
	}

	public static InputStream getInputStream(String fileName)
	{
		InputStream iStream = null;
		if (apkExpansionFile != null)
		{ 
			try 
			{ 
				iStream = apkExpansionFile.getInputStream("assets/" + fileName);
			} catch (Exception e) { }
		}
		if (iStream == null)
		{ 
			try 
			{ 
				iStream = assetManager.open(fileName);
			} catch (Exception e) { }
		}
		return iStream;
	}
	
	public static boolean resizeImageFile(Object fromPath, Object toPath, int maxWidth, int maxHeight, boolean fixOrientation)
	{
		if (fromPath == null) return false;
		if (toPath == null) return false;		
		try	
		{
			Uri fromUri = null;
			Uri toUri = null;
			String fromFileName = null;
			String toFileName = null;						
			String toName;
			if (toPath instanceof Uri)
			{
				toUri = (Uri)toPath;			
				toName = toUri.toString();					
			}
			else
			if (toPath instanceof String)
			{
				toFileName = (String)toPath;
				toName = toFileName;
			}
			else
			{
				return false;				
			}
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inJustDecodeBounds = true;
		    if (fromPath instanceof Uri)
		    {
		    	fromUri = (Uri)fromPath;
		    	InputStream in = mActivity.getContentResolver().openInputStream(fromUri);
		    	BitmapFactory.decodeStream(in, null, opts);
		    	in.close();
		    }
		    else
		    if (fromPath instanceof String)
		    {
		    	fromFileName = (String)fromPath;
		    	BitmapFactory.decodeFile(fromFileName, opts);
		    }
		    else
		    {
		    	return false; 
		    }
	        opts.inJustDecodeBounds = false;
	        int imageWidth = opts.outWidth;
	        int imageHeight = opts.outHeight;
	        float scale = 0.0f;
	        if ((maxWidth > 0) && (imageWidth > maxWidth))
	        	scale = (float)imageWidth / (float)maxWidth;
	        if ((maxHeight > 0) && (imageHeight > maxHeight))
	        {
	        	float scaleH = (float)imageHeight / (float)maxHeight;
	        	if (scale < scaleH) 
	        		scale = scaleH; 
	        }
	        
	        int rotate = 0;
	        if (fixOrientation)
	        {
		        try
		        {
			        if (fromFileName != null)
			        {
			        	ExifInterface exif = new ExifInterface(fromFileName);
			        	if (exif != null)
			        	{
			        		int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			        		switch (exifOrientation)
	        				{	        		
			        			case ExifInterface.ORIENTATION_ROTATE_90:
			        				rotate = 90;
			        				break;
			        			case ExifInterface.ORIENTATION_ROTATE_180:
			        				rotate = 180;
			        				break;
			        			case ExifInterface.ORIENTATION_ROTATE_270:
			        				rotate = 270;
			        				break;	
	    					}
			        	}
			        }
			        if (fromUri != null)
			        {					        	
						Cursor cursor = mActivity.getContentResolver().query(fromUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
						if (cursor != null)
						{
							if (cursor.getCount() == 1)
							{
								cursor.moveToFirst();								
								rotate = cursor.getInt(0);
							}					
							cursor.close();
						}
			        }
		        }
		        catch (Exception e)
		        {
		        	rotate = 0;
		        }
	        }
	        
	        if (scale > 1.0f) 	        	
	        {
	        	opts.inSampleSize = (int)FloatMath.ceil(scale);	        	
	        }
	        else
	        if (rotate == 0)
	        {
	        	if (fromPath == toPath) return true;
	        	if ((fromUri != null) && (toFileName != null))
	        	{
		        	return CopyUriToFile(fromUri, toFileName);
	        	}
	        }
	        
	        Bitmap bmp;
		    if (fromUri != null)
		    {
		    	InputStream in = mActivity.getContentResolver().openInputStream(fromUri);
		    	bmp = BitmapFactory.decodeStream(in, null, opts);
		    	in.close();
		    }
		    else
		    	bmp = BitmapFactory.decodeFile(fromFileName, opts);
		    
	        if (rotate != 0)
	        {
	            Matrix matrix = new Matrix();
	            matrix.postRotate(rotate);
	            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	        }	    
	            
			try 
			{
				OutputStream fOut;
			    if (toUri != null)
			    	fOut = mActivity.getContentResolver().openOutputStream(toUri);
			    else
			    	fOut = new FileOutputStream(toFileName);			    
			    
			    if (toName.contains(".jpg") || toName.contains(".jpeg"))
			    	bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			    else
			    	bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			    
			    fOut.flush();
			    fOut.close();
			} 
			catch (FileNotFoundException e) 
			{
			    e.printStackTrace();
			    return false;
			} 
			catch (IOException e) 
			{
			    e.printStackTrace();
			    return false;
			}
			
			return true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	public static int[] loadImage2(String Filename, int iUniqueID, int iFlags)
	{
		if (iUniqueID>0)
		{
			Filename = mActivity.getPhotoName(iUniqueID);
		}
		
        Bitmap bmp;
		
		BitmapFactory.Options opts;
		int nSampleSize;
		
		try
		{
			opts = new BitmapFactory.Options(); 
			nSampleSize = 1;
			
			if ((iFlags & IMAGE_LOAD_FLAG_HALF_SIZE)!=0)
			{						
				opts.inSampleSize = nSampleSize = 2;
			}
		}
		catch (Exception e) 
		{
			return null;
		}
		
		// on running out of memory, retry with a larger sample size
		for (;;)
		{
			try 
			{				
				bmp = BitmapFactory.decodeFile(Filename, opts);
				
				if (bmp == null) 
				{
					return null;								
				}
							
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				int tw = fixTextureSize(w);
				int th = fixTextureSize(h);
				
				int[] pixels = new int[tw * th + 8];
				
				pixels[0] = w;
				pixels[1] = h;
				pixels[2] = tw;
				pixels[3] = th;				
				
				bmp.getPixels(pixels, 8, tw, 0, 0, w, h);				
				
				return pixels;
			} 
			catch (OutOfMemoryError e) 
			{

			}
			catch (Exception e) 
			{
				break;
			}
			
			try
			{				
				opts.inSampleSize = ++nSampleSize;
			}
			catch (Exception e) 
			{
				break;
			}
		}
		return null;
	}
	
	public static int[] loadImage(String Filename, int iUniqueID, int iFlags) // IMAGE_LOAD_FLAG_FIXHEIGHT determines whether to resize the image to make it smaller
	{
		if (iUniqueID != 0)
			return loadImage2(Filename, iUniqueID, iFlags);
	
		InputStream bmpStream = null;
		
		String FilenameAlt = Filename;

		try
		{	
			if (Filename.endsWith(".png") || Filename.endsWith(".jpg"))
			{
				int len = Filename.length();	
				FilenameAlt = Filename.substring(0,len-3) + "android" + Filename.substring(len-4);
				bmpStream = getInputStream(FilenameAlt);
			}
	        
	        if (bmpStream == null)
	        {
	        	bmpStream = getInputStream(Filename);
	        	FilenameAlt = Filename;
	        }
	        
	        if (bmpStream==null)
	        {
	        	Log.v(TAG, "loadImage: bmpStream==null");
	        	return null;
	        }
	        
	        Bitmap bmp;
	        
	        if ((iFlags & IMAGE_LOAD_FLAG_FIXHEIGHT)!=0 && CitrusRenderer.height!=0)
	        {	        	
	        	// read size
	        	BitmapFactory.Options opts = new BitmapFactory.Options(); 
	        	opts.inJustDecodeBounds = true;
	        	BitmapFactory.decodeStream(bmpStream, null, opts);
	        
	        	if (opts.outHeight ==0) return null;
	        		        		
	        	opts.inJustDecodeBounds = false;

	        	int scale = opts.outHeight / CitrusRenderer.height;
	        	int scaleByWidth = opts.outWidth / CitrusRenderer.width;	        	
	        	if (scale > scaleByWidth) scale = scaleByWidth;	        	
	        	if ((iFlags & IMAGE_LOAD_FLAG_HALF_SIZE)!=0 && scale < 2) scale = 2;        	
	        	if (scale > 1) 	        	
	        		opts.inSampleSize = scale;
	        	
	        	bmpStream.close();
	        	bmpStream = getInputStream(FilenameAlt);
	        	bmp = BitmapFactory.decodeStream(bmpStream, null, opts);
	        }
	        else
	        if ((iFlags & IMAGE_LOAD_FLAG_HALF_SIZE)!=0)
	        {	        	
	        	BitmapFactory.Options opts = new BitmapFactory.Options(); 
	        	opts.inSampleSize = 2;
	        	bmp = BitmapFactory.decodeStream(bmpStream, null, opts);
	        }
	        else
	        {	        	
	        	bmp = BitmapFactory.decodeStream(bmpStream);
	        }
			
	        if (bmp == null)
	        	return null;
			
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int tw = fixTextureSize(w);
			int th = fixTextureSize(h);
			
			int[] pixels = new int[tw * th + 8];
			
			pixels[0] = w;
			pixels[1] = h;
			pixels[2] = tw;
			pixels[3] = th;				
			
			bmp.getPixels(pixels, 8, tw, 0, 0, w, h);						
					
			return pixels;
		} 
		catch (Exception e) 
		{
			Log.v(TAG, "loadImage: Exception=" + e.toString());
		} 
		catch (OutOfMemoryError e)
		{
			Log.v(TAG, "loadImage: Error=" + e.toString());
		}
		finally
		{
			if (bmpStream!=null)
			{
				try
				{
					bmpStream.close();
				}
				catch (Exception e)
				{
					Log.v(TAG, "loadImage: Exception=" + e.toString());
				}
			}
		}
		return null;
	}
	
	public static int[] loadImageInternal(byte[] fileData)
	{
		try
		{				
			Bitmap bmp = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
			
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int tw = fixTextureSize(w);
			int th = fixTextureSize(h);
			
			int[] pixels = new int[tw * th + 8];
			
			pixels[0] = w;
			pixels[1] = h;
			pixels[2] = tw;
			pixels[3] = th;				
			
			bmp.getPixels(pixels, 8, tw, 0, 0, w, h);						
					
			return pixels;
		} 
		catch (Exception e) 
		{
			Log.v(TAG, "loadImage: Exception=" + e.toString());
		} 		
		return null;
	}	
	
    private static int[] loadUserImage(Bitmap bmp)
    {
    	try
    	{
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			int tw = fixTextureSize(w);
			int th = fixTextureSize(h);
			
			int[] pixels = new int[tw * th + 8];
			
			pixels[0] = w;
			pixels[1] = h;
			pixels[2] = tw;
			pixels[3] = th;				
			
			bmp.getPixels(pixels, 8, tw, 0, 0, w, h);
			return pixels;
		} 
		catch (Exception e) 
		{
			Log.v(TAG, "loadUserImage: Exception=" + e.toString());
    		return null;			
		} 
		catch (OutOfMemoryError e)
		{
			Log.v(TAG, "loadUserImage: OutOfMemoryError=" + e.toString());
			return null;
		}
    }

	public static int facebookUploadImage(int[] imageData, String message, int bCallback) 
	{
		return socialUploadImage(imageData, message, bCallback, IMAGE_COMMAND_FACEBOOKUPLOAD, 0.0f, 0.0f);
	}	
	
	public static int socialUploadImage(int[] imageData, String message, int bCallback, int iCommand, float fLatitude, float fLongitude)
	{
		if (imageData == null)
		{
			switch (iCommand)
			{
				case IMAGE_COMMAND_FACEBOOKUPLOAD:
					return 1;
				case IMAGE_COMMAND_TWITTERUPLOAD:
					return CitrusTwitter.Upload(message, null, fLatitude, fLongitude);
				case IMAGE_COMMAND_SAVEIMAGE:
					return -3;
			}			
		}
		else
		{
			int w = imageData[0];
			int h = imageData[1];
			int stride = imageData[2];		
	
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(imageData, 8, stride, 0, 0, w, h);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();  
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);  
			byte[] imgData = bos.toByteArray();
			
			switch (iCommand)
			{
				case IMAGE_COMMAND_FACEBOOKUPLOAD:
					return CitrusFacebook.UploadPicture(imgData, message, bCallback);
				case IMAGE_COMMAND_TWITTERUPLOAD:
					return CitrusTwitter.Upload(message, imgData, fLatitude, fLongitude);
				case IMAGE_COMMAND_SAVEIMAGE:
					return SavePhotoRoll(imgData, message);
			}
		}
    	return -1;
	}
	
	public static int SavePhotoRoll(byte[] imgData, String name)
	{
		String photo_save_path = Environment.getExternalStorageDirectory().toString() + "//" + name + "//";  
		File save_dir = new File(photo_save_path);
		save_dir.mkdir();
		File file;
		do
		{
			file = new File(photo_save_path, name + ImageSaveIndex + ".png");								
			ImageSaveIndex++;	
		}
		while (file.exists());
		
		try {  
		   OutputStream fOut = new FileOutputStream(file);				   
		   fOut.write(imgData);								 
		   fOut.flush();
		   fOut.close();			   		   
		   MediaStore.Images.Media.insertImage(mActivity.getContentResolver(),file.getAbsolutePath(), file.getName(), file.getName());
		   return 0;
		} catch (FileNotFoundException e) {  
		   e.printStackTrace();  
		} catch (IOException e) {  
		   e.printStackTrace(); 
		}
		return -7;
	}

	public static int uploadStrings(String[] stringsAndTags, int iParam, int iCommand) 
	{
		int result = 0;
		switch (iCommand)
		{
			case STRINGS_COMMAND_FACEBOOKPOST:						
				result = CitrusFacebook.UploadWall(stringsAndTags, iParam);
				break;
				
			case STRINGS_COMMAND_TWITTERSEARCH:
	
				result = CitrusTwitter.StartSearch(stringsAndTags, iParam);
				break;
								
			case STRINGS_COMMAND_FILEDOWNLOAD: // fileURL, fileName
				
				if (stringsAndTags.length<2) break;
				String fileURL = stringsAndTags[0]; 
				if (fileURL==null) break;
				String fileName = stringsAndTags[1]; 
				if (fileName==null) break;
				fileName = getExternalPath("data","download") + fileName;
				
				CitrusFileDownloader downloader = new CitrusFileDownloader(fileURL, fileName, true, iParam);
				
				result = downloader.success;				
				break;				
			default:
				result = -1;
		}
		
		return result;
	}	
	
	public static int facebookGetPlace(float lat, float lon, int distance, int nCount)
	{
		return CitrusFacebook.ChooseLocation(lat, lon, distance, nCount);
	}
	
	public static void InitSound(int MaxSounds, int nSounds)
	{
		mSoundPool = new SoundPool(MaxSounds, AudioManager.STREAM_MUSIC, 0);
		mSoundPool.setOnLoadCompleteListener(instance);
		mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
				
		sounds = new CitrusSoundObject[nSounds];
		
		// negative stream IDs from oggOffset up to -1 refer to sounds[] entries
		oggOffset = -(nSounds+1);
	}	
	
	public static AssetFileDescriptor getAssetFileDescriptor(String fileName)
	{
		AssetFileDescriptor afd = null;
		
		if (apkExpansionFile != null)
		{
			try 
			{
				afd = apkExpansionFile.getAssetFileDescriptor("assets/" + fileName);
			} catch (Exception e) { }						
		}
		
       	if (afd == null)
    	{
    		try 
    		{		                			
    			afd = assetManager.openFd(fileName);
    		} 
    		catch (Exception e) 
    		{
    			Log.v(TAG, "getAssetFileDescriptor: Exception=" + e.toString());			
    		}
    	}		
       	return afd;
	}
	
	public static int LoadSound(String filename, int iIndex, int iUniqueID)
	{
		CitrusSoundObject sound = CitrusSoundObject.LoadSound(filename, iUniqueID);
		
		if (sound != null && sound.valid)
		{
			sounds[iIndex] = sound;
			return 1;
		}
		return 0;
	}
	
	public static void UnloadSound(int streamIndex)
	{
		if (streamIndex < 0) return;
		CitrusSoundObject sound = sounds[streamIndex];		
		if (sound != null)
		{
			sound.Close();
			sounds[streamIndex] = null;
		}
	}
	
	public static int PlaySound(int streamIndex, int loop, float volume)
	{
		int result = 0;
		
		if (streamIndex < 0) return result;			
		if (volume > 0.999f) volume = 0.999f;					
						
		CitrusSoundObject sound = sounds[streamIndex];			
		
		if (sound != null)
		{		
			result = sound.Play(loop, volume);
			if (result < 0)
			{
				result = oggOffset + streamIndex;
			}
		}
		
		return result;
	}
	
	public static void StopSound(int streamID)
	{
		if (streamID==0) return;
		
		if (streamID<0 && streamID>=oggOffset)
		{
			int streamIndex = streamID-oggOffset;
			CitrusSoundObject sound = sounds[streamIndex];			
			if (sound != null)
			{
				sound.Stop();
			}		
		}
		else
		{
			mSoundPool.stop(streamID);
		}
	}
	
	private int TestSound(int streamIndex)
	{
		if (streamIndex < 0) return 0;			
		try
		{
			CitrusSoundObject sound = sounds[streamIndex];
			if (sound != null)
			{
				return sound.TestPlaying();
			}	
		}
		catch (Exception e) { };
		return 0;
	}
	
	public static void SetSoundVolume(int streamID, float volume)
	{
		if (streamID==0) return;
		
		if (volume > 0.999f) volume = 0.999f;		
		
		if (streamID<0 && streamID>=oggOffset)
		{
			int streamIndex = streamID-oggOffset;
			CitrusSoundObject sound = sounds[streamIndex];		
			if (sound != null)
			{
				sound.SetVolume(volume);
			}		
		}
		else
		{
			mSoundPool.setVolume(streamID, volume, volume);
		}
	}
	
	public static void PauseMusic()
	{
		if (sounds!=null)
		{
			for (CitrusSoundObject sound : sounds)
		    {
				if (sound!=null)
					sound.Pause();		    		
		    }
		}
	}

	public static void UnpauseMusic()
	{
		if (sounds!=null)
		{
			for (CitrusSoundObject sound : sounds)
		    {
				if (sound!=null)
					sound.Unpause();		    		
		    }
		}
	}
	
	@Override
	public void onLoadComplete(SoundPool pool, int sampleId, int status)
	{
		if (sounds!=null)
		{
			for (CitrusSoundObject sound : sounds)
		    {
				if (sound!=null)
			    	if (sound.PoolReady(sampleId))
			    		break;
		    }
		}
	}
	
	
	public static int PlayVideo(int x, int y, int w, int h, String fileName)
	{
		CitrusAndroidActivity.videoX = x;
		CitrusAndroidActivity.videoY = y;
		CitrusAndroidActivity.videoW = w;
		CitrusAndroidActivity.videoH = h;
		CitrusAndroidActivity.SetNextVideo(fileName);
		mActivity.MakeVideoHandler();	
		return 1;
	}
	
	private int nativeHandleCommand(int nCommand)
	{
		return nativeHandleCommand(nCommand, 0);
	}
	
    public void mapFinished() 
    {
        nativeHandleCommand(NATIVE_COMMAND_MAPFINISHED);
	}	    

	public static int mapTestIcon(int nTag)
	{
		return instance.nativeHandleCommand(NATIVE_COMMAND_MAPICON_TEST, nTag);
	}

	public void setFacebookLoggedin(boolean bLoggedIn) 
	{
		instance.nativeHandleCommand(NATIVE_COMMAND_FACEBOOK_LOGGEDIN, bLoggedIn?1:0);
	}
    
    public void reloadTextures() 
    {    	
        nativeHandleCommand(NATIVE_COMMAND_RELOADTEXTURES);
	}    
    
    private static int oggOffset = 0;
                
    public static void VideoFinished()
    {
    	mActivity.SendVideoFinishedMessage();
    }
    
    public static void VideoFinished2()
    {
		instance.nativeHandleCommand(NATIVE_COMMAND_VIDEOFINISHED, -1);
	}
    
    public static void DownloadFinished()
    {
    	mActivity.SendDownloadFinishedMessage();
    }    
        
    public static void DownloadFinished2()
    {
		instance.nativeHandleCommand(NATIVE_COMMAND_VIDEOFINISHED, 0);
	}
    
    public static void VideoSize(int x, int y, int w, int h)
    {
    	handleStringsCommand(NATIVE_COMMAND_VIDEOFINISHED, 1, new String[] {"" + x, "" + y, "" + w, "" + h});
    }  
    
    public static String getExternalPath(String subDir, String typeDir)
    {        
	    String path = Environment.getExternalStorageDirectory().toString() + "/Android/" + subDir + "/" + CitrusAndroidApplication.i.getPackageName() + "/";  
	    if (typeDir!="") path += typeDir + "/";
	    File save_dir = new File(path);
	    save_dir.mkdirs();
	    return path;     
    }

    public static byte[] loadFile(String Filename, int iRoot)
    {
    	InputStream is = null;
    	try
    	{
    		if (iRoot >= IO_ROOT_USER)
    		{	    		    			
				String fname;
				switch (iRoot)
				{
					case IO_ROOT_DOWNLOADED: fname = getExternalPath("data", "download") + Filename; break;
					default: fname = mActivity.getFilesDir().getAbsolutePath() + "/" + Filename; break;				
				}
				
				File file = new File(fname);
				if (!file.exists()) return null;		
				
				Log.v(TAG, "loadFile: loading file " + Filename);
				
				is = new FileInputStream(file);    		
    		}
    		else
    		{    					
    			is = getInputStream(Filename);			
    		}
			if (is==null) return null;
	        int size = is.available();
	        Log.v(TAG, "loadFile: size=" + size);
	        byte[] buffer = new byte[size];
	        int result = 0, read;
	        while (result<size && (read = is.read(buffer, result, size - result)) > 0)
	        	result += read;
	        if (result<size)
	        {
	        	Log.v(TAG, "loadFile: result<size");
	        	return null;
	        }
	        return buffer;
    	}
    	catch (Exception e)
    	{
    		Log.v(TAG, "loadFile: Exception=" + e.toString());
    	}
    	finally
    	{
    		if (is!=null)
    		{
    			try
    			{
    				is.close();
    			}
    	    	catch (Exception e)
    	    	{
    	    		Log.v(TAG, "loadFile: Exception=" + e.toString());
    	    	}
    		}
    	}
    	return null;        	    
    }
    
    public static int testFile(String Filename, int iRoot)
    {   			
		if (iRoot >= IO_ROOT_USER)
		{
			String fname;
			switch (iRoot)
			{
				case IO_ROOT_DOWNLOADED: fname = getExternalPath("data", "download") + Filename; break;
				default: fname = mActivity.getFilesDir().getAbsolutePath() + "/" + Filename; break;				
			}
			
			File file = new File(fname);
			if (!file.exists()) return 0;	
			
			return 1;
		}
		
    	InputStream is = getInputStream(Filename);    	
    	if (is!=null)
    	{
    		try
    		{
    			is.close();
    		}
    		catch (Exception e)
    		{
    		}
    		return 1;    	    
    	}
    	return 0;
    }
    
    public static int saveFile(String Filename, byte[] data, int len)
    {
    	int nSize = 0;
    	try
    	{
    		String fname = mActivity.getFilesDir().getAbsolutePath() + "/" + Filename;
    		File file = new File(fname);
    		if (len==-1)
    		{
    			if (file.exists())
    			{
    				file.delete();    				
    				return 1;
    			}    			
    			return 0;
    		}
    		if (data == null) return -1;
    		if (len > data.length) len = data.length;
    		Log.v(TAG, "Saving file: " + fname);	

            OutputStream fOut = new FileOutputStream(file);				   
            try
            {
                fOut.write(data, 0, len);			   
                fOut.flush();
            }
            finally
            {
                fOut.close();			   
            }
            nSize = len;        	        	
    	}
    	catch (FileNotFoundException e) 
    	{
    		e.printStackTrace();
    		nSize = -1;    		
    	}
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    		nSize = -1;    		
    	}
    	return nSize;
   }
    
    public static void saveScreenshot(String screenshotPath)
    {
    	screenshotName = new String(screenshotPath);    	
    	CitrusAndroidActivity.takeScreenshot();
    }
    
    private static float last_latitude = 0.0f;
    private static float last_longitude = 0.0f;
    
    public void setLocation(float latitude, float longitude)
    {
        float distance;
    	
        if (last_latitude==0.0f && last_longitude==0.0f)
        {
        	distance = 0.0f;
        }
        else
        {
        	float[] results = new float[1];
        	Location.distanceBetween(latitude, longitude, last_latitude, last_longitude, results);
	        distance = results[0];        
        }
        
        last_latitude = latitude;
        last_longitude = longitude;
    	
    	nativeSetLocation(latitude, longitude, distance);
    }    
        
    public void takeScreenshot(GL10 gl, int w, int h)
    {        	    	
    	int[] b=new int[w*h];
        IntBuffer ib=IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib); 

        // swap red and blue and flip vertically
        int[] b2=new int[w*h];
        int i,j;
        int tp, tr, tb, tg;

        for( i=0; i<h; ++i )
        {
            for( j=0; j<w; ++j )
            {
                tp=b[i*w+j];
                tr=(tp>>16)&0xFF;
                tb=(tp&0xFF);
                tg=(tp&0xFF00)&0xFF00;
                tp=(tp&0xFF00FF00)|(tb<<16)|(tg)|tr;
                b2[(h-i-1)*w+j]=tp;
            }
        }

		Bitmap bmp = Bitmap.createBitmap(b2, w, h, Bitmap.Config.ARGB_8888);
        
		String save_path = Environment.getExternalStorageDirectory().toString() + "/" + screenshotName;  
		       
		try 
		{  
		   File file;
		   do
		   {
			    file = new File(save_path + screenshot_index + ".png");			   
			    screenshot_index++;		   			    
		   } 
		   while (file.exists());
		   
		   OutputStream fOut = new FileOutputStream(file);
		   bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);  
		   fOut.flush();  
		   fOut.close();  
		} 
		catch (FileNotFoundException e) 
		{  
		    e.printStackTrace();  
		} 
		catch (IOException e) 
		{  
		    e.printStackTrace();  
		}    
     }

    private static String screenshotName = "";
    int screenshot_index = 1;
    
	public static void showWebview(String URL)
	{
		mActivity.MakeShowWebviewHandler(URL);				
	}

    public static void spawnThread(int iThreadIdx)
    {    	
    	new SpawnThreadTask().execute(iThreadIdx);
    }
    
	private static class SpawnThreadTask extends AsyncTask<Integer, Void, Void> 
	{		
	    @Override
	    protected Void doInBackground(Integer... param) 
	    {
	    	instance.nativeSpawnThread(param[0]);	    	
	        return null;
	    }
	}

   
    public static void getUserImage(int bCamera, int iMaxWidth, int iMaxHeight)
    {    	
		mActivity.GetUserImage(bCamera, iMaxWidth, iMaxHeight);		
    }

    private static String _tempPath = null;
    
    public static File GetSharedFile(String filename)
    {    	
    	File file = null;
    	if (_tempPath==null)
    		_tempPath = getExternalPath("temp", "");
    	String fname = _tempPath + filename;
	    while (true)
	    {
	    	file = new File(fname);

	    	if (file.exists()) return file;
			
			try
			{
				InputStream in = getInputStream(filename);	
				if (in==null) return null;
				int size = in.available();
				if (size<=0) { in.close(); return null; }
				byte[] buffer = new byte[32768];	
				OutputStream out = new FileOutputStream(file);
				while (true)
				{
					int read = in.read(buffer);
					if (read>0)
					{
						out.write(buffer, 0, read);
						size -= read; 
					}
					if (size<=0) break;
					if (read<0) break;
				}
				in.close();
				out.flush();
				out.close();
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage());
				return null;
			}
	    }
	}
	    
    public static boolean CopyUriToFile(Uri fromUri, String fname)
    {    	    	
	    while (true)
	    {
	    	File file = new File(fname);

	    	if (file.exists()) return true;
			
			try
			{				
				ContentResolver cr = mActivity.getContentResolver();
				InputStream in = cr.openInputStream(fromUri);				
				if (in!=null)
				{
					int size = in.available();
					if (size>0)
					{
						byte[] buffer = new byte[32768];	
						OutputStream out = new FileOutputStream(file);
						while (true)
						{
							int read = in.read(buffer);
							if (read>0)
							{
								out.write(buffer, 0, read);
								size -= read; 
							}
							if (size<=0) break;
							if (read<0) break;
						}
						in.close();
						out.flush();
						out.close();
						continue;
					}	
					in.close();
				}
			}
			catch (Exception e)
			{								
				Log.e(TAG, e.getMessage());
				return false;
			}
			return false;
	    }
	}
	
    private static Intent emailIntent = null;
    
    public static int handleCommand(int nCommand, String text, int nValue)
    {   
    	boolean bValue = (nValue==0)?false:true;
    	
    	String[] strings = null;
    	
    	if (text == null) 
    	{
    		text = "";
    	}
    	else
    	{
    		if (text!="" && text.contains(divider)) strings = text.split(divider);    		
    	}
    	    	   		    
		switch (nCommand)
		{	
		 	case INT_COMMAND_ENABLE_VIDEO:
		 		CitrusGLSurfaceView.needVideoCompatible = bValue;
		 		return (CitrusGLSurfaceView.isVideoCompatible == CitrusGLSurfaceView.needVideoCompatible) ? 1 : 0;

		 	case INT_COMMAND_ENABLE_VIDEOCONTROLS:
		 		CitrusVideoPlayerActivity.bVideoControls = bValue;
		 		return 1;

		 	case INT_COMMAND_KEYBOARDMAXLENGTH:
		 		CitrusAndroidActivity.keyboardMaxLength = nValue;
		 		mActivity.keyboardUpdateFilters();
		 		break;

		 	case INT_COMMAND_ENABLE_TILT:
		 		CitrusAndroidApplication.setTiltSensorEnabled(bValue);
		 		return 1;
		 		
		 	case INT_COMMAND_PORTRAITMODE:
		 		return mActivity.setPortrait(bValue);
		 	
		 	case EMAIL_COMMAND_NEWEMAIL:
				emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/html");		 				 		
		 		break;
		 	
		 	case EMAIL_COMMAND_SEND:
		 		if (emailIntent==null) 
		 			return -1;		 			
		            		
		        mActivity.startActivityForResult(Intent.createChooser(emailIntent, "Choose Email App"), CitrusAndroidActivity.USERIMAGE_SENDEMAIL);
				emailIntent = null;
				CitrusAndroidActivity.FIX_OPENGL_BUG = true;
		 		break;
		 		
		 	case EMAIL_COMMAND_SUBJECT:
		 		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, text);		 		
		 		break;
		 		
		 	case EMAIL_COMMAND_BODYTEXT:
		 		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + text));
		 		break;

		 	case EMAIL_COMMAND_MIMETYPE:
		 		emailIntent.setType(text);
		 		break;		 		
		 		
			case EMAIL_COMMAND_FILENAME:
				{
					File file = GetSharedFile(text);
					if (file==null) return -1;
					emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				}
		 		break;
		 		
		 	case NS_COMMAND_TESTCONNECTION:
		 		return TestConnection(text);
		 		
		 	case STRING_ANALYTICS_OPEN:
		 		
				{
					tracker = GoogleAnalyticsTracker.getInstance();
					tracker.startNewSession(text, nValue, mActivity);			
					return 1;
				}		 		
						
		 	case STRING_ANALYTICS_TRACKEVENT:

		 		{
			 		if (strings == null) return -2;
			 		if (strings.length != 3) return -2;			 		
			 		if (tracker == null) return -1;
			 		tracker.trackEvent(strings[0], strings[1], strings[2], nValue);			 		
			 		return 1;		
		 		}
				
		 	case STRING_ANALYTICS_CUSTOMVARIABLE:

		 		{
			 		if (strings == null) return -2;
			 		if (strings.length != 2) return -2;			 		
			 		if (tracker == null) return -1;
			 		tracker.setCustomVar(nValue, strings[0], strings[1]);			 		
			 		return 1;		
		 		}
		 		
		 	case STRING_ANALYTICS_TRACKPAGE:		 			 	
		 		if (tracker == null) return -1;
		 		tracker.trackPageView(text);
		 		return 1;

		 	case STRING_ANALYTICS_STOP:
		 			 			 		
		 		if (tracker == null) return -1;
				tracker.stopSession();
				tracker = null;
		 		break;

		 	case STRING_FACEBOOK_PERMISSIONS:
		 		return CitrusFacebook.SetPermissions(text);
		 		
		 	case STRING_FACEBOOK_APPID:
		 		return CitrusFacebook.Start(text);		 		

		 	case INT_FACEBOOK_LOGIN:		 			 			 		
		 		return CitrusFacebook.LogIn();
		 		
		 	case INT_FACEBOOK_LOGOUT:
				 return CitrusFacebook.LogOut();		 		
		 		
		 	case NULL_COMMAND_FACEBOOK_FRIENDLIST:
		 		return CitrusFacebook.ShowFriendList();
		 		
		 	case INT_COMMAND_STARTLOCATION:		 			 			 	 		
		        mActivity.MakeStartLocationHandler(bValue);
		 		break;
		 		
		 	case INT_COMMAND_STOPLOCATION:		 			 		 		
		        mActivity.MakeStopLocationHandler();		 	        
		 		break;
		 		
		 	
		 	case INT_COMMAND_MAP_SETPOS:
				{
					CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_MOVEMAP);
					return 1;
				}
				
			case INT_COMMAND_TWITTER_LOGIN:
				
				return CitrusTwitter.LogIn();
						
			case INT_COMMAND_TWITTER_TEST:
				
				return CitrusTwitter.TestLoggedIn();				

		 	case INT_COMMAND_TWITTER_LOGOUT:
		 		return CitrusTwitter.LogOut();
		 		
			case INT_COMMAND_DELETE_USERIMAGE:			
				{
					File file = new File(mActivity.getPhotoName(nValue));													
					if (file.exists())
					{							
						file.delete();
						return 1;
					}
					return 0;
				}
		 		
		 	case INT_COMMAND_STARTRECORDSOUND:
				
		 		if (soundRecorder!=null)
		 		{
		 			return 0;
		 		}
		 		soundRecorder = new CitrusSoundRecorder();
		 		soundRecorder.iUniqueID = nValue;
		 		return 1;

		 	case INT_COMMAND_RECORDSOUNDBUTTON:
		 		return (soundRecorder==null) ? 0 : soundRecorder.HandleButton(nValue);		 		

		 	case INT_COMMAND_DELETERECORDSOUND:
		 		return CitrusSoundRecorder.DeleteSound(nValue);

		 	case STRING_COMMAND_SHOWKEYBOARD:
		 		mActivity.showKeyboard(text, nValue);
		 		break;
		 		
		 	case NULL_RECORDSOUND_TESTRECORDING:
		 		
		 		return CitrusSoundRecorder.IsRecording();

		 	case NULL_RECORDSOUND_TESTPLAYING:
		 		
		 		return CitrusSoundRecorder.IsPlaying();

			case VOID_COMMAND_VIDEO_STOP:
				
				mActivity.bNeedFinalCallback = false;
				CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_STOPVIDEO);				
				return 1;

			case VOID_COMMAND_VIDEO_POS:				
				return mActivity.getVideoPos();

			case INT_COMMAND_VIDEO_VOLUME:				
				return mActivity.SetVideoSoundVolume(nValue * 0.00001525878906f);
 		
			case STRING_COMMAND_PURCHASE_ADDPRODUCT:
				
				CitrusPurchaseManager.AddProductID(text);
				return 1;
				
			case INT_COMMAND_PURCHASE_TESTPRODUCTS:
				
				CitrusPurchaseManager.TestProducts(bValue);
				return 1;

			case INT_COMMAND_PURCHASE_TESTBUSY:
	
				return CitrusPurchaseManager.IsBusy();

			case STRING_COMMAND_PURCHASE_BUYPRODUCT:
				
				return CitrusPurchaseManager.BuyProductID(text);

			case NULL_COMMAND_QUIT_APP:
				CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_CLOSEWINDOW);
				return 1;
				
			case INT_COMMAND_TEST_SAMPLEPLAYING:
				return instance.TestSound(nValue);

				
		 	case STRING_COMMAND_BIGFISH:				
		 		return CitrusBF.HandleCommand(text, nValue);
		 		
		 	case NULL_COMMAND_DIALOGSHOW:

		 		mActivity.SendJavaDialogMessage();
		 		break;

		 	case STRING_COMMAND_DIALOGTITLE:

		 		CitrusAndroidActivity.Dialog_Title = text;
		 		CitrusAndroidActivity.Dialog_Buttons = new ArrayList<String>();
		 		break;		 		
		 		
		 	case STRING_COMMAND_DIALOGTEXT:

		 		CitrusAndroidActivity.Dialog_Text = text;
		 		break;		 		

		 	case STRING_COMMAND_DIALOGBUTTON:

		 		CitrusAndroidActivity.Dialog_Buttons.add(text);
		 		break;
		 		
		 	case STRING_COMMAND_OPENPDF:	

		 		{
			 		File file = GetSharedFile(text);		 		
			 		if (file==null) return -1;					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					try
					{
						mActivity.startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
						Log.e(TAG, e.getMessage());
				 		return -2;
					}
		 		}
		 		break;				

			default:
				
				break;
		}
		return 0;
    }

	public static int showMap()
	{
		if (ready)
		{	
			try
			{
				Class<?> c = Class.forName("com.google.android.maps.MapActivity");
				if (c!=null)
				{
					CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_SHOWMAP);
					return 1;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return 0;		
	}

	public static byte[] GetVersion()
	{
		String version = "ERROR";
		try
		{
		    version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
		    if (version==null) version = "NULL";
		    Log.v("TAG", "version=" + version);
		}
		catch (Exception e)
		{
		}
	    return version.getBytes();
	}
	
	public static int mapAddIcon(float tPosition_lat, float tPosition_lng, String pcIconName, float fIconAnchorX, float fIconAnchorY, String pcClickTitle, String pcClickText, int iTag, int iCallbackValue, int iColour, int flags)
	{
		return 0;
	}

	public static int mapAddPathPoint(float tPosition_lat, float tPosition_lng, int iColour, int iTag, float fRadius)
	{
		return 0;
	}
		
	public static int TestConnection(String ip)
	{				
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
		    // mobile connections are reported without probing
		    switch (netInfo.getType()) {
		        case ConnectivityManager.TYPE_MOBILE:
		        case ConnectivityManager.TYPE_MOBILE_MMS:
		        case ConnectivityManager.TYPE_MOBILE_SUPL:
		        case ConnectivityManager.TYPE_MOBILE_DUN:
		        case ConnectivityManager.TYPE_MOBILE_HIPRI:
		        	return 0;
		    }
		    try {
		        SocketAddress sockaddr;
		        if ("".equals(ip)) ip = "www.android.com";
		        sockaddr = new InetSocketAddress(InetAddress.getByName(ip), 80);
		        Socket sock = new Socket();
		        sock.connect(sockaddr, 500);
		        sock.close();
		        return 1;
		    } 
		    catch (Exception e) 
		    {
		    	
		    }
		}
		return -1;
	}
	
	private static void handleStringCommand(int nCommand, int nValue, String string)
	{		
		handleStringsCommand(nCommand, nValue, (string == null) ? null : new String[] {string});
	}
	
	public static void FacebookCallback(int nError, boolean bPhoto, String pcPhotoID)
	{
		handleStringCommand(bPhoto ? NATIVE_COMMAND_FACEBOOKPHOTOCALLBACK : NATIVE_COMMAND_FACEBOOKWALLCALLBACK, nError, pcPhotoID);
	}
	
	private static int handleStringsCommand(int nCommand, int nValue, String[] strings)
	{
		Object[] obj_strings = null;
		
		if (strings != null && strings.length > 0)
		{
			obj_strings = new Object[strings.length];
			
			for (int idx = 0; idx < strings.length; idx++)
			{
				String string = strings[idx];
						
				if (string != null) 					
				{					
					obj_strings[idx] = (string + '\0').getBytes();
				}
			}
		}		
		
		return instance.nativeHandleStringsCommand(nCommand, nValue, obj_strings);
	}
		
	private native int nativeHandleStringsCommand(int nCommand, int nCallbackValue, Object[] strings);
	private native int nativeHandleCommand(int nCommand, int nValue);	

	public static void FacebookLocationResult(String pcLocationID, String pcLocationName, double fLatitude, double fLongitude)
	{
		handleStringsCommand(NATIVE_COMMAND_FACEBOOKLOCATIONCALLBACK, 0, new String[] { pcLocationID, pcLocationName, "" + fLatitude, "" + fLongitude });
	}
	
	public static void FacebookLocationError(int nError)
	{
		handleStringsCommand(NATIVE_COMMAND_FACEBOOKLOCATIONCALLBACK, nError, null);
	}	
	
	public static void FacebookFriendListResult(String[] friendList)
	{
		handleStringsCommand(NATIVE_COMMAND_FACEBOOK_FRIENDLIST_CALLBACK, 0, friendList);
	}
	
	public static int twitterStart(String pcKey, String pcSecret, String pcCallback)
	{
		return CitrusTwitter.Start(pcKey, pcSecret, pcCallback);
	}
	
	public static void twitterResult(int iError, String pcTwitterID)
	{
		handleStringCommand(NATIVE_COMMAND_TWITTER_CALLBACK, iError, pcTwitterID);
	}
	
	public static void twitterSearchResult(int iError, String result)
	{
		handleStringCommand(NATIVE_COMMAND_TWITTERSEARCH_RESULT, iError, result);
	}
	
	public static void twitterLoginResult(final int error)
	{
		instance.nativeHandleCommand(NATIVE_COMMAND_TWITTER_LOGGEDIN, error);		
	}
	
	public static void twitterName(String name)
	{
		handleStringCommand(NATIVE_COMMAND_TWITTERNAME, 0, name);		
	}

	public static void FacebookName(String name)
	{
		handleStringCommand(NATIVE_COMMAND_FACEBOOKNAME, 0, name);		
	}		
	
	public static void soundRecorderResult(final int iUniqueID)
	{
		soundRecorder = null;
		instance.nativeHandleCommand(NATIVE_COMMAND_RECORDSOUND_RESULT, iUniqueID);		
	}
	
	public static void downloadSize(int iSize)
	{
		instance.nativeHandleCommand(NATIVE_COMMAND_FILEDOWNLOAD_SIZE, iSize);		
	}		

	public static void downloadProgress(int iProgress)
	{
		instance.nativeHandleCommand(NATIVE_COMMAND_FILEDOWNLOAD_PROGRESS, iProgress);		
	}
	
	public static void downloadFinished(int iError)
	{
		instance.nativeHandleCommand(NATIVE_COMMAND_FILEDOWNLOAD_RESULT, iError);		
	}
 	
	public static void mapButtonPressed(final int tag)
	{
		instance.nativeHandleCommand(NATIVE_COMMAND_MAP_LOCATION, tag);		
	}
	
	public static void mapIconMoved(int nCallbackID, float fLatitude, float fLongitude)
	{
		handleStringsCommand(NATIVE_COMMAND_MAPICON_MOVED, nCallbackID, new String[] {"" + fLatitude, "" + fLongitude});
	}
	
	public static void loginTimeout(int iCommand)
	{
		instance.nativeHandleCommand(NATIVE_COMMAND_LOGIN_TIMEOUT, iCommand);		
	}
		
	public static void PurchaseResult(String pcProductID, int nResult)
	{
		handleStringCommand(NATIVE_COMMAND_PURCHASE_RESULT, nResult, pcProductID);		
	}

	public static void BigFishResult(String pcProductID, int nResult)
	{
		handleStringCommand(NATIVE_COMMAND_BIGFISHCALLBACK, nResult, pcProductID);
	}

	public static float LOCATION_DistanceBetween(float lat1, float lon1, float lat2, float lon2)
	{
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}	

    private native void nativeSetLocation(float lat, float lon, float distance);
       
}
