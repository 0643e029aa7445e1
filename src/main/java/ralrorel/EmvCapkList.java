/*
 * Plain holder for one key record, filled field by field after the no-arg constructor or all at
 * once by the full constructor, which stores arrays by reference.
 */
package ralrorel;

public class EmvCapkList {
	public byte[] rid;
	public byte keyID;
	public byte hashInd;
	public byte arithInd;
	/**
	 * Java bytes are signed, so a length such as 248 reads back as -8 unless masked with & 0xFF.
	 */
	public byte modulLen;
	public byte[] modul;
	public byte exponentLen;
	public byte[] exponent;
	public byte[] expDate;
	public byte[] checkSum;
	
	public EmvCapkList() { }
	
	public EmvCapkList(final byte[] rid, final byte keyID, final byte hashInd, final byte arithInd,
			final byte modulLen, final byte[] modul, final byte exponentLen, final byte[] exponent,
			final byte[] expDate, final byte[] checkSum) {
		
		this.rid = rid;
		this.keyID = keyID;
		this.hashInd = hashInd;
		this.arithInd = arithInd;
		this.modulLen = modulLen;
		this.modul = modul;
		this.exponentLen = exponentLen;
		this.exponent = exponent;
		this.expDate = expDate;
		this.checkSum = checkSum;
	}

}
