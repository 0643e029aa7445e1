/*
 * Prints through the printer's shadow and compares what it puts on paper. Text appears as given,
 * and each dot row appears as a line of # for black and . for white. The paper keeps everything
 * printed since the reset before the test, so later checks within a test include earlier output.
 * Paper-out, temperature and invalid settings are checked through return codes and getState.
 */
package ralrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterTest {
	private final ThermalPrinter printer = ThermalPrinter.getInstance();

	@Before
	public void newDevice() {
		ShadowThermalPrinter.reset();
	}

	@Test
	public void printsText() {
		// None of these layout settings show in the paper text; only the content is compared.
		printer.initBuffer();
		assertEquals(0, printer.setGray(5));
		printer.setFont(ThermalPrinter.ASC12X24, ThermalPrinter.HZK24F);
		printer.setLineSpacing(4);
		printer.setHeightAndLeft(0, 8);
		assertEquals(0, printer.setDispMode(ThermalPrinter.DMODE));
		printer.setStep(2);
		printer.shiftRight(16);
		printer.print("SALE 12.50\n");
		// Each byte gives 8 dots, high bit first, with a set bit printing black: 0xF0 prints
		// ####.... .
		printer.printLine(new byte[] { (byte) 0xF0 });
		assertEquals(0, printer.printStart());
		assertEquals(0, printer.waitForPrintFinish());
		assertEquals("SALE 12.50\n####....\n", ShadowThermalPrinter.paper());

		// Text that was never started, followed by printStop and initBuffer, must not reach the
		// paper.
		printer.print("never started\n");
		printer.printStop();
		printer.initBuffer();
		printer.print("second\n");
		printer.printStart();
		// The first receipt stays on the paper, and the second printStart adds only the new text.
		assertEquals("SALE 12.50\n####....\nsecond\n", ShadowThermalPrinter.paper());
	}

	@Test
	public void printsALogoFromABitmap() {
		Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		// Mid-grey 128 is expected to print black, as column 1 of the first row shows.
		bitmap.setPixel(1, 0, Color.rgb(128, 128, 128));
		bitmap.setPixel(9, 1, Color.BLACK);
		assertEquals(0, printer.printLogo(0, 0, bitmap));
		printer.printStart();
		assertEquals("##........\n.........#\n", ShadowThermalPrinter.paper());

		assertEquals(0, printer.printLogo(0, 0, Bitmap.createBitmap(384, 600, Bitmap.Config.ARGB_8888)));
		printer.printStart();
		// The 2 rows already on the paper plus 600 make 602, so a logo 384 dots wide prints at its
		// full height.
		assertEquals(602, ShadowThermalPrinter.paper().split("\n").length);
	}

	@Test
	public void shrinksAWideLogoFileAndPrintsReadyLogoBytes() throws Exception {
		Bitmap wide = Bitmap.createBitmap(768, 500, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.BLACK);
		File file = File.createTempFile("logo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			wide.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(0, printer.printLogo(0, 0, file.getPath()));
		printer.printStart();
		String[] rows = ShadowThermalPrinter.paper().split("\n");
		// The 768-dot width is halved to 384, and the height is halved with it, from 500 to 250
		// rows.
		assertEquals(250, rows.length);
		assertEquals("#".repeat(384), rows[0]);
		file.delete();
		assertEquals(ThermalPrinter.NO_LOGO_DATA, printer.printLogo(0, 0, file.getPath()));

		printer.initBuffer();
		// Width 9 and height 1 come first as two-byte values, then one more byte, then 2 bytes of
		// row data for the 9 dots: 0xAA 0x80 prints #.#.#.#.#.
		assertEquals(0, printer.printLogo(0, 0, new byte[] { 0, 9, 0, 1, 0, (byte) 0xAA, (byte) 0x80 }));
		printer.printStart();
		// initBuffer does not clear the paper, so only the end is checked.
		assertTrue(ShadowThermalPrinter.paper().endsWith("\n#.#.#.#.#\n"));

		assertEquals(ThermalPrinter.NO_LOGO_DATA, printer.printLogo(0, 0, (byte[]) null));
		assertEquals(ThermalPrinter.NO_LOGO_DATA, printer.printLogo(0, 0, (Bitmap) null));
	}

	@Test
	public void printsArabicText() {
		assertEquals(0, printer.setFontArabic(ThermalPrinter.ARABIC32));
		assertEquals(ThermalPrinter.ARABIC32, printer.getFontArabic());
		// An empty Arabic string succeeds and prints nothing.
		assertEquals(0, printer.printArabic(""));
		printer.printArabic("مرحبا بكم");
		printer.printStart();
		assertEquals("مرحبا بكم", ShadowThermalPrinter.paper());
	}

	@Test
	public void reportsConditionAndPaper() {
		assertEquals(ThermalPrinter.NORMAL_STATE, printer.getState());
		assertFalse(printer.isPaperOut());
		assertFalse(printer.isOverTemperature());
		printer.setFont(ThermalPrinter.ASC16X32, ThermalPrinter.HZK48S);
		assertEquals(ThermalPrinter.ASC16X32, printer.getFontEN());
		assertEquals(ThermalPrinter.HZK48S, printer.getFontCH());
		assertEquals(0, printer.feedPaper(2));
		printer.stopFeedPaper();
		// Feeding 2 lines puts two blank rows of 384 dots on the paper; the font getters give back
		// what setFont was given.
		assertEquals((".".repeat(384) + "\n").repeat(2), ShadowThermalPrinter.paper());

		// A reading of 75 flagged as over temperature changes both the flag and the state.
		ShadowThermalPrinter.setTemperature(75, true);
		assertTrue(printer.isOverTemperature());
		assertEquals(75, printer.getTemperature());
		assertEquals(ThermalPrinter.OVER_TEMPERATURE, printer.getState());
	}

	@Test
	public void refusesWorkOutOfPaperAndBadSettings() {
		ShadowThermalPrinter.setPaperOut(true);
		assertTrue(printer.isPaperOut());
		assertEquals(ThermalPrinter.NO_PAPER, printer.getState());
		printer.print("lost\n");
		assertEquals(ThermalPrinter.NO_PAPER, printer.printStart());
		assertEquals(ThermalPrinter.NO_PAPER, printer.waitForPrintFinish());
		assertEquals("", ShadowThermalPrinter.paper());

		printer.setGray(2);
		// A refused gray level leaves the earlier level of 2 in place.
		assertEquals(ThermalPrinter.GRAY_INVAILD, printer.setGray(8));
		assertEquals(2, printer.getGray());
		assertEquals(ThermalPrinter.DISPLAY_MODE_INVAILD, printer.setDispMode(3));
	}
}
