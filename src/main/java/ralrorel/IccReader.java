package ralrorel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 	This class provides an interface for accessing the contact card reader. 
 */
public final class IccReader {

	/* build-in IC slot No. */
	public static final byte ICCARD_SLOT = 0;
	/* built-in PSAM slot No. */
	public static final byte PSAMCARD_SLOT1 = 1;
	/* PSAM slot No. */
	public static final byte PSAMCARD_SLOT2 = 2;
	/* PSAM slot No. */
	public static final byte PSAMCARD_SLOT3 = 3;
	/* PSAM slot No.  */
	public static final byte PSAMCARD_SLOT4 = 4;
	
	/* 5V card */
	public static final byte CARD_VCC_5V = 1;
	/* 3.3V card */
	public static final byte CARD_VCC_3V = 2;
	/* 1.8V card */
	public static final byte CARD_VCC_1V8 = 3;

	private static final int SC_VCCERR = -2100;
	private static final int SC_SLOTERR = -2101;
	private static final int SC_PARERR = -2102;
	private static final int SC_PARAERR = -2103;
	private static final int SC_PROTOCALERR = -2104;
	private static final int SC_DATALENERR = -2105;
	private static final int SC_CARDOUT = -2106;
	private static final int SC_NORESET = -2107;
	private static final int SC_TIMEOUT = -2108;
	private static final int SC_PPSERR = -2109;
	private static final int SC_ATRERR = -2110;
	private static final int SC_APDUERR = -2111;

	static {
		// The native library is loaded from a fixed absolute path when the class initializes. If
		// System.load fails, the class cannot be used at all.
		System.load("/system/lib/libposicc.so");
	}
	/*
	 * this inner class handles instances of this class
	 */
	private static class IccReaderHolder {
		/**
		 * The holder class delays creating the single instance until getInstance first runs. JVM
		 * class initialization makes sure it is created only once across threads.
		 */
		private static IccReader iccReader = new IccReader();
	}

	/**
	 * Returns the one instance of this class.
	 */
	public static IccReader getInstance() {
		return IccReaderHolder.iccReader;
	}

	/**
	 * These is private construction method for this class
	 */
	private IccReader() {
	};

	/**
	 * Maps the driver codes -2100 to -2111 to text. Any other code gets the generic message.
	 */
	private String getExceptionMessage(int reason) {
		String exceptionMessage;
		switch (reason) {

		case SC_APDUERR:
			exceptionMessage = "APDU error";
			break;
		case SC_ATRERR:
			exceptionMessage = "ATR error";
			break;
		case SC_PPSERR:
			exceptionMessage = "PPS failed";
			break;
		case SC_TIMEOUT:
			exceptionMessage = "Card communication error";
			break;
		case SC_NORESET:
			exceptionMessage = "The card is not reset";
			break;
		case SC_CARDOUT:
			exceptionMessage = "No card in the slot";
			break;
		case SC_DATALENERR:
			exceptionMessage = "Data is too long (LC)";
			break;
		case SC_PROTOCALERR:
			exceptionMessage = "Protocol error";
			break;
		case SC_PARAERR:
			exceptionMessage = "Parameter error";
			break;
		case SC_PARERR:
			exceptionMessage = "Parity check error";
			break;
		case SC_SLOTERR:
			exceptionMessage = "Slot index error";
			break;
		case SC_VCCERR:
			exceptionMessage = "Power supply voltage error";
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
	private void processLocalException(int result) throws IccException {
		throw new IccException(getExceptionMessage(result));
	}
	
	/**
	 * Checks if contact card is available.
	 * @param slot
	 *            slot index of card reader, built-in card slot index is: 0,
	 *            PSAM card slot index is 1-4.
	 * @return true, card is available; false, no card.
	 * @throws IllegalArgumentException,
	 *             IccException, IOException.
	 */
	public boolean check(byte slot) throws IOException, IccException {
		if (slot < ICCARD_SLOT || slot > PSAMCARD_SLOT4)
			throw new IllegalArgumentException("Slot number is illegal");

		// No card is false; any other non-zero driver result is thrown.
		int ret = _icc_check(slot);
		if (ret == 0)
			return true;
		if (ret != SC_CARDOUT) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
		return false;
	}

	/**
	 * Activates Contact card in given slot, POwer On the card and returns
	 * the Answer To Reset (ATR) bytes of the card.
	 * @param slot
	 *            slot index of card reader, built-in card slot is 0, PSAM slot
	 *            is 1-4.
	 * @param vccMode
	 *            card Vcc, CARD_VCC_5V 5V card,CARD_VCC_3V 3.3V card,
	 *            CARD_VCC_1V8 1.8V card
	 * @param emvMode
	 *            if the card reader and the card works under EMV read the atr
	 *            conforming to EMV; else, don't.
	 * @return ContactCard instance.
	 * @throws IllegalArgumentException,
	 *             IccException, IOException.
	 */
	public ContactCard enableCard(byte slot, byte vccMode, boolean emvMode)
			throws IOException, IccException {
		if (slot < ICCARD_SLOT || slot > PSAMCARD_SLOT4)
			throw new IllegalArgumentException("Slot number is illegal");
		if (vccMode < CARD_VCC_5V || vccMode > CARD_VCC_1V8)
			throw new IllegalArgumentException("VCC mode is illegal");

		if (!emvMode) {
			slot = (byte) (0x80 | slot);
		}

		int ret;
		// The driver writes the ATR length into byte 0 and the ATR after it, so at most 39 ATR
		// bytes fit in this buffer.
		byte[] atrTemp = new byte[40];
		ret = _icc_open(slot, vccMode, atrTemp);
		if (ret != 0) {
			// assertIOException sees a failing code first. If it returns, the same code is raised
			// as an IccException.
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
		int atrLength = atrTemp[0];
		// atrTemp[0] is a signed byte, so a length above 127 reads as negative and is rejected,
		// just like a length above 39.
		if (atrLength < 0 || atrLength > atrTemp.length - 1) {
			processLocalException(SC_ATRERR);
		}
		byte[] atr = new byte[atrLength];

		System.arraycopy(atrTemp, 1, atr, 0, atrLength);
		// The card keeps the slot value that was actually passed to _icc_open, and later calls
		// reuse it.
		ContactCard contactCard = new ContactCard(slot, vccMode, emvMode, atr);
		contactCard.setState(2);
		return contactCard;
	}

	/**
	 * Disable the contact card and power off the card.
	 * @param contactCard
	 *            ContactCard instance.
	 * @throws IccException, IOException.
	 */
	public void disableCard(ContactCard contactCard) throws IOException,
			IccException {
		int ret;
		byte slot = contactCard.getSlot();
		ret = _icc_close(slot);
		if (ret != 0) {
			// The state is set to 0 before the error is thrown, so a missing card is recorded even
			// though the call fails.
			if (ret == SC_CARDOUT)
				contactCard.setState(0);
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
		contactCard.setState(3);
	}

	/**
	 * Disable the contact card and power off the card.
	 * @param slot
	 *            slot index of card reader, built-in card slot is 0, PSAM slot
	 *            is 1-4.
	 * @throws IccException, IOException.
	 */
	public void disableCard(byte slot) throws IOException, IccException {
		int ret;

		// This overload works on the slot number alone and changes no ContactCard state.
		ret = _icc_close(slot);
		if (ret != 0) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
	}

	/**
	 * Set autorespons
	 * @param contactCard
	 *            contactCard instance.
	 * @param mode
	 *            true: auto response false: not auto response
	 * @throws IccException, IOException.
	 */
	public void setAutoResponse(ContactCard contactCard, boolean mode)
			throws IOException, IccException {
		int ret;
		byte slot = contactCard.getSlot();
		byte autoresp = (byte) (mode ? 1 : 0);

		ret = _icc_set_autoresponse(slot, autoresp);
		if (ret != 0) {
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}
	}

	/**
	 * Transmits the provided command APDU over the Contact card connection
	 * represented by this Card object.
	 * @param contactCard
	 *            contactCard instance.
	 * @param command
	 *            command APDU
	 * @return response ResponseAPDU.
	 * @throws IccException, IOException.
	 */
	public ResponseApdu transmit(ContactCard contactCard, CommandApdu command)
			throws IOException, IccException {
		int ret;
		byte slot = contactCard.getSlot();
		byte[] apdu = command.getTransmitBytes();
		// Driver response layout: two big-endian length bytes, then that many bytes plus two more.
		byte[] responseBytes = new byte[512];
		ret = _icc_command(slot, apdu, responseBytes);
		if (ret != 0) {
			if (ret == SC_CARDOUT)
				contactCard.setState(0);
			IOExceptionProcess.assertIOException(ret);
			processLocalException(ret);
		}

		// Example: header bytes 0x01 0x04 give 260, so 262 bytes are copied starting at offset 2.
		int responseApduLength = ((responseBytes[0] & 0xff) << 8)
				+ (responseBytes[1] & 0xff);
		// The copy must end inside the 512-byte buffer, so the length header may be at most 508.
		if (responseApduLength + 2 > responseBytes.length - 2) {
			processLocalException(SC_APDUERR);
		}
		byte[] responseApdu = new byte[responseApduLength + 2];
		System
				.arraycopy(responseBytes, 2, responseApdu, 0,
						responseApdu.length);

		return new ResponseApdu(responseApdu);
	}
	/**
	 * Transmits the provided command APDU over the Contact card connection
	 * represented by this Card object.
	 * @param contactCard
	 *            contactCard instance.
	 * @param command
	 *            command APDU
	 * @param response
	 *            response APDU
	 * @return The response length
	 * @throws IccException, IOException.
	 */
	public int transmit(ContactCard contactCard, ByteBuffer command,
			ByteBuffer response) throws IOException, IccException {
		ResponseApdu responseApdu = transmit(contactCard, new CommandApdu(
				command));
		byte[] binaryResponse = responseApdu.getBytes();
		// ByteBuffer.put throws BufferOverflowException if fewer bytes remain than the response
		// holds. Otherwise the position advances by the response length.
		response.put(binaryResponse);
		return binaryResponse.length;
	}

	/**
	 * Transmits the provided command APDU over the Contact card connection
	 * represented by this Card object.
	 * @param contactCard
	 *            contactCard instance.
	 * @param command
	 *            command APDU
	 * @param response
	 *            response APDU
	 * @return The response length
	 * @throws IccException, IOException.
	 */
	public int transmit(ContactCard contactCard, byte[] command, byte[] response)
			throws IOException, IccException {
		ResponseApdu responseApdu = transmit(contactCard, new CommandApdu(
				command));
		byte[] binaryResponse = responseApdu.getBytes();
		// The caller's array must hold the whole response, or arraycopy throws
		// IndexOutOfBoundsException after the card has already answered.
		System.arraycopy(binaryResponse, 0, response, 0, binaryResponse.length);
		return binaryResponse.length;
	}

	private native int _icc_open(byte slot, byte vccmode, byte[] atr);

	private native int _icc_close(byte slot);

	private native int _icc_set_autoresponse(byte slot, byte autoresp);

	private native int _icc_command(byte slot, byte[] apdu, byte[] response);

	private native int _icc_check(byte slot);
	
}
