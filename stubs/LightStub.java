/*
 * Stand-in for the real Wi-Fi LED light (no light exists here). One file, run with
 *   java stubs/LightStub.java <loopback address> <mac> [version]
 * It serves the app's protocol on <address>:8089 (TCP, one "[...]\r\n" command a line, one
 * "[...]\r\n" answer each), keeps what it is sent and reports it back in [RP,..], receives a
 * firmware upgrade by YModem on the next connection after [UPGRADE], and answers the EspTouch
 * stand-in (stubs/java/com/espressif/iot/esptouch/EsptouchTask.java) on UDP <address>:18266.
 * The version also comes from -Dlight.version (default 1.0.0); -Dlight.upgrade.out=<file> keeps
 * the received firmware image. Every command and answer is printed on one line.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LightStub {
	static final int PORT = 8089;
	static final int ESPTOUCH_PORT = 18266;
	static final int SOH = 1, STX = 2, EOT = 4, ACK = 6, NAK = 0x15, CAN = 0x18;
	// Protocol.parseProfile reads 0x04 as mode 1 (auto), 0x08 as 2 (manual), 0x02 as 3 (all on),
	// 0x01 as 4 (ACLM) and 0x80 as 5 (all off); lunar, lighting and cloudy are 0x40, 0x20, 0x10.
	static final int[] MODE_BITS = {0, 0x04, 0x08, 0x02, 0x01, 0x80};
	static final int[] EFFECT_INDEXES = {0, 1, 2, 5};
	static final int[] EFFECT_BITS = {0x40, 0x20, 0x10, 0};

	static String mac;
	static byte[] macBytes;
	static byte[] ipBytes;
	static String version;
	// the light's state; every access holds the class lock
	static int mode = 1;
	static List<int[]> marks = new ArrayList<>();
	static int[] manual = {2, 50, 50, 50, 50, 50, 50};
	static int[] allon = {0, 100, 100, 100, 100, 100, 100};
	static int[] aclm = {480, 1260, 2, 80, 80, 80, 80, 80, 80};
	// effect fields, action first (1 off, 2 on): lunar, lighting, cloudy, fan
	static int[][] effects = {{1, 1200, 360, 5}, {1, 840, 900, 20, 3, 90}, {1, 600, 960, 40, 5}, {1, 0, 1439, 50}};
	static int temperature = 2550;
	static String date = "", time = "", ssid = "", password = "";
	static boolean upgradePending = false;

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(args[0]);
		if (!address.isLoopbackAddress()) {
			throw new IllegalArgumentException("not a loopback address: " + args[0]);
		}
		ipBytes = address.getAddress();
		mac = args[1].replaceAll("[:-]", "").toUpperCase();
		macBytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			macBytes[i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
		}
		version = args.length > 2 ? args[2] : System.getProperty("light.version", "1.0.0");
		int[][] day = {{480, 0, 0, 0, 0, 0, 0}, {600, 60, 60, 40, 20, 20, 30}, {720, 100, 90, 70, 40, 40, 60},
				{1080, 60, 60, 40, 20, 20, 30}, {1260, 0, 0, 0, 0, 0, 0}};
		for (int[] mark : day) {
			marks.add(mark);
		}
		final DatagramSocket udp = new DatagramSocket(ESPTOUCH_PORT, address);
		new Thread(() -> esptouch(udp)).start();
		ServerSocket server = new ServerSocket(PORT, 50, address);
		log("light " + mac + " listening on " + args[0] + ":" + PORT + ", version " + version);
		while (true) {
			final Socket socket = server.accept();
			final boolean upgrade = takeUpgrade();
			new Thread(() -> {
				try {
					if (upgrade) {
						receiveUpgrade(socket);
					} else {
						serve(socket);
					}
				} catch (IOException e) {
					log("connection ended: " + e);
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
						// already closed
					}
				}
			}).start();
		}
	}

	static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	static synchronized boolean takeUpgrade() {
		boolean upgrade = upgradePending;
		upgradePending = false;
		return upgrade;
	}

	static void serve(Socket socket) throws IOException {
		log("connected " + socket.getRemoteSocketAddress());
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = socket.getOutputStream();
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			String answer = answer(line);
			log("recv " + line + (answer == null ? "  (not understood, no answer)" : "  -> " + answer));
			if (answer != null) {
				out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			if (line.equals("[LD]")) {
				log("closing on [LD]");
				return;
			}
		}
		log("disconnected " + socket.getRemoteSocketAddress());
	}

	static synchronized String answer(String line) {
		if (!line.startsWith("[") || !line.endsWith("]")) {
			return null;
		}
		String body = line.substring(1, line.length() - 1);
		String[] f = body.split(",", -1);
		try {
			switch (f[0]) {
			case "HS":
				return "[HS," + mac + "]";
			case "TU":
				date = f[1];
				time = f[2];
				return "[TU," + date + "," + time + "]";
			case "TP":
				return "[TP," + temperature + "]";
			case "VER":
				return "[VER," + version + "]";
			case "HB":
				return "[HB]";
			case "RP":
				return profile();
			case "LS":
				return schedule(Integer.parseInt(f[1]), blocks(body));
			case "LE":
				return effect(f);
			case "LP":
				int[] v = blocks(body).get(0);
				log("levels UV=" + v[1] + " DB=" + v[2] + " B=" + v[3] + " G=" + v[4] + " DR=" + v[5] + " CW=" + v[6]);
				return "[LP,OK]";
			case "WPU":
				String[] w = body.split(",", 3);
				ssid = w[1];
				password = w[2];
				log("network ssid=" + ssid + " password=" + password);
				return "[WPU,OK]";
			case "LD":
				return "[LD,OK]";
			case "UPGRADE":
				upgradePending = true;
				log("upgrade: next connection to " + PORT + " is the YModem transfer");
				return "[UPGRADE]";
			default:
				return null;
			}
		} catch (RuntimeException e) {
			return "[" + f[0] + ",ERR]";
		}
	}

	static List<int[]> blocks(String body) {
		List<int[]> list = new ArrayList<>();
		Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(body);
		while (m.find()) {
			String[] s = m.group(1).split(",");
			int[] v = new int[s.length];
			for (int i = 0; i < s.length; i++) {
				v[i] = Integer.parseInt(s[i].trim());
			}
			list.add(v);
		}
		return list;
	}

	static String schedule(int newMode, List<int[]> b) {
		if (newMode == 1) {
			marks.clear();
			for (int[] mark : b) {
				if (mark.length == 7 && marks.size() < 12) {
					marks.add(mark);
				}
			}
		} else if (newMode == 2 || newMode == 3 || newMode == 5) {
			int[] v = b.get(0);
			if (v.length != 7) {
				throw new IllegalArgumentException();
			}
			if (newMode == 2) {
				manual = v;
			} else {
				allon = v;
			}
		} else if (newMode == 4) {
			if (b.get(0).length != 9) {
				throw new IllegalArgumentException();
			}
			aclm = b.get(0);
		} else {
			throw new IllegalArgumentException();
		}
		mode = newMode;
		return "[LS," + mode + "]";
	}

	static String effect(String[] f) {
		int index = Integer.parseInt(f[1]);
		int slot = -1;
		for (int i = 0; i < EFFECT_INDEXES.length; i++) {
			if (EFFECT_INDEXES[i] == index) {
				slot = i;
			}
		}
		int[] e = effects[slot];
		// "[LE,0,1]" only switches lunar off; a longer command replaces the fields it carries
		// (lighting's flash times after its six fields are not kept).
		for (int i = 0; i < e.length && i + 2 < f.length; i++) {
			e[i] = Integer.parseInt(f[i + 2]);
		}
		return "[LE," + index + "," + e[0] + "]";
	}

	static String profile() {
		int bits = MODE_BITS[mode];
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] == 2) {
				bits |= EFFECT_BITS[i];
			}
		}
		StringBuilder sb = new StringBuilder("[RP,6,").append(bits).append(',').append(2 + marks.size());
		// the first block is the manual one (first field 2) or, in all on / all off, the all-on one
		int[] first = (mode == 3 || mode == 5) ? allon.clone() : manual.clone();
		first[0] = (mode == 3 || mode == 5) ? mode : 2;
		block(sb, first);
		block(sb, aclm);
		for (int[] mark : marks) {
			block(sb, mark);
		}
		for (int[] e : effects) {
			block(sb, e);
		}
		return sb.append(']').toString();
	}

	static void block(StringBuilder sb, int[] v) {
		sb.append(",{");
		for (int i = 0; i < v.length; i++) {
			sb.append(i == 0 ? "" : ",").append(v[i]);
		}
		sb.append('}');
	}

	static void esptouch(DatagramSocket udp) {
		byte[] buf = new byte[512];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				byte[][] fields = new byte[3][];
				int pos = 0;
				for (int i = 0; i < 3; i++) {
					int len = buf[pos] & 0xff;
					fields[i] = Arrays.copyOfRange(buf, pos + 1, pos + 1 + len);
					pos += 1 + len;
				}
				synchronized (LightStub.class) {
					ssid = new String(fields[0], StandardCharsets.UTF_8);
					password = new String(fields[2], StandardCharsets.UTF_8);
				}
				byte[] reply = new byte[10];
				System.arraycopy(macBytes, 0, reply, 0, 6);
				System.arraycopy(ipBytes, 0, reply, 6, 4);
				udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				log("esptouch ssid=" + ssid + " bssid=" + hex(fields[1]) + " password=" + password
						+ "  -> " + mac + " " + InetAddress.getByAddress(ipBytes).getHostAddress());
			} catch (IOException | RuntimeException e) {
				log("esptouch: bad datagram " + e);
			}
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	/**
	 * YModem receiver (CRC-16/XMODEM): 'C', block 0 with name and size, data blocks of 128 (SOH)
	 * or 1024 (STX) bytes, NAK on the first EOT and ACK on the second, 'C', an empty block 0 ends
	 * the batch.
	 */
	static void receiveUpgrade(Socket socket) throws IOException {
		log("upgrade: connected " + socket.getRemoteSocketAddress() + ", sending C");
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		String name = null;
		long size = 0;
		boolean header = true, eot = false;
		int expected = 0, errors = 0;
		out.write('C');
		out.flush();
		while (errors < 10) {
			socket.setSoTimeout(10000);
			int h;
			try {
				h = in.read();
			} catch (SocketTimeoutException e) {
				errors++;
				out.write(header ? 'C' : NAK);
				out.flush();
				continue;
			}
			if (h < 0) {
				log("upgrade: connection closed by the sender");
				return;
			}
			if (h == CAN) {
				log("upgrade: cancelled by the sender");
				return;
			}
			if (h == EOT && !header) {
				if (!eot) {
					eot = true;
					out.write(NAK);
				} else {
					out.write(ACK);
					save(name, size, image.toByteArray());
					header = true;
					expected = 0;
					eot = false;
					askNext(out);
				}
				out.flush();
				continue;
			}
			if (h != SOH && h != STX) {
				continue;
			}
			int len = h == SOH ? 128 : 1024;
			byte[] b = new byte[len + 4];
			socket.setSoTimeout(1000);
			try {
				for (int n = 0; n < b.length; ) {
					int r = in.read(b, n, b.length - n);
					if (r < 0) {
						log("upgrade: connection closed inside a block");
						return;
					}
					n += r;
				}
			} catch (SocketTimeoutException e) {
				b = null;
			}
			int blk = b == null ? -1 : b[0] & 0xff;
			if (b == null || blk + (b[1] & 0xff) != 255 || crc(b, 2, len) != (((b[len + 2] & 0xff) << 8) | (b[len + 3] & 0xff))) {
				errors++;
				purge(socket, in);
				log("upgrade: bad block, NAK");
				out.write(NAK);
				out.flush();
				continue;
			}
			errors = 0;
			eot = false;
			if (blk == ((expected - 1) & 0xff) && !header) {
				out.write(ACK);
			} else if (blk != (expected & 0xff)) {
				log("upgrade: block " + blk + " out of order, cancelling");
				out.write(new byte[] {CAN, CAN});
				out.flush();
				return;
			} else if (header) {
				if (b[2] == 0) {
					out.write(ACK);
					out.flush();
					log("upgrade: batch ended");
					return;
				}
				int z = 2;
				while (z < len + 2 && b[z] != 0) {
					z++;
				}
				name = new String(b, 2, z - 2, StandardCharsets.UTF_8);
				int e = ++z;
				while (e < len + 2 && b[e] != 0 && b[e] != ' ') {
					e++;
				}
				String digits = new String(b, z, e - z, StandardCharsets.US_ASCII).trim();
				size = digits.isEmpty() ? -1 : Long.parseLong(digits);
				log("upgrade: file " + name + " size " + size);
				image.reset();
				header = false;
				expected = 1;
				out.write(ACK);
				askNext(out);
			} else {
				image.write(b, 2, len);
				expected++;
				out.write(ACK);
			}
			out.flush();
		}
		log("upgrade: too many errors, cancelling");
		out.write(new byte[] {CAN, CAN});
		out.flush();
	}

	/**
	 * Sends 'C' a moment after the ACK just written, so that a sender reading into a buffer gets
	 * them in two reads.
	 */
	static void askNext(OutputStream out) throws IOException {
		out.flush();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// send it now
		}
		out.write('C');
	}

	static void purge(Socket socket, InputStream in) throws IOException {
		socket.setSoTimeout(1000);
		try {
			while (in.read() >= 0) {
				// drop the rest of the broken block
			}
		} catch (SocketTimeoutException e) {
			// line is quiet
		}
	}

	static void save(String name, long size, byte[] data) throws IOException {
		int length = size < 0 ? data.length : (int) Math.min(size, data.length);
		log("upgrade: received " + name + " size " + size + " (" + data.length + " bytes in blocks)");
		String path = System.getProperty("light.upgrade.out");
		if (path != null) {
			try (FileOutputStream f = new FileOutputStream(path)) {
				f.write(data, 0, length);
			}
			log("upgrade: wrote " + length + " bytes to " + path);
		}
	}

	static int crc(byte[] b, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xffff;
	}
}
