package ralrorel;

import java.nio.ByteBuffer;

/**
 * 	A command APDU as it goes to the card.
 */
public class CommandApdu {
	private final byte[] apdu;

	public CommandApdu(byte[] apdu) {
		this.apdu = apdu;
	}

	/**
	 * Takes the remaining bytes of the buffer, which advances its position.
	 */
	public CommandApdu(ByteBuffer apdu) {
		this.apdu = new byte[apdu.remaining()];
		apdu.get(this.apdu);
	}

	public byte[] getTransmitBytes() {
		return apdu;
	}
}
