/*
 * Loads the me screen by running two fetches in parallel, persons at 100 by 100 and the user's own
 * stories, then waits for both and combines them. A failure in either is rethrown, with the
 * persons error taking precedence, and FacesInLoader stores it in the result.
 */
package com.obvelin.facesin.loaders;

import android.content.Context;

import com.obvelin.facesin.api.FacesInHttpClient;
import com.obvelin.facesin.domain.Person;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MeScreenLoader extends FacesInLoader<MeScreenLoader.MeScreenResult> {

    public static class MeScreenResult {
        public Person[] persons;
        public Person personStories;
    }

    public MeScreenLoader(Context context, boolean forceRefresh) {
        super(context, forceRefresh);
    }

    @Override
    protected MeScreenResult loadInBackgroundAbstract() throws IOException {
        MeScreenResult result = new MeScreenResult();
        MePersonsFetcher personsFetcher = new MePersonsFetcher();
        MeStoriesFetcher storiesFetcher = new MeStoriesFetcher();
        // Two threads, one per fetcher, so the two requests overlap.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        executor.execute(storiesFetcher);
        executor.execute(personsFetcher);
        // Stops new tasks so awaitTermination can return once both fetchers have finished.
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch (InterruptedException ignore) {
        }
        // Checked first, so when both fetches fail the persons exception is the one reported.
        if (personsFetcher.ex != null) {
            throw personsFetcher.ex;
        }
        if (storiesFetcher.ex != null) {
            throw storiesFetcher.ex;
        }
        result.persons = personsFetcher.persons;
        result.personStories = storiesFetcher.personStories;
        return result;
    }

    /**
     * Inner class so it reads the enclosing loader's mHttpClient; FacesInLoader has already
     * checked getMePerson non-null before this load began.
     */
    class MeStoriesFetcher implements Runnable {

        IOException ex;
        Person personStories;

        @Override
        public void run() {
            try {
                personStories = mHttpClient.getStories(FacesInHttpClient.getMePerson().id, null);
            } catch (IOException e) {
                ex = e;
                e.printStackTrace();
            }
        }

    }

    class MePersonsFetcher implements Runnable {

        IOException ex;
        Person[] persons;

        @Override
        public void run() {
            try {
                persons = mHttpClient.getPersons(100, 100, false);
            } catch (IOException e) {
                ex = e;
                e.printStackTrace();
            }
        }

    }

}
