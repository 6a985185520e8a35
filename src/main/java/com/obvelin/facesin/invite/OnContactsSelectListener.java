/*
 * Callback through which a screen reports the chosen contacts as strings.
 */
package com.obvelin.facesin.invite;

import java.util.Collection;

public interface OnContactsSelectListener {

    void onContactsSelected(Collection<String> contacts);

}
