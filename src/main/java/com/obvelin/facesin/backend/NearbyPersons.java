package com.obvelin.facesin.backend;

import com.obvelin.facesin.domain.Person;

/**
 * Holds every nearby person plus a filtered subset. With the no-arg constructor, both arrays stay
 * null.
 */
public class NearbyPersons {

	public Person[] allPersons;
	public Person[] filteresPersons;
	public NearbyPersons(){
		
	}
	public NearbyPersons(Person[] allPers, Person[] filterPers){
		allPersons = allPers;
		filteresPersons = filterPers;
	}
	public boolean hasFutureEvents;
}
