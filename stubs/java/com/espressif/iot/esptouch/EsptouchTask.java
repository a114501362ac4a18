/*
 * Stand-in for the EspTouch library (not served by any registry we reach). Instead of encoding
 * the network into packet lengths it sends one datagram to each light stand-in
 * (stubs/LightStub.java) on UDP port 18266: three fields, each a length byte and its bytes (SSID,
 * BSSID, password). A light answers with 10 bytes, its MAC (6) and its IPv4 address (4).
 * The lights are the loopback addresses in the system property esptouch.targets
 * (comma-separated, default 127.0.0.1); any other address is skipped.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
	public static final int PORT = 18266;
	private static final int TIMEOUT = 5000;
	private byte[] request;
	private volatile boolean interrupted = false;
	private DatagramSocket socket;

	public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[][] fields = {apSsid, apBssid, apPassword};
		for (byte[] field : fields) {
			out.write(field.length);
			out.write(field, 0, field.length);
		}
		request = out.toByteArray();
	}

	@Override
	public void setPackageBroadcast(boolean broadcast) {
		// only unicast to loopback here
	}

	@Override
	public List<IEsptouchResult> executeForResults(int expectCount) {
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		List<InetAddress> targets = new ArrayList<InetAddress>();
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(500);
			for (String name : System.getProperty("esptouch.targets", "127.0.0.1").split(",")) {
				InetAddress address = InetAddress.getByName(name.trim());
				if (address.isLoopbackAddress()) {
					targets.add(address);
				}
			}
			long end = System.currentTimeMillis() + TIMEOUT;
			// Every 500 ms the lights that have not answered yet are asked again.
			while (!interrupted && !targets.isEmpty() && System.currentTimeMillis() < end
					&& (expectCount <= 0 || results.size() < expectCount)) {
				for (InetAddress target : targets) {
					socket.send(new DatagramPacket(request, request.length, target, PORT));
				}
				DatagramPacket reply = new DatagramPacket(new byte[10], 10);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (reply.getLength() == 10 && targets.remove(reply.getAddress())) {
					byte[] data = reply.getData();
					StringBuilder mac = new StringBuilder();
					for (int i = 0; i < 6; i++) {
						mac.append(String.format("%02X", data[i] & 0xff));
					}
					byte[] ip = {data[6], data[7], data[8], data[9]};
					results.add(new Result(true, false, mac.toString(), InetAddress.getByAddress(ip)));
				}
			}
		} catch (IOException e) {
			// closed by interrupt
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		if (results.isEmpty()) {
			results.add(new Result(false, interrupted, null, null));
		}
		return results;
	}

	@Override
	public void interrupt() {
		interrupted = true;
		if (socket != null) {
			socket.close();
		}
	}

	private static class Result implements IEsptouchResult {
		private boolean suc;
		private boolean cancelled;
		private String bssid;
		private InetAddress address;

		Result(boolean suc, boolean cancelled, String bssid, InetAddress address) {
			this.suc = suc;
			this.cancelled = cancelled;
			this.bssid = bssid;
			this.address = address;
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public boolean isSuc() {
			return suc;
		}

		@Override
		public String getBssid() {
			return bssid;
		}

		@Override
		public InetAddress getInetAddress() {
			return address;
		}
	}
}
