import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless phone and plays it through its keys and taps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT6 = -6, SOFT7 = -7;

	static GameScreen screen;

	static long started;

	@BeforeClass
	public static void start() throws Exception {
		started = System.currentTimeMillis();
		Headless.main(new String[] { "--appclassloader", "system", "Mi" });
		while (Mi.instance == null || Mi.instance.screen == null)
			Thread.sleep(10);
		screen = Mi.instance.screen;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Mi.instance).getDisplayAccess();
	}

	static void frames(int n) throws Exception {
		int end = screen.animTick + n;
		for (int i = 0; i < 400 && screen.animTick < end; i++)
			Thread.sleep(10);
	}

	static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		frames(2);
	}

	static void hold(int code, int n) throws Exception {
		display().keyPressed(code);
		frames(n);
		display().keyReleased(code);
		frames(1);
	}

	static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		frames(1);
		display().pointerReleased(x, y);
		frames(2);
	}

	static void waitState(int s) throws Exception {
		for (int i = 0; i < 3000 && GameCore.state != s; i++)
			Thread.sleep(10);
		assertEquals(s, GameCore.state);
		frames(1);
	}

	static void go(int s) throws Exception {
		screen.changeState(s, true);
		waitState(s);
	}

	@Test
	public void a1SplashThenSoundPrompt() throws Exception {
		assertEquals(0, GameCore.state);
		waitState(1);
		assertTrue(System.currentTimeMillis() - started > 5000);
	}

	@Test
	public void a2SoundPromptLeadsThroughTitleToMenu() throws Exception {
		key(FIRE);
		assertEquals(1, GameCore.soundOn);
		waitState(22);
		waitState(2);
	}

	@Test
	public void a3MainMenuMovesAndOpens() throws Exception {
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		assertEquals(3, screen.cursor);
		tap(165, 290);
		assertEquals(4, screen.cursor);
		tap(66, 290);
		assertEquals(3, screen.cursor);
		screen.cursor = 0;
		key(UP);
		assertEquals(6, screen.cursor);
		screen.cursor = 3;
		tap(110, 290);
		waitState(5);
	}
}
