/*
 * Translates the socket layer's negative status codes into IOExceptions with a readable message.
 * USER_CANCEL and any unlisted code return without throwing, so a caller carries on after them.
 */
package ralrorel;

import java.io.IOException;

final class IOExceptionProcess {
	
	static final int USER_CANCEL = -100;
	static final int SOCKET_COMMUNICATION_FAIL = -101;
	static final int SOCKET_FRAME_ERROR = -102;
	static final int HARDWARE_COMMUNICATION_ERROR = -103;
	static final int MEMORY_ERROR = -104;
	static final int DEVICE_NOT_FOUND = -105;
	static final int PARAMETER_INVALID = -106;
	
	/**
	 * Package-private entry point. The switch has no default case, so unknown codes, including
	 * success values, pass silently.
	 */
	static void assertIOException(int exceptionCode) throws IOException {
		switch(exceptionCode) {
		case USER_CANCEL:
			break;
		case SOCKET_COMMUNICATION_FAIL:
			throw new IOException("Communicate with server fail");	
		case SOCKET_FRAME_ERROR:
			throw new IOException("Command sent to server error");
		case HARDWARE_COMMUNICATION_ERROR:
			throw new IOException("Hardware communication fail");
		case MEMORY_ERROR:
			throw new IOException("Hardware memery fail");
		case DEVICE_NOT_FOUND:
			throw new IOException("Open device fail");
		case PARAMETER_INVALID:
			throw new IOException("Parameter invaild");
		}
	}
	

}
