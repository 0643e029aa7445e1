/*
 * Checked exception that carries an optional message, built through Exception's constructors.
 */
package ralrorel;

public class IccException extends Exception {

	private static final long serialVersionUID = 6750766528987420123L;
	
	public IccException () {
		super();
	}
	
	public IccException (String exceptionMessage) {
		super(exceptionMessage);
	}

}
