/*
 * Stores and reads the app's devices, lighting effects, schedules, Wi-Fi access points and presets
 * in a local SQLite database, and moves rows into and out of the application's profile and device
 * list. The database handle and helper are static, so every instance shares one connection that
 * the first constructor opens. Device and Wi-Fi rows are keyed by name alone. Effect, schedule and
 * preset rows are also tagged with the device mac set through setDeviceMac, which must be called
 * before those methods. Most methods catch every exception and return quietly, so a failed write
 * leaves no trace for the caller.
 */
package com.js.wifilight.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Preset;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.bean.WIFIAp;

import java.util.ArrayList;

public class DBAction {

	/**
	 * Context used to look up the effect names from string resources when matching and building
	 * effects.
	 */
	private Context mContext;
	/**
	 * Shared by all instances; set once by the first constructor and reused afterwards.
	 */
	private static SQLiteDatabase db;
	private static DababaseHelper dbHelper;
	/**
	 * Mac of the device whose effects, schedules and presets are read and written; per instance,
	 * null until setDeviceMac is called.
	 */
	private String currDeviceMac;
	private static final String TAG="WIFI";
    private static final String DB_NAME="db_wifilight";
    private static final String TABLE_DEVICE="t_device";
    private static final String TABLE_EFFECT="t_effect";
    private static final String TABLE_SCHEDULE="t_schedule";
    private static final String TABLE_WIFIAP="t_wifiap";
    private static final String TABLE_PRESET="t_preset";
    /**
     * Source of the shared profile and device list that the query methods fill.
     */
    private WifiLightApplication app;
    
    public DBAction(Context context,WifiLightApplication application)
	{
    	// Only the first construction creates the helper and opens the writable database; later
    	// instances reuse both, so the context passed here is kept only from that first call.
    	if(dbHelper==null)
    	{
    		dbHelper=new DababaseHelper(context,DB_NAME,null,1);
            db=dbHelper.getWritableDatabase();
    	}
        this.mContext=context;
        this.app=application;
    }
    
    public void setDeviceMac(String str)
    {
    	this.currDeviceMac=str;
    }
    
    public String getDeviceMac()
    {
    	return this.currDeviceMac;
    }
    
    public void insertDevice(Device device)
    {
    	try 
    	{
    		// Removing any row with the same name first keeps one row per device name; the
    		// re-inserted row gets a new autoincrement id.
    		db.delete(TABLE_DEVICE, "name=?", new String[]{device.getName()});

    		ContentValues values=new ContentValues();
    		values.put("name", device.getName());
    		values.put("status", device.getState());
    		values.put("ip", device.getIp());
    		values.put("mac",device.getMac());
    		values.put("isgroup", device.getIsGroup());
    		values.put("groupid",device.getGroupId());
    		db.insert(TABLE_DEVICE, null, values);
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    /**
     * Removes every device row with this name.
     */
    public void deleteDevice(Device device)
    {
    	try 
    	{
    		db.delete(TABLE_DEVICE, "name=?", new String[]{device.getName()});
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    /**
     * Rewrites every column of the rows whose name matches the old device's name, so a rename is
     * done by passing the new name in current.
     */
    public void updateDevice(Device old,Device current)
    {
    	try 
    	{
    		ContentValues values=new ContentValues();
    		values.put("name", current.getName());
    		values.put("groupid", current.getGroupId());
    		values.put("isgroup", current.getIsGroup());
    		values.put("status",current.getState());
    		values.put("mac", current.getMac());
    		values.put("ip", current.getIp());
    		db.update(TABLE_DEVICE,values, "name=?", new String[]{old.getName()});
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    public void resetDeviceStatus()
    {
    	try
    	{
    		ContentValues values=new ContentValues();
    		values.put("status", DeviceState.DISCONNECT);
    		// A null where clause updates every row, marking all stored devices disconnected.
    		db.update(TABLE_DEVICE, values, null,null);
    	}
		catch(Exception e)
		{
			e.printStackTrace();
		}   	
    }
    
    /**
     * Builds Device objects from every row of the device table, with no filter, and appends them
     * to the application's available-device list, which is not cleared here; that same list is
     * returned. Rows with a null or empty name are skipped. Returns null when the table is empty
     * or reading fails.
     */
    public ArrayList<Device> queryDevice(String name)
    {
    	ArrayList<Device> mList=null;
    	try
		{
			Cursor cursor=db.query(TABLE_DEVICE, null, null, null, null, null, null);
			if(cursor==null||cursor.getCount()==0)
			{
				cursor.close();
				return null;
			}
			mList=app.getAvailableDevices();
			while(cursor.moveToNext())
			{
				int id=cursor.getInt(cursor.getColumnIndex("id"));
				String device_name=cursor.getString(cursor.getColumnIndex("name"));
				int status=cursor.getInt(cursor.getColumnIndex("status"));
				String mac=cursor.getString(cursor.getColumnIndex("mac"));
				String ip=cursor.getString(cursor.getColumnIndex("ip"));
				int isgroup=cursor.getInt(cursor.getColumnIndex("isgroup"));
				int groupid=cursor.getInt(cursor.getColumnIndex("groupid"));
				if((device_name==null)||(device_name.isEmpty()))
				{
					continue;
				}
				else
				{
					Device device=new Device();
					device.setId(id);
					device.setName(device_name);
					device.setState(status);
					device.setMac(mac);
					device.setIp(ip);
					device.setIsGroup(isgroup);
					device.setGroupId(groupid);
					mList.add(device);
				}
			}
			cursor.close();
		}
		catch(Exception e)
		{
			mList=null;
			e.printStackTrace();
		}   	
    	return mList;
    }
    
    /**
     * Adds a new effect row for the current device without checking for an existing one; the
     * content is the comma-joined string made by Utils.assembleEffectInfo, which
     * parseEffectContent reads back.
     */
    public void insertEffect(Effect effect)
    {
    	try
    	{
    		if(this.currDeviceMac==null||this.currDeviceMac.isEmpty())
    		{
    			return;
    		}
    		String content=Utils.assembleEffectInfo(effect);
    		ContentValues values=new ContentValues();
    		values.put("devmac",currDeviceMac);
      		values.put("name", effect.getName());
    		values.put("content", content);
    		db.insert(TABLE_EFFECT, null, values);
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    public void deleteEffect(Effect effect)
	{
	}
    
    /**
     * Replaces the name and content of the current device's row whose name matches the effect's
     * name; if no such row exists nothing is written.
     */
    public void updateEffect(Effect effect)
    {
    	try 
    	{
    		if(this.currDeviceMac==null||this.currDeviceMac.isEmpty())
    		{
    			return;
    		}
			String content=Utils.assembleEffectInfo(effect);   			
    		ContentValues values=new ContentValues();
    		values.put("name", effect.getName());
    		values.put("content", content);
    		db.update(TABLE_EFFECT,values, "name=? and devmac=?", new String[]{effect.getName(),currDeviceMac});
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    /**
     * Rebuilds the profile's effects from the database: clearing first stops repeated loads from
     * piling up entries, acclimation is kept apart, and the others are added in the order lunar,
     * lighting, cloudy, fan. Each value may be null if its stored content could not be parsed.
     */
    public void loadEffects()
    {
    	app.getProfile().clearEffects();
    	Effect effect=queryEffect(mContext.getResources().getString(R.string.txt_acclimation));   	
    	app.getProfile().setACLMEffect(effect);
    	effect=queryEffect(mContext.getResources().getString(R.string.txt_lunnar));    	
    	app.getProfile().addEffect(effect);
    	effect=queryEffect(mContext.getResources().getString(R.string.txt_lighting));  	
    	app.getProfile().addEffect(effect);
    	effect=queryEffect(mContext.getResources().getString(R.string.txt_cloudy));
    	app.getProfile().addEffect(effect);
      	effect=queryEffect(mContext.getResources().getString(R.string.txt_fan));
    	app.getProfile().addEffect(effect);
    }
    
    /**
     * Looks up one effect by name for the current device. With no stored row it builds a default
     * effect whose index follows the name, stores it through insertEffect (which writes nothing
     * while no device mac is set) and returns it. With several matching rows, the last one read
     * wins.
     */
    public Effect queryEffect(String name)
    {
    	Effect effect=null;
    	try
    	{
    		Cursor cursor=db.query(TABLE_EFFECT,new String[]{"name, content"},"name=? and devmac=?",new String[]{name,currDeviceMac}, null, null, null);
			if(cursor==null||cursor.getCount()==0)
			{
				// no stored effect yet: create a default one and store it
				effect=new Effect();
				effect.setName(name);
				if(name.equals(mContext.getResources().getString(R.string.txt_acclimation)))
				{
					// Acclimation uses index 4, the same value parseEffectContent gives it.
					effect.setIndex(4);
				}
				else if(name.equals(mContext.getResources().getString(R.string.txt_lunnar)))
				{
					effect.setIndex(Constants.EFFECT_MODE_LUNNAR);
				}
				else if(name.equals(mContext.getResources().getString(R.string.txt_lighting)))
				{
					effect.setIndex(Constants.EFFECT_MODE_LIGHTING);
				}
				else if(name.equals(mContext.getResources().getString(R.string.txt_cloudy)))
				{
					effect.setIndex(Constants.EFFECT_MODE_CLOUDY);
				}
				else if(name.equals(mContext.getResources().getString(R.string.txt_fan)))
				{
					effect.setIndex(Constants.EFFECT_MODE_FAN);
				}
				insertEffect(effect);
				cursor.close();
				return effect;
			}
			while(cursor.moveToNext())
			{
				String effect_name=cursor.getString(cursor.getColumnIndex("name"));
				String content=cursor.getString(cursor.getColumnIndex("content"));
				effect=parseEffectContent(effect_name,content);
			}
			cursor.close();
    	}
    	catch(Exception e)
    	{    
    		effect=null;
    	}
    	return effect;
    }
    
    /**
     * Turns a stored comma-separated content string back into an Effect, choosing the field layout
     * by the effect name. Each branch parses inside its own try, so short content keeps the fields
     * read so far: lunar content "1,480,600" sets action 1, start 480 and end 600, then split[3]
     * throws and intensity keeps its default. Returns null for null or empty input or a name that
     * matches none of the five effects.
     */
    private Effect parseEffectContent(String name,String content)
    {
    	Effect effect=null;
    	if(name==null||name.isEmpty()||content==null||content.isEmpty())
    	{
    		return null;
    	}
    	try
    	{
    		// Field order per effect: acclimation action,start,end,ramp,UV,DB,B,G,DR,CW; lunar
    		// action,start,end,intensity; lighting action,start,end,interval,frequency,intensity;
    		// cloudy action,start,end,intensity,speed; fan action,start,end,speed.
    		String split[]=content.split(",");
    		if(name.equals(mContext.getResources().getString(R.string.txt_acclimation)))
    		{
    			effect=new Effect();
    			effect.setIndex(4);
    			effect.setName(name);
    			try
    			{
    				effect.setAction(Integer.parseInt(split[0]));
    				effect.setStartTime(Integer.parseInt(split[1]));
    				effect.setEndTime(Integer.parseInt(split[2]));
    				effect.setRamp(Integer.parseInt(split[3]));
        			effect.setUV(Integer.parseInt(split[4]));
        			effect.setDB(Integer.parseInt(split[5]));
        			effect.setB(Integer.parseInt(split[6]));
        			effect.setG(Integer.parseInt(split[7]));
        			effect.setDR(Integer.parseInt(split[8]));
        			effect.setCW(Integer.parseInt(split[9]));
    			}
    			catch(Exception e)
    			{
    			}
    		}//end of acclimation 4
    		else if(name.equals(mContext.getResources().getString(R.string.txt_lunnar)))
    		{
    			effect=new Effect();
    			effect.setIndex(Constants.EFFECT_MODE_LUNNAR);
    			effect.setName(name);
    			
    			try
    			{
    				effect.setAction(Integer.parseInt(split[0]));
    				effect.setStartTime(Integer.parseInt(split[1]));
    				effect.setEndTime(Integer.parseInt(split[2]));
    				effect.setIntensity(Integer.parseInt(split[3]));    				
    			}
    			catch(Exception e)
    			{
    			}
    		}//end of lunar 0
    		else if(name.equals(mContext.getResources().getString(R.string.txt_lighting)))
    		{
    			effect=new Effect();
    			effect.setIndex(Constants.EFFECT_MODE_LIGHTING);
    			effect.setName(name);
    			
    			try
    			{
    				effect.setAction(Integer.parseInt(split[0]));
    				effect.setStartTime(Integer.parseInt(split[1]));
    				effect.setEndTime(Integer.parseInt(split[2]));
    				effect.setInterval(Integer.parseInt(split[3]));
    				effect.setFrequency(Integer.parseInt(split[4]));
    				effect.setIntensity(Integer.parseInt(split[5]));
    			}
    			catch(Exception e)
    			{
    			}
    		}//end of lighting 1
    		else if(name.equals(mContext.getResources().getString(R.string.txt_cloudy)))
    		{
    			effect=new Effect();
    			effect.setIndex(Constants.EFFECT_MODE_CLOUDY);
    			effect.setName(name);
    			
    			try
    			{
    				effect.setAction(Integer.parseInt(split[0]));
    				effect.setStartTime(Integer.parseInt(split[1]));
    				effect.setEndTime(Integer.parseInt(split[2]));
    				effect.setIntensity(Integer.parseInt(split[3])); 
    				effect.setSpeed(Integer.parseInt(split[4]));
    			}
    			catch(Exception e)
    			{
    			}
    		}//end of cloudy 2
    		else if(name.equals(mContext.getResources().getString(R.string.txt_fan)))
    		{
    			effect=new Effect();
    			effect.setIndex(Constants.EFFECT_MODE_FAN);
    			effect.setName(name);
    			
    			try
    			{
    				effect.setAction(Integer.parseInt(split[0]));
    				effect.setStartTime(Integer.parseInt(split[1]));
    				effect.setEndTime(Integer.parseInt(split[2]));
    				effect.setSpeed(Integer.parseInt(split[3])); 
    				
    			}
    			catch(Exception e)
    			{
    			}
    		}//end of fan 5
		}
		catch(Exception e)
		{
		}   
    	
    	return effect;
    }
 
    
    /**
     * Appends a schedule row for the current device with content assembled from the application's
     * current schedules for this mode; it does not check for an existing row, which updateSchedule
     * does before calling it.
     */
    public void insertSchedule(int mode)
    {
    	try
    	{
    		if(this.currDeviceMac==null||this.currDeviceMac.isEmpty())
    		{
    			return;
    		}
    		
    		
    		ContentValues values=new ContentValues();
    		values.put("devmac",currDeviceMac);
    		values.put("mode", mode);
    		String content=Utils.assambleSchedulesInfo(app, mode);
    		values.put("content", content);
    		db.insert(TABLE_SCHEDULE, null, values);
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    
    /**
     * Same as insertSchedule but stores the given content; empty or null content writes nothing.
     */
    public void insertScheduleByContent(int mode,String content)
    {
    	try
    	{
    		if(this.currDeviceMac==null||this.currDeviceMac.isEmpty())
    		{
    			return;
    		}
    		if(content==null||content.isEmpty())
    		{
    			return;
    		}
    		
    		ContentValues values=new ContentValues();
    		values.put("devmac",currDeviceMac);
    		values.put("mode", mode);
    		values.put("content", content);
    		db.insert(TABLE_SCHEDULE, null, values);
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    
    public void deleteSchedule()
    {
    	try
    	{
			// Deletes auto and manual schedule rows for every device, whatever the mac; rows of
			// other modes remain.
			db.delete(TABLE_SCHEDULE, "mode=?", new String[]{String.valueOf(Constants.SCHEDULE_MODE_AUTO)});
			db.delete(TABLE_SCHEDULE, "mode=?", new String[]{String.valueOf(Constants.SCHEDULE_MODE_MANUAL)});
		}
    	catch(Exception e)
		{
		}
    }
    
    /**
     * Saves the application's schedules for this mode as the current device's row, inserting the
     * row when none exists, and returns the content string that was assembled. When a row exists
     * but the assembled content is null or empty, the row is left unchanged and that value is
     * returned.
     */
    public String updateSchedule(int mode)
    {
    	String ret=null;
    	try 
    	{
    		Cursor cursor=db.query(TABLE_SCHEDULE,new String[]{"devmac, mode"},"devmac=? and mode=?", new String[]{currDeviceMac,String.valueOf(mode)}, null, null, null);
			if(cursor==null||cursor.getCount()==0)
			{
				cursor.close();
				insertSchedule(mode);
				return Utils.assambleSchedulesInfo(app, mode);
			}
			cursor.close();
    		ContentValues values=new ContentValues();
    		ret=Utils.assambleSchedulesInfo(app, mode);
    		if(ret!=null&&!ret.isEmpty())
    		{
    			values.put("content", ret);
	    		db.update(TABLE_SCHEDULE,values, "devmac=? and mode=?", new String[]{currDeviceMac,String.valueOf(mode)});
    		}
    	}
    	catch(Exception e)
    	{    
    		e.printStackTrace();
    	}
    	return ret;
    }
    
    /**
     * Upserts the given content as the current device's row for this mode; unlike the insert path,
     * the update path writes empty content as it is.
     */
    public void updatePresetSchedule(int mode,String content)
    {
     	try 
    	{
    		Cursor cursor=db.query(TABLE_SCHEDULE,new String[]{"devmac, mode"},"devmac=? and mode=?", new String[]{currDeviceMac,String.valueOf(mode)}, null, null, null);
			if(cursor==null||cursor.getCount()==0)
			{
				cursor.close();
				insertScheduleByContent(mode,content);
				return ;
			}
			cursor.close();
    		ContentValues values=new ContentValues();
    		values.put("content", content);
    		db.update(TABLE_SCHEDULE,values, "devmac=? and mode=?", new String[]{currDeviceMac,String.valueOf(mode)});
    	}
    	catch(Exception e)
    	{    
    		e.printStackTrace();
    	}
    }
    
    /**
     * Loads the current device's schedules into the profile. With no rows, auto entries are
     * cleared and the manual and all-on schedules reset. Otherwise each row is parsed by mode, so
     * the manual and all-on schedules change only when a row of that mode exists.
     */
    public void querySchedules() 
    {
    	try 
    	{
    		Cursor cursor=db.query(TABLE_SCHEDULE,new String[]{"devmac, mode, content"},"devmac=?", new String[]{currDeviceMac}, null, null, null);
			if(cursor==null||cursor.getCount()==0)
			{
				//reset schedule
				if(app.getProfile().getAutoSchedules()!=null)
				{
					app.getProfile().getAutoSchedules().clear();
				}
				if(app.getProfile().getManualSchedule()!=null)
				{
					app.getProfile().getManualSchedule().reset();
				}
				if(app.getProfile().getAllonSchedule()!=null)
				{
					app.getProfile().getAllonSchedule().reset();
				}
				cursor.close();
				return;
			}
			// Each row fills the profile according to its mode. Mode 1 entries are appended to the
			// auto list, which is emptied first so that another device's or an earlier read's
			// entries do not remain.
			if(app.getProfile().getAutoSchedules()!=null)
			{
				app.getProfile().getAutoSchedules().clear();
			}
			while(cursor.moveToNext())
			{
				int mode=cursor.getInt(cursor.getColumnIndex("mode"));
				String content=cursor.getString(cursor.getColumnIndex("content"));
				parseScheduleContent(content,mode);
			}
			cursor.close();
    	}
    	catch(Exception e)
    	{    
    		e.printStackTrace();
    	}
    }
    
    // content holds entries of the form {time,uv,db,b,g,dr,cw}
    public void parseScheduleContent(String content,int mode)
    {
    	if(content==null||content.isEmpty())
    	{
			return;
    	}
    	String split[]=content.split("\\}");
    	if(split.length==0)
    	{
			return;
		}
    	try
    	{
    		if(mode==Constants.SCHEDULE_MODE_AUTO)
    		{
        		ArrayList<Schedule> schedulelist=app.getProfile().getAutoSchedules();
        		for(int i=0;i<split.length;i++)
        		{
        			//just parse schedule command
        			int index=split[i].indexOf("{");    		
        			String tmp=split[i].substring(index+1);
        			if(tmp==null||tmp.isEmpty())
        			{
        				continue;
        			}
        			Schedule schedule=new Schedule();
        			String arraySplit[]=tmp.split(",");
        			if(arraySplit==null||arraySplit.length!=7)
        			{
        				continue;
        			}
        			schedule.setTime(Integer.parseInt(arraySplit[0]));
        			schedule.setUV(Integer.parseInt(arraySplit[1]));
        			schedule.setDB(Integer.parseInt(arraySplit[2]));
        			schedule.setB(Integer.parseInt(arraySplit[3]));
        			schedule.setG(Integer.parseInt(arraySplit[4]));
        			schedule.setDR(Integer.parseInt(arraySplit[5]));
        			schedule.setCW(Integer.parseInt(arraySplit[6]));
        			
        			schedulelist.add(schedule);
        		}
    		}
    		else if(mode==Constants.SCHEDULE_MODE_MANUAL||mode==Constants.SCHEDULE_MODE_ALLON)
    		{
    			Schedule schedule=null;
    			if(mode==Constants.SCHEDULE_MODE_MANUAL)
    			{
    				schedule=app.getProfile().getManualSchedule();
    			}
    			else if(mode==Constants.SCHEDULE_MODE_ALLON)
    			{
    				schedule=app.getProfile().getAllonSchedule();
    			}
    			String sz=split[0];
    			if(schedule==null||sz==null||sz.isEmpty())
    			{
    				return;
    			}
				int index=sz.indexOf("{");    		
				String tmp=split[0].substring(index+1);
				if(tmp==null||tmp.isEmpty())
				{
					return;
				}
				String arraySplit[]=tmp.split(",");
				if(arraySplit==null||arraySplit.length!=7)
				{
					return;
				}
				schedule.setTime(Integer.parseInt(arraySplit[0]));
				schedule.setUV(Integer.parseInt(arraySplit[1]));
				schedule.setDB(Integer.parseInt(arraySplit[2]));
				schedule.setB(Integer.parseInt(arraySplit[3]));
				schedule.setG(Integer.parseInt(arraySplit[4]));
				schedule.setDR(Integer.parseInt(arraySplit[5]));
				schedule.setCW(Integer.parseInt(arraySplit[6]));
    		}
    	}    	   	
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
     
    /**
     * Adds a row without checking for an existing one, so the same name can be stored more than
     * once.
     */
    public void insertWIFIAp(WIFIAp ap)
    {
    	try 
    	{
    		ContentValues values=new ContentValues();
    		values.put("name", ap.getName());
    		values.put("mac",ap.getMac());
    		values.put("password",ap.getPassword());
    		db.insert(TABLE_WIFIAP, null, values);
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    public void deleteWIFIAp(WIFIAp ap)
    {
    	try 
    	{
			db.delete(TABLE_WIFIAP,"name=?",new String[]{ap.getName()});
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    /**
     * Rows are matched by the old name, so a rename passes the new name in current.
     */
    public void updateWIFIAp(WIFIAp old,WIFIAp current)
    {
    	try 
    	{
    		ContentValues values=new ContentValues();
    		values.put("name", current.getName());
    		values.put("password", current.getPassword());
    		// The mac stays as stored.
    		db.update(TABLE_WIFIAP,values, "name=?", new String[]{old.getName()});
    	}
    	catch(Exception e)
    	{    	
    	}
    	
    }
 
    /**
     * Returns the last row whose name equals the given name, or null when none is found or reading
     * fails.
     */
    public WIFIAp queryWIFIAp(String name)
    {
       	WIFIAp ap=null;
    	try
    	{
    		Cursor cursor=db.query(TABLE_WIFIAP,new String[]{"name, mac, password"},"name=?",new String[]{name}, null, null, null);
			if(cursor==null||cursor.getCount()==0)
			{
				cursor.close();
				return null;
			}
			while(cursor.moveToNext())
			{
				String ap_name=cursor.getString(cursor.getColumnIndex("name"));
				String ap_mac=cursor.getString(cursor.getColumnIndex("mac"));
				String ap_passwd=cursor.getString(cursor.getColumnIndex("password"));
				if((ap_name==null)||(ap_name.isEmpty()))
				{
					continue;
				}
				if(ap_name.equals(name))
				{
					ap=new WIFIAp();
					ap.setName(ap_name);
					ap.setMac(ap_mac);
					ap.setPassword(ap_passwd);
				}
			}
			cursor.close();
    	}
    	catch(Exception e)
    	{   
    		ap=null;
    		e.printStackTrace();
    	}
    	return ap;
    }
    
    /**
     * Adds a preset row tagged with the current device mac, without checking for an existing name.
     */
    public void insertPreset(Preset preset)
    {
    	try
    	{
    		if(this.currDeviceMac==null||this.currDeviceMac.isEmpty())
    		{
    			return;
    		}
    		
    		
    		ContentValues values=new ContentValues();
    		values.put("devmac",currDeviceMac);
    		values.put("name", preset.getName());
    		values.put("content", preset.getContent());
    		db.insert(TABLE_PRESET, null, values);
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    public void deletePreset(Preset preset)
    {
    	try
    	{
    		// Matches by name only, so presets of that name are removed for every device.
    		db.delete(TABLE_PRESET, "name=?", new String[]{preset.getName()});
    	}
    	catch(Exception e)
    	{
    		
    	}

    }
    
    /**
     * Only the name changes; the stored content stays as it is.
     */
    public void updatePreset(Preset old,Preset current)
    {
    	try
    	{
    		if(this.currDeviceMac==null||this.currDeviceMac.isEmpty())
    		{
    			return;
    		}
    		
    		
    		ContentValues values=new ContentValues();
    		values.put("name", current.getName());
    		db.update(TABLE_PRESET,values, "name=? and devmac=?", new String[]{old.getName(),currDeviceMac});
    	}
    	catch(Exception e)
    	{    	
    	}
    }
    
    /**
     * Reads every row of the preset table, across all devices, into a new list, skipping rows with
     * a null or empty name; returns null when the table is empty or reading fails.
     */
    public ArrayList<Preset> queryPreset(String name)
    {
    	ArrayList<Preset> mList=null;
    	try
		{
    		Cursor cursor=db.query(TABLE_PRESET,new String[]{"name, content"},null,null, null, null, null);
			if(cursor==null||cursor.getCount()==0)
			{
				cursor.close();
				return null;
			}
			mList=new ArrayList<Preset>();
			while(cursor.moveToNext())
			{
				String preset_name=cursor.getString(cursor.getColumnIndex("name"));
				String content=cursor.getString(cursor.getColumnIndex("content"));
				if((preset_name==null)||(preset_name.isEmpty()))
				{
					continue;
				}
				else
				{
					Preset preset=new Preset();
					preset.setName(preset_name);
					preset.setContent(content);
					mList.add(preset);
				}
			}
			cursor.close();
		}
		catch(Exception e)
		{
			mList=null;
			e.printStackTrace();
		}   	
    	return mList;
    }
  
    /**
     * Matches by name across all devices and returns the first row with a non-empty name, or null
     * when none matches or reading fails.
     */
    public Preset queryOnePreset(String name)
    {
    	Preset onePreset=null;
    	try
		{
    		Cursor cursor=db.query(TABLE_PRESET,new String[]{"name, content"},"name=?",new String[]{name}, null, null, null);
			if(cursor==null||cursor.getCount()==0)
			{
				cursor.close();
				return null;
			}
			while(cursor.moveToNext())
			{
				String preset_name=cursor.getString(cursor.getColumnIndex("name"));
				String content=cursor.getString(cursor.getColumnIndex("content"));
				if((preset_name==null)||(preset_name.isEmpty()))
				{
					continue;
				}
				onePreset=new Preset();
				onePreset.setName(preset_name);
				onePreset.setContent(content);
				break;
			}
			cursor.close();
		}
		catch(Exception e)
		{
			onePreset=null;
			e.printStackTrace();
		}   	
    	return onePreset;
    	
    }
    
   
   
}
