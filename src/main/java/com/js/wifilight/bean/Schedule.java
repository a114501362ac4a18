/*
 * Mutable record of one timed lighting step: a time, an all value and one level per light channel.
 * Schedules are ordered by time alone, which is what lets Profile keep its automatic list sorted.
 */
package com.js.wifilight.bean;

import com.js.wifilight.Constants;

public class Schedule implements Comparable,Cloneable {
	/**
	 * There is no setter, so this stays 6 (UV, DB, B, G, DR, CW).
	 */
	private int totalLights = Constants.TOTAL_LIGHTS;
	private int time = 0;
	private int all = 0;
	private int uv = 0;
	private int db = 0;
	private int b = 0;
	private int g = 0;
	private int dr = 0;
	private int cw = 0;
	
	public int getLights() {
        return totalLights;
    }

	/**
	 * v needs at least 1 + totalLights entries (7 here), or an ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public void set(int time, int[] v) {
		this.time = time;
		all = v[0];
		uv=v[1];
		db = v[2];
		b=v[3];
		if(totalLights>3){
		g = v[4];
		dr = v[5];
		cw = v[6];
		}
	}

	/**
	 * With three or fewer lights the array is shorter and indices 4 to 6 are not written.
	 */
	public int[] get() {
		// With 6 lights the array has length 7: all, uv, db, b, g, dr, cw.
		int[] v = new int[1 + totalLights];
		v[0] = all;
		v[1] = uv;
		v[2] = db;
		v[3] = b;
		if(totalLights>3){
		v[4] = g;
		v[5] = dr;
		v[6] = cw;
		}
		return v;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getTime() {
		return this.time;
	}
	
	public void setAll(int all) {
		this.all = all;
	}

	public int getAll() {
		return this.all;
	}

	public void setUV(int uv) {
		this.uv = uv;
	}

	public int getUV() {
		return this.uv;
	}

	public void setDB(int db) {
		this.db = db;
	}

	public int getDB() {
		return this.db;
	}

	public void setB(int b) {
		this.b = b;
	}

	public int getB() {
		return this.b;
	}


	public void setG(int g) {
		this.g = g;
	}

	public int getG() {
		return this.g;
	}

	public void setDR(int dr) {
		this.dr = dr;
	}

	public int getDR() {
		return this.dr;
	}

	public void setCW(int cw) {
		this.cw = cw;
	}

	public int getCW() {
		return this.cw;
	}

	/**
	 * totalLights is left unchanged.
	 */
	public void reset(){
		all = uv = db = b = g = dr = cw = 0;
		time = 0;
	}
	/**
	 * Orders by time ascending. A null argument compares as equal, and a non-Schedule argument
	 * throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		Schedule a = (Schedule) another;
		if (null != a) {
			if (this.time > a.getTime()) {
				return 1;
			} else if (this.time < a.getTime()) {
				return -1;
			}
		}
		return 0;
	}


	/**
	 * Every field is a primitive int, so the field-by-field copy is fully independent of the
	 * original.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
