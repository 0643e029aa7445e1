package ralrorel;

/**
 * 	A response APDU from the card: the data, then SW1 and SW2.
 */
public class ResponseApdu {
	private final byte[] apdu;

	public ResponseApdu(byte[] apdu) {
		this.apdu = apdu;
	}

	public byte[] getBytes() {
		return apdu;
	}
}
