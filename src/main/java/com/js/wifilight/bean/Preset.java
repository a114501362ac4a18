package com.js.wifilight.bean;

/**
 * A saved day schedule: its name and the schedule string (see Utils.assembleScheduleInfo).
 */
public class Preset {
	private String name;
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
