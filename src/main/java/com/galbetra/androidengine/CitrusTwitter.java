/*
 * Wraps Twitter sign-in, status posting and search through a Scribe OAuth service, with all state
 * held in static fields. Start builds the service and restores a saved access token from the
 * activity's preferences; Upload and LogIn either use that token or ask the activity to show the
 * login view, which ShowLogin fills with the authorisation page. shouldOverrideUrlLoading catches
 * the callback URL, swaps the verifier for an access token, saves it, and sends any post queued by
 * Upload. Each request is tagged with an ID and a fresh CitrusTwitter handler, and RequestCallback
 * routes the response to FinishSearch, FinishUpload or FinishName, which report through
 * JavaCallbacks.
 */
package com.galbetra.androidengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Request;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class CitrusTwitter extends WebViewClient implements Request.RequestCallbackHandler
{	
	static final String TAG="CitrusTwitter";

	/**
	 * Request IDs stored on each outgoing request so RequestCallback can pick the matching Finish
	 * method for its response.
	 */
	static final int TWITTER_SEARCH_REQUESTID=1;
	static final int TWITTER_UPLOAD_REQUESTID=2;
	static final int TWITTER_NAME_REQUESTID=3;
	
	/**
	 * Result codes returned by the public methods and passed to JavaCallbacks: zero means success,
	 * every error is negative.
	 */
	public static final int TWITTER_ERROR_NONE=0;
	public static final int TWITTER_ERROR_PARAMETERS=-1;
	public static final int TWITTER_ERROR_NOT_INITIALISED=-2;
	public static final int TWITTER_ERROR_NOT_AUTHENTICATED=-3;
	public static final int TWITTER_ERROR_NOT_IMPLEMENTED=-4;
	public static final int TWITTER_ERROR_BUSY=-5;
	public static final int TWITTER_ERROR_CANCELLED=-6;
	public static final int TWITTER_ERROR_OTHER=-7;
	
	private static final String DO_SEARCH_URL="https://search.twitter.com/search.json";
	private static final String UPLOAD_STATUS_URL="https://api.twitter.com/1/statuses/update.json";
	private static final String UPLOAD_IMAGE_URL="https://upload.twitter.com/1/statuses/update_with_media.json";
	private static final String GET_NAME_URL="https://api.twitter.com/1/account/verify_credentials.json";
	
	public static CitrusTwitter i=null;

	/**
	 * Shared static state; the CitrusTwitter instances made per request carry no state of their
	 * own and only receive callbacks.
	 */
	static OAuthService twitterService=null;
	static Token requestToken=null;
	static String userName="";
	static String authUrl=null;
	static Verifier lastVerifier=null;
	static Token accessToken=null;
	/**
	 * Marks the access token as one DestroyOldToken may wipe; set when a token is loaded from
	 * preferences and by LogOut, but not after a fresh login, so a 401 then leaves a just-obtained
	 * token in place.
	 */
	static boolean oldToken=false;
	
	/**
	 * The pending post, kept here between Upload and DoUpload and cleared by FinishUpload; a
	 * location of exactly (0,0) means no location.
	 */
	static String next_status=null;
	static byte[] next_imgData=null;
	static double next_lat=0.0;
	static double next_lon=0.0;
	
	/**
	 * Always returns TWITTER_ERROR_NONE; if reading preferences throws, the access token is reset
	 * to null so the user has to log in again.
	 */
	public static int Start(String apiKey, String apiSecret, String apiCallback)
	{
		String secret_fix=apiSecret.replace("$", "a");

		twitterService=new ServiceBuilder()
				.provider(TwitterApi.class)
				.apiKey(apiKey)
				.apiSecret(secret_fix)
				.callback("oauth://twitter")
				.build();

		// Try to load a saved token
		try
		{
			SharedPreferences settings = CitrusAndroidActivity.i.getPreferences(Activity.MODE_PRIVATE);

			String tat=settings.getString("tat", "");
			String tas=settings.getString("tas", "");
			String name=settings.getString("name",  "");
			
			// Both the token and the secret must be non-empty, so the empty strings written by
			// DestroyOldToken count as no saved token.
			if (tat!=null && !"".equals(tat) && tas!=null && !"".equals(tas))
			{
				accessToken=new Token(tat, tas);
				oldToken=true;
				
				if (name!=null && !"".equals(name))
				{
					userName=name;
					JavaCallbacks.twitterName(name);
				}
				
				// With no saved name, the name is fetched from the server and later delivered
				// through FinishName.
				if ("".equals(userName))
				{
					GetName();
				}
			}
		}
		catch (Exception ex)
		{
			accessToken=null;
		}

		return TWITTER_ERROR_NONE;
	}

	@SuppressLint("NewApi")
	private static void SaveToken(Token t, String userName)
	{
		SharedPreferences settings = CitrusAndroidActivity.i.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor updatedSP=settings.edit();
		updatedSP.putString("tat", t.getToken());
		updatedSP.putString("tas", t.getSecret());
		updatedSP.putString("name", userName);
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
			updatedSP.apply();
		else
			updatedSP.commit();
	}

	/**
	 * Acts only while oldToken is set and clears it, so repeated calls after one wipe do nothing.
	 */
	private static void DestroyOldToken()
	{
		if (oldToken)
		{
			oldToken=false;
			accessToken=null;
			userName="";
			SaveToken(new Token("",""), "");
		}
	}
	
	/**
	 * Needs twitterService and accessToken already set; Upload and shouldOverrideUrlLoading call
	 * it only once a token exists. A status without an image goes as form parameters, one with an
	 * image as a multipart body.
	 */
	public static int DoUpload()
	{
		OAuthRequest req;
		try
		{
			if (next_imgData==null)
			{
				req = new OAuthRequest(Verb.POST, UPLOAD_STATUS_URL);
				req.addBodyParameter("status", next_status);
	
				// Location is sent only if either coordinate is non-zero, e.g. (51.5, 0) is sent
				// but (0, 0) is not.
				if (next_lat!=0 || next_lon!=0)
				{
					req.addBodyParameter("lat", ""+next_lat);
					req.addBodyParameter("long", ""+next_lon);
					req.addBodyParameter("display_coordinates", "true");
				}
				
				twitterService.signRequest(accessToken, req);
			}
			else
			{
				req = new OAuthRequest(Verb.POST, UPLOAD_IMAGE_URL);
				// Signing happens before the multipart payload is attached, so only the URL and
				// OAuth parameters enter the signature, as OAuth does not sign multipart bodies.
				twitterService.signRequest(accessToken, req);
				
				MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("status", new StringBody(next_status));

				if (next_lat!=0 || next_lon!=0)
				{
					reqEntity.addPart("lat", new StringBody(""+next_lat));
					reqEntity.addPart("long", new StringBody(""+next_lon));
					reqEntity.addPart("display_coordinates", new StringBody("true"));
				}

				// The image bytes are always labelled as PNG with the same file name, whatever
				// their real format.
				reqEntity.addPart("media", new ByteArrayBody(next_imgData, "image/png", "UploadImage.png"));
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				reqEntity.writeTo(bos);

				req.addPayload(bos.toByteArray());
				// The Content-Type header carries the multipart boundary chosen by the entity,
				// which must match the bytes written into the payload.
				req.addHeader(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return TWITTER_ERROR_OTHER;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return TWITTER_ERROR_OTHER;
		}
		
		req.ID=TWITTER_UPLOAD_REQUESTID;
		req.handler=new CitrusTwitter();

		try
		{
			req.send();
		}
		catch (OAuthException ex)
		{
			return TWITTER_ERROR_OTHER;
		}
		
		return TWITTER_ERROR_NONE;	
	}

	/**
	 * Maps the HTTP status to a result code, e.g. 420 gives TWITTER_ERROR_OTHER with "Enhance your
	 * calm" and 500 gives TWITTER_ERROR_OTHER with "HTTP 500"; a 401 also wipes a restored token.
	 * The pending post is cleared in every case, so a failed post is not retried.
	 */
	private void FinishUpload(Response res)
	{
		int result=TWITTER_ERROR_NONE;
		String sError=null;
		
		if (res==null)
			result=TWITTER_ERROR_OTHER;
		else if (!res.isSuccessful())
		{
			switch (res.getCode())
			{
				case 400: result = TWITTER_ERROR_OTHER; break;// Bad Request
				case 401: result = TWITTER_ERROR_NOT_AUTHENTICATED; DestroyOldToken(); break;
				case 403: result = TWITTER_ERROR_OTHER; sError="Forbidden"; break;
				case 404: result = TWITTER_ERROR_PARAMETERS; break; 
				case 406: result = TWITTER_ERROR_PARAMETERS; break; // Not acceptable 
				case 420: result = TWITTER_ERROR_OTHER; sError="Enhance your calm"; break;
				case 429: result = TWITTER_ERROR_OTHER; break;// Rate Limited
				case 503: result = TWITTER_ERROR_OTHER; break;// Service Unavailable
				case 504: result = TWITTER_ERROR_OTHER; break;// Service Timeout
				default: result = TWITTER_ERROR_OTHER; sError="HTTP "+res.getCode(); break; 
			}
		}
		
		next_status=null;
		next_imgData=null;
		next_lat=0;
		next_lon=0;
		
		JavaCallbacks.twitterResult(result, sError);
	}
	
	/**
	 * Returns TWITTER_ERROR_NOT_AUTHENTICATED if Start has not run; when login is deferred it
	 * returns TWITTER_ERROR_NONE and the real outcome arrives later through twitterResult.
	 */
	public static int Upload(String status, byte[] imgData, double lat, double lon)
	{
		if (twitterService==null)
		{
			return TWITTER_ERROR_NOT_AUTHENTICATED;
		}
		
		next_status=status;
		next_imgData=imgData;
		next_lat=lat;
		next_lon=lon;
		
		// Without a token the post stays queued in the next_ fields and MSG_SHOWTWITTER starts the
		// login; shouldOverrideUrlLoading sends it once the token arrives.
		if (accessToken!=null)
		{
			Log.v(TAG,"Upload: DoUpload");
			return DoUpload();
		}
		else
		{
			CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_SHOWTWITTER);
			
			return TWITTER_ERROR_NONE;
		}
	}
	
	/**
	 * Fetches a request token over the network and keeps it in requestToken for
	 * shouldOverrideUrlLoading to exchange; the layout "twitter_webview" must contain a WebView
	 * tagged "WEBVIEW".
	 */
	public static int ShowLogin()
	{
		try
		{
			requestToken=twitterService.getRequestToken();
		}
		catch (OAuthConnectionException ex)
		{
			JavaCallbacks.twitterResult(TWITTER_ERROR_NOT_AUTHENTICATED, "OAuthConnectionException");
			JavaCallbacks.twitterLoginResult(TWITTER_ERROR_NOT_AUTHENTICATED);
			
			return TWITTER_ERROR_NOT_AUTHENTICATED;
		}
		
		authUrl=twitterService.getAuthorizationUrl(requestToken);
		
		CitrusAndroidActivity activity=CitrusAndroidActivity.i;

		Log.v(TAG,"Upload: loadXMLView");
		
		// A result of 0 means the layout could not be loaded, and login is reported as failed.
		int res_layout=activity.loadXMLView("twitter_webview");
		if (res_layout==0)
		{
			Log.v(TAG,"loadXMLView = 0");
			JavaCallbacks.twitterResult(TWITTER_ERROR_NOT_AUTHENTICATED, "Twitter View Missing");
			return TWITTER_ERROR_NOT_AUTHENTICATED;
		}
		
		Log.v(TAG,"Upload: findViewById");

		View rootView = activity.findViewById(android.R.id.content);
		Log.v(TAG,"Upload: findViewWithTag");
		WebView web=(WebView)rootView.findViewWithTag("WEBVIEW");
		
		Log.v(TAG,"Upload: CitrusTwitter");
		// The WebView client is stored in i; HideMenu uses a non-null i to know the login view is
		// showing, so it only sends MSG_SHOWVIEW once.
		i=new CitrusTwitter();

		web.setWebViewClient(i);
		web.loadUrl(authUrl);
		web.requestFocus(View.FOCUS_DOWN);
		// Requesting focus on touch lets the page's text fields take keyboard input; returning
		// false leaves the touch for the WebView to handle as usual.
		web.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            switch (event.getAction()) {
		                case MotionEvent.ACTION_DOWN:
		                case MotionEvent.ACTION_UP:
		                    if (!v.hasFocus()) {
		                        v.requestFocus();
		                    }
		                    break;
		            }
		            return false;
		        }
		    });

		return TWITTER_ERROR_NONE;
	}
	
	static void HideMenu()
	{
		if (i!=null)
		{
			i=null;

			CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_SHOWVIEW);	
		}
	}

	/**
	 * Returns 1, not a TWITTER_ code, when a token is already held; otherwise it asks the activity
	 * to show the login view.
	 */
	public static int LogIn()
	{
		if (accessToken!=null)
			return 1;
		
		CitrusAndroidActivity.SendThreadMessage(CitrusAndroidActivity.MSG_SHOWTWITTER);
		
		return TWITTER_ERROR_NONE;
	}

	/**
	 * Setting oldToken first makes DestroyOldToken clear even a token from a fresh login and
	 * overwrite the saved values with empty strings.
	 */
	public static int LogOut()
	{
		userName="";
		
		if (accessToken!=null)
		{
			oldToken=true;
			DestroyOldToken();
		}
		
		return TWITTER_ERROR_NONE;
	}

	public static int TestLoggedIn()
	{
		return accessToken!=null ? 1 : 0;
	}

	/** Override for shouldOverrideUrlLoading */
	@Override
	public boolean shouldOverrideUrlLoading (WebView view, String url)
	{
		if (url.startsWith("oauth"))
		{
			HideMenu();
			
			// Our proper URL configured for Twitter
			Uri uri=Uri.parse(url);
			
			if (uri.getHost().equals("twitter"))
			{
				String verifier=uri.getQueryParameter("oauth_verifier");

				if (verifier==null)
				{
					JavaCallbacks.twitterResult(TWITTER_ERROR_NOT_AUTHENTICATED, "Access Token Missing");
				}
				else
				{
					Verifier v=new Verifier(verifier);
					
					try
					{
						// Exchanges the request token from ShowLogin plus the verifier for an
						// access token, a network call that may throw.
						accessToken=twitterService.getAccessToken(requestToken, v);
					}
					catch (OAuthException ex)
					{
						JavaCallbacks.twitterResult(TWITTER_ERROR_NOT_AUTHENTICATED, "OAuthException");
						JavaCallbacks.twitterLoginResult(TWITTER_ERROR_NOT_AUTHENTICATED);
						return true;
					}
					// userName is often still empty here; FinishName updates only the in-memory
					// name, so the saved name stays empty and Start fetches it again on the next
					// launch.
					SaveToken(accessToken, userName);
					
					if ("".equals(userName))
					{
						GetName();
					}
					
					JavaCallbacks.twitterLoginResult(TWITTER_ERROR_NONE);

					// Clear the activity's timeout workaround flag
					CitrusAndroidActivity.FIX_TIMEOUT_BUG=false;
		
					// Sends a post that Upload queued while no token existed.
					if (next_status!=null)
					{
						DoUpload();
					}
				}
			}			
		}
		else
		{
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		return true;
	}
	
	/**
	 * vars holds name/value pairs in turn; pairs with a null side are skipped and an odd trailing
	 * element is ignored, e.g. {"q","x","lang"} adds only q=x. The search is signed only if a
	 * token exists.
	 */
	public static int StartSearch(String[] vars, int params)
	{
		if (twitterService==null)
		{
			return TWITTER_ERROR_NOT_AUTHENTICATED;
		}
		
		OAuthRequest req = new OAuthRequest(Verb.GET, DO_SEARCH_URL);

		for (int pos=0; pos+2<=vars.length; pos+=2)
		{
			String param=vars[pos];
			String value=vars[pos+1];
			
			if (param!=null && value!=null)
			{
				req.addQuerystringParameter(param, value);
			}
		}

		if (accessToken!=null)
		{
			twitterService.signRequest(accessToken, req);
		}
		
		req.ID=TWITTER_SEARCH_REQUESTID;
		req.handler=new CitrusTwitter();

		try
		{
			req.send();
		}
		catch (OAuthException ex)
		{
			return TWITTER_ERROR_OTHER;
		}

		return TWITTER_ERROR_NONE;
	}
	
	/**
	 * A successful body shorter than three characters is reported as TWITTER_ERROR_BUSY with null
	 * data; unknown error statuses carry no message here, unlike FinishUpload.
	 */
	public static void FinishSearch(Response res)
	{
		int result=TWITTER_ERROR_NONE;

		String returned_data=null;
		
		if (res==null)
		{
			result=TWITTER_ERROR_OTHER;
		}
		else
		{
			if (!res.isSuccessful())
			{
				switch (res.getCode())
				{
					case 400: result = TWITTER_ERROR_OTHER; break;// Bad Request
					case 401: result = TWITTER_ERROR_NOT_AUTHENTICATED; DestroyOldToken(); break;
					case 403: result = TWITTER_ERROR_OTHER; returned_data="Forbidden"; break;
					case 404: result = TWITTER_ERROR_PARAMETERS; break; 
					case 406: result = TWITTER_ERROR_PARAMETERS; break; // Not acceptable 
					case 420: result = TWITTER_ERROR_OTHER; returned_data="Enhance your calm"; break;
					case 429: result = TWITTER_ERROR_OTHER; break;// Rate Limited
					case 503: result = TWITTER_ERROR_OTHER; break;// Service Unavailable
					case 504: result = TWITTER_ERROR_OTHER; break;// Service Timeout
					default: result = TWITTER_ERROR_OTHER; break; 
				}
			}
			else
			{
				returned_data=res.getBody();
				if (returned_data==null || returned_data.length()<3)
				{
					result=TWITTER_ERROR_BUSY;
					returned_data=null;
				}
			}
		}
		
		JavaCallbacks.twitterSearchResult(result, returned_data);
	}

	/**
	 * Returns quietly without a service or a non-empty token; send failures are only logged, so
	 * callers get no name and no error.
	 */
	public static void GetName()
	{
		if (twitterService==null || accessToken==null || "".equals(accessToken.getToken()))
		{
			return;
		}
		
		OAuthRequest req = new OAuthRequest(Verb.GET, GET_NAME_URL);

		twitterService.signRequest(accessToken, req);
		
		req.ID=TWITTER_NAME_REQUESTID;
		req.handler=new CitrusTwitter();

		try
		{
			req.send();
		}
		catch (OAuthException ex)
		{
			Log.v(TAG,"GetName: Error="+ex.getMessage());
		}
	}
	
	/**
	 * Reads the "name" field of the JSON reply; any failure is only logged and triggers no
	 * callback.
	 */
	public static void FinishName(Response res)
	{
		if (res==null)
		{
			return;
		}

		if (!res.isSuccessful())
		{
			Log.v(TAG,"FinishName: error="+res.getCode());
		}
		else
		{
			String returned_data=res.getBody();
			
			if (returned_data!=null)
			{
				try
				{
					JSONObject reader = new JSONObject(returned_data);
				
					String name=reader.getString("name");
					
					if (name!=null && !"".equals(name))
					{
						userName=name;
						JavaCallbacks.twitterName(name);						
					}
				}
				catch (Exception ex)
				{
					Log.v(TAG,"FinishName: error="+ex.getMessage());
				}
			}
		}
	}	

	/**
	 * IDs other than the three request IDs are ignored.
	 */
	@Override
	public void RequestCallback(int id, Response res)
	{
		switch (id)
		{
			case TWITTER_SEARCH_REQUESTID: FinishSearch(res); break;
			case TWITTER_UPLOAD_REQUESTID: FinishUpload(res); break;
			case TWITTER_NAME_REQUESTID: FinishName(res); break;
		}
	}

}
