/*
 * Tests the fingerprint reader against a simulated module that FingerprintModule serves on a local
 * socket in a fresh temporary directory, reached through a system property the socket shadow
 * reads. Synthetic 256 by 288 greyscale images stand for fingers: the tests read the sensor and
 * its image, enrol templates into the library, match two captures and search the library by id
 * range.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintReaderTest {
	/** One finger, ridges across; pressed a second time a little differently; another finger. */
	private static final byte[] FINGER = image(0);
	/**
	 * Same ridges with each row shifted by up to nine levels, so it matches FINGER without being
	 * identical.
	 */
	private static final byte[] FINGER_AGAIN = image(3);
	private static final byte[] OTHER_FINGER = image(-1);

	private final FingerprintReader reader = FingerprintReader.getInstance();

	/**
	 * One byte per pixel, row by row. A shift of 0 or more gives x plus (y mod 4) times shift,
	 * capped at 255: x 10, y 2, shift 3 gives 16. A negative shift gives y*255/287 instead, 0 on
	 * the top row and 255 on the bottom.
	 */
	private static byte[] image(int shift) {
		byte[] image = new byte[256 * 288];
		for (int i = 0; i < image.length; i++) {
			int x = i % 256;
			int y = i / 256;
			image[i] = (byte) (shift < 0 ? y * 255 / 287 : Math.min(255, x + y % 4 * shift));
		}
		return image;
	}

	@Before
	public void newModule() throws IOException {
		// A new directory per test gives each test its own module; the property must be set before
		// the reader opens its socket.
		Path dir = Files.createTempDirectory("socket");
		FingerprintModule.start(dir);
		System.setProperty(ShadowLocalSocket.DIR_PROPERTY, dir.toString());
	}

	private byte[] character(byte[] finger) throws IOException {
		FingerprintModule.place(finger);
		return reader.getCharacter();
	}

	@Test
	public void readsTheSensorAndItsImage() throws Exception {
		reader.open();
		assertEquals(0, reader.getState());
		// With no finger placed the reader reports NO_FINGER; once placed, detection returns 0.
		assertEquals(FingerprintReader.NO_FINGER, reader.detectFinger(0));
		FingerprintModule.place(FINGER);
		assertEquals(0, reader.detectFinger(100));

		Bitmap image = reader.getImage();
		assertEquals(256, image.getWidth());
		assertEquals(288, image.getHeight());
		byte[][] rows = reader.getImageBytes();
		for (int y = 0; y < 288; y += 31) {
			for (int x = 0; x < 256; x += 17) {
				// Only the top four bits of each pixel survive, so 0x37 reads back as 0x30; the
				// byte rows match that exactly, while the bitmap's red channel may differ by up to
				// 8. The loops sample every 31st row and 17th column.
				int grey = FINGER[y * 256 + x] & 0xf0;
				assertTrue(Math.abs(grey - Color.red(image.getPixel(x, y))) <= 8);
				assertEquals(grey, rows[y][x] & 0xff);
			}
		}

		assertEquals(0, reader.setSecurityLevel(5));
		assertEquals(5, reader.getSecurityLevel());
		// Level 5 is taken; 0 and 6 are refused with an exception.
		assertThrows(IllegalArgumentException.class, () -> reader.setSecurityLevel(0));
		assertThrows(IllegalArgumentException.class, () -> reader.setSecurityLevel(6));
		reader.close();
	}

	@Test
	public void enrolsFingerprints() throws Exception {
		FingerprintModule.lift();
		// With the finger lifted, reading a character fails with IOException.
		assertThrows(IOException.class, () -> reader.getCharacter());
		byte[] first = character(FINGER);
		byte[] second = character(FINGER_AGAIN);
		byte[] templet = new byte[512];
		assertEquals(0, reader.generateTemplet(first, second, templet));
		assertEquals(0, reader.storeTemplet(templet, 7));
		// A template is stored either as generated from two characters or straight from the two
		// characters, each under its own id.
		assertEquals(0, reader.storeTemplet(first, second, 8));
		assertEquals(2, reader.readTempletNumber());
		byte[] fetched = new byte[512];
		assertEquals(0, reader.fetchTemplet(7, fetched));
		assertArrayEquals(templet, fetched);

		assertEquals(0, reader.deleteTemplet(7, 1));
		assertEquals(1, reader.readTempletNumber());
		assertEquals(FingerprintReader.READ_TEMPLET_FAIL, reader.fetchTemplet(7, fetched));
		assertEquals(0, reader.clearLibrary());
		assertEquals(0, reader.readTempletNumber());

		// Characters from two different fingers can't be combined, and id 1000 is refused.
		assertEquals(FingerprintReader.COMBINE_CHARACTER_ERROR, reader.storeTemplet(first, character(OTHER_FINGER), 9));
		assertThrows(IllegalArgumentException.class, () -> reader.storeTemplet(templet, 1000));
	}

	@Test
	public void verifiesAndIdentifiesAFinger() throws Exception {
		byte[] first = character(FINGER);
		byte[] second = character(FINGER_AGAIN);
		byte[] other = character(OTHER_FINGER);
		int score = reader.match(first, second);
		// Two captures of the same finger score from 74 up to, not including, 100.
		assertTrue("score " + score, score >= 74 && score < 100);
		assertEquals(FingerprintReader.NO_MATCHING_FINGERPRINT, reader.match(first, other));

		assertEquals(FingerprintReader.NO_FINGERPRINT_SEARCHED, reader.search(first, 0, 1000));
		assertEquals(0, reader.storeTemplet(other, other, 3));
		assertEquals(0, reader.storeTemplet(first, second, 42));
		assertEquals(42, reader.search(second, 0, 1000));
		// The first 256 bytes of a character are enough to find its template.
		assertEquals(3, reader.search(Arrays.copyOf(other, 256), 0, 10));
		// With 42 as the upper bound, id 42 is not searched, so the bound is exclusive.
		assertEquals(FingerprintReader.NO_FINGERPRINT_SEARCHED, reader.search(second, 0, 42));
	}
}
