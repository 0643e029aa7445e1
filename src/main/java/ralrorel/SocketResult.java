/*
 * Result of one socket transaction: the server return code and a private copy of the reply bytes,
 * empty until setData is called.
 */
package ralrorel;

final class SocketResult {
    public int   retCode;
    private byte[] retData = new byte[0];

	private void priSetData(byte[] data, int length) {
        retData = new byte [length];
        System.arraycopy(data, 0, retData, 0, length);
    }
	
	public byte[] getData(){
		return retData;
	}
	
	public void setData(byte[] data, int length){
		priSetData(data,length);
	}
}
