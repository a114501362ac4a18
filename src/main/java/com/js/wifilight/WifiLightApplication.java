/*
 * Holds the app's shared state for the whole process: the socket connection, database access,
 * sender, profile, several mode flags, the firmware buffer and the list of available devices and
 * groups. Screens reach this state through the setters and getters. onCreate stores a static
 * reference to the app, sets the locale, sets up the QR scanning display and registers the
 * language lifecycle callbacks. The device list can be searched by MAC or group id, and each
 * search skips null entries.
 */
package com.js.wifilight;

import android.app.Application;
import android.content.Context;

import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.common.I18NUtils;
import com.js.wifilight.common.MultiLanguageUtils;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.net.Sender;
import com.js.wifilight.net.SocketConnection;
import com.js.wifilight.zxing.activity.ZXingLibrary;

import java.util.ArrayList;

public class WifiLightApplication extends Application {
	/**
	 * Set in onCreate, so getAppContext returns null until the Application has been created.
	 */
	private static Application baseApplication;
	private SocketConnection socketConnection = null;
	private DBAction dbAction = null;
	private final static String TAG = "WIFI";
	private Sender mSender = null;
	private int totalLights = Constants.TOTAL_LIGHTS;
	private int totalDevices = 0;
	private Profile profile;
	/**
	 * Starts as twelve zeros. setCurrProgress stores the caller's array reference rather than a
	 * copy, so the caller and this object then share one array.
	 */
	private int []currProgress = new int[12];
	private boolean isAutoMode = false;
	private String version;
	private int temperature = 0;
	private String wifiStr;
	/**
	 * Shared list of known devices and groups. Null entries are allowed, and every method here
	 * checks for them.
	 */
	private ArrayList<Device> mAvailableDevices = new ArrayList<Device>();
	private boolean isAPMode = false;
	private boolean isFirmwareUpgrade;
	private byte []firmwareBuffer;
	private boolean isPreviewOngoging = false;
	private boolean isTryingAPConnect = true;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that code run during the later setup calls can already reach the
		// context through getAppContext.
		baseApplication = this;
		I18NUtils.setLocale(this);
		ZXingLibrary.initDisplayOpinion(this);
		registerActivityLifecycleCallbacks(MultiLanguageUtils.callbacks);
	}
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(MultiLanguageUtils.attachBaseContext(base));
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Sets each non-null device to DISCONNECT but keeps it in the list. An empty list returns at
	 * once.
	 */
	public void disconnectAailableDevices(){
		if(mAvailableDevices == null || mAvailableDevices.size()<=0){
			return;
		}
		for(Device device : mAvailableDevices){
			if(device == null){
				continue;
			}
			device.setState(DeviceState.DISCONNECT);
		}
	}


	public static Context getAppContext() {
		return baseApplication;
	}
 
	public void setSocketConnection(SocketConnection conn) {
		this.socketConnection = conn;
	}

	public SocketConnection getSocketConnection() {
		return socketConnection;
	}

	public void setDBAction(DBAction dbAction) {
		this.dbAction = dbAction;
	}

	public DBAction getDBAction() {
		return this.dbAction;
	}
	
	public void setAPMode(boolean isAPMode){
		this. isAPMode = isAPMode;
	}
	
	public boolean getAPMode(){
		return isAPMode;
	}

	public void setTryingAPConnect(boolean isTrying){
		isTryingAPConnect = isTrying;
	}

	public boolean getTryingAPConnect(){
		return isTryingAPConnect;
	}

	public void setTotalLights(int cnt){
		totalLights = cnt;
	}
	
	public int getTotalLights(){
		return totalLights;
	}
	
	public void increaseTotalDevices(){
		totalDevices++;
	}
	public void setTotalDevices(int cnt){
		totalDevices = cnt;
	}
	public int getTotalDevices(){
		return totalDevices;
	}
	
	public void setProfile(Profile mProfile){
		this.profile = mProfile;
	}
	
	public Profile getProfile(){
		return this.profile;
	}
	
	public void setCurrProgress(int []cur){
		this.currProgress = cur;
	}
	
	/**
	 * Returns the stored array itself, so writes by the caller change the shared progress values.
	 */
	public int []getCurrProgress(){
		return this.currProgress;
	}
	
	public void setAutoMode(boolean isAutoMode){
		this.isAutoMode = isAutoMode;
	}
	public boolean getAutoMode(){
		return this.isAutoMode;
	}
	
	public void setVersion(String version){
		this.version = version;
	}
	
	public String getVersion(){
		return this.version;
	}
	
	/**
	 * Integer division truncates: a stored 2550 or 2599 both read back as 25, and -150 reads as
	 * -1.
	 */
	public int getTemperature(){
		return temperature/100;
	}
	
	public void setWifiString(String wifi){
		this.wifiStr = wifi;
	}
	
	public String getWifiString(){
		return this.wifiStr;
	}

	public void setTemperature(int temperature){
		this.temperature = temperature;
	}
	
	public void resetAvailableDevices(){
		mAvailableDevices.clear();
	}
	
	/**
	 * Uses Device.equals and drops only the first equal entry. If no entry is equal, the list is
	 * left unchanged.
	 */
	public void removeAvailableDevice(Device dev){
		mAvailableDevices.remove(dev);
	}
	
	/**
	 * Finds the first non-null entry whose MAC equals mac, then removes it by index, so only one
	 * entry goes even if others share the MAC. The flag keeps the loop's end index, which equals
	 * the list size, from being removed when nothing matched.
	 */
	public void removeAvailableDeviceByMac(String mac){
		if(mac == null || mac.isEmpty() || mAvailableDevices == null || mAvailableDevices.size()<=0){
			return;
		}
		
		boolean is = false;
		int i = 0;
        for (i = 0; i < mAvailableDevices.size(); i++) {
        	Device v = mAvailableDevices.get(i);
        	if (v != null) {
        		if(mac.equals(v.getMac())){
        			is = true;
        			break;
        		}
        	}
        }

        if(is){
        	mAvailableDevices.remove(i);
        }
	}
	
	public void addAvailableDevice(Device dev){
		mAvailableDevices.add(dev);
	}
	
	/**
	 * Removes the old device and then appends the new one, so the replacement ends up at the end
	 * of the list rather than in the old position. If oldDev was absent, newDev is simply added.
	 */
	public void updateAvailableDevice(Device oldDev,Device newDev){
		removeAvailableDevice(oldDev);
		addAvailableDevice(newDev);
	}

	/**
	 * Returns the live list, not a copy, so callers that change it change the shared state.
	 */
	public ArrayList<Device> getAvailableDevices(){
		return mAvailableDevices;
	}
	
	/**
	 * Returns the first match in list order. Entries whose MAC is null are skipped.
	 */
	public Device getDeviceByMac(String mac){
		if(mac == null || mac.isEmpty() || mAvailableDevices == null || mAvailableDevices.size() ==0){
			return null;
		}
		
		for(Device device : mAvailableDevices){
			if(device != null){
				String strMac = device.getMac();
				if(strMac != null && strMac.equals(mac)){
					return device;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Matches on group id alone, whatever getIsGroup reports, so it returns whichever entry with
	 * that id comes first, device or group.
	 */
	public Device getDeviceByGroupId(int groupId){
		if(mAvailableDevices == null || mAvailableDevices.size() ==0){
			return null;
		}
		
		for(Device device : mAvailableDevices){
			if(device == null){
				continue;
			}
			
			if(device.getGroupId() == groupId){
				return device;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when the held list is empty, but returns an empty list when devices exist and
	 * none match. Only entries flagged IS_DEVICE are included.
	 */
	public ArrayList<Device> getDevicesOfGroup(int group){
		ArrayList<Device> list = new ArrayList<Device>();
		if(mAvailableDevices == null || mAvailableDevices.size() ==0){
			return null;
		}
		
		for(Device device : mAvailableDevices){
			if(device == null){
				continue;
			}
			
			if(device.getIsGroup() == Constants.IS_DEVICE && device.getGroupId() == group){
				list.add(device);
			}
		}
		
		return list;
	}
	
	/**
	 * Searches by MAC the same way getDeviceByMac does and applies no group check.
	 */
	public Device getGroupByMac(String mac){
		if(mac == null || mac.isEmpty() || mAvailableDevices== null || mAvailableDevices.size() ==0){
			return null;
		}
		
		for(Device device : mAvailableDevices){
			if(device == null){
				continue;
			}
			
			if(mac.equals(device.getMac())){
				return device;
			}
		}
		
		return null;
	}

	public Sender getSender(){
		return mSender;
	}

	public void setSender(Sender s){
		mSender = s;
	}

	public void setIsFirmwareUpgrade(boolean isUpgrade){
		isFirmwareUpgrade = isUpgrade;
	}

	public boolean getIsFirwareUpgrade(){
		return isFirmwareUpgrade;
	}

	/**
	 * Stores a copy, so later changes to buf do not reach it. A null or empty buf leaves the
	 * earlier buffer in place.
	 */
	public void setFirmwareBuffer(byte[] buf){
		if(buf != null && buf.length >0){
			firmwareBuffer = new byte[buf.length];
			System.arraycopy(buf,0,firmwareBuffer,0,buf.length);
		}
	}

	/**
	 * Returns the stored array itself. It is null until a non-empty buffer has been set.
	 */
	public byte []getFirmwareBuffer(){
		return firmwareBuffer;
	}

	public void setIsPreviewOngoging(boolean isOngoging){
		isPreviewOngoging = isOngoging;
	}

	public boolean getIsPreviewOngoging(){
		return isPreviewOngoging;
	}
}
