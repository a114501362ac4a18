/*
 * Draws and drives a vertical seek bar: a thin rounded track centered in the view, a wider fill
 * that rises from the bottom in proportion to progress, and a round thumb on the fill's top edge.
 * Measuring and size changes give the base SeekBar swapped width and height. During a drag, the
 * progress is computed from the touch height and reported to a listener that only this class
 * holds. setProgressAndThumb sets the value from code under the same reporting rule, and it shares
 * mLastProgress with the drag path.
 */
package com.js.wifilight.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.js.wifilight.R;

public class SimpleVerticalSeekBar extends SeekBar {
	private int height;
	private int width;
	/**
	 * Kept only here and never handed to SeekBar, so its callbacks come only from onTouchEvent and
	 * setProgressAndThumb.
	 */
	private OnSeekBarChangeListener mOnChangeListener;
	/**
	 * Last value reported to the listener; a new value is reported only when it differs from this
	 * one.
	 */
	private int mLastProgress = 0;
	private int BORDER_STROCK = 3;
	private int PROGRESS_STROCK = 5;
	private int myThumb;
	private int myColor = Color.parseColor("#dcdcdc");
	private Bitmap thumb;
	/**
	 * thumbRadius stays 0 until the first onDraw sets it to 40, and onTouchEvent divides by the
	 * height less this radius.
	 */
	private int thumbHeight, thumbRadius;

	public SimpleVerticalSeekBar(Context context) {
		super(context);
	}

	public SimpleVerticalSeekBar(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.VerticalSeekBar);
		myColor = a.getColor(R.styleable.VerticalSeekBar_barColor, myColor);
		// thumbType picks the thumb image, and values 0 and 1 load the same drawable.
		myThumb = a.getInt(R.styleable.VerticalSeekBar_thumbType, 0);
		switch (myThumb) {
		case 0:
			thumb = BitmapFactory.decodeResource(res, R.drawable.thumb_uv);
			break;
		case 1:
			thumb = BitmapFactory.decodeResource(res, R.drawable.thumb_uv);
			break;
		case 2:
			thumb = BitmapFactory.decodeResource(res, R.drawable.thumb_db);
			break;
		case 3:
			thumb = BitmapFactory.decodeResource(res, R.drawable.thumb_b);
			break;
		case 4:
			thumb = BitmapFactory.decodeResource(res, R.drawable.thumb_g);
			break;
		case 5:
			thumb = BitmapFactory.decodeResource(res, R.drawable.thumb_dr);
			break;
		case 6:
			thumb = BitmapFactory.decodeResource(res, R.drawable.thumb_cw);
			break;
		default:
			break;
		}
		thumbHeight = thumb.getHeight();
		a.recycle();
	}

	public SimpleVerticalSeekBar(Context context,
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

		// The track is twice PROGRESS_STROCK (10 px) wide, centered, and runs the full height; on
		// a 60 px wide view it spans x 25 to 35.
		int left = (getWidth() - PROGRESS_STROCK * 2) / 2;
		int top = 0;
		rect.set(left, top,
				left + PROGRESS_STROCK * 2, top
						+ viewHeight);
		paint.setColor(myColor);
		canvas.drawRoundRect(rect, PROGRESS_STROCK * 2,
				PROGRESS_STROCK * 2, paint);
		
		// Fill height is progress out of the maximum. For example, progress 50 of 100 on a 400 px
		// view fills 200 px up from the bottom.
		int fillHeight = (int) (progress * viewHeight / (float) getMax());
		// The fill is 20 px wide, centered the same way, and runs from top down to the bottom
		// edge.
		left = (getWidth() - PROGRESS_STROCK * 4) / 2;
		top = viewHeight - fillHeight;
		rect.set(left, top,
				left + PROGRESS_STROCK * 4, fillHeight
						+ top);
		paint.setColor(myColor);
		canvas.drawRoundRect(rect, PROGRESS_STROCK * 4,
				PROGRESS_STROCK * 4, paint);
		
		// left was (width - 20) / 2, so adding 10 puts the thumb's center on the view's horizontal
		// center.
		left += PROGRESS_STROCK * 2;
		thumbRadius = 40;
		// keep the thumb circle fully inside the view
		if (top > viewHeight - thumbRadius) {
			top = viewHeight - thumbRadius;
		} else if (top < thumbRadius) {
			top = thumbRadius;
		}
		// There are three layers: a grey disc of radius 40, a white disc of 39 that leaves a 1 px
		// grey ring, and a colored center of radius 20; on a 400 px view, progress 0 puts it at y
		// 360.
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#dcdcdc"));
		canvas.drawCircle(left,top,thumbRadius,paint);
		paint.setColor(Color.parseColor("#ffffff"));
		canvas.drawCircle(left,top,thumbRadius-1,paint);
		paint.setAntiAlias(true);
		paint.setColor(myColor);
		canvas.drawCircle(left,top,PROGRESS_STROCK * 4,paint);
		
		return;
	}

	/**
	 * @see android.widget.AbsSeekBar#onMeasure(int, int)
	 */
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with the specs swapped and then swaps the result back, so the final width
		// follows the width spec and the height follows the height spec.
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
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// the value shown, whether a drag or the screen's own setProgress put it there
			this.mLastProgress = getProgress();
			// The base class sees the move first, and the progress set below replaces any value it
			// chose.
			super.onTouchEvent(event);
			int progress;
			// Touch y is scaled over the height less thumbRadius and inverted so that the top is
			// the maximum; with max 100, height 440 and radius 40, y 100 gives 25 and so progress
			// 75, and y past 400 goes negative and is clamped to 0.
			progress = (int) (getMax() * event.getY()
					/ (getHeight() - thumbRadius));
			progress = getMax() - progress;
			if (progress < 0)
				progress = 0;
			if (progress > getMax())
				progress = getMax();
			setProgress(progress);
			// The listener fires only when the value differs from the one shown before this move,
			// and always with fromUser true.
			if (progress != this.mLastProgress) {
				this.mLastProgress = progress;
				if (this.mOnChangeListener != null)
					this.mOnChangeListener.onProgressChanged(this, progress, true);
			}
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			setPressed(true);
			setSelected(true);
			break;
		// Down and up only start or stop tracking and the pressed state; only ACTION_MOVE changes
		// the value.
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

		// Unlike ACTION_UP, a cancel also reaches the base class before tracking stops.
		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(event);
			if (this.mOnChangeListener != null)
				this.mOnChangeListener.onStopTrackingTouch(this);
			setPressed(false);
			setSelected(false);
			break;
		}

		// Returns true for every event while enabled, so the view keeps getting the rest of the
		// gesture.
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
	 * Sets the value from code; it updates mLastProgress and calls the listener with fromUser true
	 * only on a change, so a later drag to the same value is not reported again.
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
