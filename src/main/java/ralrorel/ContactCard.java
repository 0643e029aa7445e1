package ralrorel;

/**
 * 	A contact card powered in a slot of the contact card reader.
 */
public class ContactCard {
	private final byte slot;
	private final byte[] atr;
	private int state = 0;

	public ContactCard(byte slot, byte vccMode, boolean emvMode, byte[] atr) {
		this.slot = slot;
		this.atr = atr;
	}

	public byte getSlot() {
		return slot;
	}

	/**
	 * 2 once enabled, 3 once disabled, 0 when the card is gone.
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public byte[] getAtr() {
		return atr;
	}
}
