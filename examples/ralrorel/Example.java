package ralrorel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A card sale, the way an app makes it: read the swiped card, take the PIN as a PIN block, pack
 * the ISO 8583 request, print the receipt and beep. Robolectric is the Android host and the
 * stand-ins of stubs/ play the devices and the cardholder. Run it with mvn -B test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static String hex(byte[] bytes, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			hex.append(String.format("%02X", bytes[i]));
		}
		return hex.toString();
	}

	@Test
	public void cardSale() throws Exception {
		// The cardholder swipes; the reader gives the tracks.
		MagcardReader cardReader = MagcardReader.getInstance();
		cardReader.open();
		ShadowMagcardReader.swipe("B6222021234567890^DOE/JOHN^2512101", "6222021234567890=2512101", "");
		String[] tracks = cardReader.read().getTrackData();
		cardReader.close();
		String pan = tracks[1].substring(0, tracks[1].indexOf('='));
		System.out.println("Track 1: " + tracks[0] + "\nTrack 2: " + tracks[1]);

		// The master key, then the working key as the host sends it, encrypted under the master key.
		Pinpad pinpad = Pinpad.getInstance();
		pinpad.updateKey(0, 0, 1, "0123456789ABCDEF".getBytes(), 16);
		pinpad.updateKey(1, 1, 2, "host-working-key".getBytes(), 16);
		ShadowPinpad.enter("1234");
		byte[] pinblock = new byte[8];
		pinpad.calculatePinblock(pan.getBytes(), pan.length(), pinblock, 2, 30000, 0, 0);
		System.out.println("PIN block: " + hex(pinblock, 8));

		// The 0200 request: PAN, processing code, amount, trace, terminal id, PIN block.
		Proc8583 iso = Proc8583.getInstance();
		iso.setFieldPro(2, Proc8583.LLVAR, 19, Proc8583.MODE_BCD);
		iso.setFieldPro(3, 0, 6, Proc8583.MODE_BCD);
		iso.setFieldPro(4, 0, 12, Proc8583.MODE_BCD);
		iso.setFieldPro(11, 0, 6, Proc8583.MODE_BCD);
		iso.setFieldPro(41, 0, 8, Proc8583.MODE_ASC);
		iso.setFieldPro(52, 0, 8, Proc8583.MODE_ASC);
		iso.init8583();
		iso.setTPDU(new byte[] { 0x60, 0x00, 0x01, 0x00, 0x00 });
		iso.setMessagetype(new byte[] { 0x02, 0x00 });
		iso.setfieldData(2, pan.getBytes(), pan.length());
		iso.setfieldData(3, "000000".getBytes(), 6);
		iso.setfieldData(4, "1250".getBytes(), 4);
		iso.setfieldData(11, "000123".getBytes(), 6);
		iso.setfieldData(41, "TERM0001".getBytes(), 8);
		iso.setfieldData(52, pinblock, 8);
		byte[] request = new byte[Proc8583.MAX_PACKET_LEN];
		System.out.println("0200 request: " + hex(request, iso.pack8583(request)));

		// The receipt, under a small logo drawn on a Bitmap.
		Bitmap logo = Bitmap.createBitmap(48, 12, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(logo);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawRect(2, 2, 46, 10, paint);
		paint.setColor(Color.WHITE);
		canvas.drawRect(8, 5, 40, 7, paint);
		ThermalPrinter printer = ThermalPrinter.getInstance();
		printer.initBuffer();
		printer.printLogo(0, 0, logo);
		printer.print("SALE\nCARD " + pan.substring(0, 6) + "******" + pan.substring(12) + "\nAMOUNT 12.50\nTRACE 000123\n");
		printer.printStart();
		printer.waitForPrintFinish();
		System.out.println("Receipt:\n" + ShadowThermalPrinter.paper());

		SystemMiscService.getInstance().beep();
	}
}
