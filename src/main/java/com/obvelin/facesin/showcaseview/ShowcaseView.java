/*
 * The Builder creates the view with a circle or rectangle drawer and fills in target, text, style
 * and listeners; build() then calls show(), which attaches the view to the activity's decor view.
 * Each onDraw paints into an off-screen bitmap: the drawer fills it with the background colour,
 * cuts the showcase at the target's current point and copies it to the canvas. The title and text
 * are then laid out below or above the target. Every touch is consumed, and hide() detaches the
 * view, telling the listener before and after.
 */
package com.obvelin.facesin.showcaseview;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * An overlay over the whole activity: a dimmed background with the target cleared by the
 * ShowcaseDrawer, and a title and text. A tap calls the click listener, or hides the overlay when
 * none is set and hideOnTouchOutside was asked for.
 */
public class ShowcaseView extends View {

    private final Activity mActivity;
    private final ShowcaseDrawer mDrawer;
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private ViewTarget mTarget;
    private String mTitle;
    private String mText;
    private boolean mHideOnTouchOutside;
    private OnShowcaseEventListener mListener;
    /**
     * Kept between frames and recreated only when the view's size changes.
     */
    private Bitmap mBuffer;

    private ShowcaseView(Activity activity, ShowcaseDrawer drawer) {
        super(activity);
        mActivity = activity;
        mDrawer = drawer;
        mDrawer.setBackgroundColour(0xB3000000);
        mTextPaint.setColor(Color.WHITE);
        // 18sp converted to pixels with the display's scaled density, for example 36 px at a
        // scaled density of 2.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    /**
     * Reads android:colorBackground (the dimmed background), android:textSize and
     * android:textColor from the style; those it leaves out keep their defaults.
     */
    private void setStyle(int style) {
        // A theme of its own, so that values the style does not set are not taken from the
        // activity's theme.
        Resources.Theme theme = getResources().newTheme();
        theme.applyStyle(style, true);
        // Indexes 0, 1 and 2 below follow the order of this array; each getter's second argument
        // is used when the style leaves that attribute out.
        TypedArray a = theme.obtainStyledAttributes(
                new int[] { android.R.attr.colorBackground, android.R.attr.textSize, android.R.attr.textColor });
        mDrawer.setBackgroundColour(a.getColor(0, 0xB3000000));
        mTextPaint.setTextSize(a.getDimension(1, mTextPaint.getTextSize()));
        mTextPaint.setColor(a.getColor(2, Color.WHITE));
        a.recycle();
    }

    public void show() {
        // Adding only when detached lets show() be called again without attaching the view twice;
        // the listener is still told each time.
        if (getParent() == null) {
            ((ViewGroup) mActivity.getWindow().getDecorView()).addView(this);
        }
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    public void hide() {
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
        ((ViewGroup) getParent()).removeView(this);
        if (mListener != null) {
            mListener.onShowcaseViewDidHide(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // View.performClick returns true only when an OnClickListener ran, so a set click listener
        // takes the tap and the overlay stays. Without one, the overlay hides only if
        // hideOnTouchOutside was called. Only the finger lifting counts.
        if (event.getAction() == MotionEvent.ACTION_UP && !performClick() && mHideOnTouchOutside) {
            hide();
        }
        // Touches never reach the views under the overlay.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBuffer == null || mBuffer.getWidth() != getWidth() || mBuffer.getHeight() != getHeight()) {
            mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        // The overlay is added to the decor view without layout params and so fills it, which lets
        // the target's window coordinates serve as drawing coordinates here.
        Point point = mTarget.getPoint();
        // Erase comes first so the previous frame's hole does not stay when the target moves; the
        // scale passed is always 1.
        mDrawer.erase(mBuffer);
        mDrawer.drawShowcase(mBuffer, point.x, point.y, 1f);
        mDrawer.drawToCanvas(canvas, mBuffer);

        SpannableStringBuilder content = new SpannableStringBuilder();
        if (mTitle != null) {
            // The bold span covers the title's characters only, not the newline that separates it
            // from the text; with neither title nor text set, the layout is empty.
            content.append(mTitle).append('\n');
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, mTitle.length(), 0);
        }
        if (mText != null) {
            content.append(mText);
        }
        // The text goes below a target in the upper half of the screen, else at the top.
        int margin = (int) (mTextPaint.getTextSize() * 2);
        // margin is twice the text size: at 36 px text it is 72, so on a 720 px wide view the text
        // wraps at 576 px.
        StaticLayout layout = new StaticLayout(content, mTextPaint, getWidth() - 2 * margin, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        canvas.save();
        // For a 1280 px tall view, a target at y 300 with a 100 px showcase puts the text at 300 +
        // 50 + 72 = 422. A target at y 900 puts it 72 px from the top.
        canvas.translate(margin, point.y < getHeight() / 2 ? point.y + mDrawer.getShowcaseHeight() / 2 + margin : margin);
        layout.draw(canvas);
        canvas.restore();
    }

    public static class Builder {

        private final ShowcaseView mView;

        /**
         * With circle true the target gets a round hole, otherwise its bounds are cleared.
         */
        public Builder(Activity activity, boolean circle) {
            mView = new ShowcaseView(activity, circle ? new StandardShowcaseDrawer(activity.getResources())
                    : new RectShowcaseDrawer(activity.getResources()));
        }

        /**
         * Clears the target's bounds; a style of 0 keeps the default look.
         */
        public Builder(Activity activity, int style) {
            this(activity, false);
            if (style != 0) {
                setStyle(style);
            }
        }

        public Builder setStyle(int style) {
            mView.setStyle(style);
            return this;
        }

        public Builder setTarget(ViewTarget target) {
            mView.mTarget = target;
            // The rectangle drawer gets the target's view once, here, while the showcase point is
            // still recomputed from the target on every draw.
            if (mView.mDrawer instanceof RectShowcaseDrawer) {
                ((RectShowcaseDrawer) mView.mDrawer).setTargetView(target.getView());
            }
            return this;
        }

        public Builder setContentTitle(String title) {
            mView.mTitle = title;
            return this;
        }

        public Builder setContentText(String text) {
            mView.mText = text;
            return this;
        }

        public Builder hideOnTouchOutside() {
            mView.mHideOnTouchOutside = true;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            mView.setOnClickListener(listener);
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            mView.mListener = listener;
            return this;
        }

        /**
         * Only for the rectangle drawer of the int constructor.
         */
        public Builder setViews(List<View> views) {
            ((RectShowcaseDrawer) mView.mDrawer).setViews(views);
            return this;
        }

        /**
         * The faces help has no button, so any tap dismisses it.
         */
        public Builder setIsFaces() {
            return hideOnTouchOutside();
        }

        /**
         * Builds the view and shows it over the activity.
         */
        public ShowcaseView build() {
            // show() runs here, so the view is attached and the show callback fires before build
            // returns; later Builder calls still change the same view.
            mView.show();
            return mView;
        }
    }
}
