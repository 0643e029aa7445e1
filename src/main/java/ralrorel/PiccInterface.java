package ralrorel;

/**
 * 	This class provides an interface for operating and controlling card reader.
 */
public interface PiccInterface {

	/**
	 * Notifies that a card has been detected.
	 * 
	 * @param result
	 * 	the data of the result ,could be :
     * @See {@link #PiccReader.USER_CANCEL}
     * @See {@link #PiccReader.TIMEOUT_ERROR}
	 * 
	 * @param contactlessCard
	 * 	represents the detected card.
	 */
	void getContactlessCard(int result, ContactlessCard contactlessCard);
}
