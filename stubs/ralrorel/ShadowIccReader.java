package ralrorel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the contact card reader and its driver, libposicc.so: a Robolectric shadow of
 * IccReader with slots 0 to 4. insert() and remove() play the cardholder; bit 7 of a slot
 * number means non-EMV mode.
 */
@Implements(IccReader.class)
public class ShadowIccReader {
	private static final int SC_SLOTERR = -2101;
	private static final int SC_CARDOUT = -2106;
	private static final int SC_NORESET = -2107;

	private static final StandInCard[] cards = new StandInCard[5];
	private static final boolean[] powered = new boolean[5];

	public static void insert(int slot, byte[] atr) {
		cards[slot] = new StandInCard(atr);
		powered[slot] = false;
	}

	public static void remove(int slot) {
		cards[slot] = null;
		powered[slot] = false;
	}

	@Resetter
	public static void reset() {
		for (int slot = 0; slot < cards.length; slot++) {
			remove(slot);
		}
	}

	/**
	 * Robolectric runs this empty body in place of IccReader's own static initializer, so nothing
	 * that initializer does happens under this shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	/** The slot without its mode bit, SC_SLOTERR or SC_CARDOUT. */
	private static int slot(byte slot) {
		int index = slot & 0x7f;
		if (index >= cards.length) {
			return SC_SLOTERR;
		}
		return cards[index] == null ? SC_CARDOUT : index;
	}

	@Implementation
	protected int _icc_check(byte slot) {
		int index = slot(slot);
		return index < 0 ? index : 0;
	}

	@Implementation
	protected int _icc_open(byte slot, byte vccmode, byte[] atr) {
		int index = slot(slot);
		if (index < 0) {
			return index;
		}
		powered[index] = true;
		byte[] id = cards[index].id;
		atr[0] = (byte) id.length;
		System.arraycopy(id, 0, atr, 1, id.length);
		return 0;
	}

	@Implementation
	protected int _icc_close(byte slot) {
		int index = slot(slot);
		if (index < 0) {
			return index;
		}
		powered[index] = false;
		return 0;
	}

	@Implementation
	protected int _icc_set_autoresponse(byte slot, byte autoresp) {
		int index = slot(slot);
		return index < 0 ? index : 0;
	}

	@Implementation
	protected int _icc_command(byte slot, byte[] apdu, byte[] response) {
		int index = slot(slot);
		if (index < 0) {
			return index;
		}
		if (!powered[index]) {
			return SC_NORESET;
		}
		cards[index].answer(apdu, response);
		return 0;
	}
}
