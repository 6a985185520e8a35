/*
 * PERSON item wrapping one Person, fixed at construction.
 */
package com.obvelin.facesin.me;

import com.obvelin.facesin.domain.Person;

public class MeItemPerson implements MeItem {
	
	private Person mPerson;
	
	public MeItemPerson(Person p) {
		mPerson = p;
	}
	
	public Person getPerson() {
		return mPerson;
	}

	@Override
	public MeItemType getType() {
		return MeItemType.PERSON;
	}

}
