// Stand-in for Google Play services' Api: names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

/**
 * Empty and not generic, unlike Play services' Api<O>.
 */
public final class Api {
}
