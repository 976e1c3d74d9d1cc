package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the four-slot charger and its iBridge module, on the far side of Robolectric's
 * Bluetooth socket. As the module it speaks the link that the iBridge library expects (0x55
 * frames, slot open/close/data acks, data frames back, the dispatcher answers and the version read
 * of the start-up, reporting itself ready); it has no challenge key, so it leaves the challenge
 * unanswered. As the charger it keeps four slots, the system settings, its serial and firmware
 * version and a firmware update, and computes every reply from that state and the frame it
 * answers; a frame whose checksum is wrong gets no reply, a firmware packet a refusal.
 */
public class Charger {
	public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** the product id that the app checks: its device-info reply starts with these six bytes */
	static final byte[] PRODUCT = { 0x4e, 0x43, 0x32, 0x35, 0x30, 0x30 };
	public static final int PACKETS = 400, PACKET_SIZE = 64;

	/** One battery slot; type 0 is empty, 1 AAA, 2 AA. */
	public static class Slot {
		public int type, capacity, temp, resistance;
		double stored, mAh;
		public int mode, status, time, cycleCount;
		int chargeCurrent = 500, dischargeCurrent = 500, breakinCapacity, cycles = 1;
		int phase;

		int voltage() {
			return type == 0 ? 0 : 1000 + (int) (500 * stored / capacity);
		}

		/** the phases of the mode: positive charges, negative discharges at that current */
		int[] phases() {
			switch (mode) {
			case 1: return new int[] { -dischargeCurrent, chargeCurrent };
			case 2: return new int[] { breakinCapacity / 10 };
			case 3: return new int[] { -dischargeCurrent };
			case 4:
				int[] p = new int[2 * cycles];
				for (int i = 0; i < cycles; i++) {
					p[2 * i] = -dischargeCurrent;
					p[2 * i + 1] = chargeCurrent;
				}
				return p;
			default: return new int[] { chargeCurrent };
			}
		}

		int current() {
			return status == 5 ? 0 : Math.abs(phases()[phase]);
		}

		void start(int mode) {
			this.mode = mode;
			phase = 0;
			time = 0;
			mAh = 0;
			cycleCount = 0;
			status = phases()[0] > 0 ? 1 : 2;
		}

		void work(int seconds) {
			if (type == 0 || status == 5)
				return;
			int[] phases = phases();
			double step = phases[phase] * seconds / 3600.0;
			stored = Math.max(0, Math.min(capacity, stored + step));
			mAh += Math.abs(step);
			time += seconds;
			if (stored == capacity && step > 0 || stored == 0 && step < 0) {
				if (mode == 4 && step > 0)
					cycleCount++;
				if (++phase == phases.length) {
					phase--;
					status = 5;
				} else
					status = phases[phase] > 0 ? 1 : 2;
			}
		}
	}

	/** the iBridge module's identity and inputs */
	static final int MODULE_ID = 0x0102, MODULE_VERSION = 0x0110;
	static final String VENDOR = "bridge", MODEL = "charger module";
	int gpio;
	final int[] ad = new int[4];

	public final Slot[] slots = { new Slot(), new Slot(), new Slot(), new Slot() };
	/** system settings: delta-V, discharge voltage, temperature, cut-off / 10, trickle */
	static final int[] DEFAULTS = { 5, 1000, 60, 148, 30 };
	public final int[] settings = DEFAULTS.clone();
	public final byte[] serial = { 1, 2, 3, 4, 5 };
	public int major = 1, minor = 5;
	/** the firmware packets received in an update, by index */
	public byte[][] image = new byte[PACKETS][];
	/** every charger command received, whole */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	/** how many charger replies went out on the link */
	public volatile int linkReplies;

	private final InputStream in;
	private final OutputStream out;
	private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "charger writer");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean attached = true;
	private volatile BiConsumer<Integer, byte[]> behindTheCheck;
	private final ByteArrayOutputStream linkBytes = new ByteArrayOutputStream();
	private final ByteArrayOutputStream slotBytes = new ByteArrayOutputStream();
	private int slotSeq, sendSeq, lastSeq = -1;

	/** Attaches the charger to the socket that the app gets for this device. */
	public static Charger attach(BluetoothDevice device) throws IOException {
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
		Charger charger = new Charger(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		Thread reader = new Thread(charger::read, "charger reader");
		reader.setDaemon(true);
		reader.start();
		return charger;
	}

	Charger(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/** A test's own call: hands the charger's replies to the app as the passed check would. */
	public void handOn(BiConsumer<Integer, byte[]> behindTheCheck) {
		this.behindTheCheck = behindTheCheck;
	}

	public synchronized void insert(int slot, int type, int capacity, int voltage, int temp, int resistance) {
		Slot s = slots[slot];
		s.type = type;
		s.capacity = capacity;
		s.stored = capacity * Math.max(0, Math.min(1, (voltage - 1000) / 500.0));
		s.temp = temp;
		s.resistance = resistance;
		s.start(0);
	}

	/** Lets the slots work for that many seconds. */
	public synchronized void work(int seconds) {
		for (Slot s : slots)
			s.work(seconds);
	}

	/** Drops the link, as a charger switched off. */
	public void disconnect() throws IOException {
		attached = false;
		out.close();
	}

	private void read() {
		byte[] buffer = new byte[1024];
		while (attached) {
			try {
				// a waiting pipe reader wakes only once a second unless the writer flushes, which a
				// serial port's writer need not do: the charger looks for bytes as a port delivers them
				int n = Math.min(in.available(), buffer.length);
				if (n == 0) {
					sleep(5);
					continue;
				}
				linkBytes.write(buffer, 0, in.read(buffer, 0, n));
				linkFrames();
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---- the module's link: 0x55 frames carrying the sender's commands ----

	private void linkFrames() {
		byte[] b = linkBytes.toByteArray();
		int i = 0;
		while (true) {
			while (i < b.length && b[i] != 0x55)
				i++;
			if (b.length - i < 4)
				break;
			int head = b[i + 1] == 0 ? 4 : 2;
			int length = head == 4 ? (b[i + 2] & 255) << 8 | b[i + 3] & 255 : b[i + 1] & 255;
			if (b.length - i < head + length + 1)
				break;
			byte[] body = Arrays.copyOfRange(b, i + head, i + head + length);
			if (linkChecksum(body) == b[i + head + length])
				linkFrame(body);
			i += head + length + 1;
		}
		linkBytes.reset();
		linkBytes.write(b, i, b.length - i);
	}

	static byte linkChecksum(byte[] body) {
		int sum = body.length + (body.length >> 8);
		for (byte x : body)
			sum += x;
		return (byte) -sum;
	}

	private void linkFrame(byte[] f) {
		if (f.length < 5 || f[0] != 0)
			return;
		int command = f[1], seq = (f[2] & 255) << 8 | f[3] & 255;
		if (command == 63 || command == 64 || command == 67)
			send(new byte[] { 0, 65, f[2], f[3], 0, (byte) command });
		if (command == 63)
			slotSeq = (f[4] & 255) << 8 | f[5] & 255;
		if (command == 67 && seq != lastSeq) {
			lastSeq = seq;
			slotBytes.write(f, 6, f.length - 6);
			bridgeFrames();
		}
	}

	private void send(byte[] body) {
		byte[] frame = body.length > 252 ? new byte[body.length + 5] : new byte[body.length + 3];
		int head = frame.length - body.length - 1;
		frame[0] = 0x55;
		if (head == 4) {
			frame[2] = (byte) (body.length >> 8);
			frame[3] = (byte) body.length;
		} else
			frame[1] = (byte) body.length;
		System.arraycopy(body, 0, frame, head, body.length);
		frame[frame.length - 1] = linkChecksum(body);
		writer.execute(() -> {
			try {
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				// the app's reader has gone: the link is down
			}
		});
	}

	// ---- the bridge: frames of 0x95 0x19 carried in the slot's data ----

	private void bridgeFrames() {
		byte[] b = slotBytes.toByteArray();
		int i = 0;
		while (true) {
			while (i + 1 < b.length && !(b[i] == (byte) 0x95 && b[i + 1] == 25))
				i++;
			if (b.length - i < 6)
				break;
			boolean wide = b[i + 2] == 0;
			int total = wide ? (b[i + 3] & 255) << 8 | b[i + 4] & 255 : b[i + 2] & 255;
			if (b.length - i < total)
				break;
			byte[] body = Arrays.copyOfRange(b, i + (wide ? 5 : 3), i + total - 1);
			if (bridgeChecksum(body) == b[i + total - 1] && body[0] == 27)
				bridgeCommand(body);
			i += total;
		}
		slotBytes.reset();
		slotBytes.write(b, i, b.length - i);
	}

	static byte bridgeChecksum(byte[] body) {
		int sum = body.length + (body.length >> 8) + (body.length + 4 < 256 ? 4 : 6) - 82 - 90;
		for (byte x : body)
			sum += x;
		return (byte) -sum;
	}

	private void sendBridge(byte[] body) {
		boolean wide = body.length + 4 >= 256;
		int total = body.length + (wide ? 6 : 4);
		byte[] data = new byte[total + 6];
		data[0] = 0;
		data[1] = 66;
		data[2] = (byte) (sendSeq >> 8);
		data[3] = (byte) sendSeq++;
		data[4] = (byte) (slotSeq >> 8);
		data[5] = (byte) slotSeq;
		data[6] = (byte) 0x95;
		data[7] = 25;
		if (wide) {
			data[9] = (byte) (total >> 8);
			data[10] = (byte) total;
		} else
			data[8] = (byte) total;
		System.arraycopy(body, 0, data, 6 + (wide ? 5 : 3), body.length);
		data[data.length - 1] = bridgeChecksum(body);
		send(data);
	}

	private void bridgeCommand(byte[] body) {
		switch (body[1]) {
		case 1: // a dispatcher query
			int query = body[2] & 255 | (body[3] & 255) << 8;
			byte[] answer = dispatcher(query);
			byte[] reply = new byte[answer.length + 6];
			reply[0] = 27;
			reply[1] = (byte) 0x81;
			reply[2] = body[2];
			reply[3] = body[3];
			reply[5] = (byte) answer.length;
			System.arraycopy(answer, 0, reply, 6, answer.length);
			sendBridge(reply);
			break;
		case 17: // the version read of the start-up
			if (body[2] == 1 && body[3] == 9)
				sendBridge(rfa(1, new byte[] { (byte) MODULE_VERSION, MODULE_VERSION >> 8, (byte) MODULE_VERSION,
						MODULE_VERSION >> 8, 0, 0, 0, 0, 0 }));
			break;
		case 18: // data for the charger at an RFA address
			byte[] command = Arrays.copyOfRange(body, 4, 4 + (body[3] & 255));
			byte[] answer2 = answer(command);
			if (answer2 == null)
				break;
			BiConsumer<Integer, byte[]> hand = behindTheCheck;
			if (hand != null)
				hand.accept(body[2] & 255, answer2);
			else {
				linkReplies++;
				sendBridge(rfa(body[2], answer2));
			}
			break;
		}
	}

	private static byte[] rfa(int address, byte[] data) {
		byte[] reply = new byte[data.length + 5];
		reply[0] = 27;
		reply[1] = (byte) 0x91;
		reply[3] = (byte) address;
		reply[4] = (byte) data.length;
		System.arraycopy(data, 0, reply, 5, data.length);
		return reply;
	}

	/** The module's answers to the start-up queries, from its identity and its inputs. */
	private byte[] dispatcher(int query) {
		switch (query) {
		case 256: // product id, protocol version, status code 1 (ready) and flag 0
			return new byte[] { (byte) MODULE_ID, MODULE_ID >> 8, (byte) MODULE_VERSION, MODULE_VERSION >> 8, 1, 0 };
		case 257:
			return text(VENDOR, 0);
		case 258:
			return text(MODEL, 0);
		case 259:
			return text(hex(serial), 0);
		case 262:
			return text(MODEL, 18);
		case 263: // the RFA address the charger listens on
			return new byte[] { 0, 0 };
		case 8192: // the GPIO inputs
			return new byte[] { (byte) gpio, (byte) (gpio >> 8) };
		default: // 8448: the AD values
			return new byte[] { (byte) ad[0], (byte) ad[1], (byte) ad[2], (byte) ad[3] };
		}
	}

	private static byte[] text(String s, int length) {
		byte[] t = s.getBytes();
		return Arrays.copyOf(t, length == 0 ? t.length + 1 : length);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	// ---- the charger: frames of 15, length, command, sub, data, checksum, 255, 255 ----

	/** The charger's reply to one of its commands, or null where it gives none. */
	public synchronized byte[] answer(byte[] f) {
		int n = f.length;
		if (n < 7 || f[0] != 15 || f[n - 1] != -1 || f[n - 2] != -1)
			return null;
		byte sum = 0;
		for (int i = 2; i < n - 3; i++)
			sum += f[i];
		received.add(f);
		if (sum != f[n - 3] && (f[2] & 255) != 0xa5)
			return null;
		switch (f[2] & 255) {
		case 87: // device info
			byte[] info = new byte[17];
			info[0] = 16;
			System.arraycopy(PRODUCT, 0, info, 1, 6);
			System.arraycopy(serial, 0, info, 7, 5);
			info[12] = (byte) major;
			info[13] = (byte) minor;
			return frame(0xf0, 87, 0, info);
		case 85: // the four slots
			work(1);
			byte[] all = new byte[68];
			for (int i = 0; i < 4; i++)
				record(slots[i], all, i * 17);
			return frame(15, 85, 0, all);
		case 11: // read the system settings
			int[] s = settings;
			return frame(15, 11, 4, new byte[] { (byte) s[0], (byte) (s[1] >> 8), (byte) s[1], (byte) s[2], (byte) s[3], (byte) s[4] });
		case 10: // save the system settings
			settings[0] = f[4];
			settings[1] = (f[5] & 255) << 8 | f[6] & 255;
			settings[2] = f[7];
			settings[3] = f[8] & 255;
			settings[4] = f[9];
			return new byte[] { (byte) 0xf0, 10, 0 };
		case 12: // restore the defaults
			System.arraycopy(DEFAULTS, 0, settings, 0, DEFAULTS.length);
			return new byte[] { (byte) 0xf0, 12, 0 };
		case 5: // battery settings for a slot, or for all four (slot 4)
			for (int i = 0; i < 4; i++)
				if (f[3] == 4 || f[3] == i)
					set(slots[i], f);
			return new byte[] { (byte) 0xf0, 5, 0 };
		case 0xaa: // firmware update: start, fail or end
			return update(f);
		case 0xa5: // a firmware packet
			int index = (f[4] & 255) << 8 | f[5] & 255;
			boolean good = sum == f[n - 3] && index < PACKETS && n == PACKET_SIZE + 9;
			if (good)
				image[index] = Arrays.copyOfRange(f, 6, 6 + PACKET_SIZE);
			return frame(15, 0xa5, 4, new byte[] { (byte) (good ? 1 : 2) });
		}
		return null;
	}

	private byte[] update(byte[] f) {
		if (f[4] == 0x55) {
			image = new byte[PACKETS][];
			return frame(15, 0xaa, 4, new byte[] { 1 });
		}
		if (f[4] != (byte) 0xaa) { // fail: the update is dropped
			image = new byte[PACKETS][];
			return null;
		}
		int sum = 0;
		for (byte[] packet : image) {
			if (packet == null)
				return frame(15, 0xaa, 4, new byte[] { 2 });
			for (byte x : packet)
				sum += x & 255;
		}
		if ((sum >> 8 & 255) != (f[5] & 255) || (sum & 255) != (f[6] & 255))
			return frame(15, 0xaa, 4, new byte[] { 2 });
		major = image[0][0];
		minor = image[0][1];
		return frame(15, 0xaa, 4, new byte[] { 1 });
	}

	private static void set(Slot slot, byte[] f) {
		int first = (f[5] & 255) << 8 | f[6] & 255, second = (f[7] & 255) << 8 | f[8] & 255;
		switch (f[4]) {
		case 0: slot.chargeCurrent = first; break;
		case 1: slot.chargeCurrent = first; slot.dischargeCurrent = second; break;
		case 2: slot.breakinCapacity = (f[9] & 255) << 8 | f[10] & 255; break;
		case 3: slot.dischargeCurrent = second; break;
		case 4: slot.chargeCurrent = first; slot.dischargeCurrent = second; slot.cycles = f[11]; break;
		}
		if (slot.type != 0)
			slot.start(f[4]);
		else
			slot.mode = f[4];
	}

	private static void record(Slot s, byte[] b, int at) {
		int[] values = { s.type == 0 ? 0 : s.mode, s.type, (int) s.mAh >> 8, (int) s.mAh, s.time >> 8, s.time,
				s.voltage() >> 8, s.voltage(), s.current() >> 8, s.current(), s.type == 0 ? 0 : s.status,
				s.type == 0 ? 0 : s.temp + 40, s.cycleCount, s.resistance >> 8, s.resistance, 0, 0 };
		for (int i = 0; i < values.length; i++)
			b[at + i] = (byte) values[i];
	}

	static byte[] frame(int head, int command, int sub, byte[] data) {
		byte[] f = new byte[data.length + 7];
		f[0] = (byte) head;
		f[1] = (byte) (data.length + 3);
		f[2] = (byte) command;
		f[3] = (byte) sub;
		System.arraycopy(data, 0, f, 4, data.length);
		byte sum = 0;
		for (int i = 2; i < f.length - 3; i++)
			sum += f[i];
		f[f.length - 3] = sum;
		f[f.length - 2] = -1;
		f[f.length - 1] = -1;
		return f;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
