package com.js.wifilight.bean;

/**
 * A Wi-Fi access point: its SSID (name), BSSID (mac) and the password stored for it.
 */
public class WIFIAp {
	private String name;
	private String mac;
	private String password;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
