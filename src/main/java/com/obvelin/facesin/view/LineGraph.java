/*
 * A custom view that draws a list of values as a line chart. Each pass draws a filled area under
 * the line, the line itself, and a circle on every point. Until setItems replaces them, the values
 * are ten random integers from 0 to 9. The largest value is recomputed on every set and scales the
 * y axis, so it touches the top edge. onDraw shrinks the drawing area by a padding so the edge
 * circles are not clipped, then calls drawPath twice: first the closed fill, then the open line
 * with its markers.
 */
package com.obvelin.facesin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.obvelin.facesin.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class LineGraph extends View {

	private Paint mLinePaint;
	private Paint mFillPaint;
	private Paint mCircleFillPaint;
	private Paint mCircleLinePaint;
	private float mCircleRadius;

	private int w;
	private int h;
	private float mMargin;

	private Path mLinePath;
	private List<Float> mValues;
	/**
	 * This is the divisor for every y position, and it is kept in step with mValues by init and
	 * setItems.
	 */
	private Float mMaxValue;

	public LineGraph(Context context) {
		super(context);
		init(context,null);
	}

	public LineGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setColor(getResources().getColor(R.color.appColor));
		mLinePaint.setStrokeWidth(dp(2));
		
		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.parseColor("#EEEEEE"));
		
		mCircleFillPaint = new Paint();
		mCircleFillPaint.setAntiAlias(true);
		mCircleFillPaint.setStyle(Paint.Style.FILL);
		mCircleFillPaint.setColor(Color.WHITE);
		
		mCircleLinePaint = new Paint();
		mCircleLinePaint.setAntiAlias(true);
		mCircleLinePaint.setStyle(Paint.Style.STROKE);
		mCircleLinePaint.setColor(Color.parseColor("#555555"));
		mCircleLinePaint.setStrokeWidth(dp(2));
		
		// At a density of 2.0 this is 6 px, and the strokes are 4 px.
		mCircleRadius = dp(3);

		mLinePath = new Path();

		// random placeholder values until real items are set
		mValues = new LinkedList<Float>();
		for (int i = 0; i < 10; i++) {
			mValues.add((float) new Random().nextInt(10));
		}
		mMaxValue = getMax(mValues);
	}

	private Float getMax(List<Float> values) {
		// Float.MIN_VALUE is the smallest positive float, so the result is never below it; an
		// empty list or an all-zero list returns it, and a value of 0 then maps to perc 0, which
		// is the bottom edge.
		Float max = Float.MIN_VALUE;
		for (Float f : values) {
			if (f > max) {
				max = f;
			}
		}
		return max;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null){
			return;
		}
		// With density 2, padding is 6*2 + 4*2 = 20 px, and the translate below puts half of it on
		// each side.
		float padding = mCircleRadius * 2 + mCircleLinePaint.getStrokeWidth() * 2;
		// Falls back to the canvas size while the view has not been laid out.
		h = (getHeight() > 0)? getHeight() : canvas.getHeight();
		h = (int) (h - padding);
		w = (getWidth() > 0)? getWidth() : canvas.getWidth();
		w = (int) (w - padding);
		
		canvas.save();
		canvas.translate(padding/2, padding/2);
		// The fill is drawn first so the line and the circles paint over it.
		drawPath(canvas, true, mFillPaint);
		drawPath(canvas, false, mLinePaint);
		canvas.restore();
	}

	private void drawPath(Canvas canvas, boolean close, Paint paint) {
		mLinePath.reset();
		// Integer division. For example, w = 305 with 10 values gives 33, and the last point lands
		// at 297; a single value is one point at 0.
		mMargin = w/Math.max(1, mValues.size()-1);
		float x = 0;
		float y;
		if (close){
			// The closed path starts at the bottom-left corner so that the area under the line
			// gets filled.
			mLinePath.moveTo(x, h);
		}
		List<Point> points = new LinkedList<Point>();
		for (int i = 0; i < mValues.size(); i++) {
			
			Float value = mValues.get(i);
			// For example, with max 9, value 3 and h 300: perc is about 0.333 and y is 200.
			double perc = value / mMaxValue;
			y = (float) (h - h * perc );
			
			// The fill path already began at the bottom corner, so only the line path moves to its
			// first point.
			if (i == 0 && !close) {
				mLinePath.moveTo(x, y);
			} else {
				mLinePath.lineTo(x, y);
			}
			
			if (!close){
				points.add(new Point(x, y));
			}
			
			x += mMargin;
			
		}
		// Undoes the step taken after the last value, so x holds the last point's x.
		x -= mMargin;
		
		if (close) {
			// Drops to the bottom under the last point; close() then returns to the start corner.
			mLinePath.lineTo(x, h);
			mLinePath.close();		
		}

		canvas.drawPath(mLinePath, paint);
		
		// The fill pass never collects points, so circles are drawn only once, on top of the line.
		for (Point p : points) {
			canvas.drawCircle(p.x, p.y, mCircleRadius, mCircleFillPaint);
			canvas.drawCircle(p.x, p.y, mCircleRadius, mCircleLinePaint);
		}

	}
	
	class Point {
		float x;
		float y;
		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
		public Point() {
		}
	}
	
	private float dp(float value) {
		// Converts dp to pixels using the display density.
		final float scale = getResources().getDisplayMetrics().density;
		return (value * scale);
	}
	
	public void setItems(List<Float> checkins) {
		mValues = checkins;
		mMaxValue = getMax(mValues);
		// postInvalidate schedules a redraw and may be called from a thread other than the UI
		// thread.
		postInvalidate();
	}
}
