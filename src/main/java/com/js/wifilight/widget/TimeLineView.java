/*
 * Draws a 24-hour lighting schedule: a horizontal axis with hour labels, a shaded area where each
 * light channel's level is plotted as line segments between user time marks, and a strip of mark
 * icons below it. A movable cursor box shows one time, and touch, the add/move/delete methods and
 * a Handler move it. markPointX (pixel centers) and the profile's schedule list are matched by
 * index. A time maps to x as minutes times totalWidth over 1440, offset by half a box. Broadcasts
 * tell listeners when to resync levels or that a preview has ended; preview animates the cursor
 * across the day and sends interpolated levels to the device.
 */
package com.js.wifilight.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.MotionEvent;
import android.view.View;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.net.Protocol;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 
 * 时间轴。用户添加/删除/拖动时间标签，细致控制灯的强度.<br>不创建对象,即不new此view,在相应layout.xml中加入此view，设置好相应的宽度和高度
 */
public class TimeLineView extends View {
	private static final String TAG = "WIFI";// 调试用
	/**
	 * Static, so every instance shares the box size from the latest initBoxWidth call; the cursor
	 * box, shade width and side padding all derive from it.
	 */
	private static int boxWidth = 0;
	private static int boxHeight = 0;
	/**
	 * Minutes per day; the x and time conversions scale by this, so one minute spans totalWidth /
	 * 1440 pixels.
	 */
	private static final float TOTAL_MINUTES = 1440.f;// 总共的分钟数
	private Context context;
	// 时间轴的下边部分高度
	private int bottomHeight = 80;
	// 刻度字符
	private String[] timelines = new String[7];
	// 时间标签中的文本高度
	private int fontHeight;
	// 时间标签下方阴影栏的宽度
	private int shadeWidth;
	/**
	 * Height of the plotting area between the top line and the mark strip, recomputed on each
	 * draw; progress 0 to 100 maps across it.
	 */
	private int shadeHeight;
	// 时间轴总长度
	private int totalWidth;
	// 开始x
	private float timelineStartX = 0.0f;
	// 上边起始y
	private int topLineStartY;
	// 用户添加的最多时间点个数
	private float markPointX[] = new float[Constants.MAX_SCHEDULES_NUM];
	private int[] markTime = new int[Constants.MAX_SCHEDULES_NUM];
	// 开始坐标点、结束坐标点
	private Point mStartPoint = new Point();
	/**
	 * Ends of the mark strip's top edge, which is the progress 0 line; drawCurve starts the first
	 * segments at mStartPoint and ends the last ones at mEndPoint.
	 */
	private Point mEndPoint = new Point();
	// 当前用户标记点的索引
	private int currMarkIndex = -1;
	// 上一次用户标记点的索引
	private int prevMarkIndex = -1;
	// 总的标记点个数
	private int totalMarkPoints = 0;
	// 时间标记图片（用户添加的标记）
	private Bitmap timeMark;
	// 时间标示图片（跟随用户滑动的标记）
	private Bitmap timeHit;
	// 画笔
	private Paint mPaint = new Paint();
	// 是否处于编辑模式
	private boolean isEditMode = false;
	/**
	 * Handler message ids: PREVIEW_ONGOING repeats every 20 ms while previewing; MARK_CLICKED is
	 * sent with a 5 second delay after a touch release or when edit mode is switched on.
	 */
	private static final int PREVIEW_ONGOING = 1;
	private static final int MARK_CLICKED = 2;
	private WifiLightApplication app;
	private int totalLights;
	private ArrayList<Schedule> schedules;
	/**
	 * Pixels the cursor advances per preview tick, set to one minute of axis width.
	 */
	private float previewStep;
	private int paddingLeft;
	private int paddingRight;
	/**
	 * Set while the user drags outside preview; while set, updateNow leaves the cursor where it
	 * is. The MARK_CLICKED message clears it.
	 */
	private boolean isMarkClicked = false;
	private boolean isPreviewMode = false;
	private int currMinutes;
	/**
	 * When non-null, the cursor box shows this current clock time instead of the time under the
	 * cursor; touches and preview clear it.
	 */
	private String nowStr = null;
	private int sizeWidth;
	private int sizeHeight;
	private int oldSizeWidth;
	private int oldSizeHeight;

	/**
	 * Bound to the looper of the thread that constructs the view, so ticks and timeouts change
	 * view state on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == PREVIEW_ONGOING) {
				// Each tick moves the cursor one step right; with totalWidth 1440 the step is 1
				// pixel, so a full pass takes about 1440 ticks of 20 ms, roughly 29 seconds.
				timelineStartX += previewStep;
				// Past the axis end the preview stops, restores the mark selected before it began
				// and announces completion.
				if (timelineStartX > paddingLeft + totalWidth) {
					stopPreview();
					currMarkIndex = prevMarkIndex;
					invalidate();
					context.sendBroadcast(new Intent(Constants.BROADCAST_PREVIEW_DONE));
					return;
				}
				// Levels are computed for the cursor center, not its left edge.
				previewUpdate(timelineStartX + shadeWidth / 2);
				invalidate();
				sendEmptyMessageDelayed(PREVIEW_ONGOING, 20);
			} else if(msg.what == MARK_CLICKED) {
				// Timeout after the last interaction: leave edit mode, ask listeners to resync
				// levels and snap the cursor back to the current clock time.
				isMarkClicked = false;
				isEditMode = false;
				context.sendBroadcast(new Intent(Constants.BROADCAST_PROGRESS_SYNC));
				updateNow();
			}
		};
	};

	public TimeLineView(Context context) {
		super(context);
		this.context = context;
		initBoxWidth();
	}

	public TimeLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initBoxWidth();
	}

	public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initBoxWidth();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}

	/**
	 * Box width is the width of "24:59" at text size 20 plus 20 pixels, so any time label fits.
	 * Half of it becomes the side padding, so a box centered on either axis end stays inside the
	 * view. The seven labels mark every four hours from midnight to midnight.
	 */
	private void initBoxWidth() {
		mPaint.setTextSize(20);
		// 时间标签宽度比文本多20个像素
		String timeStr = String.format("%02d:%02d", 24, 59);
		Typeface font = Typeface.DEFAULT;
		mPaint.setTypeface(font);
		boxWidth = (int) mPaint.measureText(timeStr, 0, timeStr.length()) + 20;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		fontHeight = (int) (fm.bottom - fm.top);
		// 时间标签高度比文本高10个像素
		boxHeight = fontHeight + 10;
		shadeWidth = boxWidth;
		paddingLeft = paddingRight = boxWidth / 2;
		timelines[0] = "12" + context.getResources().getText(R.string.txt_am);
		timelines[1] = "4" + context.getResources().getText(R.string.txt_am);
		timelines[2] = "8" + context.getResources().getText(R.string.txt_am);
		timelines[3] = "12" + context.getResources().getText(R.string.txt_pm);
		timelines[4] = "4" + context.getResources().getText(R.string.txt_pm);
		timelines[5] = "8" + context.getResources().getText(R.string.txt_pm);
		timelines[6] = "12" + context.getResources().getText(R.string.txt_am);
	}

	/**
	 * 根据计时点判断在X轴上的位置
	 * 
	 * @param time
	 * @return
	 */
	private int convertTimeToX(int time) {
		// Returns the offset from the axis start, without paddingLeft; callers add shadeWidth / 2,
		// which equals paddingLeft, to get a mark's center. For example, with totalWidth 720,
		// minute 360 gives 180.
		int x = (int) (time * totalWidth / TOTAL_MINUTES);
		if (x < 0) {
			x = 0;
		}
		return x;
	}

	/**
	 * 根据X坐标计算时间点
	 * 
	 * @param x
	 * @return
	 */
	private int convertXToTime(float x) {
		// Inverse of convertTimeToX after removing paddingLeft, clamped to 0..1439. With
		// totalWidth 720 and paddingLeft 40, x 220 gives 180 * 1440 / 720 = 360; any x left of the
		// axis gives 0.
		int time = (int) ((x - paddingLeft) * TOTAL_MINUTES / totalWidth);
		if (time < 0) {
			time = 0;
		}
		if (time > TOTAL_MINUTES - 1) {
			time = (int) (TOTAL_MINUTES - 1);
		}
		return time;
	}

	/**
	 * 根据灯的进度计算y坐标值
	 * 
	 * @param progress
	 * @return
	 */
	private int convertProgressToY(int progress) {
		// Progress 0 lands on the bottom of the plotting area and 100 on the top line; with
		// shadeHeight 200, progress 25 gives topLineStartY + 150. Values are not clamped.
		return topLineStartY + shadeHeight - (int) (progress * shadeHeight / 100f);
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// The context must be an Activity, since the application object is reached through it.
		app = (WifiLightApplication) ((Activity) context).getApplication();
		totalLights = app.getTotalLights();
		// 取mark图标
		timeMark = BitmapFactory.decodeResource(getResources(), R.drawable.time_mark);
		timeHit = BitmapFactory.decodeResource(getResources(), R.drawable.time_hit);
		Profile profile = app.getProfile();
		// Without a profile, the marks and the schedule list keep their previous values.
		if (profile == null) {
			return;
		}
		schedules = profile.getAutoSchedules();
		if (schedules == null) {
			totalMarkPoints = 0;
		} else {
			totalMarkPoints = schedules.size();
		}
		// Uses the measured width, so the axis length is only right after measuring; onDraw
		// recomputes it from getWidth.
		totalWidth = getMeasuredWidth() - paddingLeft - paddingRight;
		isMarkClicked = false;
		// Counts above MAX_SCHEDULES_NUM would not fit markPointX, so positions are only rebuilt
		// for counts in range, and the selection starts at the first mark.
		if ((totalMarkPoints > 0) && (totalMarkPoints <= Constants.MAX_SCHEDULES_NUM)) {
			currMarkIndex = 0;
			for (int i = 0; i < totalMarkPoints; i++) {
				markPointX[i] = convertTimeToX(schedules.get(i).getTime()) + shadeWidth / 2;
			}
			// During a preview the cursor must keep following the animation, so it is not moved to
			// the current time.
			if(!isPreviewMode) {
				updateNow();
				context.sendBroadcast(new Intent(Constants.BROADCAST_PROGRESS_SYNC));
			}
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(height, width, oldh, oldw);
		sizeWidth = width;
		sizeHeight = height;
		oldSizeWidth = oldw;
		oldSizeHeight = oldh;
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// 指定控件要被赋予的宽度和高度（布局的尺寸）
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		// Each measure pass reloads the profile data and the mark positions.
		initData();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF rectF = new RectF();
		// Fixed bands of 40, 40, 60 and 40 pixels are taken from the view height to leave the
		// plotting area; topLineStartY is fixed at 100 below.
		shadeHeight = getHeight() - 40 - 40 - 60 - 40;// 时间轴的中间部分的高度
		mPaint.setColor(Color.parseColor("#000000"));
		mPaint.setTextSize(20);
		mPaint.setAntiAlias(true);
		// 绘制文本
		totalWidth = getWidth() - paddingLeft - paddingRight;
		int timeLinesWidth = 0;
		for (int i = 0; i < timelines.length; i++) {
			timeLinesWidth += (int) mPaint.measureText(timelines[i], 0, timelines[i].length());
		}
		// 两个文本间的空隙
		int gap = (totalWidth - timeLinesWidth) / (timelines.length - 1);
		int startX = paddingLeft;
		for (int i = 0; i < timelines.length; i++) {
			canvas.drawText(timelines[i], startX, 30, mPaint);
			startX += (int) mPaint.measureText(timelines[i], 0, timelines[i].length()) + gap;
		}
		// 上边框,时间标记框的顶端线
		startX = paddingLeft;
		topLineStartY = 100;
		canvas.drawLine(startX, topLineStartY, startX + totalWidth, topLineStartY, mPaint);
		// 底部凹形栏
		mPaint.setColor(Color.parseColor("#e4f3fb"));
		int shadeLeft = startX;
		int shadeTop = topLineStartY + shadeHeight;
		rectF.set(shadeLeft, shadeTop, shadeLeft + totalWidth, shadeTop + bottomHeight);
		canvas.drawRect(rectF, mPaint);
		// 中间左右端点
		mStartPoint.set(shadeLeft, shadeTop);
		mEndPoint.set(shadeLeft + totalWidth, shadeTop);
		// 绘制时间点
		// 时间标记图片宽度
		int markWidth = timeMark.getWidth();
		// 时间标记图片高度
		int markHeight = timeMark.getHeight();

		// Vertical offset that centers a mark icon in the bottom strip.
		int hitOffsetY = (bottomHeight - timeMark.getHeight()) / 2 + shadeTop;
		for (int i = 0; i < totalMarkPoints; i++) {
			// A mark whose center equals the cursor center is skipped, so the cursor's hit icon is
			// drawn in its place.
			if ((markPointX[i] >= 0) && (markPointX[i] != (timelineStartX + shadeWidth / 2))) {
				int markStartX = (int) (markPointX[i] - markWidth / 2);
				if(markStartX < 0) {
					markStartX = 0;
				}
				canvas.drawBitmap(timeMark, markStartX, shadeTop + (bottomHeight - markHeight) / 2, mPaint);
			}
		}
		int markCenterY = hitOffsetY + markHeight / 2;
		if (currMarkIndex >= 0) {
			int hitWidth = timeHit.getWidth();
			int hitHeight = timeHit.getHeight();
			// 起始的x、y点
			int showBoxStartX = (int) timelineStartX;
			// These clamps keep the box from starting before the view's left edge or ending past
			// its right edge.
			if(showBoxStartX < (paddingLeft - shadeWidth / 2)) {
				showBoxStartX = paddingLeft - shadeWidth / 2;
			}
			if(showBoxStartX > (paddingLeft + totalWidth - shadeWidth / 2)) {
				showBoxStartX = paddingLeft + totalWidth - shadeWidth / 2;
			}
			int showBoxStartY = topLineStartY - boxHeight;
			rectF.set(showBoxStartX, showBoxStartY, showBoxStartX + boxWidth, showBoxStartY + boxHeight);
			mPaint.setColor(Color.parseColor("#d3277a"));
			canvas.drawRoundRect(rectF, 5, 5, mPaint);
			// 标记显示时间
			mPaint.setColor(Color.parseColor("#ffffff"));
			// Time under the cursor center, split into hour and minute for a 12-hour label: minute
			// 780 gives 13:00, shown as 01:00 with the pm text; hour 12 also takes pm, and hour 0
			// shows 00 with am.
			currMinutes = convertXToTime(timelineStartX + shadeWidth/2);
			int currHour = currMinutes/60;
			int currMin = currMinutes%60;
			if(currHour < 0) {
				currHour = 0;
			}else if(currHour > 23) {
				currHour = 23;
			}
			if(currMin < 0) {
				currMin = 0;
			}
			mPaint.setTextSize(16);
			String timeText = null;
			if (currHour > 12) {
				timeText = String.format(
						"%02d:%02d %s",
						currHour - 12,
						currMin,
						context.getResources().getText(
								R.string.txt_pm));
			} else {
				timeText = String.format(
						"%02d:%02d %s",
						currHour,
						currMin,
						context.getResources().getText(
								currHour == 12 ? R.string.txt_pm : R.string.txt_am));
			}
			Typeface font = Typeface.DEFAULT;
			mPaint.setTypeface(font);
			int textWidth = (int) mPaint.measureText(timeText, 0, timeText.length());
			// The width measured from timeText also centers nowStr, since both use the same hh:mm
			// format.
			if (nowStr != null) {
				canvas.drawText(nowStr, showBoxStartX + (shadeWidth - textWidth) / 2, showBoxStartY + fontHeight + 0, mPaint);
			} else {
				canvas.drawText(timeText, showBoxStartX + (shadeWidth - textWidth) / 2, showBoxStartY + fontHeight + 0, mPaint);
			}
			// Tinted column from under the box down through the plotting area, marking the
			// cursor's time.
			rectF.set(showBoxStartX, showBoxStartY + boxHeight - 2, showBoxStartX + shadeWidth, showBoxStartY + boxHeight - 2 + shadeHeight);
			mPaint.setColor(Color.parseColor("#f6d8e7"));
			canvas.drawRect(rectF, mPaint);
			// 绘制标示线和标示图片
			hitWidth = timeHit.getWidth();
			hitHeight = timeHit.getHeight();
			mPaint.setColor(Color.parseColor("#ff0000"));
			hitOffsetY = (bottomHeight - timeHit.getHeight()) / 2;
			// Red line from the box down to the hit icon, which sits centered in the mark strip
			// under the box.
			canvas.drawLine(showBoxStartX + boxWidth / 2, showBoxStartY + boxHeight - 2, showBoxStartX + boxWidth / 2, markCenterY - hitHeight / 2,
					mPaint);
			canvas.drawBitmap(timeHit, (showBoxStartX + boxWidth / 2 - hitWidth / 2), markCenterY - hitHeight / 2, mPaint);
		}
		// drawCurve reads schedules.get(0), so it must not run without marks.
		if (totalMarkPoints == 0) {
			return;
		}
		drawCurve(canvas, mPaint);
	}

	/**
	 * 绘制曲线
	 * 
	 * @param canvas
	 * @param paint
	 */
	private void drawCurve(Canvas canvas, Paint paint) {
		// Draws three groups of segments, one line per light channel in that channel's color. The
		// first group runs from the strip's left point to the first schedule, the second joins
		// each pair of neighbouring schedules, and the third runs from the last schedule to the
		// strip's right point. The channel count comes from totalLights, and the branches cover
		// channel numbers up to 6.
		int startX = mStartPoint.x, startY = mStartPoint.y;
		int endX = 0, endY = 0;
		// 起始默认时间为零点
		Schedule schedule = schedules.get(0);
		endX = convertTimeToX(schedule.getTime()) + shadeWidth / 2;

		// First group: every channel starts at the left end of the progress 0 line and rises to
		// its level at the first schedule.
		for (int i = 1; i < totalLights + 1; i++) {
			if (i == 0) {
				paint.setColor(Color.parseColor("#5f3080"));
				endY = convertProgressToY(schedule.getAll());
			} else if (i == 1) {
				paint.setColor(Color.parseColor("#c6e7f6"));
				endY = convertProgressToY(schedule.getUV());
			} else if (i == 2) {
				paint.setColor(Color.parseColor("#2c3b7d"));
				endY = convertProgressToY(schedule.getDB());
			} else if (i == 3) {
				paint.setColor(Color.parseColor("#e5007f"));
				endY = convertProgressToY(schedule.getB());
			} else if (i == 4) {
				paint.setColor(Color.parseColor("#46b14d"));
				endY = convertProgressToY(schedule.getG());
			} else if (i == 5) {
				paint.setColor(Color.parseColor("#d72a2c"));
				endY = convertProgressToY(schedule.getDR());
			} else if (i == 6) {
				paint.setColor(Color.parseColor("#c3e3f0"));
				endY = convertProgressToY(schedule.getCW());
			}
			canvas.drawLine(startX, startY, endX, endY, paint);
		}
		// 绘制其余点之间的曲线
		if (totalMarkPoints > 1) {
			// Second group: for each pair pos and pos + 1, each channel's segment joins its level
			// at the earlier schedule to its level at the later one.
			for (int pos = 0; pos < totalMarkPoints - 1; pos++) {
				Schedule start = schedules.get(pos);
				Schedule end = schedules.get(pos + 1);
				for (int i = 1; i < totalLights + 1; i++) {
					startX = convertTimeToX(start.getTime()) + shadeWidth / 2;
					if (i == 0) {
						startY = convertProgressToY(start.getAll());
					} else if (i == 1) {
						startY = convertProgressToY(start.getUV());
					} else if (i == 2) {
						startY = convertProgressToY(start.getDB());
					} else if (i == 3) {
						startY = convertProgressToY(start.getB());
					} else if (i == 4) {
						startY = convertProgressToY(start.getG());
					} else if (i == 5) {
						startY = convertProgressToY(start.getDR());
					} else if (i == 6) {
						startY = convertProgressToY(start.getCW());
					}

					endX = convertTimeToX(end.getTime()) + shadeWidth / 2;
					if (i == 0) {
						paint.setColor(Color.parseColor("#5f3080"));
						endY = convertProgressToY(end.getAll());
					} else if (i == 1) {
						paint.setColor(Color.parseColor("#c6e7f6"));
						endY = convertProgressToY(end.getUV());
					} else if (i == 2) {
						paint.setColor(Color.parseColor("#2c3b7d"));
						endY = convertProgressToY(end.getDB());
					} else if (i == 3) {
						paint.setColor(Color.parseColor("#e5007f"));
						endY = convertProgressToY(end.getB());
					} else if (i == 4) {
						paint.setColor(Color.parseColor("#46b14d"));
						endY = convertProgressToY(end.getG());
					} else if (i == 5) {
						paint.setColor(Color.parseColor("#d72a2c"));
						endY = convertProgressToY(end.getDR());
					} else if (i == 6) {
						paint.setColor(Color.parseColor("#c3e3f0"));
						endY = convertProgressToY(end.getCW());
					}
					canvas.drawLine(startX, startY, endX, endY, paint);
				}
			}
		}
		// 从最后一个点到结束点的一条直线
		int pos = totalMarkPoints - 1;
		if (pos == (totalMarkPoints - 1)) {
			startX = mStartPoint.x;
			startY = mStartPoint.y;
		}
		// Third group: each channel's segment runs from its level at the last schedule down to the
		// right end of the progress 0 line.
		schedule = schedules.get(pos);
		startX = convertTimeToX(schedule.getTime()) + shadeWidth / 2;
		for (int i = 1; i < totalLights + 1; i++) {
			if (i == 0) {
				paint.setColor(Color.parseColor("#5f3080"));
				startY = convertProgressToY(schedule.getAll());
			} else if (i == 1) {
				paint.setColor(Color.parseColor("#c6e7f6"));
				startY = convertProgressToY(schedule.getUV());
			} else if (i == 2) {
				paint.setColor(Color.parseColor("#2c3b7d"));
				startY = convertProgressToY(schedule.getDB());
			} else if (i == 3) {
				paint.setColor(Color.parseColor("#e5007f"));
				startY = convertProgressToY(schedule.getB());
			} else if (i == 4) {
				paint.setColor(Color.parseColor("#46b14d"));
				startY = convertProgressToY(schedule.getG());
			} else if (i == 5) {
				paint.setColor(Color.parseColor("#d72a2c"));
				startY = convertProgressToY(schedule.getDR());
			} else if (i == 6) {
				paint.setColor(Color.parseColor("#c3e3f0"));
				startY = convertProgressToY(schedule.getCW());
			}
			endX = mEndPoint.x;
			endY = mEndPoint.y;
			canvas.drawLine(startX, startY, endX, endY, paint);
		}
	}

	/**
	 * 当前标记点索引后移并刷新
	 */
	public void updateSchedule(Schedule s) {
		// Only moves the selection one step right; callers must keep it below totalMarkPoints,
		// since drawing and editing use it as a schedule index.
		currMarkIndex++;
		invalidate();
	}

	/**
	 * 刷新屏幕
	 */
	public void updateView() {
		invalidate();
	}

	/**
	 * 获取当前标记点索引
	 * 
	 * @return
	 */
	public int getCurrMarkIndex() {
		return currMarkIndex;
	}

	/**
	 * 获取总的标志点个数
	 * 
	 * @return
	 */
	public int getTotalMarkPoints() {
		return totalMarkPoints;
	}

	/**
	 * 添加一个时间标记点
	 * 
	 * @param values
	 *            各路灯的强度
	 */
	public void addMarkPoint(int[] values) {
		// At the limit the call does nothing.
		if (totalMarkPoints < Constants.MAX_SCHEDULES_NUM) {
			if (currMarkIndex<0) {
				// With no selection the new mark goes at the axis start; otherwise it is placed
				// one box width right of the cursor, so repeated adds spread out.
				timelineStartX = 0;
			}else {
				timelineStartX += shadeWidth;
			}
			float currX = timelineStartX + shadeWidth / 2;
			boolean isPositionMatch = false;
			// 找下应该插入的位置
			int i = 0;
			// Looks for two neighbors that the new center falls between. Otherwise the mark goes
			// before the first mark or after the last one.
			for (i = 0; i < totalMarkPoints; i++) {
				if ((currX > markPointX[i]) && (currX < markPointX[i + 1])) {
					isPositionMatch = true;
					break;
				}
			}
			// Entries after the found gap shift one slot right, so the new center lands at i + 1
			// and markPointX stays sorted by x.
			if (isPositionMatch) {
				int j = 0;
				for (j = totalMarkPoints - 1; j > i; j--) {
					markPointX[j + 1] = markPointX[j];
				}
				currMarkIndex = i + 1;
				markPointX[currMarkIndex] = currX;
			} else {
				// Outside any gap, the new mark goes first if it is left of all marks and last
				// otherwise; existing entries shift right to make room.
				currMarkIndex = (totalMarkPoints > 0 && currX < markPointX[0]) ? 0 : totalMarkPoints;
				for (int j = totalMarkPoints - 1; j >= currMarkIndex; j--) {
					markPointX[j + 1] = markPointX[j];
				}
				markPointX[currMarkIndex] = currX;
			}
			Schedule schedule = new Schedule();
			// The schedule gets the time of its pixel position and the given levels, then goes to
			// the profile.
			schedule.set(convertXToTime(markPointX[currMarkIndex]), values);
			app.getProfile().addSchedule(schedule);
			totalMarkPoints++;
			// Adding enters edit mode, so the next drag moves the new mark.
			isEditMode = true;
			invalidate();
		}
	}

	/**
	 * 删除一个时间标记点
	 */
	public void deleteMarkPoint() {
		int totalPoint = totalMarkPoints;
		if (totalPoint > 0) {
			boolean isPositionMatch = false;
			int i = 0;
			for (i = 0; i < totalMarkPoints; i++) {
				// Only a mark whose center exactly equals the cursor center is deleted; if the
				// cursor is elsewhere nothing happens.
				if (timelineStartX + shadeWidth / 2 == markPointX[i]) {
					isPositionMatch = true;
					break;
				}
			}
			if (isPositionMatch) {
				app.getProfile().deleteSchedule(i);
				// The selection moves to the previous mark, or stays at 0 when the first mark was
				// removed.
				currMarkIndex = i - 1;
				if (currMarkIndex < 0) {
					currMarkIndex = 0;
				}
				if (totalPoint > 1) {
					// Later centers shift one slot left to close the gap, and the freed last slot
					// is zeroed.
					for (; i < totalPoint - 1; i++) {
						markPointX[i] = markPointX[i + 1];
					}
					markPointX[i] = 0;
					totalMarkPoints--;
				} else {
					// Removing the only mark leaves no selection, so the cursor is no longer
					// drawn.
					markPointX[0] = shadeWidth / 2;
					currMarkIndex = -1;
					totalMarkPoints = 0;
				}
				context.sendBroadcast(new Intent(Constants.BROADCAST_PROGRESS_SYNC));
				invalidate();
			}
		}
	}

	/**
	 * 移动标记点
	 * 
	 * @param isRight
	 *            向右/左移动
	 */
	public void moveMarkPoint(boolean isRight, int[] values) {
		// One step is one minute of axis width. The clamps keep the cursor box's centre on the
		// axis, from minute 0 (box start 0) to the day's end (box start totalWidth). This requires
		// currMarkIndex to point at an existing schedule.
		float step = totalWidth / TOTAL_MINUTES;
		if (totalMarkPoints == 0) {
			return;
		}
		if (isRight) {
			timelineStartX += step;
			if (timelineStartX > getWidth() - paddingRight - boxWidth / 2) {
				timelineStartX = getWidth() - paddingRight - boxWidth / 2;
			}
		} else {
			timelineStartX -= step;
			if (timelineStartX < 0) {
				timelineStartX = 0;
			}
		}
		float currX = timelineStartX + shadeWidth / 2;
		// The selected mark follows the cursor, and its schedule gets the new time and the given
		// levels.
		markPointX[currMarkIndex] = currX;
		Schedule schedule = schedules.get(currMarkIndex);
		schedule.set(convertXToTime(markPointX[currMarkIndex]), values);
		invalidate();
	}

	/**
	 * 更新标记点坐标
	 * 
	 * @param value
	 */
	public void updateMarkPoint(float value) {
		// Changes only the time of the selected schedule; its light levels are read back and kept.
		if ((schedules != null)&&(schedules.size()>0) && (currMarkIndex < schedules.size())) {
			Schedule s = schedules.get(currMarkIndex);
			int[] lights = s.get();
			markPointX[currMarkIndex] = value;
			s.set(convertXToTime(value), lights);
		}
	}
	
	public void updateNow() {
		// While a drag awaits its timeout, the cursor stays where the user left it.
		if(isMarkClicked) {
			return ;
		}
		Calendar c = Calendar.getInstance();
		int currHour = c.get(Calendar.HOUR_OF_DAY);
		int currMin = c.get(Calendar.MINUTE);
		// The cursor's center is its left edge plus paddingLeft, so setting the left edge to the
		// time's x offset centers it on the current minute. For example, 14:05 is minute 845 and
		// is labelled 02:05 pm.
		int currX = convertTimeToX(currHour*60 + currMin);
		if (currHour > 12) {
			nowStr = String.format(
					"%02d:%02d %s",
					currHour - 12,
					currMin,
					context.getResources().getText(
							R.string.txt_pm));
		} else {
			nowStr = String.format(
					"%02d:%02d %s",
					currHour,
					currMin,
					context.getResources().getText(
							currHour == 12 ? R.string.txt_pm : R.string.txt_am));
		}
		timelineStartX = currX;
		invalidate();
	}

	public void setMarkIndex(int index) {
	}

	public int getMarkIndex() {
		return currMarkIndex;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN : {
			// A new touch cancels the pending timeout, so edit mode is kept while the user works.
			mHandler.removeMessages(MARK_CLICKED);
			break;
		}
		case MotionEvent.ACTION_UP: {
			int endY = (int) event.getY();
			int startDragY = topLineStartY + shadeHeight;
			if (isPreviewMode) {
				break;
			}
			// Releasing restarts the 5 second timeout and drops the clock label, so the cursor's
			// own time shows.
			nowStr = null;
			mHandler.removeMessages(MARK_CLICKED);
			mHandler.sendEmptyMessageDelayed(MARK_CLICKED, 5000);
			// 判断拖动类型
			if ((endY > startDragY) && (endY < startDragY + bottomHeight)) // 拖动时间标示
			{
				// A tap in the mark strip selects the mark under the finger; the argument is the
				// left edge of a box centered on the touch.
				int markIndex = judgeWhichMarkPoint((int) event.getX() - shadeWidth / 2);
				if (markIndex >= 0) {
					isEditMode = true;
					currMarkIndex = markIndex;
					// The cursor moves so its center sits on the chosen mark, which also lets
					// deleteMarkPoint's exact match succeed.
					timelineStartX = markPointX[currMarkIndex] - shadeWidth / 2;
					if (timelineStartX < 0) {
						timelineStartX = 0;
					}
					context.sendBroadcast(new Intent(Constants.BROADCAST_PROGRESS_SYNC));
					invalidate();
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			super.onTouchEvent(event);
			if(isPreviewMode) {
				break;
			}
			// Any drag outside preview blocks updateNow until the timeout clears the flag.
			isMarkClicked = true;
			if (isEditMode) {
				// Drags only count inside the plotting area, between the top line and the mark
				// strip.
				if (event.getY() > topLineStartY) {
					if (event.getY() < (topLineStartY + shadeHeight) - 0) {
						nowStr = null;
						int startX = 0;
						int endX = 0;
						// The bounds for the cursor's left edge are the neighbouring marks' x
						// offsets, which equal their boxes' left edges, so a dragged mark cannot
						// pass a neighbour. The last mark may go to the axis end, and a lone mark
						// is bounded only by the axis.
						if (currMarkIndex > 0) {
							startX = convertTimeToX(schedules.get(currMarkIndex - 1).getTime());
							if (currMarkIndex == (totalMarkPoints - 1)) {
								endX = paddingLeft + totalWidth - shadeWidth / 2;
							} else {
								endX = convertTimeToX(schedules.get(currMarkIndex + 1).getTime());
							}
						} else {
							if (currMarkIndex == 0) {
								if (totalMarkPoints > 1) {
									endX = convertTimeToX(schedules.get(currMarkIndex + 1).getTime());
								} else {
									endX = paddingLeft + totalWidth;
								}
							}
						}
						// The raw finger x becomes the box's left edge, then the clamps apply.
						timelineStartX = (int) event.getX();
						if (timelineStartX < startX) {
							timelineStartX = startX;
						} else if (timelineStartX > endX) {
							timelineStartX = endX;
						} else if (timelineStartX > paddingLeft + totalWidth - shadeWidth / 2) {
							timelineStartX = paddingLeft + totalWidth - shadeWidth / 2;
						}
						// The schedule time follows the dragged center.
						updateMarkPoint(timelineStartX + shadeWidth / 2);
						invalidate();
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			break;
		}
		default:
			break;
		}
		// true表明此方法会对触屏事件进行处理
		return true;
	}

	public boolean getEditMode() {
		return isEditMode;
	}

	/**
	 * Entering edit mode starts the 5 second timeout that leaves it again.
	 */
	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
		if(this.isEditMode) {
			mHandler.removeMessages(MARK_CLICKED);
			mHandler.sendEmptyMessageDelayed(MARK_CLICKED, 5000);
		}
	}

	/**
	 * 判断用户拖住的是第几个标记点
	 * 
	 * @param startX
	 * @return
	 */
	private int judgeWhichMarkPoint(int startX) {
		boolean isAvaiable = false;
		int markIndex = -1;
		// startX is the left edge of a box centred on the touch. Shifted right by half a box it is
		// the touch x again, so the hit window is raw x in [center - shadeWidth / 2, center +
		// shadeWidth / 2). For example, with shadeWidth 80 and a mark center at 200, touches from
		// 160 to 239 select it. The first match in index order wins.
		startX = startX + shadeWidth / 2;
		for (int i = 0; i < totalMarkPoints; i++) {
			isAvaiable = (startX >= markPointX[i] - shadeWidth / 2) && (startX < markPointX[i] + shadeWidth / 2);
			if (isAvaiable) {
				markIndex = i;
				break;
			}
		}
		return markIndex;
	}
	
	public boolean startPreview() {
		// Needs at least one mark, since previewUpdate reads the last mark's center. The preview
		// starts at the left edge, moves one minute per tick and remembers the selection to
		// restore at the end; the return value tells whether it started.
		if(totalMarkPoints>0) {
			nowStr = null;
			timelineStartX = 0;
			previewStep = totalWidth / TOTAL_MINUTES;
			prevMarkIndex = currMarkIndex;
			isPreviewMode = true;
			mHandler.removeMessages(MARK_CLICKED);
			mHandler.sendEmptyMessage(PREVIEW_ONGOING);
		}else {
			isPreviewMode = false;
		}
		return isPreviewMode;
	}
	
	public void stopPreview() {
		isPreviewMode = false;
		// Removing pending ticks stops the animation; the selection is only restored by the
		// handler's end-of-axis path.
		mHandler.removeMessages(PREVIEW_ONGOING);
	}
	
	public boolean isPreviewMode() {
		return isPreviewMode;
	}
	
	private void previewUpdate(float startX) {
		// Finds the segment around startX: the first mark at or right of it, or, past the last
		// mark, a segment running to the axis end. Index 0 pairs a fresh Schedule at minute 0 with
		// the first mark, and index totalMarkPoints pairs the last mark with a fresh Schedule at
		// minute 1439.
		int currTime = convertXToTime(startX);
		boolean isAvaiable = false;
		int markIndex = 0;
		for (markIndex = 0; markIndex < totalMarkPoints; markIndex++) {
			isAvaiable = startX <= markPointX[markIndex];
			if (isAvaiable) {
				break;
			}
		}
		if (startX > markPointX[totalMarkPoints - 1]) {
			markIndex = totalMarkPoints;
			isAvaiable = true;
		}
		if (isAvaiable) {
			Schedule s1, s2;
			if (markIndex == 0) {
				s1 = new Schedule();
				s1.setTime(convertXToTime(shadeWidth/2));
				s2 = schedules.get(markIndex);
			} else if (markIndex == totalMarkPoints) {
				s1 = schedules.get(markIndex - 1);
				s2 = new Schedule();
				s2.setTime(convertXToTime(shadeWidth/2 + totalWidth));
			} else {
				s1 = schedules.get(markIndex - 1);
				s2 = schedules.get(markIndex);
			}
			// 发送指令
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			sb.append("LP,");
			sb.append("0,");
			sb.append("{");
			sb.append("0");
			sb.append(",");
			int[] values = calculateProgress(s1, s2, currTime);
			int i = 0;
			for (; i < 6; i++) {
				sb.append(values[i]);
				if (i < 5) {
					sb.append(",");
				}
			}
			sb.append("}");
			sb.append("]");
			Protocol.sendMsgToDevice(sb.toString(), mHandler);
		}
	}
	
	/**
	 * 根据起始计时点、结束计时点的灯的数值计算出中间某点（目标计时点指定）的值
	 * @param src
	 * @param end
	 * @param targetTime 以分钟为单位，取值范围（0-1440）
	 * @return 
	 */
	private int[] calculateProgress(Schedule src, Schedule end, int targetTime)
	{
		// Linear interpolation of each channel between src and end at targetTime, in the order UV,
		// DB, B, G, DR, CW. When a level falls, the code counts back from the end value, which
		// gives the same line: src 80 at minute 0, end 20 at minute 100 and target 25 give 20 + 75
		// * 60 / 100 = 65. Results are truncated to int.
		int values[] = new int[6];
		// 先计算uv
		float totalMinutes = end.getTime() - src.getTime();
		float diff = end.getUV() - src.getUV();
		float start = src.getUV();
		float gap = targetTime - src.getTime();
		if(diff > 0)
		{
			start = src.getUV();
		}else {
			start = end.getUV();
			gap = totalMinutes - gap;
			diff = 0-diff;
		}
		int progress =  (int)(start + (gap * diff/totalMinutes));
		values[0] = progress;
		// 接着计算db
		diff = end.getDB() - src.getDB();
		start = src.getDB();
		gap = targetTime - src.getTime();
		if(diff > 0)
		{
			start = src.getDB();
		}else {
			start = end.getDB();
			gap = totalMinutes - gap;
			diff = 0-diff;
		}
		progress =  (int)(start + (gap * diff/totalMinutes));
		values[1] = progress;
		// 接着计算b
		diff = end.getB() - src.getB();
		start = src.getB();
		gap = targetTime - src.getTime();
		if(diff > 0)
		{
			start = src.getB();
		}else {
			start = end.getB();
			gap = totalMinutes - gap;
			diff = 0-diff;
		}
		progress =  (int)(start + (gap * diff/totalMinutes));
		values[2] = progress;
		// 接着计算g
		diff = end.getG() - src.getG();
		start = src.getG();
		gap = targetTime - src.getTime();
		if(diff > 0)
		{
			start = src.getG();
		}else {
			start = end.getG();
			gap = totalMinutes - gap;
			diff = 0-diff;
		}
		progress =  (int)(start + (gap * diff/totalMinutes));
		values[3] = progress;
		// 接着计算dr
		diff = end.getDR() - src.getDR();
		start = src.getDR();
		gap = targetTime - src.getTime();
		if(diff > 0)
		{
			start = src.getDR();
		}else {
			start = end.getDR();
			gap = totalMinutes - gap;
			diff = 0-diff;
		}
		progress =  (int)(start + (gap * diff/totalMinutes));
		values[4] = progress;
		// 最后计算cw
		diff = end.getCW() - src.getCW();
		start = src.getCW();
		gap = targetTime - src.getTime();
		if(diff > 0)
		{
			start = src.getCW();
		}else {
			start = end.getCW();
			gap = totalMinutes - gap;
			diff = 0-diff;
		}
		progress =  (int)(start + (gap * diff/totalMinutes));
		values[5] = progress;
		return values;
	}
}
