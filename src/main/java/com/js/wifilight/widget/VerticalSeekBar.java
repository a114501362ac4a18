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

/**
 * Vertical bar without a thumb. Touch never changes progress here; the value changes only through
 * setProgressAndThumb or setProgress.
 */
public class VerticalSeekBar extends SeekBar {
	private int height;
	private int width;
	private OnSeekBarChangeListener mOnChangeListener;
	private int mLastProgress = 0;
	private int BORDER_STROCK = 3;
	private int PROGRESS_STROCK = 5;
	private int myColor = Color.parseColor("#dcdcdc");

	public VerticalSeekBar(Context paramContext) {
		super(paramContext);
	}

	public VerticalSeekBar(Context paramContext,
			AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		TypedArray a = paramContext.obtainStyledAttributes(paramAttributeSet,
				R.styleable.VerticalSeekBar);
		myColor = a.getColor(0, myColor);
		a.recycle();
	}

	public VerticalSeekBar(Context paramContext,
			AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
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
		RectF localRectF = new RectF();
		Paint paint = new Paint();
		int localWidth = getWidth();
		int localHeight = getHeight();
		super.onDraw(canvas);
		int progress = getProgress();
		int secondProgress = getSecondaryProgress();

		// The track sits at fixed x 20 to 30 px, whatever the view width.
		int localLeft = Math.round(20.0F);
		int localRight = Math.round(30.0F);
		localRectF.set(localLeft, Math.round(0), localRight,
				Math.round(localHeight + 0));
		paint.setColor(Color.parseColor("#dcdcdc"));
		canvas.drawRoundRect(localRectF, 10, 10, paint);

		// Progress out of the maximum. For example, progress 25 of 100 on 400 px fills 100 px from
		// the bottom, with corner radius 20.
		int progressInDP = (int) (progress * localHeight / (float) getMax());
		int localTop = localHeight - progressInDP;
		localRectF.set(localLeft, localTop, localRight,
				localTop + progressInDP);
		paint.setColor(myColor);
		canvas.drawRoundRect(localRectF, localLeft, localLeft, paint);

		// Secondary progress is drawn 20 px wide, x 15 to 35, over the primary fill in the same
		// color.
		int secondProgressInDP = (int) (secondProgress * localHeight / (float) getMax());
		int secondLocalTop = localHeight - secondProgressInDP;
		localRectF.set(15, secondLocalTop, 35, secondLocalTop
				+ secondProgressInDP);
		paint.setColor(myColor);
		canvas.drawRoundRect(localRectF, localLeft, localLeft, paint);
		
		return;
	}

	/**
	 * @see android.widget.AbsSeekBar#onMeasure(int, int)
	 */
	protected synchronized void onMeasure(int paramInt1, int paramInt2) {
		// Measures with the specs swapped, then swaps the result back, so the base horizontal bar
		// runs along the view's height.
		super.onMeasure(paramInt2, paramInt1);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		this.width = (-1 + getMeasuredWidth());
		this.height = (-1 + getMeasuredHeight());
	}

	protected void onSizeChanged(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		// Sizes reach the base class swapped, matching the swapped measurement.
		super.onSizeChanged(paramInt2, paramInt1, paramInt4, paramInt3);
	}

	/**
	 * @see android.widget.AbsSeekBar#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent paramMotionEvent) {
		if (!isEnabled())
			return false;
		// Down and up only report tracking and pressed state and are not passed to the base class.
		// Every event is consumed while enabled.
		switch (paramMotionEvent.getAction()) {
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

		case MotionEvent.ACTION_CANCEL:
			super.onTouchEvent(paramMotionEvent);
			if (this.mOnChangeListener != null)
				this.mOnChangeListener.onStopTrackingTouch(this);
			setPressed(false);
			setSelected(false);
			break;
		}

		return true;
	}

	/**
	 * @see android.widget.ProgressBar#setMax(int)
	 */
	public synchronized void setMaximum(int paramInt) {
		setMax(paramInt);
	}

	/**
	 * @see android.widget.SeekBar#setOnSeekBarChangeListener(android.widget.SeekBar.OnSeekBarChangeListener)
	 */
	public void setOnSeekBarChangeListener(
			OnSeekBarChangeListener paramOnSeekBarChangeListener) {
		// The listener is kept here, so the base class never calls it.
		this.mOnChangeListener = paramOnSeekBarChangeListener;
	}

	/**
	 * Notifies with fromUser true, and only when the value differs from the last one reported.
	 */
	public synchronized void setProgressAndThumb(int paramInt) {
		setProgress(paramInt);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (paramInt != this.mLastProgress) {
			this.mLastProgress = paramInt;
			if (this.mOnChangeListener != null)
				this.mOnChangeListener.onProgressChanged(this, paramInt, true);
		}
	}

}
