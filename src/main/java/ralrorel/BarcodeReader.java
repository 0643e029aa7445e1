/*
 * Wraps a native barcode scanner library behind a lazily created singleton. The static block loads
 * the shared library from a fixed system path. Instance methods check arguments or build command
 * byte arrays, then go through the public static barcode_* methods, which log each call and
 * forward it to the matching private native function. A scan is a start call followed by a data
 * read into a fixed buffer, and the byte count and buffer come back wrapped in BarcodeResult.
 */
package ralrorel;

import android.util.Log;

import java.io.IOException;

public final class BarcodeReader {
	private static final String TAG = "BarcodeReader";

	public static final int OUT_OF_POWER = -5000;
	public static final int TIMEOUT_ERROR = -5001;
	public static final int READ_FAIL = -5002;
	
	/**
	 * Reader type codes, as barcode_gettype() returns them.
	 */
	public static final int BARCODE_MD = 0;
	public static final int BARCODE_NEWLOAD = 1;
	public static final int BARCODE_MDI3X00 = 2;
	public static final int BARCODE_UE966 = 3;
	public static final int BARCODE_NEWLOAD_3296 = 4;

	private static final String OPEN_DEVICE = "BC00";
	private static final String CLOSE_DEVICE = "BC01";
	@SuppressWarnings("unused")
	private static final String GET_DEVICE_STATE = "BC02";
	@SuppressWarnings("unused")
	private static final String SET_READER = "BC03";
	@SuppressWarnings("unused")
	private static final String SCAN_BARCODE = "BC04";
	@SuppressWarnings("unused")
	private static final String SET_SCAN_MODE = "BC05";
	@SuppressWarnings("unused")
	private static final String SET_SCAN_DELAY = "BC06";

	private static final int MAX_BUFFER_LENGTH = 10000;

	private SocketService socketService;

	/**
	 * The JVM initializes this holder class, and so creates the one instance, only when
	 * getInstance first reads it.
	 */
	private static class BarcodeReaderHolder {
		private static BarcodeReader barcodeReader = new BarcodeReader();
	}

	public static BarcodeReader getInstance() {
		return BarcodeReaderHolder.barcodeReader;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private BarcodeReader() {
	}
	
	static {
		// Runs once at class initialization, before any native method can be reached; if the
		// library cannot be loaded from this absolute path, System.load throws and the class
		// cannot be used.
		System.load("/system/lib/libbarcodereader.so");
	}

	public void open() throws IOException {
		
		
		// The native open return code is handed to IOExceptionProcess.assertIOException; close,
		// getState and set below return or drop their codes without that step.
		IOExceptionProcess.assertIOException(barcode_open());
	}

	public void close() throws IOException {
		
		
		barcode_close();
	}

	public int getState() throws IOException {
		
		return barcode_getstate();
		
	}
	
	public int set(byte[] setting, int settingLength) throws IOException {
		
	    return barcode_set(setting, settingLength);
	}

	public BarcodeResult scan() throws IOException{
		int result = 0;
		// A fresh 3 * 1024 = 3072 byte buffer is made on each call, and the result object keeps
		// this same array, so a returned count above 3072 would make getRawBytes index past its
		// end.
		final byte[] rawBytes = new byte[3 * 1024];
		
		
		// The start call's return value is ignored; only the count from getdata decides whether
		// data is reported.
		barcode_startscan();
		
		// A count of zero or more means that many bytes were written; a negative count is passed
		// on, and BarcodeResult turns it into an empty array and empty text.
		result = barcode_getdata(rawBytes);
		Log.i(TAG, "len =" + result + "  rawBytes:" + rawBytes);
		
		return new BarcodeResult(result, rawBytes);
	}

	public void delay(final int timeout100Ms) {
		// Both ends are inclusive: 0 and 99 pass, while -1 or 100 throw before any native call.
		if (timeout100Ms < 0 || timeout100Ms > 99) {
			throw new IllegalArgumentException("Parameter is illegal, timeout100Ms should range from 0 to 99");
		}
		
		
		
		
		barcode_setdelay(timeout100Ms);
	}

	public void stop() {
		
		barcode_stopscan();
		
	}
	
	public void setIllumination(int setting) throws IOException {
		
		// Only the two NEWLOAD types get these commands, and for any other type the method does
		// nothing; gettype is a native call and may run twice in this test.
		if(barcode_gettype() == BARCODE_NEWLOAD ||barcode_gettype() == BARCODE_NEWLOAD_3296 ) {
			byte[] settingBytes={0x4E,0x4C,0x53,0x30,0x30,0x30,0x36,0x30,0x31,0x30};
			byte[] settingmode0={0x4E,0x4C,0x53,0x30,0x32,0x30,0x30,0x30,0x32,0x30};
			byte[] settingmode1={0x4E,0x4C,0x53,0x30,0x32,0x30,0x30,0x30,0x30,0x30};
			
			set(settingBytes, settingBytes.length);
			// The first array is always sent first; then setting 0 or 1 picks one follow-up array,
			// and any other value sends only the first. The codes returned by set are dropped.
			if(setting == 0) set(settingmode0, settingmode0.length);
			if(setting == 1) set(settingmode1, settingmode1.length);
		}
	}
	
	public int setAimingPattern(int setting) throws IOException {
		int ret = -1;
			if(setting < 0 || setting > 3) 
				throw new IllegalArgumentException("Setting is illegal");
			else {
				byte[] settingBytes={0x16,0x4D,0x0D,0x39,0x30,0x30,0x32,
						             0x44,0x30,0x30,0x2E};
				// Setting 0 leaves byte 9 at 0x30; settings 1, 2 and 3 store 0x31, 0x32 and 0x33,
				// so byte 9 equals 0x30 + setting, e.g. setting 2 ends the command
				// 0x44,0x30,0x32,0x2E.
				if(setting == 1) {
					settingBytes[9] = 0x31;
				} else if(setting == 2) {
					settingBytes[9] = 0x32;
				} else if(setting == 3) {
					settingBytes[9] = 0x33;
				}
				
				ret = set(settingBytes, settingBytes.length);

			}

		return ret;
	}
	
	/**
	 * Holds the native byte count and the scan buffer by reference; both accessors treat a
	 * negative count as no data.
	 */
	public static class BarcodeResult {
		private final int result;
		private final byte[] rawBytes;

		public BarcodeResult(int result, byte[] rawBytes) {
			this.result = result;
			this.rawBytes = rawBytes;
		}

		public int getResult() {
			return result;
		}

		/**
		 * Returns a new array of exactly result bytes, so callers never see the unused tail of the
		 * 3072-byte buffer; a count of 13 gives a 13-byte copy, and -5002 gives a zero-length
		 * array.
		 */
		public byte[] getRawBytes() {
			byte[] retRawBytes = new byte[0];
			if (result >= 0) {
				retRawBytes = new byte[result];
				
				System.arraycopy(rawBytes, 0, retRawBytes, 0, retRawBytes.length);
			}
			
			return retRawBytes;
		}
		
		/**
		 * Decodes the first result bytes with the platform default charset; a negative count
		 * yields an empty string.
		 */
		public String getText() {
			String text = "";
			if (result >= 0) {
	    		text = new String(rawBytes, 0, result);
	    	}
			
			return text;
		}
		
		public String getFormat() {
			return "";
		}
		
	}
	
    /**
     * Each barcode_* method below logs its name through android.util.Log, then calls the matching
     * native function and returns its result unchanged.
     */
    public static int barcode_open()
    {
    	Log.i(TAG, "barcode_open ########################");
    	
        return _barcode_open();
    }
    
    public static void barcode_close()
    {
    	Log.i(TAG, "barcode_close #######################");
    	
    	_barcode_close();
    }

    public static int barcode_getstate()
    {
    	Log.i(TAG, "barcode_getstate ########################");
    	
        return _barcode_getstate();
    }

    public static int barcode_set(byte[] data, int len)
    {
    	Log.i(TAG, "barcode_set ########################");
    	
    	return _barcode_set(data, len);
    }

    public static int barcode_startscan()
    {
    	Log.i(TAG, "barcode_startscan ########################");
    	
    	return _barcode_startscan();
    }

    public static void barcode_stopscan()
    {
    	Log.i(TAG, "barcode_stopscan ########################");
    	
    	_barcode_stopscan();
    }
    
    public static int barcode_getdata(byte[] data)
    {
    	Log.i(TAG, "barcode_getdata ########################");
    	
        return _barcode_getdata(data);
    }
    
    public static int barcode_gettype()
    {
    	Log.i(TAG, "barcode_gettype ########################");
    	
        return _barcode_gettype();
    }
    
    public static void barcode_settype(int type)
    {
    	Log.i(TAG, "barcode_settype type=" + type);
    	
        _barcode_settype(type);
    }
    
    public static int barcode_checktype()
    {
    	Log.i(TAG, "barcode_checktype ########################");
    	
        return _barcode_checktype();
    }
    
     public static void barcode_defaulsetting()
    {
     	Log.i(TAG, "barcode_defaulsetting ########################");
    	
       _barcode_defaulsetting();
    }
    
     public static void barcode_setdelay(int timeout_100ms)
    {
     	Log.i(TAG, "barcode_setdelay timeout_100ms=" + timeout_100ms);
    	
        _barcode_setdelay(timeout_100ms);
    }
    
     public static void barcode_setillumination(int mode)
    {
     	Log.i(TAG, "barcode_setillumination mode=" + mode);
    	
       _barcode_setillumination(mode);
    }

    /**
     * JNI binds these to the library loaded in the static block by class name and signature, so
     * renaming or moving a declaration breaks that binding.
     */
    private static native int  _barcode_open();
    private static native void _barcode_close();
    private static native int  _barcode_getstate();
    private static native int  _barcode_set(byte[] data, int len);
    private static native int  _barcode_startscan();
    private static native void _barcode_stopscan();
    private static native int  _barcode_getdata(byte[] data);
    private static native int  _barcode_gettype();
    private static native void _barcode_settype(int type);
    private static native int  _barcode_checktype();
    private static native void _barcode_defaulsetting();
    private static native void _barcode_setdelay(int timeout_100ms);
    private static native void _barcode_setillumination(int mode);
    
}
