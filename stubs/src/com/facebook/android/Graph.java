/*
 * Stand-in for Facebook's sign-in and graph service (a server that can't be had here): the
 * in-memory graph that Facebook and AsyncFacebookRunner answer from. The caller that plays
 * Facebook (a test or a run) sets the profile, friends, places and the access tokens the service
 * knows, and reads the posts stored by "me/photos" and "me/feed" (new id to the posted params).
 */
package com.facebook.android;

import android.os.Bundle;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Graph {
	/** "me": {"id":…,"name":…} */
	public static JSONObject profile = new JSONObject();
	/** "me/friends": [{"id":…,"name":…}, …] */
	public static JSONArray friends = new JSONArray();
	/** "search" type=place: [{"id":…,"name":…,"location":{"latitude":…,"longitude":…}}, …] */
	public static JSONArray places = new JSONArray();
	public static final Set<String> tokens = new HashSet<String>();
	public static final Map<String, Bundle> posts = new LinkedHashMap<String, Bundle>();

	private Graph() {
	}
}
