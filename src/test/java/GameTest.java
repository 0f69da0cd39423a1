/*
 * The tests share one running MIDlet and screen, so NAME_ASCENDING order matters: each test starts
 * where the previous one left off, and a3, for example, expects the main menu that a2 reached.
 * Helpers inject key and pointer events through DisplayAccess and wait by counting painted frames
 * through animTick.
 */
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

	/**
	 * Raw key codes sent to the emulated display for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT6 = -6, SOFT7 = -7;

	static GameScreen screen;

	static long started;

	/**
	 * Boots the headless emulator on a 240x320 device, matching GameCore's fixed layout, then
	 * polls until startApp has built the screen. started lets a1 measure how long the splash took.
	 */
	@BeforeClass
	public static void start() throws Exception {
		started = System.currentTimeMillis();
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "Mi" });
		while (Mi.instance == null || Mi.instance.screen == null)
			Thread.sleep(10);
		screen = Mi.instance.screen;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Mi.instance).getDisplayAccess();
	}

	/**
	 * Gives up after 400 polls of 10 ms, so it returns even when painting has stopped, as z1
	 * relies on.
	 */
	static void frames(int n) throws Exception {
		int end = screen.animTick + n;
		for (int i = 0; i < 400 && screen.animTick < end; i++)
			Thread.sleep(10);
	}

	static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		// Two frames let the game handle the key before the test asserts.
		frames(2);
	}

	/**
	 * Keeps the key down for n frames so held-key movement builds up.
	 */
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

	/**
	 * Polls for about 30 seconds before asserting, then waits one frame.
	 */
	static void waitState(int s) throws Exception {
		for (int i = 0; i < 3000 && GameCore.state != s; i++)
			Thread.sleep(10);
		assertEquals(s, GameCore.state);
		frames(1);
	}

	static void go(int s) throws Exception {
		// The change is queued from the test thread and applied by run on its next loop.
		screen.changeState(s, true);
		frames(2);
		waitState(s);
	}

	static void openItem(int item, int s) throws Exception {
		// Sets the cursor directly, then confirms.
		screen.cursor = item;
		key(FIRE);
		waitState(s);
	}

	@Test
	public void a1SplashThenSoundPrompt() throws Exception {
		assertEquals(0, GameCore.state);
		waitState(1);
		// The splash must last more than 5 seconds after boot.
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
		// Down, down, right leaves the cursor at 3. The taps fall on the arrows that
		// drawMenuArrows places at x 63 and 161, y 287.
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
		// Up from 0 wraps to 6, the last of seven items.
		assertEquals(6, screen.cursor);
		screen.cursor = 3;
		// A tap between the arrows opens the item under the cursor.
		tap(110, 290);
		waitState(5);
	}

	@Test
	public void a4SoundScreenFlipsAndReturns() throws Exception {
		int before = GameCore.soundOn;
		key(FIRE);
		assertEquals(before ^ 1, GameCore.soundOn);
		key(SOFT7);
		waitState(2);
	}

	@Test
	public void a5SettingsFlipSoundAndGoBack() throws Exception {
		openItem(2, 6);
		int before = GameCore.soundOn;
		key(FIRE);
		assertEquals(before ^ 1, GameCore.soundOn);
		tap(5, 310);
		waitState(2);
	}

	@Test
	public void a6HelpScrollsWithinItsText() throws Exception {
		openItem(4, 7);
		key(UP);
		assertEquals(0, screen.scrollOffset);
		key(DOWN);
		assertEquals(-GameCore.lineHeight, screen.scrollOffset);
		int last = 1;
		for (int i = 0; i < 60 && last != screen.scrollOffset; i++) {
			last = screen.scrollOffset;
			key(DOWN);
		}
		// The final offset must lie within one row of height-319: for 30 help lines, 558 px, its
		// size is over 221 and at most 239.
		int height = (screen.helpLines.length + 1) * GameCore.lineHeight;
		assertTrue(-screen.scrollOffset <= height - 319 && -screen.scrollOffset > height - 319 - GameCore.lineHeight);
		key(SOFT7);
		waitState(2);
	}

	@Test
	public void a7NewGameStoryCreditsIntroThenStage() throws Exception {
		openItem(0, 23);
		waitState(24);
		// Presses a soft key up to 200 times to skip ahead.
		for (int i = 0; i < 200 && GameCore.state == 24; i++)
			key(SOFT7);
		waitState(11);
		for (int page = 0; page < 4; page++) {
			assertEquals(11, GameCore.state);
			key(FIRE);
		}
		waitState(3);
		assertEquals(0, screen.stage);
		assertNotNull(screen.player);
	}

	static void startStage() throws Exception {
		go(3);
		frames(2);
		// The first stage opens with a dialog.
		assertTrue(screen.listOpen);
		closeDialog();
	}

	static void closeDialog() throws Exception {
		// Pages through at most 9 times.
		for (int i = 0; i < 9 && screen.listOpen; i++)
			key(FIRE);
		assertFalse(screen.listOpen);
	}

	/**
	 * Counts living sprites of one kind.
	 */
	static int count(int kind) {
		int n = 0;
		for (int i = 0; i < screen.spriteCount(); i++)
			if (screen.spriteAt(i).kind == kind && screen.spriteAt(i).state != 3840)
				n++;
		return n;
	}

	@Test
	public void b1WalkAndStand() throws Exception {
		startStage();
		Sprite p = screen.player;
		int x = p.posX;
		display().keyPressed(RIGHT);
		frames(60);
		assertEquals(1, p.state);
		display().keyReleased(RIGHT);
		frames(8);
		assertEquals(0, p.state);
		assertTrue(p.posX > x + 100);
		// The camera must trail the player's centred position within 8 px.
		assertEquals(GameCore.cameraX, p.posX - 120, 8);
		int y = p.posY;
		// A tap low on the screen must move the player up.
		tap(120, 210);
		assertTrue(p.posY < y);
	}

	@Test
	public void b2FightKillsAndSpecial() throws Exception {
		Sprite p = screen.player;
		Sprite enemy = null;
		// Waits for a kind-4 sprite inside the view so the special can reach it.
		for (int i = 0; i < 100 && enemy == null; i++) {
			frames(1);
			for (int j = 1; j < screen.spriteCount(); j++)
				if (screen.spriteAt(j).kind == 4 && screen.spriteAt(j).posX < GameCore.cameraX + 230)
					enemy = screen.spriteAt(j);
		}
		int hp = p.hp;
		key(48);
		assertTrue(GameCore.blinkScreen);
		// The special costs 10 hp; the tolerance of 5 allows for one enemy hit in the meantime.
		assertEquals(hp - 10, p.hp, 5);
		assertEquals(30 - 20, enemy.hp);
		for (int i = 0; i < 200 && p.kills == 0; i++) {
			key(FIRE);
			frames(5);
		}
		assertTrue(p.kills > 0);
		assertTrue(GameCore.isHostile(screen.popup.kind));
	}

	@Test
	public void b3BoxBreaksAndCoinIsTaken() throws Exception {
		startStage();
		Sprite p = screen.player;
		// Placed next to a kind-20 sprite, one strike destroys it, and walking right collects what
		// it drops.
		p.posX = 120;
		p.posY = p.baseY = 130;
		key(FIRE);
		frames(6);
		assertEquals(0, count(20));
		int coins = GameCore.coins;
		hold(RIGHT, 8);
		assertEquals(coins + 1, GameCore.coins);
	}

	@Test
	public void b4DialogPagesAndHoldsTheWorld() throws Exception {
		go(3);
		// Reaching x 250 fires a say event. The following kind-4 spawn waits because beginFrame
		// skips runEvents while the box is open.
		screen.player.posX = 250;
		frames(5);
		assertTrue(screen.listOpen);
		assertEquals(0, count(4));
		tap(120, 250);
		assertTrue(screen.listPage == 1 || !screen.listOpen);
		closeDialog();
		frames(2);
		assertEquals(1, count(4));
	}

	@Test
	public void b5PauseAndResume() throws Exception {
		key(SOFT6);
		waitState(9);
		key(SOFT6);
		waitState(3);
		// Hiding the screen must move play into state 9.
		screen.hideNotify();
		assertEquals(9, GameCore.state);
		tap(5, 310);
		waitState(3);
	}

	@Test
	public void b6InGameMenu() throws Exception {
		key(SOFT7);
		waitState(10);
		key(FIRE);
		waitState(3);
		key(SOFT7);
		int sound = GameCore.soundOn;
		key(DOWN);
		key(FIRE);
		assertEquals(sound ^ 1, GameCore.soundOn);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		// The third option raises a quit confirmation, and confirming it leaves the game in state
		// 10.
		assertTrue(GameCore.quitConfirmOpen);
		key(FIRE);
		assertFalse(GameCore.quitConfirmOpen);
		assertEquals(10, GameCore.state);
		openItem(2, 2);
	}

	static void die() throws Exception {
		screen.player.hp = 0;
		screen.setSpriteState(screen.player, 3840);
		// 25 frames is more than endFrame's 20-tick wait.
		frames(25);
	}

	@Test
	public void c1DeathContinueOrGameOver() throws Exception {
		startStage();
		// A continue spends the only coin and revives the player at 100 hp; the next death with no
		// coins goes to state 18; choosing the second option keeps the coin.
		GameCore.coins = 1;
		die();
		assertNotNull(screen.menuOpen);
		key(FIRE);
		assertNull(screen.menuOpen);
		assertEquals(0, GameCore.coins);
		assertEquals(100, screen.player.hp);
		assertTrue(screen.blinkOn);
		die();
		waitState(18);
		key(FIRE);
		waitState(2);
		GameCore.coins = 1;
		startStage();
		die();
		key(DOWN);
		key(FIRE);
		waitState(18);
		assertEquals(1, GameCore.coins);
	}

	@Test
	public void c2ContinueWithoutSaveStartsNewGame() throws Exception {
		go(2);
		// No stage has been cleared yet, so continuing starts stage 0.
		openItem(1, 3);
		assertEquals(0, screen.stage);
		assertEquals(0, screen.player.kills);
	}

	/**
	 * Fires the special every few frames, keeping the player alive, until both kinds are gone.
	 */
	static void specialWhile(int kind, int other) throws Exception {
		for (int i = 0; i < 40 && count(kind) + count(other) > 0; i++) {
			screen.player.hp = 100;
			frames(3);
			key(48);
		}
		assertEquals(0, count(kind) + count(other));
	}

	@Test
	public void c3ClearingStageOneSavesAndLoadsStageTwo() throws Exception {
		startStage();
		Sprite p = screen.player;
		p.posX = 300;
		frames(3);
		assertEquals(2, count(4) + count(5));
		specialWhile(4, 5);
		for (int i = 0; i < 60 && count(3) == 0; i++)
			frames(1);
		p.posX = 540;
		specialWhile(6, 3);
		frames(3);
		closeDialog();
		int kills = p.kills;
		assertEquals(4, kills);
		// 680 and 152 fall in tile (42, 9), the stage-one exit trigger.
		p.posX = 42 * 16 + 8;
		p.posY = p.baseY = 9 * 16 + 8;
		waitState(20);
		waitState(3);
		assertEquals(1, screen.stage);
		assertEquals(kills, screen.player.kills);
		// Record 1 must hold the next stage's file, its index and the kills carried over.
		SpriteList save = GameCore.loadSaveList(1);
		assertEquals("s/stage2.s", save.stringAt(0));
		assertEquals(1, save.intAt(1));
		assertEquals(kills, save.intAt(2));
		waitState(21);
		waitState(3);
	}

	@Test
	public void c4ContinueResumesSavedStageAndPlaysItsScene() throws Exception {
		go(2);
		// Continuing loads the saved stage into the state-21 scene; the soft key must not skip the
		// scene.
		openItem(1, 21);
		assertEquals(1, screen.stage);
		assertEquals(4, screen.player.kills);
		key(SOFT7);
		assertEquals(21, GameCore.state);
		assertTrue(screen.transitioning);
		waitState(3);
		assertFalse(screen.transitioning);
		// After the scene, the stage's looping track 0 must be playing.
		assertEquals(0, GameCore.musicTrack);
	}

	@Test
	public void c5BeatingTheBossEndsTheGame() throws Exception {
		for (int i = 0; i < 30 && !screen.listOpen; i++)
			frames(1);
		closeDialog();
		frames(2);
		assertTrue(screen.bossShown);
		Sprite p = screen.player, boss = null;
		for (int i = 1; i < screen.spriteCount(); i++)
			if (screen.spriteAt(i).kind == 14)
				boss = screen.spriteAt(i);
		// At 10 hp, one player strike kills the boss.
		boss.hp = 10;
		boss.posX = p.posX + 20;
		boss.posY = boss.baseY = p.posY;
		// Facing right, the boss 20 px ahead is within strike's 40 px reach.
		p.flags = 0;
		for (int i = 0; i < 20 && GameCore.state != 19; i++)
			key(FIRE);
		waitState(19);
		key(FIRE);
		waitState(6);
	}

	@Test
	public void d1DrawOrderAndTextRules() throws Exception {
		int[] keys = { 150, 120, 150, 120 }, idx = { 0, 1, 2, 3 };
		GameCore.sortBy(keys, idx);
		assertArrayEquals(new int[] { 1, 3, 0, 2 }, idx);
		SpriteList parts = GameCore.wrapText("ab^cd", GameCore.font, 240, '^');
		assertEquals(2, parts.size);
		assertEquals("cd", parts.get(1));
		// A width of one character width forces one character per part.
		assertEquals(4, GameCore.wrapText("abcd", GameCore.font, GameCore.charWidth, '^').size);
	}

	@Test
	public void z1ExitEndsTheMidlet() throws Exception {
		go(2);
		// Item 6 quits: painting must stop and quitGame must null saveData.
		screen.cursor = 6;
		key(FIRE);
		Thread.sleep(300);
		int tick = screen.animTick;
		Thread.sleep(300);
		assertEquals(tick, screen.animTick);
		assertNull(GameCore.saveData);
	}
}
