/*
 * Holds a full person array beside a filtered one; the no-argument constructor leaves both null.
 */
package com.obvelin.facesin.loaders;

import com.obvelin.facesin.domain.Person;

public class FacesResult {

    public Person[] allPersons;
    public Person[] filteredPersons;

    public FacesResult(Person[] allPersons, Person[] filteredPersons) {
        this.allPersons = allPersons;
        this.filteredPersons = filteredPersons;
    }

    public FacesResult() {
    }
}
