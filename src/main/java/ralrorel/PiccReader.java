package ralrorel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 	This class provides an interface for operating and controlling card reader.
 */
public final class PiccReader {
	private static final String TAG = "PiccReader";
	private static final boolean LOCAL_DEBUG = true;
	
	/*ExceptionCode of user cancel. */
	public static final int USER_CANCEL = -100;
	/*ExceptionCode of timeout. */
	public static final int TIMEOUT_ERROR = -1005;
	
	/*ExceptionCode of chip ID error. */
	public static final int PICC_ChipIDErr = -3500;
	/*ExceptionCode of open Module error. */
	public static final int PICC_OpenErr = -3501;
	/*ExceptionCode of not open module. */
	public static final int PICC_NotOpen = -3502;
	/*ExceptionCode of parameter error. */
	public static final int PICC_ParameterErr = -3503;
	/*ExceptionCode of hardware send timeouteerr. */
	public static final int PICC_TxTimerOut = -3504;
	/*ExceptionCode of hardware receive timeout. */
	public static final int PICC_RxTimerOut= -3505;
	/*ExceptionCode of hardware receive data over error. */
	public static final int PICC_RxDataOver= -3506;
	/*ExceptionCode of type A collision. */
	public static final int PICC_TypeAColl= -3507;
	/*ExceptionCode of hardware fifo over error. */
	public static final int PICC_FifoOver= -3508;
	/*ExceptionCode of CRC error. */
	public static final int PICC_CRCErr= -3509;
	/*ExceptionCode of SOF error. */
	public static final int PICC_SOFErr= -3510;
	/*ExceptionCode of parity error. */
	public static final int PICC_ParityErr= -3511;
	/*ExceptionCode of secrey key format error. */
	public static final int PICC_KeyFormatErr= -3512;
	/*ExceptionCode of request error. */
	public static final int PICC_RequestErr= -3513;
	/*ExceptionCode of anti collision fail. */
	public static final int PICC_AntiCollErr= -3514;
	/*ExceptionCode of UID CRC error. */
	public static final int PICC_UidCRCErr= -3515;
	/*ExceptionCode of select error. */
	public static final int PICC_SelectErr= -3516;
	/*ExceptionCode of RATS error. */
	public static final int PICC_RatsErr= -3517;
	/*ExceptionCode of attribute error. */
	public static final int PICC_AttribErr= -3518;
	/*ExceptionCode of halt error. */
	public static final int PICC_HaltErr= -3519;
	/*ExceptionCode of operate card error. */
	public static final int PICC_OperateErr= -3520;
	/*ExceptionCode of write block error. */
	public static final int PICC_WriteBlockErr= -3521;
	/*ExceptionCode of read block error. */
	public static final int PICC_ReadBlockErr= -3522;
	/*ExceptionCode of authentication failed. */
	public static final int PICC_AuthErr= -3523;
	/*ExceptionCode of APDU error. */
	public static final int PICC_ApduErr= -3524;
	/*ExceptionCode of have card. */
	public static final int PICC_HaveCard= -3525;
	/*ExceptionCode of collision. */
	public static final int PICC_Collision= -3526;
	/*ExceptionCode of card type error. */
	public static final int PICC_CardTyepErr=-3527;
	/*ExceptionCode of card state error. */
	public static final int PICC_CardStateErr=-3528;
	/*ExceptionCode of PCB error. */
	public static final int PICC_PCBErr=-3529;
	/*ExceptionCode of UID length error. */
	public static final int PICC_UidLenErr=-3530;
	/*ExceptionCode of type A smart card error. */
	public static final int PICC_ATAErr = -3531;
	/*ExceptionCode of type B smart card error. */
	public static final int PICC_ATBErr = -3532;	
	/*ExceptionCode of card lost. */
	public static final int PICC_NoCard = -3533;	
	
	/*ExceptionCode of card protocol error. */
	public static final int PICC_PROTOCOLErr = -4000;	
	static {
		// The native library is loaded from a fixed absolute path when the class initializes. A
		// load failure leaves the class unusable.
		System.load("/system/lib/libpospicc.so");
	}
	/*
	 * this inner class handles instances of this class
	 */
	private static class PiccReaderHolder {
		/**
		 * The holder class delays creating the single instance until getInstance first runs, and
		 * JVM class initialization creates it only once.
		 */
		private static PiccReader piccReader = new PiccReader();
	}
	
	/**
	 * Returns the one instance of this class.
	 */
	public static PiccReader getInstance() {
		return PiccReaderHolder.piccReader;
	}
	
	/**
	 * These is private construction method for this class
	 */
	private PiccReader() {
	};
	
	/**
	 * Shared by search and searchStop. search clears it on entry, so a stop requested before
	 * search starts is lost.
	 */
	private volatile boolean isCancel = false;
	
	/**
	 * Maps codes -3500 to -3533 and -4000 to text. USER_CANCEL, TIMEOUT_ERROR and unknown codes
	 * get the generic message.
	 */
	private String getExceptionMessage(int reason) {
		String exceptionMessage;
		switch (reason) {

		case PICC_PROTOCOLErr:
			exceptionMessage = "Card protocol error";
			break;
		case PICC_NoCard:
			exceptionMessage = "Card lost";
			break;
		case PICC_ATBErr:
			exceptionMessage = "ATB error";
			break;
		case PICC_ATAErr:
			exceptionMessage = "ATA error";
			break;
		case PICC_UidLenErr:
			exceptionMessage = "UID length error";
			break;
		case PICC_PCBErr:
			exceptionMessage = "PCB error";
			break;
		case PICC_CardStateErr:
			exceptionMessage = "Card state error";
			break;
		case PICC_CardTyepErr:
			exceptionMessage = "Card type error";
			break;
		case PICC_Collision:
			exceptionMessage = "Collision, more than one card!";
			break;
		case PICC_HaveCard:
			exceptionMessage = "Have card";
			break;
			
		case PICC_ApduErr:
			exceptionMessage = "Apdu error";
			break;
			
		case PICC_AuthErr:
			exceptionMessage = "Authentication failed";
			break;
			
		case PICC_ReadBlockErr:
			exceptionMessage = "Read block error";
			break;
		case PICC_WriteBlockErr:
			exceptionMessage = "Write block error";
			break;
			
		case PICC_OperateErr:
			exceptionMessage = "Operate card error";
			break;
			
		case PICC_HaltErr:
			exceptionMessage = "Halt card error";
			break;
			
		case PICC_AttribErr:
			exceptionMessage = "attribute error";
			break;
		case PICC_RatsErr:
			exceptionMessage = "RATS error";
			break;
			
		case PICC_SelectErr:
			exceptionMessage = "Select card error";
			break;
			
		case PICC_UidCRCErr:
			exceptionMessage = "UID CRC error";
			break;
			
		case PICC_AntiCollErr:
			exceptionMessage = "Anti-collision fail";
			break;
			
		case PICC_RequestErr:
			exceptionMessage = "Request error";
			break;
		case PICC_KeyFormatErr:
			exceptionMessage = "Key format error";
			break;
			
		case PICC_ParityErr:
			exceptionMessage = "Parity error";
			break;
		case PICC_SOFErr:
			exceptionMessage = "SOF error";
			break;
		case PICC_CRCErr:
			exceptionMessage = "CRC error";
			break;
		case PICC_FifoOver:
			exceptionMessage = "Hardware fifo overflow";
			break;
		case PICC_TypeAColl:
			exceptionMessage = "Type A collision";
			break;
		case PICC_RxDataOver:
			exceptionMessage = "Hardware receive data overflow";
			break;
		case PICC_RxTimerOut:
			exceptionMessage = "Hardware receive timeout";
			break;
		case PICC_TxTimerOut:
			exceptionMessage = "Hardware Send timeout";
			break;
		case PICC_ParameterErr:
			exceptionMessage = "Parameter error";
			break;
		case PICC_NotOpen:
			exceptionMessage = "Not Open module";
			break;
		case PICC_OpenErr:
			exceptionMessage = "Open module error";
			break;
		case PICC_ChipIDErr:
			exceptionMessage = "Chip ID error";
			break;
		default:
			exceptionMessage = "unkown error";
			break;
		}
		return exceptionMessage;
	}

	/**
	 * Always throws, so code after a call to it never runs, even though the compiler treats the
	 * call as returning normally.
	 */
	private void processLocalException(int result) throws PiccException {
		throw new PiccException(getExceptionMessage(result));
	}
	
	/**
	 * Open Card reader
	 * @throws PiccException
	 * @throws IOException
	 */
	public void open() throws PiccException, IOException {
		int ret;
		ret = _picc_open();
		if (ret != 0) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
	}

	/**
	 * Close Card reader
	 * @throws PiccException
	 * @throws IOException
	 */
	public void close() throws PiccException, IOException {
		int ret;
		ret = _picc_close();
		if (ret != 0) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
	}

	/**
	 * Check if there is a card in Scope.
	 * @param cardType
	 * 	the type of card 'A' Only TypeA card 'B' Only TypeB card <p>
	 * 	'A' and 'B' is received in turn.
	 * @param timeoutMS
	 * 	the time out value 
	 * @param piccInterface
	 * 	called back with the result and the card instance when cards are detected. 
	 * @return value
     * @See {@link #PiccReader.USER_CANCEL}
     * @See {@link #PiccReader.TIMEOUT_ERROR}
     * @See {@link #PiccReader.PICC_UidLenErr}
     * @See {@link #PiccReader.PICC_PCBErr}
     * @See {@link #PiccReader.PICC_CardStateErr}
     * @See {@link #PiccReader.PICC_CardTyepErr}
     * @See {@link #PiccReader.PICC_Collision}
     * @See {@link #PiccReader.PICC_ApduErr}
     * @See {@link #PiccReader.PICC_AuthErr}
     * @See {@link #PiccReader.PICC_ReadBlockErr}
     * @See {@link #PiccReader.PICC_WriteBlockErr}
     * @See {@link #PiccReader.PICC_OperateErr}
     * @See {@link #PiccReader.PICC_HaltErr}
     * @See {@link #PiccReader.PICC_AttribErr}
     * @See {@link #PiccReader.PICC_SelectErr}
     * @See {@link #PiccReader.PICC_UidCRCErr}
     * @See {@link #PiccReader.PICC_AntiCollErr}
     * @See {@link #PiccReader.PICC_RequestErr}
     * @See {@link #PiccReader.PICC_KeyFormatErr}
     * @See {@link #PiccReader.PICC_ParityErr}
     * @See {@link #PiccReader.PICC_SOFErr}
     * @See {@link #PiccReader.PICC_CRCErr}
     * @See {@link #PiccReader.PICC_FifoOver}
     * @See {@link #PiccReader.PICC_TypeAColl}
     * @See {@link #PiccReader.PICC_RxDataOver}
     * @See {@link #PiccReader.PICC_RxTimerOut}
     * @See {@link #PiccReader.PICC_TxTimerOut}
     * @See {@link #PiccReader.PICC_ParameterErr}
     * @See {@link #PiccReader.PICC_NotOpen}
     * @See {@link #PiccReader.PICC_OpenErr}
     * @See {@link #PiccReader.PICC_ChipIDErr}
	 * @throws PiccException, IOException.
	 */
	public int search(byte cardType, int timeoutMS, PiccInterface piccInterface)
			throws PiccException, IOException {
		int result;
		int ret;
		// cardType is widened from byte to char, and 'A' and 'B' pass through unchanged. A
		// non-zero start result is returned directly, with no callback and no exception.
		ret = _picc_start_search((char) cardType);
		if (ret != 0) {
			return ret;
		}
		ContactlessCard contactlessCard = new ContactlessCard();

		/* start object. */
		long start = System.currentTimeMillis();
		/* end object. */
		long end = 0;
		isCancel = false;

		// Each pass checks timeout, then cancel, then detection, with no pause between passes.
		while (true) {
			end = System.currentTimeMillis();
			if (end - start >= timeoutMS) {
				result = TIMEOUT_ERROR;
				/* stop searching. */
				IOExceptionProcess.assertIOException(_picc_stop_search());
				break;
			}
			if (isCancel) {
				result = USER_CANCEL;
				/* stop searching. */
				IOExceptionProcess.assertIOException(_picc_stop_search());
				break;
			}
			// Only a return of exactly 1 counts as a detection. Any other value keeps the loop
			// polling until timeout or cancel.
			if (_picc_detected() == 1) {
				// If getInfo throws, the exception leaves search and the callback is never made.
				contactlessCard = getInfo();
				result = 0;
				break;
			}
		}
		// The callback runs on the calling thread before search returns the same result. On
		// timeout or cancel it receives the empty ContactlessCard.
		piccInterface.getContactlessCard(result, contactlessCard);
		return result;
	}

	/**
	 * Stop the card. call Back search operation launch immediately.
	 * If this method works correctly, the frontend component will receive a callback stub immediately when the contactLess card searchStop.
	 * Exact error Code is: "-100"
	 */
	public void searchStop() {
		isCancel = true;
	}
	
	private ContactlessCard getInfo()  throws PiccException, IOException {
		int i;
		// Info layout: byte 0 is the card type, byte 1 the UID length, then the UID, so the UID
		// can be 0 to 30 bytes.
		byte[] receive = new byte[32];
		IOExceptionProcess.assertIOException(_picc_read_info(receive));
		byte cardType = receive[0];
		byte serialNoLength = receive[1];
		// A length byte above 127 reads as negative and is rejected here too.
		if (serialNoLength < 0 || serialNoLength > receive.length - 2) {
			processLocalException(PICC_UidLenErr);
		}
		byte[] serialNo = new byte[serialNoLength];
		for (i = 0; i < serialNoLength; i++)
			serialNo[i] = receive[2 + i];
		// A detected card starts in state 3.
		return new ContactlessCard(3, cardType, serialNo);
	}

	/**
	 * Transmits the provided command APDU over the Contactless Card connection
	 * represented by this Card object. 
	 * @param command
	 * 	command APDU
	 * @return response ResponseAPDU.
	 */
	public ResponseApdu transmit(CommandApdu command) throws PiccException, IOException {
		int ret;
		byte[] commandBytes = command.getTransmitBytes();
		// Response layout: two big-endian length bytes, then that many bytes plus two more. The
		// length header may be at most 546 so the copy ends at byte 550.
		byte[] responseBytes = new byte[550];
		ret = _picc_command(commandBytes, responseBytes);
		if (ret != 0) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
		// Example: header bytes 0x00 0x10 give 16, so 18 bytes are copied starting at offset 2.
		int responseApduLength = ((responseBytes[0] & 0xff) << 8)
				+ (responseBytes[1] & 0xff);
		if (responseApduLength + 2 > responseBytes.length - 2) {
			processLocalException(PICC_ApduErr);
		}
		byte[] responseApdu = new byte[responseApduLength + 2];
		System
				.arraycopy(responseBytes, 2, responseApdu, 0,
						responseApdu.length);
		return new ResponseApdu(responseApdu);
	}
	
	/**
	 * Transmits the provided command APDU over the Contactless Card connection
	 * represented by this Card object. 
	 * @param command
	 * 	command APDU
	 * @param response
	 * 	response APDU
	 * @return return data length
	 */
	public int transmit(ByteBuffer command, ByteBuffer response) throws PiccException, IOException {
		ResponseApdu responseApdu = transmit(new CommandApdu(command));
		byte[] binaryResponse = responseApdu.getBytes();
		// ByteBuffer.put throws BufferOverflowException if fewer bytes remain than the response
		// holds. Otherwise the position advances by the response length.
		response.put(binaryResponse);
		return binaryResponse.length;
	}
	
	/**
	 * Transmits the provided command APDU over the Contactless Card connection
	 * represented by this Card object.  
	 * @param command
	 * 	command APDU
	 * @param response
	 * 	response APDU
	 * @return return data length
	 */
	public int transmit(byte[] command, byte[] response) throws PiccException, IOException {
		ResponseApdu responseApdu = transmit(new CommandApdu(command));
		byte[] binaryResponse = responseApdu.getBytes();
		// The caller's array must hold the whole response, or arraycopy throws
		// IndexOutOfBoundsException after the card has already answered.
		System.arraycopy(binaryResponse, 0, response, 0, binaryResponse.length);
		return binaryResponse.length;
	}

	/**
	 * Wait ContactLess card to be removed.
	 * @param contactlessCard
	 * 	the instance of ContactLess card
	 */
	public void waitForRemove(ContactlessCard contactlessCard)
			throws PiccException, IOException {
		// The native removal wait is skipped when the state is already 0. The state becomes 0 only
		// after the driver returns 0.
		if (contactlessCard.getState() != 0) {
			int ret;
			ret = _picc_remove();
			if (ret != 0) {
				IOExceptionProcess.assertIOException(ret);
				processLocalException(ret);
			}
			contactlessCard.setState(0);
		}
	}

	/**
	 * Puts the card in the HALT state.
	 * @param contactlessCard
	 * 	the instance of ContactLess card
	 */
	public void halt(ContactlessCard contactlessCard) throws PiccException,
			IOException {
		// The halt is skipped when the state is already 4. If the driver fails, the state is left
		// unchanged.
		if (contactlessCard.getState() != 4) {
			int ret;
			ret = _picc_halt();
			if (ret != 0) {
				IOExceptionProcess.assertIOException(ret);
				processLocalException(ret);
			}
			contactlessCard.setState(4);
		}
	}

	/**
	 * Reset contact less card, power and other control.
	 * @param contactlessCard
	 * 	the instance of ContactLess card
	 */
	public void reset(ContactlessCard contactlessCard)
			throws PiccException, IOException {
		// Only cards of type 'A' are reset. For any other type this returns without calling the
		// driver.
		if (contactlessCard.getType() == 'A') {
			int ret;
			ret = _picc_reset();
			if (ret != 0) {
				IOExceptionProcess.assertIOException(ret);
				processLocalException(ret);
			}
		}
	}

	/**
	 * M1Card authority <br/>
	 * Notice: there is no Exception in this method, the exception code will directly return to the value ret
	 * @param type <br/>
	 * "A": key A; "a": key a; "B": key B; "b": key b 
	 * @param blkNo
	 * 		the number of block
	 * @param password
	 * 		the password of M1Card
	 * @return ret
	 * 	ExceptionMessage: 
	 * 		@See{@link #PiccReader.PICC_KeyFormatErr} 
     *		@See{@link #PiccReader.PICC_CardStateErr} 
	 * 		@See{@link #PiccReader.PICC_NoCard} 
	 * 		@See{@link #PiccReader.PICC_AuthErr} 
	 */
	public int m1Authority(char type, char blkNo, byte[] password, byte[] serialNo) {
		// The M1 methods return the driver code directly, with no argument checks, no exceptions
		// and no IOException mapping.
		return _picc_m1_authority(type, blkNo, password, serialNo);
	}
	
	/**
	 * M1Card read the block<br/>
	 * Notice: there is no Exception in this method, the exception code will directly return to the value ret
	 * 
	 * @param blkNo
	 * 		the number of block
	 * @param blkValue
	 * 		the blockvalue
	 * @return ret
	 * 	ExceptionMessage: 
	 * 		@See{@link #PiccReader.PICC_KeyFormatErr} 
	 * 		@See{@link #PiccReader.PICC_CardStateErr} 
	 * 		@See{@link #PiccReader.PICC_NoCard} 
	 * 		@See{@link #PiccReader.PICC_AuthErr} 
	 * 		@See{@link #PiccReader.PICC_ReadBlockErr}  
	 */
	public int m1ReadBlock(char blkNo, byte[] blkValue) {
		// blkValue goes to the driver as given, and its size is not checked here.
		return _picc_m1_read_block(blkNo, blkValue);
	}
	
	/**
	 * M1Card write the block<br/>
	 * Notice: there is no Exception in this method, the exception code will directly return to the value ret
	 * 
	 * @param blkNo
	 * 		the number of block
	 * @param blkValue
	 * 		the blockvalue
	 * @return ret
	 * 	ExceptionMessage: 
	 * 		@See{@link #PiccReader.PICC_KeyFormatErr} 
	 * 		@See{@link #PiccReader.PICC_CardStateErr} 
	 * 		@See{@link #PiccReader.PICC_NoCard} 
	 * 		@See{@link #PiccReader.PICC_AuthErr} 
	 * 		@See{@link #PiccReader.PICC_WriteBlockErr} 
	 */
	public int m1WriteBlock(char blkNo, byte[] blkValue) {
		return _picc_m1_write_block(blkNo, blkValue);
	}
	
	/**
	 * M1Card operate the block<br/>
	 * Notice: there is no Exception in this method, the exception code will directly return to the value ret
	 * 
	 * @param type
	 * 		“+”    +value ; "-"    -value;  "="   get value
	 * @param blkNo
	 * 		the number of block
	 * @param value
	 * 		the blockvalue
	 * @param updateBlkNo
	 * 		the number of update block
	 * @return ret
	 * 	ExceptionMessage: 
	 * 		@See{@link #PiccReader.PICC_KeyFormatErr} 
	 * 		@See{@link #PiccReader.PICC_CardStateErr} 
	 * 		@See{@link #PiccReader.PICC_NoCard} 
	 * 		@See{@link #PiccReader.PICC_AuthErr} 
	 * 		@See{@link #PiccReader.PICC_OperateErr} 
	 */
	public int m1Operate(char type, char blkNo, byte[] value, char updateBlkNo) {
		// The type character is passed to the driver unchecked.
		return _picc_m1_operate(type, blkNo, value, updateBlkNo);
	}
	
	private native int _picc_open();

	private native int _picc_close();

	private native int _picc_start_search(char cardType);

	private native int _picc_stop_search();

	private native int _picc_detected();

	private native int _picc_read_info(byte[] info);

	private native int _picc_command(byte[] command, byte[] response);

	private native int _picc_remove();
	
	private native int _picc_halt();
	
	private native int _picc_reset();

	private native int _picc_m1_authority(char type, char blkNo, byte[] password, byte[] serialNo);

	private native int _picc_m1_read_block(char blkNo, byte[] blkValue);

	private native int _picc_m1_write_block(char blkNo, byte[] blkValue);
	
	private native int _picc_m1_operate(char type, char blkNo, byte[] value, char updateBlkNo);
}
