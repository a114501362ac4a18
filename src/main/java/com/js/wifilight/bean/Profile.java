/*
 * Holds one device's lighting setup: a list of timed automatic schedules, one manual schedule, one
 * all-on schedule, an effect at index 4 and a list of named effects. The constructor fills every
 * slot, so the getters return non-null values until clean() sets the three single slots to null.
 * The automatic list is capped at Constants.MAX_SCHEDULES_NUM and kept sorted by time through
 * Schedule.compareTo. Effects are found and replaced by their index field, not by list position.
 */
package com.js.wifilight.bean;

import android.content.Context;

import com.js.wifilight.Constants;
import com.js.wifilight.R;

import java.util.ArrayList;
import java.util.Collections;

public class Profile {
    private static final String TAG = "WIFI";
    private ArrayList<Schedule> autoSchedules = null;// 自动场景
    private Schedule manualSchedule = null;// 手动场景
    private Schedule allonSchedule = null;// 全开场景
    private Effect aclmEffect = null;// ACLM效果
    private ArrayList<Effect> effects = null;// 效果


    /**
     * Field initialisers are null, so only the creating branches run. The all-on schedule gets
     * time 0 and level 100 on all six channels, while its all field stays 0.
     */
    public Profile() {
        if (autoSchedules != null)
            autoSchedules = null;
        if (autoSchedules == null)
            autoSchedules = new ArrayList<Schedule>();
        if (manualSchedule != null)
            manualSchedule = null;
        if (manualSchedule == null)
            manualSchedule = new Schedule();
        if (allonSchedule == null) {
            allonSchedule = new Schedule();
            allonSchedule.setTime(0);
            allonSchedule.setUV(100);
            allonSchedule.setDB(100);
            allonSchedule.setB(100);
            allonSchedule.setG(100);
            allonSchedule.setDR(100);
            allonSchedule.setCW(100);
        }
        if (aclmEffect == null) {
            aclmEffect = new Effect();
            aclmEffect.setIndex(4);
        }
        if (effects == null)
            effects = new ArrayList<Effect>();
    }

    public int getAutoSchedulesNum() {
        return autoSchedules.size();
    }

    /**
     * Always 1, whether or not a manual schedule is set.
     */
    public int getManualSchedulesNum() {
        return 1;
    }

    /**
     * A schedule that arrives when the list is already full is silently dropped.
     */
    public void addSchedule(Schedule schedule) {
        if (autoSchedules.size() < Constants.MAX_SCHEDULES_NUM) {
            boolean add = false;
            // 排序插入
            int time = schedule.getTime();

            // Finds a gap strictly between two neighbours. With times [10, 30], adding 20 stops at
            // i = 0 and inserts at position 1. An equal time, or one outside the range, is
            // appended instead.
            int i = 0;
            for (; i < autoSchedules.size() - 1; i++) {
                Schedule scheduleCur = autoSchedules.get(i);
                Schedule scheduleNext = autoSchedules.get(i + 1);
                if (time > scheduleCur.getTime()
                        && time < scheduleNext.getTime()) {
                    add = true;
                    break;
                }
            }
            if (add) {
                autoSchedules.add(i + 1, schedule);
            } else {
                autoSchedules.add(schedule);
            }
            // The sort decides the final order in every case. It is stable, so a schedule whose
            // time equals an existing one stays after it.
            Collections.sort(autoSchedules);
        }
    }

    /**
     * The three single slots become null rather than fresh defaults, so getManualSchedule,
     * getAllonSchedule and getACLMEfect return null until they are set again.
     */
    public void clean() {
        autoSchedules.clear();
        manualSchedule = null;
        allonSchedule = null;
        aclmEffect = null;
        effects.clear();
    }

    /**
     * Throws IndexOutOfBoundsException if index is outside 0 to size - 1.
     */
    public void deleteSchedule(int index) {
        autoSchedules.remove(index);
        Collections.sort(autoSchedules);
    }

    /**
     * Returns the live list, so changes made by the caller bypass the size cap and the sorting.
     */
    public ArrayList<Schedule> getAutoSchedules() {
        return autoSchedules;
    }

    public void clearSchedules() {
        autoSchedules.clear();
    }

    public void setManualSchedule(Schedule schedule) {
        this.manualSchedule = schedule;
    }

    public Schedule getManualSchedule() {
        return manualSchedule;
    }

    public void setAllonSchedule(Schedule schedule) {
        this.allonSchedule = schedule;
    }

    public Schedule getAllonSchedule() {
        return allonSchedule;
    }

    public void setACLMEffect(Effect effect) {
        this.aclmEffect = effect;
    }

    public Effect getACLMEfect() {
        return aclmEffect;
    }

    /**
     * Replaces the whole list with four effects, each with its index constant and a name read from
     * string resources, so any effect added earlier is discarded.
     */
    public void initEffects(Context context) {
        if (effects == null) {
            return;
        }
        effects.clear();
        Effect effect = new Effect();
        effect.setIndex(Constants.EFFECT_MODE_LUNNAR);
        effect.setName(context.getResources().getString(R.string.txt_lunnar));
        effects.add(effect);

        effect = new Effect();
        effect.setIndex(Constants.EFFECT_MODE_LIGHTING);
        effect.setName(context.getResources().getString(
                R.string.txt_lighting));
        effects.add(effect);
        effect = new Effect();
        effect.setIndex(Constants.EFFECT_MODE_CLOUDY);
        effect.setName(context.getResources().getString(R.string.txt_cloudy));
        effects.add(effect);

        effect = new Effect();
        effect.setIndex(Constants.EFFECT_MODE_FAN);
        effect.setName(context.getResources().getString(R.string.txt_fan));
        effects.add(effect);
    }

    public void clearEffects() {
        if (effects != null)
            effects.clear();
    }

    public void addEffect(Effect effect) {
        effects.add(effect);
    }

    /**
     * The replacement keeps the old position. If no effect has the same index, nothing is added.
     */
    public void updateEffect(Effect target) {
        if (target == null)
            return;
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = effects.get(i);
            if (effect != null && target.getIndex() == effect.getIndex()) {
                effects.remove(i);
                effects.add(i, target);
                break;
            }
        }
    }

    public ArrayList<Effect> getEffects() {
        return effects;
    }

    /**
     * Returns the first effect whose index matches, or null when there is none or the list is
     * empty.
     */
    public Effect getEffect(int index) {
        if (effects == null || effects.size() == 0) {
            return null;
        }

        for (int i = 0; i < effects.size(); i++) {
            Effect effect = effects.get(i);
            if (effect != null && index == effect.getIndex()) {
                return effect;
            }
        }
        return null;
    }
}
