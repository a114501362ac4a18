/*
 * Shows the dashboard for the lighting devices: a device switcher, buttons for the schedule, all
 * on/off and ACLM modes, three effect toggles, six channel sliders with percentages, and a clock.
 * Devices come from the application object into a local list of clones, filtered so that grouped
 * plain devices are left out, and the current position in that list drives the name label and the
 * prev/next buttons. Clicks go through onClick into modeChanged, which saves modes with Utils,
 * sends schedule or effect messages through the handler and stores effect actions through
 * DBAction. A receiver reacts to device, mode and progress broadcasts, and a handler ticks every
 * second to update the clock and broadcast the progress update that the same receiver turns into
 * slider positions. initData must have run, as it does in onResume, before any click, because
 * modeChanged uses the DBAction that initData fetches.
 */
package com.js.wifilight.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.net.Sender;
import com.js.wifilight.view.activity.AddDeviceActivity;
import com.js.wifilight.widget.ProgressDialog;
import com.js.wifilight.widget.VerticalSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Fragment_Dashboard extends Fragment implements View.OnClickListener {
    private static final String TAG = "WIFI";
    /**
     * Inflated once per fragment instance and kept across view re-creations, so every view field
     * found in initViews stays valid for the fragment's whole life.
     */
    private View layout;

    private Activity ctx;
    private RelativeLayout llUV;
    private RelativeLayout llDB;
    private RelativeLayout llB;
    private RelativeLayout llG;
    private RelativeLayout llDR;
    private RelativeLayout llCW;

    private LinearLayout llPrev;
    private LinearLayout llNext;

    private TextView tvSchedule;
    private TextView tvAll;
    private TextView tvACLM;
    private TextView tvLunnar;
    private TextView tvLighting;
    private TextView tvCloudy;
    private TextView tvDeviceName;
    private ImageView imgAddDevice;

    private TextView txtPercentUV;
    private TextView txtPercentDB;
    private TextView txtPercentB;
    private TextView txtPercentG;
    private TextView txtPercentDR;
    private TextView txtPercentCW;

    private VerticalSeekBar skUV;
    private VerticalSeekBar skDB;
    private VerticalSeekBar skB;
    private VerticalSeekBar skG;
    private VerticalSeekBar skDR;
    private VerticalSeekBar skCW;

    private TextView txtTime;
    private TextView tvHint;

    private Context mContext;

    /**
     * Handler message that redraws the clock, triggers a progress broadcast and posts itself again
     * one second later.
     */
    private static final int MSG_UPDATE_TIME = 100;

   
    private RelativeLayout rlAddDevice;
    private RelativeLayout rlDashboard;

    private ArrayList<Device> devicesList = new ArrayList<Device>();
    /**
     * Position in devicesList of the device shown on the dashboard; prev/next wrap it around, and
     * updateViews resets it to 0 when the list has shrunk below it.
     */
    private int currDeviceIndex = 0;

    private WifiLightApplication app;

    private boolean isSocketConnected = false;
    /**
     * Set on the first device-connected broadcast only, so later connections do not redraw the
     * schedule and effect buttons from the profile.
     */
    private boolean isInitialized = false;

    private DBAction dbAction;

    /**
     * Timeout message posted by changeDevice; it dismisses the change-device dialog if no
     * connected broadcast cancels it first.
     */
    private static final int MSG_CHANGE_DEVICE = 200;

    private Dialog changeDeviceDialog = null;

    private Dialog loadingDeviceDialog = null;

    /**
     * Copy of the stored schedule mode, read again at the start of each updateViews, which
     * initScheduleMode then switches on.
     */
    private int scheduleMode;

    /**
     * Number of entries kept by mergeDevices, which is the size of devicesList after initData;
     * prev/next and updateViews use it as the list bound.
     */
    private int totalDevices;

    /**
     * Number of light channels the application reports; with 3, the G, DR and CW rows, labels and
     * sliders are hidden in initViews.
     */
    private int totalLights;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();
        app = (WifiLightApplication) getActivity()
                .getApplication();

        totalLights = app.getTotalLights();
        // The view is built only on the first call; later calls reuse the cached layout.
        if (layout == null) {
            ctx = getActivity();
            layout = ctx.getLayoutInflater()
                    .inflate(R.layout.fragment_dashboard, null);
            initViews();
            // registered once, with the layout; onDestroy unregisters it
            initFilter();
        } else {
            // A View can have only one parent, so the cached layout is detached from the container
            // of the previous view before being returned again, which would otherwise throw when
            // it is attached.
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (null != parent) {
                parent.removeView(layout);
            }
        }

        return layout;
    }
    
    /**
     * Returns the device at currDeviceIndex; the list must hold at least one device, because get
     * on an empty list throws.
     */
    public Device getCurrActiveDevice() {
    	return devicesList.get(currDeviceIndex);
    }

    /**
     * Rebuilds devicesList from the application's device list, sets totalDevices to the number
     * kept after filtering, publishes that count to the application and broadcasts
     * BROADCAST_UPDATE_DEVICES so other screens can refresh.
     */
    private void initData() {

        if (devicesList != null) {
            devicesList.clear();
        }

        // Reuses the application's DBAction, creating and registering one on first use so every
        // screen shares the same instance.
        dbAction = app.getDBAction();
        if (dbAction == null) {
            dbAction = new DBAction(mContext, app);
            app.setDBAction(dbAction);
        }
        if (dbAction != null) {
            ArrayList<Device> oldDevices = app.getAvailableDevices();
            if (oldDevices != null && oldDevices.size() > 0) {
                for (Device old : oldDevices) {
                    try {
                        // The fragment's list holds the objects clone() returns, never the
                        // application's list itself; a device that fails to clone is skipped and
                        // only its stack trace is printed.
                        Device clone = (Device) old.clone();
                        devicesList.add(clone);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (devicesList == null || devicesList.size() == 0) {
                totalDevices = 0;
            } else {
                ArrayList<Device> temp = new ArrayList<Device>(totalDevices);
                // totalDevices briefly holds the raw list size for the copy loop, then
                // mergeDevices resets and recounts it.
                totalDevices = devicesList.size();
                for (int i = 0; i < totalDevices; i++) {
                    temp.add(devicesList.get(i));
                }
                // devicesList is emptied so mergeDevices can refill it from the copy in temp with
                // only the entries it keeps.
                devicesList.clear();
                mergeDevices(temp, devicesList);

            }
        } else {
            totalDevices = 0;
        }

        app.setTotalDevices(totalDevices);
        getActivity().sendBroadcast(new Intent(Constants.BROADCAST_UPDATE_DEVICES));
    }

    /**
     * Copies src into dest in order, leaving out null entries and plain devices that carry a group
     * id of 0 or more, and counts what it keeps in totalDevices. For example, src [group G, device
     * A with group 0, device B with group -1] gives dest [G, B] and totalDevices 2. An empty or
     * null src leaves dest untouched and totalDevices 0.
     */
    private void mergeDevices(ArrayList<Device> src, ArrayList<Device> dest) {
        totalDevices = 0;
        if (src == null || src.size() == 0) {
            return;
        }

        for (int i = 0; i < src.size(); i++) {
            Device d = src.get(i);
            // Skip plain devices that belong to a group
            if (d != null && d.getIsGroup() == Constants.IS_DEVICE && d.getGroupId() >= 0) {
                continue;
            }
            if (d != null) {
                dest.add(d);
                totalDevices++;
            }

        }

    }

    /**
     * Listens for device list changes, connection and switch events, progress ticks, button
     * refresh requests and the three mode broadcasts, all handled by mDashboardReceiver;
     * registered as not exported, so only broadcasts from this app reach it.
     */
    private void initFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_DEVICES_UPDATE);
        filter.addAction(Constants.BROADCAST_DEVICE_CONNECTED);
        filter.addAction(Constants.BROADCAST_DEVICE_CHANGE);
        filter.addAction(Constants.BROADCAST_PROGRESS_UPDATE);
        filter.addAction(Constants.BROADCAST_DASHBOARD_UPDATE_BUTTONS);
        filter.addAction(Constants.BROADCAST_MODE_MANUAL);
        filter.addAction(Constants.BROADCAST_MODE_AUTO);
        filter.addAction(Constants.BROADCAST_ACLM_CHANGE);
        ContextCompat.registerReceiver(mContext, mDashboardReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Refreshes the panels from current state: while the application is trying an AP connection it
     * only shows the loading dialog and returns, leaving every other view as it was.
     */
    private void updateViews() {

        if (app != null) {
            if (app.getTryingAPConnect()) {
                loadingDeviceDialog(true);
                return;
            } else {
                loadingDeviceDialog(false);
            }
        }

        // The mode is read fresh on each call, so a mode saved by modeChanged or another screen
        // shows up on the next refresh.
        scheduleMode = Utils.readScheduleMode(mContext);

        // With no devices only the add-device hint is visible, and the schedule and effect buttons
        // are not redrawn.
        if (totalDevices == 0) {
            tvHint.setText(R.string.txt_adddevice);
            rlAddDevice.setVisibility(View.VISIBLE);
            rlDashboard.setVisibility(View.GONE);
        } else {
            initScheduleMode();
            initEffectMode();
            rlAddDevice.setVisibility(View.GONE);
            rlDashboard.setVisibility(View.VISIBLE);
            // Keeps the index inside the list after it shrinks, for example index 3 with 2 devices
            // becomes 0.
            if (currDeviceIndex > totalDevices - 1) {
                currDeviceIndex = 0;
            }
            tvDeviceName.setText(devicesList.get(currDeviceIndex).getName());
            // With a single device prev/next are disabled, since wrapping would land on the same
            // device.
            if (totalDevices == 1) {
                llPrev.setEnabled(false);
                llNext.setEnabled(false);
            } else if (totalDevices > 1) {
                llPrev.setEnabled(true);
                llNext.setEnabled(true);
            }
        }
    }

    /**
     * Looks up every view once on the cached layout, wires click listeners to this fragment, hides
     * the channels a 3-light setup lacks, then draws the first state and starts the clock tick.
     */
    private void initViews() {

        txtTime = (TextView) layout.findViewById(R.id.txt_time);

        rlAddDevice = (RelativeLayout) layout.findViewById(R.id.rl_adddevice);
        rlDashboard = (RelativeLayout) layout.findViewById(R.id.rl_dashboard);

        tvDeviceName = (TextView) layout.findViewById(R.id.tv_devicename);
        // On the first inflation initData has not run yet, so this is normally 0 and updateViews
        // shows the add-device panel until onResume reloads the list.
        if (devicesList == null) {
            totalDevices = 0;
        } else {
            totalDevices = devicesList.size();
        }

        llPrev = (LinearLayout) layout.findViewById(R.id.ll_device_prev);
        llNext = (LinearLayout) layout.findViewById(R.id.ll_device_next);

        imgAddDevice = (ImageView) layout.findViewById(R.id.img_adddevice);

        llPrev.setOnClickListener(this);
        llNext.setOnClickListener(this);
        imgAddDevice.setOnClickListener(this);

        llUV = (RelativeLayout) layout.findViewById(R.id.ll_uv);
        llDB = (RelativeLayout) layout.findViewById(R.id.ll_db);
        llB = (RelativeLayout) layout.findViewById(R.id.ll_b);
        llG = (RelativeLayout) layout.findViewById(R.id.ll_g);
        llDR = (RelativeLayout) layout.findViewById(R.id.ll_dr);
        llCW = (RelativeLayout) layout.findViewById(R.id.ll_cw);

        // A 3-light setup keeps only the UV, DB and B channels visible.
        if (totalLights == 3) {
            llG.setVisibility(View.GONE);
            llDR.setVisibility(View.GONE);
            llCW.setVisibility(View.GONE);
        }

        tvSchedule = (TextView) layout.findViewById(R.id.tv_schedule);
        tvAll = (TextView) layout.findViewById(R.id.tv_all);
        tvACLM = (TextView) layout.findViewById(R.id.tv_aclm);

        tvLunnar = (TextView) layout.findViewById(R.id.tv_lunnar);
        tvLighting = (TextView) layout.findViewById(R.id.tv_lighting);

        tvCloudy = (TextView) layout.findViewById(R.id.tv_cloudy);

        tvSchedule.setOnClickListener(this);
        tvAll.setOnClickListener(this);
        tvACLM.setOnClickListener(this);

        tvLunnar.setOnClickListener(this);
        tvLighting.setOnClickListener(this);
        tvCloudy.setOnClickListener(this);

        tvHint = (TextView) layout.findViewById(R.id.tv_adddevice);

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

        skUV = (VerticalSeekBar) layout.findViewById(R.id.sk_uv);
        skDB = (VerticalSeekBar) layout.findViewById(R.id.sk_db);
        skB = (VerticalSeekBar) layout.findViewById(R.id.sk_b);
        skG = (VerticalSeekBar) layout.findViewById(R.id.sk_g);
        skDR = (VerticalSeekBar) layout.findViewById(R.id.sk_dr);
        skCW = (VerticalSeekBar) layout.findViewById(R.id.sk_cw);

        if (totalLights == 3) {
            skG.setVisibility(View.GONE);
            skDR.setVisibility(View.GONE);
            skCW.setVisibility(View.GONE);
        }

        // Must follow every lookup above, because updateViews touches tvHint, the panels, the name
        // label and the prev/next buttons.
        updateViews();

        // Starts the one-second clock loop; it continues through handleMessage, which reposts
        // itself.
        mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
    }

    /**
     * Draws the schedule, All and ACLM buttons for scheduleMode; an unlisted mode changes nothing.
     */
    private void initScheduleMode() {

        // The separate all on/off setting picks the text and disabled art of the All button while
        // auto, manual or ACLM is active.
        int allMode = Utils.readALLOnOffMode(mContext);

        // Schedule modes: 1 auto, 2 manual, 3 all on, 4 ACLM, 5 all off
        switch (scheduleMode) {
            case Constants.SCHEDULE_MODE_AUTO:
            case Constants.SCHEDULE_MODE_MANUAL:
                tvSchedule.setSelected(true);
                tvAll.setSelected(false);
                tvACLM.setSelected(false);

                // The schedule button shows whichever of auto and manual is active, with matching
                // text and background.
                if (scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
                    tvSchedule.setText(R.string.txt_auto2);
                    tvSchedule.setBackgroundResource(R.drawable.schedule_auto);
                } else {
                    tvSchedule.setText(R.string.txt_manual2);
                    tvSchedule.setBackgroundResource(R.drawable.schedule_manual);
                }

                // If the stored all on/off setting is neither value, the All button keeps its
                // current text and background.
                if (allMode == Constants.SCHEDULE_MODE_ALLOFF) {
                    tvAll.setText(R.string.txt_alloff);
                    tvAll.setBackgroundResource(R.drawable.all_off_disable);
                } else if (allMode == Constants.SCHEDULE_MODE_ALLON) {
                    tvAll.setText(R.string.txt_allon);
                    tvAll.setBackgroundResource(R.drawable.all_on_disable);
                }

                break;

            // In all-off mode none of the three buttons is selected; only the All text changes and
            // the backgrounds are left as they are.
            case Constants.SCHEDULE_MODE_ALLOFF:
                tvSchedule.setSelected(false);
                tvAll.setSelected(false);
                tvACLM.setSelected(false);
                tvAll.setText(R.string.txt_alloff);

                break;
            case Constants.SCHEDULE_MODE_ALLON:
                tvSchedule.setSelected(false);
                tvAll.setSelected(true);
                tvACLM.setSelected(false);
                tvAll.setText(R.string.txt_allon);
                break;

            case Constants.SCHEDULE_MODE_ACLM:
                tvSchedule.setSelected(false);
                tvAll.setSelected(false);
                tvACLM.setSelected(true);

                if (allMode == Constants.SCHEDULE_MODE_ALLOFF) {
                    tvAll.setText(R.string.txt_alloff);
                    tvAll.setBackgroundResource(R.drawable.all_off_disable);
                } else if (allMode == Constants.SCHEDULE_MODE_ALLON) {
                    tvAll.setText(R.string.txt_allon);
                    tvAll.setBackgroundResource(R.drawable.all_on_disable);
                }
                break;
        }

    }

    /**
     * Selects the Lunnar, Lighting and Cloudy buttons from effects 0, 1 and 2 of the profile;
     * nothing changes unless at least two effects exist, and Cloudy is touched only when a third
     * is present.
     */
    private void initEffectMode() {
        Profile profile = app.getProfile();
        if (profile == null) {
            return;
        }
        ArrayList<Effect> effects = profile.getEffects();
        if (effects == null || effects.size() < 2) {
            return;
        }
        // Effect action 2 means running
        Effect e = effects.get(0);
        if (e != null && e.getAction() == Constants.EFFECT_ACTION_ON) {
            tvLunnar.setSelected(true);
        } else {
            tvLunnar.setSelected(false);
        }
        e = effects.get(1);
        if (e != null && e.getAction() == Constants.EFFECT_ACTION_ON) {
            tvLighting.setSelected(true);
        } else {
            tvLighting.setSelected(false);
        }

        if (effects.size() > 2) {
            e = effects.get(2);
            if (e != null && e.getAction() == Constants.EFFECT_ACTION_ON) {
                tvCloudy.setSelected(true);
            } else {
                tvCloudy.setSelected(false);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The device list is reloaded on every resume, so devices added in AddDeviceActivity
        // appear when the user comes back.
        initData();
        updateViews();
        // Posts another clock tick; the loop keeps going from there through handleMessage.
        mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration done on the first inflation in onCreateView.
        mContext.unregisterReceiver(mDashboardReceiver);
        // Removing pending ticks stops the self-reposting clock loop, which would otherwise keep
        // touching views and broadcasting after the fragment is gone.
        mHandler.removeMessages(MSG_UPDATE_TIME);
    }

    /**
     * Sets all six channels of the given schedule to the same value, for example 100 for all on or
     * 0 for all off; a null schedule is ignored.
     */
    private void setChanelProgress(Schedule s, int progress) {
        if (s == null) {
            return;
        }
        s.setUV(progress);
        s.setDB(progress);
        s.setB(progress);
        s.setG(progress);
        s.setDR(progress);
        s.setCW(progress);
    }

    /**
     * Turns off the ACLM effect and the first three profile effects, storing each through
     * DBAction, and unselects the three effect buttons; it sends no effect messages itself. The
     * profile must be non-null, since it is used without a check.
     */
    private void disableEffects() {
        tvLunnar.setSelected(false);
        tvLighting.setSelected(false);
        tvCloudy.setSelected(false);

        // Effect action 1 means stopped
        Effect aclmEffect = app.getProfile().getACLMEfect();
        if (aclmEffect != null) {
            aclmEffect.setAction(Constants.EFFECT_ACTION_OFF);
            app.getDBAction().updateEffect(aclmEffect);
        }

        ArrayList<Effect> effects = app.getProfile().getEffects();
        if (effects != null) {
            Effect effect = null;
            // Each index is checked against the size, so a profile with fewer than three effects
            // updates only those it has.
            if (effects.size() > 0) {
                effect = effects.get(0);

                if (effect != null) {
                    effect.setAction(Constants.EFFECT_ACTION_OFF);
                    app.getDBAction().updateEffect(effect);
                }
            }

            if (effects.size() > 1) {
                effect = effects.get(1);

                if (effect != null) {
                    effect.setAction(Constants.EFFECT_ACTION_OFF);
                    app.getDBAction().updateEffect(effect);
                }
            }

            if (effects.size() > 2) {
                effect = effects.get(2);

                if (effect != null) {
                    effect.setAction(Constants.EFFECT_ACTION_OFF);
                    app.getDBAction().updateEffect(effect);
                }
            }
        }

        tvLunnar.setSelected(false);
        tvLighting.setSelected(false);
        tvCloudy.setSelected(false);

    }

    /**
     * Redraws the All button with the disabled art for the stored on/off setting; called when auto
     * or manual is broadcast, while the schedule button is the active one.
     */
    private void updateAllOnOffMode() {

        int allMode = Utils.readALLOnOffMode(mContext);
        if (allMode == Constants.SCHEDULE_MODE_ALLOFF) {
            tvAll.setText(R.string.txt_alloff);
            tvAll.setBackgroundResource(R.drawable.all_off_disable);
        } else if (allMode == Constants.SCHEDULE_MODE_ALLON) {
            tvAll.setText(R.string.txt_allon);
            tvAll.setBackgroundResource(R.drawable.all_on_disable);
        }
    }

    /**
     * Mirrors the ACLM choice made elsewhere: effects are cleared first, then the ACLM effect is
     * stored as on, without sending a schedule message or saving the mode.
     */
    private void updateACLMMode() {

        // Must run before ACLM is switched on, because disableEffects also sets the ACLM effect to
        // off.
        disableEffects();

        Effect aclmEffect = app.getProfile().getACLMEfect();
        if (aclmEffect != null) {
            aclmEffect.setAction(Constants.EFFECT_ACTION_ON);

            app.getDBAction().updateEffect(aclmEffect);
        }

        tvAll.setBackgroundResource(R.drawable.all_off_disable);

        tvACLM.setSelected(true);
        tvSchedule.setBackgroundResource(R.drawable.schedule_auto_disable);
    }

    /**
     * Handles a button press by index: 1 schedule, 2 All, 3 ACLM, 4 Lunnar, 5 Lighting, 6 Cloudy.
     * It saves modes with Utils, sends schedule or effect messages through mHandler and stores
     * effect actions with dbAction. It returns early when the application or its profile is
     * missing.
     */
    private void modeChanged(int index) {

        if (app == null) {
            return;
        }

        if (app.getProfile() == null) {
            return;
        }

        ArrayList<Effect> effects = app.getProfile().getEffects();

        // Both stored values are read before any branch saves a new mode, so each case decides
        // from the state before this press.
        int allMode = Utils.readALLOnOffMode(mContext);
        int savedScheduleMode = Utils.readScheduleMode(mContext);

        switch (index) {

// Auto & Manual
            case 1: {
                tvSchedule.setSelected(true);
                tvAll.setSelected(false);
                tvACLM.setSelected(false);
                // Leaving ACLM for the schedule mode stores the ACLM effect as off.
                Effect aclmEffect = app.getProfile().getACLMEfect();
                if (aclmEffect != null) {
                    aclmEffect.setAction(Constants.EFFECT_ACTION_OFF);

                    dbAction.updateEffect(aclmEffect);
                }

                if (allMode == Constants.SCHEDULE_MODE_ALLOFF) {
                    tvAll.setText(R.string.txt_alloff);
                    tvAll.setBackgroundResource(R.drawable.all_off_disable);
                } else if (allMode == Constants.SCHEDULE_MODE_ALLON) {
                    tvAll.setText(R.string.txt_allon);
                    tvAll.setBackgroundResource(R.drawable.all_on_disable);
                }

                // The schedule button flips between auto and manual: stored auto sends, saves and
                // broadcasts manual, and stored manual does the same with auto. Any other stored
                // value only updates the selection and All button.
                int mode = Utils.readAutoManualMode(mContext);
                if (mode == Constants.SCHEDULE_MODE_AUTO) {

                    Utils.sendScheduleMsg(Constants.SCHEDULE_MODE_MANUAL, mHandler);

                    Utils.saveScheduleMode(mContext,
                            Constants.SCHEDULE_MODE_MANUAL);
                    Utils.saveAutoManualMode(mContext,
                            Constants.SCHEDULE_MODE_MANUAL);

                    // This broadcast also reaches this fragment's receiver, which redraws the All
                    // button through updateAllOnOffMode.
                    mContext.sendBroadcast(new Intent(
                            Constants.BROADCAST_MODE_MANUAL));

                    tvSchedule.setText(R.string.txt_manual2);
                    tvSchedule.setBackgroundResource(R.drawable.schedule_manual);
                } else if (mode == Constants.SCHEDULE_MODE_MANUAL) {

                    Utils.sendScheduleMsg(Constants.SCHEDULE_MODE_AUTO, mHandler);

                    Utils.saveScheduleMode(mContext,
                            Constants.SCHEDULE_MODE_AUTO);
                    Utils.saveAutoManualMode(mContext,
                            Constants.SCHEDULE_MODE_AUTO);

                    mContext.sendBroadcast(new Intent(
                            Constants.BROADCAST_MODE_AUTO));

                    tvSchedule.setText(R.string.txt_auto2);
                    tvSchedule.setBackgroundResource(R.drawable.schedule_auto);

                }

                break;
            }
// All on & off
            case 2: {

                // The choice depends on the saved schedule mode, not the all on/off setting: any
                // mode other than all on, including all off, switches to all on with every channel
                // at 100, and all on switches to all off with every channel at 0.
                if (savedScheduleMode != Constants.SCHEDULE_MODE_ALLON) {
                    Schedule allon = app.getProfile().getAllonSchedule();

                    tvSchedule.setSelected(false);
                    tvAll.setSelected(true);
                    tvACLM.setSelected(false);

                    tvAll.setText(R.string.txt_allon);
                    tvAll.setBackgroundResource(R.drawable.all_on);

                    // Only the in-memory all-on schedule is changed here; the channel values
                    // travel through the schedule message sent below.
                    setChanelProgress(allon, 100);

                    Utils.saveALLOnOffMode(mContext,
                            Constants.SCHEDULE_MODE_ALLON);
                    Utils.saveScheduleMode(mContext,
                            Constants.SCHEDULE_MODE_ALLON);

                    Utils.sendScheduleMsg(Constants.SCHEDULE_MODE_ALLON, mHandler);
                } else {
                    Schedule allon = app.getProfile().getAllonSchedule();

                    tvSchedule.setSelected(false);
                    tvAll.setSelected(false);
                    tvACLM.setSelected(false);

                    tvAll.setText(R.string.txt_alloff);
                    tvAll.setBackgroundResource(R.drawable.all_off);

                    setChanelProgress(allon, 0);

                    Utils.saveALLOnOffMode(mContext,
                            Constants.SCHEDULE_MODE_ALLOFF);
                    Utils.saveScheduleMode(mContext,
                            Constants.SCHEDULE_MODE_ALLOFF);

                    Utils.sendScheduleMsg(Constants.SCHEDULE_MODE_ALLOFF, mHandler);
                }

                tvSchedule.setBackgroundResource(R.drawable.schedule_auto_disable);

                // All on and all off cancel every effect, including ACLM.
                disableEffects();
                break;
            }

// ACLM

            case 3: {
                tvSchedule.setSelected(false);
                tvAll.setSelected(false);
                tvACLM.setSelected(true);

                if (allMode == Constants.SCHEDULE_MODE_ALLOFF) {
                    tvAll.setText(R.string.txt_alloff);
                    tvAll.setBackgroundResource(R.drawable.all_off_disable);
                } else if (allMode == Constants.SCHEDULE_MODE_ALLON) {
                    tvAll.setText(R.string.txt_allon);
                    tvAll.setBackgroundResource(R.drawable.all_on_disable);
                }

                // The ACLM message is sent and the mode saved before the effects are cleared.
                Utils.sendScheduleMsg(Constants.SCHEDULE_MODE_ACLM, mHandler);
                Utils.saveScheduleMode(mContext, Constants.SCHEDULE_MODE_ACLM);
                tvSchedule.setBackgroundResource(R.drawable.schedule_auto_disable);

                // disableEffects also turns ACLM off, so the ACLM effect is switched back on only
                // after it.
                disableEffects();

                Effect aclmEffect = app.getProfile().getACLMEfect();
                if (aclmEffect != null) {
                    aclmEffect.setAction(Constants.EFFECT_ACTION_ON);

                    dbAction.updateEffect(aclmEffect);
                }

                break;
            }

// Lunnar
            case 4: {

                // Effects can be toggled only in auto or manual mode; under all on, all off or
                // ACLM the press is ignored.
                if (savedScheduleMode == Constants.SCHEDULE_MODE_ALLON
                        || savedScheduleMode == Constants.SCHEDULE_MODE_ALLOFF
                        || savedScheduleMode == Constants.SCHEDULE_MODE_ACLM) {
                    return;
                }

                if (effects != null && effects.size() > 0) {

                    Effect effect = effects.get(0);

                    if (effect == null) {
                        return;
                    }

                    // The button's selected state is the toggle source: selected turns the effect
                    // off, unselected turns it on, and either way the action is stored and then
                    // sent.
                    if (tvLunnar.isSelected()) {
                        tvLunnar.setSelected(false);
                        effect.setAction(Constants.EFFECT_ACTION_OFF);

                        dbAction.updateEffect(effect);

                        Utils.sendEffectMsg(effect, mHandler);
                    } else {
                        tvLunnar.setSelected(true);
                        effect.setAction(Constants.EFFECT_ACTION_ON);
                        dbAction.updateEffect(effect);

                        Utils.sendEffectMsg(effect, mHandler);
                    }

                }

                break;
            }

// Lighting
            case 5: {

                if (savedScheduleMode == Constants.SCHEDULE_MODE_ALLON
                        || savedScheduleMode == Constants.SCHEDULE_MODE_ALLOFF
                        || savedScheduleMode == Constants.SCHEDULE_MODE_ACLM) {
                    return;
                }

                if (effects != null && effects.size() > 1) {

                    Effect effect = effects.get(1);

                    if (effect == null) {
                        return;
                    }

                    if (tvLighting.isSelected()) {
                        tvLighting.setSelected(false);
                        effect.setAction(Constants.EFFECT_ACTION_OFF);

                        dbAction.updateEffect(effect);

                        Utils.sendEffectMsg(effect, mHandler);
                    } else {
                        tvLighting.setSelected(true);
                        effect.setAction(Constants.EFFECT_ACTION_ON);
                        dbAction.updateEffect(effect);

                        // Before sending, the flash times are generated from the effect's start
                        // time, end time and frequency.
                        effect.setFrequencyTimes(Utils.generateLightingFreqencyTime(
                                effect.getStartTime(), effect.getEndTime(), effect.getFrequency()));

                        Utils.sendEffectMsg(effect, mHandler);
                    }

                }

                break;
            }

// Cloudy
            case 6: {

                if (savedScheduleMode == Constants.SCHEDULE_MODE_ALLON
                        || savedScheduleMode == Constants.SCHEDULE_MODE_ALLOFF
                        || savedScheduleMode == Constants.SCHEDULE_MODE_ACLM) {
                    return;
                }

                if (effects != null && effects.size() > 2) {

                    Effect effect = effects.get(2);

                    if (effect == null) {
                        return;
                    }

                    if (tvCloudy.isSelected()) {
                        tvCloudy.setSelected(false);
                        effect.setAction(Constants.EFFECT_ACTION_OFF);

                        dbAction.updateEffect(effect);

                        Utils.sendEffectMsg(effect, mHandler);
                    } else {
                        tvCloudy.setSelected(true);
                        effect.setAction(Constants.EFFECT_ACTION_ON);
                        dbAction.updateEffect(effect);

                        Utils.sendEffectMsg(effect, mHandler);
                    }

                }

                break;
            }

        }
    }

    /**
     * Shows the loading dialog, creating it on first use, or dismisses it and drops the reference
     * so the next show builds a new one.
     */
    private void loadingDeviceDialog(boolean showLoad) {

        if (showLoad) {
            if (loadingDeviceDialog == null) {
                loadingDeviceDialog = ProgressDialog.createLoadingDialog(mContext,
                        R.string.txt_loaddevice);
            }
            if (loadingDeviceDialog != null) {
                if (!loadingDeviceDialog.isShowing()) {
                    loadingDeviceDialog.show();
                }
            }
        } else {
            if (loadingDeviceDialog != null) {
                loadingDeviceDialog.dismiss();
                loadingDeviceDialog = null;
            }
        }
    }

    /**
     * Shows the change-device dialog, arms a timeout and asks the Sender to switch to the device;
     * the dialog is closed by BROADCAST_DEVICE_CONNECTED or by the timeout, whichever comes first.
     */
    private void changeDevice(Device d) {

        Sender sender = app.getSender();
        if (changeDeviceDialog == null) {
            changeDeviceDialog = ProgressDialog.createLoadingDialog(mContext,
                    R.string.txt_change_device);
        }
        if (changeDeviceDialog != null) {
            if (!changeDeviceDialog.isShowing()) {
                changeDeviceDialog.show();
            }
        }
        // Dismiss the dialog if no connection arrives within 15 seconds
        mHandler.sendEmptyMessageDelayed(MSG_CHANGE_DEVICE, 15000);

        if (sender != null) {
            sender.setActiveDevice(d);
        }
    }

    /**
     * Clears the auto schedules and effects held in the profile so nothing from the previous
     * device stays on screen for the newly selected one.
     */
    private void resetDeviceData() {

        Profile profile = app.getProfile();
        if (profile != null) {
            ArrayList<Schedule> schedules = profile.getAutoSchedules();
            if (schedules != null) {
                schedules.clear();
            }

            profile.clearEffects();
        }

    }

    private BroadcastReceiver mDashboardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Manual and auto broadcasts both only refresh the All button.
            if (Constants.BROADCAST_MODE_MANUAL.equals(action)) {
                updateAllOnOffMode();
            } else if (Constants.BROADCAST_MODE_AUTO.equals(action)) {
                updateAllOnOffMode();
            } else if (Constants.BROADCAST_ACLM_CHANGE.equals(action)) {
                updateACLMMode();
            } else if (Constants.BROADCAST_DEVICE_CHANGE.equals(action)) {
                boolean changed = false;
                String mac = intent.getStringExtra("mac");
                // A missing or empty mac is ignored; otherwise the first device in the list with
                // the same mac becomes current and its mac is stored in DBAction and preferences.
                if (mac != null && !mac.isEmpty()) {
                    app.getDeviceByMac(mac);
                    Device device = null;
                    if (devicesList.size() > 0) {
                        for (int i = 0; i < devicesList.size(); i++) {
                            Device dev = devicesList.get(i);
                            if (dev != null) {
                                String devMac = dev.getMac();
                                if (devMac != null && devMac.equals(mac)) {
                                    changed = true;
                                    device = dev;
                                    currDeviceIndex = i;

                                    dbAction.setDeviceMac(mac);
                                    Utils.saveCurrentDeviceMac(mContext, mac);
                                    break;
                                }
                            }
                        }
                    }

                    // A mac not found in the list changes nothing, and no connection is started.
                    if (changed && device != null) {
                        tvDeviceName.setText(device.getName());

                        changeDevice(device);
                        resetDeviceData();
                    }
                }
            } else if (Constants.BROADCAST_DEVICES_UPDATE.equals(action)) {

                initData();
                updateViews();
            } else if (Constants.BROADCAST_DEVICE_CONNECTED.equals(action)) {
                // Handling runs only when the intent carries extras; the "mac" extra names the
                // device that connected.
                Bundle b = intent.getExtras();
                if (b != null) {
                    String mac = b.getString("mac");

                    // Cancels the change-device timeout and closes the dialog, since the
                    // connection has arrived.
                    mHandler.removeMessages(MSG_CHANGE_DEVICE);
                    if (changeDeviceDialog != null && changeDeviceDialog.isShowing()) {
                        changeDeviceDialog.dismiss();
                        changeDeviceDialog = null;
                    }

                    Device d = app.getSender().getActiveDevice();
                    if (d != null) {
                        d.setState(DeviceState.CONNECTED);
                    }

                    // Runs before initData so the active device's mac is already saved as the last
                    // device while the list is reloaded.
                    saveLastDevice();
                    initData();

                    if (!isInitialized) {
                        isInitialized = true;
                        initScheduleMode();
                        initEffectMode();
                    }

                    // The stored mac is cleared first, then set to the matching list entry or,
                    // failing that, to the Sender's active device; if neither exists it stays
                    // empty.
                    dbAction.setDeviceMac("");
                    Utils.saveCurrentDeviceMac(mContext, "");
                    boolean setMac = false;
                    if (devicesList.size() > 0) {
                        for (int i = 0; i < devicesList.size(); i++) {
                            Device dev = devicesList.get(i);
                            if (dev != null) {
                                String devMac = dev.getMac();
                                if (devMac != null && devMac.equals(mac)) {
                                    currDeviceIndex = i;

                                    dbAction.setDeviceMac(mac);
                                    Utils.saveCurrentDeviceMac(mContext, mac);

                                    setMac = true;

                                    break;
                                }
                            }
                        }
                    }

                    if (!setMac) {

                        Device currentDevice = app.getSender().getActiveDevice();
                        if (currentDevice != null) {
                            String currentMac = currentDevice.getMac();
                            dbAction.setDeviceMac(currentMac);
                            Utils.saveCurrentDeviceMac(mContext, currentMac);

                        }

                    }

                    // Asks for an immediate slider refresh instead of waiting for the next clock
                    // tick.
                    mContext.sendBroadcast(new Intent(Constants.BROADCAST_PROGRESS_UPDATE));

                    updateViews();
                }

            } else if (Constants.BROADCAST_PROGRESS_UPDATE.equals(action)) {

                // Any exception is caught and ignored, so sliders set before the failure keep
                // their new values and the rest keep their old ones.
                try {
                    int scheduleMode = Utils.readScheduleMode(mContext);

                    // Indices 0-5 hold the channel progress, 6-11 the matching percentages
                    int[] channels = Utils.getCurrentProgress(app, scheduleMode);
                    if (channels != null) {
                        skUV.setProgress(channels[0]);
                        skUV.setSecondaryProgress(channels[6]);
                        txtPercentUV.setText(channels[6] + "%");

                        skDB.setProgress(channels[1]);
                        skDB.setSecondaryProgress(channels[7]);
                        txtPercentDB.setText(channels[7] + "%");

                        skB.setProgress(channels[2]);
                        skB.setSecondaryProgress(channels[8]);
                        txtPercentB.setText(channels[8] + "%");

                        skG.setProgress(channels[3]);
                        skG.setSecondaryProgress(channels[9]);
                        txtPercentG.setText(channels[9] + "%");

                        skDR.setProgress(channels[4]);
                        skDR.setSecondaryProgress(channels[10]);
                        txtPercentDR.setText(channels[10] + "%");

                        skCW.setProgress(channels[5]);
                        skCW.setSecondaryProgress(channels[11]);
                        txtPercentCW.setText(channels[11] + "%");
                    }
                } catch (Exception e) {

                }

            } else if (Constants.BROADCAST_DASHBOARD_UPDATE_BUTTONS.equals(action)) {

                updateViews();
            }

        }
    };

    /**
     * Runs the one-second clock loop and the change-device timeout.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String errorObj = (String) msg.obj;
            switch (msg.what) {

                case MSG_CHANGE_DEVICE:
                    if (changeDeviceDialog != null && changeDeviceDialog.isShowing()) {
                        changeDeviceDialog.dismiss();
                        changeDeviceDialog = null;
                    }
                    break;

                case MSG_UPDATE_TIME:

                    // Shows hours and minutes in 24-hour form, for example 14:05.
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                    String time = format.format(new Date());

                    txtTime.setText(time);

                    // Each tick also broadcasts a progress update, so the sliders are refreshed
                    // about once a second.
                    updateProgress();

                    // Reposting from the handler keeps the loop alive until onDestroy removes the
                    // pending message.
                    sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
                    break;

            }
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_device_prev:
            	
                // With no devices there is nothing to switch to, and devicesList.get would throw.
                if (totalDevices <= 0)
                    return;
                Device currDevice = devicesList.get(currDeviceIndex);
                if (currDevice != null) {
                    // The device being left is marked disconnected before the index moves.
                    currDevice.setState(DeviceState.DISCONNECT);
                }
                currDeviceIndex--;
                // Wraps to the last device, for example with 3 devices index 0 becomes 2.
                if (currDeviceIndex < 0) {
                    currDeviceIndex = totalDevices - 1;
                }
                Device d = devicesList.get(currDeviceIndex);
                if (d != null) {
                    tvDeviceName.setText(d.getName());
                    dbAction.setDeviceMac(d.getMac());
                    Utils.saveCurrentDeviceMac(mContext, d.getMac());
                }

                // A null entry still goes to changeDevice, which shows the dialog and passes it to
                // the Sender.
                changeDevice(d);

                resetDeviceData();
                break;
                
            case R.id.ll_device_next:
               
                if (totalDevices <= 0)
                    return;
                Device current = devicesList.get(currDeviceIndex);
                if (current != null) {
                    current.setState(DeviceState.DISCONNECT);
                }
                currDeviceIndex++;
                // Wraps to the first device, for example with 3 devices index 2 becomes 0.
                if (currDeviceIndex > totalDevices - 1) {
                    currDeviceIndex = 0;
                }
                Device nextDevice = devicesList.get(currDeviceIndex);
                if (nextDevice != null) {
                    tvDeviceName.setText(nextDevice.getName());
                    dbAction.setDeviceMac(nextDevice.getMac());
                    Utils.saveCurrentDeviceMac(mContext, nextDevice.getMac());
                }

                changeDevice(nextDevice);

                resetDeviceData();
                break;
            case R.id.tv_lunnar:
                modeChanged(4);
                break;
            case R.id.tv_lighting:
                modeChanged(5);
                break;
            case R.id.tv_cloudy:
                modeChanged(6);
                break;
            case R.id.tv_all:
                modeChanged(2);
                break;
            case R.id.img_adddevice:
                startActivity(new Intent(mContext, AddDeviceActivity.class));
                break;
            case R.id.tv_aclm:
                modeChanged(3);
                break;
            case R.id.tv_schedule:
                modeChanged(1);
                break;
        }
    }

    /**
     * The broadcast reaches this fragment's own receiver, which reads the current progress for the
     * stored mode and sets the sliders.
     */
    private void updateProgress() {

        mContext.sendBroadcast(new Intent(Constants.BROADCAST_PROGRESS_UPDATE));

    }

    /**
     * Stores the Sender's active device mac as the last device; it does nothing without an
     * application, a Sender or an active device.
     */
    private void saveLastDevice() {
        if (app == null) {
            return;
        }
        Sender sender = app.getSender();
        if (sender == null) {
            return;
        }

        Device device = sender.getActiveDevice();

        if (device != null) {
            Utils.saveLastDevice(getActivity(), device.getMac());
        }

    }

}
