/*
 * Drives a lighting control screen with one slider per light channel, plus an "All" slider, a
 * timeline of marks for auto mode and a power dial for manual mode. Each slider change is written
 * into the profile held by the application object. In auto mode it goes into the schedule at the
 * selected timeline mark, and otherwise into the manual schedule. Then Utils sends the schedule to
 * the device with mHandler as the reply target. A broadcast receiver reacts to mode switches,
 * slider syncs, preview completion and refresh requests. updateHandler polls every 3000 ms to
 * follow the current time in auto mode, and preview locks the sliders and edit buttons until
 * stopPreview unlocks them.
 */
package com.js.wifilight.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Preset;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.net.Protocol;
import com.js.wifilight.view.activity.PresetActivity;
import com.js.wifilight.widget.CircleProgressView;
import com.js.wifilight.widget.EditDialog;
import com.js.wifilight.widget.SimpleVerticalSeekBar;
import com.js.wifilight.widget.TimeLineView;

import java.util.ArrayList;

/**
 * Implements OnClickListener so all seven action buttons share the single onClick switch.
 */
public class Fragment_Control extends Fragment implements View.OnClickListener {
	private static final String TAG = "WIFI";
	private View layout;
	private Activity ctx;
	private Context mContext;
	private RelativeLayout llTimeLine;
	public TimeLineView timeLineView;
	private RelativeLayout llPowerChat;
	public CircleProgressView powerChatView;
	private boolean isAutoMode = true;
	/**
	 * Cached schedule mode. It is re-read from saved settings in onCreateView, updateControlView
	 * and every slider callback, and set directly by the mode broadcasts; onClick, the handlers
	 * and the receiver branch on it.
	 */
	private int scheduleMode;
	private LinearLayout llAdd;
	private LinearLayout llDelete;
	private LinearLayout llMinus;
	private LinearLayout llPlus;
	private LinearLayout llPreview;
	private LinearLayout llFavor;
	private LinearLayout llPreset;
	private RelativeLayout llALL;
	private RelativeLayout llUV;
	private RelativeLayout llDB;
	private RelativeLayout llB;
	private RelativeLayout llG;
	private RelativeLayout llDR;
	private RelativeLayout llCW;
	private TextView txtPercentAll;
	private TextView txtPercentUV;
	private TextView txtPercentDB;
	private TextView txtPercentB;
	private TextView txtPercentG;
	private TextView txtPercentDR;
	private TextView txtPercentCW;
	private SimpleVerticalSeekBar skAll;
	private SimpleVerticalSeekBar skUV;
	private SimpleVerticalSeekBar skDB;
	private SimpleVerticalSeekBar skB;
	private SimpleVerticalSeekBar skG;
	private SimpleVerticalSeekBar skDR;
	private SimpleVerticalSeekBar skCW;
	private ImageView ivPreview;
	/**
	 * Set from startPreview's result and cleared on PREVIEW_DONE or when the user stops the
	 * preview. While true, updateHandler skips its refresh and switching to manual leaves the
	 * sliders locked.
	 */
	private boolean isPreviewOngoing = false;
	private WifiLightApplication app;
	private Profile profile;
	/**
	 * Snapshot of slider values passed to the timeline: slot 0 is the All slider, slots 1 to
	 * totalLights are the channels. For example, 6 lights give 7 slots, indices 0..6.
	 */
	private int[] channelProgress;
	private int totalLights;
	/**
	 * Auto schedule list last fetched by updateProgressOfAutoMode.
	 */
	private ArrayList<Schedule> schedules;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		app = (WifiLightApplication) getActivity().getApplication();
		totalLights = app.getTotalLights();
		// Reallocated on every call so its size follows the current light count, even when the
		// layout is reused.
		channelProgress = new int[totalLights + 1];
		scheduleMode = Utils.readScheduleMode(mContext);
		// The layout is inflated only once and kept in a field, so views, listeners and the
		// receiver are set up once per fragment instance.
		if (layout == null) {
			ctx = getActivity();
			layout = ctx.getLayoutInflater().inflate(R.layout.fragment_control,
					null);
			initViews();
			// registered once, with the layout; onDestroy unregisters it
			initFilter();
		} else {
			// A reused layout may still be attached to the previous container; it must be detached
			// before being returned, since Android rejects adding a view that already has a
			// parent.
			ViewGroup parent = (ViewGroup) layout.getParent();

			if (parent != null) {
				parent.removeView(layout);
			}
		}
		mContext = getActivity();
		// Applies the saved mode to visibility and slider lock before the first frame.
		switchMode(scheduleMode);
		// Starts the polling loop; updateHandler re-posts itself every 3000 ms after this.
		updateHandler.sendEmptyMessage(0);
		return layout;
	}

	/**
	 * Listens for seven actions on the activity context. The matching unregister is in onDestroy,
	 * so this must run exactly once per registration, which the inflate-once branch guarantees.
	 */
	private void initFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.BROADCAST_MODE_AUTO);
		filter.addAction(Constants.BROADCAST_MODE_MANUAL);
		filter.addAction(Constants.BROADCAST_PROGRESS_SYNC);
		filter.addAction(Constants.BROADCAST_APP_TERMINATED);
		filter.addAction(Constants.BROADCAST_PREVIEW_DONE);
		filter.addAction(Constants.BROADCAST_PROGRESS_UPDATE);
		filter.addAction(Constants.BROADCAST_CONTROL_UPDATE);
		mContext.registerReceiver(mControlReceiver, filter);
	}

	/**
	 * Copies the auto schedule at the timeline's current mark into the sliders. A negative index
	 * means no mark is current, and an empty or null list also leaves the sliders unchanged.
	 */
	private void syncProgressOfAutoMode() {
		int index = timeLineView.getCurrMarkIndex();
		if (index < 0) {
			return;
		}
		ArrayList<Schedule> autoSchedules = app.getProfile().getAutoSchedules();
		if (autoSchedules != null && autoSchedules.size() != 0) {
			Schedule s = autoSchedules.get(index);
			if (s != null) {
				updateProgressView(s);
			}

		}
	}

	/**
	 * Copies the manual schedule into the sliders; a missing profile or schedule leaves them as
	 * they are.
	 */
	private void syncProgressOfManualMode() {
		Profile profile = app.getProfile();
		if (profile == null) {
			return;
		}
		Schedule s = profile.getManualSchedule();
		if (s != null) {
			updateProgressView(s);
		}
	}

	/**
	 * Auto shows the timeline, saves both mode settings, locks the sliders until a mark is edited
	 * and reloads the timeline. Manual shows the power dial, saves the settings and fills the
	 * sliders and dial. All-on and all-off change only visibility. Any other value does nothing.
	 */
	public void switchMode(int mode) {
		if (mode == Constants.SCHEDULE_MODE_AUTO) {
			llTimeLine.setVisibility(View.VISIBLE);
			llPowerChat.setVisibility(View.GONE);
			Utils.saveScheduleMode(mContext, Constants.SCHEDULE_MODE_AUTO);
			Utils.saveAutoManualMode(mContext, Constants.SCHEDULE_MODE_AUTO);
			changeSeekBarState(false);
			// Reloads the timeline marks from the profile so they match the newly selected mode.
			timeLineView.initData();
		} else if (mode == Constants.SCHEDULE_MODE_MANUAL) {
			llTimeLine.setVisibility(View.GONE);
			llPowerChat.setVisibility(View.VISIBLE);
			// A running preview keeps the sliders locked even after switching to manual.
			if (!isPreviewOngoing) {
				changeSeekBarState(true);
			}
			Utils.saveScheduleMode(mContext, Constants.SCHEDULE_MODE_MANUAL);
			Utils.saveAutoManualMode(mContext, Constants.SCHEDULE_MODE_MANUAL);
			Profile profile = app.getProfile();
			if (profile == null) {
				return;
			}
			Schedule s = profile.getManualSchedule();
			if (s != null) {
				updateProgressView(s);
				updatePowerChat(s);
			}
		} else if (mode == Constants.SCHEDULE_MODE_ALLON || mode == Constants.SCHEDULE_MODE_ALLOFF) {
			llTimeLine.setVisibility(View.VISIBLE);
			llPowerChat.setVisibility(View.GONE);
		}
	}

	/**
	 * The All slider is set first. The slider listeners ignore fromUser, so if its listener fires
	 * it spreads one value to every channel, and the per-channel calls that follow then overwrite
	 * it. G, DR and CW are touched only when more than three lights exist.
	 */
	private void updateProgressView(Schedule s) {
		if (s == null) {
			return;
		}
		skAll.setProgress(s.getAll());
		skUV.setProgress(s.getUV());
		skDB.setProgress(s.getDB());
		skB.setProgress(s.getB());
		if (totalLights > 3) {
			skG.setProgress(s.getG());
			skDR.setProgress(s.getDR());
			skCW.setProgress(s.getCW());
		}
		txtPercentAll.setText(s.getAll() + "%");
		txtPercentUV.setText(s.getUV() + "%");
		txtPercentDB.setText(s.getDB() + "%");
		txtPercentB.setText(s.getB() + "%");
		if (totalLights > 3) {
			txtPercentG.setText(s.getG() + "%");
			txtPercentDR.setText(s.getDR() + "%");
			txtPercentCW.setText(s.getCW() + "%");
		}
	}

	private void initViews() {
		llTimeLine = (RelativeLayout) layout.findViewById(R.id.ll_timeline);
		llPowerChat = (RelativeLayout) layout.findViewById(R.id.ll_powerchat);
		timeLineView = (TimeLineView) layout.findViewById(R.id.timeline);
		powerChatView = (CircleProgressView) layout
				.findViewById(R.id.powerchat);
		llAdd = (LinearLayout) layout.findViewById(R.id.ll_add);
		llDelete = (LinearLayout) layout.findViewById(R.id.ll_delete);
		llMinus = (LinearLayout) layout.findViewById(R.id.ll_minus);
		llPlus = (LinearLayout) layout.findViewById(R.id.ll_plus);
		llPreview = (LinearLayout) layout.findViewById(R.id.ll_preview);
		llFavor = (LinearLayout) layout.findViewById(R.id.ll_favor);
		llPreset = (LinearLayout) layout.findViewById(R.id.ll_preset);

		llAdd.setOnClickListener(this);
		llDelete.setOnClickListener(this);
		llMinus.setOnClickListener(this);
		llPlus.setOnClickListener(this);
		llPreview.setOnClickListener(this);
		llFavor.setOnClickListener(this);
		llPreset.setOnClickListener(this);
		ivPreview = (ImageView) layout.findViewById(R.id.iv_preview);

		llALL = (RelativeLayout) layout.findViewById(R.id.ll_all);
		llUV = (RelativeLayout) layout.findViewById(R.id.ll_uv);
		llDB = (RelativeLayout) layout.findViewById(R.id.ll_db);
		llB = (RelativeLayout) layout.findViewById(R.id.ll_b);
		llG = (RelativeLayout) layout.findViewById(R.id.ll_g);
		llDR = (RelativeLayout) layout.findViewById(R.id.ll_dr);
		llCW = (RelativeLayout) layout.findViewById(R.id.ll_cw);
		// Only exactly three lights hides the extra rows; any other count shows all six channels.
		if (totalLights == 3) {
			llG.setVisibility(View.GONE);
			llDR.setVisibility(View.GONE);
			llCW.setVisibility(View.GONE);
		}

		txtPercentAll = (TextView) layout.findViewById(R.id.txt_all_percent);
		txtPercentUV = (TextView) layout.findViewById(R.id.txt_uv_percent);
		txtPercentDB = (TextView) layout.findViewById(R.id.txt_db_percent);
		txtPercentB = (TextView) layout.findViewById(R.id.txt_b_percent);
		txtPercentG = (TextView) layout.findViewById(R.id.txt_g_percent);
		txtPercentDR = (TextView) layout.findViewById(R.id.txt_dr_percent);
		txtPercentCW = (TextView) layout.findViewById(R.id.txt_cw_percent);
		if (totalLights == 3) {
			txtPercentG.setVisibility(View.GONE);
			txtPercentDR.setVisibility(View.GONE);
			txtPercentCW.setVisibility(View.GONE);
		}
		skAll = (SimpleVerticalSeekBar) layout.findViewById(R.id.sk_all);
		skUV = (SimpleVerticalSeekBar) layout.findViewById(R.id.sk_uv);
		skDB = (SimpleVerticalSeekBar) layout.findViewById(R.id.sk_db);
		skB = (SimpleVerticalSeekBar) layout.findViewById(R.id.sk_b);
		skG = (SimpleVerticalSeekBar) layout.findViewById(R.id.sk_g);
		skDR = (SimpleVerticalSeekBar) layout.findViewById(R.id.sk_dr);
		skCW = (SimpleVerticalSeekBar) layout.findViewById(R.id.sk_cw);
		if (totalLights == 3) {
			skG.setVisibility(View.GONE);
			skDR.setVisibility(View.GONE);
			skCW.setVisibility(View.GONE);
		}
		// The All slider mirrors its value onto every channel slider and label, including hidden
		// ones, before storing it.
		skAll.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				String progressText = progress + "%";
				txtPercentAll.setText(progressText);
				skUV.setProgress(progress);
				skDB.setProgress(progress);
				skB.setProgress(progress);
				skG.setProgress(progress);
				skDR.setProgress(progress);
				skCW.setProgress(progress);

				txtPercentUV.setText(progressText);
				txtPercentDB.setText(progressText);
				txtPercentB.setText(progressText);
				txtPercentG.setText(progressText);
				txtPercentDR.setText(progressText);
				txtPercentCW.setText(progressText);

				// The mode is re-read from settings on every change, because another screen or
				// broadcast may have switched it since the last read.
				scheduleMode = Utils.readScheduleMode(mContext);
				if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
					// Channel 0 writes every channel of the selected mark. Edit mode is turned on
					// so the polling loop stops overwriting the sliders and PROGRESS_SYNC keeps
					// them unlocked.
					updateProgressOfAutoMode(0, progress);
					timeLineView.setEditMode(true);
				} else {
					// The manual schedule is changed in place, so the profile held by the
					// application sees the new values at once.
					Schedule s = app.getProfile().getManualSchedule();
					if (s != null) {
						s.setAll(progress);
						s.setUV(progress);
						s.setDB(progress);
						s.setB(progress);
						s.setG(progress);
						s.setDR(progress);
						s.setCW(progress);
						updatePowerChat(s);
					} else {
						Log.d(TAG, "s is null");
					}
					// Removing the pending message before posting again means a fast drag leaves a
					// single extra send, PROGRESS_UPDATE_DELAY after its last change. This comes
					// on top of the immediate send below.
					progressHandler.removeMessages(0);
					progressHandler.sendEmptyMessageDelayed(0, Constants.PROGRESS_UPDATE_DELAY);
				}
				// Sent on every change in both modes, so the device follows the slider while it is
				// being dragged.
				Utils.sendScheduleMsg(scheduleMode, mHandler);
			}
		});

		// Same pattern as the All slider, for one channel. The indices 1 to 6 passed to
		// updateProgressOfAutoMode match its switch cases and the channelProgress slots.
		skUV.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				String progressText = progress + "%";
				txtPercentUV.setText(progressText);
				scheduleMode = Utils.readScheduleMode(mContext);
				if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
					updateProgressOfAutoMode(1, progress);
					timeLineView.setEditMode(true);
				} else {
					Schedule s = app.getProfile().getManualSchedule();
					s.setUV(progress);
					updatePowerChat(s);
					progressHandler.removeMessages(0);
					progressHandler.sendEmptyMessageDelayed(0, Constants.PROGRESS_UPDATE_DELAY);
				}
				Utils.sendScheduleMsg(scheduleMode, mHandler);
			}
		});

		skDB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				String progressText = progress + "%";
				txtPercentDB.setText(progressText);
				scheduleMode = Utils.readScheduleMode(mContext);
				if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
					updateProgressOfAutoMode(2, progress);
					timeLineView.setEditMode(true);
				} else {
					Schedule s = app.getProfile().getManualSchedule();
					s.setDB(progress);
					updatePowerChat(s);
					progressHandler.removeMessages(0);
					progressHandler.sendEmptyMessageDelayed(0, Constants.PROGRESS_UPDATE_DELAY);
				}
				Utils.sendScheduleMsg(scheduleMode, mHandler);
			}
		});

		skB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				String progressText = progress + "%";
				txtPercentB.setText(progressText);
				scheduleMode = Utils.readScheduleMode(mContext);
				if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
					updateProgressOfAutoMode(3, progress);
					timeLineView.setEditMode(true);
				} else {
					Schedule s = app.getProfile().getManualSchedule();
					s.setB(progress);
					updatePowerChat(s);
					progressHandler.removeMessages(0);
					progressHandler.sendEmptyMessageDelayed(0, Constants.PROGRESS_UPDATE_DELAY);
				}
				Utils.sendScheduleMsg(scheduleMode, mHandler);
			}
		});
		// Listeners for G, DR and CW are attached only when exactly six lights are configured.
		if (totalLights == 6) {
			skG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					String progressText = progress + "%";
					txtPercentG.setText(progressText);
					scheduleMode = Utils.readScheduleMode(mContext);
					if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
						updateProgressOfAutoMode(4, progress);
						timeLineView.setEditMode(true);
					} else {
						Schedule s = app.getProfile().getManualSchedule();
						s.setG(progress);
						updatePowerChat(s);
						progressHandler.removeMessages(0);
						progressHandler.sendEmptyMessageDelayed(0, Constants.PROGRESS_UPDATE_DELAY);
					}
					Utils.sendScheduleMsg(scheduleMode, mHandler);
				}
			});

			skDR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					String progressText = progress + "%";
					txtPercentDR.setText(progressText);
					scheduleMode = Utils.readScheduleMode(mContext);
					if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
						updateProgressOfAutoMode(5, progress);
						timeLineView.setEditMode(true);
					} else {
						Schedule s = app.getProfile().getManualSchedule();
						s.setDR(progress);
						updatePowerChat(s);
						progressHandler.removeMessages(0);
						progressHandler.sendEmptyMessageDelayed(0, Constants.PROGRESS_UPDATE_DELAY);
					}
					Utils.sendScheduleMsg(scheduleMode, mHandler);
				}
			});

			skCW.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					String progressText = progress + "%";
					txtPercentCW.setText(progressText);
					scheduleMode = Utils.readScheduleMode(mContext);
					if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
						updateProgressOfAutoMode(6, progress);
						timeLineView.setEditMode(true);
					} else {
						Schedule s = app.getProfile().getManualSchedule();
						s.setCW(progress);
						updatePowerChat(s);
						progressHandler.removeMessages(0);
						progressHandler.sendEmptyMessageDelayed(0, Constants.PROGRESS_UPDATE_DELAY);
					}
					Utils.sendScheduleMsg(scheduleMode, mHandler);
				}
			});
		}
	}

	/**
	 * The weights add up to 100 for both channel layouts, so dividing by 100 gives a weighted
	 * average on the same 0–100 scale. For example, three channels with UV 50, DB 100 and B 0 give
	 * 2000 + 4000 + 0 = 6000, and 6000 / 100 = 60. The schedule's own light count picks the
	 * formula, not totalLights. The All value is not counted, and integer division truncates.
	 */
	private void updatePowerChat(Schedule s) {
		if (s == null) {
			return;
		}
		int sum = 0;
		int channels = s.getLights();
		if (channels > 3) {
			sum = s.getUV() * 16 + s.getDB() * 30 + s.getB() * 30
					+ s.getG() * 1 + s.getDR() * 1 + s.getCW() * 22;
		} else {
			sum = s.getUV() * 40 + s.getDB() * 40 + s.getB() * 20;
		}
		powerChatView.setProgress(sum / 100);

	}

	/**
	 * Writes one channel into the auto schedule at the timeline's mark index. It returns without a
	 * change when the list is null or empty or the index is outside 0..size-1. The schedule is
	 * changed in place and the timeline redrawn; a channel outside 0..6 changes nothing but still
	 * redraws.
	 */
	private void updateProgressOfAutoMode(int channel, int progress) {
		schedules = app.getProfile().getAutoSchedules();
		int index = timeLineView.getMarkIndex();
		if (schedules == null || schedules.size() == 0) {
			return;
		}
		if (index < 0) {
			return;
		}
		if (index > (schedules.size() - 1)) {
			return;
		}
		Schedule s = schedules.get(index);
		switch (channel) {
		case 0:
			s.setAll(progress);
			s.setUV(progress);
			s.setDB(progress);
			s.setB(progress);
			s.setG(progress);
			s.setDR(progress);
			s.setCW(progress);
			break;
		case 1:
			s.setUV(progress);
			break;
		case 2:
			s.setDB(progress);
			break;
		case 3:
			s.setB(progress);
			break;
		case 4:
			s.setG(progress);
			break;
		case 5:
			s.setDR(progress);
			break;
		case 6:
			s.setCW(progress);
			break;
		}
		timeLineView.updateView();
	}

	/**
	 * Index 4..6 exist only when more than three lights were configured. With three lights the
	 * array has four slots, so the guard keeps the writes in range.
	 */
	private void getChannelProgress() {
		channelProgress[0] = skAll.getProgress();
		channelProgress[1] = skUV.getProgress();
		channelProgress[2] = skDB.getProgress();
		channelProgress[3] = skB.getProgress();
		if (totalLights > 3) {
			channelProgress[4] = skG.getProgress();
			channelProgress[5] = skDR.getProgress();
			channelProgress[6] = skCW.getProgress();
		}
	}

	/**
	 * When the database or profile is not ready yet, it only re-arms the poll and retries on the
	 * next tick. Any mode other than auto, all-on and all-off included, takes the manual branch.
	 */
	private void updateControlView() {
		scheduleMode = Utils.readScheduleMode(mContext);
		DBAction dbAction = app.getDBAction();
		Profile profile = app.getProfile();
		if (dbAction == null || profile == null) {
			updateHandler.sendEmptyMessage(0);
			return;
		}
		if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
			timeLineView.initData();
			timeLineView.updateView();
		} else {
			updatePowerChat(profile.getManualSchedule());
			syncProgressOfManualMode();
		}
		updateHandler.sendEmptyMessage(0);
	}

	/**
	 * Refreshes from the profile each time the screen returns, since presets or other screens may
	 * have changed it.
	 */
	@Override
	public void onResume() {
		updateControlView();
		super.onResume();
	}

	/**
	 * Add, plus and minus snapshot the sliders, hand them to the timeline, unlock the sliders,
	 * store the schedule for the current mode and resend it. Delete turns edit mode off first, so
	 * the sliders follow the clock again.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_add:
			getChannelProgress();
			timeLineView.setEditMode(true);
			timeLineView.addMarkPoint(channelProgress);
			changeSeekBarState(true);
			app.getDBAction().updateSchedule(scheduleMode);
			Utils.sendScheduleMsg(scheduleMode, mHandler);
			break;
		case R.id.ll_delete:
			timeLineView.setEditMode(false);
			timeLineView.deleteMarkPoint();
			app.getDBAction().updateSchedule(scheduleMode);
			Utils.sendScheduleMsg(scheduleMode, mHandler);
			break;
		case R.id.ll_plus:
			getChannelProgress();
			timeLineView.setEditMode(true);
			timeLineView.moveMarkPoint(true, channelProgress);
			changeSeekBarState(true);
			app.getDBAction().updateSchedule(scheduleMode);
			Utils.sendScheduleMsg(scheduleMode, mHandler);
			break;
		case R.id.ll_minus:
			getChannelProgress();
			timeLineView.setEditMode(true);
			timeLineView.moveMarkPoint(false, channelProgress);
			changeSeekBarState(true);
			app.getDBAction().updateSchedule(scheduleMode);
			Utils.sendScheduleMsg(scheduleMode, mHandler);
			break;
		// With no preview running, it starts one. If the flag says a preview is running but the
		// timeline has left preview mode, it starts again instead of stopping. Starting removes
		// pending poll messages, and stopPreview or PREVIEW_DONE restart the loop.
		case R.id.ll_preview:
			if (!isPreviewOngoing) {
				isPreviewOngoing = startPreview();
				if (isPreviewOngoing) {
					ivPreview.setBackgroundResource(R.drawable.control_pause);
					updateHandler.removeMessages(0);
				}
			} else {
				if (timeLineView.isPreviewMode()) {
					isPreviewOngoing = false;
					ivPreview.setBackgroundResource(R.drawable.control_play);
					stopPreview();
				} else {
					isPreviewOngoing = startPreview();
					if (isPreviewOngoing) {
						ivPreview.setBackgroundResource(R.drawable.control_pause);
						updateHandler.removeMessages(0);
					}
				}
			}

			break;
		case R.id.ll_favor:
			// Opens a name prompt; confirming saves the auto schedules as a preset.
			createFavorDialog(mContext);
			break;
		case R.id.ll_preset:
			startActivity(new Intent(mContext, PresetActivity.class));
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stops the poll loop and drops the receiver registered by initFilter.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		updateHandler.removeMessages(0);
		mContext.unregisterReceiver(mControlReceiver);
	}

	private BroadcastReceiver mControlReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both mode broadcasts apply the mode, resend the schedule and ask for the auto/manual
			// title to be refreshed.
			if (Constants.BROADCAST_MODE_AUTO.equals(action)) {
				scheduleMode = Constants.SCHEDULE_MODE_AUTO;
				switchMode(scheduleMode);
				Utils.sendScheduleMsg(scheduleMode, mHandler);
				mContext.sendBroadcast(new Intent(
						Constants.BROADCAST_UPDATE_AUTOMANUALTITLE));
			} else if (Constants.BROADCAST_MODE_MANUAL.equals(action)) {
				scheduleMode = Constants.SCHEDULE_MODE_MANUAL;
				switchMode(scheduleMode);
				Utils.sendScheduleMsg(scheduleMode, mHandler);
				mContext.sendBroadcast(new Intent(
						Constants.BROADCAST_UPDATE_AUTOMANUALTITLE));
			} else if (Constants.BROADCAST_PROGRESS_SYNC.equals(action)) {
				// Edit mode is captured before syncing. The sliders show the timeline's current
				// mark except in manual mode, where they keep the manual values. In auto mode they
				// stay editable only while the timeline is editing a mark, and in every other mode
				// they are always editable.
				boolean modeFlag = timeLineView.getEditMode();
				// In manual mode this sync is skipped.
				if (scheduleMode != Constants.SCHEDULE_MODE_MANUAL) {
					syncProgressOfAutoMode();
				}
				if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
					if (!modeFlag) {
						changeSeekBarState(false);
					} else {
						changeSeekBarState(true);
					}
				} else {
					changeSeekBarState(true);
				}
			} else if (Constants.BROADCAST_APP_TERMINATED.equals(action)) {
				// Only the timeline's preview is stopped here; the preview flag, icon and locks
				// are not changed.
				timeLineView.stopPreview();
			} else if (Constants.BROADCAST_PREVIEW_DONE.equals(action)) {
				// Resets the preview state and restarts polling.
				isPreviewOngoing = false;
				ivPreview.setBackgroundResource(R.drawable.control_play);
				stopPreview();
				updateHandler.sendEmptyMessage(0);
			} else if (Constants.BROADCAST_PROGRESS_UPDATE.equals(action)) {
				// Outside manual mode this broadcast is ignored.
				if (scheduleMode == Constants.SCHEDULE_MODE_MANUAL) {
					Profile p = app.getProfile();
					if (p != null) {
						Schedule s = p.getManualSchedule();
						updatePowerChat(s);
						syncProgressOfManualMode();
					}
				}
			} else if (Constants.BROADCAST_CONTROL_UPDATE.equals(action)) {
				updateControlView();
			}
		}
	};

	/**
	 * Posted 1000 ms after a preview stops; sends a heartbeat to the device via Protocol.
	 */
	private Handler restoreHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Protocol.sendMsgToDevice(Protocol.HEARTBEAT, mHandler);
		}
	};

	/**
	 * Reply target passed to Utils and Protocol; it ignores every message.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * It refreshes only in auto mode when no preview runs and no mark is being edited. The All
	 * slider is left alone, and UV through CW come from indices 6 to 11 of the returned array. Any
	 * exception skips just that refresh. The re-post at the end runs in every case, so the loop
	 * lasts until its messages are removed.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			boolean modeFlag = timeLineView.getEditMode();
			if (!isPreviewOngoing && !modeFlag && scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
				timeLineView.updateNow();
				try {
					int[] values = Utils.getCurrentProgress(app,
							scheduleMode);
					skUV.setProgress(values[6]);
					skDB.setProgress(values[7]);
					skB.setProgress(values[8]);
					if (totalLights > 3) {
						skG.setProgress(values[9]);
						skDR.setProgress(values[10]);
						skCW.setProgress(values[11]);
					}
					txtPercentUV.setText(values[6] + "%");
					txtPercentDB.setText(values[7] + "%");
					txtPercentB.setText(values[8] + "%");
					if (totalLights > 3) {
						txtPercentG.setText(values[9] + "%");
						txtPercentDR.setText(values[10] + "%");
						txtPercentCW.setText(values[11] + "%");
					}
				} catch (Exception e) {
				}
			}
			sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * Trailing send scheduled by the manual-mode slider listeners once a drag pauses.
	 */
	private Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Utils.sendScheduleMsg(scheduleMode, mHandler);
		}
	};

	public boolean getMode() {
		return isAutoMode;
	}

	/**
	 * The preview button is left out so a running preview can still be stopped while the other
	 * actions are locked.
	 */
	private void changeButtonsState(boolean flag) {
		if (flag) {
			llAdd.setEnabled(true);
			llDelete.setEnabled(true);
			llMinus.setEnabled(true);
			llPlus.setEnabled(true);
			llFavor.setEnabled(true);
			llPreset.setEnabled(true);
		} else {
			llAdd.setEnabled(false);
			llDelete.setEnabled(false);
			llMinus.setEnabled(false);
			llPlus.setEnabled(false);
			llFavor.setEnabled(false);
			llPreset.setEnabled(false);
		}
	}

	/**
	 * Both clickable and enabled are set on all seven sliders, hidden ones included.
	 */
	private void changeSeekBarState(boolean flag) {
		Log.d(TAG, "changeSeekBarState=>" + flag);
		if (flag) {
			skAll.setClickable(true);
			skUV.setClickable(true);
			skDB.setClickable(true);
			skB.setClickable(true);
			skG.setClickable(true);
			skDR.setClickable(true);
			skCW.setClickable(true);

			skAll.setEnabled(true);
			skUV.setEnabled(true);
			skDB.setEnabled(true);
			skB.setEnabled(true);
			skG.setEnabled(true);
			skDR.setEnabled(true);
			skCW.setEnabled(true);
		} else {
			skAll.setClickable(false);
			skUV.setClickable(false);
			skDB.setClickable(false);
			skB.setClickable(false);
			skG.setClickable(false);
			skDR.setClickable(false);
			skCW.setClickable(false);

			skAll.setEnabled(false);
			skUV.setEnabled(false);
			skDB.setEnabled(false);
			skB.setEnabled(false);
			skG.setEnabled(false);
			skDR.setEnabled(false);
			skCW.setEnabled(false);
		}
	}

	/**
	 * The preset always stores the auto schedules, whatever mode is active. Cancelling saves
	 * nothing.
	 */
	private void createFavorDialog(Context context) {
		EditDialog mDialog = new EditDialog(context);
		mDialog.setTitle("");
		mDialog.setMyTitle(getResources().getString(R.string.txt_savefavor));
		mDialog.setContent("");
		mDialog.setTextType();
		mDialog.setEditCallback(new EditDialog.EditCallback() {

			@Override
			public void cancel() {
			}

			@Override
			public void callback(String name) {
				DBAction dbAction = app.getDBAction();
				Preset preset = new Preset();
				preset.setName(name);
				preset.setContent(Utils.assambleSchedulesInfo(app, Constants.SCHEDULE_MODE_AUTO));
				dbAction.insertPreset(preset);
			}
		});
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * Sliders and buttons are locked only if the timeline accepted the start; the result becomes
	 * isPreviewOngoing.
	 */
	private boolean startPreview() {
		boolean result = timeLineView.startPreview();
		if (result) {
			changeSeekBarState(false);
			changeButtonsState(false);
		}
		return result;
	}

	/**
	 * It unlocks the controls, stops the timeline, restarts polling and queues the heartbeat for
	 * 1000 ms later.
	 */
	private void stopPreview() {
		changeSeekBarState(true);
		changeButtonsState(true);
		timeLineView.stopPreview();
		updateHandler.sendEmptyMessage(0);
		restoreHandler.sendEmptyMessageDelayed(0, 1000);
	}
}
