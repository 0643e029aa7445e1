/*
 * All state sits in static fields shared by every Emvl2 instance; the static block and the
 * Robolectric resetter clear it, and _emv_FirstRunInit clears it too but keeps the package name. A
 * transaction must select first, through _emv_appsel or _emv_setselectedaidindex, which stores the
 * chosen AID under tag 4F; _emv_proctrans then writes the CID to 9F27 and logs a snapshot of the
 * TLV map. Reading the log takes _emv_readlogrecord before _emv_getlogitem, since the item lookup
 * reads only the record picked last.
 */
package ralrorel;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the EMV level 2 kernel, libposemvl2.so: a plain Robolectric shadow of Emvl2 that
 * keeps what it is given (package name, parameters, TLV data, AID, CAPK and revocation lists, the
 * transaction log, the receipt flag) and copies it back; a missing entry gives -1. Selection takes
 * the AID of highest priority; a transaction is TC, or ARQC above the AID's floor limit or when
 * online is asked. emvDes and emvHash compute for real.
 */
@Implements(Emvl2.class)
public class ShadowEmvl2 {
	private static final byte CID_TC = 0x40;
	private static final byte CID_ARQC = (byte) 0x80;

	private static byte[] packageName;
	private static EmvLibParam libParam;
	private static EmvTermParam termParam;
	private static final Map<Integer, byte[]> tlv = new HashMap<>();
	private static final List<EmvAidList> aids = new ArrayList<>();
	private static final List<EmvCapkList> capks = new ArrayList<>();
	private static final List<byte[]> revocations = new ArrayList<>();
	private static final List<Map<Integer, byte[]>> log = new ArrayList<>();
	private static Map<Integer, byte[]> logRecord;
	private static EmvAidList selected;
	private static int printReceipt;

	static {
		reset();
	}

	/** What init or appInit handed over. */
	public static byte[] packageName() {
		return packageName;
	}

	@Resetter
	public static void reset() {
		packageName = null;
		deleteParameters();
		tlv.clear();
		log.clear();
		logRecord = null;
		selected = null;
		printReceipt = 0;
	}

	private static void deleteParameters() {
		libParam = null;
		termParam = null;
		aids.clear();
		capks.clear();
		revocations.clear();
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	/** Copies every public field, arrays by value. */
	private static <T> int copy(T from, T to) {
		if (from == null) {
			return -1;
		}
		try {
			for (Field field : from.getClass().getFields()) {
				Object value = field.get(from);
				field.set(to, value instanceof byte[] ? ((byte[]) value).clone() : value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return 0;
	}

	/** Replaces the entry at index, or adds one while there is room. */
	private static <T> int put(List<T> list, int index, T entry, int maximum) {
		if (index >= 0) {
			list.set(index, entry);
		} else if (list.size() < maximum) {
			list.add(entry);
		} else {
			return -1;
		}
		return 0;
	}

	private static <T> T get(List<T> list, int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	private static int remove(List<?> list, int index) {
		if (index < 0) {
			return -1;
		}
		list.remove(index);
		return 0;
	}

	@Implementation
	protected void _emv_setpacketname(byte[] name) {
		packageName = name.clone();
	}

	@Implementation
	protected int _emv_init() {
		return 0;
	}

	@Implementation
	protected int _emv_getver(byte[] version) {
		byte[] text = "EMV L2 stand-in 1.0".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(text, 0, version, 0, text.length);
		return text.length;
	}

	@Implementation
	protected void _emv_FirstRunInit() {
		byte[] name = packageName;
		reset();
		packageName = name;
	}

	@Implementation
	protected void _emv_DelAllParaFiles() {
		deleteParameters();
	}

	@Implementation
	protected int _emv_setlibparam(EmvLibParam emvLibParam) {
		libParam = new EmvLibParam();
		return copy(emvLibParam, libParam);
	}

	@Implementation
	protected int _emv_getlibparam(EmvLibParam emvLibParam) {
		return copy(libParam, emvLibParam);
	}

	@Implementation
	protected int _emv_settermparam(EmvTermParam emvTermParam) {
		termParam = new EmvTermParam();
		return copy(emvTermParam, termParam);
	}

	@Implementation
	protected int _emv_gettermparam(EmvTermParam emvTermParam) {
		return copy(termParam, emvTermParam);
	}

	@Implementation
	protected void _emv_IoCtrl(char ioname, int[] arrayIOValue) {
		if (ioname == Emvl2.EMV_SET_PRINTRECEIPTFLG) {
			printReceipt = arrayIOValue[0];
		} else if (ioname == Emvl2.EMV_GET_PRINTRECEIPTFLG) {
			arrayIOValue[0] = printReceipt;
		}
	}

	@Implementation
	protected void _emv_SetReadCardType(byte bReadType) {
	}

	private static int indexOfAid(byte[] aid, int length) {
		for (int i = 0; i < aids.size(); i++) {
			EmvAidList entry = aids.get(i);
			if (Arrays.equals(Arrays.copyOf(entry.aid, entry.aidLen), Arrays.copyOf(aid, length))) {
				return i;
			}
		}
		return -1;
	}

	@Implementation
	protected int _emv_addaidlist(EmvAidList emvAidList) {
		EmvAidList entry = new EmvAidList();
		copy(emvAidList, entry);
		return put(aids, indexOfAid(entry.aid, entry.aidLen), entry, Emvl2.MAX_AID_NUM);
	}

	@Implementation
	protected int _emv_getaidlist(int index, EmvAidList emvAidList) {
		return copy(get(aids, index), emvAidList);
	}

	@Implementation
	protected int _emv_delaidlist(byte[] aid, int len) {
		return remove(aids, indexOfAid(aid, len));
	}

	@Implementation
	protected int _emv_EmvDeleteAllAidList() {
		aids.clear();
		return 0;
	}

	private static int indexOfCapk(int keyID, byte[] rid) {
		for (int i = 0; i < capks.size(); i++) {
			if (capks.get(i).keyID == (byte) keyID && Arrays.equals(capks.get(i).rid, Arrays.copyOf(rid, 5))) {
				return i;
			}
		}
		return -1;
	}

	@Implementation
	protected int _emv_addcapklist(EmvCapkList emvCapkList) {
		EmvCapkList entry = new EmvCapkList();
		copy(emvCapkList, entry);
		entry.rid = Arrays.copyOf(entry.rid, 5);
		return put(capks, indexOfCapk(entry.keyID, entry.rid), entry, Emvl2.MAX_CAPK_NUM);
	}

	@Implementation
	protected int _emv_getcapklist(int index, EmvCapkList emvCapkList) {
		return copy(get(capks, index), emvCapkList);
	}

	@Implementation
	protected int _emv_delcapklist(int keyID, byte[] rid) {
		return remove(capks, indexOfCapk(keyID, rid));
	}

	/** 0 when the CAPK of that key ID and RID is loaded. */
	@Implementation
	protected int _emv_checkcapklist(byte[] keyID, byte[] rid) {
		return indexOfCapk(keyID[0], rid) >= 0 ? 0 : -1;
	}

	@Implementation
	protected int _emv_EmvDeleteAllCapkList() {
		capks.clear();
		return 0;
	}

	/** RID (5 bytes), CAPK index, certificate serial number (3 bytes). */
	private static byte[] revocation(byte[] rid, byte capki, byte[] certSerial) {
		byte[] entry = Arrays.copyOf(rid, 9);
		entry[5] = capki;
		System.arraycopy(certSerial, 0, entry, 6, 3);
		return entry;
	}

	private static int indexOfRevocation(byte[] entry) {
		for (int i = 0; i < revocations.size(); i++) {
			if (Arrays.equals(revocations.get(i), entry)) {
				return i;
			}
		}
		return -1;
	}

	@Implementation
	protected byte _emv_AddIPKRevoke(byte[] rid, byte capki, byte[] certSerial) {
		byte[] entry = revocation(rid, capki, certSerial);
		return (byte) put(revocations, indexOfRevocation(entry), entry, Emvl2.MAX_CAPKREVOKE_NUM);
	}

	@Implementation
	protected byte _emv_DelIPKRevoke(byte[] rid, byte capki, byte[] certSerial) {
		return (byte) remove(revocations, indexOfRevocation(revocation(rid, capki, certSerial)));
	}

	@Implementation
	protected byte _emv_GetPKRevoke(int index, byte[] rid, byte[] capkIndex, byte[] certSerial) {
		byte[] entry = get(revocations, index);
		if (entry == null) {
			return -1;
		}
		System.arraycopy(entry, 0, rid, 0, 5);
		capkIndex[0] = entry[5];
		System.arraycopy(entry, 6, certSerial, 0, 3);
		return 0;
	}

	@Implementation
	protected int _emv_ClearIPKRevoke() {
		revocations.clear();
		return 0;
	}

	/** The stand-in recovers no issuer keys, so there is none to clear. */
	@Implementation
	protected void _emv_clearbackipkey() {
	}

	@Implementation
	protected void _emv_InitTLVData() {
		tlv.clear();
		selected = null;
	}

	@Implementation
	protected void _emv_InitTLVDataForMagCard() {
		_emv_InitTLVData();
	}

	@Implementation
	protected int _emv_settlv(short tag, byte[] dataIn, int dataLen) {
		tlv.put(tag & 0xffff, Arrays.copyOf(dataIn, dataLen));
		return 0;
	}

	@Implementation
	protected int _emv_gettlv(short tag, byte[] dataOut, int[] dataLen) {
		byte[] value = tlv.get(tag & 0xffff);
		if (value == null) {
			return -1;
		}
		System.arraycopy(value, 0, dataOut, 0, value.length);
		dataLen[0] = value.length;
		return 0;
	}

	/** The amount: TLV 9F02 (n12, BCD), else the terminal's amtTrans, which fills 9F02. */
	private static long amount() {
		byte[] value = tlv.get(0x9F02);
		if (value == null) {
			return termParam == null ? -1 : termParam.amtTrans;
		}
		return Long.parseLong(ShadowProc8583.unpackDigits(value, 0, value.length));
	}

	@Implementation
	protected int _emv_InputAmount() {
		long amount = amount();
		if (amount < 0) {
			return -1;
		}
		tlv.put(0x9F02, bcd(amount, 6));
		return 0;
	}

	/** The value in BCD, as the ISO 8583 packer packs digits. */
	private static byte[] bcd(long value, int length) {
		return ShadowProc8583.packDigits(String.format("%0" + 2 * length + "d", value));
	}

	/** Candidates are the AIDs loaded, highest priority first. */
	private static List<EmvAidList> candidates() {
		List<EmvAidList> candidates = new ArrayList<>(aids);
		candidates.sort((a, b) -> b.priority - a.priority);
		return candidates;
	}

	@Implementation
	protected int _emv_getcandidateaidlist(byte[] aidNumber, byte[] aidList) {
		List<EmvAidList> candidates = candidates();
		if (candidates.isEmpty()) {
			return -1;
		}
		aidNumber[0] = (byte) candidates.size();
		int offset = 0;
		for (EmvAidList aid : candidates) {
			aidList[offset] = aid.aidLen;
			System.arraycopy(aid.aid, 0, aidList, offset + 1, aid.aidLen);
			offset += 1 + aid.aidLen;
		}
		return 0;
	}

	private static int select(int index) {
		List<EmvAidList> candidates = candidates();
		if (index < 0 || index >= candidates.size()) {
			return -1;
		}
		selected = candidates.get(index);
		tlv.put(0x4F, Arrays.copyOf(selected.aid, selected.aidLen));
		return 0;
	}

	@Implementation
	protected int _emv_setselectedaidindex(byte index) {
		return select(index);
	}

	@Implementation
	protected int _emv_appsel(int slot, long nTransNo) {
		tlv.put(0x9F41, bcd(nTransNo, 4));
		return select(0);
	}

	@Implementation
	protected int _emv_appselfortouchcard(int slot, long nTransNo) {
		return _emv_appsel(slot, nTransNo);
	}

	@Implementation
	protected int _emv_getselectedaid(EmvAidList emvAidList) {
		return copy(selected, emvAidList);
	}

	@Implementation
	protected int _emv_readappdata() {
		return selected == null ? -1 : 0;
	}

	@Implementation
	protected int _emv_cardauth() {
		return selected == null ? -1 : 0;
	}

	@Implementation
	protected int _emv_qpbocpretrans() {
		return 0;
	}

	@Implementation
	protected int _emv_qpbocpretransafterselected() {
		return selected == null ? -1 : 0;
	}

	/**
	 * Decides the cryptogram: ARQC above the selected AID's floor limit or when online is asked,
	 * else TC; keeps the CID in TLV 9F27 and the TLV data in a new log record. Gives the CID, or -1
	 * before a selection.
	 */
	private static int decide(boolean online) {
		long amount = amount();
		if (selected == null || amount < 0) {
			return -1;
		}
		byte cid = online || amount > selected.floorLimit ? CID_ARQC : CID_TC;
		tlv.put(0x9F27, new byte[] { cid });
		log.add(new HashMap<>(tlv));
		return cid & 0xff;
	}

	/** Gives AC_TC or AC_ARQC. */
	private static int acType(int cid) {
		return cid < 0 ? cid : cid == (CID_ARQC & 0xff) ? Emvl2.AC_ARQC : Emvl2.AC_TC;
	}

	@Implementation
	protected int _emv_proctrans() {
		return acType(decide(termParam != null && termParam.forceOnline != 0));
	}

	@Implementation
	protected int _emv_eccproctrans() {
		return _emv_proctrans();
	}

	@Implementation
	protected int _emv_qpbocproctrans(byte[] cid, int online) {
		int decided = decide(online != 0);
		if (decided >= 0) {
			cid[0] = (byte) decided;
		}
		return acType(decided);
	}

	/** 1 when electronic cash takes the transaction: supported and within the AID's limit. */
	@Implementation
	protected int _emv_CheckEccTransFlag() {
		if (selected == null) {
			return -1;
		}
		boolean ecc = termParam != null && termParam.supportEcc != 0 && amount() <= selected.eccTermTransLimitAmt;
		return ecc ? 1 : 0;
	}

	/** The stand-in holds no card balance to read. */
	@Implementation
	protected void _emv_GetEccBalance() {
	}

	@Implementation
	protected int _emv_getscriptresult(byte[] result) {
		return 0;
	}

	@Implementation
	protected void _emv_InitTransLog(int clearFlag) {
		if (clearFlag != 0) {
			_emv_cleartranslog();
		}
	}

	@Implementation
	protected void _emv_cleartranslog() {
		log.clear();
		logRecord = null;
	}

	/** Selects for reading the log; gives the number of records. */
	@Implementation
	protected int _emv_appselforlog(int slot) {
		return select(0) < 0 ? -1 : log.size();
	}

	/** Records count from 1. */
	@Implementation
	protected int _emv_readlogrecord(int nLogNo) {
		logRecord = nLogNo >= 1 && nLogNo <= log.size() ? log.get(nLogNo - 1) : null;
		return logRecord == null ? -1 : 0;
	}

	@Implementation
	protected int _emv_getlogitem(int tag, byte[] dataOut) {
		byte[] value = logRecord == null ? null : logRecord.get(tag);
		if (value == null) {
			return -1;
		}
		System.arraycopy(value, 0, dataOut, 0, value.length);
		return value.length;
	}

	/**
	 * DES, or 3DES for a 16 or 24-byte key, ECB on 8 bytes, as the PIN pad does it: mode 1
	 * encrypts, 0 decrypts.
	 */
	@Implementation
	protected void _emv_Des(byte[] input, byte[] output, byte[] deskey, int mode) {
		byte[] block = ShadowPinpad.crypt(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, deskey, Arrays.copyOf(input, 8));
		System.arraycopy(block, 0, output, 0, 8);
	}

	/** SHA-1. */
	@Implementation
	protected void _emv_Hash(byte[] dataIn, int dataInLen, byte[] dataOut) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(dataIn, 0, dataInLen);
			System.arraycopy(sha1.digest(), 0, dataOut, 0, 20);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
