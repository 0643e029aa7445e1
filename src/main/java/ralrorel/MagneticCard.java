package ralrorel;

/**
 * 	The tracks of a swiped magnetic card and the result of reading it.
 */
public class MagneticCard {
	private final String[] tracks;
	private final int result;

	public MagneticCard(String[] tracks, int result) {
		this.tracks = tracks;
		this.result = result;
	}

	/**
	 * Tracks one to three at indexes 0 to 2; a track that was not read is empty.
	 */
	public String[] getTrackData() {
		return tracks;
	}

	public int getResult() {
		return result;
	}
}
