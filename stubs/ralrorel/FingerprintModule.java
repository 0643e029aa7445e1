package ralrorel;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the fingerprint module: the bcfpserver daemon and its sensor. It serves one command
 * per connection on the Unix-domain socket {@code <dir>/bcfpserver}, in SocketService's format: a
 * 4-byte tag, then for commands with data a 4-byte little-endian length and the data; it replies
 * code and length (little-endian) and data. place() and lift() play the finger on the sensor.
 */
public class FingerprintModule {
	private static final int WIDTH = 256;
	private static final int HEIGHT = 288;
	private static final int CAPACITY = 1000;
	private static final int CHARACTER_LENGTH = 256;
	private static final List<String> WITH_DATA =
			List.of("FP05", "FP06", "FP09", "FP10", "FP11", "FP13", "FP14", "FP15", "FP18");

	private static volatile byte[] finger;
	private static byte[][] buffers;
	private static byte[][] library;
	private static int securityLevel;

	/** Puts a finger on the sensor: 256 x 288 grey bytes, row by row. */
	public static void place(byte[] image) {
		finger = image.clone();
	}

	public static void lift() {
		finger = null;
	}

	/** A new module, with an empty library and no finger, served on a daemon thread. */
	public static void start(Path dir) throws IOException {
		ServerSocketChannel server = bind(dir);
		Thread thread = new Thread(() -> serve(server), "bcfpserver");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws IOException {
		serve(bind(Path.of(args.length > 0 ? args[0] : "/dev/socket")));
	}

	private static ServerSocketChannel bind(Path dir) throws IOException {
		finger = null;
		buffers = new byte[3][];
		library = new byte[CAPACITY][];
		securityLevel = 3;
		Path path = dir.resolve("bcfpserver");
		Files.deleteIfExists(path);
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(path));
		return server;
	}

	private static void serve(ServerSocketChannel server) {
		while (true) {
			try (SocketChannel client = server.accept()) {
				DataInputStream in = new DataInputStream(Channels.newInputStream(client));
				byte[] tag = new byte[4];
				in.readFully(tag);
				String command = new String(tag, StandardCharsets.US_ASCII);
				ByteBuffer data = ByteBuffer.allocate(0);
				if (WITH_DATA.contains(command)) {
					data = ByteBuffer.wrap(in.readNBytes(Integer.reverseBytes(in.readInt())));
				}
				ByteBuffer reply = ByteBuffer.allocate(8 + WIDTH * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
				reply.position(8);
				reply.putInt(0, execute(command, data.order(ByteOrder.LITTLE_ENDIAN), reply));
				reply.putInt(4, reply.position() - 8);
				reply.flip();
				while (reply.hasRemaining()) {
					client.write(reply);
				}
			} catch (IOException e) {
				if (!server.isOpen()) {
					return;
				}
			}
		}
	}

	/** Runs a command and gives its code; the reply's data goes into reply. */
	private static synchronized int execute(String command, ByteBuffer data, ByteBuffer reply) {
		switch (command) {
		case "FP00": // open
		case "FP01": // close
		case "FP02": // state
			return 0;
		case "FP05": // detect, waiting up to the timeout
			long end = System.currentTimeMillis() + data.getInt();
			while (finger == null && System.currentTimeMillis() < end) {
				pause();
			}
			return finger != null ? 0 : FingerprintReader.NO_FINGER;
		case "FP06": // security level
			int level = data.getInt();
			if (level < 1 || level > 5) {
				return FingerprintReader.INVALID_SECURITY_LEVEL;
			}
			securityLevel = level;
			return 0;
		case "FP07": // image, 4 bits a pixel, high nibble first
			byte[] image = finger;
			if (image == null) {
				return FingerprintReader.NO_FINGER;
			}
			for (int i = 0; i < image.length; i += 2) {
				reply.put((byte) ((image[i] & 0xf0) | (image[i + 1] & 0xf0) >> 4));
			}
			return 0;
		case "FP09": // character of the finger into a buffer
			if (finger == null) {
				return FingerprintReader.NO_FINGER;
			}
			return store(data.getInt(), character(finger));
		case "FP10": // upload a buffer
			byte[] buffer = buffer(data.getInt());
			if (buffer == null) {
				return FingerprintReader.UPLOAD_CHARACTER_FAIL;
			}
			reply.put(buffer);
			return 0;
		case "FP11": // download into a buffer
			int id = data.getInt();
			byte[] bytes = new byte[data.getInt()];
			data.get(bytes);
			return store(id, bytes);
		case "FP12": // template of the two buffers
			if (score(buffers[1], buffers[2]) < threshold()) {
				return FingerprintReader.COMBINE_CHARACTER_ERROR;
			}
			byte[] templet = Arrays.copyOf(buffers[1], 2 * CHARACTER_LENGTH);
			System.arraycopy(buffers[2], 0, templet, CHARACTER_LENGTH, CHARACTER_LENGTH);
			buffers[1] = templet;
			return 0;
		case "FP13": // store a buffer in a slot
			buffer = buffer(data.getInt());
			int slot = data.getInt();
			if (slot < 0 || slot >= CAPACITY) {
				return FingerprintReader.INVALID_STORE_ID;
			}
			if (buffer == null) {
				return FingerprintReader.READ_TEMPLET_FAIL;
			}
			library[slot] = buffer;
			return 0;
		case "FP14": // fetch a slot into a buffer
			id = data.getInt();
			slot = data.getInt();
			if (slot < 0 || slot >= CAPACITY) {
				return FingerprintReader.INVALID_STORE_ID;
			}
			if (library[slot] == null) {
				return FingerprintReader.READ_TEMPLET_FAIL;
			}
			return store(id, library[slot]);
		case "FP15": // delete slots
			int start = data.getInt();
			int count = data.getInt();
			if (start < 0 || count < 0 || start + count > CAPACITY) {
				return FingerprintReader.INVALID_STORE_ID;
			}
			Arrays.fill(library, start, start + count, null);
			return 0;
		case "FP16": // empty the library
			Arrays.fill(library, null);
			return 0;
		case "FP17": // match the two buffers
			int score = score(buffers[1], buffers[2]);
			if (score < threshold()) {
				return FingerprintReader.NO_MATCHING_FINGERPRINT;
			}
			reply.putInt(score);
			return 0;
		case "FP18": // search the library for a buffer
			buffer = buffer(data.getInt());
			start = data.getInt();
			count = data.getInt();
			int best = -1;
			int bestScore = threshold() - 1;
			for (slot = start; slot < start + count; slot++) {
				score = score(buffer, library[slot]);
				if (score > bestScore) {
					best = slot;
					bestScore = score;
				}
			}
			if (best < 0) {
				return FingerprintReader.NO_FINGERPRINT_SEARCHED;
			}
			reply.putInt(best);
			return 0;
		case "FP19": // parameters: the security level big-endian in bytes 6 and 7
			reply.put(new byte[] { 0, 0, 0, 0, 0, 0, 0, (byte) securityLevel, 0, 0, 0, 0, 0, 0, 0, 0 });
			return 0;
		case "FP20": // number of templates
			reply.putInt((int) Arrays.stream(library).filter(t -> t != null).count());
			return 0;
		default:
			return FingerprintReader.OPERATION_COMMAND_ERROR;
		}
	}

	private static byte[] buffer(int id) {
		return id == 1 || id == 2 ? buffers[id] : null;
	}

	private static int store(int id, byte[] bytes) {
		if (id != 1 && id != 2) {
			return FingerprintReader.INVALID_PARAM;
		}
		buffers[id] = bytes.clone();
		return 0;
	}

	/**
	 * The character of an image: the mean grey of each of its 16 x 16 cells, each 16 dots wide and
	 * 18 high.
	 */
	private static byte[] character(byte[] image) {
		byte[] character = new byte[CHARACTER_LENGTH];
		int[] sums = new int[CHARACTER_LENGTH];
		for (int i = 0; i < image.length; i++) {
			sums[i / WIDTH / 18 * 16 + i % WIDTH / 16] += image[i] & 0xff;
		}
		for (int cell = 0; cell < CHARACTER_LENGTH; cell++) {
			character[cell] = (byte) (sums[cell] / (16 * 18));
		}
		return character;
	}

	/**
	 * Similarity from 0 to 100 of two characters or templates, the best of their 256-byte halves:
	 * 100 less 100 for each 64 of mean difference per cell.
	 */
	private static int score(byte[] a, byte[] b) {
		int best = 0;
		if (a == null || b == null) {
			return best;
		}
		for (int i = 0; i + CHARACTER_LENGTH <= a.length; i += CHARACTER_LENGTH) {
			for (int j = 0; j + CHARACTER_LENGTH <= b.length; j += CHARACTER_LENGTH) {
				int difference = 0;
				for (int cell = 0; cell < CHARACTER_LENGTH; cell++) {
					difference += Math.abs((a[i + cell] & 0xff) - (b[j + cell] & 0xff));
				}
				best = Math.max(best, 100 - difference * 100 / (CHARACTER_LENGTH * 64));
			}
		}
		return best;
	}

	/** The lowest score that matches: 58 at security level 1 up to 90 at level 5. */
	private static int threshold() {
		return 50 + 8 * securityLevel;
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
