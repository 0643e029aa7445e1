/*
 * Singleton wrapper around a native ISO 8583 message packer and unpacker. Every public method
 * forwards to a native function and returns its int status. The Java object holds no message
 * state, so fields, header, TPDU, message type and bitmap set across separate calls are kept by
 * the native library and shared by all callers of the single instance. An outgoing message is
 * built with the setters and written out by pack8583. An incoming one is loaded with unpack8583
 * and then read field by field with getFieldData.
 */
package ralrorel;

public final class Proc8583{
	
	public static final int LLVAR = 1002;
	public static final int LLLVAR = 1003;
	public static final int MODE_ASC = 0;
	public static final int MODE_BCD = 1;
	public static final int MAX_PACKET_LEN = 1024;
	
	/**
	 * Lazily created on the first getInstance call, with one instance guaranteed by JVM class
	 * initialisation.
	 */
	private static class Proc8583Holder{
		private static Proc8583 proc8583 = new Proc8583();
	}
	
	public static Proc8583 getInstance(){
		return Proc8583Holder.proc8583;
	}
	
	private Proc8583(){}
	
	public int setFieldPro(int fieldNo, int dataFormat, int maxDataLen, int dataType){
		return _set_fieldpro(fieldNo, dataFormat, maxDataLen, dataType);
	}
	
	public int init8583(){
		return _init8583();
	}
	
	public int setBitmap(byte[] bitmap){
		return _set_bitmap(bitmap);
	}
	
	public int setMessagetype(byte[] messageType){
		return _set_messagetype(messageType);
	}
	
	public int setPackhead(byte[] headInfo){
		return _set_packhead(headInfo);
	}
	
	public int setTPDU(byte[] tpduData){
		return _set_tpdu(tpduData);
	}
	
	public int setfieldData(int fieldNO, byte[] fieldData, int dataLen){
		return _set_fielddata( fieldNO,fieldData,dataLen);
	}
	
	/**
	 * The caller supplies the output buffer; how many bytes were written is only available through
	 * the native return value.
	 */
	public int pack8583(byte[] outPacked8583data){
		return _pack8583(outPacked8583data);
	}
	
	/**
	 * Copies the field into a caller-sized buffer; the return value is the native status.
	 */
	public int getFieldData(int fieldNO, byte[] fieldData){
		return _get_fielddata( fieldNO, fieldData);
	}
	
	/**
	 * nDatalen tells the native side how many bytes of the array form the received message.
	 */
	public int unpack8583(byte[] unPacked8583,int nDatalen){
		return _unpack8583(unPacked8583,nDatalen);
	}
	
	private native int _set_fieldpro(int fieldNo, int dataFormat, int maxDataLen, int dataType);
	private native int _init8583();
	private native int _set_bitmap(byte[] bitmap);
	private native int _set_messagetype(byte[] messageType);
	private native int _set_packhead(byte[] headInfo);
	private native int _set_tpdu(byte[] tpduData);
	private native int _set_fielddata(int fieldNO, byte[] fieldData, int dataLen);
	private native int _pack8583(byte[] outPacked8583data);
	private native int _get_fielddata(int fieldNO, byte[] fieldData);
	private native int _unpack8583(byte[] unPacked8583,int nDatalen);
	
    static {
        // Loaded from an absolute path during class initialisation; a load failure makes the whole
        // class unusable.
        System.load("/system/lib/libpos8583.so");
    }

}
