package ralrorel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the barcode scanner and its driver, libbarcodereader.so: a Robolectric shadow of
 * BarcodeReader, whose natives are static. present() puts a code in front of it; settings() shows
 * each setting it was sent.
 */
@Implements(BarcodeReader.class)
public class ShadowBarcodeReader {
	private static byte[] code;
	private static final List<byte[]> settings = new ArrayList<>();
	private static boolean open;
	private static int type;
	private static int delay;
	private static int illumination;

	public static void present(String text) {
		code = text.getBytes(StandardCharsets.UTF_8);
	}

	public static List<byte[]> settings() {
		return settings;
	}

	/** The delay last set, in units of 100 ms. */
	public static int delay() {
		return delay;
	}

	/** The illumination mode last set. */
	public static int illumination() {
		return illumination;
	}

	@Resetter
	public static void reset() {
		code = null;
		open = false;
		type = BarcodeReader.BARCODE_NEWLOAD;
		defaults();
	}

	/** The factory settings: no delay, illumination 0, nothing set. */
	private static void defaults() {
		settings.clear();
		delay = 0;
		illumination = 0;
	}

	static {
		reset();
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int _barcode_open() {
		open = true;
		return 0;
	}

	@Implementation
	protected static void _barcode_close() {
		open = false;
	}

	/** 1 when open, 0 when closed. */
	@Implementation
	protected static int _barcode_getstate() {
		return open ? 1 : 0;
	}

	@Implementation
	protected static int _barcode_set(byte[] data, int len) {
		settings.add(Arrays.copyOf(data, len));
		return 0;
	}

	@Implementation
	protected static int _barcode_startscan() {
		return 0;
	}

	@Implementation
	protected static void _barcode_stopscan() {
	}

	@Implementation
	protected static int _barcode_getdata(byte[] data) {
		if (code == null) {
			return BarcodeReader.TIMEOUT_ERROR;
		}
		System.arraycopy(code, 0, data, 0, code.length);
		int length = code.length;
		code = null;
		return length;
	}

	@Implementation
	protected static int _barcode_gettype() {
		return type;
	}

	@Implementation
	protected static void _barcode_settype(int newType) {
		type = newType;
	}

	@Implementation
	protected static void _barcode_setdelay(int timeout100ms) {
		delay = timeout100ms;
	}

	@Implementation
	protected static int _barcode_checktype() {
		return type;
	}

	@Implementation
	protected static void _barcode_defaulsetting() {
		defaults();
	}

	@Implementation
	protected static void _barcode_setillumination(int mode) {
		illumination = mode;
	}
}
