/*
 * Drives a settings screen that shows the date and time, the connected Wi-Fi name, the app
 * language and the firmware version, and opens a dialog or activity for each row. The layout is
 * inflated once and cached; on that first pass views are bound, initial text is filled in and
 * mSettingsReceiver is registered, and onDestroy unregisters it. The receiver updates the network
 * name from Wi-Fi and location broadcasts and the version from a custom broadcast, keeping the
 * SSID and MAC that onResume and the password dialog use to find and update the stored WIFIAp
 * record.
 */
package com.js.wifilight.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.WIFIAp;
import com.js.wifilight.common.I18NUtils;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.net.Protocol;
import com.js.wifilight.view.activity.HelpActivity;
import com.js.wifilight.view.activity.LanguagesActivity;
import com.js.wifilight.view.activity.UpgradeActivity;
import com.js.wifilight.widget.EditDialog;
import com.js.wifilight.widget.SelectTimeDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Fragment_Settings extends Fragment implements View.OnClickListener {
	
    private static final String TAG = "WIFI";
	private View 				layout = null;
	private Context 			mContext = null;
	private Activity 		    ctx = null;
    private WifiLightApplication app;
    private String wifiName;
    private String wifiMac;
	private RelativeLayout 		layoutDateTime,layoutNetworks,layoutLanguages,layoutHelp,layoutFirewareUpgrade,layoutFirewareVersion;
	private TextView tvNow,tvNetwork,tvLanguage,tvFirmwareVer;
	/**
	 * Created on the first date-time tap and reused after that.
	 */
	private SelectTimeDialog mSelectTimeDialog;

    private BroadcastReceiver mDashboardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Constants.BROADCAST_PROGRESS_UPDATE.equals(action);
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews must precede initData, which writes into tvNow and tvLanguage; the receiver is
		// registered only on this first pass, pairing with the single unregister in onDestroy.
		if(layout == null){
			ctx = getActivity();	
			layout = ctx.getLayoutInflater().inflate(R.layout.fragment_settings, null);
            mContext = ctx;
            app = (WifiLightApplication) getActivity().getApplication();
			initViews();
			initData();
            initFilter();
		}else{
			ViewGroup parent = (ViewGroup) layout.getParent();
			if (parent != null) {
				parent.removeView(layout);
			}
		}
		return layout;
	}

	private void initViews(){
		layoutDateTime = (RelativeLayout) layout.findViewById(R.id.ll_datetime);
		layoutNetworks = (RelativeLayout) layout.findViewById(R.id.ll_networks);
		layoutLanguages = (RelativeLayout) layout.findViewById(R.id.ll_languages);
		layoutHelp = (RelativeLayout) layout.findViewById(R.id.ll_help);
		layoutFirewareUpgrade = (RelativeLayout) layout.findViewById(R.id.ll_firewareupgrade);

		layoutDateTime.setOnClickListener(this);
		layoutNetworks.setOnClickListener(this);
		layoutLanguages.setOnClickListener(this);
		layoutHelp.setOnClickListener(this);
		layoutFirewareUpgrade.setOnClickListener(this);

		tvNow = (TextView) layout.findViewById(R.id.txt_now);
		tvNetwork = (TextView) layout.findViewById(R.id.txt_current_network);
		tvLanguage = (TextView) layout.findViewById(R.id.txt_current_language);
		tvFirmwareVer = (TextView) layout.findViewById(R.id.txt_current_version);
	}

    private void initFilter(){
        registerBroadcastReceiver();
    }

	private void initData(){
		// hh is the 12-hour clock (12 for hour 0), as the time dialog's path writes it, and an
		// AM/PM string is appended with no space. At 14:05 the time part reads "02:05" followed
		// by txt_pm.
		SimpleDateFormat sdf = new SimpleDateFormat("MM dd, yyyy, hh:mm");
		String date = sdf.format(new java.util.Date());

		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int  pm = hour >= 12 ?  1 : 0;
		if( pm == 0) {
			tvNow.setText(date + getResources().getString(R.string.txt_am));
		}else {
			tvNow.setText(date + getResources().getString(R.string.txt_pm));
		}

		int language = I18NUtils.getLanguageType(mContext);

		// Only the two known language codes set a label; any other value leaves the layout's
		// default text.
		switch (language){
			case I18NUtils.ENGLISH:
				tvLanguage.setText(R.string.txt_english);
				break;
			case I18NUtils.SIMPLIFIED_CHINESE:
				tvLanguage.setText(R.string.txt_simplified_chinese);
				break;

		}

	}

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Location-provider changes are listened for only when Utils.isSDKAtLeastP() is true; each
        // one triggers a fresh getConnectionInfo read, and the SSID is shown only when it is not
        // reported as "<unknown ssid>".
        if (Utils.isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        filter.addAction(UPDATE_FOR_VERSION);
        // Registered on the activity context, so it must be unregistered on that same context, as
        // onDestroy does.
        mContext.registerReceiver(mSettingsReceiver, filter);
    }

    private void onWifiChanged(WifiInfo winfo) {
        // A network counts as connected only with non-null info, a network id other than -1 and a
        // known SSID.
        boolean connected = (winfo != null &&
                             winfo.getNetworkId() != -1 &&
                             !"<unknown ssid>".equals(winfo.getSSID()));

        if (connected) {
            String SSID = winfo.getSSID();
            // WifiInfo returns UTF-8 SSIDs wrapped in double quotes, so "\"Home\"" becomes Home;
            // an unquoted SSID is used as is.
            if (SSID.startsWith("\"") && SSID.endsWith("\""))
                SSID = SSID.substring(1, SSID.length() - 1);
            tvNetwork.setText(SSID);
            // When not connected nothing changes, so wifiName and wifiMac keep the last connected
            // values, or null before any; onResume and the password callback look records up by
            // wifiName.
            wifiName = SSID;
            wifiMac = winfo.getMacAddress();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mContext.unregisterReceiver(mSettingsReceiver);
    }

    private static final int MSG_VER = 0;

	private static final String UPDATE_FOR_VERSION = "com.js.wifilight.version_update";

    private BroadcastReceiver mSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Broadcasts without an action are ignored before the Wi-Fi service is fetched.
            if (action == null) return ;

            WifiManager mWifiManager = (WifiManager) context
                    .getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo winfo;
                    // The WifiInfo carried in the broadcast is preferred, and WifiManager is asked
                    // only when that extra is absent.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        winfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    } else {
                        winfo = mWifiManager.getConnectionInfo();
                    }
                    onWifiChanged(winfo);
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    winfo = mWifiManager.getConnectionInfo();
                    onWifiChanged(winfo);
                    break;

                case UPDATE_FOR_VERSION:
                    // The version text comes from the application object, the same source onResume
                    // reads, not from the intent.
                    tvFirmwareVer.setText("V " + app.getVersion());
                    break;
            }
        }
    };

	private void getVer(){
		Protocol.sendMsgToDevice(Protocol.VERSIONGET, mHandler);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// For MSG_VER, msg.obj is taken as a comma-separated reply, and the second field is
			// shown when Protocol.parse accepts it, so "x,1.2" displays "V 1.2"; res[1] needs at
			// least two fields in any reply parse accepts.
			switch (msg.what) {
				case MSG_VER:
					String rec = (String)msg.obj;
					if(Protocol.parse((String)msg.obj)){
						String[] res = rec.split(",");
						tvFirmwareVer.setText("V " + res[1]);
					}
					break;
			}
		}
    };

	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.ll_datetime:

			showTimeDialog();

			break;
		case R.id.ll_networks:
            createPasswordDialog(mContext);
			break;
		case R.id.ll_languages:
			 // i is declared in this case and reused by the later cases, since a switch body
			 // shares one scope.
			 Intent i = new Intent(ctx,LanguagesActivity.class);
			 ctx.startActivity(i);
			break;
		case R.id.ll_help:
			i = new Intent(ctx,HelpActivity.class);
			ctx.startActivity(i);
			break;
        case R.id.ll_firewareupgrade:
            i = new Intent(ctx, UpgradeActivity.class);
            ctx.startActivity(i);
            break;
        default:
            break;
        }
	}

    @Override
    public void onResume(){
        super.onResume();
        DBAction dbAction = app.getDBAction();
        // On every resume the version label is refreshed from the application object, and the
        // network label from the stored record matching wifiName when one exists.
        if(app.getVersion() != null)
            tvFirmwareVer.setText("V " + app.getVersion());
        if(dbAction != null){
             WIFIAp wifiAp = dbAction.queryWIFIAp(wifiName);
             if(wifiAp != null){
                 tvNetwork.setText(wifiAp.getName());
             }

        }

    }

	private void showTimeDialog(){
		// The dialog and its listener are built once and reused on later taps.
		if(mSelectTimeDialog == null){
			mSelectTimeDialog = new SelectTimeDialog(mContext,new SelectTimeDialog.OnClickListener(){
				@Override
				public boolean onSure(int hour, int minutes,int isPm,int extra) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM dd, yyyy, ");
					String date = sdf.format(new java.util.Date())
							+ String.format("%02d:%02d",hour == 0 ? 12 : hour,minutes);
					if(isPm == 1)
						date += "PM";
					else
						date += "AM";
					tvNow.setText(date);

					return false;				
				}

				@Override
				public boolean onCancel() {
					return false;
				}});
		}
		// The dialog opens only when it is not already showing, preset with the current 24-hour
		// hour and minute and 0 as the third argument.
		if(!mSelectTimeDialog.isShow()){
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			mSelectTimeDialog.show(hour, min, 0);				
		}
	}

    private void createPasswordDialog(Context context) {
        // A new dialog is built on each tap of the networks row.
        EditDialog passwordDialog = new EditDialog(context);
        passwordDialog.setTitle("");
        passwordDialog.setMyTitle(getResources().getString(R.string.txt_updatepassword));
        passwordDialog.setContent("");
        passwordDialog.setTextType();

        passwordDialog.setButtonOkText(getResources().getString(R.string.txt_save));
        passwordDialog.setEditCallback(new EditDialog.EditCallback() {
            @Override
            public void callback(String answer) {
                String password;
                WIFIAp wifiAp = app.getDBAction().queryWIFIAp(wifiName);
                // The password is saved only when the answer is non-empty and a record for
                // wifiName already exists; otherwise the input is dropped. The new record holds
                // the current name and MAC with the new password and is passed with the old record
                // to updateWIFIAp.
                if(answer != null && !answer.isEmpty() && wifiAp != null){
                    password = answer;
                    WIFIAp wifiApNew = new WIFIAp();
                    wifiApNew.setName(wifiName);
                    wifiApNew.setMac(wifiMac);
                    wifiApNew.setPassword(password);
                    app.getDBAction().updateWIFIAp(wifiAp, wifiApNew);

                }
            }

            @Override
            public void cancel() {
            }
        });
        if (!passwordDialog.isShowing()) {
            passwordDialog.show();
        }
    }
}
