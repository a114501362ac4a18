/*
 * Walks the user through checking for new firmware and flashing it onto the active light. A button
 * tap first fetches version info, whose JSON reply reaches the shared handler as message 100 and
 * decides whether an upgrade is offered. Confirming the attention dialog and the permission step
 * then starts a chain of handler messages: download, upgrade command to the device, disconnect,
 * connect over an UpgradeConnection, and a YModem transfer whose progress comes back as messages.
 * The handler runs on the main thread while the connect and transfer runnables run on worker
 * threads, sharing conn, currDevice and the application's firmware buffer.
 */
package com.js.wifilight.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.common.ActionEnum;
import com.js.wifilight.common.I18NUtils;
import com.js.wifilight.net.FileDownload;
import com.js.wifilight.net.HttpRequest;
import com.js.wifilight.net.Protocol;
import com.js.wifilight.net.Sender;
import com.js.wifilight.net.UpgradeConnection;
import com.js.wifilight.service.DeviceService;
import com.js.wifilight.widget.EditDialog;
import com.js.wifilight.ymodem.YModem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class UpgradeActivity extends Activity implements View.OnClickListener{
	   private static final String TAG = "WIFI";
	   private static final int PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 100;
	   private ImageView imgLeft;
	   private TextView tvLeft;
	   private TextView tvTitle;
	   private TextView tvRight;
	   private TextView tvFileName;
	   private ImageView imgDownload;
	   private Button btnUpgrade;
	   private TextView tvProgress;
	   private SeekBar skUpgrade;
	   private WifiLightApplication app;
	   private Context mContext;
	   /**
	    * True from the start of a download until its FIRMWAREDOWNLOAD message, so a repeated
	    * message 0 does not start a second download.
	    */
	   private boolean downloading = false;
	   /**
	    * Last percentage reported by the transfer; message 20 resets the screen only while it is
	    * below 100.
	    */
	   private int upgradeProgress = 0;
	   /**
	    * Set when the attention dialog opens so a second tap cannot stack dialogs; cleared on
	    * cancel or failure.
	    */
	   private boolean upgradeStarted = false;
	   /**
	    * Set by message 100 only when the server version differs from the device version; it
	    * switches the button from fetching version info to upgrading.
	    */
	   private boolean hasNewVersion = false;
	   private String firmwareUrl = null;
	   /**
	    * While true, the upgrade button, the back arrow and the back key do nothing.
	    */
	   private boolean upgradeOngoing = false;
	   private EditDialog mAttentionDialog;
	   private Device currDevice;
	   private UpgradeConnection conn;
	   private String ip;
	   private String ipPrefix;
	   
	   
	   /**
	    * Drives the upgrade as a state machine keyed on msg.what; each branch is an independent
	    * if, and a branch moves the process on by posting the next message, often delayed.
	    */
	   private Handler mHandler = new Handler(){

			public void handleMessage(Message msg)
			{
			
				// Message 0 comes from the permission step; the firmware is fetched from the URL
				// taken from the version reply, and FileDownload is handed this handler.
				if (msg.what == 0) {
					 upgradeOngoing = true;
					 btnUpgrade.setText(R.string.txt_firmware_upgrade_ongoing);
					 btnUpgrade.setClickable(false);
					 if (!downloading) {
		        	   downloading = true;
		        	   FileDownload.downLoad(firmwareUrl, app, mHandler);
		           }
				}
				
				if (msg.what == DeviceState.FIRMWAREDOWNLOAD) {
					downloading = false;
					// A missing or empty buffer ends the attempt through message 20 so the button
					// works again.
					if(app.getFirmwareBuffer() == null || app.getFirmwareBuffer().length == 0){
						Toast.makeText(mContext, "unkonw error", Toast.LENGTH_LONG).show();
						sendEmptyMessage(20);
					}else{
						Sender sender = app.getSender();
						if (sender != null) {
						// The active device is remembered before the prepare step disconnects the
						// sender, because its address is needed for the upgrade connection.
						currDevice  = sender.getActiveDevice();
						
						}
						// Asks the device to enter upgrade mode, then schedules the prepare step
						// 10 seconds out in case no reply arrives.
						Protocol.sendMsgToDevice(Protocol.FIIRMWAREUPGRADE, this);
						sendEmptyMessageDelayed(DeviceState.FIRMWAREUPGRADE_PREPARE, 1000 * 10);
					}
				}
				
				
				if (msg.what == DeviceState.DATA_RECV) {
					String recv = (String)msg.obj;
					// A reply echoing the upgrade command replaces the pending 10 second timer
					// with a 6 second one, so the prepare step runs once.
					if(recv != null && recv.contains(Protocol.FIIRMWAREUPGRADE)){
						 removeMessages(DeviceState.FIRMWAREUPGRADE_PREPARE);
				         sendEmptyMessageDelayed(DeviceState.FIRMWAREUPGRADE_PREPARE, 6*1000);
					}
				}
				if (msg.what == DeviceState.FIRMWAREUPGRADE_PREPARE) {
					try {
							removeMessages(DeviceState.FIRMWAREUPGRADE_PREPARE);
							// The application flag and stopping DeviceService keep normal device
							// traffic off while the firmware is sent; onDestroy clears the flag.
							app.setIsFirmwareUpgrade(true);
							stopService(new Intent(mContext,DeviceService.class));
							Sender sender = app.getSender();
							if (sender != null) {
								sender.execute(null,ActionEnum.DISCONNECT,null,null);
							}
							// Without a known device, a fixed default address is used for the
							// upgrade connection.
							if (currDevice == null) {
								currDevice = new Device();
								currDevice.setIp("192.168.1.1");
							}
							// A 2 second pause lets the disconnect settle before the new
							// connection is opened.
							sendEmptyMessageDelayed(DeviceState.FIRMWAREUPGRADE_START, 2000);
							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (msg.what == DeviceState.FIRMWAREUPGRADE_START) {
					// Opening the connection runs on a worker thread; its outcome is checked 2
					// seconds later through CONNECT_DEVICE.
					Thread connThread = new Thread(connectRunnable);
					connThread.start();
				}
				
				if (msg.what == DeviceState.FIRMWAREUPGRADE_CONNECT_DEVICE) {
					// A failed or absent connection moves on to the next host address instead of
					// ending the upgrade.
					if (conn != null && conn.isConnected()) {
						Thread uploadThread = new Thread(upgradeRunnable);
						uploadThread.start();	
					}else{
						conn = null;
						retryConnectDevice();
					}
				}
				
				if(msg.what == DeviceState.FIRMWAREUPGRADE_ONGOING){
					// The percentage arrives as a decimal string in msg.obj and drives both the
					// seek bar and the label.
					String resultNumString = (String)msg.obj;
					int resultNum = Integer.parseInt(resultNumString);
					upgradeProgress = resultNum;
					skUpgrade.setProgress(resultNum);
					tvProgress.setText(mContext.getResources().getString(R.string.txt_firmware_upgrade_progress)+" "+resultNum + "%");
					// At 100% the restart waits 3 seconds, and the message 20 that the transfer
					// thread sends afterwards is ignored by its progress guard.
					if (resultNum == 100) {
						 sendEmptyMessageDelayed(DeviceState.FIRMWAREUPGRADE_DONE, 3000);
					}
				}
				
				if(msg.what == DeviceState.FIRMWAREUPGRADE_DONE){
					I18NUtils.toRestartMainActvity(UpgradeActivity.this);
				}
				// 20: the upgrade failed short of 100%; the button and the back key work again
				if (msg.what == 20 && upgradeProgress < 100) {
					upgradeOngoing = false;
					upgradeStarted = false;
					btnUpgrade.setText(R.string.txt_firmware_upgrade_now);
					btnUpgrade.setClickable(true);
				}
				if (msg.what == 100) {
					try {
						// Message 100 carries the version reply as JSON text; ver and url are each
						// optional, and url is kept for the later download.
						JSONObject json = new JSONObject((String)msg.obj);
						String ver = null;
				      if (json.has("ver")) {
						  ver = json.getString("ver");
					   }
			          if (json.has("url")) {
			     	     firmwareUrl = json.getString("url");
			           }
			          
			         String currentVersion = app.getVersion();
			         String [] curVer = null;
			         if (currentVersion != null) {
						curVer = currentVersion.split("\\.");
					}else{
						// With no known device version, 1.0.0 is compared instead.
						curVer = new String []{"1","0","0"};
					}
			         String[] newVer = null;
			         if (ver != null) {
						newVer = ver.split("\\.");
					}
			        
			         Sender sender = app.getSender();
			         boolean isGroup =false;
			         if (sender.getActiveDevice() != null) {
					    Device dev = sender.getActiveDevice();
					    if (dev.getIsGroup() == Constants.IS_GROUP) {
						   isGroup = true;
					    }
				   }
			        
			         if (sender.hasDeviceConnected() && curVer != null && newVer != null) {
						 // Any difference in the first three dot-separated parts counts as new, so
						 // an older server version is offered too; for example 1.0.2 against 1.0.3
						 // differs in the third part. Groups never get an upgrade offer, and a
						 // version with fewer than three parts throws into the catch below.
						 if (!isGroup && (!curVer[0].equals(newVer[0])   || !curVer[1].equals(newVer[1])  || !curVer[2].equals(newVer[2]))) {
							hasNewVersion = true;
							tvFileName.setText(getResources().getString(R.string.txt_new_version)+" "+"V"+ver);
							btnUpgrade.setText(R.string.txt_firmware_upgrade_now);
						 }else {
							btnUpgrade.setText(R.string.txt_get_version);
							tvFileName.setText(getResources().getString(R.string.txt_latest_version)+" "+"V" +ver);
						 }
					}
				} catch (Exception e) {
					Toast.makeText(mContext, "unkonw error", Toast.LENGTH_LONG).show();
				}
			 }
			}
	    };
	    
	    /**
	     * Runs on its own thread; if the constructor throws, conn keeps its previous value, which
	     * is null after a failed try, and CONNECT_DEVICE then retries.
	     */
	    private Runnable connectRunnable =  new Runnable() {

		public void run() {
			try {
				conn = new UpgradeConnection(currDevice);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mHandler.sendEmptyMessageDelayed(DeviceState.FIRMWAREUPGRADE_CONNECT_DEVICE, 2000);
		}
			
		};
	   
		/**
		 * Streams the downloaded firmware over conn with YModem, which is handed the handler as
		 * well as the connection; whether send returns or throws, message 20 follows.
		 */
		private Runnable upgradeRunnable = new Runnable() {

			public void run() {
				try {
					InputStream firmwareBuffer = new ByteArrayInputStream(app.getFirmwareBuffer());
					YModem ymodem = new YModem(conn, mHandler);
					ymodem.send(firmwareBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// the transfer ended; short of 100% it failed
				mHandler.sendEmptyMessage(20);
			}
				
			};
	   
	   
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        mContext = this;
        // initViews must run first because initData writes into tvFileName and tvProgress.
        initViews();
        initData();
	}

	private void initViews() {
		imgLeft = (ImageView) findViewById(R.id.img_left);
		imgLeft.setVisibility(View.VISIBLE);
		imgLeft.setOnClickListener(this);
		tvLeft = (TextView) findViewById(R.id.txt_left);
		tvLeft.setVisibility(View.VISIBLE);
		tvLeft.setText(R.string.txt_firewareupgrade);
		tvLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.txt_title);
		tvTitle.setVisibility(View.GONE);
		tvRight = (TextView) findViewById(R.id.txt_right);
		tvRight.setVisibility(View.GONE);
		tvFileName = (TextView) findViewById(R.id.tv_filename);
		tvFileName.setVisibility(View.VISIBLE);
		imgDownload = (ImageView) findViewById(R.id.img_download);
		imgDownload.setOnClickListener(this);
		btnUpgrade =  (Button) findViewById(R.id.btn_upgrade);
		btnUpgrade.setOnClickListener(this);
		// hasNewVersion is still false during onCreate, so the button starts as fetching version
		// info.
		if (hasNewVersion == false) {
			btnUpgrade.setText(R.string.txt_get_version);
		}else{
		    btnUpgrade.setText(R.string.txt_firmware_upgrade_now);
		}
		skUpgrade =  (SeekBar) findViewById(R.id.sk_upgrade);
		tvProgress = (TextView) findViewById(R.id.txt_progress);
	}

	private void initData() {
		app = ((WifiLightApplication) getApplication());
		if (app.getVersion() == null) {
			tvFileName.setText(getResources().getString(R.string.txt_current_version));
		}else{
		    tvFileName.setText(getResources().getString(R.string.txt_current_version)+" "+"V"+ app.getVersion());
		}
		tvProgress.setText(getResources().getString(R.string.txt_firmware_upgrade_progress)+" "+upgradeProgress + "%");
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
		// Clears the flag from the prepare step even if the upgrade never got that far.
		app.setIsFirmwareUpgrade(false);
    }
	
    
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left:
		case R.id.txt_left:
			// The back arrow and title close the screen only when no upgrade is running.
			if(!upgradeOngoing){
				finish();
			}
			break;
		case R.id.btn_upgrade:
			if (upgradeOngoing) {
				break;
			}
			// Before a new version is known the button fetches version info, handled as message
			// 100; afterwards it opens the attention dialog once.
			if (hasNewVersion == false) {
				HttpRequest getVerionReq = new HttpRequest(mHandler);
				getVerionReq.start();
			}else {
				if (!upgradeStarted) {
					upgradeStarted = true;
					showAttentionDialog();
				}
			}
			break;
		default:
			break;
		}
	}

	private void showAttentionDialog(){
    	mAttentionDialog  = new EditDialog(this);
    	mAttentionDialog.setTitle("");
		mAttentionDialog.setMyTitle(getResources().getString(R.string.txt_attention));
    	mAttentionDialog.setTextType( ); 
    	mAttentionDialog.setText(getResources().getString(R.string.txt_attention_hint));
    	mAttentionDialog.setButtonOkText(mContext.getResources().getString(R.string.txt_ok));
    	mAttentionDialog.setEditCallback(new EditDialog.EditCallback() {
			public void callback(String string) {
				mAttentionDialog.dismiss();
				// Confirming moves on to the permission step; cancelling only lets the button open
				// the dialog again.
				registerPermission();
			}

			public void cancel() {
				upgradeStarted = false;
			}
		});
    	if (!mAttentionDialog.isShowing())
    		mAttentionDialog.show();
    }
	
	// Tries the next host address in the device's subnet and reconnects
	private void retryConnectDevice() {
		try {
			ip = currDevice.getIp();
			String[] ipInfo = null;
			if (ip == null || ip.isEmpty()) {
				return;
			}
			ipInfo = ip.split("\\.");
			if (ipInfo == null || ipInfo.length == 0) {
				ipPrefix = "192.168.1.1";
			}else{
				// Each call builds the next host on the device's first three address parts: with
				// address a.b.c.d and ipStart 1 it tries a.b.c.1 and ipStart becomes 2. Hosts 1
				// through 255 are tried, and reaching 256 ends the search with message 20.
				ipPrefix = ipInfo[0]+"."+ipInfo[1]+"."+ipInfo[2]+"."+ipStart;
				ipStart++;
				if (ipStart > 256) {
					Toast.makeText(mContext, "Can not connect device", Toast.LENGTH_LONG).show();
					mHandler.sendEmptyMessage(20);
					return;
				}
			}
			Log.d(TAG, "retryConnectDevice:ip=>"+ipPrefix);
			currDevice.setIp(ipPrefix);
			Thread connThread = new Thread(connectRunnable);
			connThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void registerPermission(){
    	// Below Android M the permission is granted at install time, so the download starts
    	// directly.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        	int hasWriteExternalStorage = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        	if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED ) {
        	  requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        	}else{
        	   mHandler.sendEmptyMessage(0);
        	}
       }else{
    	  mHandler.sendEmptyMessage(0);
       }
    }
	
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:{
                // Message 0 is sent whatever grantResults hold, so a denial still proceeds to the
                // download.
                mHandler.sendEmptyMessage(0);
            }
                break;
            default:
                break;
       }
   }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// While upgrading, the back key is consumed so the activity stays open during the
    		// transfer.
    		if (upgradeOngoing) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean checkAPMode() {
		return false;
    }
    private int ipStart = 1;

}
