/*
 * FRIENDS item holding a friend count, which is 0 after the no-argument constructor.
 */
package com.obvelin.facesin.me;

public class MeItemFriends implements MeItem {
	
	public int numFriends;

	public MeItemFriends() {
		
	}

	public MeItemFriends(int numFriends) {
		this.numFriends = numFriends;
	}
	
	@Override
	public MeItemType getType() {
		return MeItemType.FRIENDS;
	}

}
