/*
 * NETWORKS item with login state per social network. The no-argument constructor asks
 * SocialRequestFactory, for each name in availableSns, whether it is logged in using App.CONTEXT,
 * and fills isLogged; the six booleans then stay false.
 */
package com.obvelin.facesin.me;

import com.obvelin.facesin.App;
import com.obvelin.facesin.social.SocialRequestFactory;

import java.util.HashMap;

public class MeItemNetworks implements MeItem {

	public boolean linkedin;
	public boolean facebook;
	public boolean twitter;
	public boolean foursquare;
	public boolean instagram;
	public boolean meetup;
	
	public HashMap<String, Boolean> isLogged = new HashMap<String, Boolean>();

	public MeItemNetworks() {
		for (String sn : SocialRequestFactory.availableSns) {
			isLogged.put(sn, SocialRequestFactory.get(null, sn).isLoggedIn(App.CONTEXT));
		}
	}
	
	/**
	 * Sets only the booleans and leaves isLogged empty; the argument order differs from the field
	 * order.
	 */
	public MeItemNetworks(boolean facebook, boolean foursquare, boolean twitter, boolean linkedin, boolean meetup, boolean instagram) {
		this.facebook = facebook;
		this.foursquare = foursquare;
		this.twitter = twitter;
		this.linkedin = linkedin;
		this.instagram = instagram;
		this.meetup = meetup;
	}

	@Override
	public MeItemType getType() {
		return MeItemType.NETWORKS;
	}

}
