package ralrorel;

import android.os.SystemClock;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the contactless card reader and its driver, libpospicc.so: a Robolectric shadow of
 * PiccReader. tap() plays the cardholder, putting a StandInCard of type 'A' or 'B' in the field.
 */
@Implements(PiccReader.class)
public class ShadowPiccReader {
	private static boolean open;
	private static char searchedType;
	private static volatile StandInCard card;
	private static char cardType;
	private static boolean halted;
	/** The sector authenticated by m1Authority, or -1. */
	private static int sector = -1;

	public static void tap(char type, byte[] uid) {
		cardType = type;
		halted = false;
		sector = -1;
		card = new StandInCard(uid);
	}

	@Resetter
	public static void reset() {
		open = false;
		searchedType = 0;
		card = null;
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int _picc_open() {
		open = true;
		return 0;
	}

	@Implementation
	protected int _picc_close() {
		open = false;
		return 0;
	}

	@Implementation
	protected int _picc_start_search(char type) {
		if (!open) {
			return PiccReader.PICC_NotOpen;
		}
		searchedType = type;
		return 0;
	}

	@Implementation
	protected int _picc_stop_search() {
		searchedType = 0;
		return 0;
	}

	/**
	 * A poll takes a millisecond, on the wall clock and on Robolectric's own clock, which the SDK's
	 * System.currentTimeMillis reads and which stands still unless moved.
	 */
	@Implementation
	protected int _picc_detected() throws InterruptedException {
		Thread.sleep(1);
		SystemClock.sleep(1);
		return card != null && cardType == searchedType ? 1 : 0;
	}

	@Implementation
	protected int _picc_read_info(byte[] info) {
		if (card == null) {
			return PiccReader.PICC_NoCard;
		}
		info[0] = (byte) cardType;
		info[1] = (byte) card.id.length;
		System.arraycopy(card.id, 0, info, 2, card.id.length);
		return 0;
	}

	/** The card in the field and awake, else its code. */
	private static int check() {
		if (card == null) {
			return PiccReader.PICC_NoCard;
		}
		return halted ? PiccReader.PICC_CardStateErr : 0;
	}

	@Implementation
	protected int _picc_command(byte[] command, byte[] response) {
		int ret = check();
		if (ret == 0) {
			card.answer(command, response);
		}
		return ret;
	}

	/** The holder takes the card away. */
	@Implementation
	protected int _picc_remove() {
		card = null;
		return 0;
	}

	@Implementation
	protected int _picc_halt() {
		int ret = check();
		halted = ret == 0;
		return ret;
	}

	@Implementation
	protected int _picc_reset() {
		if (card == null) {
			return PiccReader.PICC_NoCard;
		}
		halted = false;
		sector = -1;
		return 0;
	}

	@Implementation
	protected int _picc_m1_authority(char type, char blkNo, byte[] password, byte[] serialNo) {
		int ret = check();
		if (ret != 0) {
			return ret;
		}
		int keyOffset;
		if (type == 'A' || type == 'a') {
			keyOffset = 0;
		} else if (type == 'B' || type == 'b') {
			keyOffset = 10;
		} else {
			return PiccReader.PICC_KeyFormatErr;
		}
		if (blkNo >= card.blocks.length) {
			return PiccReader.PICC_ParameterErr;
		}
		byte[] key = Arrays.copyOfRange(card.blocks[blkNo / 4 * 4 + 3], keyOffset, keyOffset + 6);
		sector = -1;
		if (!Arrays.equals(serialNo, card.id) || !Arrays.equals(Arrays.copyOf(password, 6), key)) {
			return PiccReader.PICC_AuthErr;
		}
		sector = blkNo / 4;
		return 0;
	}

	/** The block's sector authenticated, else its code. */
	private static int authorized(char blkNo) {
		int ret = check();
		if (ret == 0 && blkNo / 4 != sector) {
			ret = PiccReader.PICC_AuthErr;
		}
		return ret;
	}

	@Implementation
	protected int _picc_m1_read_block(char blkNo, byte[] blkValue) {
		int ret = authorized(blkNo);
		if (ret == 0) {
			System.arraycopy(card.blocks[blkNo], 0, blkValue, 0, 16);
		}
		return ret;
	}

	@Implementation
	protected int _picc_m1_write_block(char blkNo, byte[] blkValue) {
		int ret = authorized(blkNo);
		if (ret == 0) {
			System.arraycopy(blkValue, 0, card.blocks[blkNo], 0, 16);
		}
		return ret;
	}

	/**
	 * Value blocks: the value, its inverse, the value (4 bytes little-endian each), then the
	 * address, its inverse, the address, its inverse.
	 */
	@Implementation
	protected int _picc_m1_operate(char type, char blkNo, byte[] value, char updateBlkNo) {
		int ret = authorized(blkNo);
		if (ret == 0) {
			ret = authorized(updateBlkNo);
		}
		if (ret != 0) {
			return ret;
		}
		byte[] block = card.blocks[blkNo];
		int stored = intAt(block, 0);
		if (stored != ~intAt(block, 4) || stored != intAt(block, 8) || block[12] != ~block[13]
				|| block[12] != block[14] || block[12] != ~block[15]) {
			return PiccReader.PICC_OperateErr;
		}
		int result;
		if (type == '+') {
			result = stored + intAt(value, 0);
		} else if (type == '-') {
			result = stored - intAt(value, 0);
		} else if (type == '=') {
			result = stored;
			putInt(value, 0, stored);
		} else {
			return PiccReader.PICC_ParameterErr;
		}
		byte[] update = card.blocks[updateBlkNo];
		putInt(update, 0, result);
		putInt(update, 4, ~result);
		putInt(update, 8, result);
		System.arraycopy(block, 12, update, 12, 4);
		return 0;
	}

	private static int intAt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8
				| (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
	}

	private static void putInt(byte[] bytes, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
