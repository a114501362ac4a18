/*
 * Draws a progress ring sized to the smaller side of the view, with a grey full track, a blue arc
 * for the progress and the percent text centred inside. setProgress stores the value and
 * invalidates the view, so each change is redrawn on the next frame.
 */
package com.js.wifilight.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The manual power gauge: a ring whose arc shows the progress (0..100) and the percent in its middle.
 */
public class CircleProgressView extends View {
	private int progress = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 10;
		// The stroke is centred on the radius, so half of it lies outside; for a 200x100 view,
		// size is 100, stroke 10 and radius 45, and the outer edge reaches exactly 50 from the
		// centre.
		float radius = (size - stroke) / 2;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, mPaint);
		// The arc starts at the top and runs clockwise.
		mPaint.setColor(0xFF1E88E5);
		// The sweep is progress/100 of a full turn; for example, 25 gives 90 degrees, from the top
		// round to the right side.
		canvas.drawArc(oval, -90, progress * 360 / 100f, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(size / 5);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// until the glyphs' vertical middle sits on cy.
		canvas.drawText(progress + "%", cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}
}
