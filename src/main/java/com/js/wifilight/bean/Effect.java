/*
 * Mutable bean describing one lighting effect: a name, an index, timing and motion values, and one
 * level per channel. Every field starts at 0 or the empty string, apart from frequencyTimes, which
 * stays null until set. Profile builds these, looks them up by index and replaces them by index.
 */
package com.js.wifilight.bean;

public class Effect {
	private String name = "";
	private int index = 0;
	private int action = 0;
	private int channel = 0;
	private int startTime = 0;
	private int endTime = 0;
	private int ramp = 0;
	private int intensity = 0;
	private int speed = 0;
	private int frequency = 0;
	private int interval = 0;
	private int[] frequencyTimes;
	private int all = 0;
	private int uv = 0;
	private int db = 0;
	private int b = 0;
	private int g = 0;
	private int dr = 0;
	private int cw = 0;
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}
	
	public void setAction(int action) {
		this.action = action;
	}

	public int getAction() {
		return this.action;
	}
	
	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getChannel() {
		return this.channel;
	}
	
	public void setStartTime(int starttime) {
		this.startTime = starttime;
	}

	public int getStartTime() {
		return this.startTime;
	}
	
	
	public void setEndTime(int endtime) {
		this.endTime = endtime;
	}

	public int getEndTime() {
		return this.endTime;
	}
	
	public void setRamp(int ramp) {
		this.ramp = ramp;
	}

	public int getRamp() {
		return this.ramp;
	}
	
	public void setIntensity(int intensity) {
		this.intensity = intensity;
	}

	public int getIntensity() {
		return this.intensity;
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSpeed() {
		return this.speed;
	}
	
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	
	public int getFrequency() {
		return this.frequency;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public int getInterval() {
		return this.interval;
	}
	
	/**
	 * Only the array reference is stored. Later writes by the caller to the same array show
	 * through getFequencyTimes, which returns that same reference.
	 */
	public void setFrequencyTimes(int[] frequnecytimes) {
		this.frequencyTimes = frequnecytimes;
	}
	
	public int[] getFequencyTimes() {
		return this.frequencyTimes;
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
	 * Prints name through interval only; frequencyTimes, all and the per-channel levels are left
	 * out of the text.
	 */
	@Override
	public String toString() {
		return new StringBuilder()
		.append("[Effect]name=").append(name)
		.append(",index=").append(index)
		.append(",action=").append(action)
		.append(",channel=").append(channel)
		.append(",startTime=").append(startTime)
		.append(",endTime=").append(endTime)
		.append(",ramp=").append(ramp)
		.append(",intensity=").append(intensity)
		.append(",speed=").append(speed)
		.append(",frequency=").append(frequency)
		.append(",interval=").append(interval).toString();
	}
}
