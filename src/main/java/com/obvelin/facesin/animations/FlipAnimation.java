package com.obvelin.facesin.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over around its vertical axis: the front view shows during the first half, then is
 * hidden (GONE) and the back view shown. Start it on the view that holds both.
 */
public class FlipAnimation extends Animation {

	private final Camera mCamera = new Camera();
	private View mFromView;
	private View mToView;
	private float mCenterX;
	private float mCenterY;
	private boolean mForward = true;

	public FlipAnimation(View fromView, View toView) {
		mFromView = fromView;
		mToView = toView;
		setDuration(700);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Flips from the back to the front instead, turning the other way.
	 */
	public void reverse() {
		mForward = false;
		View from = mToView;
		mToView = mFromView;
		mFromView = from;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCenterX = width / 2f;
		mCenterY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = 180f * interpolatedTime;
		// Past the half-way mark the other side faces the viewer, so it is swapped in and drawn
		// turned by the remaining angle.
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			mFromView.setVisibility(View.GONE);
			mToView.setVisibility(View.VISIBLE);
		}
		if (mForward) {
			degrees = -degrees;
		}
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
