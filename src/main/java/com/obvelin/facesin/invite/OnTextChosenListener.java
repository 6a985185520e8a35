/*
 * Callback that receives the invite subject and message from InviteTextFragment.
 */
package com.obvelin.facesin.invite;

public interface OnTextChosenListener {

    public void onTextChosen(String subject, String message);

}
