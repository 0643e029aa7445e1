package ralrorel;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for a smart card itself, shared by ShadowIccReader and ShadowPiccReader: it answers
 * APDUs on its own memory and holds the 64 blocks of 16 bytes of a Mifare Classic 1K card.
 */
public class StandInCard {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The ATR of a contact card, the UID of a contactless one. */
	final byte[] id;
	final byte[][] blocks = new byte[64][16];
	private final byte[] memory = new byte[1024];

	StandInCard(byte[] id) {
		this.id = id.clone();
		// Each sector's trailer: key A, access bits, key B; new keys are FF x 6.
		for (int sector = 0; sector < 16; sector++) {
			byte[] trailer = blocks[sector * 4 + 3];
			Arrays.fill(trailer, (byte) 0xFF);
			trailer[7] = 0x07;
			trailer[8] = (byte) 0x80;
			trailer[9] = 0x69;
		}
	}

	/** The response to a command APDU: its data, then SW1 SW2. */
	byte[] answer(byte[] apdu) {
		if (apdu.length < 4) {
			return reply(new byte[0], 0x6700);
		}
		int offset = ((apdu[2] & 0xff) << 8) | (apdu[3] & 0xff);
		int p3 = apdu.length > 4 ? apdu[4] & 0xff : 0;
		switch (apdu[1]) {
		case (byte) 0xA4:
			return reply(new byte[0], 0x9000);
		case (byte) 0x84:
			byte[] challenge = new byte[p3];
			RANDOM.nextBytes(challenge);
			return reply(challenge, 0x9000);
		case (byte) 0xB0:
			if (offset + p3 > memory.length) {
				return reply(new byte[0], 0x6B00);
			}
			return reply(Arrays.copyOfRange(memory, offset, offset + p3), 0x9000);
		case (byte) 0xD6:
			if (apdu.length < 5 + p3) {
				return reply(new byte[0], 0x6700);
			}
			if (offset + p3 > memory.length) {
				return reply(new byte[0], 0x6B00);
			}
			System.arraycopy(apdu, 5, memory, offset, p3);
			return reply(new byte[0], 0x9000);
		default:
			return reply(new byte[0], 0x6D00);
		}
	}

	/**
	 * Writes the answer the way both drivers give it: data length (2 bytes, big-endian), data,
	 * SW1 SW2.
	 */
	void answer(byte[] apdu, byte[] response) {
		byte[] reply = answer(apdu);
		int length = reply.length - 2;
		response[0] = (byte) (length >> 8);
		response[1] = (byte) length;
		System.arraycopy(reply, 0, response, 2, reply.length);
	}

	private static byte[] reply(byte[] data, int sw) {
		byte[] reply = Arrays.copyOf(data, data.length + 2);
		reply[data.length] = (byte) (sw >> 8);
		reply[data.length + 1] = (byte) sw;
		return reply;
	}
}
