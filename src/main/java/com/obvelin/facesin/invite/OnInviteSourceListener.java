/*
 * Callback for the chosen invite source; InviteSourceFragment passes 0, 1 or 2.
 */
package com.obvelin.facesin.invite;

public interface OnInviteSourceListener {

    public void onSourceSelected(int listIndex);

}
