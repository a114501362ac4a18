/*
 * Puts a nearby light module onto the phone's current Wi-Fi network by Esptouch broadcast, then
 * lets the user register the module that was found. On creation the screen listens for network
 * changes, checks location permission and reads the connected SSID and BSSID. The password for
 * that SSID comes from the app database or from a dialog, and message 0 on mHandler then starts
 * the search in a background task. The task's results replace the shared static device list shown
 * in the ListView. Tapping a found module stores it, starts an auth exchange answered on
 * authHandler, and opens WifiListActivity, whose result decides whether the network credentials
 * are saved.
 */
package com.js.wifilight.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.adapter.DeviceAdapter;
import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.WIFIAp;
import com.js.wifilight.net.AuthSocket;
import com.js.wifilight.widget.EditDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "WIFI";
    private final static int CONNECT_CODE = 1;
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 0x64;
    /**
     * Static, so the static search task can refresh the list without holding the activity;
     * initData builds a new adapter on each onCreate.
     */
    private static DeviceAdapter adapter = null;
    /**
     * Backs the adapter, so a ListView position in onItemClick is an index into this list.
     */
    static private ArrayList<Device> devices = new ArrayList<Device>();
    private static WifiLightApplication app ;
    private String wifiSsid ;
    private String wifiBssid ;
    private String wifiPassword;
    private  ImageView imgLeft ;
    private  TextView txtLeft ;
    private  TextView txtRight ;
    /**
     * Static so onPostExecute in the nested static task can clear the header text.
     */
    static private TextView tvTop ;
    private ListView list;
    private Activity theActivity;

    private EditDialog passwordDialog = null;

    /**
     * Message 0 starts a search, 1 rechecks the current connection (posted 1 s after every
     * onResume), and 2 shows the no-Wi-Fi toast (posted 5 s after a disconnect seen with no search
     * running, and removed as soon as a connection is seen).
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg){
            if(msg.what == 0){
                searchDevices();
            }else if(msg.what == 1){
                checkWifiConnected();
            }else if(msg.what == 2){
                Toast.makeText(mContext, R.string.txt_non_wifi, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg){
        }
    };
    private Context mContext;

    /**
     * Receives AuthSocket replies as message 12 with a String payload. A JSON reply whose "ret"
     * contains "invalid device" shows a toast, records the flag through Utils and posts message 1,
     * which finishes the screen and ends the process. Any other reply is ignored, and a non-JSON
     * reply only prints its stack trace.
     */
    private Handler authHandler = new Handler(){
        public void handleMessage(android.os.Message msg){
            if(msg.what == 12){
                String data = (String) msg.obj;

                if(data == null || data.isEmpty()){
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if( jsonObject.has("ret") ){
                        String ret =  jsonObject.getString("ret");
                        if( ret != null && ret.contains("invalid device")){
                            Toast.makeText(mContext, "Invalid Device",Toast.LENGTH_LONG).show();
                            // The 3000 ms delay leaves the long toast on screen before the process
                            // exits.
                            sendEmptyMessageDelayed(1,3000);
                            Utils.saveInvalidDevice(mContext,1);
                            return;
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(msg.what == 1){
                AddDeviceActivity.this.finish();
                System.exit(0);
            }
        }
    };

    private Context ctx;
    /**
     * Both registered actions end in onWifiChanged, so connect, disconnect and location provider
     * changes are all handled by the same logic.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            WifiManager manager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo wifiInfo;
                    // Uses the WifiInfo carried by the broadcast and queries WifiManager only when
                    // the extra is absent.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    } else {
                        wifiInfo = manager.getConnectionInfo();
                    }
                    onWifiChanged(wifiInfo);
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    onWifiChanged(manager.getConnectionInfo());
                    break;
            }
        }
    };
    private WifiManager wifiManager;
    private boolean isTryingConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initViews, because initViews hands the adapter it creates to
        // the ListView.
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_adddevice);
        theActivity=this;
        app = (WifiLightApplication)getApplication();
        initData();
        initViews();
        initWifi();
        registerPermission();
    }

    private void initWifi(){

        registerBroadcastReceiver();
    }

    /**
     * Looks up the stored access point by SSID; a null result makes onWifiChanged ask the user for
     * the password.
     */
    private String readPassword(String wifiName){
        app =  (WifiLightApplication)getApplication();
        WIFIAp wifiAp = app.getDBAction().queryWIFIAp(wifiName);
        if( wifiAp != null )
            return wifiAp.getPassword();

        return null;
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Location provider changes are listened for only on Android P and later.
        if (Utils.isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        registerReceiver(mReceiver, filter);
    }


    private void initData() {
        ctx=this;
        // Clearing the static list drops results left over from an earlier instance of this
        // screen.
        devices.clear();
        adapter = new DeviceAdapter(this, devices);
    }

    private void initViews() {
        imgLeft = findViewById(R.id.img_left);
        txtLeft = findViewById(R.id.txt_left);
        txtRight = findViewById(R.id.txt_right);
        txtLeft.setText(R.string.txt_cancel);
        txtRight.setVisibility(View.GONE);

        imgLeft.setOnClickListener(this);
        txtLeft.setOnClickListener(this);
        txtRight.setOnClickListener(this);

        tvTop = (TextView) findViewById(R.id.txt_top);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.sendEmptyMessageDelayed(1,1000);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
        // A running search and pending checks end with the screen.
        if (mTask != null) {
            mTask.cancelEsptouch();
            mTask = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_left:
            case R.id.txt_left:
                finish();
                break;
            case R.id.txt_right:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Builds "[WPU,ssid,password]" for the app; for SSID Home and password abc this gives
        // "[WPU,Home,abc]". A MAC not yet known inserts a new ungrouped single device. A known MAC
        // has only its IP replaced, on a clone, so the update calls get both the old and the new
        // record. If cloning fails, a null device and an empty MAC go on to the broadcast and the
        // socket.
        Device dev = devices.get(i);

        String wifiString = "[WPU,"+wifiSsid+","+wifiPassword+"]";
        app.setWifiString(wifiString);

        String mac = dev.getMac();
        Device device = app.getDeviceByMac(mac);
        if( device == null ){
            Device newDevice = new Device();
            newDevice.setName(dev.getName());
            newDevice.setMac(dev.getMac());
            newDevice.setIp(dev.getIp());
            newDevice.setIsGroup(Constants.IS_DEVICE);
            newDevice.setGroupId(Constants.DEVICE_NOT_INGROUP);
            app.getDBAction().insertDevice(newDevice);
            app.addAvailableDevice(newDevice);
            mac = dev.getMac();
            device = newDevice;
        }else{
            Device updatedDevice=null;
            try {
                // Cloning keeps the stored record unchanged, so updateDevice can still find it by
                // its old values.
                updatedDevice = (Device)device.clone();
                updatedDevice.setIp(dev.getIp());
                app.getDBAction().updateDevice(device,updatedDevice);
                app.updateAvailableDevice(device,updatedDevice);
                mac = updatedDevice.getMac();
                device = updatedDevice;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                device = null;
                mac = "";
            }

        }
        Intent intent = new Intent(Constants.BROADCAST_DEVICE_BIND);
        intent.putExtra("mac",mac);
        sendBroadcast(intent);

        // The socket's reply reaches authHandler as message 12.
        AuthSocket socket = new AuthSocket(this,device,authHandler);
        socket.start();

        // The answer comes back to onActivityResult under CONNECT_CODE.
        Intent it = new Intent(ctx, WifiListActivity.class);
        it.putExtra("ssid",wifiSsid);
        it.putExtra("name",dev.getName());
        it.putExtra("ip",dev.getIp());
        startActivityForResult(it,CONNECT_CODE);
    }

    private void checkWifiConnected(){

        // This local WifiManager hides the field of the same name; only a non-null WifiInfo is
        // passed on.
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if( wifiInfo != null )
            onWifiChanged(wifiInfo);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With RESULT_OK and an "ap" extra equal to the current SSID, the SSID, BSSID and password
        // are stored and Done is shown. A different or empty SSID gives a wrong-network toast. Any
        // other result code shows Skip. Both Done and Skip just finish the screen through onClick.
        if(requestCode == CONNECT_CODE){
            if(resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String ssid = bundle.getString("ap");
                    if (ssid != null && !ssid.isEmpty() && wifiSsid.equals(ssid)) {
                        WIFIAp wifiAp = new WIFIAp();
                        wifiAp.setName(wifiSsid);
                        wifiAp.setMac(wifiBssid);
                        wifiAp.setPassword(wifiPassword);
                        app.getDBAction().insertWIFIAp(wifiAp);
                        txtRight.setVisibility(View.VISIBLE);
                        txtRight.setText(R.string.txt_done);
                    } else {
                        Toast.makeText(mContext, R.string.txt_wrong_wifi, Toast.LENGTH_SHORT).show();
                    }
                }
            }else{
                txtRight.setVisibility(View.VISIBLE);
                txtRight.setText(R.string.txt_skip);
            }
        }
    }

    private void registerPermission() {
        // On M and later the location permission is checked at runtime, and the connection is read
        // at once only if it is already granted. When the permission is requested instead, the
        // delayed message 1 from onResume still triggers the check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                checkWifiConnected();
            } else {
                //如果 没有获取权限，那么可以在这里：requestPermissions 申请权限
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION);
            }
        } else {
            checkWifiConnected();
        }
    }


    private void onWifiChanged(WifiInfo info) {
        // A network id of -1 means the device is not associated with any network.
        boolean disconnected = info == null || info.getNetworkId() == -1;

        if (disconnected) {
            if (info == null || info.getNetworkId() == -1) {
                // Losing Wi-Fi during a search cancels it and explains why in a dialog; with no
                // search running, the toast is only scheduled, so a reconnect within 5 s removes
                // it.
                if (mTask != null) {
                    mTask.cancelEsptouch();
                    mTask = null;
                    new AlertDialog.Builder(this).setMessage(R.string.configure_wifi_change_message)
                            .setNegativeButton(android.R.string.cancel, null).show();
                } else{
                    mHandler.sendEmptyMessageDelayed(2,5000);
                }
            }
        } else {
            mHandler.removeMessages(2);
            isTryingConnect = true;
            wifiSsid = info.getSSID();
            // WifiInfo reports SSIDs in double quotes, so "\"Home\"" becomes Home before the
            // database lookup and the search.
            if (wifiSsid.startsWith("\"") && wifiSsid.endsWith("\"")) {
                wifiSsid = wifiSsid.substring(1, wifiSsid.length() - 1);
            }
            wifiBssid = info.getBSSID();
            wifiPassword = readPassword(wifiSsid);
            if( wifiPassword == null || wifiPassword.isEmpty()){
                createPasswordDialog();
            }else{
                // A password that is already known closes any open dialog and starts the search
                // straight away.
                if( passwordDialog != null && passwordDialog.isShowing())
                    passwordDialog.dismiss();
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    void createPasswordDialog(){
        // The dialog is built once and reused. Its callback keeps the password in memory only,
        // because it is written to the database only after WifiListActivity confirms the network.
        // Cancelling the dialog closes this screen.
        if (passwordDialog == null) {
            passwordDialog = new EditDialog(this);
            passwordDialog.setButtonOkText(getResources().getString(R.string.txt_save));
            passwordDialog.setContent("");
            passwordDialog.setEditCallback(new EditDialog.EditCallback() {

                @Override
                public void callback(String data) {
                    wifiPassword = data;
                    mHandler.sendEmptyMessage(0);
                }

                @Override
                public void cancel() {
                    theActivity.finish();
                }
            });
        }

        if (passwordDialog != null && !passwordDialog.isShowing()) {
            passwordDialog.show();
        }
    }


    private void searchDevices() {

        // deviceCountData holds the character '1' (1 + '0'), which doBackground parses as the
        // number 1, so the search asks for one result. broadcastData 1 selects broadcast packets.
        byte[] ssid = ByteUtil.getBytesByString(wifiSsid);
        byte[] password = ByteUtil.getBytesByString(wifiPassword);
        byte[] bssid = TouchNetUtil.parseBssid2bytes(wifiBssid);
        byte[] deviceCountData = new byte[1];
        byte[] broadcastData = new byte[1];
        deviceCountData[0] = 1 + '0';
        broadcastData[0] = 1;

        // Any earlier search is stopped before a new one is started, so only one task is tied to
        // mTask.
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        mTask = new EsptouchAsyncTask4(this);
        mTask.execute(ssid, bssid, password, deviceCountData,
                broadcastData);
    }
    private EsptouchAsyncTask4 mTask;

    /**
     * Holds the activity only through a WeakReference, so a long search does not keep a closed
     * screen alive.
     */
    private static class EsptouchAsyncTask4 extends AsyncTask<byte[], Void, List<IEsptouchResult>> {

        private WeakReference<AddDeviceActivity> mActivity;
        private IEsptouchTask mEsptouchTask;
        private final Object mLock = new Object();
        private ProgressDialog mProgressDialog;
        private AlertDialog mResultDialog;

        EsptouchAsyncTask4(AddDeviceActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Cancels the AsyncTask, closes any result dialog and interrupts the Esptouch task so its
         * blocking executeForResults call returns early.
         */
        void cancelEsptouch() {
            cancel(true);

            if (mResultDialog != null) {
                mResultDialog.dismiss();
            }
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }


        @Override
        protected void onPreExecute() {


        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            AddDeviceActivity activity = mActivity.get();
            // The screen is gone, so nothing is searched for it.
            if (activity == null) {
                return null;
            }
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] deviceCountData = params[3];
                byte[] broadcastData = params[4];
                // An empty count array would mean -1; here it is always the single byte '1', so
                // the count is 1.
                taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
                Context context = activity.getApplicationContext();
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
            }
            // The blocking search runs outside mLock, which only guards the setup of
            // mEsptouchTask.
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            AddDeviceActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // A null list, including the case where the activity was gone before the search began,
            // shows a failure dialog that cannot be dismissed by touching outside it.
            if (result == null) {
                mResultDialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.configure_result_failed_port)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                mResultDialog.setCanceledOnTouchOutside(false);
                return;
            }

            // only list the results when the task wasn't cancelled and succeeded
            IEsptouchResult firstResult = result.get(0);
            // Only the first result's cancelled and success flags decide whether the list is
            // shown.
            if (!firstResult.isCancelled() && firstResult.isSuc()) {

                List<Device> resultList = new ArrayList<>(result.size());

                // Each successful search replaces the whole list; both the name and the MAC are
                // set to the BSSID the module reported, and the IP comes from its InetAddress.
                devices.clear();
                for (IEsptouchResult touchResult : result) {
                    Device device = new Device();
                    device.setName(touchResult.getBssid());
                    device.setMac(touchResult.getBssid());
                    device.setIp(touchResult.getInetAddress().getHostAddress());
                    device.setGroupId(Constants.DEVICE_NOT_INGROUP);
                    devices.add(device);
                }
                adapter.notifyDataSetChanged();
                // The header text is cleared only when at least one module was added.
                if( devices.size() > 0 ){
                    tvTop.setText("");
                }
            }

            // Clearing mTask makes a later disconnect schedule the toast instead of the cancel
            // dialog.
            activity.mTask = null;
        }
    }


}
