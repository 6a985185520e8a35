/*
 * Draws a rounded rectangle over the target view's on-screen bounds into the showcase bitmap with
 * the inherited eraser paint. The target must be set through setTargetView before drawShowcase
 * runs. The reported width, height and blocked radius all come from the two showcase radius
 * dimensions.
 */
package com.obvelin.facesin.showcaseview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.obvelin.facesin.R;

import java.util.List;

class RectShowcaseDrawer extends StandardShowcaseDrawer {

	/**
	 * Read once in the constructor; the outer radius sizes the reported showcase box and the inner
	 * radius is returned as the blocked radius.
	 */
	private final float	outerRadius;
	private final float	innerRadius;
	private static final int	ALPHA_60_PERCENT	= 255 * 60 / 100;
	private List<View>		mViews;
	private View			mTargetView;

	public RectShowcaseDrawer(Resources resources) {
		super(resources);
		outerRadius = resources.getDimension(R.dimen.showcase_radius_outer);
		innerRadius = resources.getDimension(R.dimen.showcase_radius_inner);
	}

	@Override
	public void setShowcaseColour(int showcaseColour) {
		eraserPaint.setColor(showcaseColour);
	}

	public void setViews(List<View> views) {
		this.mViews = views;
	}

	public void setTargetView(View targetView) {
		this.mTargetView = targetView;
	}

	@Override
	public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
		Canvas bufferCanvas = new Canvas(buffer);
		// The alpha is forced to 0 on every draw, even after setShowcaseColour, because
		// Paint.setColor also replaces the alpha with the colour's own.
		eraserPaint.setAlpha(0);
		// With no target set, nothing is drawn and the buffer is left as it was.
		if (mTargetView != null) {
			int[] screenPos = new int[2];
			mTargetView.getLocationOnScreen(screenPos);

			// Screen coordinates plus the view size, e.g. a 50x30 view at (100, 200) gives the
			// rectangle (100, 200) to (150, 230).
			RectF rect = new RectF(screenPos[0], screenPos[1], screenPos[0]
					+ mTargetView.getWidth(), screenPos[1] + mTargetView.getHeight());
			// Both corner radii are a fixed 5 pixels and do not scale with density.
			bufferCanvas.drawRoundRect(rect, 5, 5, eraserPaint);

		}
	}

	@Override
	public int getShowcaseWidth() {
		// Twice the outer radius, truncated by the cast, e.g. a radius of 24.5 px gives 49.
		return (int) (outerRadius * 2f);
	}

	@Override
	public int getShowcaseHeight() {
		return (int) (outerRadius * 2f);
	}

	@Override
	public float getBlockedRadius() {
		return innerRadius;
	}

	@Override
	public void setBackgroundColour(int backgroundColour) {
		this.backgroundColour = backgroundColour;
	}

}
