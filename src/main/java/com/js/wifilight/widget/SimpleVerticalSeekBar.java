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

/**
 * Seek bar drawn and touched vertically, with the top meaning the maximum. The base horizontal bar
 * still works because width and height are swapped when measuring and resizing.
 */
public class SimpleVerticalSeekBar extends SeekBar {
	private int height;
	private int width;
	private OnSeekBarChangeListener mOnChangeListener;
	private int mLastProgress = 0;
	private int BORDER_STROCK = 3;
	private int PROGRESS_STROCK = 5;
	private int myThumb;
	private int myColor = Color.parseColor("#dcdcdc");
	private Bitmap thumb;
	private int thumbHeight, thumbRadius;

	public SimpleVerticalSeekBar(Context paramContext) {
		super(paramContext);
	}

	/**
	 * Only this constructor reads the VerticalSeekBar attributes. Index 0 is the color, and index
	 * 1 picks the thumb bitmap for values 0 through 6.
	 */
	public SimpleVerticalSeekBar(Context paramContext,
			AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		Resources res = getResources();
		TypedArray a = paramContext.obtainStyledAttributes(paramAttributeSet,
				R.styleable.VerticalSeekBar);
		myColor = a.getColor(0, myColor);
		myThumb = a.getInt(1, 0);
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

	public SimpleVerticalSeekBar(Context paramContext,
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
		// The base drawing runs first, so the track and thumb below paint over it.
		super.onDraw(canvas);
		int progress = getProgress();
		int secondProgress = getSecondaryProgress();

		// The track is 10 px wide and centered. For a 100 px wide view it spans x 45 to 55.
		int localLeft = (getWidth() - PROGRESS_STROCK * 2) / 2;
		int localTop = Math.round(0);
		localRectF.set(localLeft, localTop,
				localLeft + PROGRESS_STROCK * 2, localTop
						+ localHeight);
		paint.setColor(myColor);
		canvas.drawRoundRect(localRectF, PROGRESS_STROCK * 2,
				PROGRESS_STROCK * 2, paint);
		
		// Fill height is progress out of the maximum. For example, progress 50 of 100 on a 400 px
		// view fills 200 px up from the bottom.
		int progressInDP = (int) (progress * localHeight / (float) getMax());
		localLeft = (getWidth() - PROGRESS_STROCK * 4) / 2;
		localTop = localHeight - progressInDP;
		localRectF.set(localLeft, localTop,
				localLeft + PROGRESS_STROCK * 4, progressInDP
						+ localTop);
		paint.setColor(myColor);
		canvas.drawRoundRect(localRectF, PROGRESS_STROCK * 4,
				PROGRESS_STROCK * 4, paint);
		
		// Moves from the 20 px fill's left edge to its center, so the thumb sits on the track's
		// center line.
		localLeft += PROGRESS_STROCK * 2;
		thumbRadius = 40;
		// keep the thumb circle fully inside the view
		if (localTop > localHeight - thumbRadius) {
			localTop = localHeight - thumbRadius;
		} else if (localTop < thumbRadius) {
			localTop = thumbRadius;
		}
		// Draws a gray ring, then a white disc 1 px smaller, then a colored dot of radius 20.
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#dcdcdc"));
		canvas.drawCircle(localLeft,localTop,thumbRadius,paint);
		paint.setColor(Color.parseColor("#ffffff"));
		canvas.drawCircle(localLeft,localTop,thumbRadius-1,paint);
		paint.setAntiAlias(true);
		paint.setColor(myColor);
		canvas.drawCircle(localLeft,localTop,PROGRESS_STROCK * 4,paint);
		
		return;
	}

	/**
	 * @see android.widget.AbsSeekBar#onMeasure(int, int)
	 */
	protected synchronized void onMeasure(int paramInt1, int paramInt2) {
		// Measures with the specs swapped, then swaps the result back, so the base horizontal bar
		// is laid out along the view's height.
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
		switch (paramMotionEvent.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// the value shown, whether a drag or the screen's own setProgress put it there
			this.mLastProgress = getProgress();
			super.onTouchEvent(paramMotionEvent);
			int i;
			// Y maps to progress with the top as maximum. With max 100, height 440 and radius 40,
			// y 100 gives 25, so progress 75. thumbRadius stays 0 until the first draw.
			i = (int) (getMax() * paramMotionEvent.getY()
					/ (getHeight() - thumbRadius));
			i = getMax() - i;
			// A touch below the bottom or above the top is clamped into 0 to max.
			if (i < 0)
				i = 0;
			if (i > getMax())
				i = getMax();
			setProgress(i);
			// The listener fires only when the value differs from the one shown before this move,
			// and always with fromUser true.
			if (i != this.mLastProgress) {
				this.mLastProgress = i;
				if (this.mOnChangeListener != null)
					this.mOnChangeListener.onProgressChanged(this, i, true);
			}
			// Re-passes the current size through the swapped size hook after progress changes.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			setPressed(true);
			setSelected(true);
			break;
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
		// The listener is kept here and not given to the base class, so only this class's own
		// calls reach it.
		this.mOnChangeListener = paramOnSeekBarChangeListener;
	}

	/**
	 * Sets progress from code but notifies like a drag, with fromUser true, and only on change.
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
