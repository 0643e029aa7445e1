/*
 * Public-field holder for terminal and merchant configuration, built empty or through one
 * constructor that takes all 22 values in field declaration order. Array arguments are kept by
 * reference, not copied, and no lengths or ranges are checked.
 */
package ralrorel;

public class EmvLibParam {
	public byte[] merchName;
    public byte[] merchCateCode;
    public byte[] merchId;
    public byte[] termId;
    public byte[] ifdId;
    /**
     * The single-byte fields are signed in Java, so a stored value above 0x7F reads back negative
     * unless masked with & 0xFF.
     */
    public byte terminalType;
    public byte[] capability;
    public byte[] exCapability;
    public byte transCurrExp;
    public byte referCurrExp;
    public byte[] referCurrCode;
    public byte[] countryCode;
    public byte[] transCurrCode;
    public long referCurrCon;
    public byte transType;
    public long offlineTransLimitAmt;
    public long offlineFloorLimitAmt;
    public long floorLimitAmt;
    public long cvmfLoorLimitAmt;
    public byte[] transAttribe;
    public long eccTermTransLimitAmt;
    public byte emvlibType;
    
    public EmvLibParam() {  }

	/**
	 * Many neighbouring arguments share a type, such as byte[] for the first five and long for the
	 * four limit amounts, so swapped arguments still compile; match each position to the field
	 * order above.
	 */
	public EmvLibParam(final byte[] merchName, final byte[] merchCateCode, final byte[] merchId, final byte[] termId, final byte[] ifdId,
				final byte terminalType, final byte[] capability, final byte[] exCapability, final byte transCurrExp, final byte referCurrExp,
				final byte[] referCurrCode, final byte[] countryCode, final byte[] transCurrCode, final long referCurrCon, final byte transType,
				final long offlineTransLimitAmt, final long offlineFloorLimitAmt, final long floorLimitAmt, final long cvmfLoorLimitAmt,
				final byte[] transAttribe, final long eccTermTransLimitAmt, final byte emvlibType) {

		this.merchName = merchName;
		this.merchCateCode = merchCateCode;
		this.merchId = merchId;
		this.termId = termId;
		this.ifdId = ifdId;
		this.terminalType = terminalType;
		this.capability = capability;
		this.exCapability = exCapability;
		this.transCurrExp = transCurrExp;
		this.referCurrExp = referCurrExp;
		this.referCurrCode = referCurrCode;
		this.countryCode = countryCode;
		this.transCurrCode = transCurrCode;
		this.referCurrCon = referCurrCon;
		this.transType = transType;
		this.offlineTransLimitAmt = offlineTransLimitAmt;
		this.offlineFloorLimitAmt = offlineFloorLimitAmt;
		this.floorLimitAmt = floorLimitAmt;
		this.cvmfLoorLimitAmt = cvmfLoorLimitAmt;
		this.transAttribe = transAttribe;
		this.eccTermTransLimitAmt = eccTermTransLimitAmt;
		this.emvlibType = emvlibType;
	}

}
