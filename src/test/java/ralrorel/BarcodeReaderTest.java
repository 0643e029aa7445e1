/*
 * Drives the barcode reader singleton against its Robolectric shadow, which holds a presented code
 * and records each settings command the reader sends. One test scans a code and then times out
 * once it is used up; the other checks the exact commands from the setup calls and the arguments
 * they refuse.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {
	private static final byte[] COMMON = "NLS0006010".getBytes();

	private final BarcodeReader reader = BarcodeReader.getInstance();

	@Before
	public void newDevice() {
		// The reader is a shared singleton, so the shadow is reset before each test to drop codes
		// and commands left by another.
		ShadowBarcodeReader.reset();
	}

	@Test
	public void scansABarcode() throws Exception {
		reader.open();
		assertEquals(1, reader.getState());
		ShadowBarcodeReader.present("6901234567892");
		BarcodeReader.BarcodeResult result = reader.scan();
		// A good scan reports the length of the code as its result: 13 for this 13-digit text.
		assertEquals(13, result.getResult());
		assertEquals("6901234567892", result.getText());
		assertArrayEquals("6901234567892".getBytes(), result.getRawBytes());

		// The first scan used up the presented code, so this one times out with empty text and no
		// raw bytes.
		result = reader.scan();
		assertEquals(BarcodeReader.TIMEOUT_ERROR, result.getResult());
		assertEquals("", result.getText());
		assertEquals(0, result.getRawBytes().length);
		reader.stop();
		reader.close();
		assertEquals(0, reader.getState());
	}

	@Test
	public void setsUpTheReader() throws Exception {
		reader.delay(25);
		assertEquals(25, ShadowBarcodeReader.delay());
		// Only the first length bytes go out: {1, 2, 3} with length 2 is recorded as {1, 2}.
		assertEquals(0, reader.set(new byte[] { 1, 2, 3 }, 2));
		reader.setIllumination(0);
		reader.setIllumination(1);
		assertEquals(0, reader.setAimingPattern(2));
		List<byte[]> sent = ShadowBarcodeReader.settings();
		// Six commands: one from set, COMMON plus one more from each setIllumination call, then
		// one 11-byte command from setAimingPattern whose byte 9 is 0x32, the ASCII digit of the
		// pattern 2.
		assertEquals(6, sent.size());
		assertArrayEquals(new byte[] { 1, 2 }, sent.get(0));
		assertArrayEquals(COMMON, sent.get(1));
		assertArrayEquals("NLS0200020".getBytes(), sent.get(2));
		assertArrayEquals(COMMON, sent.get(3));
		assertArrayEquals("NLS0200000".getBytes(), sent.get(4));
		assertEquals(0x32, sent.get(5)[9]);
		assertEquals(11, sent.get(5).length);

		BarcodeReader.barcode_settype(BarcodeReader.BARCODE_MD);
		// With the type set to BARCODE_MD, setIllumination sends nothing.
		reader.setIllumination(1);
		assertEquals(6, sent.size());

		assertThrows(IllegalArgumentException.class, () -> reader.delay(100));
		assertThrows(IllegalArgumentException.class, () -> reader.setAimingPattern(4));
	}
}
