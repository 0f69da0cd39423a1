/*
 * Shared engine for a fixed 240x320 MIDP screen. It has a run loop that applies queued state
 * changes and repaints about every 66 ms, and a resource pool that loads on first use. It also has
 * text, panel and number drawing helpers, MIDI playback, an RMS save record and a stage
 * simulation. readSpriteData parses a level script into token rows, and loadLevel groups them into
 * trigger events. Five beginFrame calls then preload the stage, and each later call fires the next
 * event and moves, attacks and damages the sprites in the sprites vector, with the player inserted
 * at index 0. Subclasses supply renderState and enterState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class GameCore extends Canvas implements Runnable {

	/**
	 * Current state id, written by run after enterState returns, or at once by setMenu.
	 */
	public static int state, savedState;

	/**
	 * UI strings read by index: drawSoftKeys uses entries 8 to 11, loadMenuData uses 2, 3 and 9,
	 * the continue menu uses 16 and 17, and the stage banner uses 18.
	 */
	public static String[] texts;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Fixed row spacing in pixels for every multi-line layout here; it is not read from the font.
	 */
	public static int lineHeight = 18;

	public static int charWidth = 12;

	/**
	 * Music plays only when soundOn is 1; musicTrack names the track that stopSound will accept.
	 */
	public static int soundOn, musicTrack;

	/**
	 * loadStatus counts the stage loading steps from 0 to 5, where 5 means loaded; cameraX is the
	 * world x at the screen's left edge.
	 */
	public static int loadStatus, coins, cameraX, cameraY;

	/**
	 * blinkScreen stays true while the special-attack flash counts down through flashTimer.
	 */
	public static boolean blinkScreen, quitConfirmOpen;

	public static int panelColor = 0x202060;

	/**
	 * RMS store named "save"; record 1 holds the stage file name, the stage index and the kill
	 * count, in that order.
	 */
	public static RecordStore saveData;

	/**
	 * Cache indexed by resource id: a String[] from /res/<id>.txt, or an Image from /res/<id>.png.
	 * Ids must be below 128.
	 */
	private static Object[] pool = new Object[128];

	/**
	 * Name-to-value substitutions for level script tokens; it is created only by resetPools.
	 */
	private static Hashtable constants;

	private static Player music;

	/**
	 * Frames left before blinkScreen turns off.
	 */
	private static int flashTimer;

	/**
	 * pendingKey is cleared after every paint, so it holds a key for one frame. holdKeys is a
	 * bitmask of held directions: 1 up, 2 down, 4 left, 8 right.
	 */
	public int keyCode, pendingKey, pointerX, pointerY, cursor, animTick, holdKeys;

	public boolean paused, transitioning;

	/**
	 * stage is zero-based, so level file stage+1 is loaded. maxVisible caps how many living
	 * hostiles may act in one frame.
	 */
	public int stage, hostileCount, maxVisible = 5, popupTimer, blinkCount, frameIndex, textTimer, dialogState;

	/**
	 * listRows is the number of text rows per dialog page; listPage is the page being shown.
	 */
	public int listRows, listPage, listColor;

	/**
	 * popup is the last sprite the player struck.
	 */
	public Sprite player, popup;

	/**
	 * Wrapped lines of the open dialog box.
	 */
	public SpriteList list;

	/**
	 * Options of the continue menu; while it is non-null the world is frozen.
	 */
	public String[] menuOpen;

	public Image[] frames;

	public String cachedText, saveName;

	public Dialog dialog;

	public boolean listOpen, blinkOn, bossShown, stageLoaded;

	private boolean running;

	/**
	 * A queued transition; a nextState of -1 means none is pending.
	 */
	private int nextEnter, nextState = -1;

	private boolean nextClear;

	private String dialogName = "";

	private String[] settingsRows;

	/**
	 * Every world sprite, with the player kept at index 0, so loops that skip the player start at
	 * 1.
	 */
	private Vector sprites;

	/**
	 * Each element is a SpriteList: item 0 is the trigger row and the rest are action rows.
	 */
	private SpriteList events;

	/**
	 * eventIndex is the next unfired event; eventTimer counts frames for type-3 triggers;
	 * background is an image id; stageTick counts frames since loading finished.
	 */
	private int eventIndex, eventTimer, stageWidth, background, bgOffset, stageTick;

	private Sprite boss;

	/**
	 * Ring of four floating damage numbers, each {x, y, damage, frames left}.
	 */
	private int[][] effects = new int[4][];

	private int effectNext;

	/**
	 * Image ids preloaded in loading step 2.
	 */
	private static final int[] HUD_IMAGES = { 1, 2, 3, 19, 32, 44, 45, 77, 78 };

	public GameCore() {
		// If the store cannot be opened or created, the error is only logged and saveData stays
		// null.
		try {
			saveData = RecordStore.openRecordStore("save", true);
		} catch (Exception e) {
			logError(e, "save");
		}
	}

	public abstract void renderState(Graphics g);

	public abstract void enterState(int state);

	/**
	 * Runs on its own thread. A queued transition is applied before painting so enterState never
	 * runs during a paint. It then repaints at once and sleeps for the rest of a 66 ms frame, at
	 * least 5 ms: a 50 ms frame sleeps 16 ms, a 70 ms frame sleeps 5 ms.
	 */
	public void run() {
		running = true;
		while (running) {
			long start = System.currentTimeMillis();
			if (nextState >= 0) {
				int target = nextState;
				// Cleared before enterState, so a change that enterState itself queues survives to
				// the next frame.
				nextState = -1;
				// The entered state and the recorded state differ only when switchState queued two
				// different values.
				enterState(nextEnter);
				state = target;
				if (nextClear)
					clearInput();
			}
			repaint();
			serviceRepaints();
			long wait = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	public void paint(Graphics g) {
		renderState(g);
		// animTick counts finished paints; the tests wait on it.
		animTick++;
		pendingKey = 0;
	}

	/**
	 * Only queues the change; run applies it at the start of its next loop.
	 */
	public void changeState(int s, boolean clear) {
		switchState(s, s, clear);
	}

	public void switchState(int enter, int target, boolean clear) {
		nextEnter = enter;
		nextClear = clear;
		nextState = target;
	}

	public void setMenu(int s) {
		state = s;
	}

	public void clearInput() {
		pendingKey = keyCode = pointerX = pointerY = 0;
	}

	public void quitGame() {
		// The loop stops after its current iteration.
		running = false;
		stopSound(musicTrack);
		try {
			if (saveData != null)
				saveData.closeRecordStore();
		} catch (Exception e) {
			logError(e, "save");
		}
		saveData = null;
	}

	/**
	 * 53 is the MIDP code for the 5 key.
	 */
	public static boolean isConfirmKey(int k) {
		return k == 5 || k == 53;
	}

	public static boolean isAltKey(int k) {
		return k == 7;
	}

	public static boolean isBackKey(int k) {
		return k == 6;
	}

	/**
	 * Hits a 20x20 square in the bottom-left corner, x 0 to 19 and y 300 to 319.
	 */
	public boolean pressedBack() {
		return pointInRect(pointerX, pointerY, 0, 300, 20, 20);
	}

	public boolean pressedSelect() {
		// The same square on the right, x 218 to 237.
		return pointInRect(pointerX, pointerY, 218, 300, 20, 20);
	}

	/**
	 * A pointer at (0,0) means no tap, so a tap exactly at the origin never hits.
	 */
	public boolean hitTest(int x, int y, int w, int h) {
		return (pointerX != 0 || pointerY != 0) && pointInRect(pointerX, pointerY, x, y, w, h);
	}

	public void pointerUpdate(int px, int py) {
		// Any tap counts as a confirm press, code 5.
		if (px != 0 || py != 0)
			pendingKey = 5;
	}

	public void pressedKeyUpdate(int key) {
		// The band is centred on y 160 and is lineHeight+4 tall: 22 pixels, y 149 to 170.
		if (key == 0 && hitTest(0, 160 - (lineHeight + 4) / 2, 240, lineHeight + 4))
			pendingKey = 5;
	}

	/**
	 * Up and left codes (1, 3, and the number keys 2 and 4) subtract step; down and right codes
	 * add it. Out-of-range values jump to the opposite end rather than wrapping by modulo. For
	 * example, cursor 0 with max 6 and up gives 6.
	 */
	public void moveCursor(int key, int max, int step) {
		if (key == 1 || key == 3 || key == 50 || key == 52)
			cursor -= step;
		else if (key == 2 || key == 4 || key == 56 || key == 54)
			cursor += step;
		if (cursor < 0)
			cursor = max;
		else if (cursor > max)
			cursor = 0;
	}

	public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		// Half-open ranges, so a point on the right or bottom edge is outside.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Strict comparisons, so rectangles that only touch edges do not intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static void loadResource(int id) {
		// A loaded entry is kept until releaseStates clears it.
		if (pool[id] != null)
			return;
		String path = new StringBuffer("/res/").append(id).append(".txt").toString();
		// A text file with the id takes precedence over the PNG; its first two lines are skipped.
		if (GameCore.class.getResourceAsStream(path) != null)
			pool[id] = readLines(path, 2);
		else
			pool[id] = loadImage(new StringBuffer().append(id).append(".png").toString());
	}

	public static Object getResource(int id) {
		loadResource(id);
		return pool[id];
	}

	public static Image image(int id) {
		// The cast fails for an id that was loaded as text.
		return (Image) getResource(id);
	}

	public static int imageWidth(int id) {
		return image(id).getWidth();
	}

	public static int imageHeight(int id) {
		return image(id).getHeight();
	}

	public static void releaseAll() {
		releaseStates(0);
	}

	public static void releaseStates(int keep) {
		// Ids below keep stay cached.
		for (int i = keep; i < pool.length; i++)
			pool[i] = null;
	}

	/**
	 * Returns null after logging a failure; drawImageAt skips null images.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/res/" + name);
		} catch (Exception e) {
			logError(e, name);
			return null;
		}
	}

	/**
	 * Must run before defineConstant, readSpriteData or loadLevel, since both collections start
	 * out null.
	 */
	public void resetPools() {
		sprites = new Vector();
		constants = new Hashtable();
	}

	public static void freeMemory() {
		System.gc();
	}

	public static void finishLoad() {
		// 5 is the value beginFrame treats as fully loaded.
		loadStatus = 5;
	}

	public static void logError(Exception e, String where) {
		System.out.println(new StringBuffer(where).append(": ").append(e).toString());
	}

	public static boolean hasSave(int slot) throws Exception {
		// RMS record ids start at 1 and grow without reuse, so a next id above slot means a record
		// with that id was added.
		return saveData.getNextRecordID() > slot;
	}

	/**
	 * Returns [name, stage, kills] in the order loadStage writes them. If reading fails, the list
	 * holds only what was read before the error.
	 */
	public static SpriteList loadSaveList(int slot) {
		SpriteList save = new SpriteList();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData.getRecord(slot)));
			save.add(in.readUTF());
			save.add(new Integer(in.readInt()));
			save.add(new Integer(in.readInt()));
		} catch (Exception e) {
			logError(e, "load");
		}
		return save;
	}

	/**
	 * Reads the whole resource, decodes it as UTF-8, splits it on '\n', drops '\r' and skips the
	 * first skip lines. A missing resource fails inside the try, so the result is an empty array.
	 */
	public static String[] readLines(String path, int skip) {
		SpriteList lines = new SpriteList();
		try {
			InputStream in = GameCore.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b != -1; b = in.read())
				bytes.write(b);
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int i = 0; i <= text.length(); i++) {
				// The loop runs one index past the end to flush the last line: "a\nb" gives
				// "a","b", while "a\n" gives "a","".
				char c = i < text.length() ? text.charAt(i) : '\n';
				if (c == '\n') {
					lines.add(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append(c);
				}
			}
		} catch (Exception e) {
			logError(e, path);
		}
		// With fewer lines than skip, the result is empty rather than a negative size.
		String[] result = new String[Math.max(lines.size - skip, 0)];
		for (int i = 0; i < result.length; i++)
			result[i] = lines.stringAt(i + skip);
		return result;
	}

	/**
	 * Starts a new part at each brk, which is dropped, or before a character that would push the
	 * line past width. Every part keeps at least one character unless breaks touch: "a^^b" gives
	 * "a","","b", and a trailing brk adds nothing.
	 */
	public static SpriteList wrapText(String text, Font f, int width, char brk) {
		SpriteList parts = new SpriteList();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == brk || line.length() > 0 && f.stringWidth(line.toString()) + f.charWidth(c) > width) {
				parts.add(line.toString());
				line.setLength(0);
			}
			if (c != brk)
				line.append(c);
		}
		if (line.length() > 0)
			parts.add(line.toString());
		return parts;
	}

	/**
	 * Places parts side by side with no separator, moving to a new row of lineHeight when the next
	 * part would pass x+width.
	 */
	public static void drawLines(Graphics g, String[] parts, int count, int color, int x, int y, int width, int anchor) {
		g.setColor(color);
		g.setFont(font);
		int px = x;
		for (int i = 0; i < count; i++) {
			int w = font.stringWidth(parts[i]);
			if (px + w > x + width) {
				px = x;
				y += lineHeight;
			}
			g.drawString(parts[i], px, y, anchor);
			px += w;
		}
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		// MIDP rejects VCENTER for drawString, so it becomes TOP with y raised by half the font
		// height.
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor - Graphics.VCENTER + Graphics.TOP;
			y -= font.getHeight() / 2;
		}
		g.drawString(s, x, y, anchor);
	}

	public static int textWidth(String s) {
		return font.stringWidth(s);
	}

	public void defineConstant(String name, String value) {
		constants.put(name, value);
	}

	public static void fillBackground(Graphics g, int color, int height) {
		// The clip stays at this top band until reset; drawSoftKeys resets it to the full screen.
		g.setClip(0, 0, 240, height);
		g.setColor(color);
		g.fillRect(0, 0, 240, height);
	}

	private static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		// An anchor of 0 is mapped to TOP|LEFT explicitly.
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static void drawImageAt(Graphics g, Image img, int x, int y, int transform, int anchor) {
		if (img != null)
			drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Frames are laid out row by row in a grid of fw x fh cells. Frame 7 in a 5-column sheet is
	 * column 2, row 1, at source (2*fw, fh).
	 */
	public static void drawSpriteFrame(int frame, Image img, int x, int y, int anchor, Graphics g, int fw, int fh) {
		int columns = img.getWidth() / fw;
		drawRegion(g, img, frame % columns * fw, frame / columns * fh, fw, fh, 0, x, y, anchor);
	}

	/**
	 * Left-pads with zeros to minDigits, then draws each digit as that frame of the digit strip,
	 * dw+gap apart. Coins 7 with minDigits 2 becomes "07", drawn at x 22 and 33.
	 */
	public static void drawNumber(Image img, String digits, int x, int y, int anchor, Graphics g, int dw, int dh, int gap, int minDigits) {
		StringBuffer padded = new StringBuffer(digits);
		while (padded.length() < minDigits)
			padded.insert(0, '0');
		for (int i = 0; i < padded.length(); i++)
			drawSpriteFrame(padded.charAt(i) - '0', img, x + i * (dw + gap), y, anchor, g, dw, dh);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int color, boolean fill, int arc) {
		g.setColor(color);
		if (fill)
			g.fillRoundRect(x, y, w, h, arc, arc);
		else
			g.drawRoundRect(x, y, w, h, arc, arc);
	}

	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
		// One w*h buffer is built per call; drawRGB with processAlpha true blends the alpha
		// channel of argb.
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = argb;
		g.drawRGB(pixels, 0, w, x, y, w, h, true);
	}

	/**
	 * fillRoundRect has no anchor, so x and y are first moved to the top-left corner. The border
	 * is drawn at w-1 by h-1 so it stays inside the box.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, Image frame, int style, boolean fill, int arcW, int arcH, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= h / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		if (fill) {
			g.setColor(style);
			g.fillRoundRect(x, y, w, h, arcW, arcH);
		}
		g.setColor(0xffffff);
		g.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
		drawImageAt(g, frame, x, y, 0, 0);
	}

	public void drawCursorAt(Graphics g, Image img, int x, int y, int transform) {
		// Centres the image vertically on y.
		drawImageAt(g, img, x, y - img.getHeight() / 2, transform, 0);
	}

	/**
	 * Each set bit of labels draws texts[8+bit] next to icon: even bits at the bottom-right, odd
	 * bits at the bottom-left. labels 3 gives texts[8] on the right and texts[9] on the left.
	 */
	public void drawSoftKeys(Graphics g, int labels, Image icon, int bottom) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		for (int bit = 0; bit < 4; bit++) {
			if ((labels & 1 << bit) == 0)
				continue;
			if (bit % 2 == 0) {
				g.drawImage(icon, 240, bottom, Graphics.BOTTOM | Graphics.RIGHT);
				drawText(g, texts[8 + bit], 238 - icon.getWidth(), bottom, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawImage(icon, 0, bottom, Graphics.BOTTOM | Graphics.LEFT);
				drawText(g, texts[8 + bit], icon.getWidth() + 2, bottom, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	public static void drawMenuArrows(Graphics g) {
		g.drawImage(image(35), 63, 287, Graphics.TOP | Graphics.LEFT);
		g.drawImage(image(36), 161, 287, Graphics.TOP | Graphics.LEFT);
	}

	public void loadMenuData() {
		// Row 0's label reflects soundOn, so it must be rebuilt after every toggle.
		settingsRows = new String[] { soundOn == 1 ? texts[2] : texts[3], texts[9] };
	}

	public void drawButton(Graphics g, Image bg, Image button, Image selected, int color) {
		drawImageAt(g, bg, 120, 160, 0, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < settingsRows.length; i++) {
			Image b = i == cursor ? selected : button;
			// Rows stack down from y 130, each spaced by the drawn button's height plus 10.
			int y = 130 + i * (b.getHeight() + 10);
			drawImageAt(g, b, 120, y, 0, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(color);
			drawText(g, settingsRows[i], 120, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * The cursor moves first, so a confirm acts on the newly selected row. Row 0 toggles sound on
	 * confirm or code 6; code 7, or a confirm on row 1, returns to state 2 through setMenu, which
	 * skips enterState.
	 */
	public void handleSettingsKey(int key) {
		moveCursor(key, settingsRows.length - 1, 1);
		if (cursor == 0 && (isConfirmKey(key) || key == 6)) {
			soundOn ^= 1;
			loadMenuData();
		} else if (key == 7 || isConfirmKey(key)) {
			cursor = 0;
			setMenu(2);
		}
	}

	public static void playSound(int track, int loops) {
		// Stops the current track whatever its number, and records the new track even when sound
		// is off.
		stopSound(musicTrack);
		musicTrack = track;
		if (soundOn != 1)
			return;
		try {
			music = Manager.createPlayer(GameCore.class.getResourceAsStream(
					new StringBuffer("/res/m").append(track).append(".mid").toString()), "audio/midi");
			// In MMAPI a loop count of -1 repeats without end.
			music.setLoopCount(loops);
			music.start();
		} catch (Exception e) {
			logError(e, "sound");
		}
	}

	public static void stopSound(int track) {
		// Acts only when track matches musicTrack, so stopSound(0) leaves any other track playing.
		if (music == null || track != musicTrack)
			return;
		try {
			music.stop();
		} catch (Exception e) {
			logError(e, "sound");
		}
		music.close();
		music = null;
	}

	/**
	 * Opens the box at page 0; '^' in text forces a line break.
	 */
	public void showDialog(String name, String text, int width, int lines) {
		dialogName = name;
		list = wrapText(text, font, width, '^');
		listRows = lines;
		listPage = 0;
		listColor = 0xffffff;
		listOpen = true;
	}

	/**
	 * Every non-zero key turns one page. The box closes once a page would start past the last
	 * line: 7 lines in 3-row pages close on the third key, since 3*3 >= 7.
	 */
	public void handleDialogKey(int key) {
		if (key == 0 || !listOpen)
			return;
		listPage++;
		if (listPage * listRows >= list.size)
			listOpen = false;
	}

	public void drawDialogBox(Graphics g, int x, int y) {
		if (!listOpen)
			return;
		// With 3 rows the panel is 3*18+4 = 58 pixels tall.
		drawPanel(g, x, y, 240, listRows * lineHeight + 4, image(2), panelColor, true, 8, 8, 0);
		g.setColor(listColor);
		for (int i = 0; i < listRows && listPage * listRows + i < list.size; i++)
			drawText(g, list.stringAt(listPage * listRows + i), x + 3, y + 2 + i * lineHeight, 0);
	}

	public void drawDialog(Graphics g) {
		fillBackground(g, 0, 320);
		g.setColor(0xffffff);
		String[] lines = dialog.lines;
		for (int i = 0; i < lines.length && i <= dialog.tick / 20; i++)
			drawText(g, lines[i], 120, 80 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		// Ends when tick passes lines*20+20; for 3 lines that is the frame where tick reaches 81.
		if (++dialog.tick > lines.length * 20 + 20) {
			transitioning = false;
			if (dialog.music != null)
				dialog.music.close();
		}
	}

	/**
	 * Reads /res/<name> without its two header lines and splits each line on characters up to
	 * space. Tokens found in constants are replaced by their value, and blank lines are dropped.
	 * With ENEMY mapped to "4", "spawn ENEMY 0 300 150" becomes {"spawn","4","0","300","150"}.
	 */
	public SpriteList readSpriteData(String name) {
		String[] lines = readLines("/res/" + name, 2);
		SpriteList rows = new SpriteList();
		for (int i = 0; i < lines.length; i++) {
			SpriteList tokens = new SpriteList();
			StringBuffer token = new StringBuffer();
			// The trailing space flushes the last token.
			String line = lines[i] + ' ';
			for (int j = 0; j < line.length(); j++) {
				char c = line.charAt(j);
				if (c > ' ') {
					token.append(c);
				} else if (token.length() > 0) {
					Object value = constants.get(token.toString());
					tokens.add(value != null ? value : token.toString());
					token.setLength(0);
				}
			}
			if (tokens.size > 0) {
				String[] row = new String[tokens.size];
				tokens.toArray(row);
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Row keywords: "map width bg" and "player x y" set up the stage, "trigger" opens a new event,
	 * and any other row joins the latest event. Rows before the first trigger, other than map and
	 * player, are ignored.
	 */
	public void loadLevel(SpriteList rows) {
		unloadWorld();
		events = new SpriteList();
		SpriteList event = null;
		for (int i = 0; i < rows.size; i++) {
			String[] row = (String[]) rows.get(i);
			if (row[0].equals("map")) {
				stageWidth = Integer.parseInt(row[1]);
				background = Integer.parseInt(row[2]);
			} else if (row[0].equals("player")) {
				player = newSprite(0, Integer.parseInt(row[1]), Integer.parseInt(row[2]));
				sprites.insertElementAt(player, 0);
			} else if (row[0].equals("trigger")) {
				event = new SpriteList();
				events.add(event);
				event.add(row);
			} else if (event != null) {
				event.add(row);
			}
		}
	}

	public void startLevel() {
		loadStatus = 0;
		paused = true;
		eventIndex = eventTimer = stageTick = 0;
	}

	public void unloadWorld() {
		sprites.removeAllElements();
		popup = null;
	}

	/**
	 * Reads the player's kills before loadLevel replaces the player, then advances the stage and
	 * loads file stage+1 (stage 1 reads "s/stage2.s"). It saves progress, runs all five loading
	 * steps at once and restores the kills.
	 */
	public void loadStage() {
		int kills = player.kills;
		stage++;
		String name = new StringBuffer("s/stage").append(stage + 1).append(".s").toString();
		loadLevel(readSpriteData(name));
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeInt(stage);
			out.writeInt(kills);
			byte[] record = bytes.toByteArray();
			// Record 1 is overwritten if it exists; otherwise addRecord on a store with no records
			// yields id 1.
			if (hasSave(1))
				saveData.setRecord(1, record, 0, record.length);
			else
				saveData.addRecord(record, 0, record.length);
		} catch (Exception e) {
			logError(e, "save");
		}
		startLevel();
		while (loadStatus != 5)
			beginFrame();
		player.kills = kills;
	}

	public void beginFrame() {
		if (loadStatus < 5) {
			// One step per call. Step 0 loads the sprite sheets (image 80+kind) for kinds 0, 21
			// and 40 and for every spawned kind; step 1 loads the background; step 2 the HUD; step
			// 3 snaps the camera and runs gc; step 4 starts track 0 looping and unpauses.
			switch (loadStatus) {
			case 0:
				image(80);
				image(80 + 21);
				image(80 + 40);
				for (int i = 0; i < events.size; i++) {
					SpriteList event = (SpriteList) events.get(i);
					for (int j = 1; j < event.size; j++) {
						String[] row = (String[]) event.get(j);
						if (row[0].equals("spawn"))
							image(80 + Integer.parseInt(row[1]));
					}
				}
				break;
			case 1:
				image(background);
				break;
			case 2:
				for (int i = 0; i < HUD_IMAGES.length; i++)
					image(HUD_IMAGES[i]);
				break;
			case 3:
				resetCamera();
				freeMemory();
				break;
			case 4:
				playSound(0, -1);
				paused = false;
				break;
			}
			loadStatus++;
			return;
		}
		stageTick++;
		if (blinkScreen && --flashTimer <= 0)
			blinkScreen = false;
		// An open dialog or continue menu freezes the world while stageTick and the flash keep
		// counting.
		if (listOpen || menuOpen != null)
			return;
		runEvents();
		int active = 0;
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = spriteAt(i);
			s.tick++;
			// An attack lands on its third tick, and both attack (512) and hurt (256) return to
			// idle after 6 ticks.
			if (s.state == 512 && s.tick == 3)
				strike(s);
			if ((s.state == 512 || s.state == 256) && s.tick >= 6)
				setSpriteState(s, 0);
			if (s == player)
				movePlayer();
			else if (isHostile(s.kind) && s.state != 3840 && active++ < maxVisible && s.state < 256)
				act(s);
			else if (s.child != null && !s.child.collected
					&& rectsIntersect(player.posX - 8, player.posY - 6, 16, 12, s.posX - 12, s.posY - 6, 24, 12)) {
				s.child.collected = true;
				coins++;
			}
		}
	}

	/**
	 * Returns the next pending event's trigger row, or null once every event has fired.
	 */
	private String[] trigger() {
		if (eventIndex >= events.size)
			return null;
		return (String[]) ((SpriteList) events.get(eventIndex)).get(0);
	}

	/**
	 * Checks only the next event's trigger, so at most one event fires per frame. Type 1 needs
	 * player x >= a; type 2 needs the player in 16-pixel tile (a, t[3]); type 4 needs no living
	 * non-player sprite of kind a; type 5 needs hostileCount <= a; any other type fires at once.
	 * Every trigger row needs a numeric t[2].
	 */
	private void runEvents() {
		String[] t = trigger();
		if (t == null)
			return;
		int a = Integer.parseInt(t[2]);
		boolean fire;
		switch (Integer.parseInt(t[1])) {
		case 1:
			fire = player.posX >= a;
			break;
		case 2:
			// x 680 and y 152 fall in tile (42, 9).
			fire = player.posX / 16 == a && player.posY / 16 == Integer.parseInt(t[3]);
			break;
		case 3:
			// Post-increment fires on the call where eventTimer already equals a: for a 2, on the
			// third frame.
			fire = eventTimer++ >= a;
			break;
		case 4:
			fire = true;
			for (int i = 1; i < sprites.size(); i++)
				if (spriteAt(i).kind == a && spriteAt(i).state != 3840)
					fire = false;
			break;
		case 5:
			fire = hostileCount <= a;
			break;
		default:
			fire = true;
		}
		if (!fire)
			return;
		SpriteList event = (SpriteList) events.get(eventIndex++);
		eventTimer = 0;
		// Actions are "spawn kind state x y", "say text" (a 3-row box with no speaker name),
		// "scene text" (a cutscene in state 21) and "goto state".
		for (int i = 1; i < event.size; i++) {
			String[] row = (String[]) event.get(i);
			if (row[0].equals("spawn")) {
				Sprite s = newSprite(Integer.parseInt(row[1]), Integer.parseInt(row[3]), Integer.parseInt(row[4]));
				setSpriteState(s, Integer.parseInt(row[2]));
				sprites.addElement(s);
			} else if (row[0].equals("say")) {
				showDialog("", row[1], 240 - 8, 3);
			} else if (row[0].equals("scene")) {
				dialog = new Dialog(row[1]);
				dialogState = 3;
				transitioning = true;
				changeState(21, true);
			} else if (row[0].equals("goto")) {
				changeState(Integer.parseInt(row[1]), true);
			}
		}
	}

	/**
	 * Hit points: 100 for kind 0, 150 for kinds 14 to 19, 30 for other hostiles and 10 otherwise.
	 * bodyHeight is the height of sheet image 80+kind.
	 */
	private Sprite newSprite(int kind, int x, int y) {
		Sprite s = new Sprite();
		s.kind = s.value = s.iconFrame = kind;
		s.posX = x;
		s.posY = s.baseY = y;
		s.w = 24;
		s.h = 8;
		s.bodyHeight = imageHeight(80 + kind);
		s.hp = s.maxHp = kind == 0 ? 100 : kind >= 14 && kind <= 19 ? 150 : isHostile(kind) ? 30 : 10;
		return s;
	}

	/**
	 * Does nothing while the player is hurt, attacking or dead (state 256 or above). Each held
	 * axis moves 3 px, opposite keys cancel, x is clamped to 10..stageWidth-10 and y to 110..200.
	 */
	private void movePlayer() {
		if (player.state >= 256 || holdKeys == 0)
			return;
		int x = player.posX + ((holdKeys & 8) != 0 ? 3 : 0) - ((holdKeys & 4) != 0 ? 3 : 0);
		int y = player.posY + ((holdKeys & 2) != 0 ? 3 : 0) - ((holdKeys & 1) != 0 ? 3 : 0);
		player.posX = Math.max(10, Math.min(x, stageWidth - 10));
		player.posY = player.baseY = Math.max(110, Math.min(y, 200));
	}

	private void act(Sprite s) {
		int dx = player.posX - s.posX;
		int dy = player.posY - s.posY;
		// An idle hostile more than 200 px away stays dormant, and no hostile acts after the
		// player dies.
		if (s.state == 0 && Math.abs(dx) > 200 || player.state == 3840)
			return;
		// Bit 1 of flags means facing left, toward a player with a smaller x.
		s.flags = dx < 0 ? 1 : 0;
		// Within 30 px across and 8 px vertically, a non-idle hostile first drops to idle. An idle
		// one attacks after 12 idle ticks unless the player is blinking.
		if (Math.abs(dx) <= 30 && Math.abs(dy) <= 8) {
			if (s.state != 0)
				setSpriteState(s, 0);
			else if (!blinkOn && s.tick > 12)
				setSpriteState(s, 512);
			return;
		}
		if (Math.abs(dx) > 30)
			s.posX += dx > 0 ? 2 : -2;
		if (dy != 0)
			s.posY = s.baseY = s.posY + (dy > 0 ? 1 : -1);
		// Walk state 1 while closing the horizontal gap, state 2 while only lining up vertically.
		int walk = Math.abs(dx) > 30 ? 1 : 2;
		if (s.state != walk)
			setSpriteState(s, walk);
	}

	/**
	 * Hits every living sprite 0 to 40 px ahead in a's facing direction and within 12 px
	 * vertically. The player deals 10 damage to hostiles and kinds 20 and 23; any other attacker
	 * deals 5 to the player (10 for kinds 14 and up) unless the player is blinking. Hostiles never
	 * damage each other.
	 */
	private void strike(Sprite a) {
		for (int i = 0; i < sprites.size(); i++) {
			Sprite t = spriteAt(i);
			int ahead = (a.flags & 1) != 0 ? a.posX - t.posX : t.posX - a.posX;
			if (t == a || t.state == 3840 || ahead < 0 || ahead > 40 || Math.abs(t.posY - a.posY) > 12)
				continue;
			if (a == player && (isHostile(t.kind) || t.kind == 20 || t.kind == 23)) {
				popup = t;
				popupTimer = 0;
				hurt(t, 10);
			} else if (t == player && !blinkOn) {
				hurt(t, a.kind >= 14 ? 10 : 5);
			}
		}
	}

	private void hurt(Sprite t, int damage) {
		t.hp -= damage;
		// effectNext & 3 cycles through slots 0 to 3 and overwrites the oldest. The number starts
		// at the top of the body, baseY minus bodyHeight.
		effects[effectNext++ & 3] = new int[] { t.posX, t.baseY - t.bodyHeight, damage, 10 };
		Sprite spark = newSprite(40, t.posX, t.posY);
		spark.owner = t;
		spark.shift = 1;
		sprites.addElement(spark);
		// The player blinks for 18 frames after any hit.
		if (t == player) {
			blinkOn = true;
			blinkCount = 6 * 3;
		}
		if (t.hp > 0) {
			setSpriteState(t, 256);
			return;
		}
		setSpriteState(t, 3840);
		// The player is credited with a kill for any hostile death, including one from the special
		// attack.
		if (isHostile(t.kind))
			player.kills++;
		if (t.kind == 20)
			t.child = newSprite(21, t.posX, t.posY);
	}

	/**
	 * Maps codes to holdKeys bits. 50, 56, 52 and 54 are the MIDP codes for the number keys 2, 8,
	 * 4 and 6.
	 */
	private static int direction(int k) {
		if (k == 1 || k == 50)
			return 1;
		if (k == 2 || k == 56)
			return 2;
		if (k == 3 || k == 52)
			return 4;
		return k == 4 || k == 54 ? 8 : 0;
	}

	public void handleKey(int k) {
		// Bits are only added here; releaseHeld clears them all, so releasing any key stops all
		// movement.
		holdKeys |= direction(k);
	}

	/**
	 * Left and right set walk state 1 and the facing, up and down set walk state 2, and confirm
	 * starts an attack. Code 48 (the 0 key) is the special: with hp above 10 it costs 10 hp and
	 * flashes for 6 frames. It also deals 20 damage to each living hostile inside the 240 px view,
	 * so a 30 hp enemy drops to 10.
	 */
	public void startPlayerAction(int k) {
		int bit = direction(k);
		if (player.state >= 256)
			return;
		if (bit >= 4) {
			setSpriteState(player, 1);
			player.flags = bit == 4 ? 1 : 0;
		} else if (bit > 0) {
			setSpriteState(player, 2);
		} else if (isConfirmKey(k)) {
			setSpriteState(player, 512);
		} else if (k == 48 && player.hp > 10) {
			player.hp -= 10;
			blinkScreen = true;
			flashTimer = 6;
			for (int i = 1; i < sprites.size(); i++) {
				Sprite s = spriteAt(i);
				if (isHostile(s.kind) && s.state != 3840 && s.posX >= cameraX && s.posX < cameraX + 240)
					hurt(s, 20);
			}
		}
	}

	public void releaseHeld() {
		holdKeys = 0;
	}

	public void setSpriteState(Sprite s, int st) {
		s.state = st;
		// value is kind plus state. For the states that are multiples of 256 the low byte stays
		// the kind: kind 4 attacking gives 516, and 516 & 0xFF is 4. Resetting tick restarts every
		// state timer.
		s.value = s.kind + st;
		s.tick = 0;
	}

	public void handleMenuKey(int k) {
		// The first option spends a coin and revives the player at full hp, idle and blinking for
		// 18 frames; the other option ends the game.
		moveCursor(k, menuOpen.length - 1, 1);
		if (!isConfirmKey(k))
			return;
		menuOpen = null;
		if (cursor == 0) {
			coins--;
			player.hp = player.maxHp;
			setSpriteState(player, 0);
			blinkOn = true;
			blinkCount = 6 * 3;
		} else {
			gameOver();
		}
		cursor = 0;
	}

	private void gameOver() {
		// Stops the music only if track 0 is playing.
		stopSound(0);
		frames = new Image[] { image(44), image(45) };
		frameIndex = 0;
		changeState(18, true);
	}

	public void endFrame() {
		// Waits until the player has been dead for 20 ticks. While the menu is open, this returns
		// at once, so the menu is built only once per death.
		if (player.state != 3840 || player.tick < 20 || menuOpen != null)
			return;
		if (coins > 0) {
			menuOpen = new String[] { texts[16], texts[17] };
			cursor = 0;
		} else {
			gameOver();
		}
	}

	/**
	 * Walks backward so removals do not skip entries, and stops before index 0 so the player is
	 * never removed. Sparks (kind 40) go after 6 ticks, and dead sprites go after 20 ticks once
	 * their child is gone. boss ends as the lowest-index living sprite of kind 14 or above.
	 */
	public void prepareSprites() {
		hostileCount = 0;
		bossShown = false;
		for (int i = sprites.size() - 1; i > 0; i--) {
			Sprite s = spriteAt(i);
			if (s.child != null && s.child.pickupShown)
				s.child = null;
			if (s.kind == 40 ? s.tick > 6 : s.state == 3840 && s.tick > 20 && s.child == null) {
				sprites.removeElementAt(i);
			} else if (isHostile(s.kind) && s.state != 3840) {
				hostileCount++;
				if (s.kind >= 14) {
					bossShown = true;
					boss = s;
				}
			}
		}
	}

	private int cameraTarget() {
		// Centres the player but stays within 0..stageWidth-240: with stageWidth 800 and the
		// player at 700, min(580, 560) gives 560.
		return Math.max(0, Math.min(player.posX - 120, stageWidth - 240));
	}

	public void updateCamera() {
		// Closes a quarter of the gap per frame; the truncating division stops movement once the
		// gap is under 4 px. A gap of 10 moves 2.
		cameraX += (cameraTarget() - cameraX) / 4;
	}

	public void resetCamera() {
		cameraX = cameraTarget();
	}

	public void scrollBackground() {
		// The background scrolls at half the camera speed.
		bgOffset = cameraX / 2;
	}

	public void animateSprite(Sprite s) {
		s.anim++;
	}

	public int spriteCount() {
		return sprites.size();
	}

	public Sprite spriteAt(int i) {
		return (Sprite) sprites.elementAt(i);
	}

	public static boolean isHostile(int kind) {
		return kind >= 3 && kind <= 6 || kind >= 14 && kind <= 19;
	}

	public static int spriteKindOf(int value) {
		return value & 0xFF;
	}

	/**
	 * Returns blinkScreen.
	 */
	public static boolean flickerTick() {
		return blinkScreen;
	}

	/**
	 * Stable ascending insertion sort that moves idx along with keys. keys {150,120,150,120} with
	 * idx {0,1,2,3} gives idx {1,3,0,2}.
	 */
	public static void sortBy(int[] keys, int[] idx) {
		for (int i = 1; i < keys.length; i++) {
			int key = keys[i], value = idx[i], j = i - 1;
			for (; j >= 0 && keys[j] > key; j--) {
				keys[j + 1] = keys[j];
				idx[j + 1] = idx[j];
			}
			keys[j + 1] = key;
			idx[j + 1] = value;
		}
	}

	public void drawWorld(Graphics g) {
		fillBackground(g, 0x406080, 208);
		Image bg = image(background);
		// Tiles the background image across the width, starting at -(bgOffset mod width).
		for (int x = -(bgOffset % bg.getWidth()); x < 240; x += bg.getWidth())
			g.drawImage(bg, x, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x605040);
		g.fillRect(0, 100 - cameraY, 240, 108);
	}

	/**
	 * The sheet is one row of square frames as tall as the sheet, and frame() is wrapped by the
	 * frame count. The transform is 1 for flipV, 2 for mirror, or 3 for both: TRANS_MIRROR_ROT180,
	 * TRANS_MIRROR and TRANS_ROT180. The frame is anchored at its bottom centre.
	 */
	public void drawSpriteAt(Graphics g, Sprite s, int x, int y, boolean flipV, boolean mirror, boolean outline) {
		Image sheet = image(80 + s.kind);
		int size = sheet.getHeight();
		drawRegion(g, sheet, s.frame() % (sheet.getWidth() / size) * size, 0, size, size,
				(flipV ? 1 : 0) ^ (mirror ? 2 : 0), x, y, Graphics.BOTTOM | Graphics.HCENTER);
		if (outline)
			drawRect(g, x - size / 2, y - size, size, size, 0xffffff, false, 0);
	}

	public void drawPlayerBar(Graphics g, Sprite s, int x, int y) {
		Image frame = image(19);
		g.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
		// The red fill scales with hp, and negative hp counts as 0: a 62 px frame at 50 of 100 hp
		// fills 30 px.
		drawRect(g, x + 1, y + 1, (frame.getWidth() - 2) * Math.max(s.hp, 0) / s.maxHp, frame.getHeight() - 2, 0xff0000, true, 0);
	}

	public void drawHud(Graphics g) {
		g.drawImage(image(78), 4, 26, Graphics.TOP | Graphics.LEFT);
		// Coins show at least 2 digits and kills at least 3.
		drawNumber(image(77), Integer.toString(coins), 22, 26, 0, g, 10, 14, 1, 2);
		drawNumber(image(77), Integer.toString(player.kills), 70, 26, 0, g, 10, 14, 1, 3);
	}

	public void drawEffects(Graphics g) {
		g.setColor(0xffff00);
		for (int i = 0; i < effects.length; i++) {
			int[] e = effects[i];
			// e[3] counts down from 10 during drawing, so each number rises 2 px per painted frame
			// for 10 paints.
			if (e != null && e[3] > 0) {
				drawText(g, new StringBuffer("-").append(e[2]).toString(), e[0] - cameraX,
						e[1] - cameraY - (10 - e[3]) * 2, Graphics.BOTTOM | Graphics.HCENTER);
				e[3]--;
			}
		}
	}

	public void drawBossBar(Graphics g) {
		if (bossShown)
			drawPlayerBar(g, boss, 100, 48);
	}

	public void drawGoArrow(Graphics g) {
		String[] t = trigger();
		// Shows only when no hostile is alive and the next trigger is type 1 or 2, blinking every
		// 4 painted frames.
		if (hostileCount > 0 || t == null || !t[1].equals("1") && !t[1].equals("2") || animTick / 4 % 2 == 0)
			return;
		g.setColor(0xffff00);
		drawText(g, "GO", 205, 90, Graphics.HCENTER | Graphics.VCENTER);
		g.fillTriangle(218, 80, 218, 100, 232, 90);
	}

	public void drawPointerMark(Graphics g) {
		if (pointerX == 0 && pointerY == 0)
			return;
		g.setColor(0xffff00);
		g.drawArc(pointerX - 8, pointerY - 8, 16, 16, 0, 360);
	}

	public void drawStageBanner(Graphics g) {
		// stageTick only starts after loading, so the banner shows for the first 40 frames of
		// play.
		if (stageTick >= 40)
			return;
		drawPanel(g, 120, 100, 120, lineHeight + 4, image(2), panelColor, true, 8, 8, Graphics.HCENTER | Graphics.VCENTER);
		drawText(g, new StringBuffer(texts[18]).append(stage + 1).toString(), 120, 100, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void drawSpeakerName(Graphics g) {
		if (!listOpen || dialogName.length() == 0)
			return;
		// With lineHeight 18 this is y 132.
		int y = 208 - 4 * lineHeight - 4;
		drawPanel(g, 0, y, textWidth(dialogName) + 8, lineHeight + 4, null, panelColor, true, 8, 8, 0);
		drawText(g, dialogName, 4, y + 2, 0);
	}

	public void drawContinueMenu(Graphics g) {
		if (menuOpen == null)
			return;
		// With 2 options h is 44, so rows start at y 86 and 104.
		int h = menuOpen.length * lineHeight + 8;
		drawPanel(g, 120, 104, 160, h, image(2), panelColor, true, 8, 8, Graphics.HCENTER | Graphics.VCENTER);
		for (int i = 0; i < menuOpen.length; i++) {
			g.setColor(i == cursor ? 0xffff00 : 0xffffff);
			drawText(g, menuOpen[i], 120, 104 - h / 2 + 4 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
