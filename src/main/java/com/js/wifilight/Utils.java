/*
 * Static helpers for a Wi-Fi lighting app. They convert screen units, persist single settings in
 * private SharedPreferences, and turn Profile schedules and effects into the comma-separated text
 * payloads that Protocol merges and sends. getCurrentProgress works out, for the current minute,
 * each of six channels' maximum and present level, so a UI can show them. The class holds no state
 * beyond a log tag, and every read/save pair uses the same preferences file and key, so values
 * written by one are what the other returns.
 */
package com.js.wifilight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.net.Protocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Each method is static and independent; callers pass the Context or WifiLightApplication they
 * need, so no call order is required between methods.
 */
public class Utils {

	private static final String TAG = "WIFI";

	/**
	 * True on API level 28 or higher.
	 */
	public static boolean isSDKAtLeastP() {
		return Build.VERSION.SDK_INT >= 28;
	}

	/**
	 * Sorts the caller's array in place in ascending order and returns that same array, not a
	 * copy; after pass i the largest i+1 values sit at the end, which is why the inner bound
	 * shrinks by i.
	 */
	public static int[] bubbleSort(int[] arr) {
		if (arr.length == 0)
			return arr;

		int temp;
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr.length - 1 - i; j++) {
				if (arr[j + 1] < arr[j]) {
					temp = arr[j + 1];
					arr[j + 1] = arr[j];
					arr[j] = temp;
				}

			}

		}

		return arr;
	}

	/**
	 * Adds 0.5 before truncating so positive results round to nearest: density 2.0 and 10.3 dp
	 * give 20.6 + 0.5 = 21.1, so 21 px.
	 */
	public static int dpTopx(Context context,float dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Same rounding as dpTopx, dividing by density instead of multiplying.
	 */
	public static int pxTodp(Context context,float px){
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px/scale + 0.5f);
	}

	/**
	 * Uses scaledDensity, which includes the user's font scale, so the result differs from pxTodp
	 * when text size is changed.
	 */
	public static int pxTosp(Context context,float px) {//把px转换成sp
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (px/fontScale + 0.5f);
	}
	public static int spTopx(Context context,float sp) {//把sp转换成px
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * fontScale + 0.5f);
	}

	/**
	 * Each setting lives in its own preferences file; the default of 3 is returned until
	 * saveTotalLights has written a value.
	 */
	public static int readTotalLights(Context context){
		SharedPreferences sp = context.getSharedPreferences("total_lights", context.MODE_PRIVATE);
		return sp.getInt("lights", 3);
	}

	/**
	 * commit writes synchronously on the calling thread; its boolean result is not checked.
	 */
	public static void saveTotalLights(Context context,int total_lights){
		SharedPreferences sp = context.getSharedPreferences("total_lights", context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putInt("lights", total_lights);
		edt.commit();
	}

	/**
	 * Until saveScheduleMode runs, the stored mode reads as all-off.
	 */
	public static int readScheduleMode(Context context){
		SharedPreferences sp = context.getSharedPreferences("schedule_mode", context.MODE_PRIVATE);
		return sp.getInt("mode", Constants.SCHEDULE_MODE_ALLOFF);
	}

	public static void saveScheduleMode(Context context,int mode){
		SharedPreferences sp = context.getSharedPreferences("schedule_mode", context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putInt("mode", mode);
		edt.commit();
	}

	/**
	 * Defaults to auto mode when nothing has been saved.
	 */
	public static int readAutoManualMode(Context context){
		SharedPreferences sp = context.getSharedPreferences("auto_manual", context.MODE_PRIVATE);
		return sp.getInt("auto_manual_mode", Constants.SCHEDULE_MODE_AUTO);
	}

	public static void saveAutoManualMode(Context context,int mode){
		SharedPreferences sp = context.getSharedPreferences("auto_manual", context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putInt("auto_manual_mode", mode);
		edt.commit();
	}

	/**
	 * Returns 0 when no value has been saved.
	 */
	public static int readInvalidDevice(Context context){
		SharedPreferences sp = context.getSharedPreferences("valid_device", context.MODE_PRIVATE);
		return sp.getInt("is_valid_device", 0);
	}

	public static void saveInvalidDevice(Context context,int valid){
		SharedPreferences sp = context.getSharedPreferences("valid_device", context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putInt("is_valid_device", valid);
		edt.commit();
	}

	public static String readLastDevice(Context context){
		SharedPreferences sp = context.getSharedPreferences("last_device_mac", context.MODE_PRIVATE);
		return sp.getString("device_mac", null);
	}

	/**
	 * The device's access-point MAC is never stored, so the last remembered station device
	 * survives a connection through the AP.
	 */
	public static void saveLastDevice(Context context,String mac){
		if (mac != null && !mac.isEmpty() && mac.equals(Constants.DEVICE_AP_MAC)) {
			return;
		}

		SharedPreferences sp = context.getSharedPreferences("last_device_mac", context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putString("device_mac", mac);
		edt.commit();
	}

	public static int readALLOnOffMode(Context context){
		SharedPreferences sp = context.getSharedPreferences("allonoff_mode", context.MODE_PRIVATE);
		return sp.getInt("allmode", Constants.SCHEDULE_MODE_ALLOFF);
	}

	public static void saveALLOnOffMode(Context context,int mode){
		SharedPreferences sp = context.getSharedPreferences("allonoff_mode", context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putInt("allmode", mode);
		edt.commit();
	}

	/**
	 * Kept in a separate file and key from readLastDevice; both return null when never written.
	 */
	public static String readCurrentDeviceMac(Context context){
		SharedPreferences sp = context.getSharedPreferences("device_mac", context.MODE_PRIVATE);
		return sp.getString("mac", null);
	}

	public static void saveCurrentDeviceMac(Context context,String mac){
		SharedPreferences sp = context.getSharedPreferences("device_mac", context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putString("mac", mac);
		edt.commit();
	}

	/**
	 * Protocol builds the payload for the mode; nothing is sent when it returns null or an empty
	 * string.
	 */
	public static void sendScheduleMsg(int type,Handler handler){
		String send_msg = Protocol.mergeScheduleMsg(type);
		if (send_msg != null && !send_msg.isEmpty()) {
			Protocol.sendMsgToDevice(send_msg, handler);
		}
	}

	public static void sendEffectMsg(Effect effect,Handler handler) {
		String send_msg = Protocol.mergeEffectMsg(effect);
		if(send_msg != null && !send_msg.isEmpty()){
			Protocol.sendMsgToDevice(send_msg, handler);
		}
	}
	/**
	 * Logs the merged payload before sending, including a null one.
	 */
	public static void sendPreviewMsg(Schedule schedule,Handler handler) {
		String send_msg = Protocol.mergePreviewMsg(schedule);
		Log.d(TAG,"[sendPreviewMsg]" + send_msg);
		if(send_msg != null && !send_msg.isEmpty()){
			Protocol.sendMsgToDevice(send_msg, handler);
		}
	}

	/**
	 * Auto mode joins the first getAutoSchedulesNum() schedules as "{time,UV,DB,B,G,DR,CW}" groups
	 * separated by commas, e.g. "{480,0,10,20,30,40,50},{600,...}". Manual gives one group from
	 * the manual schedule; all-on and all-off both use the all-on schedule. The ACLM effect gives
	 * one nine-field group starting with start, end and ramp. Any other type returns an empty
	 * string.
	 */
	public static String assambleSchedulesInfo(WifiLightApplication app,int type){
		StringBuffer buffer = new StringBuffer();
		Schedule temp = null;
		int i = 0;
		ArrayList<Schedule> schedules = null;
		int total = 0;
		// The count comes from the profile's counter, not schedules.size(), so the two must agree
		// or get() goes past the list.
		if(type == Constants.SCHEDULE_MODE_AUTO){//FOLLOW
			schedules = app.getProfile().getAutoSchedules();
			total = app.getProfile().getAutoSchedulesNum();
			for (i = 0; i < total; i++) {
				temp = schedules.get(i);
				buffer.append(String.format("{%d,%d,%d,%d,%d,%d,%d}",temp.getTime(),temp.getUV(),temp.getDB(),temp.getB(),temp.getG(),temp.getDR(),temp.getCW()));
				if (i != total - 1) {
					buffer.append(",");
				}
			}

		}else if(type == Constants.SCHEDULE_MODE_MANUAL || type == Constants.SCHEDULE_MODE_ALLON || type == Constants.SCHEDULE_MODE_ALLOFF){
			if(type == Constants.SCHEDULE_MODE_MANUAL){
				temp = app.getProfile().getManualSchedule();
			}else if(type == Constants.SCHEDULE_MODE_ALLON || type == Constants.SCHEDULE_MODE_ALLOFF){
				temp = app.getProfile().getAllonSchedule();
			}

			if(temp != null){
				buffer.append(String.format("{%d,%d,%d,%d,%d,%d,%d}",temp.getTime(),temp.getUV(),temp.getDB(),temp.getB(),temp.getG(),temp.getDR(),temp.getCW()));
			}
		}else if(type == Constants.SCHEDULE_MODE_ACLM){
			Effect aclm_effect = app.getProfile().getACLMEfect();
			if(aclm_effect != null){
				buffer.append(String.format("{%d,%d,%d,%d,%d,%d,%d,%d,%d}",aclm_effect.getStartTime(),aclm_effect.getEndTime(),aclm_effect.getRamp(),
						aclm_effect.getUV(),aclm_effect.getDB(),aclm_effect.getB(),aclm_effect.getG(),aclm_effect.getDR(),aclm_effect.getCW()));
			}
		}

		return buffer.toString();
	}

	/**
	 * Builds the field list for one effect, selected by its index, always starting with action,
	 * start and end times; an index matching none of the branches returns null. Lighting example:
	 * action 1, start 600, end 660, interval 5, frequency 2, intensity 80 and times {630,660} give
	 * "1,600,660,5,2,80,630,660".
	 */
	public static String assembleEffectInfo(Effect effect) {
		int start = 0;
		String info = null;

		// Index 4 carries ramp plus all six channel levels, ten fields in total.
		if(effect.getIndex() == 4) {
			info = String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
					effect.getAction(),effect.getStartTime(),effect.getEndTime(),
					effect.getRamp(),effect.getUV(),effect.getDB(),effect.getB(),effect.getG(),effect.getDR(),effect.getCW());
		}else if(effect.getIndex() == Constants.EFFECT_MODE_LUNNAR){
			info = String.format("%d,%d,%d,%d",effect.getAction(),effect.getStartTime(),effect.getEndTime(),effect.getIntensity());
		}else if(effect.getIndex() == Constants.EFFECT_MODE_LIGHTING){
			info = String.format("%d,%d,%d,%d,%d,%d",effect.getAction(),effect.getStartTime(),effect.getEndTime(),
						effect.getInterval(),effect.getFrequency(),effect.getIntensity());
			// The frequency doubles as the count of strike times appended, so the times array must
			// hold at least that many entries.
			int total = effect.getFrequency();
			int times[] = effect.getFequencyTimes();
			if (times != null && total > 0) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(info);
				buffer.append(",");
				for (start = 0; start < total; start++) {
					buffer.append(times[start]);
					if (start != total - 1) {
						buffer.append(",");
					}
				}
				info = buffer.toString();
			}
		}else if(effect.getIndex() == Constants.EFFECT_MODE_CLOUDY) {
			info = String.format("%d,%d,%d,%d,%d",effect.getAction(),effect.getStartTime(),effect.getEndTime(),
						effect.getIntensity(),effect.getSpeed());
		}else if(effect.getIndex() == Constants.EFFECT_MODE_FAN) {
			info = String.format("%d,%d,%d,%d",effect.getAction(),effect.getStartTime(),effect.getEndTime(),
				effect.getSpeed());
		}

		return info;
	}

	/**
	 * Spreads total marks evenly after start, in minutes of the day, clamped so none passes end.
	 * Same-day example: start 600, end 660, total 4 gives step 15 and 615, 630, 645, 660. Returns
	 * null for zero; a negative total makes the array allocation throw.
	 */
	public static int[] generateLightingFreqencyTime(int start,int end,int total){
		if(total == 0){
			return null;
		}

		// A step under one minute is raised to 1 so marks still advance, and the clamp then stops
		// them at end.
		int sub = end - start;
		int times[] = new int[total];
		int step = 0;

		if(end > start){
			step = sub / total;
			if(step == 0){
				step = 1;
			}
			for(int i = 0;i < total;i++){
				times[i] = start + (i+1)*step;
				if(times[i] > end){
					times[i] = end;
				}
			}
		}else{
			// end at or before start means the window crosses midnight, so a day is added to end.
			// Example: start 1380, end 60, total 4 gives step 30 and 1410, 0, 30, 60. end equal to
			// start spans a full day.
			step = (end + 24 * 60 - start) / total;
			if(step == 0){
				step = 1;
			}
			for(int i = 0;i < total;i++){
				times[i] = (start + (i+1)* step);
				// Only marks past midnight are compared with end; 1440 is minute 0.
				if(times[i] >= 24 * 60){
					times[i] -= 24 * 60;
					if(times[i] > end){
						times[i] = end;
					}
				}
			}
		}

		return times;
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG with a random UUID name under DCIM/Camera on
	 * external storage. It then broadcasts a media-scan request so gallery apps list the file, and
	 * toasts its path. IO errors are printed and swallowed, so callers get no exception from the
	 * body despite the throws clause.
	 */
	public static void saveQrcode(Context context,Bitmap qrcode)throws IOException 
	{
    	UUID name = UUID.randomUUID();
    	String dir = Environment.getExternalStorageDirectory()+ File.separator+Environment.DIRECTORY_DCIM+ File.separator + "Camera" + File.separator;
    	StringBuffer path = new StringBuffer(dir);
    	path.append(name.toString());
    	
    	try 
    	{
    		File file=new File(path.toString()+".jpg");
			if (file.exists()) 
			{
				file.delete();
			}
			
			// Creates DCIM/Camera if it does not exist yet, since FileOutputStream cannot create
			// directories.
			file.getParentFile().mkdirs();
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
    		
    		// The scan and toast happen only when compression succeeds; otherwise the stream is
    		// closed and nothing is announced.
    		if (qrcode.compress(Bitmap.CompressFormat.JPEG, 100, fos)) 
    		{  
    			fos.flush();
            	fos.close();
                
            	Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            	Uri uri = Uri.fromFile(file);
            	intent.setData(uri);
            	context.sendBroadcast(intent);
            	
                Toast.makeText(context, file.getAbsolutePath(), Toast.LENGTH_LONG).show();  
            }
            else
            {
            	fos.close();
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Returns twelve values: indices 0 to 5 hold each channel's maximum (UV, DB, B, G, DR, CW) for
	 * the mode, and 6 to 11 the level expected at the current minute. Unset entries stay 0,
	 * including everything when app or its profile is null. Effects from the profile may then
	 * override the UV, DB and B current levels.
	 */
	public static int[] getCurrentProgress(WifiLightApplication app,int mode) throws Exception {
		int []progress = new int[12];
		Calendar calendar = Calendar.getInstance();  
		int hour = calendar.get(Calendar.HOUR_OF_DAY);  
		int minute = calendar.get(Calendar.MINUTE);
		// Minutes since midnight, 0 to 1439, the same scale as schedule and effect times.
		int timespan = hour*60 + minute;
		
		if(app == null){
			return progress;
		}
		
		Profile profile = app.getProfile();
		if(profile == null){
			return progress;
		}
		
		if(mode == Constants.SCHEDULE_MODE_AUTO){
			ArrayList<Schedule> schedules = profile.getAutoSchedules();
			Schedule schedule_start = null,schedule_end = null,temp = null;
			int start_index = 0;
			boolean between = false;
			int max = -1;
			int total = schedules.size();

			// Each of the six scans starts from -1, so any non-negative level becomes the maximum.
			if(schedules != null && total != 0){
				for(int i = 0;i < total;i++){
					temp = schedules.get(i);
					if(temp.getUV() > max){
						max = temp.getUV();
					}
				}
				progress[0] = max;
				
				max = -1;
				for(int i = 0;i < total;i++){
					temp = schedules.get(i);
					if(temp.getDB() > max){
						max = temp.getDB();
					}
				}
				progress[1] = max;
				
				max = -1;
				for(int i = 0;i < total;i++){
					temp = schedules.get(i);
					if(temp.getB() > max){
						max = temp.getB();
					}
				}
				progress[2] = max;
				
				max = -1;
				for(int i = 0;i < total;i++){
					temp = schedules.get(i);
					if(temp.getG() > max){
						max = temp.getG();
					}
				}
				progress[3] = max;
				
				max = -1;
				for(int i = 0;i < total;i++){
					temp = schedules.get(i);
					if(temp.getDR() > max){
						max = temp.getDR();
					}
				}
				progress[4] = max;
				
				max = -1;
				for(int i = 0;i < total;i++){
					temp = schedules.get(i);
					if(temp.getCW() > max){
						max = temp.getCW();
					}
				}
				progress[5] = max;
				
				temp = null;
				//first schedule later than the current time
				for(int i = 0;i < total;i++){
					temp = schedules.get(i);
					if(timespan < temp.getTime()){
						between = true;
						start_index = i;
						break;
					}
				}
				//current_time > last_time
				temp = schedules.get(total - 1);
				if(between == false && timespan > temp.getTime()){
					between = true;
					start_index = total;
				}
				
				//interpolate between the neighbouring schedules
				if(between){
					if(start_index == 0){
						schedule_start = new Schedule();
						schedule_start.setTime(0);
						schedule_end =  schedules.get(0);
					}else if(start_index == total){
						schedule_start =  schedules.get(total - 1);
						schedule_end =  new Schedule();
						schedule_end.setTime(24 * 60 - 1);
					}else{
						schedule_start = schedules.get(start_index - 1);
						schedule_end = schedules.get(start_index);
					}
					
					// A zero span, from two schedules at the same minute, makes the divisions
					// below throw ArithmeticException, which the throws clause passes on.
					int total_time = schedule_end.getTime() - schedule_start.getTime();
					int value = 0;
					int percent = 0;
					int percent_progress = 0;
					int diff_value = 0;
					
					// Both branches measure from the lower endpoint, so integer division rounds
					// toward the lower level. Rising: 0 at 480 to 100 at 600, now 540, gives 0 +
					// 60*100/120 = 50. Falling: 100 at 480 to 0 at 600 gives 0 + (600-540)*100/120
					// = 50. Equal levels take the else branch and add 0.
					diff_value = schedule_end.getUV() - schedule_start.getUV();
					if(diff_value > 0){
						value = schedule_start.getUV();
						percent = timespan - schedule_start.getTime();
						percent_progress = percent * diff_value / total_time;
					}else{
						value = schedule_end.getUV();
						percent = schedule_end.getTime() - timespan;
						percent_progress = percent * (0 - diff_value) / total_time;
					}
					progress[6] = value + percent_progress;
					
					diff_value = schedule_end.getDB() - schedule_start.getDB();
					if(diff_value > 0){
						value = schedule_start.getDB();
						percent = timespan - schedule_start.getTime();
						percent_progress = percent * diff_value / total_time;
					}else{
						value = schedule_end.getDB();
						percent = schedule_end.getTime() - timespan;
						percent_progress = percent * (0 - diff_value) / total_time;
					}
					progress[7] = value + percent_progress;
					
					diff_value = schedule_end.getB() - schedule_start.getB();
					if(diff_value > 0){
						value = schedule_start.getB();
						percent = timespan - schedule_start.getTime();
						percent_progress = percent * diff_value / total_time;
					}else{
						value = schedule_end.getB();
						percent = schedule_end.getTime() - timespan;
						percent_progress = percent * (0 - diff_value) / total_time;
					}
					progress[8] = value + percent_progress;
					
					diff_value = schedule_end.getG() - schedule_start.getG();
					if(diff_value > 0){
						value = schedule_start.getG();
						percent = timespan - schedule_start.getTime();
						percent_progress = percent * diff_value / total_time;
					}else{
						value = schedule_end.getG();
						percent = schedule_end.getTime() - timespan;
						percent_progress = percent * (0 - diff_value) / total_time;
					}
					progress[9] = value + percent_progress;
					
					diff_value = schedule_end.getDR() - schedule_start.getDR();
					if(diff_value > 0){
						value = schedule_start.getDR();
						percent = timespan - schedule_start.getTime();
						percent_progress = percent * diff_value / total_time;
					}else{
						value = schedule_end.getDR();
						percent = schedule_end.getTime() - timespan;
						percent_progress = percent * (0 - diff_value) / total_time;
					}
					progress[10] = value + percent_progress;
					
					diff_value = schedule_end.getCW() - schedule_start.getCW();
					if(diff_value > 0){
						value = schedule_start.getCW();
						percent = timespan - schedule_start.getTime();
						percent_progress = percent * diff_value / total_time;
					}else{
						value = schedule_end.getCW();
						percent = schedule_end.getTime() - timespan;
						percent_progress = percent * (0 - diff_value) / total_time;
					}
					progress[11] = value + percent_progress;

				}
			}
		}else if(mode == Constants.SCHEDULE_MODE_MANUAL || mode == Constants.SCHEDULE_MODE_ALLON || mode == Constants.SCHEDULE_MODE_ALLOFF){
			Schedule schedule = null;
			if(mode == Constants.SCHEDULE_MODE_MANUAL){
				schedule = profile.getManualSchedule();
			}else if(mode == Constants.SCHEDULE_MODE_ALLON || mode == Constants.SCHEDULE_MODE_ALLOFF) {
				// All-on and all-off read the same stored schedule.
				schedule = profile.getAllonSchedule();
			}
			if(schedule != null){
				progress[0] = schedule.getUV();
				progress[1] = schedule.getDB();
				progress[2] = schedule.getB();
				progress[3] = schedule.getG();
				progress[4] = schedule.getDR();
				progress[5] = schedule.getCW();

				progress[6] = schedule.getUV();
				progress[7] = schedule.getDB();
				progress[8] = schedule.getB();
				progress[9] = schedule.getG();
				progress[10] = schedule.getDR();
				progress[11] = schedule.getCW();

			}
		}else if(mode == Constants.SCHEDULE_MODE_ACLM){
			Effect effect = profile.getACLMEfect();
			if(effect != null){
				progress[0] = effect.getUV();
				progress[1] = effect.getDB();
				progress[2] = effect.getB();
				progress[3] = effect.getG();
				progress[4] = effect.getDR();
				progress[5] = effect.getCW();

				// Outside the start-to-end window the current levels stay 0. Inside, the level
				// ramps up over the first ramp*60 minutes and down over the last, otherwise full.
				// Example: start 480, end 1080, ramp 1, now 510 gives 30/60 = 0.5, so UV 200 shows
				// 100. With ramp 0 neither ramp test can hold, so no division by zero occurs.
				if(timespan >= effect.getStartTime() && timespan <= effect.getEndTime()){
					float percent = 1;
					if(timespan >= effect.getStartTime() && timespan < effect.getStartTime() + effect.getRamp() * 60){
						percent = (float)((timespan - effect.getStartTime()))/(float)(effect.getRamp() * 60);
					}else if(timespan >= effect.getEndTime() - effect.getRamp() * 60 && timespan < effect.getEndTime()){
						percent = (float)((effect.getEndTime() - (timespan)))/(float)(effect.getRamp() * 60);
					}

					progress[6] = (int)(effect.getUV() * percent);
					progress[7] = (int)(effect.getDB() * percent);
					progress[8] = (int)(effect.getB() * percent);
					progress[9] = (int)(effect.getG() * percent);
					progress[10] = (int)(effect.getDR() * percent);
					progress[11] = (int)(effect.getCW() * percent);
				}
			}
		}

		// Effect overlays are skipped for all-on and all-off and need at least three effects;
		// effect 1 is not read here.
		if (mode != Constants.SCHEDULE_MODE_ALLON && mode != Constants.SCHEDULE_MODE_ALLOFF) {
			ArrayList<Effect> effects = profile.getEffects();
			if (effects != null && effects.size() >= 3) {

				Effect effect = null;
				effect = effects.get(0);
				// When effect 0 is on during its window, UV and B go to 0 and DB takes the effect
				// intensity. An end at or before start is treated as an overnight window.
				if(effect != null && effect.getAction() == Constants.EFFECT_ACTION_ON){
					if(effect.getEndTime() > effect.getStartTime()){
						if((timespan >= effect.getStartTime()) && (timespan <= effect.getEndTime())){
							progress[6] = 0;
							progress[7] = effect.getIntensity();
							progress[8] = 0;
						}
					}else{
						if((timespan >= effect.getStartTime()) || timespan <= effect.getEndTime()){
							progress[6] = 0;
							progress[7] = effect.getIntensity();
							progress[8] = 0;
						}
					}
				}

				// Effect 2 is applied after effect 0, so it overrides indices 6 to 8 whenever both
				// are active.
				effect = effects.get(2);
				if(effect != null && effect.getAction() == Constants.EFFECT_ACTION_ON){
					int repeat_times = 0;
					
					if(effect.getEndTime() > effect.getStartTime()){
						if((timespan >= effect.getStartTime()) && (timespan <= effect.getEndTime())){
							// A triangle wave on seconds of the day, half-period speed seconds,
							// with speed = getSpeed()*30/100 and at least 1. Example: speed
							// setting 50 gives 15 s; at 10:00:07, 36007 % 15 = 7 and 36007/15 =
							// 2400 is even, so with intensity 150 UV is 7*150/15 = 70 and DB
							// 8*150/15 = 80. B always copies UV.
							int seconds = (hour*60+minute)*60+calendar.get(Calendar.SECOND);
							int speed = effect.getSpeed()*30/100;
							if(speed==0){
								speed = 1;
							}
							
							repeat_times = seconds % speed;
							
							if(seconds/speed%2 == 0){
								progress[6] = repeat_times*effect.getIntensity()/speed;
								progress[7] = (speed - repeat_times)*effect.getIntensity()/speed;
								progress[8] = progress[6];
							}else{
								progress[6] = (speed -repeat_times)*effect.getIntensity()/speed;
								progress[7] = repeat_times*effect.getIntensity()/speed;
								progress[8] = progress[6];
							}
						}
					}else{
						if((timespan >= effect.getStartTime()) || timespan <= effect.getEndTime()){
							int seconds = 0;
							int speed = 0;
							
							if(hour < 24){
								seconds = (hour*60+minute)*60+calendar.get(Calendar.SECOND);
							}else{
								hour += 24;
								seconds = hour*60*60+minute*60+calendar.get(Calendar.SECOND);
							}
							
							speed = effect.getSpeed()*30/100;
							if(speed==0){
								speed = 1;
							}
							
							repeat_times = seconds % speed;
							if(seconds/speed%2 == 0){
								progress[6] = repeat_times*effect.getIntensity()/speed;
								progress[7] = (speed - repeat_times)*effect.getIntensity()/speed;
								progress[8] = progress[6];
							}else{
								progress[6] = (speed -repeat_times)*effect.getIntensity()/speed;
								progress[7] = repeat_times*effect.getIntensity()/speed;
								progress[8] = progress[6];
							}
						}
					}
				}
			}
		}

		return progress;
	}
	
	/**
	 * Returns a pooled Message whose obj is a JSON string {"mac":..., "extra":...}. The MAC is
	 * taken from the stored Device, and "extra" is present only for a non-empty key_msg. Returns
	 * null for a null or empty mac, an unknown device, or a JSON failure.
	 */
	public static Message packageDeviceMsg(WifiLightApplication app,String mac,int what,String key_msg){
		final Device device = app.getDeviceByMac(mac);
		Message message = null;
		if(mac == null || mac.isEmpty() || device == null ){
			return null;
		}
		
		try {
			final JSONObject json = new JSONObject();
			
			json.put("mac",device.getMac());
			
			if(key_msg != null && !key_msg.isEmpty()){
				json.put("extra",key_msg);
			}
			message = Message.obtain();
		
			message.what = what;
			message.obj = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		
		return message;
	}

	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {

		}
		return versionName;
	}

	/**
	 * True only when the system time_12_24 setting is exactly "24"; unset or "12" both give false.
	 */
	public static boolean check24HourMode(Context context){
		boolean is24Hour = false;
		if("24".equals(Settings.System.getString(context.getContentResolver(),"time_12_24")))
		{
			is24Hour=true;
		}

		return is24Hour;
	}

	/**
	 * Every two characters become one byte, looked up as uppercase hex digits only; an odd
	 * trailing character is ignored. For example "41" gives 4*16 + 1 = 65. The bytes are decoded
	 * with the platform default charset.
	 */
	public static String hexStr2Str(String hexStr) {
		String str = "0123456789ABCDEF";
		char[] hexs = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			bytes[i] = (byte) (n & 0xff);
		}
		return new String(bytes);
	}

	/**
	 * Both the connected and heartbeat states count as connected.
	 */
	public static boolean isDeviceConnected(int status){
		return (status == DeviceState.CONNECTED
				|| status == DeviceState.HEATBEAT);
	}
}
