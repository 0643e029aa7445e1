package ralrorel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the PIN pad and its driver, libpospinpad.so: a Robolectric shadow of Pinpad with
 * DES and 3DES keys of 8, 16 or 24 bytes. enter() is what the cardholder types next.
 */
@Implements(Pinpad.class)
public class ShadowPinpad {
	private static final Map<Integer, byte[]> masterKeys = new HashMap<>();
	private static final Map<Integer, byte[]> workingKeys = new HashMap<>();
	private static String digits;
	private static int minLength;
	private static int maxLength;
	private static boolean registered;
	private static byte[] entryCardNumber;
	private static int entryKeyID;
	private static byte[] pinblock;

	static {
		reset();
	}

	public static void enter(String pin) {
		digits = pin;
	}

	@Resetter
	public static void reset() {
		masterKeys.clear();
		workingKeys.clear();
		digits = null;
		minLength = 4;
		maxLength = 12;
		registered = false;
		entryCardNumber = null;
		pinblock = null;
	}

	/**
	 * Robolectric runs this empty body in place of Pinpad's own static initializer, so nothing
	 * that initializer does happens under this shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	/** DES or 3DES in ECB; mode is Cipher.ENCRYPT_MODE or DECRYPT_MODE. */
	static byte[] crypt(int mode, byte[] key, byte[] data) {
		try {
			if (key.length == 16) {
				key = Arrays.copyOf(key, 24);
				System.arraycopy(key, 0, key, 16, 8);
			}
			String algorithm = key.length == 8 ? "DES" : "DESede";
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, algorithm));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first length bytes, zero-padded to a multiple of 8. */
	private static byte[] zeroPadded(byte[] data, int length) {
		return Arrays.copyOf(Arrays.copyOf(data, length), (length + 7) / 8 * 8);
	}

	@Implementation
	protected int _pinpad_updatekey(int keyType, int masterKeyID, int keyID, byte[] newKey, int newKeyLength) {
		if (newKeyLength != 8 && newKeyLength != 16 && newKeyLength != 24) {
			return -1;
		}
		byte[] key = Arrays.copyOf(newKey, newKeyLength);
		if (keyType == 0) {
			masterKeys.put(keyID, key);
			return 0;
		}
		byte[] masterKey = masterKeys.get(masterKeyID);
		if (masterKey == null) {
			return -1;
		}
		workingKeys.put(keyID, crypt(Cipher.DECRYPT_MODE, masterKey, key));
		return 0;
	}

	@Implementation
	protected int _pinpad_cryptdata(int nCryptType, int nKeyID, byte[] inData, int inDataLength,
			byte[] outDataBuffer, int outDataBufferLength) {
		byte[] key = workingKeys.get(nKeyID);
		byte[] data = zeroPadded(inData, inDataLength);
		if (key == null || nCryptType < 0 || nCryptType > 1 || data.length > outDataBufferLength) {
			return -1;
		}
		byte[] out = crypt(nCryptType == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, data);
		System.arraycopy(out, 0, outDataBuffer, 0, out.length);
		return out.length;
	}

	/** CBC-MAC with a zero IV over the zero-padded data. */
	@Implementation
	protected int _pinpad_calculatemac(int nKeyID, byte[] inData, int inDataLength, int nMACFlag,
			byte[] outMACBuffer, int outMACBufferLength) {
		byte[] key = workingKeys.get(nKeyID);
		if (key == null || outMACBufferLength < 8) {
			return -1;
		}
		byte[] data = zeroPadded(inData, inDataLength);
		byte[] mac = new byte[8];
		for (int offset = 0; offset < data.length; offset += 8) {
			for (int i = 0; i < 8; i++) {
				mac[i] ^= data[offset + i];
			}
			mac = crypt(Cipher.ENCRYPT_MODE, key, mac);
		}
		System.arraycopy(mac, 0, outMACBuffer, 0, 8);
		return 8;
	}

	@Implementation
	protected int _pinpad_setpinlength(int nLength, int nFlag) {
		if (nFlag == 0) {
			minLength = nLength;
		} else if (nFlag == 1) {
			maxLength = nLength;
		} else {
			return -1;
		}
		return 0;
	}

	@Implementation
	protected void _pinpad_registercallback() {
		registered = true;
	}

	/**
	 * Takes the digits typed, reporting each to Pinpad.getPINCount, and makes the ISO 9564 format 0
	 * block of the PIN and the PAN under the working key; null with no digits, a length out of
	 * range or no key.
	 */
	private static byte[] takePin(byte[] cardNumber, int cardNumberLength, int nKeyID) {
		String pin = digits;
		digits = null;
		byte[] key = workingKeys.get(nKeyID);
		if (pin == null || pin.length() < minLength || pin.length() > maxLength || key == null) {
			return null;
		}
		for (int count = 1; registered && count <= pin.length(); count++) {
			Pinpad.getInstance().getPINCount(count, 0);
		}
		String pinField = (String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
		String pan = new String(cardNumber, 0, cardNumberLength, StandardCharsets.US_ASCII);
		String account = "000000000000" + pan.substring(0, pan.length() - 1);
		long panField = Long.parseLong(account.substring(account.length() - 12), 16);
		byte[] block = ByteBuffer.allocate(8).putLong(Long.parseUnsignedLong(pinField, 16) ^ panField).array();
		return crypt(Cipher.ENCRYPT_MODE, key, block);
	}

	@Implementation
	protected int _pinpad_calculatepinblock(byte[] cardNumber, int cardNumberLength, byte[] pinblockBuff,
			int nKeyID, int nTimeout_MS, int nFlagSound, int nMode) {
		byte[] block = takePin(cardNumber, cardNumberLength, nKeyID);
		if (block == null) {
			return -1;
		}
		System.arraycopy(block, 0, pinblockBuff, 0, 8);
		return 8;
	}

	@Implementation
	protected int _pinpad_startpinblock(byte[] cardNumber, int cardNumberLength, int nKeyID, int nFlagSound) {
		entryCardNumber = Arrays.copyOf(cardNumber, cardNumberLength);
		entryKeyID = nKeyID;
		pinblock = null;
		return 0;
	}

	/** 1 is Enter, which makes the block; 0 cancels the entry. */
	@Implementation
	protected int _pinpad_pininputsatus(int nInputStatus) {
		if (entryCardNumber == null) {
			return -1;
		}
		if (nInputStatus == 1) {
			pinblock = takePin(entryCardNumber, entryCardNumber.length, entryKeyID);
		} else {
			digits = null;
		}
		entryCardNumber = null;
		return nInputStatus == 1 && pinblock == null ? -1 : 0;
	}

	@Implementation
	protected int _pinpad_getpinblock(byte[] pinblockBuff) {
		if (pinblock == null) {
			return -1;
		}
		System.arraycopy(pinblock, 0, pinblockBuff, 0, 8);
		return 8;
	}
}
