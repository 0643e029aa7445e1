package ralrorel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the ISO 8583 packer, libpos8583.so: a Robolectric shadow of Proc8583 that packs and
 * unpacks for real, since no served package mixes ASCII and BCD fields in one message. Fields 2 to
 * 128 are LLVAR, LLLVAR or fixed, ASCII or BCD; BCD data is given and read as ASCII digits.
 */
@Implements(Proc8583.class)
public class ShadowProc8583 {
	private static final int[] format = new int[129];
	private static final int[] maxLength = new int[129];
	private static final int[] type = new int[129];
	private static final byte[][] data = new byte[129][];
	private static final boolean[] bits = new boolean[129];
	private static byte[] tpdu;
	private static byte[] head;
	private static byte[] messageType;

	static {
		reset();
	}

	@Resetter
	public static void reset() {
		Arrays.fill(maxLength, 0);
		clear();
	}

	private static void clear() {
		Arrays.fill(data, null);
		Arrays.fill(bits, false);
		tpdu = head = messageType = new byte[0];
	}

	/**
	 * Robolectric runs this empty body in place of Proc8583's own static initializer, so nothing
	 * that initializer does happens under this shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int _set_fieldpro(int fieldNo, int dataFormat, int maxDataLen, int dataType) {
		if (fieldNo < 2 || fieldNo > 128 || maxDataLen < 1) {
			return -1;
		}
		format[fieldNo] = dataFormat;
		maxLength[fieldNo] = maxDataLen;
		type[fieldNo] = dataType;
		return 0;
	}

	@Implementation
	protected int _init8583() {
		clear();
		return 0;
	}

	@Implementation
	protected int _set_bitmap(byte[] bitmap) {
		for (int field = 1; field <= 128; field++) {
			int index = (field - 1) / 8;
			bits[field] = index < bitmap.length && (bitmap[index] & (0x80 >> ((field - 1) % 8))) != 0;
		}
		return 0;
	}

	@Implementation
	protected int _set_messagetype(byte[] messageType) {
		ShadowProc8583.messageType = messageType.clone();
		return 0;
	}

	@Implementation
	protected int _set_packhead(byte[] headInfo) {
		head = headInfo.clone();
		return 0;
	}

	@Implementation
	protected int _set_tpdu(byte[] tpduData) {
		tpdu = tpduData.clone();
		return 0;
	}

	@Implementation
	protected int _set_fielddata(int fieldNO, byte[] fieldData, int dataLen) {
		if (fieldNO < 2 || fieldNO > 128 || dataLen < 0 || dataLen > maxLength[fieldNO]) {
			return -1;
		}
		data[fieldNO] = Arrays.copyOf(fieldData, dataLen);
		bits[fieldNO] = true;
		return 0;
	}

	private static boolean variable(int field) {
		return format[field] == Proc8583.LLVAR || format[field] == Proc8583.LLLVAR;
	}

	private static boolean bcd(int field) {
		return type[field] == Proc8583.MODE_BCD;
	}

	/** The number of length digits before a variable field. */
	private static int lengthDigits(int field) {
		return format[field] == Proc8583.LLVAR ? 2 : 3;
	}

	/** Two digits a byte, a leading 0 for an odd count. */
	static byte[] packDigits(String digits) {
		if (digits.length() % 2 != 0) {
			digits = "0" + digits;
		}
		byte[] packed = new byte[digits.length() / 2];
		for (int i = 0; i < packed.length; i++) {
			packed[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return packed;
	}

	static String unpackDigits(byte[] bytes, int offset, int count) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < count; i++) {
			digits.append(String.format("%02X", bytes[offset + i]));
		}
		return digits.toString();
	}

	/** Gives the fields set in the order of their numbers, or null for a set bit without data. */
	private static byte[] packFields(byte[] bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int field = 2; field <= 128; field++) {
			if (!bits[field]) {
				continue;
			}
			if (data[field] == null || maxLength[field] == 0) {
				return null;
			}
			bitmap[(field - 1) / 8] |= 0x80 >> ((field - 1) % 8);
			String text = new String(data[field], StandardCharsets.ISO_8859_1);
			if (variable(field)) {
				String length = String.format("%0" + lengthDigits(field) + "d", data[field].length);
				out.writeBytes(bcd(field) ? packDigits(length) : length.getBytes(StandardCharsets.US_ASCII));
				out.writeBytes(bcd(field) ? packDigits(text.length() % 2 == 0 ? text : text + "0") : data[field]);
			} else if (bcd(field)) {
				out.writeBytes(packDigits("0".repeat(maxLength[field] - text.length()) + text));
			} else {
				out.writeBytes((text + " ".repeat(maxLength[field] - text.length())).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return out.toByteArray();
	}

	/**
	 * TPDU, head, message type, bitmap (16 bytes, with bit 1, when a field above 64 is set), then
	 * the fields.
	 */
	@Implementation
	protected int _pack8583(byte[] outPacked8583data) {
		bits[1] = false;
		for (int field = 65; field <= 128; field++) {
			bits[1] |= bits[field];
		}
		byte[] bitmap = new byte[bits[1] ? 16 : 8];
		byte[] fields;
		try {
			fields = packFields(bitmap);
		} catch (NumberFormatException e) {
			fields = null;
		}
		if (fields == null) {
			return -1;
		}
		if (bits[1]) {
			bitmap[0] |= 0x80;
		}
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.writeBytes(tpdu);
		message.writeBytes(head);
		message.writeBytes(messageType);
		message.writeBytes(bitmap);
		message.writeBytes(fields);
		if (message.size() > Proc8583.MAX_PACKET_LEN || message.size() > outPacked8583data.length) {
			return -1;
		}
		System.arraycopy(message.toByteArray(), 0, outPacked8583data, 0, message.size());
		return message.size();
	}

	@Implementation
	protected int _unpack8583(byte[] unPacked8583, int nDatalen) {
		byte[] message = Arrays.copyOf(unPacked8583, nDatalen);
		int offset = tpdu.length + head.length;
		messageType = Arrays.copyOfRange(message, offset, offset + messageType.length);
		offset += messageType.length;
		Arrays.fill(data, null);
		try {
			_set_bitmap(Arrays.copyOfRange(message, offset, offset + 8));
			int bitmapLength = bits[1] ? 16 : 8;
			_set_bitmap(Arrays.copyOfRange(message, offset, offset + bitmapLength));
			offset += bitmapLength;
			for (int field = 2; field <= 128; field++) {
				if (!bits[field]) {
					continue;
				}
				if (maxLength[field] == 0) {
					return -1;
				}
				int length = maxLength[field];
				if (variable(field)) {
					int digits = lengthDigits(field);
					String count = bcd(field) ? unpackDigits(message, offset, (digits + 1) / 2)
							: new String(message, offset, digits, StandardCharsets.US_ASCII);
					offset += bcd(field) ? (digits + 1) / 2 : digits;
					length = Integer.parseInt(count);
				}
				if (length > maxLength[field]) {
					return -1;
				}
				int bytes = bcd(field) ? (length + 1) / 2 : length;
				if (offset + bytes > nDatalen) {
					return -1;
				}
				if (!bcd(field)) {
					data[field] = Arrays.copyOfRange(message, offset, offset + bytes);
				} else {
					String digits = unpackDigits(message, offset, bytes);
					digits = variable(field) ? digits.substring(0, length) : digits.substring(digits.length() - length);
					data[field] = digits.getBytes(StandardCharsets.US_ASCII);
				}
				offset += bytes;
			}
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			return -1;
		}
		return 0;
	}

	@Implementation
	protected int _get_fielddata(int fieldNO, byte[] fieldData) {
		if (fieldNO < 2 || fieldNO > 128 || data[fieldNO] == null) {
			return -1;
		}
		System.arraycopy(data[fieldNO], 0, fieldData, 0, data[fieldNO].length);
		return data[fieldNO].length;
	}
}
