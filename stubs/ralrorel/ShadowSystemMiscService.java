package ralrorel;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the beeper and the secure chip, libpossysmisc.so: a Robolectric shadow of
 * SystemMiscService. It records each beep, keeps the chip's clock running from the date set, and
 * holds the serial number and version that a test sets.
 */
@Implements(SystemMiscService.class)
public class ShadowSystemMiscService {
	private static final List<int[]> beeps = new ArrayList<>();
	private static Duration clockOffset;
	private static byte[] serialNumber;
	private static byte[] version;

	static {
		reset();
	}

	/** Each beep as frequency and milliseconds. */
	public static List<int[]> beeps() {
		return beeps;
	}

	public static void setSecureChip(byte[] serialNumber, byte[] version) {
		ShadowSystemMiscService.serialNumber = serialNumber.clone();
		ShadowSystemMiscService.version = version.clone();
	}

	@Resetter
	public static void reset() {
		beeps.clear();
		clockOffset = Duration.ZERO;
		serialNumber = new byte[0];
		version = new byte[0];
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int _sys_beef(byte frequency, int timeoutMs) {
		beeps.add(new int[] { frequency, timeoutMs });
		return 0;
	}

	/** YY MM DD hh mm ss in BCD. */
	@Implementation
	protected int _sys_set_datetime(byte[] dateTime) {
		int[] values = new int[6];
		for (int i = 0; i < 6; i++) {
			int high = (dateTime[i] >> 4) & 0xf;
			int low = dateTime[i] & 0xf;
			if (high > 9 || low > 9) {
				return -900;
			}
			values[i] = high * 10 + low;
		}
		int[] maximum = { 99, 12, 31, 23, 59, 59 };
		int[] minimum = { 0, 1, 1, 0, 0, 0 };
		for (int i = 1; i < 6; i++) {
			if (values[i] < minimum[i] || values[i] > maximum[i]) {
				return -901 - i;
			}
		}
		try {
			LocalDateTime set = LocalDateTime.of(2000 + values[0], values[1], values[2], values[3], values[4], values[5]);
			clockOffset = Duration.between(LocalDateTime.now(), set);
		} catch (DateTimeException e) {
			return -903;
		}
		return 0;
	}

	@Implementation
	protected int _sys_get_datetime(byte[] dateTime) {
		LocalDateTime now = LocalDateTime.now().plus(clockOffset);
		int[] values = { now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(), now.getHour(),
				now.getMinute(), now.getSecond() };
		for (int i = 0; i < 6; i++) {
			dateTime[i] = (byte) (values[i] / 10 << 4 | values[i] % 10);
		}
		return 0;
	}

	@Implementation
	protected int _sys_read_SN(byte[] snTemp) {
		return withLength(serialNumber, snTemp);
	}

	@Implementation
	protected int _sys_read_versioninfo(byte[] verTemp) {
		return withLength(version, verTemp);
	}

	/** A 2-byte big-endian length, then the bytes. */
	private static int withLength(byte[] bytes, byte[] out) {
		out[0] = (byte) (bytes.length >> 8);
		out[1] = (byte) bytes.length;
		System.arraycopy(bytes, 0, out, 2, bytes.length);
		return 0;
	}
}
