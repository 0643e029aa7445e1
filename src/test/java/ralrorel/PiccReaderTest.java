/*
 * Tests the contactless card reader against a shadow that holds a tapped card, reset before each
 * test. A search delivers the card through a callback, and the tests exchange APDUs with it, halt,
 * reset and remove it, authenticate and use Mifare data and value blocks, and end searches on
 * timeout, stop or a closed reader.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PiccReaderTest {
	private static final byte[] UID = { 0x04, 0x1A, 0x2B, 0x3C };
	/**
	 * Six 0xFF bytes, the key authentication accepts in these tests.
	 */
	private static final byte[] NEW_KEY = { -1, -1, -1, -1, -1, -1 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };

	private final PiccReader reader = PiccReader.getInstance();
	/**
	 * Starts at 1 so that a 0 shows the callback really ran.
	 */
	private int result = 1;
	private ContactlessCard found;

	/**
	 * Opens the reader, taps a card of the given type and searches for it; the callback stores the
	 * found card.
	 */
	private ContactlessCard tapAndFind(char type) throws Exception {
		reader.open();
		ShadowPiccReader.tap(type, UID);
		assertEquals(0, reader.search((byte) type, 1000, (r, c) -> { result = r; found = c; }));
		return found;
	}

	@Before
	public void newDevice() {
		ShadowPiccReader.reset();
	}

	@Test
	public void findsATappedCard() throws Exception {
		ContactlessCard card = tapAndFind('B');
		assertEquals(0, result);
		assertEquals('B', card.getType());
		assertArrayEquals(UID, card.getSerialNo());
		assertEquals(3, card.getState());
		reader.close();
	}

	@Test
	public void talksToTheCard() throws Exception {
		ContactlessCard card = tapAndFind('A');
		// transmit takes no card argument and talks to the card found last.
		assertArrayEquals(OK, reader.transmit(new CommandApdu(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00 })).getBytes());
		byte[] response = new byte[8];
		assertEquals(2, reader.transmit(new byte[] { 0x00, (byte) 0xD6, 0x00, 0x00, 0x02, 0x12, 0x34 }, response));
		ByteBuffer answer = ByteBuffer.allocate(8);
		// Reading back the two bytes just written gives them plus 90 00, four bytes.
		assertEquals(4, reader.transmit(ByteBuffer.wrap(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00, 0x02 }), answer));
		assertArrayEquals(new byte[] { 0x12, 0x34, (byte) 0x90, 0x00 }, Arrays.copyOf(answer.array(), 4));

		// Halting sets state 4; reset makes the card answer again; after removal the state is 0
		// and transmit fails with "Card lost".
		reader.halt(card);
		assertEquals(4, card.getState());
		reader.reset(card);
		assertArrayEquals(OK, reader.transmit(new CommandApdu(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00 })).getBytes());
		reader.waitForRemove(card);
		assertEquals(0, card.getState());
		assertEquals("Card lost", assertThrows(PiccException.class, () -> reader.transmit(new CommandApdu(new byte[4]))).getMessage());
	}

	@Test
	public void readsAndWritesMifareBlocks() throws Exception {
		ContactlessCard card = tapAndFind('A');
		byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		byte[] block = new byte[16];
		// Block 4 can't be read before authentication; key type 'C' is a format error, and 'B'
		// with NEW_KEY succeeds.
		assertEquals(PiccReader.PICC_AuthErr, reader.m1ReadBlock((char) 4, block));
		assertEquals(PiccReader.PICC_AuthErr, reader.m1Authority('A', (char) 4, new byte[6], card.getSerialNo()));
		assertEquals(PiccReader.PICC_KeyFormatErr, reader.m1Authority('C', (char) 4, NEW_KEY, card.getSerialNo()));
		assertEquals(0, reader.m1Authority('B', (char) 4, NEW_KEY, card.getSerialNo()));
		assertEquals(0, reader.m1WriteBlock((char) 4, data));
		assertEquals(0, reader.m1ReadBlock((char) 4, block));
		assertArrayEquals(data, block);
		// Authenticating block 4 does not open block 8.
		assertEquals(PiccReader.PICC_AuthErr, reader.m1ReadBlock((char) 8, block));
		// Block 4 holds plain data, not the value layout, so the increment fails.
		assertEquals(PiccReader.PICC_OperateErr, reader.m1Operate('+', (char) 4, new byte[] { 1, 0, 0, 0 }, (char) 5));
	}

	@Test
	public void operatesOnValueBlocks() throws Exception {
		ContactlessCard card = tapAndFind('A');
		// Value block: the value 100 as four little-endian bytes, its bitwise complement (~100 is
		// -101), the value again, then the pattern 5, -6, 5, -6 with 5 and its complement.
		// Authenticating block 5 is enough to write the result to block 6.
		byte[] value100 = { 100, 0, 0, 0, -101, -1, -1, -1, 100, 0, 0, 0, 5, -6, 5, -6 };
		assertEquals(0, reader.m1Authority('A', (char) 5, NEW_KEY, card.getSerialNo()));
		assertEquals(0, reader.m1WriteBlock((char) 5, value100));
		assertEquals(0, reader.m1Operate('+', (char) 5, new byte[] { 20, 0, 0, 0 }, (char) 6));
		byte[] block = new byte[16];
		reader.m1ReadBlock((char) 6, block);
		// 100 plus 20 stored in block 6 as 120, with complement -121 and the same trailing
		// pattern.
		assertArrayEquals(new byte[] { 120, 0, 0, 0, -121, -1, -1, -1, 120, 0, 0, 0, 5, -6, 5, -6 }, block);
		assertEquals(0, reader.m1Operate('-', (char) 6, new byte[] { 121, 0, 0, 0 }, (char) 6));
		byte[] value = new byte[4];
		assertEquals(0, reader.m1Operate('=', (char) 6, value, (char) 6));
		// 120 minus 121 gives -1, all four bytes 0xFF; '=' reads the value out into the array.
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, value);
	}

	@Test
	public void searchEndsOnTimeoutStopOrClosedReader() throws Exception {
		// Before open, search returns PICC_NotOpen without calling back, so found stays null.
		assertEquals(PiccReader.PICC_NotOpen, reader.search((byte) 'A', 100, (r, c) -> { result = r; found = c; }));
		assertNull(found);

		reader.open();
		ShadowPiccReader.tap('B', UID);
		// A type B card does not answer a type A search; on timeout the callback gets a card with
		// an empty serial number.
		assertEquals(PiccReader.TIMEOUT_ERROR, reader.search((byte) 'A', 100, (r, c) -> { result = r; found = c; }));
		assertEquals(PiccReader.TIMEOUT_ERROR, result);
		assertEquals(0, found.getSerialNo().length);

		Thread stopper = MagcardReaderTest.stopLater(reader::searchStop);
		// searchStop from the helper thread cancels, both as the return value and in the callback.
		assertEquals(PiccReader.USER_CANCEL, reader.search((byte) 'A', 10000, (r, c) -> { result = r; found = c; }));
		assertEquals(PiccReader.USER_CANCEL, result);
		stopper.join();
	}
}
