/*
 * The edit dialog still works with text: the stored int is turned into a string for display, and
 * the typed string is parsed back before it is saved.
 */
package com.obvelin.facesin.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference stored as an int, for the values the app reads with getInt.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The given default is ignored; with nothing stored yet, the field shows "0".
		return String.valueOf(getPersistedInt(0));
	}

	@Override
	protected boolean persistString(String value) {
		// Integer.parseInt throws NumberFormatException on text that is not a whole number, such
		// as "1.5".
		return persistInt(Integer.parseInt(value));
	}
}
