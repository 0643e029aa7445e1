/*
 * Singleton wrapper that hands PIN pad key loading, data encryption, MAC calculation and PIN block
 * work to a native library loaded at class initialisation, returning each native status code
 * unchanged. The Java side keeps only the registered listener and the last PIN count.
 * registerCallback stores the PinpadInterface and then performs native registration. getPINCount
 * records its arguments and forwards them to that listener, so registerCallback must come first or
 * the forward throws NullPointerException.
 */
package ralrorel;

public final class Pinpad{

    private static final String TAG = "Pinpad";
    private PinpadInterface pinpadInterface;
    /**
     * Last values passed to getPINCount, starting at 0 and -1 until the first call.
     */
    private int pinLength = 0;
    private int error = -1;

	/**
	 * The holder class is initialised only on the first getInstance call, and JVM class
	 * initialisation guarantees exactly one Pinpad for all callers.
	 */
	private static class PinpadHolder{
		private static Pinpad pinpad = new Pinpad();
	}
	
	public static Pinpad getInstance(){
		return PinpadHolder.pinpad;
	}
	
	private Pinpad(){}
	
    public int updateKey(int keyType, int masterKeyID, int keyID, byte[] newKey, int newKeyLength){
    	return _pinpad_updatekey(keyType,masterKeyID,keyID,newKey,newKeyLength);
    }

    public int cryptData(int nCryptType, int nKeyID, byte[] inData, int inDataLength, byte[] outDataBuffer, int outDataBufferLength){
    	return _pinpad_cryptdata(nCryptType,nKeyID,inData,inDataLength,outDataBuffer,outDataBufferLength);
    }
    
    public int calculateMac(int nKeyID, byte[] inData, int inDataLength, int nMACFlag, byte[] outMACBuffer, int outMACBufferLength){
    	return _pinpad_calculatemac(nKeyID,inData,inDataLength,nMACFlag,outMACBuffer,outMACBufferLength);
    }

    /**
     * Stores the count and error before notifying, so the fields already hold the new values while
     * the listener runs.
     */
    public void getPINCount(int pinLength,int error){
    	this.pinLength = pinLength;
    	this.error = error;
    	this.pinpadInterface.getPinCount(pinLength, error);
    }
    
    /**
     * Unlike startPinblock, this call receives the output buffer itself along with timeout and
     * mode in a single native call.
     */
    public int calculatePinblock(byte[] cardNumber, int cardNumberLength, byte[] pinblockBuff, int nKeyID, int nTimeout_MS, int nFlagSound, int nMode){
    	return _pinpad_calculatepinblock(cardNumber,cardNumberLength,pinblockBuff,nKeyID,nTimeout_MS,nFlagSound,nMode);
    }
    
    public void registerCallback(PinpadInterface pinpadInterface){
    	this.pinpadInterface = pinpadInterface;
    	_pinpad_registercallback();
    }
    
    /**
     * No output buffer is passed here; getPinblock is the method that fills a caller buffer.
     */
    public int startPinblock(byte[] cardNumber, int cardNumberLength, int nKeyID, int nFlagSound){
    	return _pinpad_startpinblock(cardNumber,cardNumberLength,nKeyID,nFlagSound);
    }
    
    public int pinInputSatus(int nInputStatus){
    	return _pinpad_pininputsatus(nInputStatus);
    }
    
    public int getPinblock(byte[] pinblockBuff){
    	return _pinpad_getpinblock(pinblockBuff);
    }
    
	public int setPinLength(int nLength, int nFlag){
		return _pinpad_setpinlength(nLength, nFlag);
	}
	
    private native int _pinpad_updatekey(int keyType, int masterKeyID, int keyID,
            byte[] newKey, int newKeyLength);
    private native int _pinpad_cryptdata(int nCryptType, int nKeyID, 
    		byte[] inData, int inDataLength, byte[] outDataBuffer, int outDataBufferLength);
    private native int _pinpad_calculatemac(int nKeyID, byte[] inData, 
    		int inDataLength, int nMACFlag, byte[] outMACBuffer,int outMACBufferLength);
	private native int _pinpad_startpinblock(byte[] cardNumber ,int cardNumberLength, int nKeyID,int nFlagSound);
	private native int _pinpad_pininputsatus(int nInputStatus);
	private native int _pinpad_getpinblock(byte[] pinblockBuff);
	private native int _pinpad_calculatepinblock(byte[] cardNumber, int cardNumberLength,byte[] pinblockBuff, 
			int nKeyID, int nTimeout_MS, int nFlagSound, int nMode);
	private native void _pinpad_registercallback();
	private native int _pinpad_setpinlength(int nLength,int nFlag);
	
    static {
        // System.load needs an absolute path; if the library cannot be loaded, class
        // initialisation fails and no method of this class is usable.
        System.load("/system/lib/libpospinpad.so");
    }

}
