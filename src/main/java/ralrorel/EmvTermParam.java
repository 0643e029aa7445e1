/*
 * Public-field holder for terminal behaviour settings: mostly single-byte flags, plus three long
 * amounts, two short counters and three byte arrays. It is filled field by field after the no-arg
 * constructor, or by one constructor taking all 36 values in field declaration order. Arrays are
 * stored by reference, and nothing here checks a length, range or combination of flags.
 */
package ralrorel;

public class EmvTermParam {
	public byte language;
	public byte batchCapture;
	public byte showRandNum;
	public byte posEntryMode;
	/**
	 * Nothing in this class fixes the unit of these amounts or checks their sign.
	 */
	public long amtNet;
	public long amtAuthBin;
	public long amtTrans;
	/**
	 * A short holds -32768 to 32767, so adding 1 to 32767 wraps to -32768 with no error.
	 */
	public short batchTransNum;
	public short transSeqCount;
	public byte[] authorCode;
	public byte[] authRespCode;
	public byte appSelFlag;
	public byte cardRefer;
	public byte supportForcedOnline;
	public byte bypassPIN;
	public byte equippedPINPAD;
	public byte enterAmtSamePAD;
	public byte holderConfirm;
	public byte issuerRefer;
	public byte supportAdvices;
	public byte supportTAC;
	public byte exceptionFile;
	public byte defaultTDOL;
	public byte defaultDDOL;
	public byte supportTRMOnAIP;
	public byte supportForceAccept;

	public byte supportTransLog;
	public byte supportPSESel;
	public byte forceOnline;
	public byte getDataPIN;

	public byte statusCheck;
	public byte offlineLimitAmtCheck;
	public byte eachTransNeedPrt;
	public byte supportEcc;
	public byte eccTermLimitAmtCheck;

	public byte[] rfu;
	
	public EmvTermParam() {  }

	/**
	 * Most parameters are bytes, with long runs of them side by side, so a swapped pair still
	 * compiles and sets the wrong flag; keep each position in step with the field order above.
	 */
	public EmvTermParam (final byte language, final byte batchCapture, final byte showRandNum, final byte posEntryMode, final long amtNet,
			final long amtAuthBin, final long amtTrans, final short batchTransNum, final short transSeqCount,
			final byte[] authorCode, final byte[] authRespCode, final byte appSelFlag, final byte cardRefer, final byte supportForcedOnline,
			final byte bypassPIN, final byte equippedPINPAD, final byte enterAmtSamePAD, final byte holderConfirm, final byte issuerRefer,
			final byte supportAdvices, final byte supportTAC, final byte exceptionFile, final byte defaultTDOL, final byte defaultDDOL,
			final byte supportTRMOnAIP, final byte supportForceAccept, final byte supportTransLog, final byte supportPSESel, final byte forceOnline,
			final byte getDataPIN, final byte statusCheck, final byte offlineLimitAmtCheck, final byte eachTransNeedPrt, final byte supportEcc,
			final byte eccTermLimitAmtCheck, final byte[] rfu) {
		
		this.language = language;
		this.batchCapture = batchCapture;
		this.showRandNum = showRandNum;
		this.posEntryMode = posEntryMode;
		this.amtNet = amtNet;
		this.amtAuthBin = amtAuthBin;
		this.amtTrans = amtTrans;
		this.batchTransNum = batchTransNum;
		this.transSeqCount = transSeqCount;
		this.authorCode = authorCode;
		this.authRespCode = authRespCode;
		this.appSelFlag = appSelFlag;
		this.cardRefer = cardRefer;
		this.supportForcedOnline = supportForcedOnline;
		this.bypassPIN = bypassPIN;
		this.equippedPINPAD = equippedPINPAD;
		this.enterAmtSamePAD = enterAmtSamePAD;
		this.holderConfirm = holderConfirm;
		this.issuerRefer = issuerRefer;
		this.supportAdvices = supportAdvices;
		this.supportTAC = supportTAC;
		this.exceptionFile = exceptionFile;
		this.defaultTDOL = defaultTDOL;
		this.defaultDDOL = defaultDDOL;
		this.supportTRMOnAIP = supportTRMOnAIP;
		this.supportForceAccept = supportForceAccept;
		this.supportTransLog = supportTransLog;
		this.supportPSESel = supportPSESel;
		this.forceOnline = forceOnline;
		this.getDataPIN = getDataPIN;
		this.statusCheck = statusCheck;
		this.offlineLimitAmtCheck = offlineLimitAmtCheck;
		this.eachTransNeedPrt = eachTransNeedPrt;
		this.supportEcc = supportEcc;
		this.eccTermLimitAmtCheck = eccTermLimitAmtCheck;
		this.rfu = rfu;
	}

}
