package ralrorel;

/**
 * 	A card found in the field of the contactless card reader.
 */
public class ContactlessCard {
	private int state;
	private byte type;
	private byte[] serialNo = new byte[0];

	public ContactlessCard() {
	}

	public ContactlessCard(int state, byte type, byte[] serialNo) {
		this.state = state;
		this.type = type;
		this.serialNo = serialNo;
	}

	/**
	 * 3 when found, 4 once halted, 0 once removed.
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 'A' or 'B'.
	 */
	public byte getType() {
		return type;
	}

	/**
	 * The UID, which m1Authority takes.
	 */
	public byte[] getSerialNo() {
		return serialNo;
	}
}
