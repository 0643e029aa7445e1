package ralrorel;

import java.io.IOException;

/**
 * 	This class provides an interface for operating and controlling card reader.
 * 	<p>
 * 	Define track information function
 * 	<p>
 * 	Define readCard method and relevant function
 */
public final class MagcardReader {
	private static final String TAG = "MagcardReader";
	private static final boolean LOCAL_DEBUG = false;

	/* track one maximum byte length. */
	private static final int MAX_TRACK_1_LENGTH = 76;
	/* track two minimum byte length. */
	private static final int MIN_TRACK_2_LENGTH = 21;
	/* track two maximum byte length. */
	private static final int MAX_TRACK_2_LENGTH = 37;
	/* track three maximum byte length. */
	private static final int MAX_TRACK_3_LENGTH = 104;

	/*Magnetic card user cancel. */
	public static final int USER_CANCEL = -1004;
	/*Magnetic card time out error. */
	public static final int TIMEOUT_ERROR = -1005;

	static {
		System.load("/system/lib/libposmcr.so");
	}
	/*
	 * this inner class handles instances of this class
	 */
	private volatile boolean isCancel = false;
	private static class MagcardReaderHolder {
		private static MagcardReader magcardReader = new MagcardReader();
	}

	/**
	 * Returns the one instance of this class.
	 */
	public static MagcardReader getInstance() {
		return MagcardReaderHolder.magcardReader;
	}

	/**
	 * These is private construction method for this class
	 */
	private MagcardReader() {
	};

	/**
	 * Open Magnetic card reader
	 * @throws IOException
	 */
	public void open() throws IOException {
		IOExceptionProcess.assertIOException(_mcr_open());
	}

	/**
	 * Close Magnetic card reader
	 * @throws IOException
	 */
	public void close() throws IOException {
		IOExceptionProcess.assertIOException(_mcr_close());
	}

	/**
	 * Reset Magnetic card reader
	 * @throws IOException
	 */
	public void reset() throws IOException {
		IOExceptionProcess.assertIOException(_mcr_reset());
	}

	/**
	 * Check if there is a card when the Magnetic card reader is free.
	 * @return true: have card. false: have no card.
	 */
	public boolean check() {
		// Only a native result of exactly 1 counts as a card being present. Error codes read as no
		// card.
		if (_mcr_check() == 1)
			return true;
		else
			return false;
	}

	/**
	 * Read a magnetic card.The card reader is occupied when read card. Only
	 * after finishing read card, can other function related to the card reader
	 * be processed.before readCard, <link>check</link>shall be processed first.
	 * @return return the magneticCard's Information.
	 * @throws IOException
	 */
	public MagneticCard read() throws IOException {
		int nRet = -1;
		String cardData[] = { "", "", "" };
		// In this buffer each track is stored as a leading byte, a length byte, then that many
		// data bytes.
		byte[] mcrTrackAll = new byte[450];

		nRet = _mcr_read(mcrTrackAll);
		IOExceptionProcess.assertIOException(nRet);

		// Every rejection below replaces the native result with 12, but tracks already parsed stay
		// in cardData.
		if (nRet <= 0) {
			nRet = 12;
		} else {
			// Bit 1 of the native result must be set, or no track is parsed.
			if ((nRet & 2) == 0) {
				nRet = 12;
			} else {
				int offset = 0;
				/* extract track one infomation. */
				int track1Length = mcrTrackAll[offset + 1] & 0xff;
				if (track1Length > MAX_TRACK_1_LENGTH) {
					nRet = 12;
				} else {
					// Each track buffer is larger than that track's maximum length, so the unused
					// bytes stay zero and byteToString stops there.
					byte[] track1 = new byte[80];
					System.arraycopy(mcrTrackAll, offset + 2, track1, 0,track1Length);
					cardData[0] = byteToString(track1, 80);
					// Example: a 40-byte track one moves offset to 42, so track two's length is
					// read from byte 43.
					offset = offset + 2 + track1Length;

					/* extract track two information. */
					int track2Length = mcrTrackAll[offset + 1] & 0xff;
					// A track two outside 21 to 37 bytes fails the whole read, and track three is
					// never parsed.
					if (track2Length < MIN_TRACK_2_LENGTH
							|| track2Length > MAX_TRACK_2_LENGTH) {
						nRet = 12;
					} else {
						byte[] track2 = new byte[41];
						System.arraycopy(mcrTrackAll, offset + 2, track2, 0,track2Length);
						cardData[1] = byteToString(track2, 41);
						offset = offset + 2 + track2Length;

						/* extract track three information. */
						int track3Length = mcrTrackAll[offset + 1] & 0xff;
						if (track3Length > MAX_TRACK_3_LENGTH) {
							nRet = 12;
						} else {
							byte[] track3 = new byte[108];
							System.arraycopy(mcrTrackAll, offset + 2, track3,
									0, track3Length);
							cardData[2] = byteToString(track3, 108);
						}
					}
				}
			}
		}
		return new MagneticCard(cardData, nRet);
	}
	/**
	 * Check the magnetic card and Read the magnetic card and callback with the result.
	 * @param timeoutMS The indicated timeout time, stop regardless of whether found the magnetic card
	 * @param magcardInterface
	 *            call back the magnetic card's information
	 * @throws IOException
	 */
	public void checkAndCallback(int timeoutMS, MagcardInterface magcardInterface)
			throws IOException {
		int result = -1;
		String cardData[] = { "", "", "" };
		int nRet = -1;
		MagneticCard magneticCard = new MagneticCard(cardData, nRet);
		// Each pass checks timeout, then cancel, then a card, polling with no pause. A timeoutMS
		// of zero or less times out before any card check.
		long start = System.currentTimeMillis();
		long end = 0;
		// The flag is cleared on entry, so calling stopCheck before this method has no effect.
		isCancel = false;

		while (true) {
			end = System.currentTimeMillis();
			if (end - start >= timeoutMS) {
				result = TIMEOUT_ERROR;
				break;
			}
			if (isCancel) {
				result = USER_CANCEL;
				break;
			}
			if (check()) {
				result = 0;
				magneticCard = read();
				break;
			}
		}
		// On timeout or cancel, the callback gets the placeholder card with empty tracks and -1.
		// If read throws, no callback is made.
		magcardInterface.getMagneticCard(result, magneticCard);
	}

	/**
	 * Stop the card checking behavior launched in checkAndCallback operation
	 * immediately.<br>
	 * If this method works correctly, the frontend component will receive a
	 * callback stub when the magnetic card check operation is stopped, Exact
	 * error Code is: "-1004"
	 */
	public void stopCheck() {
		isCancel = true;
	}

	private String byteToString(byte[] arg, int length) {
		StringBuffer buf = new StringBuffer();
		// Stops at the first zero byte. Each byte is cast directly to char, so bytes above 0x7F
		// become chars from U+FF80 upward.
		for (int i = 0; i < length; i++) {
			if (arg[i] == 0)
				break;
			buf.append((char) arg[i]);
		}
		return buf.toString();
	}
	private native int _mcr_open();
	private native int _mcr_close();
	private native int _mcr_reset();
	private native int _mcr_check();
	private native int _mcr_read(byte[] mcrTrackAll);
}
