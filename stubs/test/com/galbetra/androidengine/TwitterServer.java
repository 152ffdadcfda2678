// Stand-in for Twitter's servers (api.twitter.com, upload.twitter.com, search.twitter.com), for
// tests. It runs on the JDK's HttpServer at a loopback port; start() points the Request stand-in
// at it through the "twitter.host" system property. It answers the OAuth request_token and
// access_token steps with tokens it issues and remembers, statuses/update, update_with_media
// (multipart), search over the statuses posted to it and verify_credentials, and refuses with 401
// any request signed with a token it did not issue. Every request is recorded in hits.
package com.galbetra.androidengine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer
{
	/** One request as the server saw it. */
	public static class Hit
	{
		public String method, path, query, contentType, token;
		public byte[] body;
		public boolean multipart;
		public final Map<String, byte[]> parts=new LinkedHashMap<String, byte[]>();
		public int code;

		/** A parameter from the query string, the form body or a multipart part. */
		public String param(String name)
		{
			if (parts.containsKey(name))
				return new String(parts.get(name), StandardCharsets.UTF_8);
			String v=field(query, name);
			return v!=null || multipart ? v : field(new String(body, StandardCharsets.UTF_8), name);
		}
	}

	public final List<Hit> hits=Collections.synchronizedList(new ArrayList<Hit>());
	/** The name verify_credentials answers with. */
	public volatile String name="Stand-in User";

	private final Map<String, String> verifiers=new ConcurrentHashMap<String, String>();
	private final Set<String> accessTokens=ConcurrentHashMap.newKeySet();
	/** The statuses posted so far, oldest first, each as {its JSON object, its text}. */
	private final List<String[]> statuses=Collections.synchronizedList(new ArrayList<String[]>());
	private int issued=0;
	private HttpServer server;

	public void start() throws IOException
	{
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("twitter.host", "http://127.0.0.1:"+server.getAddress().getPort());
	}

	public void stop()
	{
		System.clearProperty("twitter.host");
		server.stop(0);
	}

	/** What the browser reaches after the user allows access at an authorize URL (…?oauth_token=T). */
	public String callbackUrl(String authorizeUrl)
	{
		String token=field(authorizeUrl.substring(authorizeUrl.indexOf('?')+1), "oauth_token");
		return "oauth://twitter?oauth_token="+token+"&oauth_verifier="+verifiers.get(token);
	}

	/** The last request whose path ends with pathEnd, or null. */
	public Hit last(String pathEnd)
	{
		synchronized (hits)
		{
			for (int n=hits.size()-1; n>=0; n--)
				if (hits.get(n).path.endsWith(pathEnd))
					return hits.get(n);
		}
		return null;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Hit hit=new Hit();
		hit.method=ex.getRequestMethod();
		hit.path=ex.getRequestURI().getPath();
		hit.query=ex.getRequestURI().getRawQuery();
		hit.contentType=ex.getRequestHeaders().getFirst("Content-Type");
		hit.body=ex.getRequestBody().readAllBytes();
		String auth=ex.getRequestHeaders().getFirst("Authorization");
		hit.token=oauth(auth, "oauth_token");
		hit.multipart=hit.contentType!=null && hit.contentType.startsWith("multipart/form-data");
		if (hit.multipart)
			readParts(hit);

		int code=200;
		String reply;
		if (hit.path.endsWith("/oauth/request_token"))
		{
			// Twitter would check the consumer key and signature first; here any request to this
			// path gets a new request token.
			String t=issue();
			verifiers.put(t, "v"+t);
			reply="oauth_token="+t+"&oauth_token_secret=s"+t+"&oauth_callback_confirmed=true";
		}
		else if (hit.path.endsWith("/oauth/access_token"))
		{
			String v=oauth(auth, "oauth_verifier");
			if (hit.token!=null && v!=null && v.equals(verifiers.remove(hit.token)))
			{
				String t=issue();
				accessTokens.add(t);
				reply="oauth_token="+t+"&oauth_token_secret=s"+t;
			}
			else
			{
				code=401;
				reply="Invalid request token or verifier";
			}
		}
		else if (hit.token!=null ? !accessTokens.contains(hit.token) : !hit.path.endsWith("/search.json"))
		{
			code=401;
			reply="{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token\"}]}";
		}
		else if (hit.path.endsWith("/statuses/update.json") || hit.path.endsWith("/statuses/update_with_media.json"))
		{
			String status=hit.param("status");
			// Unlike Twitter's ids, this is the number of requests recorded before this one, e.g.
			// 3 for the fourth request.
			reply="{\"id\":"+hits.size()+",\"text\":"+quote(status)+"}";
			statuses.add(new String[] { reply, status });
		}
		else if (hit.path.endsWith("/search.json"))
			reply="{\"query\":"+quote(hit.param("q"))+",\"results\":["+search(hit.param("q"), hit.param("rpp"))+"]}";
		else if (hit.path.endsWith("/account/verify_credentials.json"))
			reply="{\"name\":"+quote(name)+"}";
		else
		{
			code=404;
			reply="Not found";
		}

		hit.code=code;
		hits.add(hit);
		byte[] out=reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, out.length);
		OutputStream os=ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The posted statuses whose text holds q, whatever its case, newest first, at most rpp of them. */
	private String search(String q, String rpp)
	{
		List<String> found=new ArrayList<String>();
		synchronized (statuses)
		{
			for (int n=statuses.size()-1; n>=0; n--)
			{
				String[] status=statuses.get(n);
				if (q!=null && status[1]!=null && status[1].toLowerCase().contains(q.toLowerCase()))
					found.add(status[0]);
			}
		}
		// With no rpp every match is returned, where Twitter's search gave 15 by default.
		int max=rpp==null ? found.size() : Math.min(found.size(), Integer.parseInt(rpp));
		return String.join(",", found.subList(0, max));
	}

	private synchronized String issue()
	{
		return "t"+(++issued);
	}

	/** Splits a multipart/form-data body into its named parts. */
	private static void readParts(Hit hit)
	{
		Matcher b=Pattern.compile("boundary=\"?([^\";]+)").matcher(hit.contentType);
		if (!b.find())
			return;
		String body=new String(hit.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--"+b.group(1))))
		{
			int head=part.indexOf("\r\n\r\n");
			Matcher n=Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (head<0 || !n.find() || n.start()>head)
				continue;
			String content=part.substring(head+4, part.endsWith("\r\n") ? part.length()-2 : part.length());
			hit.parts.put(n.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** A value from an OAuth Authorization header, or null. */
	private static String oauth(String header, String key)
	{
		if (header==null)
			return null;
		Matcher m=Pattern.compile("(?:^OAuth |[ ,])"+key+"=\"([^\"]*)\"").matcher(header);
		return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
	}

	/** A value from a URL-encoded list of key=value pairs, or null. */
	private static String field(String encoded, String key)
	{
		if (encoded==null)
			return null;
		for (String pair : encoded.split("&"))
			if (pair.startsWith(key+"="))
				return URLDecoder.decode(pair.substring(key.length()+1), StandardCharsets.UTF_8);
		return null;
	}

	private static String quote(String s)
	{
		return s==null ? "null" : "\""+s.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
	}
}
