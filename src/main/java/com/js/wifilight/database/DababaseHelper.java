/*
 * Creates and upgrades the SQLite schema behind DBAction: five tables for devices, effects,
 * schedules, Wi-Fi access points and presets, each with an autoincrement id.
 */
package com.js.wifilight.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DababaseHelper extends SQLiteOpenHelper 
{
	private static final String TAG="WIFI";
	 public DababaseHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) 
	 {
	        super(context, name, factory, version);
	 }
	 
	 @Override
	 public void onCreate(SQLiteDatabase db) 
	 {
		Log.d(TAG,"[DababaseHelper]onCreate");
	    // IF NOT EXISTS makes these statements harmless when onUpgrade calls onCreate again.
	    // SQLite does not enforce varchar lengths, so longer names and content are stored as
	    // given. The effect, schedule and preset tables carry a devmac column that ties each row
	    // to one device.
	    db.execSQL("create table IF NOT EXISTS t_device(id integer primary key autoincrement, name varchar(20), status integer, mac varchar(20), ip varchar(20), isgroup integer, groupid integer)");
	    db.execSQL("create table IF NOT EXISTS t_effect(id integer primary key autoincrement, devmac varchar(20), name varchar(20), content varchar(512))");
	    db.execSQL("create table IF NOT EXISTS t_schedule(id integer primary key autoincrement, devmac varchar(20), mode integer, favor integer, content varchar(512))");
	    db.execSQL("create table IF NOT EXISTS t_wifiap(id integer primary key autoincrement, name varchar(20), mac varchar(20), password varchar(20))");
	    db.execSQL("create table IF NOT EXISTS t_preset(id integer primary key autoincrement, devmac varchar(20), name varchar(20), content varchar(512))");
	 }
	
	 @Override   
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	 {
		Log.d(TAG,"[DababaseHelper]onUpgrade");
	    // Upgrading drops the tables before recreating them, so stored devices, effects, schedules,
	    // Wi-Fi passwords and presets are lost.
	    db.execSQL("DROP TABLE IF EXISTS t_device");
	    db.execSQL("DROP TABLE IF EXISTS t_effect");
	    db.execSQL("DROP TABLE IF EXISTS t_schedule");
	    db.execSQL("DROP TABLE IF EXISTS t_wifiap");
	    db.execSQL("DROP TABLE IF EXISTS t_preset");
		onCreate(db);	 
	 }

}
