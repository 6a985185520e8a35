/*
 * Carries a load's outcome: loaders set result on success and exception on failure.
 */
package com.obvelin.facesin.loaders;

public class LoaderResult<D> {

    public Exception exception;
    public D result;

}
