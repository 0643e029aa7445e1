package ralrorel;

/**
 * 	This class provides an interface for operating and controlling card reader.
 */
public interface MagcardInterface {
	
	/**
	 * Called once when a magneticCard or other events need to be processed.
	 * 
	 * @param result
	 * 	the data of the result ,could be :
     * @See {@link #MagcardReader.USER_CANCEL}
     * @See {@link #MagcardReader.TIMEOUT_ERROR}
	 * @param magneticCard
	 *            return the magneticCard's Information.
	 */
	public void getMagneticCard(int result, MagneticCard magneticCard);
}
