package com.js.wifilight.ymodem;

import android.os.Handler;
import android.util.Log;

import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.net.UpgradeConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * YModem sender (CRC-16, 1024-byte blocks) over an UpgradeConnection. Progress goes to the
 * handler as message 18 with the percent as a String, 100 once the batch is closed.
 */
public class YModem {
	private static final String TAG = "WIFI";
	static final byte SOH = 0x01;
	static final byte STX = 0x02;
	static final byte EOT = 0x04;
	static final byte ACK = 0x06;
	static final byte NAK = 0x15;
	static final byte CAN = 0x18;
	static final byte CRC = 'C';
	private static final int MAX_RETRIES = 10;
	private static final String FILE_NAME = "firmware.bin";

	private UpgradeConnection conn;
	private Handler mHandler;
	private int lastPercent = -1;

	public YModem(UpgradeConnection conn, Handler handler) {
		this.conn = conn;
		this.mHandler = handler;
	}

	public void send(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int count;
		while ((count = in.read(buf)) != -1) {
			baos.write(buf, 0, count);
		}
		byte[] data = baos.toByteArray();
		int blocks = (data.length + 1023) / 1024;

		// block 0: file name and size
		if (waitFor(CRC, CRC) != CRC || !sendBlock(packet(0, header0(FILE_NAME, data.length), 0, 128))
				|| waitFor(CRC, CRC) != CRC) {
			Log.e(TAG, "ymodem: block 0 failed");
			return;
		}
		progress(0, blocks + 1);
		for (int i = 0; i < blocks; i++) {
			if (!sendBlock(packet(i + 1, data, i * 1024, Math.min(1024, data.length - i * 1024)))) {
				Log.e(TAG, "ymodem: block " + (i + 1) + " failed");
				return;
			}
			progress(i + 1, blocks + 1);
		}
		// EOT until ACK, then the empty block 0 that ends the batch
		if (!sendBlock(new byte[] { EOT }) || waitFor(CRC, CRC) != CRC || !sendBlock(packet(0, new byte[128], 0, 128))) {
			Log.e(TAG, "ymodem: end of batch failed");
			return;
		}
		progress(blocks + 1, blocks + 1);
	}

	// Sends the bytes again on each NAK; true once they are ACKed
	private boolean sendBlock(byte[] pkt) {
		for (int i = 0; i < MAX_RETRIES; i++) {
			conn.send(pkt);
			int reply = waitFor(ACK, NAK);
			if (reply == ACK) {
				return true;
			}
			if (reply != NAK) {
				return false;
			}
		}
		return false;
	}

	// Reads the receiver's bytes until a or b comes; -1 on CAN or when the connection ends
	private int waitFor(byte a, byte b) {
		byte[] rx = new byte[1];
		while (conn.readByte(rx) > 0) {
			if (rx[0] == a || rx[0] == b) {
				return rx[0];
			}
			if (rx[0] == CAN) {
				return -1;
			}
		}
		return -1;
	}

	private void progress(int done, int total) {
		int percent = done * 100 / total;
		if (percent != lastPercent) {
			lastPercent = percent;
			mHandler.obtainMessage(DeviceState.FIRMWAREUPGRADE_ONGOING, String.valueOf(percent)).sendToTarget();
		}
	}

	// Block 0's data: file name, NUL, size in decimal, NUL, zero padded to 128 bytes
	static byte[] header0(String name, int length) {
		byte[] b = new byte[128];
		byte[] s = (name + '\0' + length + '\0').getBytes();
		System.arraycopy(s, 0, b, 0, s.length);
		return b;
	}

	// SOH + 128 bytes for block 0, STX + 1024 bytes (padded with 0x1A) for data blocks; CRC big-endian
	static byte[] packet(int number, byte[] data, int off, int len) {
		int size = number == 0 ? 128 : 1024;
		byte[] pkt = new byte[size + 5];
		pkt[0] = number == 0 ? SOH : STX;
		pkt[1] = (byte) number;
		pkt[2] = (byte) ~number;
		Arrays.fill(pkt, 3, size + 3, (byte) 0x1A);
		System.arraycopy(data, off, pkt, 3, len);
		int crc = crc16(pkt, 3, size);
		pkt[size + 3] = (byte) (crc >> 8);
		pkt[size + 4] = (byte) crc;
		return pkt;
	}

	// CRC-16/XMODEM: polynomial 0x1021, initial value 0
	static int crc16(byte[] buf, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
