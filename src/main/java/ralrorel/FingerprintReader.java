/*
 * Drives a fingerprint sensor through a single SocketService channel, exposing capture, feature
 * extraction, template building, storage, matching and search as blocking calls. Each operation is
 * a four-character command string sent either bare through execute or with a little-endian
 * parameter payload built by fillCommand and sent through transaction. Work on the device passes
 * through two numbered buffers: characters are downloaded or generated into buffer 1 or 2,
 * combined, matched or searched, and then read back from buffer 1. Multi-step calls stop at the
 * first nonzero return code and pause 50 ms between steps.
 */
package ralrorel;

import android.graphics.Bitmap;

import java.io.IOException;

public final class FingerprintReader {
	/**
	 * The only link to the device; every command goes through it, so all callers of the singleton
	 * share one channel.
	 */
	private SocketService mSocketService = null;

	public static final int UNKNOWN_ERROR = -2000;
	public static final int OPERATION_COMMAND_ERROR = -2001;
	public static final int SEND_PACKET_ERROR = -2002;
	public static final int RECV_PACKET_ERROR = -2003;
	public static final int PACKET_SUM_ERROR = -2004;
	public static final int INVALID_STORE_ID = -2005;
	public static final int INVALID_SECURITY_LEVEL = -2006;
	public static final int CREATE_FILE_ERROR = -2007;
	public static final int FILE_NOT_EXISIT = -2008;
	public static final int INVALID_FILE_SIZE = -2009;
	public static final int ALLOCATE_MEMORY_ERROR = -2010;
	public static final int NO_FINGER = -2011;
	public static final int ENROLL_FINGERPRINT_ERROR = -2012;
	public static final int FINGERPRINT_TOO_THIN = -2013;
	public static final int FINGERPRINT_TOO_FAINT = -2014;
	public static final int FINGERPRINT_TOO_DISORDERLY = -2015;
	public static final int FINGERPRINT_CHARACTER_TOO_LITTLE = -2016;
	public static final int NO_MATCHING_FINGERPRINT = -2017;
	public static final int NO_FINGERPRINT_SEARCHED = -2018;
	public static final int COMBINE_CHARACTER_ERROR = -2019;
	public static final int OUT_OF_RANGE = -2020;
	public static final int READ_TEMPLET_FAIL = -2021;
	public static final int UPLOAD_CHARACTER_FAIL = -2022;
	public static final int UPLOAD_IMAGE_ERROR = -2023;
	public static final int DELETE_TEMPLET_FAIL = -2024;
	public static final int EMPTY_TEMPLET_FAIL = -2025;
	public static final int VERIFY_PASSWORD_FAIL = -2026;
	public static final int INVALID_FINGERPRINT_IMAGE = -2027;
	public static final int FINGERPRINT_LIBRARY_EXCEPTION = -2028;
	public static final int INVALID_MODULE_REGISTER = -2029;
	public static final int TIMEOUT_ERROR = -2030;
	public static final int INVALID_PARAM = -2031;
	public static final int OUT_OF_POWER = -2032;

	/**
	 * Library slots run from 0 to 999, and every ID or range check below is measured against this
	 * value.
	 */
	public static final int FINGERPRINT_LIBRARY_CAPACITY = 1000;
	/**
	 * Size in bytes of one character as returned by getCharacter; the two-character storeTemplet
	 * rejects longer inputs.
	 */
	public static final int FINGERPRINT_CHARACTER_LENGTH = 256;
	/**
	 * Size in bytes of a full template; downloadCharacter rejects anything longer, and
	 * generateTemplet requires its output array to be at least this long.
	 */
	public static final int FINGERPRINT_TEMPLET_LENGTH = 512;
	
	private static final String OPEN_DEVICE = "FP00";
	private static final String CLOSE_DEVICE = "FP01";
	private static final String GET_DEVICE_STATE = "FP02";
	private static final String DETECT_FINGERPRINT = "FP05";
	private static final String SET_SECURE_LEVEL = "FP06";
	private static final String UPLOAD_IMAGE = "FP07";
	private static final String GENERATE_CHARACTER = "FP09";
	private static final String UPLOAD_CHARACTER = "FP10";
	private static final String DOWNLOAD_CHARACTER = "FP11";
	private static final String GENERATE_TEMPLET = "FP12";
	private static final String STORE_TEMPLET = "FP13";
	private static final String FETCH_TEMPLET = "FP14";
	private static final String DELETE_TEMPLET = "FP15";
	private static final String EMPTY_LIBRARY = "FP16";
	private static final String MATCH = "FP17";
	private static final String SEARCH = "FP18";
	private static final String READ_PARAMETER = "FP19";
	private static final String GET_TEMPLET_NUM = "FP20";
	
	/**
	 * Passed to SocketService as its buffer size; a packed image of 256 x 288 / 2 = 36864 bytes
	 * fits well inside it.
	 */
	private static final int MAX_BUFFER_LENGTH = 80000;
	private static final int FINGERPRINT_IMAGE_WIDTH = 256;
	private static final int FINGERPRINT_IMAGE_HEIGHT = 288;
	private static final int DELAY_TIME_MS = 50;

	/**
	 * Holder idiom: the instance is created when getInstance first touches this class, and JVM
	 * class initialisation makes that creation happen once.
	 */
	private static class FingerprintReaderHolder {
		private static FingerprintReader fingerprintReader = new FingerprintReader();
	}

	public static FingerprintReader getInstance() {
		return FingerprintReaderHolder.fingerprintReader;
	}

	private FingerprintReader() {
		mSocketService = new SocketService("bcfpserver", MAX_BUFFER_LENGTH);
	}

	/**
	 * If the sleep is interrupted, the stack trace is printed and the call still returns normally,
	 * so callers go on to their next step.
	 */
	private void delayMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Expands the packed 4-bit pixels into one byte per pixel
	private byte[] getImageData(byte[] imageSrcBytes) {
		// The output is always 256 x 288 = 73728 bytes. Only a source of exactly 36864 bytes is
		// expanded; any other length leaves the result all zero. Each source byte yields two
		// pixels, high nibble first, each shifted into the top four bits: 0xAB becomes 0xA0 then
		// 0xB0.
		byte[] imageDestBytes = new byte[FINGERPRINT_IMAGE_WIDTH
				* FINGERPRINT_IMAGE_HEIGHT];
		if (imageSrcBytes.length == FINGERPRINT_IMAGE_WIDTH
				* FINGERPRINT_IMAGE_HEIGHT / 2) {
			for (int i = 0; i < imageSrcBytes.length; i++) {
				imageDestBytes[2 * i] = (byte) (imageSrcBytes[i] & 0xf0);
				imageDestBytes[2 * i + 1] = (byte) ((imageSrcBytes[i] & 0xf) << 4);
			}
			return imageDestBytes;
		}
		return imageDestBytes;
	}

	private byte[] getRawImageBytes() throws IOException {
		SocketResult result = mSocketService.execute(UPLOAD_IMAGE, true);
		// A nonzero code from the upload command becomes an IOException, so callers of this method
		// only ever see pixel data.
		if (result.retCode != 0) {
			throw new IOException("Get image fail! (code=" + result.retCode
					+ ")");
		}
		return getImageData(result.getData());
	}

	private Bitmap bytes2Bitmap(byte[] b) {
		// Only an empty array yields null. Along the getImage path the array always comes from
		// getImageData, so it is never empty there.
		if (b.length != 0) {
			Bitmap bmp = Bitmap.createBitmap(FINGERPRINT_IMAGE_WIDTH,
					FINGERPRINT_IMAGE_HEIGHT, Bitmap.Config.RGB_565);
			int alpha = 0xff000000;
			for (int i = 0; i < FINGERPRINT_IMAGE_HEIGHT; i++) {
				for (int j = 0; j < FINGERPRINT_IMAGE_WIDTH; j++) {
					int grey = b[i * FINGERPRINT_IMAGE_WIDTH + j] & 0xff;
					// The grey value is copied into red, green and blue with an opaque alpha, so
					// 0xA0 gives 0xFFA0A0A0. The RGB_565 bitmap then keeps fewer bits per channel
					// than this.
					int color = alpha | (grey << 16) | (grey << 8) | grey;
					bmp.setPixel(j, i, color);
				}
			}
			return bmp;
		} else {
			return null;
		}
	}

	private void generateCharacter(int bufferID) throws IOException {
		if (bufferID != 0x01 && bufferID != 0x02) {
			throw new IllegalArgumentException("BufferID is illegal");
		}
		// Little-endian 32-bit encoding, the same layout as every other payload here: buffer 2
		// becomes {0x02, 0x00, 0x00, 0x00}.
		byte[] bufferIDBytes = {
				(byte) (bufferID & 0xff),
				(byte) ((bufferID >> 8) & 0xff),
				(byte) ((bufferID >> 16) & 0xff),
				(byte) ((bufferID >> 24) & 0xff) };
		byte [] message = mSocketService.fillCommand(GENERATE_CHARACTER, bufferIDBytes.length,
				bufferIDBytes);
		SocketResult result = mSocketService.transaction(message, true);
		if (result.retCode != 0) {
			throw new IOException("Generate character fail! (error code="
					+ result.retCode + ")");
		}
	}

	/**
	 * Unlike the other buffer helpers, this one does not check the buffer ID, and it returns the
	 * raw result so that callers can read both the code and the data.
	 */
	private SocketResult uploadCharacter(int bufferID) throws IOException {
		byte[] bufferIDBytes = {
				(byte) (bufferID & 0xff),
				(byte) ((bufferID >> 8) & 0xff),
				(byte) ((bufferID >> 16) & 0xff),
				(byte) ((bufferID >> 24) & 0xff) };
		byte [] message = mSocketService.fillCommand(UPLOAD_CHARACTER, bufferIDBytes.length, bufferIDBytes);
		return mSocketService.transaction(message, true);
	}

	private int downloadCharacter(byte[] characterBytes,
			int bufferID) throws IOException {
		if (bufferID != 0x01 && bufferID != 0x02) {
			throw new IllegalArgumentException("BufferID is illegal");
		}
		if (characterBytes.length > FINGERPRINT_TEMPLET_LENGTH) {
			throw new IllegalArgumentException(
					"The character is illegal, it should not exceed "
							+ FINGERPRINT_TEMPLET_LENGTH + " bytes");
		}
		int characterSize = characterBytes.length;

		// Payload layout: 4 bytes of buffer ID, 4 bytes of length, then the data, all
		// little-endian. A 256-byte character in buffer 1 gives a 264-byte payload that starts
		// with 01 00 00 00 00 01 00 00.
		byte[] buffer = new byte[4 + 4 + characterSize];
		buffer[0] = (byte) (bufferID & 0xff);
		buffer[1] = (byte) ((bufferID >> 8) & 0xff);
		buffer[2] = (byte) ((bufferID >> 16) & 0xff);
		buffer[3] = (byte) ((bufferID >> 24) & 0xff);

		buffer[4] = (byte) (characterSize & 0xff);
		buffer[5] = (byte) ((characterSize >> 8) & 0xff);
		buffer[6] = (byte) ((characterSize >> 16) & 0xff);
		buffer[7] = (byte) ((characterSize >> 24) & 0xff);

		System.arraycopy(characterBytes, 0, buffer, 8, characterSize);
		byte [] message = mSocketService.fillCommand(DOWNLOAD_CHARACTER, buffer.length, buffer);
		SocketResult result = mSocketService.transaction(message, true);
		return result.retCode;
	}

	/**
	 * No-argument overload that sends a bare command. The public generateTemplet and the
	 * two-character storeTemplet call it only after both buffers have been loaded.
	 */
	private int generateTemplet() throws IOException {
		SocketResult result = mSocketService
				.execute(GENERATE_TEMPLET, true);
		return result.retCode;
	}

	private int storeTemplet(int bufferID, int templetID) throws IOException {
		if (bufferID != 0x01 && bufferID != 0x02) {
			throw new IllegalArgumentException("BufferID is illegal");
		}
		// Payload is buffer ID then library slot, each as 4 bytes little-endian. The public
		// storeTemplet overloads check the slot range first.
		byte[] buffer = new byte[8];
		buffer[0] = (byte) (bufferID & 0xff);
		buffer[1] = (byte) ((bufferID >> 8) & 0xff);
		buffer[2] = (byte) ((bufferID >> 16) & 0xff);
		buffer[3] = (byte) ((bufferID >> 24) & 0xff);
		buffer[4] = (byte) (templetID & 0xff);
		buffer[5] = (byte) ((templetID >> 8) & 0xff);
		buffer[6] = (byte) ((templetID >> 16) & 0xff);
		buffer[7] = (byte) ((templetID >> 24) & 0xff);
		byte [] message = mSocketService.fillCommand(STORE_TEMPLET, buffer.length, buffer);
		SocketResult result = mSocketService.transaction(message, true);
		return result.retCode;
	}

	private int fetchTemplet(int bufferID, int templetID) throws IOException {
		if (bufferID != 0x01 && bufferID != 0x02) {
			throw new IllegalArgumentException("BufferID is illegal");
		}
		// Same 8-byte layout as storeTemplet, but here the device moves the template from the
		// library slot into the buffer.
		byte[] buffer = new byte[8];
		buffer[0] = (byte) (bufferID & 0xff);
		buffer[1] = (byte) ((bufferID >> 8) & 0xff);
		buffer[2] = (byte) ((bufferID >> 16) & 0xff);
		buffer[3] = (byte) ((bufferID >> 24) & 0xff);
		buffer[4] = (byte) (templetID & 0xff);
		buffer[5] = (byte) ((templetID >> 8) & 0xff);
		buffer[6] = (byte) ((templetID >> 16) & 0xff);
		buffer[7] = (byte) ((templetID >> 24) & 0xff);
		byte [] message = mSocketService.fillCommand(FETCH_TEMPLET, buffer.length, buffer);
		SocketResult result = mSocketService.transaction(message, true);
		return result.retCode;
	}

	private int match() throws IOException {
		SocketResult result = mSocketService.execute(MATCH, true);
		int retCode = result.retCode;
		if (retCode == 0) {
			byte[] score = result.getData();
			// On success the first four data bytes are read as a little-endian score; otherwise
			// the device's code is returned unchanged through the same int.
			retCode = ((score[0] & 0xff) + ((score[1] & 0xff) << 8)
					+ ((score[2] & 0xff) << 16) + ((score[3] & 0xff) << 24));
		}
		return retCode;
	}

	private int search(int bufferID, int startID, int searchNumber)
			throws IOException {
		if (bufferID != 0x01 && bufferID != 0x02) {
			throw new IllegalArgumentException("BufferID is illegal");
		}
		// The window must lie inside the library: with startID 990, a count of 10 passes and 11 is
		// rejected. A count of zero is accepted.
		if (searchNumber < 0 || startID < 0
				|| startID + searchNumber > FINGERPRINT_LIBRARY_CAPACITY) {
			throw new IllegalArgumentException(
					"Please check whethe the start id or search number id out of range");
		}
		byte[] buffer = new byte[12];
		buffer[0] = (byte) (bufferID & 0xff);
		buffer[1] = (byte) ((bufferID >> 8) & 0xff);
		buffer[2] = (byte) ((bufferID >> 16) & 0xff);
		buffer[3] = (byte) ((bufferID >> 24) & 0xff);
		buffer[4] = (byte) (startID & 0xff);
		buffer[5] = (byte) ((startID >> 8) & 0xff);
		buffer[6] = (byte) ((startID >> 16) & 0xff);
		buffer[7] = (byte) ((startID >> 24) & 0xff);
		buffer[8] = (byte) (searchNumber & 0xff);
		buffer[9] = (byte) ((searchNumber >> 8) & 0xff);
		buffer[10] = (byte) ((searchNumber >> 16) & 0xff);
		buffer[11] = (byte) ((searchNumber >> 24) & 0xff);

		byte [] message = mSocketService.fillCommand(SEARCH, buffer.length, buffer);
		SocketResult result = mSocketService.transaction(message, true);
		int retCode = result.retCode;
		if (retCode == 0) {
			byte[] id = result.getData();
			// On success the matching library ID comes from the first four data bytes,
			// little-endian.
			retCode = ((id[0] & 0xff) + ((id[1] & 0xff) << 8)
					+ ((id[2] & 0xff) << 16) + ((id[3] & 0xff) << 24));
		}
		return retCode;
	}

	private SocketResult readSystemParameter() throws IOException {
		return mSocketService.execute(READ_PARAMETER, true);
	}

	public int readTempletNumber() throws IOException {
		SocketResult result = mSocketService.execute(GET_TEMPLET_NUM, true);
		int retCode = result.retCode;
		if (retCode == 0) {
			byte[] num = result.getData();
			// On success the first four data bytes hold the count, little-endian. Otherwise the
			// nonzero code is returned in its place.
			retCode = ((num[0] & 0xff) + ((num[1] & 0xff) << 8)
					+ ((num[2] & 0xff) << 16) + ((num[3] & 0xff) << 24));
		}
		return retCode;
	}

	public void open() throws IOException {
		// The device's return code is discarded, so only an exception from the socket layer
		// signals a failure here.
		mSocketService.execute(OPEN_DEVICE, true);
	}

	public void close() throws IOException {
		mSocketService.execute(CLOSE_DEVICE, true);
	}

	public int getState() throws IOException {
		SocketResult result = mSocketService.execute(GET_DEVICE_STATE, true);
		return result.retCode;
	}

	public int detectFinger(int timeoutMs) throws IOException {
		if (timeoutMs < 0) {
			throw new IllegalArgumentException(
					"timeoutMs must not be negative");
		}
		// Zero is accepted as a timeout. The value is sent as 4 bytes little-endian.
		byte[] timeoutMsBytes = {
				(byte) (timeoutMs & 0xff),
				(byte) ((timeoutMs >> 8) & 0xff),
				(byte) ((timeoutMs >> 16) & 0xff),
				(byte) ((timeoutMs >> 24) & 0xff) };
		byte [] message = mSocketService.fillCommand(DETECT_FINGERPRINT, timeoutMsBytes.length, timeoutMsBytes);
		SocketResult result = mSocketService.transaction(message, true);
		return result.retCode;
	}

	public int setSecurityLevel(int securityLevel) throws IOException {
		if (securityLevel > 5 || securityLevel < 1) {
			throw new IllegalArgumentException(
					"Security level should range from 1 to 5");
		}
		byte[] securityLevelBytes = {
				(byte) (securityLevel & 0xff),
				(byte) ((securityLevel >> 8) & 0xff),
				(byte) ((securityLevel >> 16) & 0xff),
				(byte) ((securityLevel >> 24) & 0xff) };
		byte [] message = mSocketService.fillCommand(SET_SECURE_LEVEL, securityLevelBytes.length, securityLevelBytes);
		SocketResult result = mSocketService.transaction(message, true);
		return result.retCode;
	}

	public int getSecurityLevel() throws IOException {
		SocketResult result = readSystemParameter();
		int retCode = result.retCode;
		if (retCode == 0) {
			byte[] sysParam = result.getData();
			// Unlike the other reads, this takes two bytes big-endian from offsets 6 and 7 of the
			// parameter block: bytes 00 03 give level 3.
			retCode = ((sysParam[7] & 0xff) + ((sysParam[6] & 0xff) << 8));
			return retCode;
		} else {
			return retCode;
		}
	}

	public byte[][] getImageBytes() throws IOException {
		byte[] imageSrcBytes = getRawImageBytes();
		// Splits the flat 73728-byte image row by row into 288 rows of 256 columns, indexed
		// [row][column].
		byte[][] imageDestBytes = new byte[FINGERPRINT_IMAGE_HEIGHT][FINGERPRINT_IMAGE_WIDTH];
		for (int i = 0; i < FINGERPRINT_IMAGE_HEIGHT; i++) {
			for (int j = 0; j < FINGERPRINT_IMAGE_WIDTH; j++) {
				imageDestBytes[i][j] = imageSrcBytes[i
						* FINGERPRINT_IMAGE_WIDTH + j];
			}
		}
		return imageDestBytes;
	}

	public Bitmap getImage() throws IOException {
		byte[] imageSrcBytes = getRawImageBytes();
		return bytes2Bitmap(imageSrcBytes);
	}

	public byte[] getCharacter() throws IOException {
		byte[] character = null;
		// The character is always built from the current capture into buffer 1, and a failure
		// throws before the upload is tried.
		generateCharacter(0x01);
		delayMs(DELAY_TIME_MS);

		SocketResult result = uploadCharacter(0x01);
		int retCode = result.retCode;
		byte[] temp = result.getData();
		// Keeps only the first 256 bytes of the upload. A shorter reply or a nonzero code throws
		// with the device's code.
		if ((retCode == 0)
				&& (temp.length >= FINGERPRINT_CHARACTER_LENGTH)) {
			character = new byte[FINGERPRINT_CHARACTER_LENGTH];
			System.arraycopy(temp, 0, character, 0, FINGERPRINT_CHARACTER_LENGTH);
			return character;
		} else {
			throw new IOException("Upload character fail! (error code="
					+ result.retCode + ")");
		}
	}

	public int generateTemplet(byte[] character1, byte[] character2,
			byte[] templet) throws IOException {
		// The check comes first so that no command is sent when the output array is too small. The
		// copy below writes every returned byte into it.
		if (templet.length < FINGERPRINT_TEMPLET_LENGTH) {
			throw new java.lang.ArrayIndexOutOfBoundsException(
					"Parameter 3 templet not be smaller than "
							+ FINGERPRINT_TEMPLET_LENGTH + " bytes.");
		}
		// Order matters: both characters must be in buffers 1 and 2 before the combine step, and
		// the combined result is read back from buffer 1.
		int retCode = downloadCharacter(character1, 0x01);
		if (retCode == 0) {
			delayMs(DELAY_TIME_MS);
			retCode = downloadCharacter(character2, 0x02);
			if (retCode == 0) {
				delayMs(DELAY_TIME_MS);
				retCode = generateTemplet();
				if (retCode == 0) {
					delayMs(DELAY_TIME_MS);
					SocketResult result = uploadCharacter(0x01);
					retCode = result.retCode;
					byte[] temp = result.getData();
					System.arraycopy(temp, 0, templet, 0, temp.length);
				}
			}
		}
		return retCode;
	}

	public int storeTemplet(byte[] templet, int saveID) throws IOException {
		if (templet.length > FINGERPRINT_TEMPLET_LENGTH) {
			throw new java.lang.ArrayIndexOutOfBoundsException(
					"Templet should not exceed "
							+ FINGERPRINT_TEMPLET_LENGTH + " bytes");
		}
		// Valid slots are 0 to 999. The template goes into buffer 1 and is then written to the
		// slot.
		if (saveID < 0 || saveID > FINGERPRINT_LIBRARY_CAPACITY - 1) {
			throw new IllegalArgumentException("store id is out of range");
		}
		int buffer = 0x01;
		int retCode = downloadCharacter(templet, buffer);
		if (retCode == 0) {
			delayMs(DELAY_TIME_MS);
			retCode = storeTemplet(buffer, saveID);
		}
		return retCode;
	}

	public int storeTemplet(byte[] character1, byte[] character2, int saveID)
			throws IOException {
		// Each character is limited to 256 bytes here, although downloadCharacter itself allows up
		// to 512.
		if (character1.length > FINGERPRINT_CHARACTER_LENGTH
				|| character2.length > FINGERPRINT_CHARACTER_LENGTH) {
			throw new java.lang.ArrayIndexOutOfBoundsException(
					"Each character should not exceed "
							+ FINGERPRINT_CHARACTER_LENGTH + " bytes");
		}
		if (saveID < 0 || saveID > FINGERPRINT_LIBRARY_CAPACITY - 1) {
			throw new IllegalArgumentException("store id is out of range");
		}
		int retCode = downloadCharacter(character1, 0x01);
		if (retCode == 0) {
			delayMs(DELAY_TIME_MS);
			retCode = downloadCharacter(character2, 0x02);
			if (retCode == 0) {
				delayMs(DELAY_TIME_MS);
				retCode = generateTemplet();
				if (retCode == 0) {
					delayMs(DELAY_TIME_MS);
					retCode = storeTemplet(0x01, saveID);
				}
			}
		}
		return retCode;
	}

	/**
	 * Loads the slot into buffer 1, then uploads it. The whole reply is copied into templet, so
	 * the array must be large enough for it.
	 */
	public int fetchTemplet(int templetID, byte[] templet) throws IOException {
		if (templetID < 0 || templetID > FINGERPRINT_LIBRARY_CAPACITY - 1) {
			throw new IllegalArgumentException("store id is out of range");
		}
		int buffer = 0x01;
		int retCode = fetchTemplet(buffer, templetID);
		if (retCode == 0) {
			delayMs(DELAY_TIME_MS);
			SocketResult result = uploadCharacter(buffer);
			retCode = result.retCode;
			byte[] temp = result.getData();
			System.arraycopy(temp, 0, templet, 0, temp.length);
		}
		return retCode;
	}

	public int deleteTemplet(int startID, int deleteNumber) throws IOException {
		// Same window rule as search: the range must end at or before slot 1000. A count of zero
		// passes the check.
		if (deleteNumber < 0 || startID < 0
				|| startID + deleteNumber > FINGERPRINT_LIBRARY_CAPACITY) {
			throw new IllegalArgumentException("Delete ID is out of range");
		}
		byte[] buffer = new byte[8];
		buffer[0] = (byte) (startID & 0xff);
		buffer[1] = (byte) ((startID >> 8) & 0xff);
		buffer[2] = (byte) ((startID >> 16) & 0xff);
		buffer[3] = (byte) ((startID >> 24) & 0xff);
		buffer[4] = (byte) (deleteNumber & 0xff);
		buffer[5] = (byte) ((deleteNumber >> 8) & 0xff);
		buffer[6] = (byte) ((deleteNumber >> 16) & 0xff);
		buffer[7] = (byte) ((deleteNumber >> 24) & 0xff);
		byte [] message = mSocketService.fillCommand(DELETE_TEMPLET, buffer.length, buffer);
		SocketResult result = mSocketService.transaction(message, true);
		return result.retCode;
	}

	public int clearLibrary() throws IOException {
		SocketResult result = mSocketService.execute(EMPTY_LIBRARY, true);
		return result.retCode;
	}
	
	/**
	 * Returns either a nonzero code from a download step or the result of match(), which is the
	 * score on success.
	 */
	public int match(byte[] character1, byte[] character2) throws IOException {
		int retCode = downloadCharacter(character1, 0x01);
		if (retCode == 0) {
			delayMs(DELAY_TIME_MS);
			retCode = downloadCharacter(character2, 0x02);
			if (retCode == 0) {
				delayMs(DELAY_TIME_MS);
				retCode = match();
			}
		}
		return retCode;
	}

	/**
	 * The template is loaded into buffer 1 and searched across startID to startID + searchNumber -
	 * 1. The range is checked only after the download.
	 */
	public int search(byte[] templet, int startID, int searchNumber)
			throws IOException {
		int retCode = downloadCharacter(templet, 0x01);
		if (retCode == 0) {
			delayMs(DELAY_TIME_MS);
			retCode = search(0x01, startID, searchNumber);
		}
		return retCode;
	}
}
