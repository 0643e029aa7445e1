/*
 * Keeps printed output as a string: _print, _print_arabic, _print_line and _print_logo add to a
 * pending page, _print_start moves that page onto the paper only when _get_state reports the
 * normal state, and _wait_end returns that same state without waiting. _wait_cancel and _init_buf
 * drop the page, while _feed_paper writes blank rows straight onto the paper. Gray, height, left,
 * line step, display mode, step and shift are only stored, and none of them changes what paper()
 * returns. All state is static, and Robolectric clears it between tests through the @Resetter
 * method.
 */
package ralrorel;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the thermal printer and its driver, libposprinter.so: a Robolectric shadow of
 * ThermalPrinter. It lays out a page and moves it onto the paper, which paper() shows: text as
 * text, each dot row as '#' for a dot and '.' for none.
 */
@Implements(ThermalPrinter.class)
public class ShadowThermalPrinter {
	private static final int MAX_DOTS = 384;

	private static StringBuilder page;
	private static StringBuilder paper;
	private static boolean paperOut;
	private static boolean overTemperature;
	private static int temperature;
	private static int lastStart;
	private static int gray;
	private static int fontEN;
	private static int fontCH;
	private static int fontArabic;
	private static int lineStep;
	private static int height;
	private static int left;
	private static int dispMode;
	private static int step;
	private static int shift;

	static {
		reset();
	}

	/** What was printed. */
	public static String paper() {
		return paper.toString();
	}

	public static void setPaperOut(boolean out) {
		paperOut = out;
	}

	public static void setTemperature(int celsius, boolean over) {
		temperature = celsius;
		overTemperature = over;
	}

	@Resetter
	public static void reset() {
		page = new StringBuilder();
		paper = new StringBuilder();
		paperOut = false;
		overTemperature = false;
		temperature = 30;
		lastStart = 0;
		gray = 3;
		fontEN = ThermalPrinter.ASC8X16_DEF;
		fontCH = ThermalPrinter.HZK16;
		fontArabic = ThermalPrinter.ARABIC16;
		lineStep = height = left = dispMode = step = shift = 0;
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected boolean _init() {
		return true;
	}

	@Implementation
	protected int _get_state() {
		if (paperOut) {
			return ThermalPrinter.NO_PAPER;
		}
		return overTemperature ? ThermalPrinter.OVER_TEMPERATURE : ThermalPrinter.NORMAL_STATE;
	}

	@Implementation
	protected int _print_start() {
		lastStart = _get_state();
		if (lastStart == ThermalPrinter.NORMAL_STATE) {
			paper.append(page);
			page.setLength(0);
		}
		return lastStart;
	}

	@Implementation
	protected int _wait_end(int overTimeSec) {
		return lastStart;
	}

	@Implementation
	protected boolean _wait_cancel() {
		page.setLength(0);
		return true;
	}

	@Implementation
	protected int _get_font_en() {
		return fontEN;
	}

	@Implementation
	protected int _get_font_ch() {
		return fontCH;
	}

	/** The ASCII font, then the Chinese one. */
	@Implementation
	protected int _set_font(int fizeCH, int fontStyleCH) {
		fontEN = fizeCH;
		fontCH = fontStyleCH;
		return 0;
	}

	@Implementation
	protected int _set_gray(int level) {
		gray = level;
		return 0;
	}

	@Implementation
	protected int _get_gray() {
		return gray;
	}

	@Implementation
	protected int _feed_paper(int dots) {
		for (int i = 0; i < dots; i++) {
			paper.append(".".repeat(MAX_DOTS)).append('\n');
		}
		return 0;
	}

	@Implementation
	protected int _stop_paper() {
		return 0;
	}

	@Implementation
	protected int _get_temperature() {
		return temperature;
	}

	@Implementation
	protected int _check_paper() {
		return paperOut ? 1 : 0;
	}

	@Implementation
	protected int _check_temperature() {
		return overTemperature ? 1 : 0;
	}

	@Implementation
	protected int _init_buf() {
		page.setLength(0);
		return 0;
	}

	@Implementation
	protected int _set_height_left(int height, int left) {
		ShadowThermalPrinter.height = height;
		ShadowThermalPrinter.left = left;
		return 0;
	}

	@Implementation
	protected int _set_line_step(int step) {
		lineStep = step;
		return 0;
	}

	@Implementation
	protected int _print(String content) {
		page.append(content);
		return 0;
	}

	/** A dot row, packed most significant bit first. */
	@Implementation
	protected int _print_line(byte[] color) {
		addDots(color, 0, color.length * 8);
		return 0;
	}

	@Implementation
	protected int _set_disp_type(int mode) {
		dispMode = mode;
		return 0;
	}

	@Implementation
	protected int _set_step(int step) {
		ShadowThermalPrinter.step = step;
		return 0;
	}

	@Implementation
	protected int _shift_right(int offset) {
		shift = offset;
		return 0;
	}

	/**
	 * Width and height big-endian in bytes 0 to 3, then from byte 5 the rows, each (width+7)/8
	 * bytes.
	 */
	@Implementation
	protected int _print_logo(int height, int left, byte[] logoData) {
		int width = (logoData[0] & 0xff) << 8 | logoData[1] & 0xff;
		int rows = (logoData[2] & 0xff) << 8 | logoData[3] & 0xff;
		if (width > MAX_DOTS) {
			return ThermalPrinter.LOGO_TOO_LARGE;
		}
		for (int row = 0; row < rows; row++) {
			addDots(logoData, 5 + row * ((width + 7) / 8), width);
		}
		return 0;
	}

	private static void addDots(byte[] bytes, int offset, int dots) {
		for (int i = 0; i < dots; i++) {
			page.append((bytes[offset + i / 8] & (0x80 >> (i % 8))) != 0 ? '#' : '.');
		}
		page.append('\n');
	}

	@Implementation
	protected int _get_font_arabic() {
		return fontArabic;
	}

	@Implementation
	protected int _set_font_arabic(int arabicHight) {
		fontArabic = arabicHight;
		return 0;
	}

	@Implementation
	protected int _print_arabic(byte[] strBufIn, int len) {
		page.append(new String(strBufIn, 0, len, StandardCharsets.UTF_16BE));
		return 0;
	}
}
