package com.obvelin.facesin.widgets;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Removes the underline that a span set earlier on the same text (such as a ClickableSpan) draws.
 */
public class NoUnderlineSpan extends UnderlineSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		// super is not called, because UnderlineSpan's own version would turn the underline back
		// on.
		ds.setUnderlineText(false);
	}
}
