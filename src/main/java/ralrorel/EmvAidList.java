/*
 * Mutable holder whose public fields describe one application entry. The no-arg constructor leaves
 * every field at its default of 0 or null. The full constructor assigns each argument as given and
 * stores arrays by reference without copying, so later changes to a caller's array show through.
 */
package ralrorel;

public class EmvAidList {
	public byte aidLen;
	public byte[] aidName;
	public byte[] aid;
	public byte selFlag;
	public byte priority;
	public byte targetPer;
	public byte maxTargetPer;
	public byte floorLimitCheck;
	public byte randTransSel;
	public byte velocityCheck;
	/**
	 * The amount and limit fields are long; this class fixes no unit and checks no sign or range.
	 */
	public long floorLimit;
	public long threshold;
	public byte[] tacDenial;
	public byte[] tacOnline;
	public byte[] tacDefault;
	public byte[] acquierId;
	public byte[] dDOL;
	public byte[] tDOL;
	public byte[] version;
	public byte[] riskManData;
	public byte bSupportOnlinePIN;
	public long offlineTransLimitAmt;
	public long offlineFloorLimitAmt;
	public long cvmfLoorLimitAmt;
	public long eccTermTransLimitAmt;
	
	public EmvAidList () {  }
	
	/**
	 * The parameters come in a different order than the fields are declared: aidName and aid come
	 * before aidLen. Nothing checks aidLen against aid.length, so the caller must keep the two
	 * consistent.
	 */
	public EmvAidList (final byte[] aidName, final byte[] aid, final byte aidLen, final byte selFlag,
			final byte priority, final byte targetPer, final byte maxTargetPer, final byte floorLimitCheck,
			final byte randTransSel, final byte velocityCheck, final long floorLimit, final long threshold,
			final byte[] tacDenial, final byte[] tacOnline, final byte[] tacDefault, final byte[] acquierId,
			final byte[] dDOL, final byte[] tDOL, final byte[] version, final byte[] riskManData,
			final byte bSupportOnlinePIN, final long offlineTransLimitAmt, final long offlineFloorLimitAmt,
			final long cvmfLoorLimitAmt, final long eccTermTransLimitAmt) {
		
		this.aidName = aidName;
		this.aid = aid;
		this.aidLen = aidLen;
		this.selFlag = selFlag;
		this.priority = priority;
		this.targetPer = targetPer;
		this.maxTargetPer = maxTargetPer;
		this.floorLimitCheck = floorLimitCheck;
		this.randTransSel = randTransSel;
		this.velocityCheck = velocityCheck;
		this.floorLimit = floorLimit;
		this.threshold = threshold;
		this.tacDenial = tacDenial;
		this.tacOnline = tacOnline;
		this.tacDefault = tacDefault;
		this.acquierId = acquierId;
		this.dDOL = dDOL;
		this.tDOL = tDOL;
		this.version = version;
		this.riskManData = riskManData;
		this.bSupportOnlinePIN = bSupportOnlinePIN;
		this.offlineTransLimitAmt = offlineTransLimitAmt;
		this.offlineFloorLimitAmt = offlineFloorLimitAmt;
		this.cvmfLoorLimitAmt = cvmfLoorLimitAmt;
		this.eccTermTransLimitAmt = eccTermTransLimitAmt;
	}

}
