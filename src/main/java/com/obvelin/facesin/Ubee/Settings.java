/*
 * Static settings: four string constants, a key and a secret for each of development and
 * production, plus two mutable public boolean debug flags.
 */
package com.obvelin.facesin.Ubee;

public final class Settings {
    // inlocomedia
    public static final String INLOCOMEDIA_KEY_DEV = "YOUR_INLOCOMEDIA_KEY_DEV";
    public static final String INLOCOMEDIA_SECRET_DEV = "YOUR_INLOCOMEDIA_SECRET_DEV";
    public static final String INLOCOMEDIA_KEY_PROD = "YOUR_INLOCOMEDIA_KEY_PROD";
    public static final String INLOCOMEDIA_SECRET_PROD = "YOUR_INLOCOMEDIA_SECRET_PROD";

    // common
    public static boolean DEBUG = true;
    public static boolean ADMOB_MEDIATION_DEBUG = false;
}
