/*
 * Packs an ISO 8583 message and compares its bytes with a packet built by hand, then unpacks it
 * and reads the fields back. Before each test the field layout is declared with setFieldPro,
 * followed by init8583 and then the TPDU, an empty header and message type 0200.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ralrorel.PinpadTest.hex;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Proc8583Test {
	private final Proc8583 proc = Proc8583.getInstance();

	@Before
	public void defineFields() {
		ShadowProc8583.reset();
		// Type 0 marks a fixed-length field; LLVAR and LLLVAR fields carry a length prefix.
		proc.setFieldPro(2, Proc8583.LLVAR, 19, Proc8583.MODE_BCD);
		proc.setFieldPro(3, 0, 6, Proc8583.MODE_BCD);
		proc.setFieldPro(4, 0, 12, Proc8583.MODE_BCD);
		proc.setFieldPro(11, 0, 6, Proc8583.MODE_BCD);
		proc.setFieldPro(41, 0, 8, Proc8583.MODE_ASC);
		proc.setFieldPro(62, Proc8583.LLLVAR, 999, Proc8583.MODE_ASC);
		proc.setFieldPro(70, 0, 3, Proc8583.MODE_BCD);
		proc.init8583();
		proc.setTPDU(hex("6000010000"));
		proc.setPackhead(new byte[0]);
		proc.setMessagetype(hex("0200"));
	}

	private void set(int field, String data) {
		assertEquals(0, proc.setfieldData(field, data.getBytes(), data.length()));
	}

	private String field(int field) {
		byte[] data = new byte[600];
		int length = proc.getFieldData(field, data);
		return new String(data, 0, length);
	}

	@Test
	public void packsAndUnpacksAMessage() {
		set(2, "6222021234567890123");
		set(3, "000000");
		set(4, "1250");
		set(11, "123");
		set(41, "TERM01");
		set(62, "hello");
		byte[] packed = new byte[Proc8583.MAX_PACKET_LEN];
		int length = proc.pack8583(packed);
		// The bitmap 7020000000800004 has bits 2, 3, 4, 11, 41 and 62 set. Field 2 carries BCD
		// length 19, then its 19 digits padded on the right with 0 to fill 10 bytes. Fixed BCD
		// fields are padded on the left with zeros. Field 41 is padded with spaces to 8 bytes, and
		// field 62's length 005 is written in ASCII.
		assertArrayEquals(hex("6000010000" + "0200" + "7020000000800004" + "19" + "62220212345678901230" + "000000"
				+ "000000001250" + "000123" + "5445524D30312020" + "303035" + "68656C6C6F"), Arrays.copyOf(packed, length));

		proc.init8583();
		proc.setTPDU(new byte[5]);
		proc.setMessagetype(new byte[2]);
		assertEquals(0, proc.unpack8583(packed, length));
		assertEquals("6222021234567890123", field(2));
		assertEquals("000000", field(3));
		assertEquals("000000001250", field(4));
		assertEquals("000123", field(11));
		// Unpacked fields come back with their padding still on.
		assertEquals("TERM01  ", field(41));
		assertEquals("hello", field(62));
		// A field whose bit is not in the bitmap gives -1.
		assertEquals(-1, proc.getFieldData(39, new byte[8]));
	}

	@Test
	public void usesASecondaryBitmapAndRefusesBadFields() {
		set(3, "310000");
		set(70, "301");
		byte[] packed = new byte[64];
		int length = proc.pack8583(packed);
		// Field 70 needs the secondary bitmap, which sets bit 1 (A0 is bits 1 and 3). The byte 04
		// in the secondary bitmap is bit 70, and "301" packs to 0301.
		assertArrayEquals(hex("6000010000" + "0200" + "A0000000000000000400000000000000" + "310000" + "0301"),
				Arrays.copyOf(packed, length));
		assertEquals(0, proc.unpack8583(packed, length));
		assertEquals("301", field(70));

		// Nine bytes do not fit the fixed 8-byte field 41.
		assertEquals(-1, proc.setfieldData(41, "TERMINAL9".getBytes(), 9));
		// This bitmap sets only bit 4, and field 4 holds no data in this test; packing is expected
		// to fail.
		proc.setBitmap(hex("1000000000000000"));
		assertEquals(-1, proc.pack8583(packed));
		proc.init8583();
		proc.setTPDU(hex("6000010000"));
		set(62, "x".repeat(999));
		// TPDU, message type and bitmap take 15 bytes, and field 62 takes 1002 more, which
		// overflows the 64-byte buffer.
		assertEquals(-1, proc.pack8583(new byte[64]));
		set(41, "TERM0001");
		set(11, "123");
		// The buffer is larger than MAX_PACKET_LEN, so the packet's own size limit is expected to
		// refuse these 1028 bytes.
		assertEquals(-1, proc.pack8583(new byte[Proc8583.MAX_PACKET_LEN + 100]));
		// A packet one byte short must not unpack.
		assertEquals(-1, proc.unpack8583(Arrays.copyOf(packed, length - 1), length - 1));
	}
}
