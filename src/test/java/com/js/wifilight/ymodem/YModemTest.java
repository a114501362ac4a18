/*
 * Plays the YModem receiver against the app's sender. send() binds a ServerSocket on a loopback
 * address at port 8089 and accepts the UpgradeConnection made for a Device with that address. It
 * then runs YModem.send on its own thread while the test thread reads blocks and answers byte by
 * byte through read and reply. Progress messages go to a main-looper Handler and are only
 * delivered when finish() idles the looper after the sender thread ends. send sets server,
 * receiver, in and out for the other helpers, and the server must be closed before send binds the
 * same address again.
 */
package com.js.wifilight.ymodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.js.wifilight.bean.Device;
import com.js.wifilight.net.UpgradeConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** YModem's block and error rules, the test playing the receiver over a local socket. */
@RunWith(RobolectricTestRunner.class)
public class YModemTest {
	private ServerSocket server;
	private Socket receiver;
	private DataInputStream in;
	private OutputStream out;
	private final List<String> progress = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/** Connects an UpgradeConnection to a receiver on address:8089 and starts sending data. */
	private Thread send(String address, final byte[] data) throws Exception {
		// Backlog 1, bound to the given loopback address only.
		server = new ServerSocket(8089, 1, InetAddress.getByName(address));
		Device device = new Device();
		device.setIp(address);
		final UpgradeConnection conn = new UpgradeConnection(device);
		// Blocks until the connection made for this device arrives.
		receiver = server.accept();
		// A 5 s read timeout turns a stalled sender into a SocketTimeoutException instead of a
		// hung test.
		receiver.setSoTimeout(5000);
		in = new DataInputStream(receiver.getInputStream());
		out = receiver.getOutputStream();
		// Polls every 10 ms until the connection reports connected, then starts the sender.
		while (!conn.isConnected()) {
			Thread.sleep(10);
		}
		// Runs on the main looper, so messages wait until finish() idles it; any message other
		// than what 18 fails the assertion there.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(18, msg.what);
				progress.add((String) msg.obj);
			}
		};
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new YModem(conn, handler).send(new ByteArrayInputStream(data));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		sender.start();
		return sender;
	}

	private byte[] read(int length) throws Exception {
		byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}

	/**
	 * Each int is written as its low byte, so 'C' goes out as 0x43.
	 */
	private void reply(int... bytes) throws Exception {
		for (int b : bytes) {
			out.write(b);
		}
		out.flush();
	}

	/** Checks a block's head and CRC; returns its data. */
	private static byte[] data(byte[] block, int head, int number) {
		// Block layout: head, number, its complement, data, then the CRC high byte first; 133
		// bytes hold 128 of data, 1029 hold 1024.
		int size = block.length - 5;
		assertEquals(head, block[0]);
		assertEquals((byte) number, block[1]);
		// The complement as a signed byte: number 1 gives 254, which is -2.
		assertEquals((byte) (255 - number), block[2]);
		int crc = YModem.crc16(block, 3, size);
		assertEquals((byte) (crc >> 8), block[size + 3]);
		assertEquals((byte) crc, block[size + 4]);
		return Arrays.copyOfRange(block, 3, size + 3);
	}

	private void finish(Thread sender) throws Exception {
		// Waits up to 5 s for the sender thread, then delivers the queued progress messages.
		sender.join(5000);
		assertFalse(sender.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void resendsOnNakPadsTheFinalBlockAndEndsTheBatch() throws Exception {
		// 0x31C3 is the standard CRC-16/XMODEM check value for "123456789".
		assertEquals(0x31C3, YModem.crc16("123456789".getBytes(), 0, 9));
		// 1500 bytes make one full 1024-byte block and a second holding the remaining 476.
		byte[] image = new byte[1500];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i * 7);
		}
		Thread sender = send("127.0.5.3", image);
		// 'C' asks for CRC mode and block 0.
		reply('C');
		byte[] header = read(133);
		reply(YModem.NAK);
		// After a NAK the same block must come again, byte for byte.
		assertArrayEquals(header, read(133));
		// Block 0 holds the name, a NUL, the size in decimal and a NUL, zero-padded to 128 bytes.
		byte[] name = Arrays.copyOf(("firmware.bin\0" + "1500\0").getBytes(), 128);
		assertArrayEquals(name, data(header, YModem.SOH, 0));
		// ACK accepts the header and 'C' opens the data phase.
		reply(YModem.ACK, 'C');

		byte[] first = read(1029);
		reply(YModem.NAK);
		assertArrayEquals(first, read(1029));
		assertArrayEquals(Arrays.copyOfRange(image, 0, 1024), data(first, YModem.STX, 1));
		reply(YModem.ACK);
		// the final block: the rest of the image, padded with 0x1A to 1024 bytes
		byte[] last = data(read(1029), YModem.STX, 2);
		assertArrayEquals(Arrays.copyOfRange(image, 1024, 1500), Arrays.copyOf(last, 476));
		for (int i = 476; i < 1024; i++) {
			assertEquals(0x1A, last[i]);
		}
		reply(YModem.ACK);

		// EOT until ACK, then on 'C' the empty block 0 ends the batch
		assertEquals(YModem.EOT, in.readByte());
		reply(YModem.NAK);
		assertEquals(YModem.EOT, in.readByte());
		reply(YModem.ACK, 'C');
		// An all-zero block 0 ends the batch.
		assertArrayEquals(new byte[128], data(read(133), YModem.SOH, 0));
		reply(YModem.ACK);
		finish(sender);
		// Four progress messages arrive, in this order.
		assertEquals(Arrays.asList("0", "33", "66", "100"), progress);
	}

	@Test
	public void givesUpAfterTenNaksAndOnCancel() throws Exception {
		Thread sender = send("127.0.5.4", new byte[100]);
		reply('C');
		// Ten NAKs to the header make the sender give up; nothing more may arrive within 500 ms.
		for (int i = 0; i < 10; i++) {
			data(read(133), YModem.SOH, 0);
			reply(YModem.NAK);
		}
		finish(sender);
		receiver.setSoTimeout(500);
		try {
			in.readByte();
			throw new AssertionError("a block after the tenth NAK");
		} catch (SocketTimeoutException e) {
			// nothing more sent
		}
		assertTrue(progress.isEmpty());
		server.close();

		sender = send("127.0.5.4", new byte[100]);
		reply('C');
		read(133);
		reply(YModem.ACK, 'C');
		data(read(1029), YModem.STX, 1);
		// Two CANs after block 1 end the transfer, after only the first progress message.
		reply(YModem.CAN, YModem.CAN);
		finish(sender);
		assertEquals(Arrays.asList("0"), progress);
	}
}
