/*
 * Holds dialog text wrapped into lines, and on start replaces the current sound with a bundled
 * MIDI track, played only when sound is enabled.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Dialog {

	public String[] lines;

	public Player music;

	public int tick;

	public Dialog(String text) {
		// Wrap width is 240 minus 10, so 230.
		SpriteList parts = GameCore.wrapText(text, GameCore.font, 240 - 10, '^');
		lines = new String[parts.size];
		parts.toArray(lines);
	}

	public void start() {
		GameCore.stopSound(0);
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream("/res/m1.mid"), "audio/midi");
			if (GameCore.soundOn == 1)
				music.start();
		} catch (Exception e) {
			GameCore.logError(e, "scene");
		}
	}
}
