/*
 * Draws a 24-hour lighting timeline with hour labels across the top, pink ramp bands at an
 * effect's start and end, and one coloured intensity line per light channel joining schedule
 * points built from an Effect. initView or updateView stores the Effect, rebuilds four schedules
 * from its start, end and ramp hours, and invalidates. onDraw then lays out the labels, records
 * the bottom-left and bottom-right baseline points, and hands off to drawCurve, which reads those
 * points. startPreview sweeps an x position across the timeline through a Handler tick once a
 * second. Each tick interpolates channel values between the marks around that x and sends the
 * result with Protocol.sendMsgToDevice. Times are minutes of the day, 0 to 1439, mapped linearly
 * onto totalWidth pixels.
 */
package com.js.wifilight.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.net.Protocol;

import java.util.ArrayList;

public class RampTimeView extends View{
	private static final int MOVE_GAP = 1;//每次移动1个px
	private static final String TAG = "WIFI";
	private int width;
	private int height;
	private int oldHeight;
	private int oldWidth;
	
	/**
	 * Static, so every instance shares the box size last measured by initBoxWidth.
	 */
	private static  int boxWidth = 0;
	private static  int boxHeight = 0;
	private int fontHeight = 0;
	private int shadeHeight = 0;
	private int shadeWidth = 0;
	private int totalWidth = 0;
	private int bottomHeight = 80;
	
	private int paddingLeft = 0;
	private int paddingRight = 0;

	/**
	 * Seven labels four hours apart, with 12AM at both ends, so the layout in onDraw spreads them
	 * over six gaps.
	 */
	private String[] timelines = new String[]{"12AM", "4AM", "8AM", "12PM", "4PM", "8PM", "12AM"};

	/**
	 * Left edge of the moving marker; the marker's centre used for time conversion is
	 * timelineStartX + shadeWidth/2.
	 */
	private int timelineStartX = 0;
	private ArrayList<Schedule> schedules = null;
	/**
	 * Pixel centres of the marks, filled by startPreview, moveMarkPoint and updateMarkPoint and
	 * read by the preview sweep and judgeWhichMarkPoint.
	 */
	private int[] markPointX = new int[Constants.MAX_SCHEDULES_NUM];
	private int[] markTime = new int[Constants.MAX_SCHEDULES_NUM];
	/**
	 * Stays -1 until updateEffect sets it to 0; onDraw draws the ramp bands only once it is
	 * non-negative.
	 */
	private int currMarkIndex = -1;
	private int prevMarkIndex = -1;
	/**
	 * Fixed at 4, matching the four schedules updateEffect always builds; drawCurve and the
	 * preview index schedules up to this count.
	 */
	private int totalMarkPoints = 4;
	private boolean isPreviewMode = false;
	/**
	 * Pixels the preview marker advances per Handler tick.
	 */
	private int previewStep;
	private Paint mPaint = new Paint();
	private Bitmap timeMark;
	private Bitmap timeHit;
	private Context context;
	/**
	 * Assigned 40 in onDraw, so convertProgressToY gives correct heights only after the first
	 * draw.
	 */
	private int topLineStartY;
	
	private WifiLightApplication app;
	/**
	 * Left and right ends of the baseline, which is the 0% level; onDraw sets them and drawCurve
	 * starts and ends its lines there.
	 */
	private Point mStartPoint = new Point();
	private Point mEndPoint = new Point();
	
	/**
	 * Channel count read from the application; drawCurve draws channels 1 up to this count.
	 */
	private int totalLights;
	private static final int PREVIEW_MSG = 1;
	
	public RampTimeView(Context context) {
		super(context);
		this.context = context;
		initBoxWidth();
	}
	
	public RampTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initBoxWidth();
	}
	
	public RampTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initBoxWidth();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}
	
	/**
	 * Sizes a time box by measuring "24:59" at text size 20 and adding 6 px. The ramp shade starts
	 * at that width, and half the box becomes the side padding, so a box centred on midnight or on
	 * 24h still fits inside the view. boxHeight adds 10 px to the font's top-to-bottom height.
	 */
	private void initBoxWidth(){
		mPaint.setTextSize(20);
		 
		 String timeStamp = String.format("%02d:%02d", new Object[]{24,59});
		 mPaint.setTypeface(Typeface.DEFAULT);
		 boxWidth = (int) mPaint.measureText(timeStamp, 0, timeStamp.length()) + 6;
		 shadeWidth = boxWidth;
		 
		 Paint.FontMetrics fm = mPaint.getFontMetrics();
			 
		 fontHeight = (int) (fm.bottom - fm.top);
		 
		 boxHeight = fontHeight + 10;
		 paddingLeft = boxWidth/2;
		 paddingRight = boxWidth/2;
	}
	
	/**
	 * Converts ramp hours to pixels at totalWidth/24 per hour, multiplying before the integer
	 * divide; for example, totalWidth 960 and a ramp of 2 give 80 px. Until initData has run,
	 * totalWidth is 0, and so is the result.
	 */
	public void updateRampWidth(int ramprate) {
		shadeWidth = ramprate * totalWidth / 24;
	}
	
	/**
	 * Maps minutes to a pixel offset within the timeline: totalWidth 960 and 360 minutes give 240.
	 * Callers add shadeWidth/2 themselves. Negative times, such as an end time minus its ramp
	 * before midnight, clamp to 0; there is no upper clamp.
	 */
	private int convertTimeToX(int time){
		int x = (int) (time * totalWidth /(float)(24*60));
		if (x < 0) {
			x = 0;
		}
		return x;
	}
	
	/**
	 * Inverse of convertTimeToX after subtracting paddingLeft, clamped to 0..1439 minutes. With
	 * paddingLeft 30 and totalWidth 960, x = 270 gives 240 * 1440 / 960 = 360.
	 */
	private int convertXToTime(int x){
		int time = (int) ((x-paddingLeft)*(float)(24*60)/totalWidth);
		if (time < 0) {
			time = 0;
		}
		if (time > 24*60-1) {
			time = 24*60-1;
		}
		return time;
	}
	
	/**
	 * Maps a 0..100 percentage to y, with 100 at topLineStartY + 40 and 0 at the baseline. For
	 * example, shadeHeight 200 and progress 50 give 40 + (200 - 100) + 40 = 180.
	 */
	private int convertProgressToY(int progress) {
		return topLineStartY + (shadeHeight-(int )(progress*(float)shadeHeight/100)) + 40;
	}
	
	/**
	 * The context must be an Activity, because the cast is needed to reach the application.
	 * totalWidth is rebuilt from the measured width on every measure pass, so any later resize
	 * updates the time-to-pixel scale.
	 */
	private void initData(){ 
		app = (WifiLightApplication) ((Activity)context).getApplication();
		totalLights = app.getTotalLights();
		
		timeMark = BitmapFactory.decodeResource(getResources(), R.drawable.time_mark);
		timeHit = BitmapFactory.decodeResource(getResources(), R.drawable.time_hit);
		totalWidth = getMeasuredWidth() - paddingLeft - paddingRight;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
		width = w;
		height = h;
		oldWidth = oldw;
		oldHeight = oldh;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		
		// Runs after the measured size is set, because initData reads getMeasuredWidth for
		// totalWidth.
		initData();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text;
		int startX = 0;
		RectF rect =new RectF();
		
		// Plot height after a 40 px label strip at the top and a 40 px margin. A 300 px view gives
		// 220, which also places the baseline computed below at exactly getHeight().
		shadeHeight = getHeight()-40-40;
		
		//draw timeline
		mPaint.setColor(Color.parseColor("#000000"));
		mPaint.setTextSize(20);
		mPaint.setAntiAlias(true);
		int timelinesWidth = 0;
		for (int i = 0; i < timelines.length; i++) {
			timelinesWidth += (int) mPaint.measureText(timelines[i], 0, timelines[i].length());
		}
		// Spreads the width left over after the seven label widths evenly over the six gaps. For
		// example, totalWidth 960 and 300 px of text give a gap of 110.
		int gap = (totalWidth-timelinesWidth)/(timelines.length-1);
		int labelX = paddingLeft;
		for (int i = 0; i < timelines.length; i++) {
			canvas.drawText(timelines[i], labelX, 30, mPaint);
			labelX += (int) mPaint.measureText(timelines[i], 0, timelines[i].length()) + gap;
		}
		//draw the timelines
		startX = paddingLeft;
		// Fixed here before any y is derived from it; the labels above sit on baseline y = 30.
		topLineStartY = 40;
		int y = topLineStartY;
		canvas.drawLine(startX, y, startX + totalWidth, y, mPaint);
		
		// 40 + 40 + shadeHeight equals getHeight(), so the baseline runs along the bottom edge.
		y += 40 + shadeHeight;
		mStartPoint.set(startX, y);
		mEndPoint.set(startX + totalWidth, y);
	
		
		//draw the ramp areas
		if (currMarkIndex >= 0){
			// Same-day effects shift both bands by shadeWidth/2, like the curve points in
			// drawCurve. The overnight branch below draws the same two bands without that shift.
			if(effect.getEndTime() >= effect.getStartTime()){
				startX = convertTimeToX(effect.getStartTime()) + shadeWidth/2;
				// y ends up as topLineStartY - boxHeight + 40, so the band rect spans from
				// topLineStartY + 38 (just above the 100% level) down to the baseline.
				y = topLineStartY - boxHeight;
				
				// The "Ramp Nh" label is drawn only when both the start and end times are
				// non-zero; it is centred over the band just under the top line.
				if (effect.getStartTime() > 0 && effect.getEndTime() > 0) {
					text = String.format("Ramp %dh", new Object[]{effect.getRamp()});
					
					mPaint.setTextSize(20);
					mPaint.setTypeface(Typeface.DEFAULT);
				
					mPaint.setColor(Color.parseColor("#000000"));
					int rampWidth = (int) mPaint.measureText(text, 0, text.length());
					canvas.drawText(text, startX + (shadeWidth-rampWidth)/2, topLineStartY + fontHeight, mPaint);
				}
				
				y += 40;
				rect.set(startX, y+boxHeight-2, startX+shadeWidth, y+boxHeight-0+shadeHeight);
				mPaint.setColor(Color.parseColor("#f6d8e7"));
				canvas.drawRect(rect, mPaint);
			
				// The second band starts one ramp before the end time, so it closes at the end
				// time; for example, end 1080 and ramp 2 start it at 960 minutes.
				startX = convertTimeToX(effect.getEndTime()-effect.getRamp()*60) + shadeWidth/2;
				y = topLineStartY - boxHeight;
				
				if (effect.getStartTime() > 0 && effect.getEndTime() > 0) {
					text = String.format("Ramp %dh", new Object[]{effect.getRamp()});
					
					mPaint.setTextSize(20);
					mPaint.setTypeface(Typeface.DEFAULT);
				
					mPaint.setColor(Color.parseColor("#000000"));
					
					int rampWidth = (int) mPaint.measureText(text, 0, text.length());
					canvas.drawText(text, startX + (shadeWidth-rampWidth)/2, topLineStartY + fontHeight, mPaint);
				}
				
				y += 40;
				rect.set(startX, y+boxHeight-2, startX+shadeWidth, y+boxHeight-0+shadeHeight);
				mPaint.setColor(Color.parseColor("#f6d8e7"));
				canvas.drawRect(rect, mPaint);
			}else{		
				startX = convertTimeToX(effect.getStartTime());
				y = topLineStartY - boxHeight;
				
				if (effect.getStartTime() > 0 && effect.getEndTime() > 0) {
					text = String.format("Ramp %dh", new Object[]{effect.getRamp()});
					
					mPaint.setTextSize(20);
					mPaint.setTypeface(Typeface.DEFAULT);
				
					mPaint.setColor(Color.parseColor("#000000"));
				
					int rampWidth = (int) mPaint.measureText(text, 0, text.length());
					canvas.drawText(text, startX + (shadeWidth-rampWidth)/2, topLineStartY + fontHeight, mPaint);
				}
				
				y += 40;
				rect.set(startX, y+boxHeight-2, startX+shadeWidth, y+boxHeight-0+shadeHeight);
				mPaint.setColor(Color.parseColor("#f6d8e7"));
				canvas.drawRect(rect, mPaint);
			
				startX = convertTimeToX(effect.getEndTime()-effect.getRamp()*60);
				y = topLineStartY - boxHeight;
				
				if (effect.getStartTime() > 0 && effect.getEndTime() > 0) {
					text = String.format("Ramp %dh", new Object[]{effect.getRamp()});
					
					mPaint.setTextSize(20);
					mPaint.setTypeface(Typeface.DEFAULT);
				
					mPaint.setColor(Color.parseColor("#000000"));
				
					int rampWidth = (int) mPaint.measureText(text, 0, text.length());
					canvas.drawText(text, startX + (shadeWidth-rampWidth)/2, topLineStartY + fontHeight, mPaint);
				}
			
				y += 40;
				rect.set(startX, y+boxHeight-2, startX+shadeWidth, y+boxHeight-0+shadeHeight);
				mPaint.setColor(Color.parseColor("#f6d8e7"));
				canvas.drawRect(rect, mPaint);
			}
		}
		
		drawCurve(canvas, mPaint);
	}
	
	/**
	 * Draws three stages for each channel: a lead-in from the left edge to the first schedule,
	 * segments between consecutive schedules, and a tail from the last schedule to the right edge.
	 * Channel j from 1 to 6 picks UV, DB, B, G, DR and CW, each with its own colour. It returns
	 * without drawing when there are no schedules or no effect.
	 */
	private void drawCurve(Canvas canvas, Paint paint) {
		int startX = mStartPoint.x;
		int startY = mStartPoint.y;
		int endX, endY;
		int time;
		
		if (schedules == null || schedules.size() == 0) {
			return;
		}
		
		if (effect == null) {
			return;
		}
		
		// Same-day layout: the schedules run 0%, full, full, 0%, and every point is shifted by
		// shadeWidth/2.
		if (effect.getEndTime() > effect.getStartTime()) {
			Schedule schedule = schedules.get(0);
			time = convertTimeToX(schedule.getTime());
			
			//draw the first line
			endX = time + shadeWidth/2;
			endY = 0;
			
			// The lead-in runs from the baseline at the left edge to each channel's level at the
			// first schedule.
			for (int i = 1; i < totalLights+1; i++) {
				
				if(i == 0) {
					paint.setColor(Color.parseColor("#5f3080"));
					endY = convertProgressToY(schedule.getAll());
				}else if(i == 1) {
					paint.setColor(Color.parseColor("#5f3080"));
					endY = convertProgressToY(schedule.getUV());
				} else if(i == 2) {
					paint.setColor(Color.parseColor("#2c3b7d"));
					endY = convertProgressToY(schedule.getDB());
				} else if(i == 3) {
					paint.setColor(Color.parseColor("#2a98d5"));
					endY = convertProgressToY(schedule.getB());
				} else if(i == 4) {
					paint.setColor(Color.parseColor("#46b14d"));
					endY = convertProgressToY(schedule.getG());
				} else if(i == 5) {
					paint.setColor(Color.parseColor("#d72a2c"));
					endY = convertProgressToY(schedule.getDR());
				} else if(i == 6) {
					paint.setColor(Color.parseColor("#c3e3f0"));
					endY = convertProgressToY(schedule.getCW());
				}
				
				canvas.drawLine(startX, startY, endX, endY, paint);
			}
			
			//draw the mark lines
			if (totalMarkPoints > 1) {
				// Joins schedule i to schedule i+1 for every channel, so the list must hold at
				// least totalMarkPoints entries in time order.
				for (int i = 0; i < totalMarkPoints - 1; i++) {
					Schedule sch1;
					Schedule sch2;
					sch1 = schedules.get(i);
					sch2 = schedules.get(i+1);
					
					
					for (int j = 1; j < totalLights+1; j++) {
						startX = convertTimeToX(sch1.getTime()) + shadeWidth/2;
						
						if(j == 0) {
							startY = convertProgressToY(sch1.getAll());
						} else if (j == 1) {
							startY = convertProgressToY(sch1.getUV());
						} else if(j ==2) {
							startY = convertProgressToY(sch1.getDB());
						} else if(j ==3) {
							startY = convertProgressToY(sch1.getB());
						} else if(j == 4) {
							startY = convertProgressToY(sch1.getG());
						} else if(j == 5) {
							startY = convertProgressToY(sch1.getDR());
						} else if(j == 6) {
							startY = convertProgressToY(sch1.getCW());
						} 
						

						
						endX = convertTimeToX(sch2.getTime()) + shadeWidth/2;

						if(j == 0) {
							paint.setColor(Color.parseColor("#5f3080"));
							endY = convertProgressToY(sch2.getAll());
						} else if (j == 1) {
							paint.setColor(Color.parseColor("#5f3080"));
							endY = convertProgressToY(sch2.getUV());
						} else if(j ==2) {
							paint.setColor(Color.parseColor("#2c3b7d"));
							endY = convertProgressToY(sch2.getDB());
						} else if(j ==3) {
							paint.setColor(Color.parseColor("#2a98d5"));
							endY = convertProgressToY(sch2.getB());
						} else if(j == 4) {
							paint.setColor(Color.parseColor("#46b14d"));
							endY = convertProgressToY(sch2.getG());
						} else if(j == 5) {
							paint.setColor(Color.parseColor("#d72a2c"));
							endY = convertProgressToY(sch2.getDR());
						} else if(j == 6) {
							paint.setColor(Color.parseColor("#c3e3f0"));
							endY = convertProgressToY(sch2.getCW());
						} 
						
						
						canvas.drawLine(startX, startY, endX, endY, paint);
					}
				}
			}
			int i = totalMarkPoints-1;
			if (i == totalMarkPoints-1) {
				startX = mStartPoint.x;
				startY = mStartPoint.y;
			}
						
			// The tail starts at the last schedule, which is the 0% end point here, and runs to
			// the right end of the baseline.
			Schedule sched = schedules.get(i);
			time = convertTimeToX(sched.getTime());
			//draw the last line
			endX = mEndPoint.x;
			endY = mEndPoint.y;
			
			startX = time + shadeWidth/2;
			
			for (int j = 1; j < totalLights+1; j++) {

				if(j == 0){
					paint.setColor(Color.parseColor("#5f3080"));
					startY = convertProgressToY(sched.getAll());
				}else if (j == 1) {
					paint.setColor(Color.parseColor("#5f3080"));
					startY = convertProgressToY(sched.getUV());
				}else if(j ==2) {
					paint.setColor(Color.parseColor("#2c3b7d"));
					startY = convertProgressToY(sched.getDB());
				} else if(j ==3) {
					paint.setColor(Color.parseColor("#2a98d5"));
					startY = convertProgressToY(sched.getB());
				} else if(j == 4) {
					paint.setColor(Color.parseColor("#46b14d"));
					startY = convertProgressToY(sched.getG());
				} else if(j == 5) {
					paint.setColor(Color.parseColor("#d72a2c"));
					startY = convertProgressToY(sched.getDR());
				} else if(j == 6) {
					paint.setColor(Color.parseColor("#c3e3f0"));
					startY = convertProgressToY(sched.getCW());
				}
				
				canvas.drawLine(startX, startY, endX, endY, paint);
			}
		} else {
			// Overnight layout (end not after start): the first schedule is already at full level,
			// so lights count as on from midnight.
			Schedule schedule = schedules.get(0);
			time = convertTimeToX(schedule.getTime());
			//draw the first line
			endY = 0;
			
			for (int j = 1; j < totalLights+1; j++) {
				
				if(j == 0) {
					paint.setColor(Color.parseColor("#5f3080"));
					endY = convertProgressToY(schedule.getAll());
				}else if(j == 1) {
					paint.setColor(Color.parseColor("#5f3080"));
					endY = convertProgressToY(schedule.getUV());
				} else if(j ==2) {
					paint.setColor(Color.parseColor("#2c3b7d"));
					endY = convertProgressToY(schedule.getDB());
				} else if(j ==3) {
					paint.setColor(Color.parseColor("#2a98d5"));
					endY = convertProgressToY(schedule.getB());
				} else if(j == 4) {
					paint.setColor(Color.parseColor("#46b14d"));
					endY = convertProgressToY(schedule.getG());
				} else if(j == 5) {
					paint.setColor(Color.parseColor("#d72a2c"));
					endY = convertProgressToY(schedule.getDR());
				} else if(j == 6) {
					paint.setColor(Color.parseColor("#c3e3f0"));
					endY = convertProgressToY(schedule.getCW());
				}
				
				Log.d(TAG, "[onDraw]"+String.format("%d,%d,%d,%d", new Object[]{startX, startY, time, endY}));
				
				// Draws a level line from the left edge to the first mark at that mark's height,
				// instead of rising from the baseline.
				canvas.drawLine(startX, endY, time, endY, paint);
			}
			
			//draw the mark lines
			if (totalMarkPoints > 1) {
				for (int i = 0; i < totalMarkPoints - 1; i++) {
					Schedule sch1;
					Schedule sch2;
					sch1 = schedules.get(i);
					sch2 = schedules.get(i+1);
					
					
					for (int j = 1; j < totalLights+1; j++) {
						startX = convertTimeToX(sch1.getTime());
						
						if(j == 0) {
							startY = convertProgressToY(sch1.getAll());
						} else if (j == 1) {
							startY = convertProgressToY(sch1.getUV());
						} else if(j ==2) {
							startY = convertProgressToY(sch1.getDB());
						} else if(j ==3) {
							startY = convertProgressToY(sch1.getB());
						} else if(j == 4) {
							startY = convertProgressToY(sch1.getG());
						} else if(j == 5) {
							startY = convertProgressToY(sch1.getDR());
						} else if(j == 6) {
							startY = convertProgressToY(sch1.getCW());
						} 
						

						
						endX = convertTimeToX(sch2.getTime());
						
						if(j == 0) {
							paint.setColor(Color.parseColor("#5f3080"));
							endY = convertProgressToY(sch2.getAll());
						}else if(j == 1) {
							paint.setColor(Color.parseColor("#5f3080"));
							endY = convertProgressToY(sch2.getUV());
						} else if(j ==2) {
							paint.setColor(Color.parseColor("#2c3b7d"));
							endY = convertProgressToY(sch2.getDB());
						} else if(j ==3) {
							paint.setColor(Color.parseColor("#2a98d5"));
							endY = convertProgressToY(sch2.getB());
						} else if(j == 4) {
							paint.setColor(Color.parseColor("#46b14d"));
							endY = convertProgressToY(sch2.getG());
						} else if(j == 5) {
							paint.setColor(Color.parseColor("#d72a2c"));
							endY = convertProgressToY(sch2.getDR());
						} else if(j == 6) {
							paint.setColor(Color.parseColor("#c3e3f0"));
							endY = convertProgressToY(sch2.getCW());
						} 
						
						canvas.drawLine(startX, startY, endX, endY, paint);
					}
				}
			}
			int i = totalMarkPoints-1;
			if (i == totalMarkPoints-1) {
				startX = mStartPoint.x;
				startY = mStartPoint.y;
			}
						
			// The last overnight schedule is start plus ramp at full level, so the tail stays
			// level to the right edge, carrying the lights on through midnight.
			Schedule sched = schedules.get(i);
			time = convertTimeToX(sched.getTime());
			//draw the last line
			endX = mEndPoint.x;
			endY = mEndPoint.y;
			
			startX = time;
			
			for (int j = 1; j < totalLights+1; j++) {

				if(j == 0){
					paint.setColor(Color.parseColor("#5f3080"));
					startY = convertProgressToY(sched.getAll());
				}else if (j == 1) {
					paint.setColor(Color.parseColor("#5f3080"));
					startY = convertProgressToY(sched.getUV());
				}else if(j ==2) {
					paint.setColor(Color.parseColor("#2c3b7d"));
					startY = convertProgressToY(sched.getDB());
				} else if(j ==3) {
					paint.setColor(Color.parseColor("#2a98d5"));
					startY = convertProgressToY(sched.getB());
				} else if(j == 4) {
					paint.setColor(Color.parseColor("#46b14d"));
					startY = convertProgressToY(sched.getG());
				} else if(j == 5) {
					paint.setColor(Color.parseColor("#d72a2c"));
					startY = convertProgressToY(sched.getDR());
				} else if(j == 6) {
					paint.setColor(Color.parseColor("#c3e3f0"));
					startY = convertProgressToY(sched.getCW());
				}
				
				// horizontal line at the level of the last mark point
				canvas.drawLine(startX, startY, endX, startY, paint);
			}
		}
		
	}
	
	/**
	 * Ignores its argument; it only advances the current mark index and redraws.
	 */
	public void updateSchedule(Schedule sch){
		currMarkIndex++;
		invalidate();
	}
	
	/**
	 * Rebuilds four schedules ordered by time of day and resets currMarkIndex to 0, which enables
	 * ramp drawing; effect must be non-null. Same-day example: start 480, end 1080, ramp 2 give
	 * 480 (0%), 600 (full), 960 (full), 1080 (0%). Overnight example: start 1200, end 360, ramp 1
	 * give 300 (full), 360 (0%), 1200 (0%), 1260 (full). Equal start and end times take the
	 * overnight branch.
	 */
	private void updateEffect() {
		currMarkIndex = 0;
		if (schedules != null) {
			schedules.clear();
			schedules = null;
		}
		
		if (schedules == null) {
			schedules = new ArrayList<Schedule>();
			
			if (effect.getEndTime() > effect.getStartTime()) {
				Schedule sch = new Schedule();
				sch.setTime(effect.getStartTime());
				sch.setUV(0);
				sch.setDB(0);
				sch.setB(0);
				sch.setG(0);
				sch.setDR(0);
				sch.setCW(0);
				schedules.add(sch);
					
				sch = new Schedule();
				sch.setTime(effect.getStartTime() + effect.getRamp()*60);
				sch.setUV(effect.getUV());
				sch.setDB(effect.getDB());
				sch.setB(effect.getB());
				sch.setG(effect.getG());
				sch.setDR(effect.getDR());
				sch.setCW(effect.getCW());
				schedules.add(sch);
					
				sch = new Schedule();
				sch.setTime(effect.getEndTime() - effect.getRamp() * 60);
				sch.setUV(effect.getUV());
				sch.setDB(effect.getDB());
				sch.setB(effect.getB());
				sch.setG(effect.getG());
				sch.setDR(effect.getDR());
				sch.setCW(effect.getCW());
				schedules.add(sch);
					
				sch = new Schedule();
				sch.setTime(effect.getEndTime());
				sch.setUV(0);
				sch.setDB(0);
				sch.setB(0);
				sch.setG(0);
				sch.setDR(0);
				sch.setCW(0);
				schedules.add(sch);
				
			} else {
				Schedule sch = new Schedule();
				sch.setTime(effect.getEndTime() - effect.getRamp() * 60);
			    sch.setUV(effect.getUV());
				sch.setDB(effect.getDB());
				sch.setB(effect.getB());
				sch.setG(effect.getG());
				sch.setDR(effect.getDR());
				sch.setCW(effect.getCW());
				schedules.add(sch);
							
				sch = new Schedule();
				sch.setTime(effect.getEndTime());
				sch.setUV(0);
				sch.setDB(0);
				sch.setB(0);
				sch.setG(0);
				sch.setDR(0);
				sch.setCW(0);
				schedules.add(sch);
					
				sch = new Schedule();
				sch.setTime(effect.getStartTime());
				sch.setUV(0);
				sch.setDB(0);
				sch.setB(0);
				sch.setG(0);
				sch.setDR(0);
				sch.setCW(0);
				schedules.add(sch);
					
				sch = new Schedule();
				sch.setTime(effect.getStartTime() + effect.getRamp() * 60);
				sch.setUV(effect.getUV());
				sch.setDB(effect.getDB());
				sch.setB(effect.getB());
				sch.setG(effect.getG());
				sch.setDR(effect.getDR());
				sch.setCW(effect.getCW());
				schedules.add(sch);
			}
		}
	}
	
	private Effect effect;
	public void initView(Effect effect){
		this.effect  = effect;
	
		updateEffect();
		invalidate();
	}
	
	/**
	 * Behaves exactly like initView: stores the effect, rebuilds the schedules and redraws.
	 */
	public void updateView(Effect effect) {
		this.effect  = effect;
		
		updateEffect();
		invalidate();
	}
	
	public int getCurrMarkIndex(){
		return currMarkIndex;
	}
	
	public int getTotalMarkPoints(){
		return totalMarkPoints;
	}

	public void addMarkPoint(int[] value) {
	}
	
	public void deleteMarkPoint() {
	}
	
	/**
	 * Nudges the marker 1 px, clamped so its box stays between the paddings. It then converts the
	 * marker's centre to minutes and stores that time, with the given values, in the current
	 * schedule. This needs schedules to be built and currMarkIndex to be a valid index.
	 */
	public void moveMarkPoint(boolean isRight, int[] value){
		if (isRight) {
			timelineStartX = timelineStartX + MOVE_GAP;
			
			if (timelineStartX > getWidth()-paddingRight - boxWidth) {
				timelineStartX = getWidth()-paddingRight - boxWidth;
			}
		} else {
			timelineStartX = timelineStartX - MOVE_GAP;
			
			if (timelineStartX < paddingLeft) {
				timelineStartX = paddingLeft;
			}
		}
		
		markPointX[currMarkIndex] = timelineStartX + shadeWidth/2;
		schedules.get(currMarkIndex).set(convertXToTime(markPointX[currMarkIndex]), value);
		invalidate();
	}

	/**
	 * Moves the current mark to x and keeps its channel values, changing only its time. It does
	 * not invalidate, so the caller must trigger the redraw.
	 */
	public void updateMarkPoint(int x) {
		if (schedules != null && schedules.size() > 0 && currMarkIndex < schedules.size()) {
			Schedule sch = schedules.get(currMarkIndex);
			int[] value = sch.get();
			markPointX[currMarkIndex] = x;
			sch.set(convertXToTime(markPointX[currMarkIndex]), value);
		}
	}
	
	public void setMarkIndex(int index){
	}
	
	public int getMarkIndex(){
		return currMarkIndex;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		return true;
	}
	
	/**
	 * Returns the first mark whose centre lies within 80 px of the marker's centre, using a
	 * half-open range; otherwise it returns -1. For example, with a mark at 300, centres from 220
	 * to 379 hit it.
	 */
	private int judgeWhichMarkPoint(int x) {
		int range = 80;
		int centerX = x + shadeWidth/2;
		
		for (int i = 0; i < totalMarkPoints; i++) {
			if (centerX >= (markPointX[i]-range) && centerX < (markPointX[i]+range)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Restarts the sweep from x = 0 and remembers the current mark so the handler can restore it.
	 * The marks' centres are taken from their schedule times, as the sweep compares x with them.
	 */
	public boolean startPreview() {
		if (totalMarkPoints > 0) {
			for (int i = 0; i < totalMarkPoints; i++) {
				markPointX[i] = convertTimeToX(schedules.get(i).getTime()) + shadeWidth/2;
			}
			timelineStartX = 0;
			previewStep = 1;
			prevMarkIndex = currMarkIndex;
			isPreviewMode = true;
			
			// The first tick runs as soon as the looper gets to it; each later tick is posted 1000
			// ms after the one before. This uses schedules, so initView must have run first.
			mHandler.sendEmptyMessage(PREVIEW_MSG);
		} else {
			isPreviewMode = false;
		}
		return isPreviewMode;
	}
	
	public void stopPreview(){
		isPreviewMode = false;
		// Clears any pending tick, so no further values are sent to the device.
		mHandler.removeMessages(PREVIEW_MSG);
	}
	
	public boolean isPreviewMode(){
		return isPreviewMode;
	}
	
	/**
	 * Runs on the looper of the thread that creates the view. At one pixel per second, a 960 px
	 * timeline takes about 16 minutes to sweep. Once past the right edge, the sweep stops,
	 * restores the remembered mark and puts the marker back at that mark's time. It is also passed
	 * to Protocol.sendMsgToDevice; messages with any other what value fall to the default case and
	 * are ignored.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case PREVIEW_MSG:
				timelineStartX = timelineStartX + previewStep;
				if (timelineStartX > paddingLeft+totalWidth) {
					stopPreview();
					currMarkIndex = prevMarkIndex;
					
					Schedule schedule = schedules.get(currMarkIndex);
					timelineStartX = convertTimeToX(schedule.getTime());
					invalidate();
				} else {
					previewUpdate(timelineStartX+shadeWidth/2);
					invalidate();
					sendEmptyMessageDelayed(PREVIEW_MSG, 1000);
				}
				break;
				
			default:
				break;
			}
		};
	};
	
	/**
	 * Finds the first mark at or right of x and interpolates between it and the mark before it. It
	 * then sends the result as "[LP,0,{0,v1,...,v6}]". markPointX entries are set by startPreview,
	 * moveMarkPoint or updateMarkPoint.
	 */
	private void previewUpdate(int x) {
		int time = convertXToTime(x);
		int index = -1;
		boolean isGreate = false;
		
		for (int i = 0; i < totalMarkPoints; i++) {
			if (x <= markPointX[i]) {
				index = i;
				isGreate = true;
				break;
			}
		}
		// Past the last mark, index becomes one beyond the list, which makes the code below
		// interpolate from the last mark to the right edge.
		if (x > markPointX[totalMarkPoints-1]) {
			index = totalMarkPoints;
			isGreate = true;
		}
		
		if (isGreate) {
			
			Schedule schedule1 = null;
			Schedule schedule2 = null;
			// Before the first mark, a fresh Schedule with only its time set stands for the left
			// edge. With shadeWidth/2 equal to paddingLeft, that time is 0.
			if (index == 0) {
				schedule1 = new Schedule();
				schedule1.setTime(convertXToTime(shadeWidth/2));
				schedule2 = schedules.get(index);
			} else if (index == totalMarkPoints) {
				schedule1 = schedules.get(totalMarkPoints-1);
				schedule2 = new Schedule();
				// The right-edge time clamps to 1439 in convertXToTime.
				schedule2.setTime(convertXToTime(shadeWidth/2+totalWidth));
			} else {
				schedule1 = schedules.get(index-1);
				schedule2 = schedules.get(index);
			}
			
			// Returns six values in the order UV, DB, B, G, DR, CW. Values 10 to 60 produce
			// "[LP,0,{0,10,20,30,40,50,60}]".
			int[] intensitySlopes = calculateProgress(schedule1, schedule2, time);
			StringBuffer buffer = new StringBuffer();
			
			buffer.append("[");
			buffer.append("LP,");
			buffer.append("0,");
			buffer.append("{");
			buffer.append("0");
			buffer.append(",");
			for (int i = 0; i < intensitySlopes.length; i++) {
				buffer.append(intensitySlopes[i]);
				if (i < intensitySlopes.length-1) {
					buffer.append(",");
				}
			}
			buffer.append("}");
			
			buffer.append("]");
			
			Protocol.sendMsgToDevice(buffer.toString(), mHandler);
		}
	}

	/**
	 * Linearly interpolates each channel between the two schedules at the given minute. Rising
	 * channels count forward from schedule1. Falling or flat channels count back from schedule2,
	 * which gives the same straight line. For example, a value going from 80 at 600 to 20 at 660
	 * gives, at 630, 20 + 60 * 30 / 60 = 50. The float result is truncated by the int cast, and
	 * time is not clamped to the span.
	 */
	private int[] calculateProgress(Schedule schedule1, Schedule schedule2,
			int time) {
		int[] intensities = new int[6];
		
		float timeSpan = schedule2.getTime() - schedule1.getTime();
		
		//UV
		float uvIntensitySpan = schedule2.getUV() - schedule1.getUV();
		float uvTime = 0;
		float uvTimeSpan = 0;
		float uvIntensity = 0;
		if (uvIntensitySpan > 0) {
			uvIntensity = schedule1.getUV();
			uvTime = time - schedule1.getTime();
			uvTimeSpan = timeSpan;
			intensities[0] = (int) (uvIntensity + uvIntensitySpan * (uvTime)/uvTimeSpan);
		} else {
			uvIntensity = schedule2.getUV() ;
			uvTime = timeSpan - (time - schedule1.getTime());
			uvIntensitySpan = -uvIntensitySpan;
			uvTimeSpan = timeSpan;
			intensities[0] = (int) (uvIntensity + uvIntensitySpan * (uvTime)/uvTimeSpan);
		}
		
		//DB
		float dbIntensitySpan = schedule2.getDB() - schedule1.getDB();
		float dbTime = 0;
		float dbTimeSpan = 0;
		float dbIntensity = 0;
		if (dbIntensitySpan > 0) {
			dbIntensity = schedule1.getDB();
			dbTime = time - schedule1.getTime();
			dbTimeSpan = timeSpan;
			intensities[1] = (int) (dbIntensity + dbIntensitySpan * (dbTime)/dbTimeSpan);
		} else {
			dbIntensity = schedule2.getDB() ;
			dbTime = timeSpan - (time - schedule1.getTime());
			dbIntensitySpan = -dbIntensitySpan;
			dbTimeSpan = timeSpan;
			intensities[1] = (int) (dbIntensity + dbIntensitySpan * (dbTime)/dbTimeSpan);
		}
		
		//B
		float bIntensitySpan = schedule2.getB() - schedule1.getB();
		float bTime = 0;
		float bTimeSpan = 0;
		float bIntensity = 0;
		if (bIntensitySpan > 0) {
			bIntensity = schedule1.getB();
			bTime = time - schedule1.getTime();
			bTimeSpan = timeSpan;
			intensities[2] = (int) (bIntensity + bIntensitySpan * (bTime)/bTimeSpan);
		} else {
			bIntensity = schedule2.getB() ;
			bTime = timeSpan - (time - schedule1.getTime());
			bIntensitySpan = -bIntensitySpan;
			bTimeSpan = timeSpan;
			intensities[2] = (int) (bIntensity + bIntensitySpan * (bTime)/bTimeSpan);
		}
		
		//G
		float gIntensitySpan = schedule2.getG() - schedule1.getG();
		float gTime = 0;
		float gTimeSpan = 0;
		float gIntensity = 0;
		if (gIntensitySpan > 0) {
			gIntensity = schedule1.getG();
			gTime = time - schedule1.getTime();
			gTimeSpan = timeSpan;
			intensities[3] = (int) (gIntensity + gIntensitySpan * (gTime)/gTimeSpan);
		} else {
			gIntensity = schedule2.getG() ;
			gTime = timeSpan - (time - schedule1.getTime());
			gIntensitySpan = -gIntensitySpan;
			gTimeSpan = timeSpan;
			intensities[3] = (int) (gIntensity + gIntensitySpan * (gTime)/gTimeSpan);
		}
		
		//DR
		float drIntensitySpan = schedule2.getDR() - schedule1.getDR();
		float drTime = 0;
		float drTimeSpan = 0;
		float drIntensity = 0;
		if (drIntensitySpan > 0) {
			drIntensity = schedule1.getDR();
			drTime = time - schedule1.getTime();
			drTimeSpan = timeSpan;
			intensities[4] = (int) (drIntensity + drIntensitySpan * (drTime)/drTimeSpan);
		} else {
			drIntensity = schedule2.getDR() ;
			drTime = timeSpan - (time - schedule1.getTime());
			drIntensitySpan = -drIntensitySpan;
			drTimeSpan = timeSpan;
			intensities[4] = (int) (drIntensity + drIntensitySpan * (drTime)/drTimeSpan);
		}
		
		//CW
		float cwIntensitySpan = schedule2.getCW() - schedule1.getCW();
		float cwTime = 0;
		float cwTimeSpan = 0;
		float cwIntensity = 0;
		if (cwIntensitySpan > 0) {
			cwIntensity = schedule1.getCW();
			cwTime = time - schedule1.getTime();
			cwTimeSpan = timeSpan;
			intensities[5] = (int) (cwIntensity + cwIntensitySpan * (cwTime)/cwTimeSpan);
		} else {
			cwIntensity = schedule2.getCW() ;
			cwTime = timeSpan - (time - schedule1.getTime());
			cwIntensitySpan = -cwIntensitySpan;
			cwTimeSpan = timeSpan;
			intensities[5] = (int) (cwIntensity + cwIntensitySpan * (cwTime)/cwTimeSpan);
		}
		return intensities;
	}
	
}
