/*
 * MIDlet entry point: startApp creates one screen and its game-loop thread only the first time,
 * then shows it; destroyApp ends the loop through quitGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mi extends MIDlet {

	public static Mi instance;

	GameScreen screen;

	protected void startApp() {
		instance = this;
		if (screen == null) {
			screen = new GameScreen();
			new Thread(screen).start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		screen.quitGame();
	}

	public void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
