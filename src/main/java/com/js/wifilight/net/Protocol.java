/*
 * Builds the bracketed text commands sent to a light device and reads its replies back into the
 * application's shared profile. All state is static: the application, the last sender fetched, the
 * device state code and a context, so every instance shares it. The constructor must run before
 * any static method, since each one reaches the application through `app`. `setContext` must run
 * before a profile reply is parsed, because effect names are read from resources through it.
 * `parse` dispatches an incoming reply by tag; a profile reply flows through `parseProfile` into
 * `parseScheduleContent` and `parseEffectContent`, while the `merge*` methods build outgoing
 * frames.
 */
package com.js.wifilight.net;

import android.content.Context;
import android.os.Handler;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.Effect;
import com.js.wifilight.bean.Profile;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.common.ActionEnum;

import java.util.ArrayList;

public class Protocol{
	public static final String TAG = "WIFI";
	/**
	 * Outgoing command templates: each is a tag inside square brackets, with %s or %d slots filled
	 * by String.format.
	 */
	public static final String DISCONNECT = "[LD]";
	public static final String HANDSHAKE = "[HS,%d]";
	public static final String HEARTBEAT = "[HB]";
	public static final String TEMPERATUREGET = "[TP]";
	public static final String TIMEUPDATE = "[TU,%s,%s]";
	public static final String VERSIONGET = "[VER]";
	public static final String WIFIPWDUPDATE = "[WPU,%s,%s]";
	public static final String LIGHTCONTROL = "[LC,%s]";
	public static final String REPORTPROFILE = "[RP]";
	public static final String LIGHTSCHEDULE = "[LS,%s]";
	public static final String FIIRMWAREUPGRADE = "[UPGRADE]";
	
	/**
	 * Device state codes; STATE_IDLE stands apart from the 1 to 12 sequence, and `state` starts at
	 * STATE_INIT.
	 */
	public static final int STATE_IDLE = 1000;
	public static final int STATE_INIT = 1;
	public static final int STATE_HANDSHAKE = 2;
	public static final int STATE_TIMEUPDATE = 3;
	public static final int STATE_VERSIONGET = 4;
	public static final int STATE_REPORTPROFILE = 5;
	public static final int STATE_HEARTBEAT = 6;
	public static final int STATE_LIGHTCONTROL = 7;
	public static final int STATE_LIGHTSCHEDULE = 8;
	public static final int STATE_WIFIPWDUPDATE = 9;
	public static final int STATE_LINK_CONNECTING = 10;
	public static final int STATE_TEMPERATUREGET = 11;
	public static final int STATE_FIRMWAREUPGRADE = 12;
	
	/**
	 * These fields are static, so constructing another Protocol or calling setContext on any
	 * instance replaces the value for all of them.
	 */
	private static WifiLightApplication app ;
	private static Sender mSender;
	private static int state = STATE_INIT;
	private static Profile profile;
	private static Context context;

	/**
	 * Writes the shared static context, which parseProfile and the ACLM branch of
	 * parseScheduleContent use to look up effect names.
	 */
	public void setContext(Context ctx){
		context=ctx;
	}	
	/**
	 * Sets the static application reference; until this runs, every static method that touches
	 * `app` fails.
	 */
	public Protocol(WifiLightApplication ctx) {
		super();
		app = ctx;
		}
	
	public static int getDeviceState(){
		return state;
	}
	
	public static void setDeviceState(int sta){
		state=sta;
	}
	
	/**
	 * Fetches the sender from the application on every call; with no sender or no connected device
	 * it returns without sending, so the handler never hears back.
	 */
	public static void sendMsgToDevice(String msg, Handler handler){
		mSender = app.getSender();
		if(mSender == null || !mSender.hasDeviceConnected()){
			return;
		}
		mSender.execute(mSender.getActiveDevice(), ActionEnum.SEND, msg,handler);
	}
	
	/**
	 * Unlike the overload above, this one does not check for a connected device; it only needs a
	 * sender and targets the given device.
	 */
	public static void sendMsgToDevice(Device dev, String msg, Handler handler){
		mSender = app.getSender();
		if(mSender == null){
			return;
		}
		mSender.execute(dev, ActionEnum.SEND, msg, handler);
	}
	
	/**
	 * Tags are matched by substring in this fixed order, so the first tag found decides the
	 * branch. Recognised replies return true, while null, empty or unknown text returns false. HB,
	 * HS and TU replies carry nothing used here.
	 */
	public static boolean parse(String msg){
		if(msg == null || msg.isEmpty()){
			return false;
		}
		
		if(msg.contains("HB")){
			return true;
		}else if(msg.contains("HS")){
			return true;
		}else if(msg.contains("TU")){
			return true;
		}else if(msg.contains("RP")){
			parseProfile(context,msg);
			return true;
		}else if(msg.contains("VER")){
			// The second comma field, up to the closing bracket.
			String [] contents = msg.split(",");
			app.setVersion(contents[1].split("]")[0]);
		}else if(msg.contains("TP")){
			// the TP reply's own brackets: another reply may arrive in the same read
			int left = msg.indexOf("[TP");
			int right = msg.indexOf("]", left);
			int temp = 0;
			if(left >= 0 && right >= 0){
				String [] contents = msg.substring(left + 1, right).split(",");
				try {
					temp = Integer.parseInt(contents[1]);
				} catch (Exception e) {
					// an unreadable value is reported as 0
				}
				app.setTemperature(temp);
			}
		}else{
			return false;
		}
		
		return true;
		
	}

	/**
	 * Expects "[RP,lights,timeconf,count,{schedule}...{effect}...]": count schedule blocks come
	 * first, then effect blocks, then timeconf flags set the modes and effect switches.
	 */
	private static void parseProfile(Context context,String msg){
				int left = msg.indexOf("RP");
				int right = msg.indexOf("{");
		        int lightnum = 0;
		        int timeconf = 0;
		        int profileNum = 0;
		        String profileMsg = null;
		        // The clearing happens before the format check, so even a reply with no "{" leaves
		        // the profile with no auto schedules and no effects.
		        app.getProfile().getAutoSchedules().clear();
		        app.getProfile().clearEffects();
		        if(left < 0 || right <= 0){
		        	return;
		        }
		        
				try {
					// Index 4 assumes the reply starts with "[RP,", and right-1 drops the comma
					// before the first brace. For "[RP,3,5,2,{" right is 10, so the header is
					// "3,5,2".
					String profileinfo = msg.substring(4, right-1);
					if(profileinfo != null){
						String [] contents = profileinfo.split(",");
						lightnum = Integer.parseInt(contents[0]);
						app.setTotalLights(lightnum);
						timeconf = Integer.parseInt(contents[1]);
						profileNum = Integer.parseInt(contents[2]);
						int startindex = 0;
						// where the effect blocks begin inside profileMsg
						int effectStart = 0;
						profileMsg = msg.substring(right);
						if(profileMsg != null){
							if(profileNum >= 1){
								// Block 0 is parsed as the manual schedule, block 1 as ACLM, and
								// every later block as an auto schedule; each block is passed with
								// its braces.
								for(int i = 0; i < profileNum; i++){
									int leftindex = profileMsg.indexOf("{", startindex);
									effectStart = leftindex;
									if(leftindex >= 0){
										int rightindex = profileMsg.indexOf("}", leftindex);
										
										if(rightindex > 0 && rightindex > leftindex){
											String content = profileMsg.substring(leftindex, rightindex+1);
											
											if(i == 0){
												parseScheduleContent(content, Constants.SCHEDULE_MODE_MANUAL);
											}else if(i == 1){
												parseScheduleContent(content, Constants.SCHEDULE_MODE_ACLM);
											}else {
												parseScheduleContent(content, Constants.SCHEDULE_MODE_AUTO);
											}
										}
										
										// The next search for "{" starts at this block's closing
										// brace, so blocks are read left to right without overlap.
										startindex = rightindex;
										effectStart = rightindex;
									}
								}
							}
						}
						
						// effectMsg starts where the last schedule block ended. The first loop
						// only counts the "{" that remain, and the second loop extracts that many
						// blocks.
						String effectMsg = profileMsg.substring(effectStart);
						int effectnum = 0;
						startindex = 0;
						while((effectMsg != null) && (effectMsg.length() > 0)){
							int left_ef = effectMsg.indexOf("{",startindex);
							// Position 0 of effectMsg is the closing brace of the last schedule, or
							// the first effect block when the reply holds no schedule block.
							if(left_ef >= 0){
								effectnum++;
								startindex = left_ef + 1;
							}else{
								break;
							}
						}
						// The effect list is rebuilt before the parsed blocks are applied over it
						// with updateEffect.
						app.getProfile().initEffects(context);
						if(effectnum > 0){
							startindex = 0;
							for(int i = 0; i < effectnum; i++){
								int left_ef = effectMsg.indexOf("{",startindex);
								int right_ef = -1;
								String content = null;
								if(left_ef >= 0){
									right_ef = effectMsg.indexOf("}", left_ef);
									if(right_ef > left_ef){
										content = effectMsg.substring(left_ef+1, right_ef);
										// the fourth effect block carries the fan (index 5)
										int index = (i == 3) ? Constants.EFFECT_MODE_FAN : i;
										app.getProfile().updateEffect(parseEffectContent(context, index, content));
										startindex = right_ef;
									}
								}
							}
						}
					}
					
					// The timeconf bits are read as follows: 0x01 ACLM, 0x02 all-on mode, 0x04
					// auto, 0x08 manual, 0x10 cloudy, 0x20 lighting, 0x40 lunar and 0x80 all-off.
					boolean acalm = (timeconf & 0x01) != 0 ? true: false;
					
					int schedulemode = 0;		
					
					boolean manual = (timeconf & 0x02)  != 0 ? true : false;
		        	boolean allon = (timeconf & 0x04)  != 0 ? true : false;
		        	boolean awt = (timeconf & 0x08)  != 0 ? true : false;
		        	
		        	boolean cloudyMark = (timeconf & 0x10)  != 0 ? true : false;
		        	boolean lightingMark = (timeconf & 0x20)  != 0 ? true : false;
		        	boolean lunarMark = (timeconf & 0x40)  != 0 ? true : false;
		        	boolean fan = (timeconf & 0x80)  != 0 ? true : false;
		        	
                    // The mode checks run in order and each overwrites schedulemode, so the
                    // highest set mode bit wins, up to 0x80. For example, with timeconf 0x09 ACLM
                    // is saved first, then manual, so the final mode is manual.
                    if(acalm){
						Utils.saveScheduleMode(context, Constants.SCHEDULE_MODE_ACLM);
						Effect aclmEffect = app.getProfile().getACLMEfect();
						if (aclmEffect != null) {
							if (acalm) {
								aclmEffect.setAction(Constants.EFFECT_ACTION_ON);
							} else {
								aclmEffect.setAction(Constants.EFFECT_ACTION_OFF);
							}
						}
						schedulemode = Constants.SCHEDULE_MODE_ACLM;
					}
		        	
		        	if(manual){
						Utils.saveScheduleMode(context, Constants.SCHEDULE_MODE_ALLON);
						schedulemode = Constants.SCHEDULE_MODE_ALLON;
				    }
					
					if (allon) {
						Utils.saveAutoManualMode(context, Constants.SCHEDULE_MODE_AUTO);
						Utils.saveScheduleMode(context, Constants.SCHEDULE_MODE_AUTO);
						schedulemode = Constants.SCHEDULE_MODE_AUTO;
					}

					if (awt) {
						Utils.saveAutoManualMode(context, Constants.SCHEDULE_MODE_MANUAL);
						Utils.saveScheduleMode(context, Constants.SCHEDULE_MODE_MANUAL);
						schedulemode = Constants.SCHEDULE_MODE_MANUAL;
					}
					
					//lighting
					Effect effect = app.getProfile().getEffect(Constants.EFFECT_MODE_LIGHTING);
					if (effect != null) {
						if (lightingMark) {
							effect.setAction(Constants.EFFECT_ACTION_ON);
						} else {
							effect.setAction(Constants.EFFECT_ACTION_OFF);
						}
					}
					
					//cloudy
					effect = app.getProfile().getEffect(Constants.EFFECT_MODE_CLOUDY);
					if (effect != null) {
						if (cloudyMark) {
							effect.setAction(Constants.EFFECT_ACTION_ON);
						} else {
							effect.setAction(Constants.EFFECT_ACTION_OFF);
						}
					}
					//lunar
					effect = app.getProfile().getEffect(Constants.EFFECT_MODE_LUNNAR);
					if (effect != null) {
						if (lunarMark) {
							effect.setAction(Constants.EFFECT_ACTION_ON);
						} else {
							effect.setAction(Constants.EFFECT_ACTION_OFF);
						}
					}
					
					if(fan){
						Utils.saveScheduleMode(context, Constants.SCHEDULE_MODE_ALLOFF);
						schedulemode = Constants.SCHEDULE_MODE_ALLOFF;
					}
					
					// When a later bit won over ACLM, such as 0x09, this turns the ACLM effect off
					// again after it was switched on above.
					if(schedulemode != Constants.SCHEDULE_MODE_ACLM){
						app.getProfile().getACLMEfect().setAction(Constants.EFFECT_ACTION_OFF);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	}
		
    /**
     * Splits on "}" and reads the comma fields after each "{". For AUTO, each group with exactly
     * seven fields (time, UV, DB, B, G, DR, CW) becomes a new schedule appended to the list; for
     * example "{360,0,10,20,30,40,50}" gives time 360 and UV 0.
     */
    public static void parseScheduleContent(String msg, int mode){
		String content = null;
		String [] contents = null;
		String [] groups = null;
		if(msg == null || msg.isEmpty()){
			return;
		}
		
        groups = msg.split("\\}");
		
		if(groups.length == 0){
			return;
		}
		
		try {
			switch(mode){
			case Constants.SCHEDULE_MODE_AUTO:
				ArrayList<Schedule> autoSchedules = app.getProfile().getAutoSchedules();
				for(int i = 0; i < groups.length; i++){
					int start = groups[i].indexOf("{");
					// When a group has no "{", start is -1 and the whole group is read.
					content = groups[i].substring(start + 1);
					if(content == null || content.isEmpty()){
						continue;
					}
					Schedule schedule = new Schedule();
					contents = content.split(",");
					if(contents == null || contents.length != 7){
						continue;
					}
					schedule.setTime(Integer.parseInt(contents[0]));
			        schedule.setUV(Integer.parseInt(contents[1]));
			        schedule.setDB(Integer.parseInt(contents[2]));
			        schedule.setB(Integer.parseInt(contents[3]));
			        schedule.setG(Integer.parseInt(contents[4]));
			        schedule.setDR(Integer.parseInt(contents[5]));
			        schedule.setCW(Integer.parseInt(contents[6]));
					
			        autoSchedules.add(schedule);
				}
				break;
			// Only the first group is used here. Field 0 equal to 2 selects the manual schedule,
			// and any other value selects the all-on schedule. The time field itself is not
			// stored.
			case Constants.SCHEDULE_MODE_MANUAL:
			case Constants.SCHEDULE_MODE_ALLON:
				int start = groups[0].indexOf("{");
				content = groups[0].substring(start + 1);
				if(content == null || content.isEmpty()){
					return;
				}
				Schedule schedule = null;		
				contents = content.split(",");
				if(contents == null || contents.length != 7){
					return;
				}
				if(Integer.parseInt(contents[0]) == 2){
					schedule = app.getProfile().getManualSchedule();
				}else{
					schedule = app.getProfile().getAllonSchedule();
				}
				
				if(schedule != null){
					schedule.setUV(Integer.parseInt(contents[1]));
					schedule.setDB(Integer.parseInt(contents[2]));
					schedule.setB(Integer.parseInt(contents[3]));
					schedule.setG(Integer.parseInt(contents[4]));
					schedule.setDR(Integer.parseInt(contents[5]));
					schedule.setCW(Integer.parseInt(contents[6]));
				}
				
				break;
			// ACLM blocks need nine fields: start, end and ramp, then the six channels. The result
			// replaces the profile's ACLM effect with index 4.
			case Constants.SCHEDULE_MODE_ACLM:
				start = groups[0].indexOf("{");
			    content = groups[0].substring(start + 1);
				if(content == null || content.isEmpty()){
					return;
				}
				
				contents = content.split(",");
				if(contents == null || contents.length != 9){
					return;
				}
				Effect effect = new Effect();
				effect.setIndex(4);
				effect.setName(context.getResources().getString(R.string.txt_aclm));
				effect.setStartTime(Integer.parseInt(contents[0]));
				effect.setEndTime(Integer.parseInt(contents[1]));
				effect.setRamp(Integer.parseInt(contents[2]));
				effect.setUV(Integer.parseInt(contents[3]));
				effect.setDB(Integer.parseInt(contents[4]));
				effect.setB(Integer.parseInt(contents[5]));
				effect.setG(Integer.parseInt(contents[6]));
				effect.setDR(Integer.parseInt(contents[7]));
				effect.setCW(Integer.parseInt(contents[8]));
				app.getProfile().setACLMEffect(effect);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes one effect block without braces, in which field 0 is always the action. ACLM uses ten
	 * fields, lighting six, cloudy five, and lunar and fan four each; an index with no branch
	 * returns null.
	 */
	private static Effect parseEffectContent(Context context,int index,String msg){
		if(msg == null || msg.isEmpty()){
			return null;
		}
		
		String [] contents = msg.split(",");
		if(contents == null){
			return null;
		}else{
			Effect lunar = null, lighting = null, cloudy = null, aclm = null, fan = null;
			try {
			    if (index == 4) {
				aclm = new Effect();
				aclm.setIndex(4);
				aclm.setName(context.getResources().getString(
						R.string.txt_aclm));
				aclm.setAction(Integer.parseInt(contents[0]));
				aclm.setStartTime(Integer.parseInt(contents[1]));
				aclm.setEndTime(Integer.parseInt(contents[2]));
				aclm.setRamp(Integer.parseInt(contents[3]));
				aclm.setUV(Integer.parseInt(contents[4]));
				aclm.setDB(Integer.parseInt(contents[5]));
				aclm.setB(Integer.parseInt(contents[6]));
				aclm.setG(Integer.parseInt(contents[7]));
				aclm.setDR(Integer.parseInt(contents[8]));
				aclm.setCW(Integer.parseInt(contents[9]));
				return aclm;
			} else if (index == Constants.EFFECT_MODE_LUNNAR) {
				lunar = new Effect();
				lunar.setIndex(Constants.EFFECT_MODE_LUNNAR);
				lunar.setName(context.getResources().getString(
						R.string.txt_lunnar));
				lunar.setAction(Integer.parseInt(contents[0]));
				lunar.setStartTime(Integer.parseInt(contents[1]));
				lunar.setEndTime(Integer.parseInt(contents[2]));
				lunar.setIntensity(Integer.parseInt(contents[3]));
				return lunar;
			} else if (index == Constants.EFFECT_MODE_LIGHTING) { // lighting
				lighting = new Effect();
				lighting.setIndex(Constants.EFFECT_MODE_LIGHTING);
				lighting.setName(context.getResources().getString(
						R.string.txt_lighting));
				lighting.setAction(Integer.parseInt(contents[0]));
				lighting.setStartTime(Integer.parseInt(contents[1]));
				lighting.setEndTime(Integer.parseInt(contents[2]));
				lighting.setInterval(Integer.parseInt(contents[3]));
				lighting.setFrequency(Integer.parseInt(contents[4]));
				lighting.setIntensity(Integer.parseInt(contents[5]));
				return lighting;
			}else if(index == Constants.EFFECT_MODE_CLOUDY){
				cloudy = new Effect();
				cloudy.setIndex(Constants.EFFECT_MODE_CLOUDY);
				cloudy.setName(context.getResources().getString(R.string.txt_cloudy));
				cloudy.setAction(Integer.parseInt(contents[0]));
				cloudy.setStartTime(Integer.parseInt(contents[1]));
				cloudy.setEndTime(Integer.parseInt(contents[2]));
				cloudy.setIntensity(Integer.parseInt(contents[3]));
				cloudy.setSpeed(Integer.parseInt(contents[4]));
				return cloudy;
			}else if(index == Constants.EFFECT_MODE_FAN){// fan
				fan = new Effect();
				fan.setIndex(Constants.EFFECT_MODE_FAN);
				fan.setName(context.getResources().getString(R.string.txt_fan));
				fan.setAction(Integer.parseInt(contents[0]));
				fan.setStartTime(Integer.parseInt(contents[1]));
				fan.setEndTime(Integer.parseInt(contents[2]));
				fan.setSpeed(Integer.parseInt(contents[3]));
				return fan;
			}
			} catch (Exception e) {
				// a partly filled effect is still returned
				if(lunar != null){
					return lunar;
				}else if(lighting != null){
					return lighting;
				}else if(cloudy != null){
					return cloudy;
				}else if(aclm != null){
					return aclm;
				}else if(fan != null){
					return fan;
				}
			}

		}

		return null;
	}
	
    /**
     * Produces "[LS,mode,info]"; for mode 2 the result starts "[LS,2," followed by the schedules
     * that Utils assembles for that mode.
     */
    public static String mergeScheduleMsg(int schedulemode){
    	StringBuffer sb = new StringBuffer();
    	sb.append("[");
    	sb.append("LS,");
    	sb.append(schedulemode);
    	sb.append(",");
    	sb.append(Utils.assambleSchedulesInfo(app, schedulemode));
    	sb.append("]");
    	
    	return sb.toString();
    }
    
    /**
     * Uses the fixed field 0 and one braced schedule; for example, time 0 with all channels 100
     * gives "[LP,0,{0,100,100,100,100,100,100}]".
     */
    public static String mergePreviewMsg(Schedule schedule){
    	StringBuffer sb = new StringBuffer();
    	if(schedule == null){
    		return null;
    	}
    	sb.append("[");
    	sb.append("LP,");
    	sb.append(0);
    	sb.append(",");

    	 String content = "{%d,%d,%d,%d,%d,%d,%d}";
		 content = String.format(content, schedule.getTime(),
				schedule.getUV(), schedule.getDB(), schedule.getB(),schedule.getG(),
				schedule.getDR(), schedule.getCW());
		 sb.append(content);

    	sb.append("]");
    	
    	return sb.toString();
    }
    
    public static String mergeEffectMsg(Effect effect){
    	StringBuffer sb = new StringBuffer();
    	if(effect == null){
    		return null;
    	}
        
    	// ACLM, with index 4, is sent as an LS frame whose nine fields follow the order that
    	// parseScheduleContent reads for ACLM.
    	if(effect.getIndex() == 4){
    		 sb.append("[");
             sb.append("LS,");
             sb.append(effect.getIndex());
             sb.append(",");
             sb.append("{");
             String content = "%d,%d,%d,%d,%d,%d,%d,%d,%d";
             content = String.format(content, effect.getStartTime(),effect.getEndTime(), effect.getRamp(), effect.getUV(), effect.getDB(),effect.getB(),effect.getG(), effect.getDR(), effect.getCW());
             sb.append(content);
             sb.append("}");
             sb.append("]");
    	}else{
    		 sb.append("[");
             sb.append("LE,");
             sb.append(effect.getIndex());
             // An effect that is off is sent with only its action, as "[LE,index,action]"; an
             // effect that is on is sent with the fields assembled by Utils.
             if (effect.getAction() == Constants.EFFECT_ACTION_OFF) {
                 sb.append(",");
                 sb.append(effect.getAction());
                 sb.append("]");
                 return sb.toString();
             } else {
                 sb.append(",");
                 sb.append(Utils.assembleEffectInfo(effect));
                 sb.append("]");
             }
    	}
       
    	
    	return sb.toString();
    }
	
}
