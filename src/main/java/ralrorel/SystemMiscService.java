/*
 * Singleton front end to a native library for the buzzer and for the secure chip's date and time,
 * serial number and version. Each native call returns an int status that is passed to
 * IOExceptionProcess.assertIOException. The date calls also pass any nonzero status to
 * checkDateTime, which throws in every branch. As a result, any nonzero date result ends in an
 * exception. Serial number and version come back in a 100-byte scratch buffer as a 2-byte
 * big-endian length followed by the data, which is copied into an array of exactly that length.
 */
package ralrorel;

import java.io.IOException;

public final class SystemMiscService{
	private static final String TAG = "SystemMiscService";
	private static final boolean LOCAL_DEBUG = true;
	
	//date and time
	private static final int TIME_FORMAT_ERR = -900;
	private static final int TIME_YEAR_ERR = -901;
	private static final int TIME_MONTH_ERR = -902;
	private static final int TIME_DAY_ERR = -903;
	private static final int TIME_HOUR_ERR = -904;
	private static final int TIME_MINUTE_ERR = -905;
	private static final int TIME_SECOND_ERR = -906;
	private static final int TIME_WEEK_ERR = -907;
	private static final int TIME_SET_ERR = -908;
	private static final int TIME_GET_ERR = -909;
	
	/**
	 * Created once, on the first getInstance call, by holder class initialisation.
	 */
	private static class SystemMiscServiceHolder{
		private static SystemMiscService systemMiscService = new SystemMiscService();
	}
	
	public static SystemMiscService getInstance(){
		return SystemMiscServiceHolder.systemMiscService;
	}
	
	private SystemMiscService(){}
	
	public void beef(byte frequency, int timeoutMs) throws IOException{
		// Accepts frequency 0 to 6 and a non-negative timeout; anything else fails before the
		// native call is made.
		if ((frequency>6 || frequency<0) || timeoutMs < 0){
			throw new IllegalArgumentException("Parameter is illegal");
		}
		IOExceptionProcess.assertIOException(_sys_beef(frequency, timeoutMs));
	}
	
	public void beep() throws IOException{
		// Uses the mid-range frequency 3 for 100 ms.
		beef((byte)3, 100);
	}
	
	/**
	 * Only called for nonzero results and always throws. Codes -900 to -907 become
	 * IllegalArgumentException, while -908, -909 and any other code become IOException.
	 */
	private void checkDateTime(int reason) throws IOException{
		switch (reason) {
		case TIME_FORMAT_ERR:
			throw new IllegalArgumentException("Time formate error");
		case TIME_YEAR_ERR:
			throw new IllegalArgumentException("Year formate error");					
		case TIME_MONTH_ERR:
			throw new IllegalArgumentException("Month formate error");
		case TIME_DAY_ERR:
			throw new IllegalArgumentException("Day formate error");
		case TIME_HOUR_ERR:
			throw new IllegalArgumentException("Hour formate error");
		case TIME_MINUTE_ERR:
			throw new IllegalArgumentException("Minute formate error");
		case TIME_SECOND_ERR:
			throw new IllegalArgumentException("Second formate error");
		case TIME_WEEK_ERR:
			throw new IllegalArgumentException("Week formate error");
		case TIME_SET_ERR:
			throw new IOException("Set date time fail");
		case TIME_GET_ERR:
			throw new IOException("Get date time fail");
		default:
			throw new IOException("Unkown error");
		}	
	
	}

	public void setSecureChipDate(byte[] dateTime) throws IOException{
		// The native call expects exactly six bytes.
		if(dateTime.length != 6){
			throw new IllegalArgumentException("Parameter is illegal");
		}
		
		int ret = _sys_set_datetime(dateTime);
		
		if(ret != 0){
			// assertIOException runs first; only if it returns does checkDateTime map the code.
			IOExceptionProcess.assertIOException(ret);
			checkDateTime(ret);
		}
	}
	
	public byte[] getSecureChipDate() throws IOException{
		// The native call fills this six-byte buffer, which is returned only when the status is 0.
		byte[] dateTime = new byte[6];
		int ret = _sys_get_datetime(dateTime);
		
		if(ret != 0){
			IOExceptionProcess.assertIOException(ret);
			checkDateTime(ret);
		}
		return dateTime;
	}
	
	public byte[] getSecureChipSN() throws IOException{
		byte[] snTemp = new byte[100];
		byte[] sn;
		int snLength;
		IOExceptionProcess.assertIOException(_sys_read_SN(snTemp));
		// Big-endian length prefix: bytes 00 08 give 8, so bytes 2 to 9 are copied.
		snLength=(((snTemp[0]&0xff)<<8)+(snTemp[1]&0xff));
		sn = new byte[snLength];
		System.arraycopy(snTemp, 2, sn, 0, snLength);
		
		return sn;
	}
	
	public byte[] getSecureChipVersion() throws IOException{
		byte[] verTemp = new byte[100];
		byte[] version;
		int verLength;
		IOExceptionProcess.assertIOException(_sys_read_versioninfo(verTemp));
		// Same 2-byte big-endian length prefix as the serial number, e.g. 00 0A copies 10 bytes
		// starting at index 2.
		verLength=(((verTemp[0]&0xff)<<8)+(verTemp[1]&0xff));
		version = new byte[verLength];
		System.arraycopy(verTemp, 2, version, 0, verLength);
		
		return version;
	}
	
	private native int _sys_beef(byte frequency, int timeoutMs);
	private native int _sys_beep();
	//date and time
	private native int _sys_set_datetime(byte[] dateTime);
	private native int _sys_get_datetime(byte[] dateTime);
	private native int _sys_read_versioninfo(byte[] verTemp);
	private native int _sys_read_SN(byte[] snTemp);
	
	

	static {
        // Loaded from an absolute path during class initialisation, so a missing library makes
        // every method unusable.
        System.load("/system/lib/libpossysmisc.so");
    }
}
