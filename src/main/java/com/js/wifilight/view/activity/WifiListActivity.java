/*
 * Lists nearby Wi-Fi network names and returns the one the user taps to the calling activity.
 * onCreate registers a receiver for scan results and then, once coarse location permission is held
 * or has been asked for, posts a message whose handler starts a scan, retrying every 5 seconds
 * while startScan refuses. Each scan result replaces the shared wifiAPs list that backs the
 * adapter. A tap returns the chosen name as the ap extra only when the caller passed a non-empty
 * ip extra.
 */
package com.js.wifilight.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.js.wifilight.R;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.adapter.WifiAdapter;

import java.util.ArrayList;
import java.util.List;

public class WifiListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

	   private static final String TAG                                      = "WIFI";
	   private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 100;
	   private ImageView imgLeft;
	   private TextView txtLeft;
	   private TextView txtRight;
       private String ssid;
	   private String name;
	   private String ip;
       private WifiManager wifiManager;  
	   private ListView list;
	   private Context ctx;
	   private Context mContext;
	   private WifiAdapter adapter;
       /**
        * Backing list shared with WifiAdapter; it is changed in place so the adapter sees each
        * update after notifyDataSetChanged.
        */
       private ArrayList<String> wifiAPs = new ArrayList<String >();
       private boolean isConnected = false;
	   
	   private Handler mHandler = new Handler(){
			// Any message starts a scan; a refused scan is retried after 5 seconds, and results
			// arrive later through mWifiReceiver.
			public void handleMessage(Message msg) {
				wifiManager  =  (WifiManager) getSystemService(Context.WIFI_SERVICE);
	            boolean result = wifiManager.startScan();   
	            if (result == false) {
	            	mHandler.sendEmptyMessageDelayed(0, 5*1000);
	            }
			 }
	    };
	   
	   
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_wifilist);
	        mContext = this;
	        initViews();
	        initData();
	        initWifi();
	        initListen();
	        registerPermission();
	    }
    
        private void initListen() {
			
		}

	    
	    private void initWifi(){
	        // Set before the receiver can run, which may be before the scan starts.
	        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		    // Listens only for finished scans; the receiver then reads the results from
		    // wifiManager.
		    IntentFilter it = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);  
	        registerReceiver(mWifiReceiver, it); 
	        wifiAPs.clear();
	    }
	    
	    private void initData() {
			// ssid, name and ip come from the caller; ip decides whether a tap returns a result.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				this.ssid = bundle.getString("ssid");
				this.name = bundle.getString("name");
				this.ip = bundle.getString("ip");
				txtLeft.setText(this.name);
			}
		}

		private void initViews() {
			imgLeft = (ImageView) findViewById(R.id.img_left);
			txtLeft = (TextView) findViewById(R.id.txt_left);
			txtRight = (TextView) findViewById(R.id.txt_right);
			if (name != null && !name.isEmpty()) {
				txtLeft.setVisibility(View.VISIBLE);
				txtLeft.setText(name);
			}
			txtRight.setVisibility(View.GONE);
			imgLeft.setOnClickListener(this);
			txtLeft.setOnClickListener(this);
			adapter = new WifiAdapter(this,wifiAPs);
			list = (ListView) findViewById(R.id.list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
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
	        unregisterReceiver(mWifiReceiver); 
	        // No scan retry outlives the screen.
	        mHandler.removeMessages(0);
	    }

	    /*
		 * 点击事件被触发时，会调用onClick()方法，在onClick()方法里，可以通过view.getId()方法获取被点击的view
		 */
		@Override
	    public void onClick(View view) {
	        switch (view.getId()) {
	            case R.id.img_left:
	            case R.id.txt_left:{
	                // isConnected chooses between RESULT_OK and RESULT_CANCELED; neither result
	                // carries data.
	                if (isConnected) {
					   setResult(RESULT_OK);
					}else{
					   setResult(RESULT_CANCELED);
					}
	            	finish();
	            }
	                break;
	            default:
	                break;
	        }
	    }
    
	   private void registerPermission() {
	    	// Below Android M there is no runtime prompt, so the scan starts at once.
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	        	int hasAccessCoarseLocation = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
	        	if (hasAccessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
	        	  requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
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
		        case PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION:{
		            // The scan is started whatever grantResults hold.
		            mHandler.sendEmptyMessage(0);
		        }
		            break;
		        default:
		            break;
	       }
	    }
    
	private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() { 
		
		public void onReceive(Context c, Intent intent) {
		if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				List<ScanResult> scanResults = wifiManager.getScanResults();      
				if (scanResults != null) {
					// Each batch replaces the whole list; duplicate or empty names are kept as the
					// scan reports them.
					wifiAPs.clear();      
					for (ScanResult scanResult : scanResults) {
						wifiAPs.add(scanResult.SSID);
					}
					adapter.notifyDataSetChanged();
				}
				
            }
		}
	}; 

	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Without an ip extra a tap is ignored and the screen stays open.
		if (this.ip != null && !this.ip.isEmpty()) {
			WifiLightApplication app = (WifiLightApplication) ((Activity)mContext).getApplication();
		    String ap = wifiAPs.get(position);
		    // An empty name still finishes the screen without setting a result, so the caller gets
		    // RESULT_CANCELED, the default.
		    if (null != ap && !ap.isEmpty()) {
		    	Intent intent = new Intent();
		    	Bundle bundle = new Bundle();
		    	bundle.putString("ap", ap);
		    	intent.putExtras(bundle);
		       setResult(RESULT_OK,intent);
		    }
		    finish();
		}
	}
}
