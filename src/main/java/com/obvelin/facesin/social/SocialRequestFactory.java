/*
 * Maps a network name to a shared SocialRequest and rebinds that request to the calling activity
 * on each lookup.
 */
package com.obvelin.facesin.social;

import android.app.Activity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SocialRequestFactory {
	/**
	 * Built once, on the first get(), with that call's activity. Its instances are reused for the
	 * life of the process, and get() re-points each one through updateContext().
	 */
	private static Map<String, SocialRequest> mRequests;
	/**
	 * Each of these seven names has an entry in the map.
	 */
	public static String[] availableSns = new String[]{"facebook", "foursquare"
			,"twitter"
			,"linkedin", "eventbrite", "instagram","meetup"
	};
	
	private SocialRequestFactory(){
		
	}
	
	public static SocialRequest get(Activity context, String networkName){
		setupMap(context);
		if(networkName!=null){
			// Lower-cased with a fixed locale so the lookup does not depend on device language:
			// 'Facebook' finds 'facebook'.
			networkName = networkName.toLowerCase(Locale.US);
		}
		SocialRequest request = mRequests.get(networkName);
		
		// Unknown or null names fall back to a FacesinRequest that is created on each call and
		// never cached.
		if(request==null){
			//Default of Sns
			request = new FacesinRequest(context);
		}

		if(request!=null && context!=null){
			request.updateContext(context);
		}
		
		return request;
	}

	private static void setupMap(Activity context) {
		if(mRequests==null){
			mRequests = new HashMap<String, SocialRequest>();
			mRequests.put("facebook", new FacebookRequest(context));
			mRequests.put("foursquare", new FoursquareRequest(context));
			mRequests.put("twitter", new TwitterRequest(context));
			mRequests.put("linkedin", new LinkedInRequest(context));
			
			// 'faces.in' and 'geonames' each get their own LinkedInRequest instance.
			mRequests.put("faces.in", new LinkedInRequest(context));
			mRequests.put("geonames", new LinkedInRequest(context));
			mRequests.put("eventbrite", new EventbriteRequest(context));
			mRequests.put("instagram", new InstagramRequest(context));
			mRequests.put("meetup", new MeetupRequest(context));
		}
	}

}
