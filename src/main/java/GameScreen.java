/*
 * Runs a 240x320 full-screen canvas as a state machine keyed on GameCore.state. renderState draws
 * one frame for the current state, and many states also read pendingKey and the pointer fields
 * there. enterState loads or frees what a state needs when it is entered. The key and pointer
 * callbacks turn raw input into the small codes the states compare against: 1 to 4 for directions,
 * 5 to 7 for select and soft keys, and digit characters. The main path runs from state 0 (splash)
 * through 1 (sound prompt), 22 (title) and 2 (main menu) into 23, 24 and 3 (gameplay). hideNotify
 * parks the game in state 9.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCore {

	/**
	 * Frames spent in state 0. Image 59 is drawn while the count is under 45 and image 58 after
	 * that.
	 */
	public int splashTimer;

	/**
	 * Vertical offset of the help or about text. It is 0 at the top and grows more negative as the
	 * text scrolls down; the key handling keeps it within [-(height - 319), 0].
	 */
	public int scrollOffset;

	public String[] helpLines;

	public String[] aboutLines;

	/**
	 * Page of the four-page intro (0 to 3) that state 11 shows. It also indexes introLines.
	 */
	public int introIndex;

	public String[] introLines;

	/**
	 * Y of the first credits line in state 24. It starts at 320, below the screen, and falls by
	 * scrollStep until its stop value.
	 */
	public int scrollY;

	/**
	 * Wrapped lines of the story (state 23) or of the credits (state 24), built in enterState.
	 */
	public String[] textLines;

	/**
	 * Integer division, so a line height of 18 gives a step of 6 pixels.
	 */
	public static final int scrollStep = GameCore.lineHeight / 3;

	/**
	 * Frame divider used by states 23 and 24 to slow the reveal and the scrolling.
	 */
	private int tickCounter;

	/**
	 * Number of textLines drawn so far. It only grows while it is below textLines.length.
	 */
	private int visibleLines;

	/**
	 * Second-level divider: it counts overflows of tickCounter.
	 */
	private int subTickCounter;

	/**
	 * Set once the credits reach their final position. After that the last prompt string is drawn.
	 */
	private boolean scrollDone = false;

	/**
	 * Current step of the title sequence in state 22, from 100 to 114. loadTitleImages resets it
	 * to 100.
	 */
	public int titleAnimStep;

	/**
	 * Extra frames spent on title step 111 before moving on.
	 */
	public int titleAnimDelay;

	public Image[] titleImages;

	public Image keysImage;

	/**
	 * True only while state 3 renders. pointerPressed and pointerReleased read it to map touches
	 * on the lower 112 pixels to keypad codes.
	 */
	public static boolean showKeysOverlay;

	/**
	 * Resources 0, 58 and 59 are loaded first; state 0 draws images 58 and 59 as soon as rendering
	 * starts. The help and about files are then joined into texts[25] and texts[26] for states 7
	 * and 8. The defineConstant calls register names with numeric string values.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		GameCore.loadResource(0);
		GameCore.loadResource(58);
		GameCore.loadResource(59);
		resetPools();
		GameCore.texts = GameCore.readLines("/res/l_ch.txt", 2);
		String[] helpText = GameCore.readLines("/res/help.txt", 2);
		// Lines are joined with no separator. States 7 and 8 later split the result at '^' and by
		// width.
		for (int i = 0; i < helpText.length; i++)
			GameCore.texts[25] += helpText[i];
		String[] aboutText = GameCore.readLines("/res/about.txt", 2);
		for (int i = 0; i < aboutText.length; i++)
			GameCore.texts[26] += aboutText[i];
		defineConstant("GAME_SAVE", "20");
		defineConstant("GAME_END", "19");
		defineConstant("DEAD", "3840");
		defineConstant("STAND", "0");
		defineConstant("自动触发", "0");
		defineConstant("坐标触发", "1");
		defineConstant("行列触发", "2");
		defineConstant("时间触发", "3");
		defineConstant("精灵触发", "4");
		defineConstant("人数触发", "5");
		defineConstant("ATT", "512");
		defineConstant("ACT_FOOT0", "26");
		defineConstant("ACT_FOOT2", "26");
		defineConstant("ACT_ATT1", "24");
		defineConstant("ACT_ATT2", "25");
		defineConstant("ACT_ATT3", "26");
		defineConstant("ACT_ATT4", "27");
		defineConstant("ACT_ATT5", "28");
		defineConstant("红兵", "4");
		defineConstant("蓝兵", "5");
		defineConstant("刀兵", "6");
		defineConstant("斧兵", "3");
		defineConstant("箱子", "20");
		defineConstant("屏风", "23");
		defineConstant("BOSS1", "14");
		defineConstant("BOSS2", "15");
		defineConstant("BOSS3", "16");
		defineConstant("BOSS4", "17");
		defineConstant("BOSS5", "18");
		defineConstant("BOSS6", "19");
		// Taken from hostileCount at construction time, so later changes to hostileCount are not
		// reflected.
		defineConstant("ALL_DEAD", new StringBuffer().append(super.hostileCount).toString());
	}

	/**
	 * Dropping the arrays means the next entry into state 7 or 8 wraps the text again. The scroll
	 * position also goes back to the top.
	 */
	private void clearMenuLines() {
		helpLines = null;
		aboutLines = null;
		scrollOffset = 0;
	}

	/**
	 * Drops the intro lines and rewinds to page 0 once the intro has finished.
	 */
	private void clearIntroLines() {
		introLines = null;
		introIndex = 0;
	}

	/**
	 * Fills 12 slots from title/001.png to title/012.png for the state 22 sequence, and sets the
	 * sequence back to its first step.
	 */
	private void loadTitleImages() {
		releaseStates(1);
		titleAnimStep = 100;
		titleImages = new Image[12];
		GameCore.readLines("/res/title/dialog.txt", 2);
		for (int i = 0; i < titleImages.length; i++) {
			// This gives a two-digit name such as "010" for i of 9 or more. For smaller i it is
			// replaced by a "00" prefix, so i = 0 yields "001".
			String s = new StringBuffer("0").append(i + 1).toString();
			if (i < 9)
				s = new StringBuffer("00").append(i + 1).toString();
			titleImages[i] = GameCore
					.loadImage(new StringBuffer("title/").append(s.concat(".png")).toString());
		}
	}

	private void releaseTitleImages() {
		titleImages = null;
	}

	/**
	 * Called once per frame. It draws the current state and, for menu-style states, also handles
	 * that frame's pendingKey and pointer hits. So the same key is seen again on later frames
	 * unless a branch clears it.
	 */
	public final void renderState(Graphics graphics) {
		
		// count caps how many hostile sprites are animated and drawn this frame. drawCount is the
		// size of the draw list.
		int count = 0;
		int x;
		int y;
		int drawCount = 0;
		SpriteList list;
		switch (GameCore.state) {
		case 0:
			GameCore.fillBackground(graphics, 0xffffff, 320);
			if (splashTimer < 45)
				graphics.drawImage(GameCore.image(59), 120, 160, 3);
			else
				graphics.drawImage(GameCore.image(58), 120, 160, 3);
			// Trace: image 59 shows while splashTimer is 0 to 44, image 58 while it is 45 to 90,
			// and when it reaches 91 it resets and state 1 is requested. That is 91 frames in all.
			splashTimer++;
			if (splashTimer > 90) {
				splashTimer = 0;
				changeState(1, true);
			}
			break;
		// Sound prompt. Confirm turns sound on and back turns it off. Both lead to the title
		// sequence in state 22.
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			GameCore.drawPanel(graphics, 120, 160, 240, GameCore.lineHeight + 4,
					GameCore.image(2), GameCore.panelColor, true, 8, 8, 3);
			graphics.setColor(0xffffff);
			GameCore.drawText(graphics, GameCore.texts[2], 120, 160, 3);
			drawSoftKeys(graphics, 12, GameCore.image(1), 320);
			// Runs before the checks below so pressedSelect and pressedBack see this frame's
			// input.
			pressedKeyUpdate(super.pendingKey);
			if (GameCore.isConfirmKey(super.pendingKey) || pressedSelect()) {
				GameCore.soundOn = 1;
				changeState(22, true);
			}
			else if ( GameCore.isBackKey(super.pendingKey)|| pressedBack()) {
				GameCore.soundOn = 0;
				changeState(22, true);
			}
			break;
		case 2:
			showKeysOverlay = false;
			GameCore.fillBackground(graphics, 0, 320);
			drawMenuScreen(graphics);
			drawSoftKeys(graphics, 1, GameCore.image(1), 320);
			break;
		// Gameplay frame. Game logic is stepped between beginFrame and endFrame, then the world is
		// drawn, then the sprites in depth order, then the overlays.
		case 3:
			showKeysOverlay=true;
			graphics.setFont(GameCore.font);
			beginFrame();
			prepareSprites();
			updateCamera();
			scrollBackground();
			animateSprite(super.player);
			
			// The player is added first, so it sits at index 0 of the list and of sortKeys. Others
			// follow in spriteAt order from index 1. Only the first maxVisible hostiles by index
			// are animated and drawn; non-hostiles are all added. With maxVisible 3 and five
			// hostiles, the last two are skipped this frame.
			list = new SpriteList();
			list.add(super.player);
			for (int i = 1; i < spriteCount(); i++) {
				Sprite sprite;
				if (GameCore.isHostile((sprite = spriteAt(i)).kind)) {
					if (count < super.maxVisible) {
						animateSprite(sprite);
						list.add(sprite);
						count++;
					}
				} else {
					animateSprite(sprite);
					list.add(sprite);
				}
			}
			endFrame();
			drawWorld(graphics);
			int[] sortKeys = new int[drawCount = list.size];
			int[] order = new int[drawCount];
			// Each sprite's sort key is posY shifted left by its own shift, and order carries the
			// list indices through the sort. Keys must stay within int range after the shift.
			for (int j = 0; j < drawCount; j++) {
				Sprite sprite = (Sprite) list.get(j);
				sortKeys[j] = sprite.posY << sprite.shift;
				order[j] = j;
			}
			// Raising the player's key by one stops it tying with a sprite whose shifted posY is
			// equal, so it orders as though one unit lower.
			sortKeys[0]++;
			// sortBy reorders order in step with sortKeys. The loop below reads the list through
			// order[j], not j.
			sortBy(sortKeys, order);
			
			for (int j = 0; j < drawCount; j++) {
				Sprite sprite;
				// Kind 0 gets the blink handling, kind 40 is placed using its owner's bodyHeight,
				// and every other kind uses the default branch.
				switch ((sprite = (Sprite) list.get(order[j])).kind) {
				case 0:
					if (!sprite.hidden) {
						// A dark rounded rectangle of the sprite's w by h box, centred on posX and
						// posY, drawn under the sprite unless it is hidden.
						graphics.setColor(3026478);
						graphics.fillRoundRect((sprite.posX - (sprite.w >> 1))
								- GameCore.cameraX, (sprite.posY - (sprite.h >> 1))
								- GameCore.cameraY, sprite.w, sprite.h, 8, 8);
					}
					// blinkCount is decremented only while blinkOn is set. When the value tested
					// is a multiple of 3 the sprite is not drawn that frame. Starting from 6: skip
					// at 6, draw at 5 and 4, skip at 3, and so on. Blinking stops once the count
					// is at or below 0 and flickerTick returns false.
					if (super.blinkOn && super.blinkCount-- % 3 == 0) {
						if (!GameCore.flickerTick() && super.blinkCount <= 0) {
							super.blinkOn = !super.blinkOn;
							super.blinkCount = 0;
						}
					} else {
						drawSpriteAt(graphics, sprite, sprite.posX - GameCore.cameraX,
								(sprite.baseY + (sprite.h >> 1)) - GameCore.cameraY,
								false, (sprite.flags & 1) != 0, false);
					}
					if (sprite.child != null) {
						drawSpriteAt(graphics, sprite.child, sprite.posX
								- GameCore.cameraX, (sprite.child.baseY + 15)
								- GameCore.cameraY, false, (sprite.flags & 1) != 0, false);
						// For kind 0 a collected child is only marked as shown; nothing else is
						// drawn.
						if (sprite.child.collected && !sprite.child.pickupShown) {
							sprite.child.pickupShown = true;
						}
					}
					break;
				case 40:
					drawSpriteAt(graphics, sprite, sprite.posX - GameCore.cameraX,
							(sprite.baseY - (sprite.owner.bodyHeight >> 1))
									- GameCore.cameraY, false,
							(sprite.flags & 1) != 0, false);
					break;
				default:
					if (sprite != null) {
						if (!sprite.hidden) {
							graphics.setColor(3026478);
							graphics.fillRoundRect((sprite.posX - (sprite.w >> 1))
									- GameCore.cameraX, (sprite.posY - (sprite.h >> 1))
									- GameCore.cameraY, sprite.w, sprite.h, 8, 8);
						}
						
						drawSpriteAt(graphics, sprite, sprite.posX - GameCore.cameraX,
								(sprite.baseY + (sprite.h >> 1)) - GameCore.cameraY,
								false, (sprite.flags & 1) != 0, false);

						if (sprite.child != null) {
							drawSpriteAt(graphics, sprite.child, sprite.posX
									- GameCore.cameraX, (sprite.child.baseY + 15)
									- GameCore.cameraY, false, (sprite.flags & 1) != 0,
									false);
							if (sprite.child.collected && !sprite.child.pickupShown) {
								sprite.child.pickupShown = true;
								// pickupShown is set just above, so this coin icon and count
								// beside the player are drawn on only one frame per pickup. They
								// sit 40 pixels right when bit 1 of the player's flags is set and
								// 30 pixels left otherwise, 50 pixels above the player's feet.
								if (GameCore.coins > 0 && !super.bossShown) {
									if ((super.player.flags & 1) != 0) {
										graphics.drawImage(GameCore.image(78),
												(((super.player.posX - GameCore.cameraX) - GameCore
														.image(78).getWidth()) - 5) + 40,
												(super.player.baseY + (super.player.h >> 1)) - GameCore.cameraY - 20 - 30, 20);
										GameCore.drawNumber( GameCore.image(77),
												Integer.toString(GameCore.coins), super.player.posX - GameCore.cameraX+40,
												(super.player.baseY + (super.player.h >> 1)) - GameCore.cameraY-20-30,0 ,graphics, 10, 14,1,1);
									} else {
										graphics.drawImage(GameCore.image(78),
												(((super.player.posX - GameCore.cameraX) - GameCore
														.image(78).getWidth()) - 5)-30,
												(super.player.baseY + (super.player.h >> 1)) - GameCore.cameraY - 20-30, 20);
										GameCore.drawNumber( GameCore.image(77),
												Integer.toString(GameCore.coins), super.player.posX - GameCore.cameraX-30,
												(super.player.baseY + (super.player.h >> 1)) - GameCore.cameraY-20-30,0 ,graphics, 10, 14,1,1);
									}

								}
							}
						}
					}
					break;
				}
			}
			// The overlays are drawn after all sprites, so each later call paints over the earlier
			// ones.
			drawEffects(graphics);
			drawHud(graphics);
			// The player bar ends at y 208, the top edge of the on-screen keypad.
			drawPlayerBar(graphics,
					super.player,0, 208- GameCore.image(19).getHeight());
			
				GameCore.drawNumber(GameCore.image(3), Integer.toString(super.stage), 10, 10, 0, graphics, 10, 10, 1, 6);
			
			// The popup stays until popupTimer exceeds 30 before its increment, so it lasts 32
			// frames (timer 0 to 31). Popups whose value maps to sprite kind 15 are skipped on
			// frames where the timer is a multiple of 3, which makes them flash.
			if (super.popup != null) {
				x = GameCore.imageHeight(32);
				y = GameCore.imageHeight(32);
				if (GameCore.spriteKindOf(super.popup.value) != 15
						|| super.popupTimer % 3 != 0) {
					GameCore.drawSpriteFrame(super.popup.iconFrame, GameCore
							.image(32), 174, 5, 0, graphics,
							x, y);
					GameCore.drawRect(graphics, 173, 4, x + 2, y + 2, 0xffffff, false,
							0);
					drawPlayerBar(graphics, super.popup, 174 + x + 4, 5 + y - 5);
				}
				if (super.popupTimer++ > 30) {
					super.popup = null;
					super.popupTimer = 0;
				}
			}
			// When blinkScreen is set, the whole screen alternates white and black on the parity
			// of the player's frame, covering the world drawn so far.
			if (GameCore.blinkScreen) {
				if (super.player.frame() % 2 == 0) {
					GameCore.fillBackground(graphics, 0xffffff, 320);
				} else {
					GameCore.fillBackground(graphics, 0, 320);
				}
			}
			drawBossBar(graphics);
			drawGoArrow(graphics);
			drawPointerMark(graphics);
			drawStageBanner(graphics);
			drawSpeakerName(graphics);
			drawDialogBox(graphics, 0, 208
					- 3 * GameCore.lineHeight);
			drawContinueMenu(graphics);
			// on-screen keypad below the play area
			if (showKeysOverlay) {
				if (keysImage == null){
					keysImage = GameCore.loadImage("keys.png");
				}
				graphics.setClip(0, 0, 240, 320);
				GameCore.drawImageAt(graphics, keysImage, 0, 208,0, 0);
			}
			break;
		// Sound toggle screen. The label is grey with texts[3] when sound is off and white with
		// texts[2] when on. Confirm, key 6 or select flips soundOn between 0 and 1 with XOR. Key 7
		// or back returns to the main menu with the cursor at 0.
		case 5:
			showKeysOverlay=false;
			GameCore.fillBackground(graphics, 0, 320);
			GameCore.drawPanel(graphics, 120, 160, 240, GameCore.lineHeight + 4,
					GameCore.image(2), GameCore.panelColor, true, 8, 8, 3);
			graphics.setColor(0x999999);
			String text = GameCore.texts[3];
			if (GameCore.soundOn == 1) {
				graphics.setColor(0xffffff);
				text = GameCore.texts[2];
			}
			GameCore.drawText(graphics, text, 120, 160, 3);
			drawSoftKeys(graphics, 3, GameCore.image(1), 320);
			if (GameCore.isConfirmKey(super.pendingKey) || super.pendingKey == 6 || pressedSelect()) {
				GameCore.soundOn ^= 1;
				clearInput();
			} else if (super.pendingKey == 7 || pressedBack()) {
				super.cursor = 0;
				setMenu(2);
				clearInput();
			}
			break;
		// Settings screen. A back touch is turned into key 7 before handleSettingsKey sees it.
		case 6:
			showKeysOverlay = false;
			GameCore.fillBackground(graphics, 0x73734e, 320);
			drawButton(graphics, GameCore.image(49),
					GameCore.image(48), GameCore.image(47), 0xff0000);
			if (pressedBack())
				super.pendingKey = 7;
			handleSettingsKey(super.pendingKey);
			drawSoftKeys(graphics, 2, GameCore.image(1), 320);
			break;
		// Help (7) and about (8) share this code and differ only in the line array, which
		// enterState builds. It must be non-null here.
		case 7:
		case 8:
			showKeysOverlay = false;
			String[] lines = helpLines;
			if (GameCore.state == 8)
				lines = aboutLines;
			graphics.setClip(0, 0, 240, 320);
			// One extra line is counted in the height. With 40 lines of 18 pixels, height is 738.
			int height = (lines.length + 1) * GameCore.lineHeight;
			// Thumb length is the visible fraction of the bar, and its top is 319 * -scrollOffset
			// / height. With 40 lines at a line height of 18, height is 738 and h is 102080 / 738
			// = 138. The bar is drawn only when the text is taller than 319.
			int h = 320 * 319 / height;
			GameCore.fillBackground(graphics, 0, 320);
			graphics.setColor(0xffffff);
			for (int i = 0; i < lines.length; i++) {
				graphics.drawString(lines[i], 0, scrollOffset + i
						* GameCore.lineHeight, 0);
			}
			if (lines.length * GameCore.lineHeight > 319) {
				graphics.setColor(0xff0000);
				graphics.fillRect(240 - 2, 0, 1, 320);
				graphics.setColor(0x0000ff);
				// The yellow segment marks the thumb's top position. The blue segment of the same
				// length starts half a thumb lower.
				graphics.fillRect(240 - 2, ((0+ (319 * -scrollOffset / height)) + (h >> 1)), 1,
						h);
				graphics.setColor(0xffff00);
				graphics.fillRect(240 - 2, (0+ (319 * -scrollOffset / height)), 1, h);
			}
			graphics.setClip(0, 0, 240,320+20);
			drawSoftKeys(graphics, 2, GameCore.image(1), 320);
			if (pressedBack())
				super.pendingKey = 7;
			// Keys 2 and 56 scroll down one line, and the step is undone if it passes height -
			// 319. Keys 1 and 50 scroll up and are clamped at 0. Trace with height 738: the limit
			// is 419, so going from -414 to -432 is reverted.
			switch (super.pendingKey) {
			case 2:
			case 56:
				scrollOffset -= GameCore.lineHeight;
				if (Math.abs(scrollOffset) > height - 319) {
					scrollOffset += GameCore.lineHeight;
				}
				break;
			case 1:
			case 50:
				scrollOffset += GameCore.lineHeight;
				if (scrollOffset > 0) {
					scrollOffset -= GameCore.lineHeight;
				}
				break;
			case 7:
				// Both menus leave through here, so the next entry into state 7 or 8 rebuilds its
				// lines.
				clearMenuLines();
				setMenu(2);
				clearInput();
				break;
			}
			break;
		// Pause screen. Its input is handled in keyPressed, because renderState does not read keys
		// here.
		case 9:
			showKeysOverlay = false;
			GameCore.fillBackground(graphics, 0, 320);
			GameCore.drawPanel(graphics, 120, 160, 240, GameCore.lineHeight + 4,
					GameCore.image(2), GameCore.panelColor, true, 8, 8, 3);
			graphics.setColor(0xffffff);
			GameCore.drawText(graphics, GameCore.texts[7], 120, 160, 3);
			drawSoftKeys(graphics, 3, GameCore.image(1), 320);
			break;
		// In-game menu. While quitConfirmOpen is false it lists four options; once set it shows
		// only the quit confirmation.
		case 10:
			showKeysOverlay = false;
			GameCore.fillBackground(graphics, 0, 320);
			if (!GameCore.quitConfirmOpen) {
				// The sound option shows texts[2] or texts[3] depending on soundOn. The check on
				// the next lines compares by reference, which works because the same String object
				// from texts is placed in the array.
				String[] options = { GameCore.texts[13], GameCore.soundOn == 1 ? GameCore.texts[2] : GameCore.texts[3], GameCore.texts[14],
						GameCore.texts[15] };
				// Minus binds tighter than >>, so this centres the panel. For 4 options at a line
				// height of 18, y = (320 - 72) >> 1 = 124.
				y = 320 - options.length * GameCore.lineHeight >> 1;
				GameCore.drawPanel(graphics, 120, y, 240, options.length * GameCore.lineHeight + 8,
						GameCore.image(2), GameCore.panelColor, true, 8, 8, 17);
				graphics.setColor(0xffffff);
				for (int i = 0; i < options.length; i++) {
					if (options[i] == GameCore.texts[3])
						graphics.setColor(0x999999);
					else
						graphics.setColor(0xffffff);
					// Centres the text: width 60 gives (240 - 60) >> 1 = 90.
					int textX = 240 - GameCore.textWidth(options[i]) >> 1;
					GameCore.drawText(graphics, options[i], textX, y + GameCore.lineHeight
							* i + 4, 0);
					// A touch on a row selects it and sets pendingKey to 5 as though that key had
					// been pressed. The pointer is cleared so the same touch is not hit-tested
					// again.
					if (hitTest(textX, y + GameCore.lineHeight * i + 4, 240, GameCore.lineHeight)) {
						
						super.cursor = i;
						super.pendingKey = 5;
						super.pointerY=0;super.pointerX=0;
						System.out.println("ttzzqq");
					}
					if (i == super.cursor) {
						drawCursorAt(
								graphics,
								GameCore.image(1),
								(textX - GameCore.image(1).getHeight()) + 2
										- super.animTick % 4,
								(y - 4 + super.cursor * GameCore.lineHeight)
										+ (GameCore.lineHeight >> 1), 0);
					}
				}
				drawSoftKeys(graphics, 3, GameCore.image(1), 320);
				
				// Keeps the cursor within options 0 to 3.
				moveCursor(super.pendingKey, options.length - 1, 1);
				if (GameCore.isBackKey(super.pendingKey) || pressedBack()) {
					// Resumes play by writing the state directly rather than through changeState.
					GameCore.state = 3;
					clearInput();
				} else if (GameCore.isConfirmKey(super.pendingKey) || pressedSelect()) {
					super.pointerY = 0;super.pointerX = 0;
					switch (super.cursor) {
					case 0:
						GameCore.state = 3;
						clearInput();
						break;
					case 1:
						System.out.println("zzzzzzzz:"+super.pendingKey);
						if (GameCore.soundOn == 1) {
							GameCore.soundOn = 0;
						} else if (GameCore.soundOn == 0) {
							GameCore.soundOn = 1;
						}
						System.out.println("sound_isOn::"+GameCore.soundOn);
						break;
					case 2:
						changeState(2, false);
						break;
					case 3:
						GameCore.quitConfirmOpen = true;
						break;
					}
					// Clearing the key stops the chosen action from running again on the next
					// frame.
					super.pendingKey = 0;
				}
			} else {
				GameCore.fillBackground(graphics, 0, 320);
				GameCore.drawPanel(graphics, 120, 160, 240, GameCore.lineHeight + 4,
						GameCore.image(2), GameCore.panelColor, true, 8, 8, 3);
				graphics.setColor(0xffffff);
				GameCore.drawText(graphics, GameCore.texts[15], 120, 160, 3);
				drawSoftKeys(graphics, 9, GameCore.image(1), 320);
				// On the quit confirmation, the alt key exits through Mi.instance.quit. Any other
				// non-zero key closes the confirmation and returns to the option list.
				if (GameCore.isAltKey(super.pendingKey)) {
					GameCore.quitConfirmOpen = false;
					super.pendingKey = 0;
					Mi.instance.quit();
				} else if (super.pendingKey != 0)
					GameCore.quitConfirmOpen = false;
			}
			System.out.println("pressedKeyCode:"+super.pendingKey);
			break;
		// Intro pages 0 to 3. Even pages draw the list at the top with the prompt near the bottom;
		// odd pages swap them. Each page waits until handleDialogKey closes the list, then shows
		// the next entry of introLines. So introLines needs at least four entries, and page 3 ends
		// the intro and starts gameplay.
		case 11:
			GameCore.fillBackground(graphics, 0, 320);
			GameCore.drawImageAt(graphics, GameCore.image(74), 120, 160, 0, 3);
			graphics.setClip(0, 0, 240, 320);
			switch (introIndex) {
			case 0:
				drawScrollList(graphics, 0, 0);
				graphics.setColor(0xffffff);
				// Minus binds tighter than >>, so the prompt is centred using its character count
				// times charWidth.
				graphics.drawString("点击屏幕继续", 240
						- "点击屏幕继续".length() * GameCore.charWidth >> 1, 320 - 20 - 2
						* GameCore.lineHeight, 0);
				pointerUpdate(super.pointerX, super.pointerY);
				handleDialogKey(super.pendingKey);
				
					super.pointerX =super.pointerY = 0;
				if (!super.listOpen) {
					introIndex++;
					showDialog("", introLines[introIndex],
							240 - 4, 3);
				}
				break;
			case 1:
				drawScrollList(graphics, 0, 320
						- 20 - 2 * GameCore.lineHeight);
				graphics.setColor(0xffffff);
				graphics.drawString("点击屏幕继续", 240
						- "点击屏幕继续".length() * GameCore.charWidth >> 1, 0, 0);
				pointerUpdate(super.pointerX, super.pointerY);
				handleDialogKey(super.pendingKey);
				super.pointerX = super.pointerY = 0;
				if (!super.listOpen) {
					introIndex++;
					showDialog("",
							introLines[introIndex], 240 - 4, 3);
				}
				break;
			case 2:
				drawScrollList(graphics, 0, 0);
				graphics.setColor(0xffffff);
				graphics.drawString("点击屏幕继续", 240
						- "点击屏幕继续".length() * GameCore.charWidth >> 1, 320 - 20 - 2
						* GameCore.lineHeight, 0);
				pointerUpdate(super.pointerX, super.pointerY);
				handleDialogKey(super.pendingKey);
				super.pointerX = super.pointerY = 0;
				if (!super.listOpen) {
					introIndex++;
					showDialog("", introLines[introIndex],
							240 - 4, 3);
				}
				break;
			case 3:
				drawScrollList(graphics, 0, 320
						- 20 - 2 * GameCore.lineHeight);
				graphics.setColor(0xffffff);
				graphics.drawString("点击屏幕继续", 240
						- "点击屏幕继续".length() * GameCore.charWidth >> 1, 0, 0);
				pointerUpdate(super.pointerX, super.pointerY);
				handleDialogKey(super.pendingKey);
				super.pointerX =  super.pointerY = 0;
				if (!super.listOpen) {
					introIndex++;
					clearIntroLines();
					releaseStates(3);
					changeState(3, false);
				}
				break;
			}
			break;
		// Title sequence. Each frame moves one step from 100 to 114 and draws a fixed mix of
		// titleImages. Step 111 is held until titleAnimDelay passes 5 before its increment, 7
		// frames in all. Step 114 requests the main menu every frame until the state changes.
		case 22:
			showKeysOverlay = false;
			GameCore.fillBackground(graphics, 0, 320);
			switch (titleAnimStep) {
			case 100:
				releaseStates(2);
				titleAnimStep++;
				GameCore.fillBackground(graphics, 0, 320);
				break;
			case 101:
				GameCore.fillBackground(graphics, 0xffffff, 320);
				titleAnimStep++;
				break;
			case 102:
				titleAnimStep++;
				break;
			case 103:
				GameCore.fillBackground(graphics, 0, 320);
				GameCore.drawImageAt(graphics, titleImages[3],
						(240 - titleImages[3].getWidth()), 0, 0, 0);
				titleAnimStep++;
				break;
			case 104:
				GameCore.fillBackground(graphics, 0xffffff, 320);
				GameCore.drawImageAt(graphics, titleImages[4],
						(240 - titleImages[4].getWidth()), 0, 0, 0);
				titleAnimStep++;
				break;
			case 105:
				GameCore.drawImageAt(graphics, titleImages[0], 0, 0, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[3],
						(240 - titleImages[3].getWidth()), 0, 0, 0);
				titleAnimStep++;
				break;
			case 106:
				GameCore.fillBackground(graphics, 0xffffff, 320);
				titleAnimStep++;
				break;
			case 107:
				GameCore.drawImageAt(graphics, titleImages[0], 0, 0, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[4],
						(240 - titleImages[4].getWidth()), 0, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[7],
						(240 - titleImages[7].getWidth()) >> 1, 46, 0, 0);
				titleAnimStep++;
				break;
			case 108:
				GameCore.drawImageAt(graphics, titleImages[0], 0, 0, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[4],
						(240 - titleImages[4].getWidth()), 0, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[6],
						(240 - titleImages[6].getWidth()) >> 1, 46, 0, 0);
				titleAnimStep++;
				break;
			case 109:
				GameCore.drawImageAt(graphics, titleImages[0], 0, 0, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[6],
						(240 - titleImages[6].getWidth()) >> 1, 46, 0, 0);
				titleAnimStep++;
				break;
			case 110:
				GameCore.drawImageAt(graphics, titleImages[5], 0, 0, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[7],
						(240 - titleImages[7].getWidth()) >> 1, 46, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[1],
						(240 - titleImages[1].getWidth()) >> 1, 83, 0, 0);
				titleAnimStep++;
				break;
			case 111:
				GameCore.drawImageAt(graphics, titleImages[5], 0, 0, 0, 0);
				// Post-increment: the delay values 0 to 5 fail the test, and 6 passes.
				if (titleAnimDelay++ > 5) {
					titleAnimStep++;
					titleAnimDelay = 0;
				}
				break;
			case 112:
				GameCore.drawImageAt(graphics, titleImages[5], 0, 0, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[7],
						(240 - titleImages[7].getWidth()) >> 1, 46, 0, 0);
				GameCore.drawImageAt(graphics, titleImages[1],
						(240 - titleImages[1].getWidth()) >> 1, 83, 0, 0);
				titleAnimStep++;
				break;
			case 113:
				GameCore.drawImageAt(graphics, titleImages[5], 0, 0, 0, 0);
				titleAnimStep++;
				break;
			case 114:
				changeState(2, true);
				break;
			}
			// Covers step 114 so image 5 stays on screen while the state change is pending.
			if (titleAnimStep > 113)
				GameCore.drawImageAt(graphics, titleImages[5], 0, 0, 0, 0);
			drawPointerMark(graphics);
			drawDialogBox(graphics, 0, 320 - GameCore.lineHeight * 2 - 2);
			pointerUpdate(super.pointerX, super.pointerY);
			break;
		case 14:
			break;
		case 15:
			break;
		case 16:
			break;
		case 17:
			break;
		// Cycles the frames array over image 43, one frame per render. Any key or a select touch
		// returns to the main menu.
		case 18:
			GameCore.fillBackground(graphics, 0, 320);
			GameCore.drawImageAt(graphics, GameCore.image(43), 120, 160, 0, 3);
			// The index is pre-incremented, so after the last frame it wraps to 0 and frame 0 is
			// drawn.
			if (++super.frameIndex >= super.frames.length) {
				super.frameIndex = 0;
			}
			GameCore.drawImageAt(graphics, super.frames[super.frameIndex], 120,
					320 - super.frames[super.frameIndex].getHeight(), 0, 17);
			if (super.pendingKey != 0 || pressedSelect()) {
				changeState(2, false);
			}
			break;
		// Both branches lead to state 6, so any key or a select touch moves on.
		case 19:
			showKeysOverlay = false;
			GameCore.fillBackground(graphics, 0, 320);
			GameCore.drawImageAt(graphics, GameCore.image(42), 120, 160, 0, 3);
			drawSoftKeys(graphics, 1, GameCore.image(1), 320);
			if (GameCore.isAltKey(super.pendingKey)||pressedSelect()) {
				changeState(6, true);
			} else if (super.pendingKey != 0)
				changeState(6, true);
			break;
		// Loading screen driven by textTimer. At 0 it caches texts[19], at 2 it calls loadStage,
		// and past 30 it resets and switches to gameplay. The panel is drawn on each of these
		// frames.
		case 20:
			showKeysOverlay = false;
			if (super.textTimer == 0) {
				super.cachedText = GameCore.texts[19];
			} else if (super.textTimer == 2) {
				loadStage();
			} else if (super.textTimer > 30) {
				GameCore.fillBackground(graphics, 0, 320);
				super.textTimer = 0;
				setMenu(3);
				resetCamera();
			}
			super.textTimer++;
			GameCore.drawPanel(graphics, 120, 160, 240, GameCore.lineHeight + 4,
					GameCore.image(2), GameCore.panelColor, true, 8, 8, 3);
			graphics.setColor(0xffffff);
			GameCore.drawText(graphics, super.cachedText, 120, 160, 3);
			break;
		// Dialog state. The dialog starts once, when it has no music yet. When transitioning ends,
		// the saved dialogState is restored and music restarts, looping (-1) for track 0 and
		// played once otherwise. Then the dialog is dropped.
		case 21:
			showKeysOverlay = false;
			if (super.dialog.music == null) {
				super.dialog.start();
			}
			drawDialog(graphics);
			if (!super.transitioning) {
				setMenu(super.dialogState);
				playSound(GameCore.musicTrack, GameCore.musicTrack==0?-1:1);
				super.dialog = null;
			}
			break;
		// Story reveal. tickCounter overflows every 2 frames and subTickCounter every 2 of those,
		// so one line appears every 4 frames. Once every line is visible, the top 208 pixels are
		// dimmed and the credits state is requested.
		case 23:
			GameCore.fillBackground(graphics, 0, 320);
			if (++tickCounter > 1) {
				tickCounter = 0;
				subTickCounter=subTickCounter+1;
				if (subTickCounter > 1) {
					subTickCounter = 0;
					if (visibleLines < textLines.length)
						visibleLines++;
				}
			}
			GameCore.drawLines(graphics, textLines, visibleLines,0xffffff, 5, 10, 240 - 10, 0);
			if (visibleLines >= textLines.length) {
				GameCore.fillAlphaRect(graphics, 0, 0, 240, 208, 0x5f000000);
				changeState(24, true);
			}
			break;
		// Credits. The text moves up scrollStep every 6 frames, and a new line becomes visible
		// every third move (18 frames). Select starts gameplay; back returns to the intro.
		case 24:
			if (pressedSelect()) {
				changeState(3, false);
				releaseStates(3);
			} else 	if (pressedBack()) {
				changeState(11, true);
			}
			GameCore.fillBackground(graphics, 0, 320);
			graphics.setClip(0, 0, 240, 320);
			GameCore.drawImageAt(graphics, GameCore.image(74), 120, 22, 0, 17);
			// The clip starts 7 lines down, so scrolling text disappears under the header image at
			// the top.
			graphics.setClip(0, 7 * GameCore.lineHeight, 240, 320 - 7
					* GameCore.lineHeight);
			graphics.setColor(0xffffff);
			for (int i = 0; i < visibleLines; i++) {
				graphics.drawString(textLines[i], 5, scrollY + i
						* GameCore.lineHeight, 0);
			}
			if (scrollDone) {
				graphics.drawString("继续", 0, 320 - GameCore.lineHeight, 0);
			}
			if (++tickCounter > 5) {
				tickCounter = 0;
				scrollY -= scrollStep;
				subTickCounter=subTickCounter+1;
				if ( subTickCounter> 2) {
					subTickCounter = 0;
					if (visibleLines < textLines.length)
						visibleLines++;
				}
				// If all lines plus one fit in 320, scrolling stops at 0. Otherwise it stops at
				// 320 - (n + 1) * lineHeight, which is negative. For example, 25 lines at 18 stop
				// at -148, so the last line ends up in view.
				if  (320- ((textLines.length + 1)* GameCore.lineHeight) >= 0) {
				if (scrollY <= 0) {
					scrollY = 0;
					scrollDone = true;
				}
				}else{
					if (scrollY <= -Math.abs( 320- ((textLines.length + 1)* GameCore.lineHeight))) {
						scrollY = -Math.abs( 320- ((textLines.length + 1)* GameCore.lineHeight));
						scrollDone = true;
					}
					
				}
			}
			break;
		}
	}

	/**
	 * Draws one page of the list only while a list is open. Nothing is drawn when the list object
	 * is null.
	 */
	private void drawScrollList(Graphics g, int x, int y) {
		if (!super.listOpen)
			return;
		if (super.list != null) {
			int len = super.list.size;
			for (int i = 0; i < super.listRows; i++) {
				// Shows one page of listRows entries. With listRows 3 and listPage 2, entries 6,
				// 7 and 8 are shown, stopping early at the end of the list.
				int index = super.listPage * super.listRows + i;
				if (index < len) {
					g.setColor(super.listColor);
					GameCore.drawText(g, new StringBuffer().append(super.list.get(index)).toString(), x + 3, y
							+ GameCore.lineHeight * i, 0);
				}
			}
		}
	}

	/**
	 * Called when a state is entered. It frees or loads what that state needs and resets that
	 * state's counters. States with no case need no setup.
	 */
	public final void enterState(int state) {
		switch (state) {
		case 1:
			GameCore.releaseAll();
			return;
		case 2:
			releaseTitleImages();
			freeMemory();
			super.stageLoaded = true;
			super.player = null;
			GameCore.releaseAll();
			freeMemory();
			unloadWorld();
			freeMemory();
			loadStateResources();
			super.cursor = 0;
			return;
		case 3:
			GameCore.releaseAll();
			super.stageLoaded = true;
			super.stage = 0;
			// New game from the stage 1 data. The loop keeps stepping frames until loadStatus
			// reaches 5, so this call blocks until loading has finished.
			loadLevel(readSpriteData("s/stage1.s"));

			startLevel();
			while (GameCore.loadStatus != 5) {
				beginFrame();
			}
			return;
		case 4:
			unloadWorld();
			GameCore.releaseAll();
			// Continue from save slot 1. Entry 0 is the level file, entry 1 the stage and entry 2
			// the kills. Kills are applied only after loading has finished and the player exists.
			SpriteList list = loadSaveList(1);
			super.saveName = list.stringAt(0);
			super.stage = list.intAt(1);
			freeMemory();
			loadLevel(readSpriteData(super.saveName));
			startLevel();
			while (GameCore.loadStatus != 5) {
				beginFrame();
			}
			freeMemory();
			super.player.kills = list.intAt(2);
			super.saveName = null;
			return;
		case 5:
			return;
		case 6:
			GameCore.releaseAll();
			GameCore.loadResource(47);
			GameCore.loadResource(48);
			freeMemory();
			GameCore.loadResource(49);
			loadMenuData();
			freeMemory();
			return;
		case 7:
			// helpLines holds the help.txt text (texts[25]) and aboutLines, in state 8, the
			// about.txt text (texts[26]). '^' is the break marker.
			SpriteList helpParts = GameCore.wrapText(GameCore.texts[25],
					GameCore.font, 240 - 5, '^');
			helpLines = new String[helpParts.size];
			helpParts.toArray(helpLines);
			scrollOffset = 0;
			return;
		case 8:
			SpriteList aboutParts = GameCore.wrapText(GameCore.texts[26],
					GameCore.font, 240 - 5, '^');
			aboutLines = new String[aboutParts.size];
			aboutParts.toArray(aboutLines);
			scrollOffset = 0;
			return;
		case 9:
			return;
		case 10:
			return;
		case 11:
			introIndex = 0;
			GameCore.loadResource(46);
			freeMemory();
			introLines = (String[]) GameCore.getResource(46);
			freeMemory();
			showDialog("", introLines[0], 240 - 4, 3);
			return;
		case 19:
			GameCore.releaseAll();
			GameCore.loadResource(42);
			return;
		case 22:
			loadTitleImages();
			return;
		case 23:
			GameCore.releaseAll();
			GameCore.loadResource(73);
			// Resource 73 holds the story at index 0 and the credits at index 1 (used in state
			// 24).
			String[] storyTexts = (String[]) GameCore.getResource(73);
			SpriteList storyParts = GameCore.wrapText(storyTexts[0],
					GameCore.font, GameCore.charWidth, '^');
			textLines = new String[storyParts.size];
			storyParts.toArray(textLines);
			tickCounter = 0;
			visibleLines = 0;
			return;
		case 24:
			GameCore.releaseAll();
			GameCore.loadResource(73);
			String[] creditTexts = (String[]) GameCore.getResource(73);
			SpriteList creditParts = GameCore.wrapText(creditTexts[1],
					GameCore.font, 240 - 10, '^');
			textLines = new String[creditParts.size];
			creditParts.toArray(textLines);
			// Starting at 320 puts the credits just below the bottom edge, from where they scroll
			// up.
			scrollY = 320;
			tickCounter = 0;
			visibleLines = 0;
			scrollDone = false;
			return;
		default:
			return;
		}
	}

	/**
	 * Normalizes a key. The absolute code is used first, then the MIDP game actions UP, DOWN, LEFT
	 * and RIGHT become 1, 2, 3 and 4, then codes 20, 22 and 21 become 5, 6 and 7. pk keeps the raw
	 * absolute code so the digit keys can be restored below.
	 */
	public final void keyPressed(int keyCode) {
		super.keyCode = Math.abs(keyCode);
		int pk = super.keyCode;
		try {
			// getGameAction can throw for codes it does not know. The exception is swallowed and
			// the raw code is kept.
			switch (getGameAction(keyCode)) {
			case 1:
				super.keyCode = 1;
				break;
			case 6:
				super.keyCode = 2;
				break;
			case 2:
				super.keyCode = 3;
				break;
			case 5:
				super.keyCode = 4;
				break;
			default:
				break;
			}
		} catch (Exception exception) {
		}
		switch (super.keyCode) {
		case 5:
		case 20:
			super.keyCode = 5;
			break;
		case 6:
		case 22:
			super.keyCode = 6;
			break;
		case 7:
		case 21:
			super.keyCode = 7;
			break;
		}
		// While paused, only alt, back or a select or back touch resumes the saved state. Looping
		// music restarts for track 0 unless the saved state is the dialog state 21, which restarts
		// its own music.
		if (GameCore.state == 9) {
			if (GameCore.isAltKey(super.keyCode) || GameCore.isBackKey(super.keyCode)||pressedSelect()||pressedBack()) {
				if (GameCore.musicTrack == 0 && GameCore.savedState != 21)
					GameCore.playSound(GameCore.musicTrack, -1);
				setMenu(GameCore.savedState);
				if (GameCore.savedState == 21)
					freeMemory();
			}
			return;
		}
		if (!super.paused && !super.transitioning) {
			// The digits '6', '4', '8' and '2' (54, 52, 56, 50) may have been turned into
			// directions above. Here they get their digit codes back, which the help scroller and
			// menu read.
			switch (pk) {
			case 54:
				super.keyCode = 54;
				break;
			case 52:
				super.keyCode = 52;
				break;
			case 56:
				super.keyCode = 56;
				break;
			case 50:
				super.keyCode = 50;
				break;
			}
			super.pendingKey = super.keyCode;
			// In gameplay, alt becomes 7 and back becomes 6. Input then goes to the first of these
			// that applies: an open list, an open menu, or the player. Alt also opens menu 10, and
			// back opens pause 9 with state 3 saved.
			if (GameCore.state == 3) {
				if (GameCore.isAltKey(super.pendingKey))
					super.keyCode = 7;
				else if (GameCore.isBackKey(super.pendingKey))
					super.keyCode = 6;
				handleKey(super.keyCode);
				super.pendingKey = super.keyCode;
				if (super.listOpen)
					handleDialogKey(super.pendingKey);
				else if (super.menuOpen != null)
					handleMenuKey(super.pendingKey);
				else if (super.player != null) {
					if (GameCore.isAltKey(super.pendingKey)) {
						setMenu(10);
						GameCore.stopSound(0);
						super.pointerY=super.pointerX = 0;
					} else if (GameCore.isBackKey(super.pendingKey)) {
						setMenu(9);
						GameCore.savedState = 3;
						GameCore.stopSound(0);
						super.pointerY=super.pointerX = 0;
					}
					startPlayerAction(super.pendingKey);
				}
			}
			// In the credits, key 7 nudges the text up one step while scrollY is above 0, and goes
			// to the intro once scrollY is at or below 0. Keys 5 and 6 start gameplay.
			if (GameCore.state == 24) {
				if (scrollY <= 0) {
					if (super.keyCode == 7) {
						changeState(11, true);
					}
					
				} else
					if (super.keyCode == 7) {
					scrollY -= scrollStep;
				}
				if(super.keyCode == 6 || super.keyCode == 5){
					changeState(3, false);
					releaseStates(3);
				}
			}
			return;
		}
		// Keys are dropped entirely while the game is paused or in transition.
		super.keyCode = 0;
	}

	/**
	 * Ends a key. Held keys are released, and in gameplay a player in state 1 or 2 is set back to
	 * state 0.
	 */
	public final void keyReleased(int keycode) {
		super.keyCode = 0;
		if (super.holdKeys != 0) {
			releaseHeld();
		}
		switch (GameCore.state) {
		case 3:
			if (super.player != null && (super.player.state == 1 || super.player.state == 2))
				setSpriteState(super.player, 0);
			break;
		}

	}

	public final void pointerPressed(int x, int y) {
		super.pointerX = x;
		super.pointerY = y;
		int keyCode = 0;
		// Maps the 3x4 keypad: columns 80 pixels wide and rows 28 pixels tall from y 208. Cells 0
		// to 8 give '1' to '9', cell 9 gives 7, cell 10 gives '0' and cell 11 gives 6. Trace: a
		// tap at (100, 240) is column 1, row 1, so i = 4 and key '5' (53).
		if (showKeysOverlay) {
			// 3x4 keypad cells mapped to key codes
			for (int i = 0; i <12; i++) {
				if (GameCore.rectsIntersect(x, y,1,1,
						i % 3 * 80, 208 + i / 3 * 28, 80, 28)) {
					int pk = '1' + i;
					System.out.println("iiii:"+i);
					if (i == 9) {
						pk = 7;
					} else if (i == 11) {
						pk = 6;
					} else if (i == 10) {
						pk = '0';
					}
					keyPressed(pk);
					return;
				}
			}
			
		}
		// Without the overlay, only the 20x20 corners at the bottom count: the left one gives 7
		// and the right one gives 6. Any other touch still calls keyPressed with 0.
		if (!showKeysOverlay) {
			if (GameCore.pointInRect(x, y, 0, 300, 20, 20))
				keyCode = 7;
			else if (GameCore.pointInRect(x, y, 218, 300,20,20))
				keyCode = 6;
		}
		keyPressed(keyCode);
		System.out.println("x "+super.pointerX+" y "+super.pointerY);
	}

	/**
	 * Mirrors pointerPressed. The pointer is cleared and a release over a keypad cell releases the
	 * same code. Without the overlay, nothing else happens.
	 */
	public final void pointerReleased(int x, int y) {
		super.pointerX = 0;
		super.pointerY = 0;
		
		
		if (showKeysOverlay) {
			for (int i = 0; i <12; i++) {
				if (GameCore.rectsIntersect(x, y,1,1,
						i % 3 * 80, 208 + i / 3 * 28, 80, 28)) {
					int pk = '1' + i;
					if (i == 9) {
						pk = 7;
					} else if (i == 11) {
						pk = 6;
					} else if (i == 10) {
						pk = '0';
					}
					keyReleased(pk);
					return;
				}
			}
			
		}else{
		return;}
	}

	/**
	 * Loads the resources used by the main menu and resets the stage to 0.
	 */
	private void loadStateResources() {
		freeMemory();
		super.stage = 0;
		GameCore.loadResource(34);
		GameCore.loadResource(9);
		GameCore.loadResource(35);
		GameCore.loadResource(36);
		GameCore.loadResource(37);
		freeMemory();
		GameCore.imageWidth(35);
		GameCore.imageWidth(36);
		GameCore.finishLoad();
		freeMemory();
	}

	/**
	 * The menu image 9 is a vertical strip of 7 frames, and the frame index is the cursor.
	 * Touching the left arrow, right arrow or middle band injects 50, 56 or 53. The cursor moves
	 * within 0 to 6, and confirm opens the matching state.
	 */
	private void drawMenuScreen(Graphics graphics) {
		int frameWidth = GameCore.imageWidth(9);
		int frameHeight = GameCore.imageHeight(9) / 7;
		GameCore.drawImageAt(graphics, GameCore.image(33), 0, 0, 0, 0);
		GameCore.drawSpriteFrame(super.cursor, GameCore.image(9), 120, 320 - 29, 1
				| 16, graphics, frameWidth, frameHeight);
		if (hitTest(63, 287, 13, 18)) {
			super.pendingKey = 50;
		} else if (hitTest(161, 287, 13, 18)) {
			super.pendingKey = 56;
		} else if (hitTest(77, 287, 83, 18)) {
			super.pendingKey = 53;
		}
		moveCursor(super.pendingKey, 6, 1);
		if (GameCore.isConfirmKey(super.pendingKey) || pressedSelect()) {
			switch (super.cursor) {
			case 0:
				changeState(23, true);
				break;
			case 1:
				try {
					// Continue loads save slot 1 if it exists and otherwise starts a new game. Any
					// exception also falls back to a new game.
					if (GameCore.hasSave(1)) {
						switchState(4,3, false);

						break;
					}
					changeState(3, false);
				} catch (Exception ex) {
					GameCore.logError(ex, "load");
					changeState(3, false);
				}
				break;
			case 2:
				changeState(6, true);
				break;
			case 3:
				changeState(5, true);
				break;
			case 4:
				changeState(7, true);
				break;
			case 5:
				changeState(8, true);
				break;
			case 6:
				quitGame();Mi.instance.quit();
				break;
			}
			// Every confirmed choice resets the cursor, so the menu reopens on its first entry.
			super.cursor = 0;
		}
		GameCore.drawMenuArrows(graphics);
	}

	/**
	 * On losing the display, music stops when save data exists, and the game goes to pause state
	 * 9. The check keeps savedState from being overwritten with 9 when the game is already paused.
	 */
	public final void hideNotify() {
		if (GameCore.saveData != null) {
			GameCore.stopSound(GameCore.musicTrack);
		}
		if (GameCore.state != 9) {
			GameCore.savedState = GameCore.state;
			GameCore.state = 9;
		}
	}
}
