/*
 * Fetches people in the background through the inherited HTTP client, keeps only the non-null
 * entries whose user flag is set, and sorts them with PersonNameComparator. The result is never
 * null: a null or empty response gives an empty list. An IOException is passed up to
 * FacesInLoader.
 */
package com.obvelin.facesin.ui.acl;

import android.content.Context;

import com.obvelin.facesin.domain.Person;
import com.obvelin.facesin.loaders.FacesInLoader;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NawAclLoader extends FacesInLoader<List<Person>> {

	public NawAclLoader(Context context, boolean forceRefresh) {
		super(context,forceRefresh);
	}

	@Override
	protected List<Person> loadInBackgroundAbstract() throws IOException {
		Person[] personsAll = mHttpClient.getPersons(100, 100,false, true);
		List<Person> result;
		if (personsAll == null || personsAll.length == 0){
			result = new LinkedList<>();
		} else {
			result = new LinkedList<Person>();
			for (Person p : personsAll) {
				if (p != null){ 
					if (p.user){
						result.add(p);
					} 
				}
			}
			// Lists of zero or one entry need no sorting.
			if (result.size() > 1) {
				Collections.sort(result, new Person.PersonNameComparator());
			}
		}
			
		return result;
	}
}
