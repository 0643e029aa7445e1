/*
 * Tests the contact card reader against a shadow that holds inserted cards by slot, reset before
 * each test. The reader powers a card and returns it with its ATR, exchanges APDUs with it in
 * three forms, powers it down, and fails with an IccException naming the cause when a card is
 * missing or not powered.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IccReaderTest {
	private static final byte[] ATR = { 0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x11, 0x01, 0x01, 0x03 };
	private static final byte[] PSAM_ATR = { 0x3B, 0x6C, 0x00, 0x02 };

	private final IccReader reader = IccReader.getInstance();

	@Before
	public void newDevice() {
		ShadowIccReader.reset();
	}

	@Test
	public void talksToAContactCard() throws Exception {
		// check is false until a card is inserted in that slot.
		assertFalse(reader.check(IccReader.ICCARD_SLOT));
		ShadowIccReader.insert(IccReader.ICCARD_SLOT, ATR);
		assertTrue(reader.check(IccReader.ICCARD_SLOT));
		ContactCard card = reader.enableCard(IccReader.ICCARD_SLOT, IccReader.CARD_VCC_5V, true);
		assertArrayEquals(ATR, card.getAtr());
		assertEquals(2, card.getState());
		reader.setAutoResponse(card, true);

		byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 };
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 },
				reader.transmit(card, new CommandApdu(select)).getBytes());

		byte[] update = { 0x00, (byte) 0xD6, 0x00, 0x10, 0x03, 0x11, 0x22, 0x33 };
		byte[] response = new byte[16];
		// The byte-array form returns the response length, 2 for a bare 90 00, and writes the
		// response into the given buffer.
		assertEquals(2, reader.transmit(card, update, response));
		ByteBuffer answer = ByteBuffer.allocate(16);
		// Reading three bytes at offset 0x10 returns the bytes written just before plus 90 00,
		// five in all; the ByteBuffer form takes the command's remaining bytes.
		assertEquals(5, reader.transmit(card, ByteBuffer.wrap(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x10, 0x03 }), answer));
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, (byte) 0x90, 0x00 }, Arrays.copyOf(answer.array(), 5));

		byte[] challenge = reader.transmit(card, new CommandApdu(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 })).getBytes();
		// Eight challenge bytes plus the two status bytes.
		assertEquals(10, challenge.length);

		reader.disableCard(card);
		assertEquals(3, card.getState());
	}

	@Test
	public void powersAPsamCardInNonEmvMode() throws Exception {
		ShadowIccReader.insert(IccReader.ICCARD_SLOT, ATR);
		// The PSAM slot is powered by itself, at 3 V and outside EMV mode, while the other slot
		// also holds a card.
		ShadowIccReader.insert(IccReader.PSAMCARD_SLOT2, PSAM_ATR);
		ContactCard psam = reader.enableCard(IccReader.PSAMCARD_SLOT2, IccReader.CARD_VCC_3V, false);
		assertArrayEquals(PSAM_ATR, psam.getAtr());
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 },
				reader.transmit(psam, new CommandApdu(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00 })).getBytes());
		// Powering down by slot number also makes the card object unusable.
		reader.disableCard(IccReader.PSAMCARD_SLOT2);
		assertEquals("The card is not reset", assertThrows(IccException.class, () -> reader.transmit(psam, new CommandApdu(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00 }))).getMessage());
	}

	@Test
	public void reportsMissingAndUnpoweredCards() throws Exception {
		assertEquals("No card in the slot", assertThrows(IccException.class, () -> reader.enableCard(IccReader.ICCARD_SLOT, IccReader.CARD_VCC_5V, true)).getMessage());

		ShadowIccReader.insert(IccReader.ICCARD_SLOT, ATR);
		// Built directly and never enabled, this card is refused by transmit.
		ContactCard unpowered = new ContactCard(IccReader.ICCARD_SLOT, IccReader.CARD_VCC_5V, true, ATR);
		assertEquals("The card is not reset", assertThrows(IccException.class, () -> reader.transmit(unpowered, new CommandApdu(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00 }))).getMessage());

		ContactCard card = reader.enableCard(IccReader.ICCARD_SLOT, IccReader.CARD_VCC_5V, true);
		ShadowIccReader.remove(IccReader.ICCARD_SLOT);
		// Once the card is pulled, powering down fails and the card's state drops to 0.
		assertEquals("No card in the slot", assertThrows(IccException.class, () -> reader.disableCard(card)).getMessage());
		assertEquals(0, card.getState());
	}
}
