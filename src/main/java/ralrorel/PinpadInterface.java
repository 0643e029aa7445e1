/*
 * Callback through which Pinpad.getPINCount reports a PIN length and error code.
 */
package ralrorel;

public interface PinpadInterface {
	public void getPinCount(int pinLength,int error);
}
