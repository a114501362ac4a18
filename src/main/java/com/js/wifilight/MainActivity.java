/*
 * Hosts the app's four bottom tabs (dashboard, control, effects and settings) as fragments stacked
 * in one container, switching between them by hide and show and changing the title bar to match
 * each tab. The control tab's title holds an auto/manual toggle: the choice lives in scheduleMode,
 * is persisted through Utils, and is announced to other components by broadcasts. onCreate
 * registers mReceiver and starts DeviceService; onDestroy unregisters the receiver, saves
 * schedules, sends the current mode's schedule, remembers the active device's MAC, stops the
 * service and disconnects the sender. A camera scan result can also replace the auto schedules
 * once the user confirms a dialog.
 */
package com.js.wifilight;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.common.ActionEnum;
import com.js.wifilight.common.I18NUtils;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.net.Protocol;
import com.js.wifilight.net.Sender;
import com.js.wifilight.net.SocketConnection;
import com.js.wifilight.service.DeviceService;
import com.js.wifilight.view.activity.DevicesListActivity;
import com.js.wifilight.view.fragment.Fragment_Control;
import com.js.wifilight.view.fragment.Fragment_Dashboard;
import com.js.wifilight.view.fragment.Fragment_Effects;
import com.js.wifilight.view.fragment.Fragment_Settings;
import com.js.wifilight.widget.EditDialog;
import com.js.wifilight.zxing.activity.CaptureActivity;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	
	private static final String TAG = "WIFI";
	/**
	 * Request code for CaptureActivity; onActivityResult acts only on results that carry this code
	 * together with RESULT_OK.
	 */
	private static final int REQUEST_CODE = 1;
	private WifiLightApplication app;
	public DBAction dbAction;
	private Context mContext;
	private EditDialog mQRCodeDialog;
	/**
	 * Raw scanned text, held from onActivityResult until the confirm dialog's callback parses it
	 * as auto schedules.
	 */
	private String qrcodeResult;
	private SocketConnection socketConnection;
	private Fragment_Dashboard dashboardFragment;
	private Fragment_Control controlFragment;
	private Fragment_Effects effectsFragment;
	private Fragment_Settings settingsFragment;

	// frameLayout
	private FragmentTransaction transaction;
	/**
	 * Indexed by tab position 0–3 in the same order as btnBottom and txtBottom and the indices
	 * used by onTabClicked, framesControl and titleShow.
	 */
	private Fragment[] fragments;
	
	// bottom RelativeLayout
	private RelativeLayout rlDashboard;
	private RelativeLayout rlControl;
	private RelativeLayout rlEffects;
	private RelativeLayout rlSettings;

	// bottom image
	private ImageView[] btnBottom;

	// bottom text
	private TextView[] txtBottom;
	
	//menu items
	private TextView txtLeft;
	private TextView txtTitle;
	private TextView txtRight;
	private ImageView imgLeft;
	private ImageView imgTitle;
	private ImageView imgRight;
	private LinearLayout llLeft;
	private LinearLayout llRight;
	
	private int totalDevices;
	/**
	 * onTabClicked reads it to hide the previous fragment and reset that tab's button before
	 * overwriting it with the new index.
	 */
	private int currentTabIndex;//current checked index , default 0

	private RelativeLayout rlTitleOthers;
	private LinearLayout rlTitleControl;
	private TextView tvAuto, tvManual;
	private boolean isAutoControlMode = false;
	/**
	 * Mode read from Utils at creation; the toggle taps set it, titleShow(1) folds ALLON/ALLOFF
	 * into AUTO and saves it, and updateAutoManualTitle re-reads it from storage.
	 */
	private int scheduleMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		app = (WifiLightApplication) getApplication();
		scheduleMode = Utils.readScheduleMode(this);
		
		// The locale is set before initViews and initTabViews so their setText(R.string...) calls
		// resolve under the chosen language.
		I18NUtils.setLocale(this, I18NUtils.getLanguageType(this));
		initViews();
		
		// Must follow initViews, because titleShow(0) inside initTabViews uses the title views
		// that initViews looks up.
		initTabViews();
		initFilter();
		
		// Any stored value other than MANUAL, including ALLON or ALLOFF, gets the auto look here,
		// though scheduleMode itself stays unchanged until titleShow(1) runs.
		if(scheduleMode == Constants.SCHEDULE_MODE_MANUAL) {
			rlTitleControl.setBackgroundResource(R.drawable.control_manual);
			tvAuto.setTextColor(getResources().getColor(R.color.white));
			tvManual.setTextColor(getResources().getColor(R.color.black));
		}else {
			rlTitleControl.setBackgroundResource(R.drawable.control_auto);
			tvAuto.setTextColor(getResources().getColor(R.color.black));
			tvManual.setTextColor(getResources().getColor(R.color.white));
		}
		// The service started here is stopped in processBeforeExit.
		startService(new Intent(MainActivity.this, DeviceService.class));
	}

	/**
	 * @category 初始化视图
	 */
	private void initTabViews() {
		dashboardFragment = new Fragment_Dashboard();
		controlFragment = new Fragment_Control();
		effectsFragment = new Fragment_Effects();
		settingsFragment = new Fragment_Settings();
		
		fragments = new Fragment[] { dashboardFragment, controlFragment, effectsFragment, settingsFragment };
		
		// 初始化底部按钮
		btnBottom = new ImageView[4];
		btnBottom[0] = (ImageView) findViewById(R.id.img_dashboard);
		btnBottom[1] = (ImageView) findViewById(R.id.img_control);
		btnBottom[2] = (ImageView) findViewById(R.id.img_effects);
		btnBottom[3] = (ImageView) findViewById(R.id.img_settings);
		
		// 初始化底部文字
		txtBottom = new TextView[4];
		txtBottom[0] = (TextView) findViewById(R.id.txt_dashboard);
		txtBottom[1] = (TextView) findViewById(R.id.txt_control);
		txtBottom[2] = (TextView) findViewById(R.id.txt_effects);
		txtBottom[3] = (TextView) findViewById(R.id.txt_settings);
		
		txtBottom[0].setText(R.string.txt_dashboard);
		txtBottom[1].setText(R.string.txt_control);
		txtBottom[2].setText(R.string.txt_effects);
		txtBottom[3].setText(R.string.txt_settings);

		
		// 设置默认颜色
		for (int i = 0; i < 4; i++) {
			// Every label starts in the unselected colour; the tab at currentTabIndex is then
			// given the highlight colour 0xffe8d930, the same pair onTabClicked swaps.
			txtBottom[i].setTextColor(0xfffefefe);
		}
		
		// 设置默认为"Dashboard"
		currentTabIndex = 0;
		titleShow(currentTabIndex);
		btnBottom[currentTabIndex].setSelected(true);
		txtBottom[currentTabIndex].setTextColor(0xffe8d930);

		// All four fragments are added in one transaction with only the dashboard visible, so
		// later tab switches only need hide and show; the committed transaction stays in the field
		// for framesControl.
		transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, dashboardFragment)
				   .add(R.id.fragment_container, controlFragment)
				   .add(R.id.fragment_container, effectsFragment)
				   .add(R.id.fragment_container, settingsFragment)
				   .hide(controlFragment)
				   .hide(effectsFragment)
				   .hide(settingsFragment)
				   .show(dashboardFragment).commit();
	}

	/**
	 * @category 初始化界面控制
	 */
	private void initViews() {
		
		txtLeft = (TextView) findViewById(R.id.txt_left);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtRight = (TextView) findViewById(R.id.txt_right);
		
		imgLeft = (ImageView) findViewById(R.id.img_left);
		imgTitle = (ImageView) findViewById(R.id.img_title);
		imgRight = (ImageView) findViewById(R.id.img_right);
		imgLeft.setOnClickListener(this);
		imgRight.setOnClickListener(this);
		imgTitle.setOnClickListener(this);
		
		llLeft = (LinearLayout) findViewById(R.id.ll_left);
		llRight = (LinearLayout) findViewById(R.id.ll_right);
		llLeft.setOnClickListener(this);
		llRight.setOnClickListener(this);

		rlDashboard = (RelativeLayout) findViewById(R.id.rl_dashboard);
		rlControl = (RelativeLayout) findViewById(R.id.rl_control);
		rlEffects = (RelativeLayout) findViewById(R.id.rl_effects);
		rlSettings = (RelativeLayout) findViewById(R.id.rl_settings);
		
		rlTitleControl = (LinearLayout) findViewById(R.id.rl_title_control);
		rlTitleOthers = (RelativeLayout) findViewById(R.id.rl_title_others);
		tvAuto = (TextView) findViewById(R.id.tv_auto);
		tvManual = (TextView) findViewById(R.id.tv_manual);
		tvAuto.setOnClickListener(this);
		tvManual.setOnClickListener(this);
		
		tvAuto.setText(R.string.txt_auto);
		tvManual.setText(R.string.txt_manual);
		
	}
	
	/**
	 * @param position
	 * @category Show or Hide the Current Page
	 */
	private void framesControl(int position){
		// Queues a show for the fragment at position and hides for the other three on the stored
		// transaction; positions outside 0–3 queue nothing.
		switch (position) {
		case 0:
			transaction.show(dashboardFragment);
			transaction.hide(controlFragment);
			transaction.hide(effectsFragment);
			transaction.hide(settingsFragment);
			break;
		case 1:
			transaction.hide(dashboardFragment);
			transaction.show(controlFragment);
			transaction.hide(effectsFragment);
			transaction.hide(settingsFragment);
			break;
		case 2:
			transaction.hide(dashboardFragment);
			transaction.hide(controlFragment);
			transaction.show(effectsFragment);
			transaction.hide(settingsFragment);
			break;
		case 3:
			transaction.hide(dashboardFragment);
			transaction.hide(controlFragment);
			transaction.hide(effectsFragment);
			transaction.show(settingsFragment);
			break;
		default:
			break;
		}
	}

	

	/**
	 * @category 底部Tab点击事件简洁控制类
	 * @param v
	 */
	public void onTabClicked(View v) {
		// Example: on the dashboard (currentTabIndex 0), tapping rl_effects gives index 2; trx
		// hides fragments[0] and shows fragments[2], button 0 is deselected, button 2 selected,
		// and currentTabIndex becomes 2. An unmatched id keeps index 0.
		int index = 0;
		switch (v.getId()) {
		case R.id.rl_dashboard:
			index = 0;
			sendBroadcast(new Intent(Constants.BROADCAST_DASHBOARD_UPDATE_BUTTONS));
			break;
		case R.id.rl_control:
			index = 1;

			// Re-broadcasts the stored auto/manual mode each time the control tab is opened; a
			// stored value matching neither AUTO nor MANUAL sends no broadcast.
			int manualAutoMode = Utils.readAutoManualMode(mContext);
			if(manualAutoMode==Constants.SCHEDULE_MODE_AUTO) {
				sendBroadcast(new Intent(Constants.BROADCAST_MODE_AUTO));
			}else if(manualAutoMode==Constants.SCHEDULE_MODE_MANUAL) {
				sendBroadcast(new Intent(Constants.BROADCAST_MODE_MANUAL));
			}
			break;
		case R.id.rl_effects:
			index = 2;
			break;
		case R.id.rl_settings:
			index = 3;
			break;
		default:
			break;
		}
		framesControl(index);
		titleShow(index);
		// Re-tapping the current tab skips the fragment transaction but still runs framesControl
		// and titleShow and redraws the selection.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager()
					.beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			// Adds the fragment to the container first if it is not yet added, so show has
			// something to act on.
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}
			trx.show(fragments[index]).commit();
		}
		// The old tab is cleared before the new one is set, so when index equals currentTabIndex
		// the button still ends up selected.
		btnBottom[currentTabIndex].setSelected(false);
		txtBottom[currentTabIndex].setTextColor(0xfffefefe);
		// 切换到选中的tab
		btnBottom[index].setSelected(true);
		txtBottom[index].setTextColor(0xffe8d930);
		currentTabIndex = index;
	}
	
	/**
	 * Page 1 shows the control title with the auto/manual toggle and the others show the icon
	 * title; pages 2 and 3 make the side icons INVISIBLE, which keeps their layout space, unlike
	 * GONE.
	 */
	private void titleShow(int pageIndex) {
		switch (pageIndex) {
		case 0:
			rlTitleControl.setVisibility(View.GONE);
			rlTitleOthers.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.VISIBLE);
			imgTitle.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.VISIBLE);
			imgLeft.setBackgroundResource(R.drawable.devices);
			imgTitle.setBackgroundResource(R.drawable.icon);
			imgRight.setBackgroundResource(R.drawable.qrcode);
			txtTitle.setVisibility(View.GONE);
			break;
		case 1:
			rlTitleControl.setVisibility(View.VISIBLE);
			rlTitleOthers.setVisibility(View.GONE);
			imgLeft.setVisibility(View.VISIBLE);
			imgTitle.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.VISIBLE);
			imgLeft.setBackgroundResource(R.drawable.devices);
			imgRight.setBackgroundResource(R.drawable.qrcode);
			// ALLON and ALLOFF have no toggle position, so they are turned into AUTO and saved;
			// for example a stored ALLON makes the control tab show and persist AUTO.
			if(scheduleMode==Constants.SCHEDULE_MODE_ALLON||scheduleMode==Constants.SCHEDULE_MODE_ALLOFF) {
				scheduleMode=Constants.SCHEDULE_MODE_AUTO;
				Utils.saveScheduleMode(mContext, scheduleMode);
			}
			if(scheduleMode==Constants.SCHEDULE_MODE_AUTO) {
				rlTitleControl.setBackgroundResource(R.drawable.control_auto);
				tvAuto.setTextColor(getResources().getColor(R.color.black));
				tvManual.setTextColor(getResources().getColor(R.color.white));
			}else if(scheduleMode==Constants.SCHEDULE_MODE_MANUAL) {
				rlTitleControl.setBackgroundResource(R.drawable.control_manual);
				tvAuto.setTextColor(getResources().getColor(R.color.white));
				tvManual.setTextColor(getResources().getColor(R.color.black));
			}
			txtTitle.setVisibility(View.GONE);
			// Saving on every visit to page 1 is what persists the toggle, since the tv_auto and
			// tv_manual clicks only set scheduleMode and then call titleShow(1).
			Utils.saveScheduleMode(mContext, scheduleMode);
			break;
		case 2:
			rlTitleControl.setVisibility(View.GONE);
			rlTitleOthers.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			imgTitle.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.INVISIBLE);
			imgTitle.setBackgroundResource(R.drawable.icon);
			txtTitle.setVisibility(View.GONE);
			break;
		case 3:
			rlTitleControl.setVisibility(View.GONE);
			rlTitleOthers.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.INVISIBLE);
			imgTitle.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.INVISIBLE);
			imgTitle.setBackgroundResource(R.drawable.icon);
			txtTitle.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left:
		case R.id.ll_left:
			// In AP mode the device list is blocked with a toast; a null app falls through and
			// opens the list.
			if(app != null && app.getAPMode()){
				Toast.makeText(MainActivity.this, R.string.txt_ap_cannot_add, Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(mContext, DevicesListActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_auto:
			// The mode is set before titleShow(1) so the redraw and the save both use the new
			// value; the broadcast then tells listeners.
			scheduleMode=Constants.SCHEDULE_MODE_AUTO;
			titleShow(1);
			sendBroadcast(new Intent(Constants.BROADCAST_MODE_AUTO));
			break;
		case R.id.tv_manual:
			scheduleMode=Constants.SCHEDULE_MODE_MANUAL;
			titleShow(1);
			sendBroadcast(new Intent(Constants.BROADCAST_MODE_MANUAL));
			break;
		case R.id.img_right:
		case R.id.ll_right:
			// Without camera permission this only requests it; the scanner opens on a later tap
			// once the permission is granted.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 0x3C);
			} else {
				Intent intentCamera = new Intent(MainActivity.this, CaptureActivity.class);
				startActivityForResult(intentCamera, REQUEST_CODE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateBottomViews();
	}

	/**
	 * Runs from onResume and on BROADCAST_UPDATE_DEVICES, refreshing totalDevices from the
	 * application and re-enabling all four tabs with their normal icons.
	 */
	public void updateBottomViews(){
		totalDevices = app.getTotalDevices();
		rlDashboard.setEnabled(true);
		rlControl.setEnabled(true);
		rlEffects.setEnabled(true);
		rlSettings.setEnabled(true);
		btnBottom[0].setBackgroundResource(R.drawable.dashboard_normal);
		btnBottom[1].setBackgroundResource(R.drawable.control_normal);
		btnBottom[2].setBackgroundResource(R.drawable.effects_normal);
		btnBottom[3].setBackgroundResource(R.drawable.settings_normal);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 更新本地手机的自动模式，手动模式,背景图片互动模式
		app.getDBAction().updateSchedule(Constants.SCHEDULE_MODE_AUTO);
        app.getDBAction().updateSchedule(Constants.SCHEDULE_MODE_MANUAL);
        app.getDBAction().updateSchedule(Constants.SCHEDULE_MODE_ALLON);
	}
	
	/**
	 * Time of the last swallowed back press, in milliseconds since the epoch.
	 */
	long mExitTime = 0L;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Example: with no connected device, a press at t=10000 with mExitTime 0 differs by more
		// than 2000, so it is recorded and swallowed; a second press at t=11000 differs by 1000
		// and reaches super. With a connected active device every back press goes to super; a null
		// sender counts as not connected.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			boolean isConnected = false;
			Sender sender = app.getSender();
			if(sender!=null) {
				Device currActiveDevice = sender.getActiveDevice();
				if(currActiveDevice!=null && Utils.isDeviceConnected(currActiveDevice.getState())) {
					isConnected = true;
				}
			}
		    	if(!isConnected && (System.currentTimeMillis() - mExitTime) > 2000) {
					mExitTime = System.currentTimeMillis();
					return true;
			}
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// The receiver is removed before processBeforeExit runs.
		unregisterReceiver(mReceiver);
		
		// 保存本地手机的最新模式
		processBeforeExit();
		super.onDestroy();
	}

	private void processBeforeExit() {
		// updateSchedule stores types 1, 2 and 3 (auto, manual, background). Only the current
		// mode's schedule is sent, as "[LS,mode,..]", since every "[LS,..]" also sets the light's mode.
		app.getDBAction().updateSchedule(Constants.SCHEDULE_MODE_AUTO);
        app.getDBAction().updateSchedule(Constants.SCHEDULE_MODE_MANUAL);
        app.getDBAction().updateSchedule(Constants.SCHEDULE_MODE_ALLON);
        // The mode comes from storage rather than the field; mHandler turns any what 0x00 reply
        // into a toast.
        Utils.sendScheduleMsg(Utils.readScheduleMode(this), mHandler);
        
   		Sender sender = app.getSender();
		// The dashboard is asked for the active device only when the application reports at least
		// one device, and its MAC is saved for the next launch.
		Device currActiveDevice = app.getTotalDevices() > 0 ? dashboardFragment.getCurrActiveDevice() : null;
		if(currActiveDevice!=null) {
			Utils.saveLastDevice(this, currActiveDevice.getMac());
		}
		
		// 执行后台服务关闭操作
		stopService(new Intent(MainActivity.this, DeviceService.class));
		// The disconnect is issued after the service stop request, and only when a sender exists.
		if(sender != null){
			sender.execute(null, ActionEnum.DISCONNECT, null, null);
		}
		
		controlFragment.timeLineView.stopPreview();
		app.getProfile().clean();
		
		finish();
	}

	/**
	 * Builds a text-only confirm dialog; OK clears the profile's auto schedules when the list
	 * exists, parses qrcodeResult as AUTO, sends the merged AUTO message and broadcasts a control
	 * update, while cancel leaves everything unchanged.
	 */
	private void showQRCodeConfirm() {
		mQRCodeDialog = new EditDialog(this);
		mQRCodeDialog.setTitle("");
		mQRCodeDialog.setMyTitle(getResources().getString(R.string.txt_attention2));
		mQRCodeDialog.setTextType();
		mQRCodeDialog.setText(getResources().getString(R.string.txt_qrcode_confirm));
		mQRCodeDialog.setButtonOkText(mContext.getResources().getString(R.string.txt_ok));
		mQRCodeDialog.setEditCallback(new EditDialog.EditCallback() {
			@Override
			public void callback(String content) {
				mQRCodeDialog.dismiss(); 
				
				// Only the auto schedules are touched; the manual and background lists keep their
				// entries.
				ArrayList<Schedule> autoSchedules = app.getProfile().getAutoSchedules();
				if(autoSchedules != null){
					autoSchedules.clear();
				}
				
				Protocol.parseScheduleContent(qrcodeResult, Constants.SCHEDULE_MODE_AUTO);
				Protocol.sendMsgToDevice(Protocol.mergeScheduleMsg(Constants.SCHEDULE_MODE_AUTO), mHandler);
				
				mContext.sendBroadcast(new Intent(Constants.BROADCAST_CONTROL_UPDATE));
			}
			
			@Override
			public void cancel() {
				
			}
		});
		// The isShowing check keeps a second show call from running on a dialog that is already
		// visible.
		if(!mQRCodeDialog.isShowing())mQRCodeDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result_type 1 carries the scanned text and opens the confirm dialog, 2 shows a failure
		// toast, and any other value is ignored; a missing intent or missing extras return
		// silently.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			if (data == null) return;
			Bundle extras = data.getExtras();
			if (extras == null) return;
			if (extras.getInt("result_type") == 1) {
				qrcodeResult = extras.getString("result_string");
				showQRCodeConfirm();
			} else if (extras.getInt("result_type") == 2) {
				Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Handles only what 0x00, casting obj to String for a long toast; other what values are
	 * ignored. It serves both the exit-time schedule send and the scan-confirm send.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00:
				Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// BROADCAST_SOCKET_CONNECT is in the filter but triggers no action here.
			if(Constants.BROADCAST_SOCKET_CONNECT.equals(action)){
			}else if(Constants.BROADCAST_UPDATE_DEVICES.equals(action)){
				updateBottomViews();
			}else if(Constants.BROADCAST_UPDATE_AUTOMANUALTITLE.equals(action)) {
				updateAutoManualTitle();
			}
		}
	};

	/**
	 * @category BroadcastReceiver Filter
	 */
	private void initFilter() {
		IntentFilter intentfilter = new IntentFilter();

		intentfilter.addAction(Constants.BROADCAST_SOCKET_CONNECT);
		intentfilter.addAction(Constants.BROADCAST_UPDATE_DEVICES);
		intentfilter.addAction(Constants.BROADCAST_UPDATE_AUTOMANUALTITLE);
		// Registered on creation and matched by the unregisterReceiver call in onDestroy.
		mContext.registerReceiver(mReceiver, intentfilter);
	}
	
	/**
	 * Re-reads the stored mode without coercing or saving it, unlike titleShow(1); a stored ALLON
	 * or ALLOFF leaves the toggle's colours as they were.
	 */
	private void updateAutoManualTitle() {
		scheduleMode = Utils.readScheduleMode(MainActivity.this);
		if(scheduleMode == Constants.SCHEDULE_MODE_AUTO) {
			rlTitleControl.setBackgroundResource(R.drawable.control_auto);
			tvAuto.setTextColor(getResources().getColor(R.color.black));
			tvManual.setTextColor(getResources().getColor(R.color.white));
		}else if(scheduleMode == Constants.SCHEDULE_MODE_MANUAL) {
			rlTitleControl.setBackgroundResource(R.drawable.control_manual);
			tvAuto.setTextColor(getResources().getColor(R.color.white));
			tvManual.setTextColor(getResources().getColor(R.color.black));
		} 
	}
	
}
