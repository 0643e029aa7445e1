package ralrorel;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the magnetic stripe reader and its driver, libposmcr.so: a Robolectric shadow of
 * MagcardReader. swipe() plays the cardholder.
 */
@Implements(MagcardReader.class)
public class ShadowMagcardReader {
	private static volatile String[] card;

	/** Queues a card; the next read takes it. */
	public static void swipe(String track1, String track2, String track3) {
		card = new String[] { track1, track2, track3 };
	}

	@Resetter
	public static void reset() {
		card = null;
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int _mcr_open() {
		return 0;
	}

	@Implementation
	protected int _mcr_close() {
		return 0;
	}

	@Implementation
	protected int _mcr_reset() {
		card = null;
		return 0;
	}

	/**
	 * A poll takes a millisecond, on the wall clock and on Robolectric's own clock, which the SDK's
	 * System.currentTimeMillis reads and which stands still unless moved.
	 */
	@Implementation
	protected int _mcr_check() throws InterruptedException {
		Thread.sleep(1);
		SystemClock.sleep(1);
		return card != null ? 1 : 0;
	}

	/** Each track as track number, length, bytes; gives the mask of the tracks read. */
	@Implementation
	protected int _mcr_read(byte[] mcrTrackAll) {
		String[] tracks = card;
		card = null;
		if (tracks == null) {
			return 0;
		}
		int mask = 0;
		int offset = 0;
		for (int i = 0; i < 3; i++) {
			byte[] track = tracks[i].getBytes(StandardCharsets.US_ASCII);
			mcrTrackAll[offset] = (byte) (i + 1);
			mcrTrackAll[offset + 1] = (byte) track.length;
			System.arraycopy(track, 0, mcrTrackAll, offset + 2, track.length);
			offset += 2 + track.length;
			if (track.length > 0) {
				mask |= 1 << i;
			}
		}
		return mask;
	}
}
