package ralrorel;

/**
 * 	Exception raised by the contactless card reader.
 */
public class PiccException extends Exception{

	private static final long serialVersionUID = -6821898509194148096L;

	/**
	 * Build a new exception with null message.
	 */
	public PiccException() {
		super();
	}

	/**
	 * Carries the text PiccReader picks for a failing driver code.
	 */
	public PiccException(String exceptionMessage) {
		super(exceptionMessage);
	}
}
