/*
 * Runs a fixed-size fullscreen game on a J2ME Canvas. run() repaints roughly every 50 ms until
 * scene becomes 3, and paint() switches on the static scene number to draw the title, loading,
 * play, stage-result, game-over, controls, scrolling text, intro, story, ending and logo screens.
 * Key events set bits in keyState; paint turns them into one-frame edges through setKeys, and the
 * helpers such as confirmPressed consume an edge by clearing all key state. setScene resets timer
 * and subState and loads or frees images for the new scene. During play, updateObjects brings
 * level objects from levelData into a 30-sprite pool as the camera reaches them, and drawSprites
 * draws the pool ordered by floorY.
 */
package game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Bits of the keys currently held: 1 left, 2 right, 4 up, 8 down from game actions, plus one
	 * bit per raw key code set in keyPressed and cleared in keyReleased or clearKeys.
	 */
	public static int keyState = 0;
	public static int lastKeyState = 0;
	/**
	 * Bits that became set since the previous paint, computed by setKeys; every input check in
	 * this class reads this mask rather than keyState.
	 */
	public static int keysPressed = 0;
	/**
	 * Stays -1 until initGame calls setScene; paint's default case and the final arrow test (scene
	 * >= 0) then draw nothing.
	 */
	static int scene = -1;
	/**
	 * Set true when the player spends a credit on the continue screen and false by loadLevel.
	 */
	static boolean canContinue;
	/**
	 * Per-scene frame counter that setScene resets to 0. In play it also holds the continue
	 * countdown as a negative number, and on the staff credits screen it holds the page number 1
	 * to 6.
	 */
	static int timer;
	static int pendingLevel;
	/**
	 * -1 after loadLevel, which means no countdown; a positive value counts down in play and 0
	 * switches to the stage-result scene.
	 */
	static int clearTimer;
	/**
	 * Page or step inside scenes 7, 9 and 11; setScene resets it to 0.
	 */
	static int subState;
	/**
	 * Column of Sprite.baseEnergy that drawHud uses as the player's full health.
	 */
	static int difficulty;
	/**
	 * Slide step of the staff credits text, 0 to 11; drawCenterText moves the text 16 px per step.
	 */
	static int scrollY;
	static int blinkCounter;
	static int lives;
	static int score;
	static int kills;
	/**
	 * Continues left; resetGame sets 3 and each accepted continue spends one.
	 */
	static byte credits;
	public static final int[] thresholds = { 10, 20, 30, 40, 50, 60, 70, 80 };
	public static int spawnCount = 0;
	static boolean redraw = true;
	static Sprite hudFrame;
	static Sprite healthBar;
	static Sprite stageSprite;
	static Sprite titleSprite;
	static Sprite cutSprite;
	static Sprite heroSprite;
	static Graphics graphics;
	static GameCanvas self;
	static Image gameloftLogo;
	static Image wifeImage;
	static Image endImage1 = null;
	static Image endImage2 = null;
	static boolean started = false;
	/**
	 * Image cache indexed by image id minus 2, filled by ensureImage or loadObjectImage and
	 * emptied by unloadImage.
	 */
	static Image images[] = new Image[17];
	static int nameCount = 6;
	static String names[] = new String[nameCount];
	static SoundPlayer sound;
	static Thread gameThread;
	long lastTime = 0L;
	public static boolean drawBackground = true;
	/**
	 * Six decimal digit strings written by formatDigits, most significant at index 0; callers draw
	 * only indexes 4 and 5.
	 */
	static String digits[] = new String[6];
	static String infoText;
	public final int frameSkip;
	/**
	 * For each entry of Sprite.stageIds, the list of palette variants read from pal.bin; each
	 * variant is a byte block copied into that stage's PNG data.
	 */
	static byte palettes[][][] = new byte[Sprite.stageIds.length][][];
	/**
	 * For each stage, the byte position in the PNG data where loadObjectImage writes the palette
	 * block.
	 */
	static int paletteOffsets[] = new int[Sprite.stageIds.length];
	static Random rng = new Random();
	static Sprite targetSprite = null;
	static int pauseTicks = 0;
	static int hitFlash = 0;
	static byte currentAnim = -1;
	public static final String digitChars[] = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9" };
	public static boolean paused = false;
	public static boolean soundOn = true;
	static int charWidth = 6;
	static int lineHeight = 20;
	static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Cache of the '&'-separated lines of lastText, rebuilt by drawTextBlock only when the text
	 * changes; it holds at most 100 lines.
	 */
	static String lines[] = new String[100];
	static String lastText = "";
	static int lineCount = 0;
	/**
	 * Shadow colour that drawTextBlock passes to drawShadowText for outlined text; drawCenterText
	 * changes it for one call and then restores these values.
	 */
	static short textR = 1;
	static short textG = 41;
	static short textB = 190;
	public static final String levelNames[] = { "LEVEL 1&WENCESLAS SQUARE",
			"LEVEL 2&THE ROYAL MILE", "LEVEL 3&VLTAVA SEWER",
			"LEVEL 4&ST. VITUS SEWER", "LEVEL 5&SMICHOV CEMETERY",
			"LEVEL 6&OLSANKE CEMETERY" };
	public static final String hints[] = {
			"PRESS 2. 4. 6. 8 TO WALK",
			"PRESS 5 TO STRIKE",
			"STRIKE BOX, PRESS&5 TO GET ITEM",
			"KEEP 5 PRESSED TO&BLOCK",
			"PRESS 1 OR 3 TO&JUMP AND KICK",
			"BE CAREFUL OF THE FIRE BALL!",
			"GET 10 RED BALLS&TO GAIN 1 LIFE",
			"GET YELLOW BALL&TO RESTORE HEALTH",
			"GET BLUE BALL TO GAIN A&NEW SKILL PRESS JUMP&TWICE TO DOUBLE JUMP",
			"NEW SKILL!&PRESS 2 THEN 5 TO PERFORM&THE BLOODY BALLERINA",
			"NEW SKILL!&PRESS 9 TO USE AHAB REVENGE&YOU WILL LOSE HEALTH",
			"NEW SKILL!&PRESS 7 TO USE LOST&JUDGEMENT YOU WILL LOSE& HEALTH",
			"GU...GU...",
			"AO...AO...",
			"",
			"",
			"TOUCH THE CURSED BALL&AND BECOME A MONSTER" };
	public static final String dialogs[][] = {
			{
					"Sorcerer:&Impressive Jack!&I'm surprised you&made it this far",
					"Jack:&You killed my wife and&destroyed my life,&you bastard",
					"Sorcerer:&You are both just failed&experiments, so I lost control&over you. You should show &me more respect. I gave&you your power and&brought a new existence to&the people of this world.",
					"Jack:&Shut up!&You trample on the soul&of humanity!" },
			{ "Sorcerer:&I will reign over this&city. There is nothing&you can do to stop me.",
					"Jack:&Tonight your reign&of power ends!" },
			{ "Jack:&Angelia?", "&&Angelia:&......", "Jack:&Where are you going?" },
			{ "Jack:&Angelia!", "Angelia:&No! Jack stop!",
					"Jack:&Why, Angelia? Please!&Please come with me.&We can lead a happy&life together as we once&did. I love you!",
					"Angelia:&No. No Jack, it's&too late for me. I&thought I was different&from those creatures.&but I was wrong..." },
			{ "Jack:&Come out! sorcerer!&I will use your blood&to offer my wife!" } };
	public static final String controlsText[] = {
			"Move - 2. 4. 6. 8 or & joystick left right up down&&Strike - 5&&Jump - 1 or 3",
			"Double jump - &   Press jump twice&&Contrary jump - &  Jump to the edge of screen&  then 1 or 3",
			"Block - &   Keep 5 pressed&&Counterattack - &   Block attack then 5",
			"Lost judgement - 7&&Ahab revenge - 9&&Bloody ballerina - 2 then 5" };
	public static final String staffCredits[] = { "", "          PRODUCER",
			"ALAN PRESTWICK&CLARA VOSSBERG", "    ART DESIGNER",
			"DENIS ORLAND " + "&    KO MIN RU &  FELIX ARNAUD ",
			"    ART DESIGNER", "WU LAN   SHEN KAI&FANG QIU  " + "TANG JUN",
			" PROGRAMMER", "    PAN RUI FENG&  QIN HAO LIN&       DU XIN PEI",
			"SOUND DESIGNER", "GERARD MONTCLAIR" };
	/**
	 * Thirty reusable sprites; a sprite whose dead flag is set is free, and findFreeSlot claims it
	 * by clearing the flag.
	 */
	static Sprite pool[];
	/**
	 * Filled by updateObjects with the pool references each frame, then reordered in place by
	 * sortSprites for drawing.
	 */
	static Sprite sortedSprites[];
	static int objectCount;
	/**
	 * For each level object, the pool index of its live sprite, or -1 while it is not spawned.
	 */
	static int objectSlots[];
	/**
	 * Byte offset of each object record inside levelData, set by readScene.
	 */
	static int objectOffsets[];
	/**
	 * Raw bytes of the current level's object records; sprites write their state back here through
	 * releaseObject.
	 */
	static byte levelData[];
	/**
	 * Copy of levelData as it was when loaded, used by copyLevelData(false) to undo the changes.
	 */
	static byte levelDataCopy[];
	static String animNames[];
	static int level = 0;
	static boolean specialReady = true;
	/**
	 * Four 16-bit values per object read from record offsets 10 to 17; isInView uses [0] and [2]
	 * as the left and right x edges.
	 */
	static int objectBoxes[][];
	static Sprite focusSprite;
	/**
	 * Camera limits: maxScroll is the stage width minus the 176 px screen, and minScroll only
	 * grows as updateCamera moves right.
	 */
	static int maxScroll;
	static int minScroll;
	public static int cameraX;
	Image background;
	public static final String backgroundPaths[] = { "/street.png",
			"/sewer.png", "/churchyard.png" };
	/**
	 * Width in pixels of each of the six levels, indexed by level.
	 */
	public static int[] stageWidths = { 1400, 1400, 1800, 1850, 1800, 3600 };
	public static int stageWidth;
	/**
	 * While true, updateCamera scrolls by itself instead of following focusSprite.
	 */
	static boolean ridingScene = false;
	static int cutsceneTick = 0;
	/**
	 * A 176 by 176 box used by isOnScreen to test sprites against the visible area.
	 */
	static short cameraBox[] = { 0, 0, 176, 176 };

	public GameCanvas() {
		// frameSkip is final and set only here; the rest of this class does not read it.
		frameSkip = 4;
		self = this;
		for (int i = 0; i < nameCount; i++) {
			names[i] = "";
		}
		// SoundPlayer is a Runnable run on its own thread, so playSound only queues a request from
		// the game loop through requestSound.
		sound = new SoundPlayer();
		sound.onIdle();
		gameThread = new Thread(sound);
		gameThread.start();
		setFullScreenMode(true);
	}

	public void paint(Graphics g) {
		try {
			// Called once per paint, so keysPressed holds the keys newly pressed since the
			// previous frame.
			setKeys(keyState);
			// Static helpers such as drawTextBlock's outlined branch draw through this field, so
			// it is valid only while paint runs.
			graphics = g;
			switch (scene) {
			case 0:
				fillScreen(g, 0x140504);
				titleSprite.draw(-83, -138);
				// setScene writes -2 into a Sprite.slotTypes entry when it frees that image, so
				// the title overlay is drawn only while slot 20 holds a loaded image.
				if (Sprite.slotTypes[20] != -2)
					drawSprite(g);
				break;

			case 1:
				// setScene(1) runs loadLevel and then switches to scene 2 before returning, so
				// this screen shows only if a paint arrives while loading is under way.
				clearScreen(g);
				g.setColor(100, 100, 100);
				g.drawString("GS_LOADING_LEVEL", 20, 20, Graphics.LEFT | Graphics.TOP);
				redraw = true;
				break;

			case 2:
				// pauseTicks counts frames in which Sprite.busy is false; every 20 of them, about
				// one second at the 50 ms frame time, one step runs. A step raises a negative
				// continue countdown toward 0, or else decreases Sprite.spawnTimer and despawns
				// the player when it reaches 0. Level 5 with player kind 6 is exempt from the
				// spawnTimer step.
				if (!Sprite.busy) {
					pauseTicks++;
					if (pauseTicks == 20) {
						redraw = true;
						targetSprite = null;
						pauseTicks = 0;
						if (timer <= 0)
							timer++;
						else if (Sprite.spawnTimer > 0
								&& (level != 5 || Sprite.player.kind != 6)) {
							Sprite.spawnTimer--;
							if (Sprite.spawnTimer <= 0)
								Sprite.player.despawn();
						}
					}
				}
				// drawHud leaves redraw true except while a target health bar is shown, so the HUD
				// is redrawn every frame in most cases.
				if (redraw)
					drawHud(g);
				if (!Sprite.busy)
					updateObjects();
				// The playfield starts 28 px down, below the HUD strip; the translation is undone
				// so that dialogs and overlays use screen coordinates.
				g.translate(0, 28);
				drawBackground(g);
				drawSprites();
				g.translate(0, -28);
				// stageMode n selects dialogs[n - 1], and progress indexes its lines. Even lines
				// are blue, odd lines white, and each confirm press advances one line. The black
				// strips at the top and bottom of the playfield are drawn while stageMode is
				// non-zero.
				if (Sprite.stageMode != 0) {
					if (Sprite.progress < dialogs[Sprite.stageMode - 1].length) {
						if (Sprite.progress % 2 == 0) {
							drawTextBlock(
									dialogs[Sprite.stageMode - 1][Sprite.progress],
									35, 35, graphics, 2, 0, 128, 255, 10, 100,
									false, true);
						} else {
							drawTextBlock(
									dialogs[Sprite.stageMode - 1][Sprite.progress],
									35, 35, graphics, 2, 255, 255, 255, 10, 100,
									false, true);
						}
						if (confirmPressed())
							Sprite.progress++;
					}
					g.setColor(0, 0, 0);
					g.setClip(0, 0, 176, 204);
					g.fillRect(0, 28, 176, 8);
					g.fillRect(0, 196, 176, 8);
				}
				// Continue screen. Trace: setScene(2) leaves timer at 1, so the first frame here
				// sets it to -10 and the screen shows 10. The 20-frame steps raise it to 0, which
				// sends the game to scene 5 after about 200 frames. A confirm press spends a
				// credit and sets timer to 0; only the case of level 5 with player kind 6 restores
				// lives here.
				if (lives < 0) {
					if (credits == 0) {
						setScene(5);
						return;
					}
					if (confirmPressed()) {
						timer = 0;
						credits--;
						canContinue = true;
						if (level == 5 && Sprite.player.kind == 6)
							lives = 2;
						return;
					}
					// Bit 0x2000 comes from key code 21 and is the NO choice drawn at the bottom
					// left.
					if ((keysPressed & 0x2000) != 0) {
						setScene(5);
						return;
					}
					if (timer > 0)
						timer = -10;
					else if (timer >= 0)
						setScene(5);
					drawShadowText(g, 255, 17, 0, "CONTINUE", 0, 0, 0, 88, 58,
							Graphics.HCENTER | Graphics.TOP, font);
					drawShadowText(g, 255, 255, 0, Integer.toString(-timer), 0, 0,
							0, 88, 80, Graphics.HCENTER | Graphics.TOP, font);
					g.setColor(0xffffff);
					g.drawString("YES", 156, 180, 0);
					g.drawString("NO", 1, 180, 0);
					drawShadowText(graphics, 127, 172, 253,
							"CREDITS: " + credits, 1, 41, 190, 88,
							160, Graphics.HCENTER | Graphics.TOP, font);
					return;
				}
				// While Sprite.busy is set, the countdown holds and the text is hidden. Once it is
				// under 90 frames, "LEVEL CLEARED" appears, and reaching 0 opens the stage-result
				// screen.
				if (clearTimer > 0 && !Sprite.busy) {
					clearTimer--;
					if (clearTimer < 90)
						drawTextBlock("LEVEL CLEARED", 88, 90, g, 2, 255, 255,
								255, 10, 120, false, true);
				} else if (clearTimer == 0)
					setScene(4);
				drawSprite(g);
				break;

			case 4:
				clearScreen(g);
				drawShadowText(graphics, 127, 172, 253, "CONGRATULATIONS", 1, 41,
						190, 88, 15, Graphics.HCENTER | Graphics.TOP, font);
				// The stage-result screen borrows two pool sprites of type 8 only to draw their
				// icons, and despawns each right after drawing it.
				healthBar.setAction(0, false);
				healthBar.draw(-105, -65);
				Sprite x = spawn(8);
				x.setAction(1, false);
				x.posX = 0;
				x.posY = 0;
				x.draw(-105, -90);
				x.despawn();
				x = spawn(8);
				x.setAction(0, false);
				x.draw(-105, -115);
				x.despawn();
				Sprite.player.draw(-50, -125);
				g.setClip(0, 0, 176, 204);
				g.setColor(0xffffff);
				g.setFont(font);
				// Only the last two digits are shown, so a score of 1234 prints as "34".
				formatDigits(lives);
				g.drawString(digits[4] + digits[5], 130, 58, Graphics.LEFT | Graphics.TOP);
				formatDigits(score);
				g.drawString(digits[4] + digits[5], 130, 85, Graphics.LEFT | Graphics.TOP);
				formatDigits(kills);
				g.drawString(digits[4] + digits[5], 130, 110, Graphics.LEFT | Graphics.TOP);
				drawShadowText(graphics, 127, 172, 253,
						"CREDITS: " + credits, 1, 41, 190, 88, 170, Graphics.HCENTER | Graphics.TOP, font);
				timer++;
				// The result screen can be skipped by confirm after 50 frames and advances by
				// itself after 100.
				if (timer > 50 && confirmPressed() || timer > 100) {
					advanceStage();
					clearKeys();
				}
				break;

			case 5:
				clearScreen(g);
				if (confirmPressed())
					setScene(0);
				g.setColor(255, 0, 0);
				g.setFont(font);
				g.drawString("GAME OVER", 88, 50, Graphics.HCENTER | Graphics.TOP);

				Sprite.player.draw(-86, -150);
				break;

			case 7:
				// Controls pages 0 to 3. Confirm goes forward, and after the last page it returns
				// to play when the screen was opened from a pause, or to the title otherwise. Bit
				// 0x2000 goes back one page, and on page 0 it leaves the screen the same way.
				if (confirmPressed()) {
					clearKeys();
					subState++;
					if (subState > controlsText.length - 1) {
						if (paused) {
							redraw = true;
							setScene(2);
						} else {
							setScene(0);
						}
						break;
					}
				} else if ((keysPressed & 0x2000) != 0) {
					if (subState == 0) {
						if (paused) {
							redraw = true;
							setScene(2);
						} else {
							setScene(0);
						}
						break;
					}
					subState--;
					clearKeys();
					break;
				}

				clearScreen(g);
				drawTextLines("CONTROLS", 10, 20, g, 2, 255, 255, 255, false,
						true, 0, 204);
				drawTextLines(controlsText[subState], 10, 50, g, 0, 255, 255,
						255, false, false, 0, 204);
				g.setClip(0, 0, 176, 204);
				drawTextLines("BACK", 6, 182, g, 0, 127, 172, 253, false,
						false, 0, 204);
				if (subState == 3)
					drawTextLines("EXIT", 170, 182, g, 1, 127, 172, 253, false,
							false, 0, 204);
				else
					drawTextLines("NEXT", 170, 182, g, 1, 127, 172, 253, false,
							false, 0, 204);
				break;

			case 8:
				clearScreen(g);
				// timer << 1 scrolls the text up 2 px per frame; the screen ends when the last
				// line passes the top edge or confirm is pressed.
				boolean finished = drawWrappedText(g, infoText, 255, 255, 255,
						timer << 1, 0, 204);
				if (confirmPressed() || finished) {
					setScene(0);
				}
				timer++;
				break;

			case 9:
				// Step 0 waits up to 80 frames, step 1 scrolls the legal text, and step 2 shows
				// six pages of staff credits with timer as the page number; playSound(2) starts
				// when step 2 begins.
				switch (subState) {
				case 0:
					if (confirmPressed() || timer > 80) {
						subState++;
						timer = 0;
					}
					timer++;
					break;

				case 1:
					if (gameloftLogo != null) {
						// The logo image is released by setScene(6) during initGame, so this
						// branch only calls the collector if the logo is still referenced.
						System.gc();
					}
					clearScreen(g);
					boolean legalFinished = drawWrappedText(g,
							"© 2003 BRIGHTFORGE.&"
									+ "ALL RIGHTS RESERVED.&"
									+ "&"
									+ "BRIGHTFORGE AND THE BRIGHTFORGE&"
									+ "LOGO ARE REGISTERED&"
									+ "TRADEMARKS OF BRIGHTFORGE.&"
									+ "&"
									+ "NIGHTMARE CREATURES IS A&"
									+ "TRADEMARK OF HALCYON&"
									+ "PUBLISHING IN THE US&"
									+ "AND OR OTHER COUNTRIES.&", 255, 255,
							255, timer << 1, 0, 204);
					if (confirmPressed() || legalFinished) {
						subState++;
						timer = 1;
						playSound(2);
					} else {
						timer++;
					}
					break;

				case 2:
					if (confirmPressed()) {
						setScene(0);
						return;
					}
					clearScreen(g);
					// Page 6 is plain text; the other pages draw the hero animation and black out
					// the bands above and below it.
					if (timer != 6) {
						heroSprite.draw(-96, -130);
						g.setColor(0, 0, 0);
						g.setClip(0, 0, 176, 50);
						g.fillRect(0, 0, 176, 50);
						g.setClip(0, 130, 176, 31);
						g.fillRect(0, 130, 176, 31);
					}
					// timer is the credits page, 1 to 6. Page n shows staffCredits[2n - 1] on the left
					// and staffCredits[2n] on the right; page 3, for example, uses entries 5 and 6.
					if (timer == 1) {
						drawCenterText(g, staffCredits[timer], 255, 255, 255,
								scrollY, 0, 80, true);
						heroSprite.setAction(0, false);
						drawCenterText(g, staffCredits[timer + 1], 255, 255, 255,
								scrollY, 130, 207, false);
					} else if (timer == 2) {
						drawCenterText(g, staffCredits[timer + 1], 255, 255, 255,
								scrollY, 0, 80, true);
						heroSprite.setAction(1, false);
						drawCenterText(g, staffCredits[timer + 2], 255, 255, 255,
								scrollY, 130, 207, false);
					} else if (timer == 3) {
						drawCenterText(g, staffCredits[timer + 2], 255, 255, 255,
								scrollY, 0, 80, true);
						// On page 3 the hero switches from action 2 to action 3 once action 2 has
						// ended, and then stays on 3.
						if (heroSprite.animEnded && heroSprite.animIndex == 2
								|| heroSprite.animIndex == 3) {
							heroSprite.setAction(3, false);
						} else {
							heroSprite.setAction(2, false);
						}
						drawCenterText(g, staffCredits[timer + 3], 255, 255, 255,
								scrollY, 130, 207, false);
					} else if (timer == 4) {
						drawCenterText(g, staffCredits[timer + 3], 255, 255, 255,
								scrollY, 0, 80, true);
						heroSprite.setAction(3, false);
						drawCenterText(g, staffCredits[timer + 4], 255, 255, 255,
								scrollY, 130, 207, false);
					} else if (timer == 5) {
						drawCenterText(g, staffCredits[timer + 4], 255, 255, 255,
								scrollY, 0, 80, true);
						heroSprite.setAction(4, false);
						drawCenterText(g, staffCredits[timer + 5], 255, 255, 255,
								scrollY, 130, 207, false);
					} else if (timer == 6) {
						g.setColor(255, 255, 255);
						g.drawString("DIRECTED BY", 88, 80, Graphics.HCENTER | Graphics.TOP);
						g.drawString("SU RONG", 88, 100, Graphics.HCENTER | Graphics.TOP);
					}
					// Slide timing: scrollY rises one step per frame from 0 to 5, holds at 5 for
					// 31 frames, then rises to 11, which ends the page. At step 5 the left text
					// sits at x 80 and the right text at 196 - 80 = 116.
					if (scrollY == 5) {
						blinkCounter++;
						if (blinkCounter > 30) {
							scrollY++;
							blinkCounter = 0;
						}
					} else if (scrollY > 10) {
						scrollY = 0;
						timer++;
						if (timer > 6) {
							setScene(0);
							return;
						}
					} else {
						scrollY++;
					}
					// The credits set their own clip earlier, so the clip is reset here before the
					// arrow is drawn.
					g.setClip(156, 190, 10, 10);
					g.setColor(0xff7facfd);
					g.fillTriangle(156, 192, 164, 192, 160, 196);
					break;
				}
				break;

			case 11:
				// Step 0 shows the title card for 30 frames, or for 15 with confirm; step 1
				// scrolls the intro text and then starts level 0 through setScene(1).
				switch (subState) {
				case 0:
					if (timer > 15 && confirmPressed() || timer > 30) {
						subState = 1;
						timer = 0;
						break;
					}
					clearScreen(g);
					cutSprite.draw(-88, -208);
					g.setClip(0, 0, 176, 204);
					drawShadowText(graphics, 255, 255, 255, "PRAGUE 1850", 1, 41,
							190, 88, 102, Graphics.HCENTER | Graphics.BOTTOM, font);
					break;

				case 1:
					clearScreen(g);
					boolean introFinished = drawWrappedText(g,
							"AFTER MANY YEARS STUDYING&"
									+ "ABROAD, JACK SPADE RETURNS&"
									+ "TO PRAGUE WITH HIS YOUNG&"
									+ "BRIDE ANGELIA, A BEAUTIFUL&"
									+ "YOUNG CZECH GIRL HE KNEW&"
									+ "FROM HIS CZECH CHILDHOOD,&"
									+ "HE HAS ONLY A VAGUE MEMORY&"
									+ "AND THE NIGHTMARES THAT&"
									+ "ONCE HAUNTED HIS DREAMS.&"
									+ "ONE NIGHT HE AWAKES TO&"
									+ "FIND HIS WIFE MISSING&"
									+ "FROM THEIR BED.&"
									+ "GUIDED BY INTUITION, HE SETS&"
									+ "OUT TO FIND HER, WANDERING&"
									+ "THROUGH THE DARK LABYRINTH&"
									+ "OF PRAGUE'S STREETS, ONLY TO&"
									+ "REALIZE THAT THE CITY IS &"
									+ "SWARMING WITH LOATHSOME&"
									+ "CREATURES......&", 255, 255, 255,
							timer << 1, 0, 204);
					cutSprite.draw(-88, -208);
					if (timer > 10 && confirmPressed() || introFinished) {
						setScene(1);
					}
					break;
				}
				timer++;
				break;

			case 12:
				clearScreen(g);
				// The story text scrolls over the background of the level just finished, because
				// the next background is loaded only after setScene(1).
				g.translate(0, 28);
				drawBackground(g);
				g.translate(0, -28);
				boolean storyFinished = drawWrappedText(
						g,
						"WITH ANGELIA TAKING THE &"
								+ "FORM OF A MURDEROUS&"
								+ "WEREWOLF, JACK HAD NO CHOICE&"
								+ "BUT TO DEFEND HIMSELF FROM&"
								+ "THE FOUL BEAST. JUST AS HE&"
								+ "STRUCK THE FATAL BLOW&"
								+ "AGAINST THE CREATURE THAT&"
								+ "WAS ONCE HIS BEAUTIFUL&"
								+ "YOUNG BRIDE, A FLOOD OF&"
								+ "REPRESSED MEMORIES SURFACE.&"
								+ "HE REMEMBERS HOW, AS A CHILD,&"
								+ "HE WAS CAPTURED AND USED&"
								+ "AS A HUMAN GUINEA-PIG&"
								+ "IN HORRIBLE TESTS.&"
								+ "HE REMEMBERS ESCAPING &"
								+ "THE LABS, THE TRAUMA&"
								+ "FROM THE TORTURE&"
								+ "BLOCKING OUT ALL HIS&"
								+ "MEMORIES. BUT THE MOST&"
								+ "DISTURBING MEMORY OF ALL IS&"
								+ "THAT OF ANGELIA, AS&"
								+ "A CHILD, ALSO VICTIM&"
								+ "OF THE EVIL SORCERER'S&"
								+ "TORTURE. THE TRUE DEPTHS&"
								+ "OF THE SORCERER'S WICKEDNESS&"
								+ "SUDDENLY BECOME CLEAR TO "
								+ "&"
								+ "JACK. IT WASN'T FATE THAT&"
								+ "HAD BROUGHT ANGELIA AND&"
								+ "HIM TOGETHER AS ADULTS...&"
								+ "IT WAS A PLOY BY THE&"
								+ "SORCECER TO TRY AND TRAP&"
								+ "JACK, TO LURE HIM BACK&"
								+ "TO THE LABS SO THE TESTS&"
								+ "COULD START ONCE AGAIN.&"
								+ "THE SORCERER HADN'T COUNTED&"
								+ "ON ANGELIA FALLING IN&"
								+ "LOVE WITH JACK, THOUGH.&"
								+ "IT WAS THIS LOVE THAT&"
								+ "SAVED JACK, AND THAT&"
								+ "MADE HER DEATH SO HARD&"
								+ "TO BEAR...&"
								+ "&&"
								+ "ANGELIA:    I'M SORRY, JACK,&"
								+ "BUT I AM NOW BUT A TOOL IN&"
								+ "THE DEVIL'S HANDS,&"
								+ "I'M A FOOL...&"
								+ "I'M DYING...&"
								+ "&"
								+ "JACK:     NO, YOU'LL BE OK!&"
								+ "I KNOW YOU'LL BE OK!&"
								+ "&"
								+ "ANGELIA:     I'M COLD JACK. SO&"
								+ "COLD! PLEASE HOLD ME...&"
								+ "&"
								+ "JACK:     I LOVE YOU!     &"
								+ "      DON'T LEAVE ME!   &"
								+ "&"
								+ "ANGELIA:     YOU HAVE SO MUCH&"
								+ "TO GIVE, PROMISE ME,JACK...&"
								+ "PROMISE ME.YOU MUST GO ON.&"
								+ "THAT WAY, I'LL ALWAYS BE&"
								+ "WITH YOU...", 255, 255, 255, timer << 1, 20,
						160);

				// The image is drawn after the text, so it covers any text lines that scroll
				// through its area.
				g.setClip(60, 160, wifeImage.getWidth(), wifeImage.getHeight());
				g.drawImage(wifeImage, 60, 160, Graphics.LEFT | Graphics.TOP);
				// Clearing wifeImage before the level loads frees its memory; setScene(2) clears
				// it as well.
				if (timer > 120 && confirmPressed() || storyFinished) {
					wifeImage = null;
					setScene(1);
				}
				timer++;
				break;

			case 13:
				fillScreen(g, 0);
				g.setClip(0, 62, 176, 80);
				g.drawImage(endImage1, 0, 62, Graphics.LEFT | Graphics.TOP);
				boolean endingFinished = false;
				// Text starts only after 20 frames but the scroll still uses timer << 1 from frame
				// 0, so the first lines appear at y 204 - 42 = 162.
				if (timer > 20) {
					endingFinished = drawWrappedText(
							g,
							"AS JACK THRUSTS HIS SWORD&"
									+ "ONE LAST TIME INTO&"
									+ "THE SORCERER'S LIFELESS BODY,&"
									+ "A DEEP SENSE OF CALM&"
									+ "WASHES OVER HIM. HIS "
									+ "&"
									+ "BELOVED'S SOUL NOW RESTS&"
									+ "IN PEACE. PRAGUE GLOWS&"
									+ "WARMLY WITH THE FIRST&"
									+ "LIGHT OF DAWN.&"
									+ "AFTER THAT DAY,&"
									+ "NO ONE EVER SAW JACK.&"
									+ "BUT EACH YEAR, ON THE&"
									+ "ANNIVERSARY OF THE DEATH OF "
									+ "&"
									+ "ANGELIA, A BUNCH OF ROSES&"
									+ "MYSTERIOUSLY APPEARS ON HER&"
									+ "COLD, LONELY TOMBSTONE&" + "......",
							255, 255, 255, timer << 1, 20, 180);
				}
				if (timer > 200 && confirmPressed() || endingFinished)
					setScene(14);
				timer++;
				break;

			case 14:
				fillScreen(g, 0);
				g.setClip(0, 62, 176, 80);
				g.drawImage(endImage2, 0, 62, Graphics.LEFT | Graphics.TOP);
				g.setClip(60, 20, 60, 40);
				drawShadowText(g, 255, 255, 255, "THE END", 0, 0, 255, 60, 35,
						0, font);
				// THE END waits at least 100 frames for confirm, then opens the info text screen
				// and releases both ending images.
				if (timer > 100 && confirmPressed()) {
					setScene(8);
					endImage1 = null;
					endImage2 = null;
				}
				timer++;
				break;

			case 15:
				g.setClip(0, 0, 176, 204);
				g.setColor(0xffffff);
				g.fillRect(0, 0, 176, 204);
				// setScene(15) loads the logo after the scene changes, so a paint may come first.
				if (gameloftLogo != null)
					g.drawImage(gameloftLogo, 42, 86, Graphics.LEFT | Graphics.TOP);
				break;

			default:
				break;
			}
			// The arrow hint is left out on the loading, setup, credits, logo and controls scenes;
			// the controls and credits screens draw their own.
			if (scene != 1 && scene != 6 && scene != 9 && scene != 15
					&& scene != 7 && scene >= 0) {
				g.setClip(156, 190, 10, 10);
				g.setColor(0xff7facfd);
				// The arrow bobs 1 px every 4 frames, except during play outside paused, where it
				// stays still.
				if (scene != 2 || paused)
					g.fillTriangle(156, 192 - (timer / 4 % 2), 164, 192
							- (timer / 4 % 2), 160, 192 - (timer / 4 % 2) + 4);
				else
					g.fillTriangle(156, 192, 164, 192, 160, 196);
			}
			graphics = null;
		} catch (Exception e) {
			logError("paint: ", e);
		}
	}

	public void formatDigits(long l) {
		// Writes the six lowest decimal digits with the least significant at index 5; for example
		// 1234 gives "0","0","1","2","3","4", and anything above 999999 loses its upper digits.
		for (int i = 0; i < 6; i++) {
			digits[5 - i] = digitChars[(int) (l % 10L)];
			l /= 10L;
		}

	}

	public static void setKeys(int newState) {
		// Edge detection: keysPressed gets only the bits that are set now and were clear on the
		// previous call. For example, last 0x20 and new 0x22 give 0x02. paint calls this once per
		// frame, so a held key counts as pressed in one frame only.
		keysPressed = ~lastKeyState & newState;
		lastKeyState = newState;
	}

	/**
	 * Zeroing keyState as well means a key still held down counts as released until the device
	 * reports a new press, so one press cannot fire a second check in the same frame.
	 */
	static void clearKeys() {
		keysPressed = 0;
		lastKeyState = 0;
		keyState = 0;
	}

	protected void keyPressed(int keyCode) {
		// The two switches are independent, so one key can set a bit from its game action and
		// another from its raw code.
		switch (getGameAction(keyCode)) {
		default:
			break;

		case UP:
			keyState |= 4;
			break;

		case DOWN:
			keyState |= 8;
			break;

		case RIGHT:
			keyState |= 2;
			break;

		case LEFT:
			keyState |= 1;
			break;
		}
		switch (keyCode) {
		case KEY_STAR:
			keyState |= 0x400;
			break;

		case KEY_POUND:
			keyState |= 0x80;
			break;

		case KEY_NUM5:
			keyState |= 0x20;
			break;

		case KEY_NUM3:
			keyState |= 0x200;
			break;

		case KEY_NUM7:
			keyState |= 0x40;
			break;

		case KEY_NUM9:
			keyState |= 0x1000;
			break;

		case KEY_NUM1:
			keyState |= 0x10;
			break;

		case KEY_NUM0:
			keyState |= 0x100;
			break;

		// Key codes 20, 21 and 22 are handled by their raw values: 20 shares bit 0x20 with key 5,
		// 22 sets 0x800 and 21 sets 0x2000.
		case 20:
			keyState |= 0x20;
			break;

		case 22:
			keyState |= 0x800;
			break;

		case 21:
			keyState |= 0x2000;
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
		default:
			break;

		case RIGHT:
			// Each mask is the complement of the bit set in keyPressed. Keys 53 and 20 share bit
			// 0x20, so releasing either one clears it even while the other is still down.
			keyState &= ~2;
			break;

		case UP:
			keyState &= ~4;
			break;

		case DOWN:
			keyState &= ~8;
			break;

		case LEFT:
			keyState &= ~1;
			break;
		}
		switch (keyCode) {
		case KEY_STAR:
			keyState &= ~0x400;
			break;

		case KEY_POUND:
			keyState &= ~0x80;
			break;

		case KEY_NUM5:
			keyState &= ~0x20;
			break;

		case KEY_NUM7:
			keyState &= ~0x40;
			break;

		case KEY_NUM9:
			keyState &= ~0x1000;
			break;

		case 22:
			keyState &= ~0x800;
			break;

		case 21:
			keyState &= ~0x2000;
			break;

		case 20:
			keyState &= ~0x20;
			break;

		case KEY_NUM3:
			keyState &= ~0x200;
			break;

		case KEY_NUM0:
			keyState &= ~0x100;
			break;

		case KEY_NUM1:
			keyState &= ~0x10;
			break;
		}
	}

	/**
	 * True on a new press of key 1 or 3 (bits 0x10 and 0x200); on success it consumes all key
	 * state.
	 */
	static boolean airButton() {
		if ((keysPressed & 0x10) != 0 || (keysPressed & 0x200) != 0) {
			clearKeys();
			return true;
		} else {
			return false;
		}
	}

	public void initGame() {
		// The info screen text is built once at startup, with the version taken from the
		// MIDlet-Version application property.
		infoText = "INFO AND SUPPORT&"
				+ "www.brightforge.example&"
				+ "&"
				+ "support@brightforge.example&"
				+ "&"
				+ "VERSION ";
		infoText += NightmareCreatures.instance.getAppProperty("MIDlet-Version");
		infoText += "&"
						+ "&"
						+ "&"
						+ "CREDITS&"
						+ "&"
						+ "PRODUCER&"
						+ "ALAN PRESTWICK&"
						+ "CLARA VOSSBERG&"
						+ "&"
						+ "PROJECT MANAGER&"
						+ "SU RONG&"
						+ "&"
						+ "GAME DESIGN&"
						+ "SU RONG&"
						+ "&"
						+ "GRAPHICS&"
						+ "DENIS ORLAND&"
						+ "FELIX ARNAUD&"
						+ "KO MIN RU&"
						+ "WU LAN&"
						+ "SHEN KAI&"
						+ "FANG QIU&"
						+ "TANG JUN&"
						+ "&"
						+ "PROGRAM&"
						+ "PAN RUI FENG&"
						+ "QIN HAO LIN&"
						+ "DU XIN PEI&"
						+ "&"
						+ "QUALITY ASSURANCE&"
						+ "HUGO LANDRY&"
						+ "MARC DUVAL&"
						+ "OSCAR TREMBLAY&"
						+ "PAUL-HENRI DESJARDINS&"
						+ "SIMON BEAULIEU&"
						+ "MARCO VALENTI&"
						+ "LU WEN JIE&"
						+ "GUO LEI&"
						+ "SUN TAO&"
						+ "HU LIANG&"
						+ "RENE-CHARLES&"
						+ "LEDOUX&"
						+ "KEVIN MORIN&"
						+ "ANDRE BOUCHER&"
						+ "SERGE PAQUIN&"
						+ "GUY-ROBERT&"
						+ "LAVOIE&"
						+ "&"
						+ "SOUND&"
						+ "GERARD MONTCLAIR&"
						+ "&"
						+ "DESIGN DIRECTION&"
						+ "VICTOR HALLORAN&"
						+ "&"
						+ "ART DIRECTION&"
						+ "EMILE FONTAINE&"
						+ "&"
						+ "SOUND DIRECTION&"
						+ "LUC BERGERON&"
						+ "&"
						+ "STUDIO MANAGER&"
						+ "XIA MING&"
						+ "&"
						+ "PRODUCTION MANAGER&"
						+ "THOMAS VERNIER&"
						+ "&&&© 2003 BRIGHTFORGE";
		// The logo scene is painted synchronously through serviceRepaints so it stays on screen
		// while the sprites and level data below are loaded.
		setScene(15);
		repaint();
		serviceRepaints();
		hudFrame = new Sprite();
		hudFrame.enterStage(7);
		healthBar = new Sprite();
		healthBar.enterStage(19);
		System.gc();
		stageSprite = new Sprite();
		stageSprite.enterStage(11);
		stageSprite.setAction(0, false);
		System.gc();
		titleSprite = new Sprite();
		titleSprite.enterStage(20);
		heroSprite = new Sprite();
		heroSprite.enterStage(24);
		// setScene(6) creates the sprite pool and loads animNames from o.bin; it must run before
		// setScene(9), whose ensureImage call looks up animNames.
		setScene(6);
		resetGame();
		setScene(9);
	}

	/**
	 * New-game values: level 0, 2 lives, 3 credits, zero score and kills, and the first-pickup
	 * flags set again.
	 */
	void resetGame() {
		level = 0;
		Sprite.firstSpecialPickup = true;
		Sprite.firstCoinPickup = true;
		Sprite.firstHealthPickup = true;
		Sprite.firstTransformPickup = true;
		Sprite.ammo = 0;
		lives = 2;
		score = 0;
		kills = 0;
		spawnCount = 0;
		credits = 3;
	}

	void advanceStage() {
		// Restores levelData to its loaded state before the level number changes.
		copyLevelData(false);
		int next = level + 1;
		// After level 5 the ending plays and three images are freed to make room for the ending
		// pictures. Finishing level 3 gives next == 4, which shows the story scene first; scene 12
		// then loads level 4 through setScene(1).
		if (next > 5) {
			setScene(13);
			unloadImage(10);
			Sprite.slotTypes[14] = -2;
			unloadImage(13);
			Sprite.slotTypes[5] = -2;
			unloadImage(9);
			Sprite.slotTypes[15] = -2;
			try {
				endImage1 = Image.createImage("/end1.png");
				endImage2 = Image.createImage("/end2.png");
			} catch (Exception e) {
				logError("load end1", e);
			}
		} else if (next == 4) {
			level++;
			try {
				wifeImage = Image.createImage("/wife.png");
			} catch (Exception e) {
				logError("load wife.png", e);
			}
			setScene(12);
		} else {
			level++;
			if (level > 5) {
				level = 0;
			}
			setScene(1);
		}
	}

	public void loadLevel() {
		// Per-level state is reset before and after loading. loadCurrentLevel must come before
		// resetObjects, because resetObjects reads the object count from the new levelData.
		if (Sprite.banner != null)
			Sprite.banner.despawn();
		Sprite.banner = null;
		Sprite.helperBoss = null;
		Sprite.managementState = 3;
		cutsceneTick = 0;
		Sprite.stageMode = 0;
		canContinue = false;
		loadCurrentLevel();

		resetObjects();
		Sprite.firstUpgradePickup = true;
		focusSprite = null;
		pendingLevel = -1;
		clearTimer = -1;
		redraw = true;
		targetSprite = null;
		Sprite.rapidHits = 0;
		resetCamera();
		Sprite.clearEffect();
		if (level < 6) {
			Sprite.showText(levelNames[level], 30, 0, 20, 50, false);
		} else {
			Sprite.showText(levelNames[6] + ": " + level, 30, 0, 20, 90,
					false);
		}
		playSound(0);
	}

	public void run() {
		// The first run call performs all startup loading on this thread before the frame loop
		// begins.
		if (!started) {
			started = true;
			initGame();
		}
		do {
			if (scene == 3)
				break;
			// Each frame takes at least 50 ms: after repaint and serviceRepaints it busy-waits
			// until the deadline, so about 20 frames a second at most.
			long l = System.currentTimeMillis() + 50L;
			repaint();
			serviceRepaints();
			Thread.yield();
			while (l > System.currentTimeMillis())
				;
		} while (true);
		// Only scene 3, set through setScene(3) which also stops the sound, breaks the loop and
		// closes the application.
		NightmareCreatures.instance.destroyApp(true);
	}

	void setScene(int i) {
		// timer and subState are reset before the per-scene setup, so a setup step may override
		// them, as scenes 2 and 9 set timer to 1.
		scene = i;
		timer = 0;
		subState = 0;
		switch (i) {
		case 0:
			// Going back to the title frees the in-game images, marks their slots -2, and loads
			// the title overlay into slot 20.
			unloadImage(13);
			unloadImage(9);
			unloadImage(10);
			Sprite.slotTypes[5] = -2;
			Sprite.slotTypes[15] = -2;
			Sprite.slotTypes[14] = -2;
			unloadImage(2);
			Sprite.slotTypes[24] = -2;
			Sprite.slotTypes[20] = ensureImage(6);
			break;

		case 12:
		case 13:
		case 11:
			// The story, ending and intro scenes share one pool sprite of type 21 placed at the
			// origin.
			cutSprite = spawn(21);
			cutSprite.posX = 0;
			cutSprite.posY = 0;
			break;
		}
		switch (i) {
		default:
			break;

		case 3:
			sound.stop();
			break;

		case 4:
			// The stage-result screen shows the player in a pose chosen by the level just
			// finished.
			if (Sprite.player.kind != 0)
				Sprite.player.despawn();
			Sprite.player.posX = 0;
			Sprite.player.posY = 0;
			switch (level) {
			case 0:
				Sprite.player.setAction(6, false);
				break;

			case 1:
				Sprite.player.setAction(26, false);
				break;

			case 2:
				Sprite.player.setAction(37, false);
				break;

			case 3:
				Sprite.player.setAction(30, false);
				break;

			case 4:
				Sprite.player.setAction(22, false);
				break;

			case 5:
				Sprite.player.setAction(3, false);
				break;
			}
			hudFrame.setAction(1, false);
			break;

		case 5:
			// When the player kind is not 0, that sprite is despawned and Sprite.nextPlayer takes
			// its place before the game-over pose is set.
			if (Sprite.player.kind != 0) {
				Sprite.player.despawn();
				Sprite.player = Sprite.nextPlayer;
			}
			Sprite.player.posX = 0;
			Sprite.player.posY = 0;
			Sprite.player.setAction(16, false);
			break;

		case 2:
			wifeImage = null;
			timer = 1;
			hudFrame.setAction(0, false);
			break;

		case 6:
			gameloftLogo = null;
			System.gc();
			// The logo reference is dropped first so its memory is free before the pool and level
			// data are allocated.
			createPool();
			loadLevelData();
			break;

		case 1:
			// Loads the level and at once switches to play, so scene 1 lasts only for the duration
			// of this call.
			loadLevel();
			paused = false;
			setScene(2);
			break;

		case 9:
			Sprite.slotTypes[24] = ensureImage(2);
			heroSprite.setAction(0, true);
			timer = 1;
			scrollY = 0;
			break;

		case 15:
			try {
				gameloftLogo = Image.createImage("/gameloft.png");
			} catch (Exception e) {
				logError("load brightforge", e);
			}
			break;
		}
		// Every scene change ends with a collection so images freed above are released before the
		// next allocations.
		System.gc();
	}

	void clearScreen(Graphics g) {
		fillScreen(g, 0);
	}

	void fillScreen(Graphics g, int colour) {
		// 176 by 204 is the full screen area used by every full-screen fill and clip in this
		// class.
		g.setClip(0, 0, 176, 204);
		g.setColor(colour);
		g.fillRect(0, 0, 176, 204);
	}

	static boolean confirmPressed() {
		// True on a new press of bit 0x20 (key 5 or code 20) or bit 0x800 (code 22); it consumes
		// all key state, so only the first check in a frame sees the press.
		if ((keysPressed & 0x20) != 0 || (keysPressed & 0x800) != 0) {
			clearKeys();
			return true;
		} else {
			return false;
		}
	}

	static void logError(String s, Exception exception) {
		System.out.println(s);
		System.out.println(exception);
		System.out.println(exception.getMessage());
		exception.printStackTrace();
	}

	static int wrap(int value, int size, int step) {
		// Brings value + step into 0..size - 1 as long as it is not below -size. For example,
		// value 0, step -1 and size 5 give 4.
		return ((value + step) + size) % size;
	}

	public static void loadPalettes() {
		System.gc();
		try {
			String s = "/pal.bin";
			DataInputStream inputStream = new DataInputStream(s.getClass()
					.getResourceAsStream(s));
			// pal.bin starts with a little-endian entry count. After the decrement, count offsets
			// are read plus one more 4-byte value, which is the length of the data that follows; a
			// length of 0 means no palettes.
			byte header[] = new byte[4];
			inputStream.read(header);
			int count = readInt32(header, 0);
			count--;

			byte index[] = new byte[count * 4 + 4];
			inputStream.readFully(index, 0, 4 * count + 4);
			int len = readInt32(index, count * 4);
			if (len == 0) {
				inputStream.close();
				palettes = null;
				return;
			}
			byte buf[] = new byte[len];
			inputStream.readFully(buf);
			inputStream.close();

			for (int stage = 0; stage < Sprite.stageIds.length; stage++) {
				// Each stage record holds a byte with the variant count, a big-endian 16-bit PNG
				// offset and a 16-bit block size to which 12 is added. For example, bytes 00 10 01
				// 20 give offset 16 and block size 288 + 12 = 300, followed by that many bytes per
				// variant.
				int ptr = readInt32(index, stage * 4);

				byte b = buf[ptr++];
				palettes[stage] = new byte[b][];
				paletteOffsets[stage] = ((buf[ptr] & 0xff) << 8) + (buf[ptr + 1] & 0xff);
				int size = ((buf[ptr + 2] & 0xff) << 8)
						+ (buf[ptr + 3] & 0xff)
						+ 12;
				ptr += 4;
				for (int n = 0; n < b; n++) {
					palettes[stage][n] = new byte[size];
					System.arraycopy(buf, ptr, palettes[stage][n], 0, size);
					ptr += size;
				}

			}
			System.gc();
		} catch (Exception exception) {
			logError("load pal.bin", exception);
		}
	}

	static int ensureImage(int i) {
		// Image id n uses cache slot n - 2; for example ensureImage(14) loads animNames[14] into
		// slot 12 and returns 12. Id 8 is never loaded here.
		int j = i - 2;
		if (i == 8)
			return j;
		if (images[j] != null)
			return j;
		String s = "/" + animNames[i];
		System.out.println(s + " " + j);
		try {
			System.gc();
			// A failed load is logged and the slot stays null, but the slot number is still
			// returned and stored by callers.
			images[j] = Image.createImage(s);
		} catch (Exception exception) {
			logError("create image " + s, exception);
		}
		return j;
	}

	static void unloadImage(int i) {
		int j = i - 2;
		// Mirrors ensureImage: id 8 is left alone and every other id frees slot id - 2.
		if (i == 8)
			return;
		images[j] = null;
		System.gc();
	}

	// Rebuilds an image with the chosen palette patched into its PNG data
	static void loadObjectImage(int imageId, int variant) {
		// Nothing happens when no palettes were loaded or imageId is not in Sprite.stageIds.
		// Sprite.imageSizes[stage] must be at least the resource's length. Every variant is
		// copied with the size of variant 0.
		int stage = -1;
		int slot = imageId - 2;
		if (palettes == null)
			return;
		String path = "/" + animNames[imageId];
		for (int n = 0; n < Sprite.stageIds.length; n++)
			if (Sprite.stageIds[n] == imageId)
				stage = n;

		if (stage == -1)
			return;
		try {
			System.out.println(path);
			byte data[] = new byte[Sprite.imageSizes[stage]];
			DataInputStream inputStream = new DataInputStream(path
					.getClass().getResourceAsStream(path));
			// Reads until the buffer is full or read returns 0 or -1, because one read call may
			// return fewer bytes than asked.
			for (int n = 0, r; (r = inputStream.read(data, n, data.length - n)) > 0; n += r)
				;
			inputStream.close();
			// The old image is dropped and collected before the new one is decoded, so both never
			// occupy memory together.
			images[slot] = null;
			System.gc();
			int offset = paletteOffsets[stage];
			int size = palettes[stage][0].length;
			System.arraycopy(palettes[stage][variant], 0, data, offset, size);
			images[slot] = Image.createImage(data, 0, data.length);
			System.gc();
		} catch (Exception exception) {
			logError("loadImage Erro: ", exception);
		}
	}

	public static int randomInt(int minVal, int maxVal) {
		// Inclusive range: randomInt(-40, 50) picks from 91 values, 40 of them negative.
		return Math.abs(rng.nextInt()) % (maxVal - minVal + 1) + minVal;
	}

	public static boolean randomBit() {
		return chance(false);
	}

	public static boolean chance(boolean rare) {
		// With rare true the test is randomInt(-150, 50) < 0, which holds for 150 of 201 values,
		// about 75%; with false it holds for 40 of 91, about 44%.
		if (rare) {
			if (randomInt(-150, 50) < 0)
				return true;
		} else {
			if (randomInt(-40, 50) < 0)
				return true;
		}
		return false;
	}

	void drawHud(Graphics g) {
		if (Sprite.player == null)
			return;
		g.setClip(0, 0, 176, 28);
		g.setColor(0);
		g.fillRect(0, 0, 176, 28);

		hudFrame.draw(-88, -2);
		// Health bar width out of 53 px: energy 30 with a base of 60 gives 30 * 53 / 60 = 26.
		int barWidth = Sprite.player.energy * 53
				/ Sprite.baseEnergy[0][difficulty];
		// The portrait action depends on the player kind; a kind not listed keeps whatever action
		// healthBar last had.
		switch (Sprite.player.kind) {
		case 0:
			healthBar.setAction(0, false);
			break;

		case 1:
			healthBar.setAction(1, false);
			break;

		case 6:
			healthBar.setAction(3, false);
			break;

		case 15:
			healthBar.setAction(2, false);
			break;

		case 5:
			healthBar.setAction(5, false);
			break;
		}
		healthBar.draw(-11, -14);
		g.setClip(21, 3, 53, 5);
		g.setColor(220, 2, 4);
		g.fillRect(21, 3, 53, 5);
		g.setColor(255, 254, 0);
		g.fillRect(21, 3, barWidth, 5);
		// Score and lives use the bitmap digit font and show only their last two digits.
		if (score != 0) {
			formatDigits(score);
			drawTextLines(digits[4] + digits[5], 62, 16, g, 0, 255, 255,
					255, true, false, 0, 204);
		}
		if (lives >= 0) {
			formatDigits(lives);
			drawTextLines(digits[4] + digits[5], 32, 16, g, 0, 255, 255,
					255, true, false, 0, 204);
		}
		// rapidHits is shown only while hitFlash is positive, and each HUD draw uses up one.
		if (Sprite.rapidHits > 1 && hitFlash > 0) {
			formatDigits(Sprite.rapidHits);
			if (Sprite.rapidHits > 9)
				drawTextLines(digits[4] + digits[5], 125 + 3, 16, g, 0, 255,
						255, 255, true, false, 0, 204);
			else
				drawTextLines(digits[5], 132 + 3, 16, g, 0, 255, 255, 255,
						true, false, 0, 204);
			hitFlash--;
		}
		// A second bar, drawn only when the player kind is not 0, is spawnTimer * 2 px long, so a
		// spawnTimer of 16 fills all 32 px.
		if (Sprite.player.kind != 0) {
			g.setClip(21, 10, 32, 3);
			g.setColor(52, 2, 140);
			g.fillRect(21, 10, 32, 3);
			g.setColor(220, 14, 100);
			g.drawLine(21, 10, 21 + Sprite.spawnTimer * 32 / 16, 10);
			g.drawLine(21, 12, 21 + Sprite.spawnTimer * 32 / 16, 12);
			g.setColor(255, 118, 255);
			g.drawLine(21, 11, 21 + Sprite.spawnTimer * 32 / 16, 11);
		}
		if (targetSprite == null)
			return;
		// Target bar width uses the same 53 px scale; a positive energy that rounds to 0, such as
		// 1 of 60, is shown as 1 px.
		int targetWidth = targetSprite.energy * 53
				/ targetSprite.initialEnergy();
		if (targetWidth == 0 && targetSprite.energy > 0)
			targetWidth = 1;
		if (targetWidth >= 0) {
			// Only the listed target kinds get a bar; any other kind clears targetSprite.
			switch (targetSprite.kind) {
			case 1:
				healthBar.setAction(1, false);
				break;

			case 15:
				healthBar.setAction(2, false);
				break;

			case 6:
				healthBar.setAction(3, false);
				break;

			case 14:
				healthBar.setAction(4, false);
				break;

			case 5:
				healthBar.setAction(5, false);
				break;

			default:
				targetSprite = null;
				return;
			}
			healthBar.draw(-165, -14);
			g.setClip(102, 3, 53, 5);
			g.setColor(220, 2, 4);
			g.fillRect(102, 3, 53, 5);
			g.setColor(255, 254, 0);
			// The target bar is anchored at x 155 and grows to the left.
			g.fillRect(155 - targetWidth, 3, targetWidth, 4);
			// An empty bar sets the target's energy to -3, and a negative width sets it to 0. A
			// live bar sets redraw false, so paint stops redrawing the HUD until something sets
			// redraw again.
			if (targetWidth == 0) {
				redraw = true;
				targetSprite.energy = -3;
			} else {
				redraw = false;
			}
		} else {
			redraw = true;
			targetSprite.energy = 0;
		}
	}

	static boolean jumpPressed() {
		// True only on a new press of bit 0x800 (key code 22); it consumes all key state.
		if ((keysPressed & 0x800) != 0) {
			clearKeys();
			return true;
		} else {
			return false;
		}
	}

	static boolean upPressed() {
		// Tests bits 1 (left) and 4 (up).
		if ((keysPressed & 1) != 0 || (keysPressed & 4) != 0) {
			clearKeys();
			return true;
		} else {
			return false;
		}
	}

	static boolean downPressed() {
		// Tests bits 2 (right) and 8 (down).
		if ((keysPressed & 2) != 0 || (keysPressed & 8) != 0) {
			clearKeys();
			return true;
		} else {
			return false;
		}
	}

	void drawSprite(Graphics g) {
		if (stageSprite == null) {
			return;
		} else {
			stageSprite.tick();
			stageSprite.drawOverlay();
			return;
		}
	}

	boolean drawWrappedText(Graphics g, String text, int red, int green,
			int blue, int scroll, int clipTop, int clipBottom) {
		// Text starts at the bottom of the screen and rises by scroll; for example timer 50 gives
		// scroll 100, so the first line is at y 104. Lines are centred, and the result is true
		// once all of them have passed clipTop.
		return drawTextLines(text, 5, 204 - scroll, g, 2, red, green, blue,
				false, false, clipTop, clipBottom);
	}

	void drawCenterText(Graphics g, String text, int red, int green, int blue,
			int offset, int clipTop, int clipBottom, boolean fromLeft) {
		// The left block slides in from x 0 by 16 px per offset step in grey with a grey shadow;
		// the right block is right-aligned at 196 minus the same amount, at y 140.
		if (fromLeft) {
			int x = 0;
			int y = 20;

			textR = 154;
			textG = 154;
			textB = 154;
			drawTextLines(text, x + (offset << 4), y, g, 0, 230, 230, 230,
					false, true, clipTop, clipBottom);
		} else {
			drawTextLines(text, 196 - (offset << 4), 140, g, 1, 255, 255, 255,
					false, false, clipTop, clipBottom);
		}
		textR = 1;
		textG = 41;
		textB = 190;
	}

	static boolean drawTextLines(String text, int x, int y, Graphics g,
			int align, int red, int green, int blue, boolean bitmapDigits,
			boolean outlined, int clipTop, int clipBottom) {
		// Only reorders the arguments for drawTextBlock.
		return drawTextBlock(text, x, y, g, align, red, green, blue, clipTop,
				clipBottom, bitmapDigits, outlined);
	}

	// Splits the text at '&' into lines and draws them; returns true once the
	// last line has scrolled above clipTop
	static boolean drawTextBlock(String text, int x, int y, Graphics g,
			int align, int red, int green, int blue, int clipTop,
			int clipBottom, boolean bitmapDigits, boolean outlined) {
		int start = 0;
		int pos = 0;
		int cx = x;
		int cy = y;
		// Splitting happens only when the text differs from the previous call. "A&B&" and "A&B"
		// both give two lines, "&&X" gives two empty lines and then "X", and an empty string gives
		// one empty line.
		if (!lastText.equals(text)) {
			lastText = text;
			lineCount = 0;
			do {
				if (pos >= text.length() || text.charAt(pos) == '&') {
					lines[lineCount++] = text.substring(start, pos);
					pos++;
					start = pos;
					if (pos >= text.length())
						break;
				} else {
					pos++;
				}
			} while (true);
		}

		for (int line = 0; line < lineCount; line++) {
			// In the bitmap branch every character goes through drawDigit with a 6 px pitch; align
			// 2 centres on the 176 px width and align 1 ends the run at x. This branch ignores the
			// colour and clip arguments.
			if (bitmapDigits) {
				char chars[] = lines[line].toCharArray();
				if (align == 2)
					cx = (176 - charWidth * chars.length) / 2;
				else if (align == 1)
					cx = x - chars.length * charWidth;
				for (int n = 0; n < chars.length; n++) {
					drawDigit(chars[n], cx, cy, g);
					cx += charWidth;
				}

			} else {
				try {
					g.setClip(0, clipTop, 176, clipBottom - clipTop);
					g.setColor(red, green, blue);
					// Align 2 always centres on x 88, whatever x is.
					if (align == 2) {
						// Outlined lines draw through the static graphics field, so they appear
						// only while paint is running.
						if (outlined)
							drawShadowText(graphics, red, green, blue, lines[line],
									textR, textG, textB, 88, cy, Graphics.HCENTER | Graphics.TOP, font);
						else
							g.drawString(lines[line], 88, cy, Graphics.HCENTER | Graphics.TOP);
					} else if (align == 1) {
						if (outlined)
							drawShadowText(graphics, red, green, blue, lines[line],
									textR, textG, textB, x, cy, Graphics.RIGHT | Graphics.TOP, font);
						else
							g.drawString(lines[line], x, cy, Graphics.RIGHT | Graphics.TOP);
					} else if (outlined)
						drawShadowText(graphics, red, green, blue, lines[line],
								textR, textG, textB, x, cy, Graphics.LEFT | Graphics.TOP, font);
					else
						g.drawString(lines[line], x, cy, Graphics.LEFT | Graphics.TOP);
				} catch (Exception exception) {
					logError("display string", exception);
				}
			}
			cx = x;
			cy += lineHeight;
		}

		// cy has reached y + 20 per line, so the result is true once the last line is above
		// clipTop. For 11 lines scrolling with timer << 1 and clipTop 0, that happens when 204 -
		// 2t + 220 < 0, that is after frame 212.
		return cy < clipTop;
	}

	static void drawDigit(char c, int x, int y, Graphics g) {
		// Digits come from a strip in image slot 9, 5 by 7 px each, starting 67 px in; for example
		// '3' draws the cell at x offset 82.
		int offset = (c - '0') * 5 + 67;
		g.setClip(x, y, 5, 7);
		g.drawImage(images[9], -offset + x, y, Graphics.LEFT | Graphics.TOP);
	}

	public static void drawShadowText(Graphics g, int red, int green,
			int blue, String s, int shadowRed, int shadowGreen,
			int shadowBlue, int x, int y, int anchor, Font font) {
		// The clip is reset to the full screen, so a clip set by the caller does not cut this
		// text. The shadow is drawn 1 px left, right, up and down before the main colour.
		g.setClip(0, 0, 176, 204);
		g.setFont(font);
		g.setColor(shadowRed, shadowGreen, shadowBlue);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(red, green, blue);
		g.drawString(s, x, y, anchor);
	}

	public static void createPool() {
		pool = new Sprite[30];
		for (int i = 0; i < 30; i++) {
			pool[i] = new Sprite();
			pool[i].reset();
		}
		// sortedSprites stays empty until updateObjects copies the pool references into it.
		sortedSprites = new Sprite[30];
	}

	public static Sprite spawn(int type) {
		// Returns null when all 30 pool sprites are in use.
		int slot = findFreeSlot();
		if (slot >= 0) {
			Sprite sprite = pool[slot];
			sprite.enterStage(type);
			sprite.setupStage();
			return sprite;
		}
		return null;
	}

	public static int findFreeSlot() {
		for (int i = 0; i < 30; i++) {
			Sprite sprite = pool[i];
			// The slot is claimed here by clearing dead, before the caller sets the sprite up.
			if (sprite.dead) {
				sprite.dead = false;
				return i;
			}
		}
		return -1;
	}

	public static void drawSprites() {
		if (!Sprite.busy) {
			// While Sprite.busy is set, the previous frame's order is kept.
			sortSprites(0, sortedSprites.length - 1);
		}
		for (int i = 0; i < 30; i++) {
			Sprite sprite = sortedSprites[i];
			if (!sprite.dead) {
				// Sprites are drawn in ascending floorY order, so a sprite with a larger floorY is
				// drawn over one with a smaller floorY.
				sprite.draw(cameraX, 0);
			}
		}
	}

	// Quicksort of sortedSprites by depth
	public static void sortSprites(int left, int right) {
		if (right <= left) {
			return;
		}
		// Quicksort on floorY with the rightmost entry as pivot; the scan from the left stops at
		// the pivot itself, and the scan from the right stops at left.
		int i = left - 1;
		int j = right;
		int pivot = sortedSprites[right].floorY;
		while (true) {
			if (sortedSprites[++i].floorY >= pivot) {
				while (pivot < sortedSprites[--j].floorY && j != left) {
				}
				if (i >= j) {
					Sprite swap = sortedSprites[i];
					sortedSprites[i] = sortedSprites[right];
					sortedSprites[right] = swap;
					sortSprites(left, i - 1);
					sortSprites(i + 1, right);
					return;
				}
				Sprite swap = sortedSprites[i];
				sortedSprites[i] = sortedSprites[j];
				sortedSprites[j] = swap;
			}
		}
	}

	static boolean isInView(int viewX, int y, int index, byte flags) {
		// flags is the byte at offset 4 of the object record. Bit 8 must be set; bit 4 makes the
		// object count as in view anywhere. Otherwise its x span [0]..[2] must overlap the 176 px
		// view: with the camera at 300, a left edge of 480 fails because 476 < 480, while 470
		// passes.
		if ((flags & 8) == 0) {
			return false;
		}
		if ((flags & 4) != 0) {
			return true;
		}
		if (viewX > objectBoxes[index][2]) {
			return false;
		}
		if (viewX + 176 < objectBoxes[index][0]) {
			return false;
		}
		return true;
	}

	static int loadStrings(DataInputStream stream) {
		try {
			// Skips a table of count 4-byte entries, then reads count strings. The returned size
			// adds 2 bytes plus the character count for each string, which matches the bytes read
			// only when every character takes one byte in the stream's encoding.
			int count = stream.readUnsignedShort();
			stream.skipBytes(count * 4);
			int size = 2 + count * 4;
			if (animNames == null) {
				animNames = new String[count];
			}
			for (int i = 0; i < count; i++) {
				animNames[i] = stream.readUTF();
				size += 2 + animNames[i].length();
			}
			return size;
		} catch (Exception e) {
			logError("load String: ", e);
			// Returning 0 on error makes loadLevelData's size check fail and log the error.
			return 0;
		}
	}

	static int loadAnimations(DataInputStream stream) {
		try {
			int count = stream.readUnsignedShort();
			int size = 2;
			// Each entry has a 2-byte field that is read and skipped, followed by data whose byte
			// length Sprite.loadAnimation returns.
			Sprite.allocate(count);
			for (int i = 0; i < count; i++) {
				stream.readUnsignedShort();
				size += 2;
				size += Sprite.loadAnimation(stream, i);
			}
			return size;
		} catch (Exception e) {
			logError("load Animation", e);
			return 0;
		}
	}

	// Big-endian unsigned 16-bit value
	static final int readUInt16(byte[] data, int offset) {
		// Example: bytes 0x01 and 0xF4 give 256 + (-12) + 256 = 500; each negative byte has 256
		// added back.
		int hi = data[offset++];
		if (hi < 0) {
			hi += 256;
		}
		int value = (hi << 8) + data[offset];
		if (data[offset] < 0) {
			value += 256;
		}
		return value;
	}

	// Big-endian unsigned value of the given byte count
	static int readIntBE(byte[] data, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			// Each byte is taken unsigned by adding 256 when it is negative; for example 00 00 01
			// F4 with count 4 gives 500.
			value = (value << 8) + data[i + offset];
			if (data[i + offset] < 0) {
				value += 256;
			}
		}
		return value;
	}

	// Little-endian 32-bit value
	static int readInt32(byte[] data, int offset) {
		int value = 0;
		// Bytes 10 00 00 00 give 16, because the loop starts from the last byte.
		for (int i = 3; i >= 0; i--) {
			value = (value << 8) + data[i + offset];
			if (data[i + offset] < 0) {
				value += 256;
			}
		}
		return value;
	}

	static void playSound(int id) {
		if (soundOn) {
			sound.requestSound(id);
		}
	}

	static void pauseSound() {
		sound.stopPlayer();
	}

	static void loadLevelData() {
		loadPalettes();
		try {
			String s = "/o.bin";
			DataInputStream stream = new DataInputStream(s.getClass()
					.getResourceAsStream(s));
			// o.bin starts with a 2-byte count and count big-endian 4-byte section end positions,
			// counted from the end of this header. Strings end at entry 0, the scene section at
			// entry 1, and the animations at entry 2.
			int count = stream.readUnsignedShort();
			byte[] index = new byte[count * 4];
			stream.readFully(index, 0, count * 4);
			int headerSize = 2 + count * 4;
			int pos = headerSize;
			// When animNames is already loaded, the string section is skipped instead of read
			// again.
			if (animNames == null) {
				pos += loadStrings(stream);
			} else {
				pos += stream.skipBytes(readIntBE(index, 0, 4));
			}
			// Each section's byte count must land exactly on its recorded end, otherwise an
			// exception is thrown and the loading is logged as failed.
			if (pos != readIntBE(index, 0, 4) + headerSize) {
				throw new Exception("error string size");
			}
			System.gc();
			stream.skipBytes(readIntBE(index, 4, 4) + headerSize - pos);
			int animStart = readIntBE(index, 4, 4) + headerSize;
			System.gc();
			if (animStart + loadAnimations(stream) != readIntBE(index, 8, 4) + headerSize) {
				throw new Exception("error animation size");
			}
			stream.close();
			System.gc();
		} catch (Exception e) {
			logError("load level data error: ", e);
		}
	}

	void loadCurrentLevel() {
		System.gc();
		try {
			loadScene();
			System.gc();
			// A background is loaded only on even levels: level 0 uses backgroundPaths[0], level 2
			// uses [1] and level 4 uses [2], and each odd level keeps the previous one.
			if (level % 2 == 0) {
				background = null;
				System.gc();
				background = Image.createImage(backgroundPaths[level / 2]);
				System.gc();
			}
			switch (level) {
			case 0:
				unloadImage(6);
				Sprite.slotTypes[20] = -2;
				unloadImage(4);
				Sprite.slotTypes[22] = -2;
				loadObjectImage(12, 1);
				// loadObjectImage returns no slot, so the slot number is written directly: image
				// 12 is in slot 12 - 2 = 10.
				Sprite.slotTypes[6] = 10;
				Sprite.slotTypes[1] = ensureImage(14);
				Sprite.slotTypes[23] = ensureImage(3);
				loadObjectImage(14, 1);
				break;
			case 1:
				loadObjectImage(14, 0);
				loadObjectImage(12, 0);
				break;
			case 2:
				loadObjectImage(12, 1);
				Sprite.slotTypes[5] = ensureImage(13);
				break;
			case 3:
				unloadImage(13);
				Sprite.slotTypes[5] = -2;
				loadObjectImage(14, 2);
				loadObjectImage(12, 0);
				loadObjectImage(13, 2);
				// Image 13, recoloured just above, is in slot 11.
				Sprite.slotTypes[5] = 11;
				break;
			case 4:
				unloadImage(3);
				Sprite.slotTypes[23] = -2;
				break;
			case 5:
				unloadImage(14);
				Sprite.slotTypes[1] = -2;
				unloadImage(9);
				Sprite.slotTypes[15] = -2;
				Sprite.slotTypes[5] = ensureImage(13);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logError("load current level", e);
		}
	}

	void loadScene() {
		String s = "/o.bin";
		DataInputStream stream = new DataInputStream(s.getClass()
				.getResourceAsStream(s));
		try {
			int count = stream.readUnsignedShort();
			byte[] index = new byte[count * 4];
			stream.readFully(index, 0, count * 4);
			stream.skip(readIntBE(index, 0, 4));
			System.gc();
			// The scene table holds one big-endian 4-byte end offset per level. Level n spans from
			// the end of level n - 1 (0 for level 0) to its own end; with ends 400 and 950, level
			// 1 skips 400 bytes and reads 550.
			int sceneCount = stream.readUnsignedShort();
			byte[] sceneTable = new byte[sceneCount * 4];
			stream.readFully(sceneTable, 0, sceneCount * 4);
			int start;
			if (level != 0) {
				start = readIntBE(sceneTable, (level - 1) * 4, 4);
			} else {
				start = 0;
			}
			stream.skipBytes(start);
			readScene(stream, readIntBE(sceneTable, level * 4, 4) - start);
			System.gc();
			stream.close();
		} catch (Exception e) {
			logError("load Scene: ", e);
		}
	}

	public static int readScene(DataInputStream stream, int size) throws Exception {
		levelData = null;
		levelDataCopy = null;
		objectOffsets = null;
		System.gc();
		levelData = new byte[size];
		levelDataCopy = new byte[size];
		stream.readFully(levelData, 0, size);
		objectCount = readUInt16(levelData, 0);
		objectOffsets = new int[objectCount];
		objectBoxes = new int[objectCount][];
		// Keeps an untouched copy in levelDataCopy, so copyLevelData(false) can later undo what
		// releaseObject wrote into levelData.
		copyLevelData(true);
		int pos = 2;
		// Each record starts with a 2-byte body length, so the next record begins at pos + 2 +
		// length; the box values are read from bytes 10 to 17 of the record.
		for (int i = 0; i < objectCount; i++) {
			objectOffsets[i] = pos;
			objectBoxes[i] = new int[4];
			objectBoxes[i][0] = readUInt16(levelData, pos + 10);
			objectBoxes[i][1] = readUInt16(levelData, pos + 12);
			objectBoxes[i][2] = readUInt16(levelData, pos + 14);
			objectBoxes[i][3] = readUInt16(levelData, pos + 16);
			pos += 2 + readUInt16(levelData, pos);
		}
		resetObjects();
		System.gc();
		return pos;
	}

	// true saves a copy of the level data, false restores it
	static void copyLevelData(boolean save) {
		if (save) {
			System.arraycopy(levelData, 0, levelDataCopy, 0, levelData.length);
		} else {
			System.arraycopy(levelDataCopy, 0, levelData, 0, levelData.length);
		}
	}

	public static Sprite spawnById(int index) {
		int slot = findFreeSlot();
		if (slot >= 0) {
			Sprite sprite = pool[slot];
			sprite.id = index;
			objectSlots[index] = slot;
			// The sprite is bound to object index and its state is read from that object's record
			// in levelData.
			sprite.load(levelData, objectOffsets[index]);
			sprite.setupStage();
			return sprite;
		}
		return null;
	}

	static void resetObjects() {
		// Every pool sprite is reset and every object unbound; objectSlots is reallocated to the
		// current object count.
		for (int i = 0; i < 30; i++) {
			pool[i].reset();
		}
		objectCount = readUInt16(levelData, 0);
		objectSlots = new int[objectCount];
		for (int i = 0; i < objectCount; i++) {
			objectSlots[i] = -1;
		}
	}

	public static void releaseObject(Sprite sprite) {
		int index = sprite.id;
		// The object becomes unbound and its sprite state is written back into its record, so it
		// spawns again from that state when it next comes into view.
		objectSlots[index] = -1;
		sprite.save(levelData, objectOffsets[sprite.id]);
	}

	public static void updateObjects() {
		// Each unbound object whose box is in view at the current camera position is spawned into
		// a free pool sprite.
		for (int i = 0; i < objectCount; i++)
			if (objectSlots[i] == -1
					&& isInView(cameraX, 0, i, levelData[objectOffsets[i] + 4]))
				spawnById(i);

		for (int j = 0; j < 30; j++) {
			Sprite sprite = pool[j];
			if (!sprite.dead)
				sprite.tick();
			sortedSprites[j] = pool[j];
		}

		// The camera holds still while paused, during the level-clear countdown and on the
		// continue screen.
		if (!paused && clearTimer < 0 && lives >= 0)
			updateCamera();
	}

	static boolean checkDefeated(int i) {
		// Tests bit 2 of the object's flag byte at record offset 4.
		return (levelData[objectOffsets[i] + 4] & 2) != 0;
	}

	static void resetCamera() {
		stageWidth = stageWidths[level];
		maxScroll = stageWidth - 176;
		minScroll = 0;
		cameraX = 0;
	}

	static void updateCamera() {
		if (!ridingScene) {
			int i = cameraX + 6;
			int j = cameraX - 6;
			int k;
			if (focusSprite == null)
				k = 0;
			else if (focusSprite.flags[0])
				k = (focusSprite.posX >> 8) - 117;
			else
				k = (focusSprite.posX >> 8) - 58;
			// The camera moves at most 6 px per frame: at 100 with a target of 142 it goes to 106.
			if (k > i)
				k = i;
			else if (k < j)
				k = j;
			// minScroll only rises to cameraX - 58, so the camera can never go back more than 58
			// px left of the furthest position it has reached.
			int lo = cameraX - 58;
			if (minScroll < lo)
				minScroll = lo;
			if (k < minScroll)
				k = minScroll;
			else if (k > maxScroll)
				k = maxScroll;
			cameraX = k;
		} else {
			// Auto-scroll speeds up by 1 px per frame every 20 ticks, so after 40 ticks it moves 8
			// px; past x 2722 it stops, sets spawnTimer to -1 and despawns the player.
			cameraX += 6 + cutsceneTick / 20;
			cutsceneTick++;
			if (cameraX > 2722) {
				Sprite.spawnTimer = -1;
				Sprite.player.despawn();
				ridingScene = false;
			}
		}
	}

	static boolean isOnScreen(Sprite sprite) {
		// cameraX is shifted into the same 8-bit fixed point as sprite positions before the test.
		return sprite.touchesRect(cameraX << 8, 0, cameraBox, 0);
	}

	public void drawBackground(Graphics g) {
		if (!drawBackground) {
			g.setClip(0, 0, 176, 176);
			g.setColor(0);
			g.fillRect(0, 0, 176, 176);
			return;
		}
		// The background is tiled every 176 px in two draws. With the camera at 400, x1 is 48: the
		// first copy at -48 fills 0 to 127, and the second copy at 128 fills the last 48 px.
		int x1 = cameraX % 176;
		g.setClip(0, 0, 176 - x1, 176);
		g.drawImage(background, -x1, 0, Graphics.LEFT | Graphics.TOP);
		g.setClip(176 - x1, 0, x1, 176);
		g.drawImage(background, 176 - x1, 0, Graphics.LEFT | Graphics.TOP);
	}

	protected void hideNotify() {
		// When the canvas is hidden during unpaused play, bit 0x800 is set as if key code 22 were
		// held, and the next frame's setKeys reports it as a new press.
		if (GameCanvas.scene == 2 && !paused)
			keyState |= 0x800;
	}

	protected void showNotify() {
	}

}
