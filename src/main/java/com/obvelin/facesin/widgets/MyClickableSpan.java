package com.obvelin.facesin.widgets;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in the link colour without an underline.
 */
public abstract class MyClickableSpan extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		// super applies the link colour and turns the underline on, so the underline is cleared
		// after it; reversing the two lines would bring the underline back.
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
