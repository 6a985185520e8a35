package com.obvelin.facesin.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * An ImageView that draws its bitmaps as circles. It is also a Picasso Target, so a load can be
 * sent straight into it with into((Target) view).
 */
public class RoundedImageView extends ImageView implements Target {

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// setImageBitmap and Picasso's drawables both arrive here as BitmapDrawables.
		if (drawable instanceof BitmapDrawable) {
			RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable) drawable).getBitmap());
			rounded.setCircular(true);
			drawable = rounded;
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		setImageBitmap(bitmap);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		setImageDrawable(errorDrawable);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		setImageDrawable(placeHolderDrawable);
	}
}
