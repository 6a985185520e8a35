/*
 * USERNAME item carrying a name and photo, given directly or copied from
 * FacesInHttpClient.getMePerson(); if that returns null, both fields stay null.
 */
package com.obvelin.facesin.me;

import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Person;

public class MeItemUsername implements MeItem {

	public String photo;
	public String name;
	
	public MeItemUsername(String photo, String name) {
		this.photo = photo;
		this.name = name;
	}

	public MeItemUsername() {
		Person p = FacesInHttpClient.getMePerson();
		if (p != null) {
			name = p.cn;
			photo = p.photo;
		}
	}
	
	@Override
	public MeItemType getType() {
		return MeItemType.USERNAME;
	}

}
