package nstv.widget;

/**
 * Holds the control interface a player offers to its controls.
 */
public class MediaController {

	/**
	 * Controls get only start, pause and isPlaying.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		boolean isPlaying();
	}
}
