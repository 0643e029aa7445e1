/*
 * Drives the beeper, the secure chip's clock and identity, and the random source through their
 * shadows, which are reset before each test. Each test checks what a shadow recorded or returned.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemMiscServiceTest {
	private final SystemMiscService service = SystemMiscService.getInstance();

	@Before
	public void newDevice() {
		ShadowSystemMiscService.reset();
	}

	@Test
	public void beeps() throws Exception {
		service.beep();
		service.beef((byte) 6, 250);
		assertEquals(2, ShadowSystemMiscService.beeps().size());
		// beep() is expected to record type 3 with 100, and beef passes its two values through;
		// type 7 is refused.
		assertArrayEquals(new int[] { 3, 100 }, ShadowSystemMiscService.beeps().get(0));
		assertArrayEquals(new int[] { 6, 250 }, ShadowSystemMiscService.beeps().get(1));
		assertThrows(IllegalArgumentException.class, () -> service.beef((byte) 7, 10));
	}

	@Test
	public void keepsTheSecureChipClock() throws Exception {
		// The date is six BCD bytes: year, month, day, hour, minute and second.
		byte[] date = { 0x26, 0x02, 0x28, 0x23, 0x59, 0x00 };
		service.setSecureChipDate(date);
		byte[] read = service.getSecureChipDate();
		// The chip clock keeps running, so only the first five bytes must match, and the BCD
		// seconds must read below 5.
		assertArrayEquals(Arrays.copyOf(date, 5), Arrays.copyOf(read, 5));
		assertTrue(read[5] < 0x05);

		// Month 0x13 is out of range, day 0x30 does not exist in month 0x02, and 0x1A is not BCD,
		// which is expected to report a time error. The messages must match these spellings
		// exactly.
		assertEquals("Month formate error", assertThrows(IllegalArgumentException.class,
				() -> service.setSecureChipDate(new byte[] { 0x26, 0x13, 0x01, 0x00, 0x00, 0x00 })).getMessage());
		assertEquals("Day formate error", assertThrows(IllegalArgumentException.class,
				() -> service.setSecureChipDate(new byte[] { 0x26, 0x02, 0x30, 0x00, 0x00, 0x00 })).getMessage());
		assertEquals("Time formate error", assertThrows(IllegalArgumentException.class,
				() -> service.setSecureChipDate(new byte[] { 0x26, 0x1A, 0x01, 0x00, 0x00, 0x00 })).getMessage());
		// A date of fewer than six bytes is refused.
		assertThrows(IllegalArgumentException.class, () -> service.setSecureChipDate(new byte[5]));
	}

	@Test
	public void readsTheSecureChipIdentity() throws Exception {
		ShadowSystemMiscService.setSecureChip("SC2026000123".getBytes(), "V1.02".getBytes());
		assertArrayEquals("SC2026000123".getBytes(), service.getSecureChipSN());
		assertArrayEquals("V1.02".getBytes(), service.getSecureChipVersion());
	}

	@Test
	public void givesRandomBytes() {
		BasicSecurity security = BasicSecurity.getInstance();
		byte[] first = new byte[16];
		byte[] second = new byte[16];
		assertEquals(0, security.getRand(16, first));
		assertEquals(0, security.getRand(16, second));
		// Two 16-byte draws are expected to differ. Asking for 17 bytes into a 16-byte array gives
		// -1.
		assertFalse(Arrays.equals(first, second));
		assertEquals(-1, security.getRand(17, second));
	}
}
