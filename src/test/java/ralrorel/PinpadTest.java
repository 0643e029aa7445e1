/*
 * Checks the PIN pad against results recomputed with javax.crypto. Before each test,
 * ShadowPinpad.reset() clears the shared pad state and two keys are loaded: a master key in clear
 * and a working key sent encrypted under it. Each test then compares the pad's encryption, MAC and
 * PIN blocks with what the JCE gives, and ShadowPinpad.enter() supplies the digits for the next
 * PIN call.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinpadTest {
	private static final byte[] MASTER_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] WORKING_KEY = hex("1122334455667788");
	private static final byte[] PAN = "4000001234567899".getBytes();

	private final Pinpad pinpad = Pinpad.getInstance();

	/**
	 * Each pair of hex digits becomes one byte, so "FE" gives 254, which the cast turns into -2;
	 * an odd trailing digit is dropped.
	 */
	static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
		String algorithm = key.length == 8 ? "DES" : "DESede";
		// A JCE DESede key must be 24 bytes, so a 16-byte key K1K2 becomes K1K2K1 by copying its
		// first 8 bytes to the end.
		if (key.length == 16) {
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		// ECB without padding needs data in multiples of 8 bytes; the 16-byte sale text and the
		// 8-byte MAC blocks meet that.
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, algorithm));
		return cipher.doFinal(data);
	}

	@Before
	public void loadKeys() throws Exception {
		ShadowPinpad.reset();
		assertEquals(0, pinpad.updateKey(0, 0, 1, MASTER_KEY, 16));
		// The later checks use WORKING_KEY in clear, so they pass only if the pad decrypts this
		// under the master key it holds; the tests then address that key as 2.
		byte[] sent = crypt(Cipher.ENCRYPT_MODE, MASTER_KEY, WORKING_KEY);
		assertEquals(0, pinpad.updateKey(1, 1, 2, sent, 8));
	}

	@Test
	public void encryptsAndMacsWithAWorkingKey() throws Exception {
		byte[] data = "card sale 12.50!".getBytes();
		byte[] out = new byte[16];
		assertEquals(16, pinpad.cryptData(0, 2, data, 16, out, 16));
		assertArrayEquals(crypt(Cipher.ENCRYPT_MODE, WORKING_KEY, data), out);
		byte[] back = new byte[16];
		assertEquals(16, pinpad.cryptData(1, 2, out, 16, back, 16));
		assertArrayEquals(data, back);

		byte[] mac = new byte[8];
		// Only the first 12 bytes are MACed. "card sal" is encrypted, then "e 12" padded with four
		// zero bytes is XORed with that result and encrypted again, which is what the lines below
		// recompute.
		assertEquals(8, pinpad.calculateMac(2, data, 12, 0, mac, 8));
		byte[] expected = crypt(Cipher.ENCRYPT_MODE, WORKING_KEY, Arrays.copyOf(data, 8));
		byte[] last = Arrays.copyOf(Arrays.copyOfRange(data, 8, 12), 8);
		for (int i = 0; i < 8; i++) {
			last[i] ^= expected[i];
		}
		assertArrayEquals(crypt(Cipher.ENCRYPT_MODE, WORKING_KEY, last), mac);
		data[3] ^= 1;
		byte[] changed = new byte[8];
		pinpad.calculateMac(2, data, 12, 0, changed, 8);
		assertFalse(Arrays.equals(mac, changed));
	}

	@Test
	public void takesAPinAsAPinBlock() throws Exception {
		List<Integer> counts = new ArrayList<>();
		// After each key press the callback gets the running count of digits, so four digits give
		// 1, 2, 3, 4.
		pinpad.registerCallback((length, error) -> counts.add(length));
		pinpad.setPinLength(4, 0);
		pinpad.setPinLength(6, 1);
		ShadowPinpad.enter("1234");
		byte[] block = new byte[8];
		assertEquals(8, pinpad.calculatePinblock(PAN, PAN.length, block, 2, 30000, 0, 0));
		// The block is ISO 9564 format 0. The PIN field 041234FFFFFFFFFF is XORed with 0000 plus
		// the 12 rightmost PAN digits before the check digit (0000000123456789), which gives
		// 041234FEDCBA9876.
		assertArrayEquals(hex("041234FEDCBA9876"), crypt(Cipher.DECRYPT_MODE, WORKING_KEY, block));
		assertEquals(Arrays.asList(1, 2, 3, 4), counts);

		// Format 0 has no random part, so the same PIN, PAN and key taken through start, status
		// and fetch must give the same block.
		assertEquals(0, pinpad.startPinblock(PAN, PAN.length, 2, 0));
		ShadowPinpad.enter("1234");
		assertEquals(0, pinpad.pinInputSatus(1));
		byte[] again = new byte[8];
		assertEquals(8, pinpad.getPinblock(again));
		assertArrayEquals(block, again);

		// With lengths 4 and 6 set, the test expects both three digits and seven digits to be
		// refused.
		ShadowPinpad.enter("123");
		assertEquals(-1, pinpad.calculatePinblock(PAN, PAN.length, block, 2, 30000, 0, 0));
		ShadowPinpad.enter("1234567");
		assertEquals(-1, pinpad.calculatePinblock(PAN, PAN.length, block, 2, 30000, 0, 0));
	}
}
