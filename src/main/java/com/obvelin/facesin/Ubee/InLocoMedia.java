/*
 * Declares a final class whose static setup method takes a Context and has an empty body.
 */
package com.obvelin.facesin.Ubee;

import android.content.Context;

public final class InLocoMedia {
    public static void setup(Context context) {
    }
}
