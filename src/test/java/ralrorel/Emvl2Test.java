/*
 * Runs the EMV level 2 kernel singleton against its shadow, which is reset before each test. The
 * tests check that parameters, AID and CAPK lists and revocation entries come back as stored, then
 * walk contact and qPBOC sales through selection, reading, authentication and the final decision,
 * keep a transaction log and check the DES and hash helpers.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ralrorel.PinpadTest.hex;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Emvl2Test {
	private static final byte[] VISA = hex("A0000000031010");
	private static final byte[] UNIONPAY = hex("A000000333010101");
	/**
	 * The first five bytes of the VISA AID, used here as the key for CAPKs and revocation entries.
	 */
	private static final byte[] RID = hex("A000000003");

	private final Emvl2 emv = Emvl2.getInstance();

	@Before
	public void newKernel() {
		ShadowEmvl2.reset();
	}

	/**
	 * Builds an AID entry with partial matching, the given priority and floor limit and fixed
	 * other values; the AID length comes from the array itself.
	 */
	private static EmvAidList aid(byte[] aid, int priority, long floorLimit) {
		return new EmvAidList("AID".getBytes(), aid, (byte) aid.length, Emvl2.PART_MATCH, (byte) priority, (byte) 0,
				(byte) 0, (byte) 1, (byte) 0, (byte) 0, floorLimit, 0, hex("0000000000"), hex("0000000000"),
				hex("0000000000"), hex("000000123456"), hex("9F3704"), hex("9F0206"), hex("0030"), new byte[0],
				(byte) 1, 0, 0, 0, 100000);
	}

	/**
	 * Compares each public field by reflection, byte arrays by content, with the field name as the
	 * failure message, so a set and get round trip is checked field by field.
	 */
	private static void assertSameFields(Object expected, Object actual) throws Exception {
		for (Field field : expected.getClass().getFields()) {
			Object value = field.get(expected);
			if (value instanceof byte[]) {
				assertArrayEquals(field.getName(), (byte[]) value, (byte[]) field.get(actual));
			} else {
				assertEquals(field.getName(), value, field.get(actual));
			}
		}
	}

	/**
	 * Resets the TLV data, puts the 12-digit amount as six BCD bytes under tag 9F02, then runs
	 * each step up to card authentication, each expected to return 0; the decision step is left to
	 * the caller.
	 */
	private void sale(String amount) {
		emv.emvInitTLVData();
		emv.setTLV((short) 0x9F02, hex(amount), 6);
		assertEquals(0, emv.emvInputAmount());
		assertEquals(0, emv.appSel(0, 1));
		assertEquals(0, emv.readAppData());
		assertEquals(0, emv.cardAuth());
	}

	/**
	 * getTLV writes the real length into length[0], so the 32-byte buffer is cut down to it.
	 */
	private byte[] tlv(int tag) {
		byte[] value = new byte[32];
		int[] length = new int[1];
		assertEquals(0, emv.getTLV((short) tag, value, length));
		return Arrays.copyOf(value, length[0]);
	}

	@Test
	public void setsUpTheKernel() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The kernel is expected to hold the package name with a trailing NUL byte.
		byte[] name = (context.getPackageName() + "\0").getBytes();
		emv.init(context);
		assertArrayEquals(name, ShadowEmvl2.packageName());
		// Cleared between the calls so the next assertion shows appInit stores the name by itself.
		ShadowEmvl2.reset();
		emv.appInit(context);
		assertArrayEquals(name, ShadowEmvl2.packageName());
		assertEquals(0, emv.emvinit());
		assertEquals(19, emv.getVer(new byte[32]));
		emv.emvFirstRunInit();
		emv.emvSetReadCardType((byte) 1);

		EmvLibParam lib = new EmvLibParam("SHOP".getBytes(), hex("5411"), "123456789012345".getBytes(), "TERM0001".getBytes(),
				"IFD00001".getBytes(), (byte) 0x22, hex("E0F8C8"), hex("6000F0A001"), (byte) 2, (byte) 2, hex("0840"),
				hex("0840"), hex("0840"), 1000, (byte) 0, 50000, 20000, 10000, 3000, hex("36000000"), 100000, (byte) 1);
		assertEquals(0, emv.setLibParam(lib));
		EmvLibParam libBack = new EmvLibParam();
		assertEquals(0, emv.getLibParam(libBack));
		assertSameFields(lib, libBack);

		EmvTermParam term = new EmvTermParam();
		term.language = Emvl2.CHINESE;
		term.amtTrans = 1250;
		term.batchTransNum = 7;
		term.authorCode = "123456".getBytes();
		term.supportTransLog = 1;
		term.rfu = new byte[4];
		assertEquals(0, emv.setTermParam(term));
		EmvTermParam termBack = new EmvTermParam();
		assertEquals(0, emv.getTermParam(termBack));
		assertSameFields(term, termBack);

		emv.emvIoCtrl(Emvl2.EMV_SET_PRINTRECEIPTFLG, new int[] { 1 });
		int[] flag = new int[1];
		emv.emvIoCtrl(Emvl2.EMV_GET_PRINTRECEIPTFLG, flag);
		assertEquals(1, flag[0]);

		emv.emvDelAllParaFiles();
		// Once the parameter files are deleted, reading the library parameters fails with -1.
		assertEquals(-1, emv.getLibParam(libBack));
	}

	@Test
	public void keepsTheLists() throws Exception {
		EmvAidList visa = aid(VISA, 1, 10000);
		assertEquals(0, emv.addAidList(visa));
		assertEquals(0, emv.addAidList(aid(UNIONPAY, 2, 5000)));
		EmvAidList back = new EmvAidList();
		assertEquals(0, emv.getAidList(0, back));
		assertSameFields(visa, back);
		// Deleting VISA moves UNIONPAY to index 0 and leaves nothing at index 1.
		assertEquals(0, emv.delAidList(VISA, VISA.length));
		assertEquals(0, emv.getAidList(0, back));
		assertArrayEquals(UNIONPAY, back.aid);
		assertEquals(-1, emv.getAidList(1, back));
		assertEquals(0, emv.emvEmvDeleteAllAidList());
		assertEquals(-1, emv.getAidList(0, back));

		EmvCapkList capk = new EmvCapkList(RID, (byte) 0x92, (byte) 1, (byte) 1, (byte) 3, hex("ABCDEF"), (byte) 1,
				hex("03"), hex("291231"), new byte[20]);
		assertEquals(0, emv.addCapkList(capk));
		EmvCapkList capkBack = new EmvCapkList();
		assertEquals(0, emv.getCapkList(0, capkBack));
		assertSameFields(capk, capkBack);
		// A CAPK is found by its index and RID; after deletion the same check gives -1.
		assertEquals(0, emv.checkCapkList(new byte[] { (byte) 0x92 }, RID));
		assertEquals(0, emv.delCapkList(0x92, RID));
		assertEquals(-1, emv.checkCapkList(new byte[] { (byte) 0x92 }, RID));
		emv.addCapkList(capk);
		assertEquals(0, emv.emvEmvDeleteAllCapkList());
		assertEquals(-1, emv.getCapkList(0, capkBack));

		assertEquals(0, emv.emvAddIPKRevoke(RID, (byte) 0x92, hex("001122")));
		byte[] rid = new byte[5];
		byte[] index = new byte[1];
		byte[] serial = new byte[3];
		assertEquals(0, emv.emvGetPKRevoke(0, rid, index, serial));
		assertArrayEquals(RID, rid);
		assertEquals((byte) 0x92, index[0]);
		assertArrayEquals(hex("001122"), serial);
		assertEquals(0, emv.emvDelIPKRevoke(RID, (byte) 0x92, hex("001122")));
		assertEquals(-1, emv.emvGetPKRevoke(0, rid, index, serial));
		emv.emvAddIPKRevoke(RID, (byte) 0x92, hex("001122"));
		assertEquals(0, emv.emvClearIPKRevoke());
		assertEquals(-1, emv.emvGetPKRevoke(0, rid, index, serial));
		emv.clearBackIPKey();
	}

	@Test
	public void runsATransaction() throws Exception {
		// With no AID added, selection and reading fail with -1.
		assertEquals(-1, emv.appSel(0, 1));
		assertEquals(-1, emv.readAppData());
		emv.addAidList(aid(VISA, 1, 10000));
		emv.addAidList(aid(UNIONPAY, 5, 5000));
		byte[] count = new byte[1];
		byte[] candidates = new byte[40];
		assertEquals(0, emv.getCandidateAidList(count, candidates));
		assertEquals(2, count[0]);

		sale("000000005000");
		EmvAidList selected = new EmvAidList();
		assertEquals(0, emv.getSelectedAid(selected));
		assertArrayEquals(UNIONPAY, selected.aid);
		// Of the two AIDs, UNIONPAY (priority 5) is selected, and its AID is what tag 4F holds.
		assertArrayEquals(UNIONPAY, tlv(0x4F));
		assertEquals(Emvl2.AC_TC, emv.procTrans());
		assertArrayEquals(new byte[] { 0x40 }, tlv(0x9F27));
		assertEquals(0, emv.getScriptResult(new byte[64]));

		sale("000000005001");
		// One unit above the 5000 given as UNIONPAY's floor limit, the same flow now ends in ARQC
		// with CID 0x80 instead of TC with 0x40.
		assertEquals(Emvl2.AC_ARQC, emv.eccProcTrans());
		assertArrayEquals(new byte[] { (byte) 0x80 }, tlv(0x9F27));

		emv.emvInitTLVDataForMagCard();
		emv.setTLV((short) 0x9F02, hex("000000006000"), 6);
		assertEquals(0, emv.qPbocPreTrans());
		// Before an AID is chosen for the contactless path this step fails; after
		// appSelForTouchcard and choosing index 1 it passes.
		assertEquals(-1, emv.qPbocPreTransAfterSelected());
		assertEquals(0, emv.appSelForTouchcard(0, 2));
		assertEquals(0, emv.setSelectedAidIndex((byte) 1));
		assertEquals(0, emv.qPbocPreTransAfterSelected());
		byte[] cid = new byte[1];
		// The second argument picks the outcome here: 0 gives TC with CID 0x40, 1 gives ARQC with
		// CID 0x80, written to cid[0].
		assertEquals(Emvl2.AC_TC, emv.qPbocProcTrans(cid, 0));
		assertEquals(0x40, cid[0]);
		assertEquals(Emvl2.AC_ARQC, emv.qPbocProcTrans(cid, 1));
		assertEquals((byte) 0x80, cid[0]);
		assertEquals(0, emv.emvCheckEccTransFlag());
		emv.emvGetEccBalance();
	}

	@Test
	public void keepsTheTransactionLog() {
		emv.emvInitTransLog(1);
		emv.addAidList(aid(VISA, 1, 10000));
		sale("000000001000");
		emv.procTrans();
		sale("000000002000");
		emv.procTrans();
		// Both sales were logged, so the count is 2 and record 2 holds the amount of the later
		// one.
		assertEquals(2, emv.appSelForLog(0));
		assertEquals(0, emv.readLogRecord(2));
		byte[] amount = new byte[6];
		assertEquals(6, emv.getLogItem(0x9F02, amount));
		assertArrayEquals(hex("000000002000"), amount);
		emv.clearTransLog();
		// After the log is cleared, reading record 1 fails with -1.
		assertEquals(-1, emv.readLogRecord(1));
	}

	@Test
	public void computesDesAndHash() {
		byte[] key = hex("0123456789ABCDEF");
		byte[] cipher = new byte[8];
		// Mode 1 encrypts and mode 0 decrypts; the round trip brings back the same eight bytes.
		emv.emvDes("Now is t".getBytes(), cipher, key, 1);
		assertArrayEquals(hex("3FA40E8A984D4815"), cipher);
		byte[] plain = new byte[8];
		emv.emvDes(cipher, plain, key, 0);
		assertArrayEquals("Now is t".getBytes(), plain);

		byte[] digest = new byte[20];
		// The input length 3 is passed explicitly; the digest fills 20 bytes.
		emv.emvHash("abc".getBytes(), 3, digest);
		assertArrayEquals(hex("A9993E364706816ABA3E25717850C26C9CD0D89D"), digest);
	}
}
