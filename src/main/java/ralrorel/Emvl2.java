/*
 * Exposes an EMV card-processing engine from a native library as one shared Java object. The
 * library is loaded from a fixed system path when the class initializes. Most public methods pass
 * their arguments straight to a matching private native method and return its result unchanged.
 * Parameters, AID and CAPK lists, revocation entries, TLV data and logs therefore live on the
 * native side, not in Java fields. `init` and `appInit` send the app's package name, as
 * zero-terminated bytes, to the library.
 */
package ralrorel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 *
 * EMVL2核心库接口包
 *
 */
public final class Emvl2 {
	public static final int EMV_CORE   = 0;
	public static final int PBOC_CORE  = 1;
	public static final int QPBOC_CORE = 2;
	
	/**
	 * 0x03 equals 0x01 | 0x02, so these TAC selectors are separate codes rather than bits that can
	 * be OR'ed together.
	 */
	public static final  byte TAC_DENIAL       = 0x01;
	public static final  byte TAC_ONLINE       = 0x02;
	public static final  byte TAC_DEFAULT      = 0x03;
	
	public static final int MAX_AID_ITEMS           = 16;
	
	
	public static final int ENGLISH= 0;
 
	public static final int CHINESE= 1;
	
	 
	/**
	 * Application cryptogram kinds numbered 0 to 2; compare them by equality, because AC_AAC is
	 * zero and has no bit to test.
	 */
	public static final byte AC_AAC             = 0x00;
	public static final byte AC_TC              = 0x01;
	public static final byte AC_ARQC            = 0x02;
	 /**
	  * Each transaction type is a distinct single bit, from 0x01 up to 0x80, so a value can be
	  * checked with a mask, for example (type & TYPE_GOODS) != 0.
	  */
	 public static final byte TYPE_CASH          = 0x01;
	public static final byte TYPE_GOODS         = 0x02;
	public static final byte TYPE_SERVICE       = 0x04;
	public static final byte TYPE_CASHBACK      = 0x08;
	public static final byte TYPE_INQUIRY       = 0x10;
	public static final byte TYPE_PAYMENT       = 0x20;
	public static final byte TYPE_ADMINISTRATIVE = 0x40;
	/**
	 * 0x80 is 128, which is above the byte maximum of 127, so the cast is required and the stored
	 * value is -128.
	 */
	public static final byte TYPE_TRANSFER      = (byte)0x80;
	
	/**
	 * Capacity limits for AIDs, CAPKs and revoked CAPKs. MAX_AID_ITEMS above is a separate limit
	 * of 16.
	 */
	public static final int MAX_AID_NUM             = 32;
	public static final int MAX_CAPK_NUM            = 64;
	public static final int MAX_CAPKREVOKE_NUM      = 96;
	

	/**
	 * AID match modes; FULL_MATCH is 1 and PART_MATCH is 0.
	 */
	public static final  byte PART_MATCH           = 0x00;
	public static final  byte FULL_MATCH           = 0x01;
	/* emvIoCtrl 控制项：打印凭条标志 */
	public static final char EMV_SET_PRINTRECEIPTFLG =1;
	/**
	 * The get code is the set code with the high bit added: 0x80 | 0x01 = 0x81. This lets one
	 * emvIoCtrl entry point tell reading apart from writing.
	 */
	public static final char EMV_GET_PRINTRECEIPTFLG =0x81;
	
	
	 
	
	/**
	 * Holder idiom: the JVM creates the single instance when getInstance first touches this class,
	 * and class initialization makes that creation thread-safe without locking.
	 */
	private static class Emvl2Holder {
		private static Emvl2 emvl2 = new Emvl2();
	}
	
	public static Emvl2 getInstance(){
		return Emvl2Holder.emvl2;
	}

	/**
	 * The constructor is private, so getInstance is the only way to get the object.
	 */
	private Emvl2() {

	}

	static {
		// System.load needs an absolute path. If the file is missing or cannot be linked, class
		// initialization fails with an UnsatisfiedLinkError before any method can run.
		System.load("/system/lib/libposemvl2.so");
	}
	
	/**
	 * 将当前应用包名传给EMV库
	 * @return 固定返回-1
	 */
	public int init(Context context){
		// ret is never reassigned, so the method reports nothing about whether the package lookup
		// or the native call succeeded.
		int ret = -1;
		
		String packageName = "";
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Appending "\0" puts a zero byte at the end of the array that getBytes produces, in
			// the platform default charset, so the native side can read it as a C string.
			packageName = info.packageName + "\0";
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the name stays empty, and the array passed on has no terminating
			// zero byte.
			e.printStackTrace();
		}
		
		_emv_setpacketname(packageName.getBytes());

		return ret;
	}
	
	/**
	 * Separate from init: this one calls the native initializer and returns its code, while init
	 * only hands over the package name.
	 */
	public int emvinit(){
		return _emv_init();
	}
	
	/**
	 * 获取EMV库版本号
	 * @param Version
	 * @return 返回版本号的长度
	 */
	public int getVer(byte[] Version){
		return _emv_getver(Version);
	}
	
	/**
	 * 清除交易日志
	 */
	public void clearTransLog(){
		_emv_cleartranslog();
	}
	
	/**
	 * 获取EMV相关参数
	 * @param emvLibParam
	 * @return  返回执行结果码
	 */
	public int getLibParam(EmvLibParam emvLibParam){
		return _emv_getlibparam(emvLibParam);
	}
	
	/**
	 * 设置EMV相关参数
	 * @param emvLibParam
	 * @return  返回执行结果码
	 */
	public int setLibParam(EmvLibParam emvLibParam){
		return _emv_setlibparam(emvLibParam);
	}
	
	/**
	 * 设置EMV终端参数
	 * @param emvTermParam
	 * @return  返回执行结果码
	 */
	public int setTermParam(EmvTermParam emvTermParam){
		return _emv_settermparam(emvTermParam);
	}
	
	/**
	 * 获取EMV终端参数
	 * @param emvTermParam
	 * @return  返回执行结果码
	 */
	public int getTermParam(EmvTermParam emvTermParam){
		return _emv_gettermparam(emvTermParam);
	}
	
	/**
	 * 根据Tag获取数据
	 * @param tag
	 * @param dataOut
	 * @param dataLen
	 * @return  返回执行结果码
	 */
	public int getTLV(short tag, byte[] dataOut, int[] dataLen){
		// dataLen is an array because Java passes an int by value. Using an array gives the native
		// side a slot it can write back into, normally element 0, for the caller to read.
		return _emv_gettlv(tag, dataOut, dataLen);
	}
	
	/**
	 * 根据Tag设置数据
	 * @param tag
	 * @param dataIn
	 * @param dataLen
	 * @return  返回执行结果码
	 */
	public int setTLV(short tag, byte[] dataIn, int dataLen){
		// The length is passed by value here, so the caller controls how many bytes of dataIn the
		// native side is asked to use.
		return _emv_settlv(tag, dataIn, dataLen);
	}
	
	/**
	 * 获取脚本结果
	 * @param result
	 * @return  返回执行结果码
	 */
	public int getScriptResult(byte[] result){
		return _emv_getscriptresult(result);
	}
	
	/**
	 * 添加EMV支持的AID列表
	 * @param emvAidList
	 * @return  返回执行结果码
	 */
	public int addAidList(EmvAidList emvAidList){
		return _emv_addaidlist(emvAidList);
	}
	
	/**
	 * 获取EMV支持的AID列表
	 * @param index
	 * @param emvAidList
	 * @return  返回执行结果码
	 */
	public int getAidList(int index, EmvAidList emvAidList){
		return _emv_getaidlist(index, emvAidList);
	}

	/**
	 * 获取当前选中的AID
	 * @param emvAidList
	 * @return  返回执行结果码
	 */
	public int getSelectedAid(EmvAidList emvAidList){
		return _emv_getselectedaid(emvAidList);
	}
	
	/**
	 * 删除EMV支持的AID列表指定数据
	 * @param AID
	 * @param aidLen
	 * @return  返回执行结果码
	 */
	public int delAidList(byte[] AID, int aidLen){
		return _emv_delaidlist(AID, aidLen);
	}
	
	/**
	 * 获取匹配AID列表
	 * @param aidNumber
	 * @param aidList
	 * @return  返回执行结果码
	 */
	public int getCandidateAidList(byte aidNumber[] ,byte aidList[]){
		// Both arguments are caller-owned arrays. aidNumber is passed as an array, not a byte, so
		// the native side can fill it just as it fills aidList.
		return _emv_getcandidateaidlist(aidNumber, aidList);
	}
	
	/**
	 * 删除CAPK列表指定数据
	 * @param keyID
	 * @param RID
	 * @return
	 */
	public int delCapkList(int keyID, byte[] RID){
		return _emv_delcapklist(keyID, RID);
	}
	
	/**
	 * 检查CAPK列表
	 * @param KeyID
	 * @param RID
	 * @return
	 */
	public int checkCapkList(byte[] KeyID, byte[] RID){
		return _emv_checkcapklist(KeyID, RID);
	}
	
	/**
	 * 应用选择
	 * @param slot
	 * @param nTransNo
	 * @return
	 */
	public int appSel(int slot, long nTransNo){
		// nTransNo is a long and is handed to the native call as is, with no range check on the
		// Java side.
		return _emv_appsel(slot, nTransNo);
	}
	
	/**
	 * Takes only the slot, unlike appSel, which also takes a transaction number.
	 */
	public int appSelForLog(int slot){
		return _emv_appselforlog(slot);
	}
	
	/**
	 * tagData is a caller buffer; the int result comes straight from the native call.
	 */
	public int getLogItem(int tag, byte[] tagData){
		return _emv_getlogitem(tag, tagData);
	}
	
	
	public int readAppData(){
		return _emv_readappdata();
	}
	
	public int cardAuth(){
		return _emv_cardauth();
	}
	
	public int procTrans(){
		return _emv_proctrans();
	}
	
	public int eccProcTrans(){
		return _emv_eccproctrans();
	}
	
	
	public int qPbocPreTrans(){
		return _emv_qpbocpretrans();
	}
	
	public int qPbocPreTransAfterSelected(){
		return _emv_qpbocpretransafterselected();
	}	
	/**
	 * cid is a caller-owned array passed alongside the online int; neither is inspected in Java.
	 */
	public int qPbocProcTrans(byte[] cid, int online){
		return _emv_qpbocproctrans(cid, online);
	}

	
	/**
	 * 添加CAPK列表数据
	 * @param emvCapkList
	 * @return  返回执行结果码
	 */
	public int addCapkList(EmvCapkList emvCapkList){
		return _emv_addcapklist(emvCapkList);
	}
	
	/**
	 * 获取CAPK列表
	 * @param index 
	 * @param emvCapkList 
	 * @return  返回执行结果码
	 */
	public int getCapkList(int index, EmvCapkList emvCapkList){
		return _emv_getcapklist(index, emvCapkList);
	}
	
	
	/**
	 * 清除所有IPK证书撤回列表数据
	 * @return
	 */
	public int emvClearIPKRevoke() {
		return _emv_ClearIPKRevoke();
	}	
	
	/**
	 * 添加IPK证书撤回
	 * @param ArrayRid
	 * @param capki
	 * @param ArrayCertSerial
	 * @return
	 */
	public byte emvAddIPKRevoke(byte[] ArrayRid, byte capki,
			byte[] ArrayCertSerial) {
		// The result is a byte here, not an int like most other wrappers, because the native
		// method itself returns a byte.
		return _emv_AddIPKRevoke(ArrayRid, capki, ArrayCertSerial);
	}	
	
	/**
	 * 删除IPK证书撤回列表指定数据
	 * @param ArrayRid
	 * @param capki
	 * @param ArrayCertSerial
	 * @return
	 */
	public byte emvDelIPKRevoke(byte[] ArrayRid, byte capki,
			byte[] ArrayCertSerial) {
		return _emv_DelIPKRevoke(ArrayRid, capki, ArrayCertSerial);
	}	
	
	/**
	 * 获取IPK证书撤回
	 * @param Index
	 * @param ArrayRid
	 * @param ArrayCapkIndex
	 * @param ArrayCertSerial
	 * @return  返回执行结果码
	 */
	public byte emvGetPKRevoke(int Index, byte[] ArrayRid,
			byte[] ArrayCapkIndex, byte[] ArrayCertSerial) {
		// Three output arrays are passed in together. Each must be allocated by the caller before
		// the call, since the native side receives only references.
		return _emv_GetPKRevoke(Index, ArrayRid, ArrayCapkIndex,
				ArrayCertSerial);
	}	

	/**
	 * 读取指定日志
	 * @param nLogNo
	 * @return  返回执行结果码
	 */
	public int readLogRecord(int nLogNo){
		return _emv_readlogrecord(nLogNo);
		
	}
	
	/**
	 * 清除IP公钥
	 */
	public void clearBackIPKey(){
		_emv_clearbackipkey();
	}

	/**
	 * 设置选择的AID索引号
	 * @param index
	 * @return  返回执行结果码
	 */
	public int setSelectedAidIndex(byte index){
		return _emv_setselectedaidindex(index);
	}
	
	/**
	 * 新加应用选择接口，非接专用
	 * @param slot
	 * @param nTransNo
	 * @return  返回执行结果码
	 */
	public int appSelForTouchcard(int slot, long nTransNo){
		return _emv_appselfortouchcard(slot, nTransNo);
	}
	
	/**
	 * 
	 * 功能： 控制参数接口
	 * @param ioname: EMV_SET_PRINTRECEIPTFLG: 设置打印凭条标志
	 *                EMV_GET_PRINTRECEIPTFLG: 获取打印凭条标志
	 * @param arrayIOValue: EMV_SET_PRINTRECEIPTFLG：设置的标志值
	 * 					 EMV_GET_PRINTRECEIPTFLG：获取的标志值
	 * 
	 * @return 无 
	 */	
	public void emvIoCtrl(char ioname,int[] arrayIOValue) {
		// The native method returns void, so any value read back under EMV_GET_PRINTRECEIPTFLG
		// comes only through arrayIOValue.
		_emv_IoCtrl(ioname, arrayIOValue) ;
	}	
	
	/**
	 * 
	 * 功能： DES运算
	 * @param input: 输入数据
	 * @param output: 数据结果
	 * @param deskey: 密钥
	 * @param mode: 运算模式
	 * 
	 * @return 无 
	 */
	public void emvDes(byte[] input, byte[] output, byte[] deskey, int mode) {
		// output must be allocated by the caller; the native method returns nothing, so results
		// and errors are not reported through a return value.
		_emv_Des(input, output, deskey, mode) ;
	}
	
	/**
	 * 
	 * 功能：哈希运算
	 * @param DataIn: 输入数据
	 * @param DataInLen: 输入数据长度
	 * @param DataOut: 数据结果
	 * 
	 * @return 无 
	 */
	public void emvHash(byte[] DataIn, int DataInLen, byte[] DataOut) {
		// The length travels separately from the array, so it can be smaller than DataIn.length to
		// hash only a leading part.
		_emv_Hash(DataIn, DataInLen, DataOut) ;
	}
	
	// 首次运行初始化
	public void emvFirstRunInit() {
		_emv_FirstRunInit(  );
	}
	
	public void emvDelAllParaFiles() {
		_emv_DelAllParaFiles(  );
	}
	
	public void emvInitTLVDataForMagCard(   ) {
		_emv_InitTLVDataForMagCard(   )  ;
	}
	
	public void emvInitTLVData() {
		_emv_InitTLVData(); 
	}
	
	/**
	 * Returns the native result directly.
	 */
	public int  emvInputAmount() {
	
		return  _emv_InputAmount(  ) ;
	}	
	/**
	 * ClearFlag is forwarded unchanged; its meaning is defined by the native side.
	 */
	public void emvInitTransLog(int ClearFlag) {
		 _emv_InitTransLog( ClearFlag );
	}
	public  int  emvCheckEccTransFlag( ) {
		return _emv_CheckEccTransFlag( ) ;
	}	
	
	public void emvGetEccBalance() {
		  _emv_GetEccBalance( ) ;
	}

	public  int   emvEmvDeleteAllAidList(   ) {
		return _emv_EmvDeleteAllAidList(  ) ;		
	}
	
	public int    emvEmvDeleteAllCapkList(    ) {
		return _emv_EmvDeleteAllCapkList( ) ;			
	}
	
	/**
	 * Sends the same bytes as init, through the shared getPackageName helper, but returns nothing.
	 */
	public void appInit(Context context) {
		_emv_setpacketname(getPackageName(context).getBytes());
	}
	
	/**
	 * Looks up this app's own package. The context must be non-null, since its methods are called
	 * before the try block can catch anything.
	 */
	private String getPackageName(Context context) {
		String packageName = "";
		PackageManager packageManager = null;
		PackageInfo info = null;
		try {
			packageManager = context.getPackageManager();
			info = packageManager
					.getPackageInfo(context.getPackageName(), 0);
			// info.packageName is read from the PackageInfo rather than reusing
			// context.getPackageName(), and then terminated with a zero byte.
			packageName = info.packageName + "\0";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return packageName;
	}
	
	public void emvSetReadCardType(byte bReadType){
		_emv_SetReadCardType(bReadType);
	}
	
	
	/**
	 * JNI links each of these declarations by its mangled name unless it is registered explicitly;
	 * for example, _emv_init becomes Java_ralrorel_Emvl2__1emv_1init, because each underscore in a
	 * Java name is encoded as "_1".
	 */
	private native int _emv_init();
	
	private native int _emv_getver(byte[] Version);
	
	private native void _emv_cleartranslog();
	
	private native int _emv_getlibparam(EmvLibParam emvLibParam);
	
	private native int _emv_setlibparam(EmvLibParam emvLibParam);
	
	private native int _emv_settermparam(EmvTermParam emvTermParam);
	
	private native int _emv_gettermparam(EmvTermParam emvTermParam);
	
	/**
	 * Native counterpart of getTLV; DataLen is the one-element array used to write the length
	 * back.
	 */
	private native int _emv_gettlv(short tag, byte[] dataOut, int[] DataLen);
	
	private native int _emv_settlv(short tag, byte[] dataIn, int DataLen);
	
	private native int _emv_getscriptresult(byte[] result);
	
	private native int _emv_addaidlist(EmvAidList emvAidList);
	
	private native int _emv_getaidlist(int index, EmvAidList emvAidList);
	
	private native int _emv_getselectedaid(EmvAidList emvAidList);
	
	private native int _emv_delaidlist(byte[] AID, int len);
	
	private native int _emv_getcandidateaidlist(byte aidNumber[] ,byte aidList[]);
	
	private native int _emv_delcapklist(int keyID, byte[] RID);
	
	private native int _emv_checkcapklist(byte[] KeyID, byte[] RID);
	
	private native int _emv_appsel(int slot, long nTransNo);
	
	private native int _emv_appselforlog(int slot);
	
	private native int _emv_getlogitem(int tag, byte[] dataOut);
	
	private native int _emv_readappdata();
	
	private native int _emv_cardauth();
	
	private native int _emv_proctrans();
	
	private native int _emv_eccproctrans();
	
	private native int _emv_qpbocpretrans();	
	private native int _emv_qpbocpretransafterselected();
	private native int _emv_qpbocproctrans(byte[] cid, int online);
	
	private native int _emv_addcapklist(EmvCapkList emvCapkList);
	
	private native int _emv_getcapklist(int index, EmvCapkList emvCapkList);
	
	private native int _emv_addipkrevoke(byte[] rid, byte capki, byte[] certSerial);
	
	private native int _emv_readlogrecord(int nLogNo);
	
	private native void _emv_clearbackipkey();
	
	private native int _emv_setselectedaidindex(byte index);	
		
	/**
	 * Receives the raw package-name bytes, including the trailing zero byte added by the callers.
	 */
	private native void _emv_setpacketname(byte[] packageName);
	
	private native void _emv_IoCtrl(char ioname,int[] arrayIOValue);
	
	private native void _emv_Des(byte[] input, byte[] output, byte[] deskey, int mode);
	
	private native void _emv_Hash(byte[] DataIn, int DataInLen, byte[] DataOut);
	
	private native void _emv_FirstRunInit(   );
	
	private native void _emv_DelAllParaFiles(   );
	
	  ////  公钥撤回列表
	private native int _emv_ClearIPKRevoke(   );
	
	/**
	 * The revocation natives return byte, while _emv_ClearIPKRevoke above returns int, so their
	 * wrappers differ in result type.
	 */
	private native byte _emv_AddIPKRevoke(byte[] ArrayRid,byte capki,byte[] ArrayCertSerial);
	
	private native byte _emv_DelIPKRevoke(byte[] ArrayRid,byte capki,byte[] ArrayCertSerial);
	
	private native byte _emv_GetPKRevoke(int Index,byte[] ArrayRid,byte[] ArrayCapkIndex,byte[] ArrayCertSerial);
	
	private native void _emv_InitTLVDataForMagCard(   );
	
	private native void _emv_InitTLVData(   );
	
	private native int _emv_InputAmount(    );
	
	private native void _emv_InitTransLog( int ClearFlag );	
	
	private native int _emv_CheckEccTransFlag(   );
	
	private native void _emv_GetEccBalance(   );
	private native int _emv_EmvDeleteAllAidList(    );
	private native int _emv_EmvDeleteAllCapkList(  );
	
	/**
	 * bReadType is forwarded unchanged from emvSetReadCardType.
	 */
	private native void _emv_SetReadCardType(byte bReadType);
	
	/**
	 * Contactless counterpart of _emv_appsel with the same slot and transaction-number parameters.
	 */
	private native int _emv_appselfortouchcard(int slot, long nTransNo);
	

}
