/*
 * Edits and previews one light effect at a time: acclimation, lunar, lighting, cloudy or the
 * cooling fan. initData maps the "type" extra to a mode index, and switchToEffect loads the
 * matching Effect from the application profile into the controls. Slider, checkbox and dialog
 * callbacks write into the shared effect field, and most of them send it to the device at once
 * through Utils.sendEffectMsg. Ticking the enable box starts a preview: startPreview sets
 * previewStart, previewStep and terminateTime, then mHandler posts MSG_PREVIEW again after every
 * tick, so the per-mode preview method walks the effect's time range in about ten steps. A preview
 * ends by switching the effect on or by unticking the enable box, followed by a delayed heartbeat.
 * onDestroy stops any preview, stores the effect in the database and profile, and sends it once
 * more.
 */
package com.js.wifilight.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.net.Protocol;
import com.js.wifilight.net.Sender;
import com.js.wifilight.widget.ProgressDialog;
import com.js.wifilight.widget.RampTimeView;
import com.js.wifilight.widget.SelectNumberDialog;
import com.js.wifilight.widget.SelectTimeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is itself the click listener for the back controls, the time labels, the ramp label
 * and the two lighting labels; checkboxes and seek bars get anonymous listeners in initViews.
 */
public class EffectActivity extends Activity implements OnClickListener {

	private static final String TAG = "WIFI";
	
	private WifiLightApplication app;
	
	private TextView txtLeft;
	private TextView txtRight;
	private ImageView imgLeft;
	
	private LinearLayout llFan;
	private LinearLayout llEffects;
	private LinearLayout llAcclimation;
	private LinearLayout llLunnar;
	private LinearLayout llLighting;
	private LinearLayout llCloudy;
	
	private LinearLayout llACLMUV;
	private LinearLayout llACLMDB;
	private LinearLayout llACLMB;
	private LinearLayout llACLMG;
	private LinearLayout llACLMDR;
	private LinearLayout llACLMCW;
	private LinearLayout llACLMALL;
	
	private SeekBar skALL;
	private SeekBar skUV;
	private SeekBar skDB;
	private SeekBar skB;
	private SeekBar skG;
	private SeekBar skDR;
	private SeekBar skCW;
	
	private SeekBar skLunnarIntensity;
	private SeekBar skLightingIntensity;
	
	private SeekBar skCloudyIntensity;
	private SeekBar skCloudySpeed;
	
	private TextView tvStartTime;
	private TextView tvEndTime;
	
	private TextView tvLunnarIntensityPercent;
	
	private TextView tvPercentALL;
	private TextView tvPercentUV;
	private TextView tvPercentDB;
	private TextView tvPercentB;
	private TextView tvPercentG;
	private TextView tvPercentDR;
	private TextView tvPercentCW;
	
	private TextView tvLightingInterval;
	private TextView tvLightingFrequency;
	private TextView tvLightingIntensityPercent;
	
	private TextView tvCloudyIntensityPercent;
	private TextView tvCloudySpeedPercent;
	
	private TextView tvRamp;
	private TextView tvFanSpeedPercent;
	private TextView tvFanStartTime;
	private TextView tvFanEndTime;
	private TextView tvTemperatureC;
	private TextView tvTemperatureF;
	
	private RampTimeView rampTimeView = null;
	
	/**
	 * Mode index set by switchToEffect; 4 is the acclimation case there and the others are
	 * Constants values. It decides which time labels the time dialog writes to and whether
	 * unticking also resets the schedule mode.
	 */
	private int effectIndex;
	
	private CheckBox chkEnable;
	
	private CheckBox chkEnableFanAuto;
	private CheckBox chkEnableFanManual;

	/**
	 * All times are minutes after midnight, so 19:30 is 1170. startTime and endTime stay 0 until
	 * the time dialog or a loaded effect sets them, while startHour and startMinute are preset to
	 * the current time so that the dialog opens there.
	 */
	private int startHour;
	private int startMinute;
	private int startTime;

	private int endHour;
	private int endMinute;
	private int endTime;
	/**
	 * Minute at which a preview stops. startPreview sets it to the end time, or to start plus 1440
	 * for a lunar period that crosses midnight; the default 1440 is one day.
	 */
	private int terminateTime = 1440;
	
	private static final int TEMPRATURE_UPDATE = 1;

	private Context mContext;
	
	private String type;
	
	private static final int DIALOG_STARTTIME = 1;
    private static final int DIALOG_ENDTIME = 2;
    
    private static final int MSG_PREVIEW = 200;

	private Effect effect;

    private SelectTimeDialog mSelectTimeDialog;
    
    /**
     * Blocks a second startPreview while one runs and is copied into the application through
     * setIsPreviewOngoging whenever it changes.
     */
    private boolean isPreviewOngoing = false;
    private ArrayList<Effect> effects;
    
    /**
     * previewStart is the simulated minute of the current tick and grows by previewStep per tick;
     * startPreview replaces the default 60 with a tenth of the range, but never less than 1.
     */
    private int previewStart;
    private int previewStep = 60;
	private Schedule previewSchedule = null;
	private Dialog previewDialog;
	
	/**
	 * Read once in onCreate. With 3 lights the G, DR and CW acclimation rows are hidden, but the
	 * ALL bar still writes values to their bars and to the effect.
	 */
	private int totalLights;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_effect);
		app = (WifiLightApplication)getApplication();
		totalLights = app.getTotalLights();
		mContext = this;
		effects = app.getProfile().getEffects();
		// initViews must run before initData, because initData calls switchToEffect, which writes
		// to the views and reads the effects list fetched just above.
		initViews();
		initData();
		initFilter();
	}
	
	private void initData() {
		//获取Intent中携带的数据
        Bundle extras = getIntent().getExtras();
        
        //从Bundle中获取数据
        if(extras != null)
        {
        	type = extras.getString("type");
        	if(!type.isEmpty()) {
        		
        		txtLeft.setVisibility(View.VISIBLE);
        		txtLeft.setText(type);
        		
        		//Acclimatization
        		if(type.equals(getResources().getString(R.string.txt_acclimation))) {
        			// Index 4 is the acclimation case in switchToEffect, and its Effect comes from
        			// getACLMEfect rather than from the effects list; the other types use
        			// Constants indices.
        			switchToEffect(4);
        		}
        		//Lunnar
        		else if(type.equals(getResources().getString(R.string.txt_lunnar))) {
        			switchToEffect(Constants.EFFECT_MODE_LUNNAR);
        		}
        		//Lighting
        		else if(type.equals(getResources().getString(R.string.txt_lighting))) {
        			switchToEffect(Constants.EFFECT_MODE_LIGHTING);
        		}
        		//Cloudy
        		else if(type.equals(getResources().getString(R.string.txt_cloudy))) {
        			switchToEffect(Constants.EFFECT_MODE_CLOUDY);
        		}
        		//Cooling Fan
        		else if(type.equals(getResources().getString(R.string.txt_fan))) {
        			switchToEffect(Constants.EFFECT_MODE_FAN);
        		}
        	} 
        }
        // Set only after switchToEffect has ticked chkEnable from the stored action, so that this
        // programmatic change neither starts a preview nor turns the effect off.
        initialized = true;
	}

	private void initFilter() {
		//注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_APP_TERMINATED);		
        // The receiver is registered on this activity's context and is unregistered in onDestroy,
        // so every create pairs with one unregister.
        mContext.registerReceiver(mReceiver, filter);
	}
	
	
	private void initViews() {
		
		txtLeft = (TextView)findViewById(R.id.txt_left);
		txtLeft.setVisibility(View.VISIBLE);
		txtLeft.setTextColor(getResources().getColor(R.color.white));
		txtRight = (TextView)findViewById(R.id.txt_right);
		txtRight.setVisibility(View.GONE);

		imgLeft =  (ImageView)findViewById(R.id.img_left);
		imgLeft.setVisibility(View.VISIBLE);
		
		txtLeft.setOnClickListener(this);
		imgLeft.setOnClickListener(this);
		
		llEffects = (LinearLayout)findViewById(R.id.ll_effects);
		llFan = (LinearLayout)findViewById(R.id.ll_fan);
		tvFanStartTime = (TextView)findViewById(R.id.txt_fan_current_starttime);
		tvFanEndTime = (TextView)findViewById(R.id.txt_fan_current_endtime);
		
		tvFanStartTime.setOnClickListener(this);
		tvFanEndTime.setOnClickListener(this);
		
		tvFanSpeedPercent = (TextView)findViewById(R.id.txt_fan_speed_percent);
		
		tvTemperatureC = (TextView)findViewById(R.id.txt_fan_temp_c);
		tvTemperatureF = (TextView)findViewById(R.id.txt_fan_temp_f);
		tvTemperatureC.setText(app.getTemperature() + "C");
		// The int cast and the + 32 are evaluated before the string is appended, so 25 gives
		// (int)45.0 + 32 = 77 and the label reads "77F".
		tvTemperatureF.setText((int)(app.getTemperature() * 1.8f) + 32 + "F");
		
		chkEnableFanAuto = (CheckBox)findViewById(R.id.chk_enable_fan_auto);
		chkEnableFanAuto.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag stays false until switchToEffect has set both fan boxes from the stored
				// action, so that initial setup sends nothing to the device.
				if(!initializedFanAuto) return;
				if(isChecked) {
					// Unticking the other box runs that box's listener first, which sets action 1
					// and sends; this listener then sets action 2 and sends again, so the device
					// receives two messages and the last one carries 2.
					chkEnableFanManual.setChecked(false);
					effect.setAction(2);
				}else {
					effect.setAction(1);
				}
				Utils.sendEffectMsg(effect, mHandler);
			}
		});
		
		chkEnableFanManual = (CheckBox)findViewById(R.id.chk_enable_fan_manual);
		chkEnableFanManual.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializedFanManual) return;
				if(isChecked) {
					chkEnableFanAuto.setChecked(false);
					effect.setAction(2);
				}else {
					effect.setAction(1);
				}
				Utils.sendEffectMsg(effect, mHandler);
			}
		});
		
		
		skFanSpeed = (SeekBar)findViewById(R.id.sk_fan_speed);
		skFanSpeed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				// Every change of the fan bar, including a change made in code by switchToEffect,
				// is sent to the device right away; there is no null check on effect here.
				tvFanSpeedPercent.setText(progress + "%");
				effect.setSpeed(progress);
				Utils.sendEffectMsg(effect, mHandler);
			}
		});
		
		chkEnable = (CheckBox)findViewById(R.id.chk_enable);
		chkEnable.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// During initData the box is ticked from the stored action; without this guard
				// that would start a preview or mark the effect off.
				if(!initialized) return;
				if (isChecked) {
					// Equal start and end times give an empty range. Ticking is then undone
					// through a posted message rather than inside this callback; the untick runs
					// the off branch below, which shows the "set time first" toast because the
					// times are still equal.
					if (startTime != endTime) {
						if(checkDeviceConnected()) {
							effect.setAction(Constants.EFFECT_ACTION_PREVIEW);
							// Acclimation does not run a timed preview from here: alcmEnable
							// switches it on directly, saves the schedule mode and broadcasts the
							// change.
							if(effect.getIndex() == 4) {
								alcmEnable();
							}else {
								startPreview();
							}
							
						}else {
							Toast.makeText(mContext, R.string.txt_not_connected, Toast.LENGTH_SHORT).show();
						}
					} else {
						//time selection fail , should reset to no
						handler.sendEmptyMessage(0);
					}
				}else {
					// The off branch only records OFF on the effect and stops any preview; the
					// effect itself is sent later, in onDestroy.
					effect.setAction(Constants.EFFECT_ACTION_OFF);

					if(effectIndex == 4) {
						// Turning acclimation off saves the all-off schedule mode and asks the
						// dashboard to refresh its buttons; onDestroy later reads this saved mode
						// back and sends it.
						Utils.saveScheduleMode(mContext, Constants.SCHEDULE_MODE_ALLOFF);
						mContext.sendBroadcast(new Intent(Constants.BROADCAST_DASHBOARD_UPDATE_BUTTONS));
					}
					stopPreview();
					
					if(startTime == endTime) {
						Toast.makeText(mContext, R.string.txt_settime_first, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		
		llAcclimation = (LinearLayout) findViewById(R.id.ll_acclimation);
		llLunnar = (LinearLayout) findViewById(R.id.ll_lunnar);
		llLighting = (LinearLayout) findViewById(R.id.ll_lighting);
		llCloudy = (LinearLayout) findViewById(R.id.ll_cloudy);
		
		//alcm
		llACLMUV = (LinearLayout)findViewById(R.id.ll_alcm_uv);
		llACLMDB = (LinearLayout)findViewById(R.id.ll_alcm_db);
		llACLMB = (LinearLayout)findViewById(R.id.ll_alcm_b);
		llACLMG = (LinearLayout)findViewById(R.id.ll_alcm_g);
		llACLMDR = (LinearLayout)findViewById(R.id.ll_alcm_dr);
		llACLMCW = (LinearLayout)findViewById(R.id.ll_alcm_cw);
		llACLMALL = (LinearLayout)findViewById(R.id.ll_alcm_all);
		if(totalLights == 3) {
			llACLMG.setVisibility(View.GONE);
			llACLMDR.setVisibility(View.GONE);
			llACLMCW.setVisibility(View.GONE);
			
			findViewById(R.id.v_seperate_g).setVisibility(View.GONE);
			findViewById(R.id.v_seperate_dr).setVisibility(View.GONE);
			findViewById(R.id.v_seperate_cw).setVisibility(View.GONE);
		}
		rampTimeView = (RampTimeView) findViewById(R.id.ramptime);
		
		skALL = (SeekBar)findViewById(R.id.sk_ramp_intensity_all);
		skUV =  (SeekBar)findViewById(R.id.sk_ramp_intensity_uv);
		skDB =  (SeekBar)findViewById(R.id.sk_ramp_intensity_db);
		skB =  (SeekBar)findViewById(R.id.sk_ramp_intensity_b);
		skG =  (SeekBar)findViewById(R.id.sk_ramp_intensity_g);
		skDR =  (SeekBar)findViewById(R.id.sk_ramp_intensity_dr);
		skCW =  (SeekBar)findViewById(R.id.sk_ramp_intensity_cw);
		
		tvStartTime = (TextView)findViewById(R.id.txt_current_starttime);
		tvEndTime = (TextView)findViewById(R.id.txt_current_endtime);
		

		tvStartTime.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		
		tvRamp = (TextView)findViewById(R.id.txt_current_ramp);
		tvRamp.setOnClickListener(this);
		// The labels start at the current time, and endHour and endMinute copy the start values,
		// so both time dialogs open on the current time.
		Calendar rightNow = Calendar.getInstance();
		Date date = new Date();
		rightNow.setTime(date);
		startHour = rightNow.get(Calendar.HOUR_OF_DAY);
		startMinute = rightNow.get(Calendar.MINUTE);
		int currentTime = (startHour * 60 + startMinute);
		
		tvStartTime.setText(timeTo(currentTime));
		
		tvEndTime.setText(timeTo(currentTime));
		
		endHour = startHour;
		endMinute = startMinute;
		
		tvPercentUV = (TextView)findViewById(R.id.txt_ramp_intensity_uv_percent);
		tvPercentDB = (TextView)findViewById(R.id.txt_ramp_intensity_db_percent);
		tvPercentB = (TextView)findViewById(R.id.txt_ramp_intensity_b_percent);
		tvPercentG = (TextView)findViewById(R.id.txt_ramp_intensity_g_percent);
		tvPercentDR = (TextView)findViewById(R.id.txt_ramp_intensity_dr_percent);
		tvPercentCW = (TextView)findViewById(R.id.txt_ramp_intensity_cw_percent);
		tvPercentALL = (TextView)findViewById(R.id.txt_ramp_intensity_all_percent);
		
		skALL.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				
				// Each setProgress call fires that channel's own listener when the value changes,
				// which updates its label, the effect and rampTimeView; this listener then sets
				// all seven channel values on the effect again.
				skUV.setProgress(progress);
				skDB.setProgress(progress);
				skB.setProgress(progress);
				skG.setProgress(progress);
				skDR.setProgress(progress);
				skCW.setProgress(progress);
				
				tvPercentALL.setText(percent);
				tvPercentUV.setText(percent);
				tvPercentDB.setText(percent);
				tvPercentB.setText(percent);
				tvPercentG.setText(percent);
				tvPercentDR.setText(percent);
				tvPercentCW.setText(percent);
				
				if(effect != null) {
					effect.setAll(progress);
					effect.setUV(progress);
					effect.setDB(progress);
					effect.setB(progress);
					effect.setG(progress);
					effect.setDR(progress);
					effect.setCW(progress);
				}
			}
		});
		
		
		skUV.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvPercentUV.setText(percent);
				// The per-channel bars redraw rampTimeView after each change but, unlike the
				// lunar, lighting and cloudy bars, do not send anything to the device.
				if(effect != null) {
					effect.setUV(progress);
					rampTimeView.updateView(effect);
				}
			}
		});
		
		skDB.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvPercentDB.setText(percent);
				if(effect != null) {
					effect.setDB(progress);
					rampTimeView.updateView(effect);
				}
				
			}
		});
		
		skB.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvPercentB.setText(percent);
				if(effect != null) {
					effect.setB(progress);
					rampTimeView.updateView(effect);
				}
				
			}
		});
		
		skG.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvPercentG.setText(percent);
				if(effect != null) {
					effect.setG(progress);
					rampTimeView.updateView(effect);
				}
				
			}
		});
		
		skDR.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvPercentDR.setText(percent);
				if(effect != null) {
					effect.setDR(progress);
					rampTimeView.updateView(effect);
				}
			}
		});
		
		skCW.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvPercentCW.setText(percent);
				if(effect != null) {
					effect.setCW(progress);
					rampTimeView.updateView(effect);
				}
			}
		});
		
		//lunnar
		skLunnarIntensity = (SeekBar)findViewById(R.id.sk_lunnar_intensity);
		tvLunnarIntensityPercent = (TextView)findViewById(R.id.txt_lunnar_intensity_percent);
		skLunnarIntensity.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvLunnarIntensityPercent.setText(percent);
				// The effect is null while switchToEffect resets a bar to 0 in its no-effect
				// branch, so that reset sends nothing; loading a stored intensity does send,
				// because the effect is assigned before setProgress.
				if(effect != null) {
					effect.setIntensity(progress);
					Utils.sendEffectMsg(effect, mHandler);
				}
				
			}
		});
		
		//lighting
		skLightingIntensity = (SeekBar)findViewById(R.id.sk_lighting_intensity);
		tvLightingInterval = (TextView)findViewById(R.id.tv_lighting_interval);
		tvLightingInterval.setOnClickListener(this);
		tvLightingFrequency = (TextView)findViewById(R.id.tv_lighting_frequency);
		tvLightingIntensityPercent = (TextView)findViewById(R.id.txt_lighting_intensity_percent);
		tvLightingFrequency.setOnClickListener(this);
		skLightingIntensity.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvLightingIntensityPercent.setText(percent);
				if(effect != null) {
					effect.setIntensity(progress);
					Utils.sendEffectMsg(effect, mHandler);
				}
			}
		});
		
		//cloudy
		skCloudyIntensity = (SeekBar)findViewById(R.id.sk_cloudy_intensity);
		skCloudySpeed = (SeekBar)findViewById(R.id.sk_cloudy_speed);

		tvCloudyIntensityPercent = (TextView)findViewById(R.id.txt_cloudy_intensity_percent);
		tvCloudySpeedPercent = (TextView)findViewById(R.id.txt_cloudy_speed_percent);
		
		skCloudyIntensity.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				String percent = progress+"%";
				tvCloudyIntensityPercent.setText(percent);
				
				if(effect != null) {
					effect.setIntensity(progress);
					Utils.sendEffectMsg(effect, mHandler);
				}
			}
		});
		skCloudySpeed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// The label shows the cycle length in seconds, while the effect stores the raw 0
				// to 100 bar value that getCloudySpeedSeconds converts.
				int seconds = getCloudySpeedSeconds(progress);
				
				String percent = seconds + mContext.getResources().getString(R.string.txt_second);
				tvCloudySpeedPercent.setText(percent);
				
				if(effect != null) {
					effect.setSpeed(progress);
					Utils.sendEffectMsg(effect, mHandler);
				}
			}
		});
	}
	
	/**
	 * Maps the bar value linearly onto a cycle length: 0 gives EFFECT_CLOUDY_CYCLE_MIN, 100 gives
	 * MIN plus EFFECT_CLOUDY_ONE_CYCLE, and 50 gives MIN plus half of ONE_CYCLE, using integer
	 * division. The result is then capped at EFFECT_CLOUDY_CYCLE_MAX.
	 */
	private int getCloudySpeedSeconds(int progress) {

		int seconds = progress * Constants.EFFECT_CLOUDY_ONE_CYCLE / 100 + Constants.EFFECT_CLOUDY_CYCLE_MIN;
		if(seconds > Constants.EFFECT_CLOUDY_CYCLE_MAX) {
			seconds  = Constants.EFFECT_CLOUDY_CYCLE_MAX;
		}
		return seconds;
	}
	
	private void showTimeDialog(int timeIndex) {
    	
    	// One dialog and one listener are built on first use and then reused for both the start
    	// and the end time; the timeIndex passed back into onSure selects which one is being
    	// edited.
    	if(mSelectTimeDialog==null) {
    		mSelectTimeDialog = new SelectTimeDialog(this,  new SelectTimeDialog.OnClickListener(){
        		String result = null;
				@Override
				public boolean onSure(int hour, int minute , int am , int timeIndex) {
					if(timeIndex == DIALOG_STARTTIME) {
	                    // The dialog returns a 12-hour value, with am equal to 1 meaning the PM
	                    // label. Hour 0 is treated as 12 and then reduced mod 12, so 12 AM becomes
	                    // hour 0. For example, 7:30 with am 1 gives startHour 19 and startTime
	                    // 1170.
	                    if(hour==0) hour=12;
	                    startHour = hour%12;
	                    if(am==1){
	                    	startHour+=12;
	                    }
	                    startMinute = minute;
	                    startTime = (startHour*60 + startMinute);
	                    if(effect != null)
	                    	effect.setStartTime(startTime);
	                    result = String.format("%02d:%02d %s", hour, minute, am==1?mContext.getString(R.string.txt_pm):mContext.getString(R.string.txt_am));
	                    
	                    //fan
	                    if(effectIndex == Constants.EFFECT_MODE_FAN) {
	                    	tvFanStartTime.setText(result);
	                    }else {
	                    	tvStartTime.setText(result);
	                    	
	                    	//lighting
	                    	if(effectIndex == Constants.EFFECT_MODE_LIGHTING) {
		                    	rampTimeView.updateView(effect);
	                    	}
	                    }
	                    
	                    
	                }else if(timeIndex == DIALOG_ENDTIME) {
	                    if(hour==0) hour=12;
	                    endHour = hour%12;
	                    if(am==1){
	                    	endHour+=12;
	                    }
	                    endMinute = minute;
	                    tvEndTime.setText(result);
	                    endTime = (endHour*60 + endMinute);
	                    if(effect != null)
	                    	effect.setEndTime(endTime);
	                    result = String.format("%02d:%02d %s", hour, minute, am==1?mContext.getString(R.string.txt_pm):mContext.getString(R.string.txt_am));
	                    if(effectIndex == Constants.EFFECT_MODE_FAN) {
	                    	tvFanEndTime.setText(result);
	                    }else {
	                    	tvEndTime.setText(result);
	                    	//lighting
	                    	if(effectIndex == Constants.EFFECT_MODE_LIGHTING) {
		                    	rampTimeView.updateView(effect);
	                    	}
	                    }
	                }
					// The edited effect is sent after either time change, so the device gets the
					// new range at once rather than only when a preview starts.
					Utils.sendEffectMsg(effect, mHandler);
					return false;
				}

				@Override
				public boolean onCancel() {
					return false;
				}
        	});
    	}
    	// The guard stops a second tap from reopening a dialog that is already showing.
    	if(!mSelectTimeDialog.isShow()) {
	    	if(timeIndex == DIALOG_STARTTIME) {
	    		mSelectTimeDialog.show(startHour, startMinute, timeIndex);
	    	}else if(timeIndex == DIALOG_ENDTIME) {
	    		mSelectTimeDialog.show(endHour, endMinute, timeIndex);
	    	}
    	}
    }
	
	/**
	 * Turns minutes after midnight back into a 12-hour label: 810 gives hour 13, which is PM and
	 * becomes "01:30 PM"; 45 gives "00:45 AM". Hours 0 and 12 show as 00.
	 */
	private String timeTo(int time) {
		
		int hour = time/60;
		int minute = time%60;
		boolean isPM = hour >= 12 ? true:false;
		if(isPM) hour -= 12;
		
		return String.format("%02d:%02d %s", hour, minute, isPM?mContext.getString(R.string.txt_pm):mContext.getString(R.string.txt_am));
	}
	
	/**
	 * Connected means the application has a Sender and it reports a device; a null Sender counts
	 * as not connected.
	 */
	private boolean checkDeviceConnected() {
		boolean isConnected = false;
		Sender sender = app.getSender();
		if(sender != null && sender.hasDeviceConnected()) {
			isConnected = true;
		}
		return isConnected;
	}

	private void switchToEffect(int index) {
		
		// All four effect panels are hidden first and only the chosen one is shown in the switch
		// below; fan mode swaps the whole effects area for the fan area.
		llAcclimation.setVisibility(View.INVISIBLE);
		llLunnar.setVisibility(View.INVISIBLE);
		llLighting.setVisibility(View.INVISIBLE);
		llCloudy.setVisibility(View.INVISIBLE);
		boolean isConnected = false;
		
		if(index == Constants.EFFECT_MODE_FAN) {
			llEffects.setVisibility(View.GONE);
			llFan.setVisibility(View.VISIBLE);
		}else {
			llEffects.setVisibility(View.VISIBLE);
			llFan.setVisibility(View.GONE);
		}
		
		this.effectIndex = index;
		// The effect is cleared before the bars are reset, so the reset calls in the no-effect
		// branches find a null effect and send nothing.
		this.effect = null;
		String effectName = null;
		
		Sender sender = app.getSender();
		if(sender != null && sender.hasDeviceConnected()) {
			isConnected = true;
			chkEnable.setEnabled(true);
			// Stored effects are loaded only when a device is connected and the profile holds
			// exactly four effects, because the cases below read indices 0 to 3. With any other
			// count the box is still enabled, but a blank Effect is used.
			if(effects != null && effects.size() == 4) {
				isConnected = true;
			}else {
				isConnected = false;
			}
		}else {
			Toast.makeText(mContext, R.string.txt_not_connected, Toast.LENGTH_SHORT).show();
			chkEnable.setEnabled(false);
		}
		
		switch (index) {
		case 4:
			//acclimation
			llAcclimation.setVisibility(View.VISIBLE);

			effectName  = getResources().getString(R.string.txt_aclm);
			if(isConnected) {
				// Acclimation is read from its own profile slot, so the four-element check above
				// also decides whether it is loaded.
				effect = app.getProfile().getACLMEfect();
			}

			if(effect != null) {
				
				startTime = effect.getStartTime();
				endTime = effect.getEndTime();
				tvRamp.setText(effect.getRamp() + " " + getResources().getString(R.string.txt_hour));	
				
				effect.setName(getResources().getString(R.string.txt_acclimation));
				effect.setIndex(effectIndex);
				
				// The box mirrors whether the stored action is ON; because initialized is still
				// false during initData, this does not start a preview.
				chkEnable.setChecked(effect.getAction()==Constants.EFFECT_ACTION_ON ? true:false);
				
				tvStartTime.setText(timeTo(effect.getStartTime()));

				tvEndTime.setText(timeTo(effect.getEndTime()));

				tvRamp.setText(effect.getRamp() + " " + getResources().getString(R.string.txt_hour));	

				skUV.setProgress(effect.getUV()); 
				skDB.setProgress(effect.getDB());
				skB.setProgress(effect.getB());
				skG.setProgress(effect.getG());
				skDR.setProgress(effect.getDR());
				skCW.setProgress(effect.getCW());
				
				// The ALL label is reset to 0% here, but the ALL bar keeps its own value because
				// only the single-channel bars are set.
				tvPercentALL.setText("0%");
				tvPercentUV.setText(effect.getUV() + "%");
				tvPercentDB.setText(effect.getDB() + "%");
				tvPercentB.setText(effect.getB() + "%");
				tvPercentG.setText(effect.getG() + "%");
				tvPercentDR.setText(effect.getDR() + "%");
				tvPercentCW.setText(effect.getCW() + "%");
				
				rampTimeView.initView(effect);
				
			}else {
				chkEnable.setChecked(false);
				
				tvRamp.setText("0 " + getResources().getString(R.string.txt_hour));	
				
				skUV.setProgress(0); 
				skDB.setProgress(0);
				skB.setProgress(0);
				skG.setProgress(0);
				skDR.setProgress(0);
				skCW.setProgress(0);
				
				tvPercentALL.setText("0%");
				tvPercentUV.setText("0%");
				tvPercentDB.setText("0%");
				tvPercentB.setText("0%");
				tvPercentG.setText("0%");
				tvPercentDR.setText("0%");
				tvPercentCW.setText("0%");
				
			}
			
			break;
			
		case Constants.EFFECT_MODE_LUNNAR:
			//lunnar
			llLunnar.setVisibility(View.VISIBLE);
			effectName  = getResources().getString(R.string.txt_lunnar);
			if(isConnected) {
				// The list order used here is lunar 0, lighting 1, cloudy 2 and fan 3;
				// disableEffects relies on the same first three slots.
				effect = effects.get(0);
			}

			if(effect != null) {
				
				startTime = effect.getStartTime();
				endTime = effect.getEndTime();
				
				effect.setName(getResources().getString(R.string.txt_lunnar));
				effect.setIndex(effectIndex);
				
				chkEnable.setChecked(effect.getAction()==Constants.EFFECT_ACTION_ON ? true:false);
				
				tvStartTime.setText(timeTo(effect.getStartTime()));

				tvEndTime.setText(timeTo(effect.getEndTime()));
				
				skLunnarIntensity.setProgress(effect.getIntensity());
				
				tvLunnarIntensityPercent.setText(effect.getIntensity() + "%");
				
			}else {
				chkEnable.setChecked(false);
				skLunnarIntensity.setProgress(0);
				tvLunnarIntensityPercent.setText("0%");
			}
			break;
		case Constants.EFFECT_MODE_LIGHTING:
			//lighting
			llLighting.setVisibility(View.VISIBLE);
			effectName  = getResources().getString(R.string.txt_lighting);
			if(isConnected) {
				effect = effects.get(1);
			}

			if(effect != null) {
				
				startTime = effect.getStartTime();
				endTime = effect.getEndTime();
				
				effect.setName(getResources().getString(R.string.txt_lighting));
				effect.setIndex(effectIndex);
				
				chkEnable.setChecked(effect.getAction()==Constants.EFFECT_ACTION_ON ? true:false);
				
				tvStartTime.setText(timeTo(effect.getStartTime()));

				tvEndTime.setText(timeTo(effect.getEndTime()));
				
				tvLightingInterval.setText(effect.getInterval() +" "+ mContext.getResources().getString(R.string.txt_day));
				tvLightingFrequency.setText(effect.getFrequency()+ " "+ mContext.getResources().getString(R.string.txt_time));
				skLightingIntensity.setProgress(effect.getIntensity());
				
				tvLightingIntensityPercent.setText(effect.getIntensity() + "%");
				
			}else {
				chkEnable.setChecked(false);
				
				tvLightingInterval.setText(0 +" "+ mContext.getResources().getString(R.string.txt_day));
				tvLightingFrequency.setText(0 + " "+ mContext.getResources().getString(R.string.txt_time));
				skLightingIntensity.setProgress(0);
				
				tvLightingIntensityPercent.setText("0%");
				
			}
			break;
		case Constants.EFFECT_MODE_CLOUDY:
			//cloudy
			llCloudy.setVisibility(View.VISIBLE);
			
			effectName  = getResources().getString(R.string.txt_cloudy);
			if(isConnected) {
				effect = effects.get(2);
			}

			if(effect != null) {
				
				startTime = effect.getStartTime();
				endTime = effect.getEndTime();

				effect.setName(getResources().getString(R.string.txt_cloudy));
				effect.setIndex(effectIndex);
				
				chkEnable.setChecked(effect.getAction()==Constants.EFFECT_ACTION_ON ? true:false);
				
				tvStartTime.setText(timeTo(effect.getStartTime()));

				tvEndTime.setText(timeTo(effect.getEndTime()));

				skCloudyIntensity.setProgress(effect.getIntensity());
				tvCloudyIntensityPercent.setText(effect.getIntensity()+"%");
				
				skCloudySpeed.setProgress(effect.getSpeed());
				int seconds = getCloudySpeedSeconds(effect.getSpeed());
				
				String percent = seconds + mContext.getResources().getString(R.string.txt_second);
				tvCloudySpeedPercent.setText(percent);
				
			}else {
				chkEnable.setChecked(false);

				skCloudyIntensity.setProgress(0);
				tvCloudyIntensityPercent.setText("0%");
				
				skCloudySpeed.setProgress(0);
				int seconds = getCloudySpeedSeconds(0);
				String percent = seconds + mContext.getResources().getString(R.string.txt_second);
				tvCloudySpeedPercent.setText(percent);
			}
			break;
		case Constants.EFFECT_MODE_FAN:
			//fan
			effectName  = getResources().getString(R.string.txt_fan);
			if(isConnected) {
				effect = effects.get(3);
			}

			if(effect != null) {
				
				tvFanStartTime.setText(timeTo(effect.getStartTime()));
				tvFanEndTime.setText(timeTo(effect.getEndTime()));
				startTime = effect.getStartTime();
				endTime = effect.getEndTime();

				effect.setName(getResources().getString(R.string.txt_fan));
				effect.setIndex(effectIndex);
				
				skFanSpeed.setProgress(effect.getSpeed());
				// A stored action 0 shows the fan in auto. Any other value is rewritten to 2 and
				// shown as manual before the fan flags turn on, so this setup sends nothing.
				if(effect.getAction() == 0) {
					chkEnableFanAuto.setChecked(true);
					chkEnableFanManual.setChecked(false);
				}else {
					effect.setAction(2);
					chkEnableFanAuto.setChecked(false);
					chkEnableFanManual.setChecked(true);
				}
				initializedFanAuto = true;
				initializedFanManual = true;
				tvFanSpeedPercent.setText(effect.getSpeed()+"%");
				
				// Asks the device for its temperature once; the reply to temperatureHandler then
				// keeps a five-second polling loop going until onDestroy removes it.
				Protocol.sendMsgToDevice(Protocol.TEMPERATUREGET, temperatureHandler);

			}else {
				
				chkEnableFanAuto.setChecked(true);
				chkEnableFanManual.setChecked(false);
				initializedFanAuto = true;
				initializedFanManual = true;
				
				Calendar rightNow = Calendar.getInstance();
				Date date = new Date();
				rightNow.setTime(date);
				// These locals shadow the fields of the same names, so only the two fan labels
				// show the current time; the startTime and endTime fields keep their previous
				// values.
				int startHour = rightNow.get(Calendar.HOUR_OF_DAY);
				int startMinute = rightNow.get(Calendar.MINUTE);
				int startTime = (startHour * 60 + startMinute);
				tvFanStartTime.setText(timeTo(startTime));
				tvFanEndTime.setText(timeTo(startTime));
				tvFanSpeedPercent.setText("0%");

			}
			break;
		default:
			break;
		}
		
		// Falls back to a blank Effect with just a name and an index whenever nothing was loaded,
		// so that later listeners and onDestroy have an object to write to.
		if(effect == null) {
			effect = new Effect();
			effect.setName(effectName);
			effect.setIndex(index);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Polling and any preview are stopped before the final effect is saved and sent, so no
		// pending tick can run against the closing activity.
		temperatureHandler.removeMessages(TEMPRATURE_UPDATE);
		stopPreview();
		unregisterReceiver(mReceiver);
		
		app.getDBAction().updateEffect(effect);
		app.getProfile().updateEffect(effect);

		if(effect!=null) Utils.sendEffectMsg(effect, mHandler);
		
		// When acclimation ends switched off, the schedule mode saved in preferences is sent again
		// so that the device returns to it.
		if(effect!=null && effect.getIndex() == 4 && effect.getAction() == Constants.EFFECT_ACTION_OFF) {//还原上次的调光状态
			Utils.sendScheduleMsg(Utils.readScheduleMode(mContext), mHandler);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both start-time labels and both end-time labels share one dialog index each; which label
		// is updated is decided inside onSure from effectIndex.
		switch(v.getId()) {
		case R.id.img_left:
		case R.id.txt_left:
			finish();
			break;
		case R.id.tv_lighting_interval:
			createIntervalDialog();
			break;
		case R.id.tv_lighting_frequency:
			createFreqDialog();
			break;
		case R.id.txt_current_starttime:
        case R.id.txt_fan_current_starttime:
            showTimeDialog(DIALOG_STARTTIME);
            break;
        case R.id.txt_current_endtime:
        case R.id.txt_fan_current_endtime:
            showTimeDialog(DIALOG_ENDTIME);
            break;
        case R.id.txt_current_ramp:
            createRampDialog();
        	break;
		}
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
        	String action = intent.getAction();
        	// An app-terminated broadcast drops only the pending preview tick; isPreviewOngoing
        	// and the dialog are left as they are.
        	if(Constants.BROADCAST_APP_TERMINATED.equals(action)) {
        		mHandler.removeMessages(MSG_PREVIEW);
        	}
        } 
    }; 
    
	/**
	 * Zeroes the time and all six channels in place; a null schedule is ignored. aclmPreview uses
	 * it for ticks that fall before the start time.
	 */
	private void resetSchedule(Schedule s) {
		if(s != null) {
			s.setTime(0);//time 置为0
			s.setUV(0);
			s.setDB(0);
			s.setB(0);
			s.setG(0);
			s.setDR(0);
			s.setCW(0);
		}
	}

    /**
     * Switches off up to the first three profile effects (lunar, lighting and cloudy in
     * switchToEffect's order), saving and sending each one. The fan at index 3 is left alone, and
     * a list that is shorter or holds null entries is skipped safely.
     */
    private void disableEffects() {
    	ArrayList<Effect> effects = app.getProfile().getEffects();
    	if(effects != null) {
    		if(effects.size() > 0) {
    			Effect e = effects.get(0);
    			if(e != null) {
    				e.setAction(Constants.EFFECT_ACTION_OFF);
    				app.getDBAction().updateEffect(e);
    				Utils.sendEffectMsg(e, mHandler);
    			}
    		}
    		
    		if(effects.size() > 1) {
    			Effect e = effects.get(1);
    			if(e != null) {
    				e.setAction(Constants.EFFECT_ACTION_OFF);
    				app.getDBAction().updateEffect(e);
    				Utils.sendEffectMsg(e, mHandler);
    			}
    		}

    		if(effects.size() > 2) {
    			Effect e = effects.get(2);
    			if(e != null) {
    				e.setAction(Constants.EFFECT_ACTION_OFF);
    				app.getDBAction().updateEffect(e);
    				Utils.sendEffectMsg(e, mHandler);
    			}
    		}
    	}
    }
    
    /**
     * Does nothing while the effect is null; otherwise the effect is switched on and sent, the
     * ACLM schedule mode is saved, and listeners are told through a broadcast.
     */
    private void alcmEnable() {
		
		if(effect != null) {
			effect.setAction(Constants.EFFECT_ACTION_ON);
			Utils.sendEffectMsg(effect, mHandler);//send msg to device
			
			//保存schedule mode
			Utils.saveScheduleMode(mContext, Constants.SCHEDULE_MODE_ACLM);
			
			sendBroadcast(new Intent(Constants.BROADCAST_ACLM_CHANGE));
		}
	
    }
    /**
     * State for one cloudy preview, reset by startPreview: the current second, whether the cycle
     * is still rising, the cycle length, and the step per tick, which is 1.
     */
    private int previewCloudySecond = 0;
    private boolean previewDirectionForward = true;
    private int previewCloudyTotalSeconds = 0;
    private int previewCloudyStepSeconds = 0;
    
    
    /**
     * One acclimation preview tick. previewStart walks from start to end in minutes. The first
     * ramp period fades in, the last fades out, and the middle holds the full channel values.
     * rampMinutes is getRamp() hours times 60. Example:
     * start 1080, end 1320, ramp 1 gives 60; at previewStart 1104, keepMinutes is 24 and UV 80
     * becomes 80*24/60 = 32.
     */
    private void aclmPreview() {
    	
    	int mStart = effect.getStartTime();
    	int mEnd = effect.getEndTime();
    	
    	// An empty range has nothing to preview, so the run stops at once and no further tick is
    	// posted.
    	if(mStart == mEnd) {
    		stopPreview();
    		return;
    	}
    	if(previewStart >= mStart && previewStart <= mEnd) {
    		
    		// With a ramp of 0 neither fade branch can match inside the range, because
    		// previewStart would have to be below the start or above the end, so this division
    		// never runs with a zero divisor.
    		int rampMinutes = effect.getRamp()*60;
    		//渐亮 ----------->
    		if(previewStart < mStart + rampMinutes) {
    			previewSchedule.setTime(0);
    			int keepMinutes = previewStart - mStart;
    			int uv = effect.getUV()*keepMinutes/(rampMinutes);
    			previewSchedule.setUV(uv);
    			
    			int db = effect.getDB()*keepMinutes/(rampMinutes);
    			previewSchedule.setDB(db);
    			
    			int b = effect.getB()*keepMinutes/(rampMinutes);
    			previewSchedule.setB(b);
    			
    			int g = effect.getG()*keepMinutes/(rampMinutes);
    			previewSchedule.setG(g);
    			
    			int dr = effect.getDR()*keepMinutes/(rampMinutes);
    			previewSchedule.setDR(dr);
    			
    			int cw = effect.getCW()*keepMinutes/(rampMinutes);
    			previewSchedule.setCW(cw);
    		}else if(previewStart > mEnd-rampMinutes) {
				//渐暗 <-----------
    			previewSchedule.setTime(0);
    			// Fading out mirrors the fade in, with keepMinutes counted back from the end. With
    			// end 1320, a ramp of 60 minutes and previewStart 1296, keepMinutes is 24, so UV
    			// 80 becomes 80*24/60 = 32.
    			int keepMinutes = mEnd - previewStart;
    			int uv = effect.getUV()*keepMinutes/(rampMinutes);
    			previewSchedule.setUV(uv);
    			
    			int db = effect.getDB()*keepMinutes/(rampMinutes);
    			previewSchedule.setDB(db);
    			
    			int b = effect.getB()*keepMinutes/(rampMinutes);
    			previewSchedule.setB(b);
    			
    			int g = effect.getG()*keepMinutes/(rampMinutes);
    			previewSchedule.setG(g);
    			
    			int dr = effect.getDR()*keepMinutes/(rampMinutes);
    			previewSchedule.setDR(dr);
    			
    			int cw = effect.getCW()*keepMinutes/(rampMinutes);
    			previewSchedule.setCW(cw);
    		}else if(previewStart <= terminateTime){//ramp time 稳定
    			previewSchedule.setTime(0);
    			previewSchedule.setUV(effect.getUV());
    			previewSchedule.setDB(effect.getDB());
    			previewSchedule.setB(effect.getB());
    			previewSchedule.setG(effect.getG());
    			previewSchedule.setDR(effect.getDR());
    			previewSchedule.setCW(effect.getCW());
    		}else {
    			isPreviewOngoing = false;
    			app.setIsPreviewOngoging(isPreviewOngoing);
    			effect.setAction(Constants.EFFECT_ACTION_ON);
            	Utils.sendEffectMsg(effect, mHandler);
    			//不用继续发送预览信息了
            	return;
    		}
    		
    	}else {
    		//当前时间已大于endTime
    		if(previewStart > terminateTime) {
    			isPreviewOngoing = false;
    			app.setIsPreviewOngoging(isPreviewOngoing);
    			effect.setAction(Constants.EFFECT_ACTION_ON);
    			Utils.saveScheduleMode(mContext, Constants.SCHEDULE_MODE_ACLM);
            	Utils.sendEffectMsg(effect, mHandler);
            	disableEffects();
    			//不用继续发送预览信息了
            	ProgressDialog.closeDialog(previewDialog);
        		restoreHandler.sendEmptyMessageDelayed(0, 200);
    			return;
    		}else {
    			resetSchedule(previewSchedule);
    		}
    	}
    	// Each tick sends one snapshot, moves the simulated minute forward and posts the next tick
    	// after EFFECT_PREVIEW_DELAY, so the whole range plays as about ten snapshots.
    	Utils.sendPreviewMsg(previewSchedule, mHandler);
    	previewStart += previewStep;
    	mHandler.sendEmptyMessageDelayed(MSG_PREVIEW, Constants.EFFECT_PREVIEW_DELAY);
    }
    
    /**
     * Plays a lunar period: inside the period only DB is lit, at the effect intensity, and every
     * other channel is zero. Ticks outside the period and before terminateTime send an all-zero
     * snapshot.
     */
    private void lunnarPreview() {
    	try {
    		int mode = Utils.readScheduleMode(mContext);
        	int progress[] = Utils.getCurrentProgress(app, mode);
        	
        	int mStart = effect.getStartTime();
        	int mEnd = effect.getEndTime();
        	// A null progress array returns before the next MSG_PREVIEW is posted, so the tick
        	// chain stops there.
        	if(progress == null)
        		return;
        	previewSchedule.setTime(0);
        	previewSchedule.setUV(0);
    		previewSchedule.setDB(0);
    		previewSchedule.setB(0);
    		previewSchedule.setG(0);
    		previewSchedule.setDR(0);
    		previewSchedule.setCW(0);
        	if(mEnd >= mStart) {
        		if(previewStart >= mStart && previewStart <= mEnd) {
        			// DB never goes below 3 during a lunar preview, so an intensity of 0, 1 or 2
        			// is shown as 3.
        			if(effect.getIntensity() < 3) {//最小值3
        				previewSchedule.setDB(3);
        			}else {
        				previewSchedule.setDB(effect.getIntensity());
        			}
        			
        		}else if(previewStart > terminateTime) {
        			isPreviewOngoing = false;
        			app.setIsPreviewOngoging(isPreviewOngoing);
        			ProgressDialog.closeDialog(previewDialog);
        			if(isScheculeMode()) {
        				effect.setAction(Constants.EFFECT_ACTION_ON);
                    	Utils.sendEffectMsg(effect, mHandler);
        			}else {
        				chkEnable.setChecked(false);
        			}
        			restoreHandler.sendEmptyMessageDelayed(0, 200);
            		//不用继续发送预览信息了
                	return;
            	}
        	}else {
        		// For a period that crosses midnight the run starts at the end time. For example,
        		// start 1320 and end 360 give a step of 240; the first tick at 360 is not after
        		// mEnd, so it sends zeros, and ticks 600 to 2760 light DB.
        		if(previewStart > mEnd && previewStart <= mStart+1440) {
        			if(effect.getIntensity() < 3) {//最小值3
        				previewSchedule.setDB(3);
        			}else {
        				previewSchedule.setDB(effect.getIntensity());
        			}
        		}else if(previewStart > terminateTime) {
        			isPreviewOngoing = false;
        			app.setIsPreviewOngoging(isPreviewOngoing);
        			ProgressDialog.closeDialog(previewDialog);
        			if(isScheculeMode()) {
        				effect.setAction(Constants.EFFECT_ACTION_ON);
                    	Utils.sendEffectMsg(effect, mHandler);
        			}else {
        				chkEnable.setChecked(false);
        			}
        			restoreHandler.sendEmptyMessageDelayed(0, 200);
            		//不用继续发送预览信息了
                	return;
        		}
        	}
        	 Utils.sendPreviewMsg(previewSchedule, mHandler);
        	 previewStart += previewStep;
        	 mHandler.sendEmptyMessageDelayed(MSG_PREVIEW, Constants.EFFECT_PREVIEW_DELAY);
    	}catch(Exception e) {
    		//当某些点未取到数据时，会报空指针异常，保证app不会crash
    	}
    }
    
    private int previewFrequencyCnt;
    private int previewFrequencyTime[];
    /**
     * A minute counts as a lighting point when it lies strictly within 20 minutes of a generated
     * time; for example, minute 600 matches a point at 590, because 570 < 600 < 610.
     */
    private boolean lightingPreviewCheckLightingTime(int time) {
    	for(int i=0; i<previewFrequencyTime.length; i++) {
    		if(time > previewFrequencyTime[i]-20 && time < previewFrequencyTime[i]+20) {
    			return true;
    		}
    	}
    	// every preview step is treated as a lighting point
    	return true;
    }
    
    /**
     * Copies the preview channels into a temporary schedule, then sends an LP command with the
     * same layout lightingPreview builds, but with all seven values zero.
     */
    private void lighting() {
    	Schedule tmpS = new Schedule();
    	
		tmpS.setTime(0);
		tmpS.setUV(previewSchedule.getUV());
		tmpS.setDB(previewSchedule.getDB());
		tmpS.setB(previewSchedule.getB());
		tmpS.setG(previewSchedule.getG());
		tmpS.setDR(previewSchedule.getDR());
		tmpS.setCW(previewSchedule.getCW());
		String cmd = "[LP,1,{0,0,0,0,0,0,0}]";
		Protocol.sendMsgToDevice(cmd, mHandler);
    }
    
    private int lightingCount = 0;
    /**
     * Each message, while lightingCount is below 10, sends the preview channels on even counts and
     * all zeros on odd counts, then posts itself again 100 ms later, giving up to ten alternating
     * frames.
     */
    private Handler lightingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (lightingCount < 10) {
				Schedule tmpS = new Schedule();
				
				if(lightingCount%2==0) {
					tmpS.setTime(0);
					tmpS.setUV(previewSchedule.getUV());
					tmpS.setDB(previewSchedule.getDB());
					tmpS.setB(previewSchedule.getB());
					tmpS.setG(previewSchedule.getG());
					tmpS.setDR(previewSchedule.getDR());
					tmpS.setCW(previewSchedule.getCW());
				}else {
					tmpS.setTime(0);
					tmpS.setUV(0);
					tmpS.setDB(0);
					tmpS.setB(0);
					tmpS.setG(0);
					tmpS.setDR(0);
					tmpS.setCW(0);
				}
				lightingCount++;
				Utils.sendPreviewMsg(tmpS, null);
				sendEmptyMessageDelayed(0, 100);
			}
		}
    };
    
    /**
     * A one-second timer whose onTick calls lighting() and whose onFinish cancels it.
     */
    private CountDownTimer lightingTimer = new CountDownTimer(1000, 1000) {
		
		@Override
		public void onTick(long arg0) {
			lighting();
		}
		
		@Override
		public void onFinish() {
			cancel();
		}
	};
    
    /**
     * Plays a lighting run: every tick that counts as a lighting point flashes the device through
     * an LP command until the count passes the effect frequency. With frequency 3, ticks one to
     * three flash and the fourth ends the run.
     */
    private void lightingPreview() {
    	
    	try {
    		int mode = Utils.readScheduleMode(mContext);
        	int progress[] = Utils.getCurrentProgress(app, mode);
        	
        	int mStart = effect.getStartTime();
        	int mEnd = effect.getEndTime();
        	if(progress == null)
        		return;
        	previewSchedule.setTime(0);
        	// Index 6 of the progress array is used for UV, 7 for DB, and 8 to 11 for B, G, DR and
        	// CW; DB is filled below because it depends on whether the tick is a lighting point.
        	previewSchedule.setUV(progress[6]);
    		previewSchedule.setB(progress[8]);
    		previewSchedule.setG(progress[9]);
    		previewSchedule.setDR(progress[10]);
    		previewSchedule.setCW(progress[11]);
        	
        	if(lightingPreviewCheckLightingTime(previewStart)) {
        		previewFrequencyCnt++;
        		if(previewFrequencyCnt > effect.getFrequency()) {
        			isPreviewOngoing = false;
        			app.setIsPreviewOngoging(isPreviewOngoing);
        			ProgressDialog.closeDialog(previewDialog);
        			if(isScheculeMode()) {
        				effect.setAction(Constants.EFFECT_ACTION_ON);
        				// The generated frequency times go out with the enabled effect, so the
        				// device receives the same lighting points the preview used.
        				effect.setFrequencyTimes(previewFrequencyTime);
                    	Utils.sendEffectMsg(effect, mHandler);
        			}else {
        				chkEnable.setChecked(false);
        			}
        			restoreHandler.sendEmptyMessageDelayed(0, 200);
            		//不用继续发送预览信息了
                	return;
        		}else {
        			
        			int maxWhiteIntensity = effect.getIntensity();
        			previewSchedule.setDB(maxWhiteIntensity);
        			
        			// The six channel values all repeat the intensity after a leading 0, so
        			// intensity 80 gives "[LP,1,{0,80,80,80,80,80,80}]". On these ticks
        			// previewSchedule is not sent; only this command is.
        			StringBuffer sb = new StringBuffer()
        				.append("[LP,1,{0,")
        				.append(maxWhiteIntensity)
        				.append(",")
        				.append(maxWhiteIntensity)
        				.append(",")
        				.append(maxWhiteIntensity)
        				.append(",")
        				.append(maxWhiteIntensity)
        				.append(",")
        				.append(maxWhiteIntensity)
        				.append(",")
        				.append(maxWhiteIntensity)
        				.append("}]");
        			String cmd = sb.toString();
        			Protocol.sendMsgToDevice(cmd, mHandler);
        		}
        		
        	} else {
        		//其余的时间保持之前的DB值
        		previewSchedule.setDB(progress[7]);
        	}
        	previewStart += previewStep;
       	 	mHandler.sendEmptyMessageDelayed(MSG_PREVIEW, Constants.EFFECT_PREVIEW_DELAY);
    	}catch(Exception e) {
    		//当某些点未取到数据时，会报空指针异常，保证app不会crash
    	}
    }
    
    /**
     * Plays one cloudy cycle: UV and B fall while DB rises over previewCloudyTotalSeconds ticks,
     * then the cycle runs backward until the second counter drops below 0. G, DR and CW keep the
     * values from the current schedule.
     */
    private void cloudyPreview() {
    	try {
	    	int mode = Utils.readScheduleMode(mContext);
	    	int progress[] = Utils.getCurrentProgress(app, mode);
	    	int targetLightIntensity = effect.getIntensity();
	    	if(progress == null)
	    		return;
	    	
	    	previewSchedule.setTime(0);
	    	previewSchedule.setG(progress[9]);
	    	previewSchedule.setDR(progress[10]);
	    	previewSchedule.setCW(progress[11]);
	    	
	    	if(previewDirectionForward) {
	    		if(previewCloudySecond < previewCloudyTotalSeconds) {
	    			// The blue and white values split the target intensity by elapsed seconds.
	    			// With target 50, a total of 10 and second 3, blue is 50*7/10 = 35 and white
	    			// is 50*3/10 = 15.
	    			int blueIntensity = targetLightIntensity * (previewCloudyTotalSeconds - previewCloudySecond) / previewCloudyTotalSeconds;
	    			int whiteIntensity = targetLightIntensity*previewCloudySecond / previewCloudyTotalSeconds;
	    			if(whiteIntensity > targetLightIntensity) whiteIntensity = targetLightIntensity;
	    			
	    			if(whiteIntensity < 0) whiteIntensity = 0;
	    			if(blueIntensity > 100) blueIntensity = 100;
	    			if(blueIntensity < 0) blueIntensity = 0;
	    			
	    			previewSchedule.setUV(blueIntensity);
	    			previewSchedule.setDB(whiteIntensity);
	    			previewSchedule.setB(blueIntensity);
	    		}else {
	    			int blueIntensity = targetLightIntensity * (previewCloudyTotalSeconds - previewCloudySecond) / previewCloudyTotalSeconds;
	    			if(blueIntensity < 0) {
	    				
	    			}
	    			
	    			// At the turning point nothing new is computed; the direction flips and the
	    			// last snapshot is sent again. The counter still grows by one, so the backward
	    			// pass starts one step past the total, where blue clamps to 0 and white to the
	    			// target.
	    			previewDirectionForward = !previewDirectionForward;
	    		}
	    		previewCloudySecond += previewCloudyStepSeconds;
	    	}else {
	    		// The backward pass counts down to -1 before the run finishes, so a total of 10
	    		// gives about 22 ticks in all.
	    		if(previewCloudySecond < 0) {
	    			
	    			isPreviewOngoing = false;
	    			app.setIsPreviewOngoging(isPreviewOngoing);
	    			
	    			ProgressDialog.closeDialog(previewDialog);
	    			if(isScheculeMode()) {
	    				effect.setAction(Constants.EFFECT_ACTION_ON);
	                	Utils.sendEffectMsg(effect, mHandler);
	    			}else {
	    				chkEnable.setChecked(false);
	    			}
	    			restoreHandler.sendEmptyMessageDelayed(0, 200);
	        		//不用继续发送预览信息了
	            	return;
	    		}else {
	    			int blueIntensity = targetLightIntensity * (previewCloudyTotalSeconds - previewCloudySecond) / previewCloudyTotalSeconds;
	    			int whiteIntensity = targetLightIntensity*previewCloudySecond / previewCloudyTotalSeconds;
	    			if(whiteIntensity > targetLightIntensity) whiteIntensity = targetLightIntensity;
	    			
	    			if(whiteIntensity < 0) whiteIntensity = 0;
	    			if(blueIntensity > 100) blueIntensity = 100;
	    			if(blueIntensity < 0) blueIntensity = 0;
	    			
	    			previewSchedule.setUV(blueIntensity);
	    			previewSchedule.setDB(whiteIntensity);
	    			previewSchedule.setB(blueIntensity);
	    			previewCloudySecond -= previewCloudyStepSeconds;
	    		}
	    		
	    	}
	    	
	    	Utils.sendPreviewMsg(previewSchedule, mHandler);
	    	mHandler.sendEmptyMessageDelayed(MSG_PREVIEW, Constants.EFFECT_PREVIEW_DELAY);
    	}catch(Exception e) {
    		//当某些点未取到数据时，会报空指针异常，保证app不会crash
    	}
    }
    
    /**
     * True only for the auto and manual schedule modes; at the end of a preview it decides between
     * switching the effect on and unticking the enable box.
     */
    private boolean isScheculeMode() {
    	int mode = Utils.readScheduleMode(mContext);
    	return (mode==Constants.SCHEDULE_MODE_AUTO||mode==Constants.SCHEDULE_MODE_MANUAL)?true:false;
    }
    
    private void startPreview() {
    	
    	// A second call while a preview runs does nothing, so repeated ticking cannot start two
    	// tick chains.
    	if(isPreviewOngoing) return;
    	isPreviewOngoing = true;
    	app.setIsPreviewOngoging(isPreviewOngoing);
    	if(previewSchedule == null)
    		previewSchedule = new Schedule();
    	previewDialog = ProgressDialog.createLoadingDialog(this, R.string.txt_preview_ongoing);
    	if(!previewDialog.isShowing()) previewDialog.show();
		previewStart = effect.getStartTime();
		terminateTime = effect.getEndTime();
		// Ten steps across the range: start 1080 and end 1320 give a step of 24. A range shorter
		// than 10 minutes would give 0, which is raised to 1 so that previewStart still moves.
		previewStep = (effect.getEndTime()-effect.getStartTime())/10;
		if(previewStep == 0) previewStep = 1;
		
		int index = effect.getIndex();
		switch(index) {
		case Constants.EFFECT_MODE_LUNNAR:
			// lunar period crossing midnight: preview from end time to start time of the next day
			if(effect.getStartTime() >= effect.getEndTime()) {
				// A lunar start at or after its end wraps past midnight: start 1320 and end 360
				// give a run from 360 to 2760 in steps of 240.
				previewStart = effect.getEndTime();
				terminateTime = effect.getStartTime()+1440;
	    		previewStep = (effect.getStartTime()+1440 - effect.getEndTime())/10;
	    		if(previewStep == 0) previewStep = 1;
    		}
			break;
		case Constants.EFFECT_MODE_LIGHTING:
			// The lighting times are regenerated from the current range and frequency, stored on
			// the effect, and the lighting-point counter starts again from 0.
			previewFrequencyTime = Utils.generateLightingFreqencyTime(effect.getStartTime(), effect.getEndTime(), effect.getFrequency());
			effect.setFrequencyTimes(previewFrequencyTime);
			previewFrequencyCnt = 0;
			break;
		case Constants.EFFECT_MODE_CLOUDY:
			previewCloudySecond = 0;
			previewDirectionForward = true;
			// The cycle length uses the same formula as getCloudySpeedSeconds but is clamped to
			// the range MIN to 31 here, and the run moves one second per tick.
			previewCloudyTotalSeconds = (effect.getSpeed() * Constants.EFFECT_CLOUDY_ONE_CYCLE / 100) + Constants.EFFECT_CLOUDY_CYCLE_MIN;
			if(previewCloudyTotalSeconds < Constants.EFFECT_CLOUDY_CYCLE_MIN) {
				previewCloudyTotalSeconds = Constants.EFFECT_CLOUDY_CYCLE_MIN;
			}else if(previewCloudyTotalSeconds > 31) {
				previewCloudyTotalSeconds = 31;
			}
			previewCloudyStepSeconds = 1;
			break;
		}
		// The first tick runs as soon as the looper handles it; every later tick is posted by the
		// preview method itself.
		mHandler.sendEmptyMessage(MSG_PREVIEW);
    }
    
    /**
     * Removes the pending tick, clears the ongoing flag and closes the dialog.
     */
    private void stopPreview() {
    	mHandler.removeMessages(MSG_PREVIEW);
    	isPreviewOngoing = false;
    	app.setIsPreviewOngoging(isPreviewOngoing);
    	if(previewDialog != null && previewDialog.isShowing()) {
    		previewDialog.dismiss();
    	}
    }
   
	/**
	 * Runs one preview tick for the current effect's index. It is also passed as the reply handler
	 * to the send helpers, and any message other than MSG_PREVIEW is ignored.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == MSG_PREVIEW) {
				int index = effect.getIndex();
				if(index == 4) {
					aclmPreview();
				}else if(index == Constants.EFFECT_MODE_LUNNAR) {
					lunnarPreview();
				}else if(index == Constants.EFFECT_MODE_LIGHTING) {
					lightingPreview();
				}else if(index == Constants.EFFECT_MODE_CLOUDY) {
					cloudyPreview();
				}
			}
		}
	};
    /**
     * Posted to from the enable-box listener so that the box is unticked after the tick callback
     * has returned, which runs the off branch.
     */
    private Handler handler = new Handler() {
    	
		public void handleMessage(android.os.Message msg) {
			chkEnable.setChecked(false);//复位启动的状态
		};
	};
	
	/**
	 * Gates that keep programmatic setChecked calls during setup from sending effects or starting
	 * previews; each one is switched on only after its initial state has been applied.
	 */
	private boolean initialized = false;
	private boolean initializedFanAuto = false;
	private boolean initializedFanManual = false;
	
	private SeekBar skFanSpeed;
	
	/**
	 * Temperature polling loop: a DATA_RECV reply is parsed and updates both labels, then
	 * TEMPRATURE_UPDATE is posted five seconds later, which sends TEMPERATUREGET again with this
	 * handler as the reply target.
	 */
	private Handler temperatureHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == DeviceState.DATA_RECV) {
				//解析温度，更新界面
				String content = (String)msg.obj;
				if(content != null && !content.isEmpty()) {
					if(Protocol.parse(content)) {
						tvTemperatureC.setText(app.getTemperature() + "C");
						tvTemperatureF.setText((int)(app.getTemperature() * 1.8f) + 32 + "F");
					}
				}
				sendEmptyMessageDelayed(TEMPRATURE_UPDATE, 5000);
			}else if(msg.what == TEMPRATURE_UPDATE) {
				Protocol.sendMsgToDevice(Protocol.TEMPERATUREGET, this);
			}
		};
	};
	
	/**
	 * Sends a heartbeat after a preview has finished; the 200 ms delay is applied by each caller.
	 */
	private Handler restoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Protocol.sendMsgToDevice(Protocol.HEARTBEAT, mHandler);
		}
	};
	
	/**
	 * Setting a new count also regenerates the lighting times from the current range, so a preview
	 * or a save uses points that match the count.
	 */
	private void createFreqDialog() {
		
    	if(freqDialog==null) {
    		freqDialog = new SelectNumberDialog(this,  new SelectNumberDialog.OnClickListener(){
				@Override
				public boolean onSure(int value, int timeIndex) {

                    tvLightingFrequency.setText(value+" "+mContext.getResources().getString(R.string.txt_time));
                    effect.setFrequency(value);
                    
                    previewFrequencyTime = Utils.generateLightingFreqencyTime(effect.getStartTime(), effect.getEndTime(), effect.getFrequency());
                    effect.setFrequencyTimes(previewFrequencyTime);
					return false;
				}

				@Override
				public boolean onCancel() {
					return false;
				}
        	});
    	}
    	if(!freqDialog.isShow()) {
			freqDialog.show(1, 1);
    	}
	}
    private SelectNumberDialog freqDialog;
	/**
	 * Only the effect and its label change here; the interval in days is not sent until the effect
	 * is next sent.
	 */
	private void createIntervalDialog() {
		
    	if(intervalDialog==null) {
    		intervalDialog = new SelectNumberDialog(this,  new SelectNumberDialog.OnClickListener(){
				@Override
				public boolean onSure(int value, int timeIndex) {
					
                    tvLightingInterval.setText(value+" "+mContext.getResources().getString(R.string.txt_day));
                    effect.setInterval(value);
					return false;
				}

				@Override
				public boolean onCancel() {
					return false;
				}
        	});
    	}
    	if(!intervalDialog.isShow()) {
			intervalDialog.show(1, 1);
    	}
	}
    
    private SelectNumberDialog intervalDialog;
    
	private void createRampDialog() {
		
    	if(rampDialog==null) {
    		rampDialog = new SelectNumberDialog(this,  new SelectNumberDialog.OnClickListener(){
				@Override
				public boolean onSure(int value, int timeIndex) {
					// A ramp runs at both ends, so twice the ramp must fit into the range in whole
					// hours. Start 18:00 and end 22:00 allow at most 2; start 22:00 and end 06:00
					// wrap to 6+24-22 = 8 and allow at most 4.
					if(endTime/60>startTime/60) {
						
						if(value*2 > (endTime/60-startTime/60)){
							Toast.makeText(mContext, R.string.txt_ramp_invalid, Toast.LENGTH_SHORT).show();
							return false;
						}
					}else {
						if(value*2 > (endTime/60+24-startTime/60)){
							Toast.makeText(mContext, R.string.txt_ramp_invalid, Toast.LENGTH_SHORT).show();
							return false;
						}
					}
						

                    tvRamp.setText(value+" "+mContext.getResources().getString(R.string.txt_hour));
                    // An accepted ramp updates the effect and redraws rampTimeView with the new
                    // width; a rejected value only shows the toast.
                    effect.setRamp(value);
                    rampTimeView.updateRampWidth(value);
                    rampTimeView.updateView(effect);
					return false;
				}

				@Override
				public boolean onCancel() {
					return false;
				}
        	});
    	}
        if(!rampDialog.isShow()) {
			rampDialog.show(1, 0);
        }
    }
    private SelectNumberDialog rampDialog;
}
