// Stand-in for Scribe's org.scribe.model.Request (scribe 1.3.7). This file comes before the
// scribe jar on the classpath; the rest of Scribe (signing, ServiceBuilder, TwitterApi, Token,
// Response, OAuthRequest) stays the jar's. It holds the members Scribe's own classes use, plus
// the callback members CitrusTwitter uses: RequestCallbackHandler, ID and handler.
//
// send() and send(RequestTuner) stay synchronous and return the Response while handler is null,
// as OAuth10aServiceImpl needs for the request and access tokens. With a handler set they send on
// a background thread and hand the Response (null when the connection fails) to
// handler.RequestCallback(ID, response), returning null at once.
//
// The system property "twitter.host" (e.g. "http://127.0.0.1:PORT") sends requests for
// api.twitter.com, upload.twitter.com and search.twitter.com to that server instead; the URLs
// themselves, and so the signatures, are unchanged.
package org.scribe.model;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.exceptions.OAuthException;

public class Request
{
	public interface RequestCallbackHandler
	{
		void RequestCallback(int id, Response res);
	}

	public int ID;
	public RequestCallbackHandler handler;

	private final Verb verb;
	private final String url;
	private final ParameterList querystringParams=new ParameterList();
	private final ParameterList bodyParams=new ParameterList();
	private final Map<String, String> headers=new LinkedHashMap<String, String>();
	private byte[] payload;
	private Long readTimeout;

	public Request(Verb verb, String url)
	{
		this.verb=verb;
		this.url=url;
	}

	public Response send()
	{
		return send(null);
	}

	public Response send(final RequestTuner tuner)
	{
		if (handler==null)
		{
			try
			{
				return doSend(tuner);
			}
			catch (IOException e)
			{
				throw new OAuthConnectionException(e);
			}
		}

		Thread t=new Thread(() -> {
			Response res=null;
			try
			{
				res=doSend(tuner);
			}
			catch (IOException | OAuthException e)
			{
				res=null;
			}
			// The callback runs on this daemon thread, not the caller's, whereas Scribe's own send
			// returns the Response to the caller.
			handler.RequestCallback(ID, res);
		}, "scribe-request");
		t.setDaemon(true);
		t.start();
		return null;
	}

	private Response doSend(RequestTuner tuner) throws IOException
	{
		if (tuner!=null)
		{
			tuner.tune(this);
		}

		URL target=new URL(getCompleteUrl());
		String host=System.getProperty("twitter.host");
		// Scribe sends to the URL's own host. Here the path and query from getFile() are kept and
		// put after twitter.host, so scheme, host and port all come from the property.
		if (host!=null && target.getHost().matches("(api|upload|search)\\.twitter\\.com"))
		{
			target=new URL(host+target.getFile());
		}

		// Scribe's own Request also applies a connect timeout; this one sets only the read
		// timeout.
		HttpURLConnection connection=(HttpURLConnection)target.openConnection();
		connection.setRequestMethod(verb.name());
		if (readTimeout!=null)
		{
			connection.setReadTimeout(readTimeout.intValue());
		}
		for (Map.Entry<String, String> h : headers.entrySet())
		{
			connection.setRequestProperty(h.getKey(), h.getValue());
		}

		if (verb==Verb.POST || verb==Verb.PUT)
		{
			byte[] body=payload!=null ? payload : bodyParams.asFormUrlEncodedString().getBytes("UTF-8");
			if (!headers.containsKey("Content-Type"))
			{
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			}
			connection.setDoOutput(true);
			OutputStream out=connection.getOutputStream();
			out.write(body);
			out.close();
		}

		return new Response(connection);
	}

	public String getCompleteUrl()
	{
		return querystringParams.appendTo(url);
	}

	public void addHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public void addBodyParameter(String key, String value)
	{
		bodyParams.add(key, value);
	}

	public void addQuerystringParameter(String key, String value)
	{
		querystringParams.add(key, value);
	}

	public void addPayload(byte[] payload)
	{
		this.payload=payload;
	}

	/** The URL's own query parameters followed by the added ones, as the signature needs them. */
	public ParameterList getQueryStringParams()
	{
		try
		{
			ParameterList result=new ParameterList();
			String query=new URL(url).getQuery();
			if (query!=null)
			{
				result.addQuerystring(query);
			}
			result.addAll(querystringParams);
			return result;
		}
		catch (MalformedURLException e)
		{
			throw new OAuthException("Malformed URL", e);
		}
	}

	public ParameterList getBodyParams()
	{
		return bodyParams;
	}

	public String getUrl()
	{
		return url;
	}

	/** The URL without its query and default port, the form that goes into the signature base string. */
	public String getSanitizedUrl()
	{
		return url.replaceAll("\\?.*", "").replaceFirst("^(http://[^/]+):80(?=/|$)", "$1").replaceFirst("^(https://[^/]+):443(?=/|$)", "$1");
	}

	public Verb getVerb()
	{
		return verb;
	}

	public void setReadTimeout(int duration, TimeUnit unit)
	{
		readTimeout=Long.valueOf(unit.toMillis(duration));
	}
}
