/*
 * Draws a vertical bar at a fixed horizontal position: a grey track, a fill in the configured
 * color that rises from the bottom with progress, and a wider fill for secondary progress.
 * Measuring and size changes give the base SeekBar swapped width and height. Touches only report
 * the start and stop of tracking and set the pressed state. The value changes only through
 * setProgressAndThumb or the base setters, and setProgressAndThumb notifies the listener held by
 * this class.
 */
package com.js.wifilight.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.js.wifilight.R;

public class VerticalSeekBar extends SeekBar {
	private int height;
	private int width;
	/**
	 * Stored only here and not handed to SeekBar, so it is called only from onTouchEvent and
	 * setProgressAndThumb.
	 */
	private OnSeekBarChangeListener mOnChangeListener;
	private int mLastProgress = 0;
	private int BORDER_STROCK = 3;
	private int PROGRESS_STROCK = 5;
	private int myColor = Color.parseColor("#dcdcdc");

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.VerticalSeekBar);
		// Only the fill color comes from attributes, and the track is always drawn grey.
		myColor = a.getColor(R.styleable.VerticalSeekBar_barColor, myColor);
		a.recycle();
	}

	public VerticalSeekBar(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see android.widget.ProgressBar#getMax()
	 */
	public synchronized int getMaximum() {
		return getMax();
	}

	/**
	 * @see android.widget.AbsSeekBar#onDraw(android.graphics.Canvas)
	 */
	protected void onDraw(Canvas canvas) {
		RectF rect = new RectF();
		Paint paint = new Paint();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		super.onDraw(canvas);
		int progress = getProgress();
		int secondProgress = getSecondaryProgress();

		// The track spans x 20 to 30 whatever the view's width, with corner radius 10.
		int left = 20;
		int right = 30;
		rect.set(left, 0, right,
				viewHeight);
		paint.setColor(Color.parseColor("#dcdcdc"));
		canvas.drawRoundRect(rect, 10, 10, paint);

		// Progress out of the maximum. For example, progress 25 of 100 on 400 px fills 100 px from
		// the bottom, with corner radius 20.
		int fillHeight = (int) (progress * viewHeight / (float) getMax());
		int top = viewHeight - fillHeight;
		rect.set(left, top, right,
				top + fillHeight);
		paint.setColor(myColor);
		// left (20) doubles as the corner radius.
		canvas.drawRoundRect(rect, left, left, paint);

		// The secondary fill is 20 px wide (x 15 to 35) around the 10 px track; secondary 50 of
		// 100 on 400 px covers the lower 200 px, and it is drawn over the main fill where the two
		// overlap.
		int secondFillHeight = (int) (secondProgress * viewHeight / (float) getMax());
		int secondTop = viewHeight - secondFillHeight;
		rect.set(15, secondTop, 35, secondTop
				+ secondFillHeight);
		paint.setColor(myColor);
		canvas.drawRoundRect(rect, left, left, paint);
		
		return;
	}

	/**
	 * @see android.widget.AbsSeekBar#onMeasure(int, int)
	 */
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with the specs swapped and then swaps the result back, so the width follows the
		// width spec and the height follows the height spec.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		this.width = (-1 + getMeasuredWidth());
		this.height = (-1 + getMeasuredHeight());
	}

	protected void onSizeChanged(int w, int h, int oldw,
			int oldh) {
		// Sizes are passed swapped to match the swapped measuring.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	/**
	 * @see android.widget.AbsSeekBar#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		// There is no ACTION_MOVE case, so a drag returns true without changing progress.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (this.mOnChangeListener != null)
				this.mOnChangeListener.onStartTrackingTouch(this);
			setPressed(true);
			setSelected(true);
			break;

		case MotionEvent.ACTION_UP:
			if (this.mOnChangeListener != null)
				this.mOnChangeListener.onStopTrackingTouch(this);
			setPressed(false);
			setSelected(false);
			break;

		// A cancel also reaches the base class, while an up does not.
		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(event);
			if (this.mOnChangeListener != null)
				this.mOnChangeListener.onStopTrackingTouch(this);
			setPressed(false);
			setSelected(false);
			break;
		}

		// Returns true for every event while enabled, so the rest of the gesture keeps arriving.
		return true;
	}

	/**
	 * @see android.widget.ProgressBar#setMax(int)
	 */
	public synchronized void setMaximum(int max) {
		setMax(max);
	}

	/**
	 * @see android.widget.SeekBar#setOnSeekBarChangeListener(android.widget.SeekBar.OnSeekBarChangeListener)
	 */
	public void setOnSeekBarChangeListener(
			OnSeekBarChangeListener listener) {
		this.mOnChangeListener = listener;
	}

	/**
	 * Sets the value from code and notifies the listener with fromUser true only when it differs
	 * from the last value reported.
	 */
	public synchronized void setProgressAndThumb(int progress) {
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (progress != this.mLastProgress) {
			this.mLastProgress = progress;
			if (this.mOnChangeListener != null)
				this.mOnChangeListener.onProgressChanged(this, progress, true);
		}
	}

}
