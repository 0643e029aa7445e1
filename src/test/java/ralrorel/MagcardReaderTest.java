/*
 * Tests the magnetic stripe reader against a shadow that holds a pending swipe, reset before each
 * test. A read takes the swipe and checks track two, a callback wait delivers a result or ends on
 * timeout or stop, and stopLater runs a stop call on a helper thread that the test then joins.
 */
package ralrorel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagcardReaderTest {
	private static final String TRACK1 = "B6222021234567890^DOE/JOHN^2512101";
	private static final String TRACK2 = "6222021234567890=2512101";
	private static final String TRACK3 = "996222021234567890=1561560000";

	private final MagcardReader reader = MagcardReader.getInstance();
	/**
	 * Set by the callbacks below, so assertions can follow each wait.
	 */
	private int result;
	private MagneticCard card;

	@Before
	public void newDevice() {
		ShadowMagcardReader.reset();
	}

	/** Runs stop on another thread 100 ms from now. */
	static Thread stopLater(Runnable stop) {
		// The sleep's interrupt is swallowed so stop still runs; the thread is returned for the
		// caller to join.
		Thread stopper = new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			stop.run();
		});
		stopper.start();
		return stopper;
	}

	@Test
	public void readsASwipedCard() throws Exception {
		reader.open();
		assertFalse(reader.check());
		ShadowMagcardReader.swipe(TRACK1, TRACK2, TRACK3);
		assertTrue(reader.check());
		MagneticCard card = reader.read();
		// All three tracks read give result 7; track two alone gives 2 below.
		assertEquals(7, card.getResult());
		assertArrayEquals(new String[] { TRACK1, TRACK2, TRACK3 }, card.getTrackData());
		// A read consumes the swipe, and reset also drops a pending one.
		assertFalse(reader.check());
		ShadowMagcardReader.swipe(TRACK1, TRACK2, TRACK3);
		reader.reset();
		assertFalse(reader.check());
		reader.close();
	}

	@Test
	public void waitsForASwipe() throws Exception {
		ShadowMagcardReader.swipe("", TRACK2, "");
		// A swipe is already waiting, so the callback gets result 0 and the card.
		reader.checkAndCallback(1000, (r, c) -> { result = r; card = c; });
		assertEquals(0, result);
		assertEquals(2, card.getResult());
		assertArrayEquals(new String[] { "", TRACK2, "" }, card.getTrackData());
	}

	@Test
	public void readRejectsAMissingOrMisfitTrackTwo() throws Exception {
		ShadowMagcardReader.swipe(TRACK1, "", TRACK3);
		MagneticCard card = reader.read();
		// Without track two, the result is 12 and all tracks come back empty.
		assertEquals(12, card.getResult());
		assertArrayEquals(new String[] { "", "", "" }, card.getTrackData());

		// A 26-digit account number before '=' also gives 12; track one is kept, tracks two and
		// three are emptied. A 10-digit one below gives 12 too.
		ShadowMagcardReader.swipe(TRACK1, "62220212345678901234567890=25121010000", TRACK3);
		card = reader.read();
		assertEquals(12, card.getResult());
		assertArrayEquals(new String[] { TRACK1, "", "" }, card.getTrackData());

		ShadowMagcardReader.swipe(TRACK1, "6222021234=2512101", TRACK3);
		assertEquals(12, reader.read().getResult());
	}

	@Test
	public void waitEndsOnTimeoutOrStop() throws Exception {
		reader.checkAndCallback(100, (r, c) -> { result = r; card = c; });
		assertEquals(MagcardReader.TIMEOUT_ERROR, result);
		// On timeout the callback still gets a card, with result -1.
		assertEquals(-1, card.getResult());

		Thread stopper = stopLater(reader::stopCheck);
		// stopCheck from the helper thread ends this wait long before its 10 second timeout.
		reader.checkAndCallback(10000, (r, c) -> { result = r; card = c; });
		assertEquals(MagcardReader.USER_CANCEL, result);
		stopper.join();
	}
}
