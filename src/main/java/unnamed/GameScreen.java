/*
 * Runs the whole game on one canvas. A loop thread started by the constructor calls updateState
 * for input and tickState for timed logic, then repaints. All three steps dispatch on
 * currentState, but only after checking overlays such as pause, loading, popups, dialog, the
 * tutorial banner, fades and scrolling text, which take priority. Screens change only through
 * setState, which runs the leaving state's exit hook and the new state's enter hook and starts a
 * loading phase; finishLoading then makes pendingState current. Nearly all game data lives in
 * static fields shared by these methods: scene records, animations, the actor pool, map layers,
 * the camera, music players and the inventory. Assets come from packed resource archives opened
 * with openArchiveEntry, and progress is kept in one RecordStore record.
 */
package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can hand the instance to its own loop thread; key state
 * is read through static KeyCanvas helpers such as pollKeys and isKeyPressed.
 */
public final class GameScreen extends KeyCanvas implements Runnable {
	public Main main;
	public boolean paused;
	public boolean exitRequested;
	public boolean continueRequested;
	public boolean newGameRequested;
	public boolean creditsReturn;
	public boolean gameOverPending;
	public static boolean saveOnEnter;
	public static boolean skipIntro = false;
	public static Font defaultFont;
	public static Font font;
	/**
	 * Width of one CJK glyph in the shared font; the menu, name-box and game-over layouts multiply
	 * it by a glyph count because their text is CJK.
	 */
	public static final int cjkCharWidth;
	public static final int latinCharWidth;
	public static final int lineHeight;
	public static final int defaultCharWidth;
	/**
	 * State the loop is running now; it changes only in finishLoading, once a requested switch has
	 * finished loading.
	 */
	private int currentState;
	/**
	 * State that was current at the last setState call; setState passes it to the exit hook and
	 * reopenState returns to it.
	 */
	private int previousState;
	/**
	 * State requested by the last setState and waiting for finishLoading; runStateEnter dispatches
	 * on it.
	 */
	private int pendingState;
	/**
	 * Arguments of the last setState; the settings screen reads element 0 as an Integer holding
	 * the state to return to.
	 */
	private Object[] stateArgs;
	/**
	 * Horizontal offset shared by the scrolling banner and the sell list; setState resets it to 0
	 * on every switch.
	 */
	public static int scrollX;
	/**
	 * Flag word from the last setState; finishLoading checks bit 0x10 to restart music after the
	 * switch.
	 */
	public int stateFlags;
	/**
	 * loadReady becomes true only after setState has run both hooks; loading stays true from
	 * startLoading until finishLoading; loadAnimated selects the progress thread and the loading
	 * screen.
	 */
	public boolean loadReady;
	public boolean loading;
	public boolean loadAnimated;
	public int loadProgress = 0;
	public int loadStep = 1;
	/**
	 * Full value of loadProgress; finishLoading needs progress at or above it before it commits a
	 * state.
	 */
	public static int loadProgressMax;
	public static final int[] splashImageIds;
	public int splashTimer;
	public static final int[] menuImageIds;
	public int menuCursor;
	public static boolean shopOpen;
	public static boolean hudEnabled;
	public static Skill[] menuBuffer;
	public static boolean infoBoxVisible;
	public String popupText;
	public boolean popupTimed;
	public boolean popupActive;
	/**
	 * When true the popup takes over input and drawing until FIRE closes it or its timer runs out;
	 * when false it is drawn over the current screen and can only time out.
	 */
	public boolean popupShowKeys;
	public int popupTimer;
	public int popupX;
	public int popupY;
	public static String[] menuItems;
	public static final int menuItemCount;
	public static final int iconSlotWidth;
	public static final int menuHeight;
	public static int menuSelection;
	public static boolean menuOpen;
	public static final String[] tabNames;
	public static ItemList bagItems;
	public static ItemList shopItems;
	public static SlotList equipSlots;
	public static int spareInt;
	public static Item[] itemList;
	public static Skill[] skillSlots;
	public static SlotList skillList;
	/**
	 * Story progress values, 200 in all; resetStoryFlags sets entries 0 and 1 to 1 and the rest to
	 * 0, and the save record stores the whole array.
	 */
	public static short[] storyFlags;
	/**
	 * One player per entry of /sd.bin, created on first use by loadMusicPlayer and closed when a
	 * different track starts.
	 */
	public static Player[] musicPlayers;
	public static boolean musicOn;
	public static int currentMusic;
	public static int currentMusicLoops;
	/**
	 * Time of the last player creation or stop; playMusic waits 100 ms when a start follows within
	 * that time.
	 */
	public static long lastMusicChange;
	/**
	 * Set by hideNotify and cleared by showNotify; while it is set, playMusic only records the
	 * track and the loading thread skips its progress steps.
	 */
	public static boolean appHidden;
	/**
	 * Raw bytes of the current scene entry from /c.bin; loadSceneHeader and loadSceneAnims parse
	 * it by byte offset.
	 */
	public static byte[] sceneData;
	public static int sceneAuxCount;
	public static byte[] sceneAuxData;
	/**
	 * Number of actor records in the scene; pool slots below this count hold scene actors, which
	 * deactivateActor clears in place instead of removing.
	 */
	public static int sceneActorCount;
	public static int sceneAnimCount;
	public static short[] sceneAnimIds;
	public static int[] sceneActorValues;
	public static int[] sceneActorOffsets;
	public static short[] sceneActorPoints;
	public static int bankCount;
	public static short[] bankIds;
	public static short[] bankSizes;
	public static short[][] bankShorts;
	public static byte[][][] bankBytes;
	/**
	 * Offset in sceneData just past the last actor record, where loadSceneAnims starts reading.
	 */
	public static int sceneEnd;
	/**
	 * When set, updateWorld makes the camera follow this actor instead of playerActor.
	 */
	public static Actor focusActor;
	public static boolean dialogPending;
	public static Image[] animImages;
	public static Animation[] animations;
	public static int animCount;
	public static int[] animFlags;
	/**
	 * Pool of maxActors actors: indices below actorCount are live; createActor takes new actors
	 * downward from nextFreeSlot at the end of the pool and counts them in pendingActorCount until
	 * updateWorld moves them in.
	 */
	public static Actor[] actors;
	/**
	 * Live actors that pass addVisibleActor's checks, depth-sorted on each world update and drawn
	 * in that order; visibleCount is the used length.
	 */
	public static Actor[] visibleActors;
	public static int visibleCount;
	public static int actorCount;
	public static int maxActors;
	public static int nextFreeSlot;
	public static int pendingActorCount;
	public static boolean dialogActive;
	public static String dialogSpeaker;
	public static String[] dialogLines;
	public static int dialogPage;
	public static int dialogLineCount;
	/**
	 * False while a dialog is waiting for FIRE; tickState holds the world update until it is true
	 * again.
	 */
	public static boolean dialogIdle;
	public static final int dialogBoxHeight;
	public static final int dialogBoxTop;
	public static final int dialogFaceTop;
	public static int nameBoxWidth;
	public static final int nameBoxHeight;
	public static final int nameBoxTop;
	public static final byte[] speakerImageIds;
	/**
	 * Portrait actor built by showDialog from animation 51; speakerLeft chooses whether it and the
	 * name box sit on the left or on the right.
	 */
	public static Actor speakerActor;
	public static boolean speakerLeft;
	public static boolean fading;
	public static boolean fadeComplete;
	/**
	 * Fade direction: -1 means no overlay, odd modes count fadeStep up from 0 to 10 toward full
	 * black, and other modes count it down from 10 to 0; fadeComplete holds the world update while
	 * a fade runs.
	 */
	public static int fadeMode;
	public static int fadeStep;
	public static Camera camera;
	public static Actor playerActor;
	public static boolean cameraDirty;
	/**
	 * Three-level table of booleans that is written to and read from the save record; a new game
	 * resets it to null.
	 */
	public static boolean[][][] visitedTiles;
	public static ItemList inventory;
	/**
	 * Index of the current scene entry in /c.bin and in the plane files; loadPlane also sets it,
	 * and it is the first value in the save record.
	 */
	public static int sceneId;
	public static int homeSceneId;
	public static int spawnRow;
	/**
	 * Values read from the save record or captured before the tutorial's scene change; -1 in the
	 * level and position fields means nothing has been stored.
	 */
	public static int returnTileX;
	public static int returnTileY;
	public static int returnLevel;
	public static int returnExp;
	public static int returnHp;
	public static int returnMp;
	public static int returnHpMax;
	public static int returnMpMax;
	public static short returnAttack;
	public static short returnDefense;
	public static short returnSpeed;
	public static short returnLuck;
	public static int returnGold;
	public static int returnPosX;
	public static int returnPosY;
	public static int previousSceneId;
	/**
	 * Shift amounts for tile coordinates, which setupLayers fixes at 4, so each shift multiplies
	 * or divides by 16 whatever the layer's tile size.
	 */
	public static int tileShiftX;
	public static int tileShiftY;
	/**
	 * Selects the wrap-around buffer path in drawMap; it starts false, so drawMap draws layer 0
	 * straight to the screen.
	 */
	public static boolean useOffscreen;
	public static short[][][] mapLayers;
	public static Image[] tileImages;
	public static byte[] tileCountX;
	public static boolean mapDirty;
	public static int layerCount;
	public static short[] layerRows;
	public static short[] layerCols;
	public static byte[] layerTileW;
	public static byte[] layerTileH;
	public static byte[] layerFlags;
	/**
	 * Wrap-around tile buffer at least one tile larger than the screen in each direction; it is
	 * only created when useOffscreen is set.
	 */
	public static Image mapBuffer;
	public static Graphics mapBufferGraphics;
	public static Painter mapRenderer;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int layer0Rows;
	public static int layer0Cols;
	public static int tileW;
	public static int tileH;
	public static int layer0PixelW;
	public static int layer0PixelH;
	/**
	 * Size of mapBuffer in tiles; drawMapLayer places tile columns and rows modulo these counts.
	 */
	public static int bufferRowTiles;
	public static int bufferColTiles;
	/**
	 * Range of tile columns and rows already in mapBuffer, so that drawMap redraws only newly
	 * exposed tiles.
	 */
	public static int drawnColStart;
	public static int drawnColEnd;
	public static int drawnRowStart;
	public static int drawnRowEnd;
	public static int layer2Rows;
	public static int layer2Cols;
	public static int layer2TileW;
	public static int layer2TileH;
	public static int layer2PixelW;
	public static int layer2PixelH;
	public static int choiceTimer;
	public static boolean saveMenuClosed;
	/**
	 * Save popup status: 1 asks whether to save, 0 means saving and 2 reports success; drawWorld
	 * and drawSaveMenu pick the text from it.
	 */
	public static int saveStatus;
	public static int saveCursor;
	public static int saveSubMenu; // 0=main list, 1=detail panel for option 1
	public static String[] saveMenuItems;
	/**
	 * Cache of UI images indexed like UiImages.files; loadImage fills a slot on first use, and
	 * releaseImage or releaseImages empties it.
	 */
	public static final Image[] uiImages;
	public static boolean wasHidden;
	/**
	 * Header of the archive opened last, six bytes per entry; closeStream sets it to null, so
	 * archiveSize has to be called between openArchiveEntry and closeStream.
	 */
	public static byte[] archiveOffsets;
	public static int archiveCount;
	/**
	 * Next write position in cheatInput and, once a cheat is active, the frame counter for
	 * drawCheatHint.
	 */
	public static byte cheatIndex;
	public static byte cheatLevel;
	public static final int[] cheatCode;
	public static int[] cheatInput;
	public static int skipBlink;
	/**
	 * While true the scrolling message is drawn, and updateState sends input to
	 * updateTutorialInput instead of the current state.
	 */
	public static boolean bannerActive;
	/**
	 * Cleared by showBanner and set again when a tutorial step completes; the world update and the
	 * shop counter run only while it is true.
	 */
	public static boolean interactionEnabled;
	public static String messageText;
	/**
	 * Ticks counted in the shop state; updateTutorialInput accepts a matched tutorial input only
	 * while it is 0.
	 */
	public static int menuHoldCount;
	public static final int PANEL_HEIGHT;
	public static final int BANNER_TOP;
	/**
	 * Wrapped lines of the scrolling text and its height in pixels; creditsY is the screen y of
	 * the first line.
	 */
	public static String[] creditsLines;
	public static int creditsHeight;
	public static int creditsY;
	/**
	 * False while scrolling text is shown; tickState holds the world update until it is true.
	 */
	public static boolean notInCredits;
	public static boolean skipActive;
	public static int creditsFrames;
	public static boolean creditsBlackBg;
	public static Image creditsImage;
	public static boolean creditsHoldAtEnd;
	/**
	 * Set when the scroll reaches its end; paint shows the world-state skip hint only while it is
	 * true.
	 */
	public static boolean skipHintVisible;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The shared font is the platform default font, and every width and height below is
		// measured from it once, at class load.
		defaultFont = Font.getDefaultFont();
		font = defaultFont;
		cjkCharWidth = font.charWidth('中');
		latinCharWidth = font.charWidth('A');
		// When a CJK glyph is as wide as the font is tall, two pixels of leading are added, so
		// width 12 and height 12 give 14; otherwise the font height is used as it is.
		lineHeight = cjkCharWidth == font.getHeight() ? cjkCharWidth + 2 : font.getHeight();
		defaultCharWidth = latinCharWidth;
		loadProgressMax = 250;
		// Splash images are loaded together and shown by drawSplash in this order, 30 ticks each.
		splashImageIds = new int[]{5, 9, 2};
		menuImageIds = new int[]{8, 0, 1};
		hudEnabled = true;
		infoBoxVisible = false;
		menuItems = new String[]{"继续游戏", "声音", "回主菜单", "退出游戏"};
		menuItemCount = menuItems.length;
		iconSlotWidth = cjkCharWidth * 5 + 2;
		menuHeight = lineHeight * menuItemCount + 2;
		tabNames = new String[]{"装备", "技能", "道具", "快捷"};
		bagItems = new ItemList(5);
		equipSlots = new SlotList(8);
		skillList = new SlotList();
		storyFlags = new short[200];
		currentMusic = 0;
		currentMusicLoops = -1;
		maxActors = 140;
		dialogIdle = true;
		// Dialog geometry on the 160-pixel screen: with lineHeight 14 the box is 32 high at y 128,
		// the portrait top is 98, and the name box is 18 high at y 110.
		dialogBoxHeight = lineHeight * 2 + 4;
		dialogBoxTop = 160 - dialogBoxHeight;
		dialogFaceTop = dialogBoxTop - 30;
		nameBoxWidth = cjkCharWidth * 4 + 4;
		nameBoxHeight = lineHeight + 4;
		nameBoxTop = dialogFaceTop + 30 - nameBoxHeight;
		// Maps a speaker id to the portrait animation passed to setAnimation; values 0 to 5 put
		// the portrait on the left, and the -1 entry means that speaker has no portrait.
		speakerImageIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1};
		fadeComplete = true;
		fadeMode = -1;
		inventory = new ItemList();
		new ItemList();
		sceneId = 0;
		homeSceneId = 87;
		returnTileX = -1;
		returnTileY = -1;
		returnLevel = -1;
		returnPosX = -1;
		returnPosY = -1;
		previousSceneId = 0;
		useOffscreen = false;
		saveMenuClosed = true;
		saveMenuItems = new String[]{"返回游戏", "存储"};
		uiImages = new Image[UiImages.files.length];
		// Key sequence compared position by position with the last keys entered on the main menu;
		// cheatInput has the same length.
		cheatCode = new int[]{4, 4, 8, 8, 1, 2, 1, 2, 16384, 32768};
		cheatInput = new int[cheatCode.length];
		int[][] hintPositions = {{10, 35}, {10, 70}, {10, 105}};
		String[] hintTabs = {"道具", "技能"};
		skipBlink = 0;
		interactionEnabled = true;
		menuHoldCount = 0;
		PANEL_HEIGHT = lineHeight + 4;
		// Banner and info panel sit at the bottom: with lineHeight 14, PANEL_HEIGHT is 18 and
		// BANNER_TOP is 142.
		BANNER_TOP = 160 - PANEL_HEIGHT;
		notInCredits = true;
	}

	/**
	 * Returns the canvas held in Main.screen, which lets static helpers reach instance members
	 * such as setState and showMessage.
	 */
	public static GameScreen getInstance() {
		return Main.screen;
	}

	public GameScreen(Main app) {
		super(6, 7);

		this.main = app;
		setFullScreenMode(true);
		resetStoryFlags();
		// The loop thread starts before the first setState, so it may run a few frames in state 0,
		// which no dispatcher handles; setState(1, 4) then enters the splash without an exit hook.
		new Thread(this).start();

		KeyCanvas.setKeyRepeat(false);

		setState(1, 4, null);
	}

	// flags: 1 animated loading, 2 leave old state, 4 enter new state, 8 stop music, 0x10 resume music
	public final void setState(int state, int flags, Object[] data) {
		// A request made while Animation reports a suspension is dropped, and no state or flag is
		// changed.
		if (Animation.isSuspended()) {
			return;
		}
		// Clearing keys stops the press that caused the switch from being read again by the next
		// state.
		KeyCanvas.clearKeys();

		this.stateFlags = flags;
		if ((flags & 8) != 0) {
			stopMusic();
		}
		scrollX = 0;

		this.pendingState = state;
		// previousState is taken from currentState, which itself stays the same until
		// finishLoading.
		this.previousState = this.currentState;
		this.loadAnimated = (flags & 1) != 0;
		this.stateArgs = data;

		// Loading starts before the hooks run, so updateState and tickState stop dispatching to
		// the old state while the enter hook loads its resources.
		startLoading();

		// Example: flags 15 run the exit hook and the enter hook, stop music and animate the
		// loading bar; flags 0 only swap the state, which closeMenu uses to return to the world
		// without reloading it.
		if ((flags & 2) != 0) {
			runStateExit(previousState);
		}
		if ((flags & 4) != 0) {
			runStateEnter();
		}
		// Without the animated loader nothing else advances loadProgress, so it is filled here and
		// finishLoading commits on the next tick.
		if (!this.loadAnimated) {
			this.loadProgress = loadProgressMax;
		}

		// Set last, so finishLoading and the loading thread see a finished request only after both
		// hooks have returned.
		this.loadReady = true;
	}

	/**
	 * Sets up resources for pendingState; states listed with a bare return need none, and any
	 * exception is printed and ignored so the switch still completes.
	 */
	private void runStateEnter() {
		try {
			switch (this.pendingState) {
				case 1:
					initSplash();
					return;
				case 2:
					loadIconImage();
					return;
				case 3:
					loadPromptImage();
					return;
				case 4:
					enterMainMenu();
					return;
				case 5:
					showAbout();
					return;
				case 6:
					showHelp();
					return;
				case 7:
				case 21:
				case 25:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 36:
				case 38:
					return;
				case 10:
					startNewGame();
					return;
				case 20:
					openMenu();
					return;
				case 22:
					openInventoryView();
					return;
				case 24:
					openSellList();
					return;
				case 33:
					resetSaveMenu();
					return;
				case 34:
					playTitleMusic();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases what the leaving state loaded, then asks for garbage collection so the next state
	 * can use the freed memory.
	 */
	private void runStateExit(int state) {
		switch (state) {
			case 1:
				releaseSplashImages();
				break;
			case 2:
				releaseIconImage();
				break;
			case 3:
				releasePromptImage();
				break;
			case 4:
				releaseMainMenuImages();
				break;
			case 5:
				leaveAboutScreen();
				break;
			case 6:
				leaveHelpScreen();
				break;
			case 10:
				clearGameState();
				break;
			case 32:
				closeShop();
				break;
			default:
				break;
		}

		System.gc();
	}

	/**
	 * Sends this frame's input to one handler, in this order: pause, nothing while loading, a
	 * keyed popup, the dialog, the tutorial banner, nothing during a fade, the scrolling text, and
	 * only then the current state.
	 */
	private void updateState() {
		KeyCanvas.pollKeys();

		if (this.paused) {
			updatePausedInput();
			return;
		}
		if (this.loading) {
			return;
		}
		if (this.popupActive && this.popupShowKeys) {
			updatePopupInput();
			return;
		}
		if (dialogActive) {
			updateDialog();
			return;
		}
		if (bannerActive) {
			updateTutorialInput();
			return;
		}
		if (fading) {
			return;
		}
		if (skipActive) {
			updateSkipCredits();
			return;
		}

		switch (this.currentState) {
			case 2:
				updateSoundPrompt();
				break;
			case 3:
				updateSkipIntro();
				break;
			case 4:
				updateMainMenu();
				break;
			case 5:
				updateAbout();
				break;
			case 6:
				updateHelp();
				break;
			case 7:
				updateSettings();
				break;
			case 10:
				updateWorldInput();
				break;
			case 20:
				updatePauseMenu();
				break;
			case 33:
				updateSaveMenu();
				break;
			case 34:
				updateGameOver();
				break;
			case 37:
				updateEndingWait();
				break;
			default:
				break;
		}
	}

	/**
	 * Advances timed logic; pause, loading, fades, keyed popups and scrolling text each take the
	 * whole tick before the current state can have it.
	 */
	private void tickState() {
		if (this.paused) {
			return;
		}

		// finishLoading may switch currentState and tick it at once, so the rest of this method is
		// skipped.
		if (this.loading) {
			finishLoading();
			return;
		}
		if (fading) {
			updateFade();
			return;
		}
		if (this.popupActive && this.popupShowKeys) {
			updatePopupTimer();
			return;
		}
		if (skipActive) {
			scrollCredits();
			return;
		}

		switch (this.currentState) {
			case 1:
				updateSplash();
				break;
			case 5:
				updateCreditsWait();
				break;
			case 6:
				updateHelpWait();
				break;
			case 10:
				// Save popup timing in the world: status 0 shows the saving text for 20 ticks,
				// then status 2 shows success for 20 more, after which the popup closes and the
				// status resets to 1.
				if (saveStatus == 0) {
					choiceTimer++;
					if (choiceTimer >= 20) {
						saveStatus = 2;
						choiceTimer = 0;
					}
				}
				if (saveStatus == 2) {
					choiceTimer++;
					if (choiceTimer >= 20) {
						saveMenuClosed = true;
						choiceTimer = 0;
						saveStatus = 1;
					}
				}
				// Actors and camera move only when the fade is done, the save popup is closed, the
				// dialog is idle, interaction and HUD are enabled and no scrolling text runs;
				// otherwise the method returns before the timed-popup countdown below.
				if (fadeComplete && saveMenuClosed && dialogIdle && interactionEnabled && hudEnabled && notInCredits && !skipActive) {
					updateWorld();
					break;
				}
				return;
			case 32:
				// In the shop, ticks are counted while interaction is enabled; on the tenth tick,
				// unless the tutorial is locked, the banner message is cleared and the count
				// restarts.
				if (interactionEnabled) {
					if (++menuHoldCount >= 10 && !Actor.tutorialLocked) {
						Actor.player.setFlag(8, true);

						bannerActive = false;

						clearMessage();

						menuHoldCount = 0;
					}

					Actor.player.setFlag(8, false);
				}
				break;
			case 33:
				updateSaveTimer();
				break;
			default:
				break;
		}

		if (this.popupActive && !this.popupShowKeys) {
			updatePopupTimer();
		}
	}

	/**
	 * Draws one frame: pause, loading and keyed popups replace the whole picture; otherwise the
	 * state's screen comes first, with the fade, scrolling text, popups, dialog, banner and info
	 * panel layered over it in that order.
	 */
	public final void paint(Painter g, Graphics g2) {
		g2.setFont(font);
		// All drawing assumes a 128 by 160 screen, and the clip is reset to it on every frame.
		g2.setClip(0, 0, 128, 160);

		if (this.paused) {
			drawPaused(g, g2);
			return;
		}
		if (this.loading) {
			if (this.loadAnimated) {
				drawLoading(g2);
			}
			return;
		}
		if (this.popupActive && this.popupShowKeys) {
			drawPopup(g, g2);
			return;
		}

		switch (this.currentState) {
			case 1:
				drawSplash(g2);
				break;
			case 2:
				drawPromptScreen(g, g2);
				break;
			case 3:
				drawSkipPrompt(g, g2);
				break;
			case 4:
				drawMainMenu(g, g2);
				break;
			case 5:
				drawAboutScreen(g, g2);
				break;
			case 6:
				drawHelpScreen(g, g2);
				break;
			case 7:
				drawSettings(g, g2);
				break;
			case 10:
				drawWorld(g, g2);
				break;
			case 20:
				drawMenuItems(g, g2);
				break;
			case 33:
				drawSaveMenu(g, g2);
				break;
			case 34:
				drawGameOver(g, g2);
				break;
			default:
				break;
		}

		drawFadeOverlay(g2);

		// The skip hint blinks only in the world state, and only once the scroll has reached its
		// end.
		if (skipActive) {
			drawCredits(g, g2);
			if (this.currentState == 10) {
				if (++skipBlink > 10) {
					skipBlink = 0;
				}
				if (skipBlink % 10 < 5 && skipHintVisible) {
					g2.setColor(0);
					g2.drawString("跳过", 123, 157, 40);
					g2.setColor(0xffffff);
					g2.drawString("跳过", 123, 158, 40);
				}
			}
		}

		if (this.popupActive && !this.popupShowKeys) {
			drawPopup(g, g2);
		}

		drawDialogBox(g, g2);
		drawBanner(g2);

		if (infoBoxVisible) {
			g2.setColor(0);
			g2.fillRect(0, BANNER_TOP, 127, PANEL_HEIGHT);
			g2.setColor(13027014);
			g2.drawRect(0, BANNER_TOP, 127, PANEL_HEIGHT);
			g2.setColor(0xffffff);
			g2.drawString(Actor.infoText, 66, BANNER_TOP + 2, 17);
		}
	}

	/**
	 * Resets progress for a new switch; with the animated loader it also starts a thread that
	 * fills the bar and repaints until progress equals loadProgressMax.
	 */
	private void startLoading() {
		if (Animation.isSuspended()) {
			return;
		}

		this.loadReady = false;
		this.loading = true;
		this.loadProgress = 0;
		this.loadStep = 1;

		if (this.loadAnimated) {
			new Thread() {
				public final void run() {
					while (loadProgress != loadProgressMax) {
						if (appHidden)
							continue;

						// Before loadReady the bar creeps one unit per pass; after it, loadStep
						// grows by 4 per pass (1, 5, 9 and so on), so the bar speeds up once the
						// hooks are done.
						loadProgress += loadStep;

						if (loadReady) {
							if (loadProgress * loadProgressMax / loadProgressMax == 90) {
								Thread.yield();
							}
							if (loadAnimated) {
								loadStep += 4;
							} else {
								loadProgress = loadProgressMax;
							}
						}

						// Clamping makes progress land exactly on loadProgressMax, the loop's only
						// exit condition.
						if (loadProgress > loadProgressMax) {
							loadProgress = loadProgressMax;
						}

						try {
							if (loadAnimated) {
								repaint();
								serviceRepaints();
								Thread.sleep(1L);
								System.gc();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();

			// Yields so the new thread can start before the caller goes on to run the hooks.
			Thread.yield();
		}
	}

	/**
	 * Commits the pending state once the hooks are done and the bar is full, then ticks the new
	 * state at once so it gets a tick in the same frame.
	 */
	private void finishLoading() {
		if (loadReady && loadProgress >= loadProgressMax) {
			this.loading = false;
			this.currentState = this.pendingState;
			this.loadProgress = loadProgressMax;

			collectGarbage();
			tickState();

			if ((this.stateFlags & 0x10) != 0) {
				playMusic(currentMusic, currentMusicLoops);
			}
		}
	}

	private void drawLoading(Graphics g) {
		fillScreen(g, 0);

		// The bar is 96 pixels at full progress, so progress 125 of 250 draws 48 pixels.
		int p = loadProgress * 96 / loadProgressMax;

		g.setColor(0xffffff);
		g.drawString("加载中", 64, 80, 17);
		g.setColor(4053750);
		g.fillRect(16, 80 + lineHeight, p, 5);
		g.setColor(1985199);
		g.drawRect(15, 80 + lineHeight - 1, 96, 6);
	}

	private void initSplash() {
		loadImages(splashImageIds);
		splashTimer = 0;
	}

	private static void releaseSplashImages() {
		releaseImages(splashImageIds);
	}

	private void updateSplash() {
		splashTimer++;

		// After 90 ticks of at least 30 ms each, the splash leaves with flags 6, which release its
		// images and load the hint image for the sound prompt.
		if (splashTimer > 90) {
			setState(2, 6, null);
		}
	}

	private void drawSplash(Graphics g) {
		fillScreen(g, 16777215);
		fillScreen(g, 16777215);
		if (splashTimer < 30) {
			g.drawImage(loadImage(5), 64, 80, 3);
		} else if (splashTimer < 60) {
			g.drawImage(loadImage(9), 64, 80, 3);
		} else {
			g.drawImage(loadImage(2), 64, 80, 3);
		}
	}

	private static void loadIconImage() {
		loadImage(8);
	}

	private static void releaseIconImage() {
		releaseImage(8);
	}

	private void drawPromptScreen(Painter g, Graphics g2) {
		fillScreen(g2, 0);
		drawCenterHint(g);
		drawLeftAltHint(g);
		drawRightAltHint(g);
	}

	/**
	 * The answer sets musicOn before the main menu's enter hook starts its music, so declining
	 * keeps the menu silent.
	 */
	private void updateSoundPrompt() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
			musicOn = true;
			setState(4, 7, null);
		} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
			musicOn = false;
			setState(4, 7, null);
		}
	}

	private static void loadPromptImage() {
		loadImage(8);
	}

	private static void releasePromptImage() {
		releaseImage(8);
	}

	private void drawSkipPrompt(Painter g, Graphics g2) {
		fillScreen(g2, 0);

		g2.setColor(0xffffff);
		g2.drawString("跳过开场", 64, 80, 17);

		drawLeftHint(g);
	}

	private void updateSkipIntro() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
			setState(4, 7, null);
		}
	}

	private void enterMainMenu() {
		this.menuCursor = 0;

		loadImages(menuImageIds);

		// Loop count -1 makes the player repeat the title track until it is stopped.
		playMusic(0, -1);
	}

	private static void releaseMainMenuImages() {
		releaseImages(menuImageIds);
	}

	private void drawMainMenu(Painter g, Graphics g2) {
		fillScreen(g2, 0);
		g2.setColor(16711680);
		g.drawImage(loadImage(0), 0, 0, 0, 0);
		// menuCursor is passed to drawFrame, so the drawn menu strip follows the selection.
		g.drawFrame(this.menuCursor, loadImage(1), 64, 125, 0, 17, 52, 12);

		drawLeftHint(g);

		drawCheatHint(g, g2);
	}

	private void updateMainMenu() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.UP) && this.menuCursor > 0) {
			this.menuCursor--;
		}
		if (KeyCanvas.isKeyPressed(KeyCanvas.DOWN)) {
			// The cursor runs from 0 to 5, one value for each case of the switch below.
			if (this.menuCursor + 1 < 6) {
				this.menuCursor++;
			}
		} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
			switch (this.menuCursor) {
				case 0:
					storyFlags[0] = 1;
					newGameRequested = true;
					skipIntro = false;
					setState(10, 15, null);
					break;
				case 1:
					// continueRequested is set only when a save record exists, so without one this
					// entry enters the world with the current sceneId and no save loaded.
					if (hasSaveRecord()) {
						continueRequested = true;
					}
					if (sceneId == 6 || sceneId == 7 || sceneId == 4) {
						skipIntro = true;
					}
					setState(10, 15, null);
					break;
				case 2:
					// The settings screen receives the state to return to as its first argument.
					setState(7, 4, new Integer[]{new Integer(4)});
					break;
				case 3:
					setState(6, 4, null);
					break;
				case 4:
					setState(5, 4, null);
					break;
				case 5:
					this.exitRequested = true;
					break;
				default:
					break;
			}
		}

		// Every frame's last key goes to the cheat check; checkCheat ignores frames where it is 0.
		checkCheat(KeyCanvas.lastKey);
	}

	private static void showAbout() {
		// '^' is passed to TextWrap.wrap as the break character, so each '^' ends a line of the
		// scrolling text.
		showCreditsFull(
			"关于^" +
			"本游戏由星海游戏发行^" +
			"公司主页：www.studio.example.^" +
			"电子邮件:service@studio.example^" +
			"客服电话：00000000000^"
		, false, false, null);
	}

	private static void leaveAboutScreen() {
		endCredits();
		System.gc();
	}

	/**
	 * Flags 2 run only this screen's exit hook; the main menu's images were not released on the
	 * way here, so its enter hook is not needed.
	 */
	private void updateAbout() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
			setState(4, 2, null);
		}
	}

	/**
	 * Once the text has been skipped, skipActive is false and the screen goes back to the main
	 * menu.
	 */
	private void updateCreditsWait() {
		if (!skipActive) {
			setState(4, 2, null);
		}
	}

	private void drawAboutScreen(Painter g, Graphics g2) {
		fillScreen(g2, 0);

		drawCredits(g, g2);

		drawRightHint(g);
	}

	private static void showHelp() {
		showCreditsFull(
			"-帮助-^" +
			"-游戏中-^" +
			"2.4.6.8键:控制人物移动^" +
			"确认键.5键:攻击^" +
			"1.3.7.9键:快捷键^" +
			"*.#键:切换快捷栏^" +
			"左右软键:菜单及暂停^^" +
			"-菜单界面-^" +
			"2.4.6.8键:选择^" +
			"确认键.5键:确认^" +
			"左右软键:确认及返回"
		, false, false, null);
	}

	private static void leaveHelpScreen() {
		endCredits();
		System.gc();
	}

	private void updateHelp() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
			setState(4, 2, null);
		}
	}

	/**
	 * Same return path as the about screen, held back while Animation reports a halt.
	 */
	private void updateHelpWait() {
		if (Animation.isHalted()) {
			return;
		}

		if (!skipActive) {
			setState(4, 2, null);
		}
	}

	/**
	 * Only the background and the hint are drawn here; the help text itself comes from the
	 * scrolling-text layer that paint adds on top.
	 */
	private void drawHelpScreen(Painter g, Graphics g2) {
		fillScreen(g2, 0);

		drawRightHint(g);
	}

	private void updateSettings() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
			// Flags 2 return to the caller's state without running its enter hook again; that
			// state was never exited, so it keeps its resources.
			setState(((Integer) stateArgs[0]).intValue(), 2, null);
		} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
			musicOn = !musicOn;
			if (musicOn) {
				playMusic(currentMusic, currentMusicLoops);
			} else {
				stopMusic();
			}
		}
	}

	private void drawSettings(Painter g, Graphics g2) {
		fillScreen(g2, 0);

		g2.setColor(0xffffff);

		if (musicOn) {
			g2.drawString("关闭音乐", 64, 80, 17);
		} else {
			g2.drawString("打开音乐", 64, 80, 17);
		}

		drawLeftHint(g);
		drawRightHint(g);
	}

	private static void playTitleMusic() {
		playMusic(0, -1);
	}

	private void updateGameOver() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.FIRE | KeyCanvas.SOFT_LEFT | KeyCanvas.SOFT_RIGHT)) {
			setState(4, 15, null);
		}
	}

	private void drawGameOver(Painter g, Graphics g2) {
		fillScreen(g2, 0);

		// Horizontal centre for four CJK glyphs: with width 12, x is (128 - 48) >> 1 = 40; y is
		// centred the same way from lineHeight.
		drawOutlinedText(g2, "游戏结束", 128 - "游戏结束".length() * cjkCharWidth >> 1, 160 - lineHeight >> 1, 16711680, 16777215, 20);

		drawRightHint(g);
	}

	private void updateEndingWait() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
			returnToTitle();
		}
	}

	private void returnToTitle() {
		// Flags 0 change the state with no hooks and no loading bar.
		setState(20, 0, null);
	}

	/**
	 * Enter hook of the world state: it resets every overlay gate, applies a save or a fresh
	 * start, then loads the scene in a fixed order because later steps read what earlier ones set.
	 */
	private void startNewGame() {
		infoBoxVisible = false;
		interactionEnabled = true;
		fadeComplete = true;
		saveMenuClosed = true;
		dialogIdle = true;
		hudEnabled = true;
		notInCredits = true;
		dialogPending = false;
		focusActor = null;
		fading = false;
		fadeMode = 1;
		fadeStep = 0;
		dialogActive = false;

		if (bannerActive) {
			bannerActive = true;
		} else {
			bannerActive = false;
		}

		if (shopOpen) {
			shopOpen = true;
		} else {
			shopOpen = false;
		}

		menuOpen = false;
		dialogPending = false;

		saveMenuClosed = true;

		// loadGame runs before the scene loads because it sets the sceneId that the loading steps
		// use.
		if (continueRequested) {
			loadGame();
		}

		// A new game discards visited tiles, return values and story progress and starts from
		// scene 0.
		if (newGameRequested) {
			visitedTiles = null;
			returnLevel = -1;
			returnTileX = -1;
			returnTileY = -1;
			sceneId = 0;
			visitedTiles = null;
			resetStoryFlags();
		}

		// The pool has to exist before loadSceneHeader sets actorCount, because loadAnim below
		// binds frames to pool actors up to that count.
		initActorPool();
		loadSceneData(sceneId);
		loadSceneHeader();
		loadSceneAnims();

		for (int i = 0; i < sceneAnimIds.length; i++) {
			loadAnim(sceneAnimIds[i]);
		}

		// loadPlane sets sceneId and the layer tables that setupLayers, initCamera and tileAt
		// read, so it has to come before them.
		loadPlane(0, sceneId);
		setupLayers();

		for (int i = 0; i < sceneAnimIds.length; i++) {
			loadAnimImages(sceneAnimIds[i]);
		}

		initCamera();
		// Counts restart at 0 and grow as each scene record fills a pool actor and joins the
		// visible list.
		visibleCount = 0;
		actorCount = 0;

		for (int i = 0; i < sceneActorCount; i++) {
			actors[i].loadFromScene(i);
			actors[i].prepare();
			addVisibleActor(i);
			actorCount++;
		}

		setSceneActor(Actor.player);
		camera.followX(playerActor.posX, 0, 0, true);
		camera.followY(playerActor.baseY, 0, 0, true);
		cameraDirty = camera.update();
		// Image 4 is the HUD frame that drawHud draws each world frame; clearGameState releases it
		// again.
		loadAnim(31);
		loadAnim(22);
		loadAnim(23);
		loadImage(4);

		// One world update runs before the first frame, so the first frame shows updated actors
		// and camera.
		updateWorld();

		newGameRequested = false;
		continueRequested = false;
	}

	/**
	 * Exit hook of the world state; resetActors needs the pool still allocated, so it runs before
	 * anything drops the actors.
	 */
	private static void clearGameState() {
		clearSceneData();
		clearSceneAnims();
		clearAnimImages();
		resetActors();
		clearCamera();
		clearMapData();
		releaseMap();
		releaseImage(4);
		System.gc();
	}

	/**
	 * One world step: game over takes precedence, then pending actors join, every live actor
	 * updates, finished ones are removed, the visible list is depth-sorted and the camera follows
	 * its target.
	 */
	private void updateWorld() {
		if (gameOverPending) {
			getInstance().setState(34, 15, null);

			gameOverPending = false;

			return;
		}

		// Example: with actorCount 10, two createActor calls leave actors in slots 139 and 138 and
		// nextFreeSlot at 138; the loop swaps slot 138 into index 10 and slot 139 into index 11,
		// clears the actors moved to the end, and leaves nextFreeSlot at 140.
		if (pendingActorCount > 0) {
			for (int i = 0; i < pendingActorCount; i++) {
				int actor = i + actorCount;
				swapActors(actors, actor, nextFreeSlot);
				actors[actor].slot = actor;
				actors[nextFreeSlot].clear();
				addVisibleActor(actor);
				nextFreeSlot++;
			}

			actorCount += pendingActorCount;
			pendingActorCount = 0;
		}

		for (int i = 0; i < actorCount; i++) {
			actors[i].update();
		}

		// Actors for which hasFlag(64) is true are removed in a separate pass after all updates,
		// so none disappears while others are still updating this step.
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor.hasFlag(64)) {
				deactivateActor(actor.slot);
			}
		}

		// Sorting by baseY times sortWeight sets the order in which drawWorld draws actors.
		sortActors(visibleActors, visibleCount);

		if (focusActor != null) {
			camera.followX(focusActor.posX, focusActor.followOffsetX, focusActor.followSpeedX, false);
			camera.followY(focusActor.posY, focusActor.followOffsetY, focusActor.followSpeedY, false);
		} else {
			camera.followX(playerActor.posX, playerActor.followOffsetX, playerActor.followSpeedX, false);
			camera.followY(playerActor.posY, playerActor.followOffsetY, playerActor.followSpeedY, false);
		}

		cameraDirty = camera.update();
	}

	/**
	 * Draws the map, then the HUD, then actors in depth order, so actors cover the HUD; actors are
	 * left out while scrolling text is shown.
	 */
	private void drawWorld(Painter g, Graphics g2) {
		Animation.tick();

		drawMap(g, g2);

		Animation.tick();

		drawHud(g, g2);

		if (!skipActive) {
			for (int i = 0; i < visibleCount; i++) {
				visibleActors[i].draw(g, g2);
			}
		}

		Animation.tick();

		if (!saveMenuClosed) {
			if (saveStatus == 1) {
				drawPopupText(g, g2, "是否保存游戏");
			} else if (saveStatus == 0) {
				drawPopupText(g, g2, "正在保存游戏");
			} else if (saveStatus == 2) {
				drawPopupText(g, g2, "游戏保存成功");
			}
		}

		// The blinking skip hint also shows for a pending dialog; skipBlink runs from 0 to 10, and
		// the hint is drawn on 0 to 4 and on 10.
		if (skipActive || dialogPending) {
			skipBlink++;

			if (skipBlink > 10) {
				skipBlink = 0;
			}

			if (skipBlink % 10 < 5) {
				g2.setColor(0);
				g2.drawString("跳过", 123, 157, 40);
				g2.setColor(0xffffff);
				g2.drawString("跳过", 123, 158, 40);
			}
		}
	}

	/**
	 * World keys are ignored during fades, menus, scrolling text, pause and any popup; left soft
	 * opens the menu, and right soft pauses and stops music unless a dialog is pending.
	 */
	private void updateWorldInput() {
		if ((!fading) && (!menuOpen) && (!skipActive) && (!this.paused)) {
			if (!this.popupActive) {
				if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT)) {
					enterMenuState();
				} else if (!dialogPending && KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
					this.paused = true;
					stopMusic();
				}
			}
		}
	}

	/**
	 * Bars scale to their pixel widths, 126 for experience and 95 for hp and mp, so hp 50 of 100
	 * draws 47 pixels.
	 */
	private static void drawHud(Painter g, Graphics g2) {
		g2.setColor(13209);
		g2.fillRect(1, 1, 126, 3);

		g.drawImage(loadImage(4), 0, 0, 0, 0);
		g2.setColor(52479);
		g2.fillRect(1, 1, Actor.player.exp * 126 / Actor.player.expMax, 3);
		g2.setColor(0xFF0000);
		g2.fillRect(27, 5, Actor.player.hp * 95 / Actor.player.hpMax, 6);
		g2.setColor(0x0000FF);
		g2.fillRect(27, 12, Actor.player.mp * 95 / Actor.player.mpMax, 6);
	}

	/**
	 * Like showCreditsFull, but creditsHoldAtEnd and skipHintVisible keep their values; the text
	 * starts just below the 160-pixel screen.
	 */
	public static void showCredits(String text, boolean blackBg, Image image) {
		creditsLines = TextWrap.wrap(text, font, 128, '^');
		creditsHeight = creditsLines.length * lineHeight;
		creditsY = 160;
		notInCredits = false;
		skipActive = true;
		creditsFrames = 0;
		creditsBlackBg = blackBg;
		creditsImage = image;
	}

	private static void drawPopupText(Painter g, Graphics g2, String text) {
		int w = font.stringWidth(text) + 4;
		int h = lineHeight + 4;
		// Centres a padded box: text 60 pixels wide gives a box 64 wide at x (128 - 64) >> 1 = 32.
		int x = 128 - (font.stringWidth(text) + 4) >> 1;
		int y = 160 - (lineHeight + 4) >> 1;

		drawBox(g2, x, y, w, h, 11525375);
		drawOutlinedText(g2, text, x + 2, y + 2, 0, 0xFFFFFF, 0);
	}

	private static void updateSkipCredits() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
			// Keys are cleared before the text ends, so the same press does not reach the screen
			// underneath.
			KeyCanvas.clearKeys();

			endCredits();
		}
	}

	private static void drawBox(Graphics g, int x, int y, int width, int height, int fillColor) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);

		g.setColor(16777215);
		g.drawLine(x + 1, y, x + 1, y + height);
		g.drawLine(x + 3, y, x + 3, y + height);
		g.drawLine(x + width - 2, y, x + width - 2, y + height);
		g.drawLine(x + width - 4, y, x + width - 4, y + height);
	}

	public final void openShop(ItemList items) {
		hudEnabled = false;
		shopOpen = true;
		shopItems = items;

		// Flags 5 animate loading and run the enter hook but no exit hook, so the world state's
		// resources stay loaded; closeShop restores the HUD and shop flags when the shop state is
		// left.
		setState(32, 5, null);
	}

	public static void closeShop() {
		hudEnabled = true;
		shopOpen = false;
		shopItems = null;
	}

	public final void showMessage(String message, boolean persistent, boolean shortMessage) {
		// persistent makes the popup keyed; shortMessage makes it close itself after 31 ticks.
		popupShowKeys = persistent;
		popupActive = true;

		popupText = message;
		popupTimer = 0;
		popupTimed = shortMessage;
		popupX = 128 - (font.stringWidth(popupText) + 4) >> 1;

		// In the world the popup sits at y 53; elsewhere it is centred vertically.
		if (this.currentState == 10) {
			popupY = 53;
		} else {
			popupY = 160 - (lineHeight + 4) >> 1;
		}
	}

	private void clearPopupText() {
		this.popupText = null;
	}

	private void hidePopup() {
		this.popupActive = false;
		clearPopupText();
	}

	private void updatePopupTimer() {
		if (this.popupTimed) {
			this.popupTimer++;

			// Only timed popups count; the first tick past 30 hides them.
			if (this.popupTimer > 30) {
				hidePopup();
			}
		}
	}

	/**
	 * A keyed popup without a timer closes on FIRE, and keys are cleared so FIRE does not also act
	 * on the screen below.
	 */
	private void updatePopupInput() {
		if ((this.popupShowKeys) && (!this.popupTimed) && (KeyCanvas.isKeyPressed(KeyCanvas.FIRE))) {
			hidePopup();

			KeyCanvas.clearKeys();
		}
	}

	private void drawPopup(Painter g, Graphics g2) {
		if (!this.popupActive) {
			return;
		}

		int w = font.stringWidth(this.popupText) + 4;
		int h = lineHeight + 4;
		g2.setColor(1118992);
		g2.fillRect(this.popupX, this.popupY, w, h);

		g2.setColor(16777215);
		g2.drawRect(this.popupX, this.popupY, w, h);

		g2.setColor(16777215);
		g2.drawString(this.popupText, this.popupX + 2, this.popupY + 2, 0);

		if (this.popupShowKeys) {
			drawLeftHint(g);
			drawRightHint(g);
		}
	}

	private static void openMenu() {
		menuOpen = true;
		menuSelection = 0;
	}

	private void enterMenuState() {
		// Flags 4 run openMenu without an exit hook for the world, so the scene stays loaded under
		// the menu.
		setState(20, 4, null);
	}

	private void closeMenu() {
		menuOpen = false;
		// Flags 0 return to the world with no hooks, so the loaded scene is resumed rather than
		// rebuilt.
		setState(10, 0, null);
	}

	private void drawMenuItems(Painter g, Graphics g2) {
		fillScreen(g2, 0);

		for (int i = 0; i < menuItems.length; i++) {
			g2.setColor(16777215);

			// The sound entry's label is rewritten on each draw so it matches musicOn.
			if (i == 1) {
				if (musicOn)
					menuItems[1] = "声音开启";
				else {
					menuItems[1] = "声音关闭";
				}
			}

			// Rows are lineHeight + 2 apart and centred: four items with lineHeight 14 take 64
			// pixels, so rows start at y 48, 64, 80 and 96; the selected row is then drawn again
			// in a second colour.
			g2.drawString(menuItems[i], 64, (160 - menuItems.length * (lineHeight + 2) >> 1) + i * (lineHeight + 2), 17);

			if (i == menuSelection) {
				g2.setColor(16711680);
				g2.drawString(
						menuItems[menuSelection],
						64,
						(160 - menuItems.length * (lineHeight + 2) >> 1) + menuSelection * (lineHeight + 2),
						17);
			}
		}

		drawLeftHint(g);
		drawRightAltHint(g);
	}

	private void updatePauseMenu() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.UP)) {
			if (menuSelection > 0)
				menuSelection--;
		} else if (KeyCanvas.isKeyPressed(KeyCanvas.DOWN)) {
			if (menuSelection + 1 < menuItems.length)
				menuSelection++;
		} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
			switch (menuSelection) {
				case 0:
					closeMenu();
					break;
				case 1:
					musicOn = !musicOn;
					if (musicOn)
						playMusic(currentMusic, currentMusicLoops);
					else
						stopMusic();
					break;
				case 2:
					closeMenu();
					// closeMenu queues the world state and the next setState replaces that
					// request; its exit hook runs for state 20, which has none, so the scene is
					// released here explicitly.
					clearGameState();
					setState(4, 15, null);
					break;
				case 3:
					exitRequested = true;
					break;
				default:
					break;
			}
		} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT))
			closeMenu();
	}

	private void openInventoryView() {
		inventory.copy().layout(0, 3, 36);
	}

	private static boolean isBlocked() {
		return false;
	}

	/**
	 * Returns false only for special items; type 4 items apply their gains and are removed from
	 * the inventory, and any other item returns true with no effect.
	 */
	public static boolean applyItem(Item item) {
		if (item.isSpecial()) {
			return isBlocked();
		}

		if (item.type == 4) {
			Actor.player.addHp(item.hpGain);
			Actor.player.addMp(item.mpGain);
			Actor.player.attackBonus += item.attackBonus;
			Actor.player.defenseBonus += item.defenseBonus;
			Actor.player.levelBonus += item.levelBonus;
			// Level is recomputed from the base level plus the accumulated levelBonus.
			Actor.player.applyLevel(Actor.player.level + Actor.player.levelBonus);

			inventory.remove(item);
		}

		return true;
	}

	/**
	 * Checks level, then mp, showing a timed popup and returning false on the first failure; on
	 * success it pays the mp cost, applies the heal and mp gain, starts the matching player action
	 * and spawns the effect actors.
	 */
	public static boolean learnSkill(Skill skill) {
		if (Actor.player.level < skill.requiredLevel) {
			getInstance().showMessage("等级不足", false, true);
			return false;
		}
		if (Actor.player.mp < skill.mpCost) {
			getInstance().showMessage("气力不足", false, true);
			return false;
		}

		Actor.player.mp -= skill.mpCost;
		// hpPercent is a percentage of hpMax, so 20 with hpMax 150 restores 30.
		Actor.player.addHp(skill.hpPercent * Actor.player.hpMax / 100);
		Actor.player.addMp(skill.mpGain);

		// actionTable holds six values per action; the first row whose fourth value is the skill
		// id and whose fifth value is 1 becomes the player's action.
		for (int j = 0; j < Actor.player.actionTable.length / 6; j++) {
			if ((Actor.player.actionTable[j * 6 + 3] != skill.id) || (Actor.player.actionTable[j * 6 + 4] != 1)) continue;
			Actor.player.setAction(j);
			break;
		}

		for (int i = 0; i < skill.hitCount; i++) {
			int grade = 0;

			// Effect animation offset by skill level: levels up to 3 add 0, levels 4 to 6 add 2,
			// and higher levels add 1; skill 6 spawns no effect.
			if (skill.level <= 3)
				grade = 0;
			else if ((skill.level >= 4) && (skill.level <= 6))
				grade = 2;
			else if (skill.level > 6) {
				grade = 1;
			}

			if (skill.id == 6)
				grade = 0;

			if (skill.id != 6) {
				// Each effect is owned by the player and faces the player's direction; it joins
				// the live actors on the next world update.
				Actor magic = createActor(skill.effectAnim + grade, skill.effectParam);
				magic.owner = Actor.player;
				magic.direction = magic.owner.direction;
				magic.activate();
			}
		}

		return true;
	}

	private static void openSellList() {
		shopItems = inventory.filterByType(0);
		// Runs as an enter hook after setState has reset scrollX, so the list starts at x 128.
		shopItems.layout(0, 3, 36);
		scrollX = 128;
	}

	private static void resetStoryFlags() {
		storyFlags[0] = 1;
		storyFlags[1] = 1;
		storyFlags[2] = 0;
		storyFlags[3] = 0;

		for (int i = 4; i < storyFlags.length; i++)
			storyFlags[i] = 0;
	}

	/**
	 * Reads the whole entry into memory, creates a MIDI player from it, realizes it and sets
	 * volume 80; an existing player for the id is reused.
	 */
	private static void loadMusicPlayer(int id) {
		if (musicPlayers[id] != null) {
			return;
		}

		try {
			DataInputStream input = openArchiveEntry("/sd.bin", id);

			// The size is read before closeStream drops the archive header.
			byte[] data = new byte[archiveSize(id)];
			input.readFully(data);
			InputStream stream = new ByteArrayInputStream(data);
			musicPlayers[id] = Manager.createPlayer(stream, "audio/midi");
			musicPlayers[id].realize();

			VolumeControl volume = (VolumeControl) musicPlayers[id].getControl("VolumeControl");

			volume.setLevel(80);

			stream.close();
			closeStream(input);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stamped even when creation fails, so playMusic's 100 ms spacing counts from this
		// attempt.
		lastMusicChange = System.currentTimeMillis();
	}

	public static void playMusic(int id, int loopCount) {
		if (id < 0) {
			return;
		}

		// The track and loop count are recorded first, so a later resume (showNotify, the sound
		// toggles, finishLoading) restarts the track even if music is off or the app is hidden
		// now.
		int playing = currentMusic;
		currentMusicLoops = loopCount;
		currentMusic = id;

		if ((!musicOn) || (wasHidden) || (appHidden)) {
			return;
		}

		// The player table is sized from the entry count that openArchiveEntry reads from the
		// header of /sd.bin.
		if (musicPlayers == null) {
			try {
				DataInputStream input = openArchiveEntry("/sd.bin", 0);
				input.close();
				musicPlayers = new Player[archiveCount];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		loadMusicPlayer(id);

		// A different previous track is stopped and destroyed before the new one starts.
		if (playing != id) {
			stopMusicPlayer(playing, true);
		}

		try {
			// Waits 100 ms when a player was created or stopped less than 100 ms ago; start
			// failures are ignored.
			if (System.currentTimeMillis() - lastMusicChange < 100L) {
				Thread.sleep(100L);
			}

			currentMusicLoops = loopCount;
			currentMusic = id;
			musicPlayers[id].setLoopCount(loopCount);
			musicPlayers[id].start();
		} catch (Exception e) {
		}
	}

	private static void stopMusicPlayer(int id, boolean destroy) {
		if ((id < 0) || (musicPlayers == null) || (musicPlayers[id] == null)) {
			return;
		}

		try {
			musicPlayers[id].stop();

			// destroy closes the player and frees its slot; without it the player is only stopped
			// and can start again, which hideNotify relies on.
			if (destroy) {
				musicPlayers[id].close();
				musicPlayers[id] = null;
				System.gc();
			}

			lastMusicChange = System.currentTimeMillis();
		} catch (Exception e) {
		}
	}

	public static void stopMusic() {
		stopMusicPlayer(currentMusic, true);
	}

	/**
	 * Skips the 2-byte header of /s.bin and then index UTF strings, so index 3 discards three
	 * strings and returns the fourth; returns an empty string on failure.
	 */
	public static String readString(int index) {
		String result = "";
		try {
			DataInputStream input = new DataInputStream("".getClass()
					.getResourceAsStream("/s.bin"));
			input.readUnsignedShort();

			for (int i = 0; i < index; i++)
				input.readUTF();
			result = input.readUTF();

			closeStream(input);
		} catch (Exception e) {
			ErrorLog.report(e, "s");
		}
		return result;
	}

	private static void loadSceneData(int sceneId) {
		try {
			DataInputStream input = openArchiveEntry("/c.bin", sceneId);

			int size = archiveSize(sceneId);
			sceneData = new byte[size];
			input.readFully(sceneData, 0, size);
			closeStream(input);
		} catch (Exception e) {
			ErrorLog.report(e, "scene");
		}
	}

	/**
	 * Parses the header at the start of sceneData: a count byte and that many aux bytes, a 2-byte
	 * animation count and ids, a 2-byte actor count, then the actor records.
	 */
	private static void loadSceneHeader() {
		int cursor = 0;

		sceneAuxCount = readByte(sceneData, 0);
		cursor++;

		sceneAuxData = new byte[sceneAuxCount];
		for (int i = 0; i < sceneAuxCount; i++) {
			sceneAuxData[i] = readByte(sceneData, cursor);
			cursor++;
		}

		sceneAnimCount = readUnsigned(sceneData, cursor, 2);
		cursor += 2;

		sceneAnimIds = new short[sceneAnimCount];
		for (int i = 0; i < sceneAnimCount; i++) {
			sceneAnimIds[i] = (short) readUnsigned(sceneData, cursor, 2);
			cursor += 2;
		}

		sceneActorCount = readUnsigned(sceneData, cursor, 2);
		cursor += 2;

		sceneActorOffsets = new int[sceneActorCount];
		sceneActorPoints = new short[sceneActorCount * 4];
		sceneActorValues = new int[sceneActorCount];
		// Each record starts with a 2-byte length and spans that length plus 6 bytes, so a record
		// of length 20 at offset 100 ends at 126; its 4-byte value sits at +4 and its four points
		// at +14, +16, +18 and +20.
		for (int i = 0; i < sceneActorCount; i++) {
			sceneActorOffsets[i] = cursor;
			sceneActorValues[i] = readUnsigned(sceneData, cursor + 4, 4);

			sceneActorPoints[i * 4] = (short) readUnsigned(sceneData, cursor + 10 + 3 + 1, 2);
			sceneActorPoints[i * 4 + 1] = (short) readUnsigned(sceneData, cursor + 12 + 3 + 1, 2);
			sceneActorPoints[i * 4 + 2] = (short) readUnsigned(sceneData, cursor + 14 + 3 + 1, 2);
			sceneActorPoints[i * 4 + 3] = (short) readUnsigned(sceneData, cursor + 16 + 3 + 1, 2);

			cursor += 6 + readUnsigned(sceneData, cursor, 2);
		}

		// actorCount now equals the scene actor count, which loadAnimImages uses when it binds
		// frames during scene set-up.
		sceneEnd = cursor;
		actorCount = sceneActorCount;
	}

	private static void clearSceneData() {
		sceneAuxCount = 0;
		sceneAuxData = null;
		sceneActorCount = 0;
		sceneAnimCount = 0;
		sceneAnimIds = null;
		sceneActorValues = null;
		sceneActorOffsets = null;
		sceneActorPoints = null;
	}

	private static void clearSceneAnims() {
		bankCount = 0;
		bankIds = null;
		bankSizes = null;
		bankShorts = null;
		bankBytes = null;
	}

	/**
	 * Reads banks after the actor records: a count byte, then per bank a 2-byte id and an entry
	 * count, and per entry a 2-byte value, a size byte and size times 10 bytes, so size 3 copies
	 * 30 bytes.
	 */
	private static void loadSceneAnims() {
		int cursor = sceneEnd;

		bankCount = readByte(sceneData, cursor);

		// With no banks, the bank arrays keep their previous values.
		if (bankCount == 0) {
			return;
		}

		cursor++;
		bankIds = new short[bankCount];
		bankSizes = new short[bankCount];
		bankShorts = new short[bankCount][];
		bankBytes = new byte[bankCount][][];

		for (int i = 0; i < bankCount; i++) {
			bankIds[i] = readShort(sceneData, cursor);
			cursor += 2;

			byte value = readByte(sceneData, cursor);
			cursor++;

			bankSizes[i] = value;
			bankShorts[i] = new short[value];
			bankBytes[i] = new byte[value][];

			for (int j = 0; j < value; j++) {
				bankShorts[i][j] = readShort(sceneData, cursor);
				cursor += 2;

				byte size = readByte(sceneData, cursor);
				cursor++;

				bankBytes[i][j] = new byte[size * 10];
				copyBytes(sceneData, cursor, bankBytes[i][j]);
				cursor += bankBytes[i][j].length;
			}
		}
	}

	private static void clearAnimImages() {
		animImages = null;
		animations = null;
		animCount = 0;
		animFlags = null;
	}

	/**
	 * Returns the cached animation or reads it from /a.bin, sizing the table from the count at the
	 * start of the file on first use; images are bound on every call. On error it reports and
	 * returns the cached entry, which may be null.
	 */
	private static Animation loadAnim(int index) {
		try {
			if (animations == null) {
				DataInputStream input = openResource("/a.bin");
				animCount = input.readShort();
				closeStream(input);
				animations = new Animation[animCount];
				animFlags = new int[animCount];
			}

			if (animations[index] == null) {
				DataInputStream input = openArchiveEntry("/a.bin", index);
				// Each entry starts with a 2-byte value that is skipped before Animation.read.
				input.readUnsignedShort();
				Animation animation = new Animation();
				animation.read(input);
				closeStream(input);
				animations[index] = animation;
				animFlags[index] = animation.flags;
			}

			loadAnimImages(index);
		} catch (Exception e) {
			ErrorLog.report(e, "anim");
		}

		return animations[index];
	}

	/**
	 * Loads one animation's image files into the shared animImages cache and rebinds the frames of
	 * each live actor that uses it; animations with flag bit 1 set have no images and are skipped.
	 */
	public static void loadAnimImages(int index) {
		if (animImages == null) {
			animImages = new Image[ResourceNames.animImageFiles.length];
		}

		Animation animation = animations[index];

		if ((animation.flags & 0x1) != 0) {
			return;
		}

		for (int j = 0; j < animation.imageIds.length; j++) {
			int imageIndex = animation.imageIds[j];
			try {
				if (animImages[imageIndex] == null) {
					animImages[imageIndex] = Image.createImage("/"
							+ ResourceNames.animImageFiles[imageIndex]);
				}
			} catch (IOException e) {
				ErrorLog.report(e, "   error animation image" + ResourceNames.animImageFiles[imageIndex]);
			}
		}

		// Actors share the cached Image objects, so an image loaded once serves every actor of
		// that animation.
		for (int i = 0; i < actorCount; i++) {
			if ((actors[i] == null) || (actors[i].animation == null)
					|| (actors[i].animIndex != index)) {
				continue;
			}

			actors[i].frames = new Image[animation.imageIds.length];
			for (int j = 0; j < animation.imageIds.length; j++) {
				actors[i].frames[j] = animImages[animation.imageIds[j]];
			}
		}
	}

	/**
	 * Empties each cache slot this animation lists and the frames of live actors that use it.
	 */
	public static void unloadAnimImages(int index) {
		if (animations == null) {
			return;
		}

		Animation animation = animations[index];
		for (int j = 0; j < animation.imageIds.length; j++) {
			animImages[animation.imageIds[j]] = null;
			for (int i = 0; i < actorCount; i++) {
				if (actors[i].animIndex == index) {
					actors[i].frames = null;
				}
			}
		}

		System.gc();
	}

	/**
	 * Clears every pool slot and marks it unused with slot -1; the array itself stays allocated.
	 */
	private static void resetActors() {
		visibleCount = 0;
		actorCount = 0;

		for (int i = 0; i < maxActors; i++) {
			actors[i].clear();
			actors[i].frames = null;
			actors[i].slot = -1;
		}
	}

	private static void initActorPool() {
		visibleCount = 0;
		actorCount = 0;

		actors = new Actor[maxActors];
		visibleActors = new Actor[maxActors];

		for (int i = 0; i < maxActors; i++) {
			actors[i] = new Actor();
			actors[i].slot = -1;
		}

		// nextFreeSlot starts past the end because createActor decrements it before use.
		nextFreeSlot = maxActors;
		pendingActorCount = 0;
	}

	// new actors are taken from the end of the pool and moved in on the next world update
	public static Actor createActor(int animIndex, int value) {
		// Assumes free slots remain between actorCount and nextFreeSlot; the new actor is prepared
		// here but is updated and drawn only after updateWorld moves it in.
		loadAnim(animIndex);
		loadAnimImages(animIndex);

		nextFreeSlot--;

		Actor actor = actors[nextFreeSlot].spawn(nextFreeSlot, animIndex, value);
		actors[nextFreeSlot].prepare();
		pendingActorCount++;
		return actor;
	}

	private static void swapActors(Actor[] list, int first, int second) {
		Actor actor = list[second];
		list[second] = list[first];
		list[first] = actor;
	}

	/**
	 * Scene actors keep their slot and are cleared and flagged with 28; actors created at runtime
	 * are removed by moving each later actor that has a slot down one index, and actorCount drops
	 * by one. The visible list is rebuilt afterward.
	 */
	private static void deactivateActor(int slot) {
		if (slot < sceneActorCount) {
			actors[slot].clear();
			actors[slot].slot = slot;
			actors[slot].setFlag(28, true);
		} else {
			for (int i = slot; (i < actorCount) && (slot < actorCount); i++) {
				if (actors[i + 1].slot > -1) {
					actors[i + 1].slot--;
					actors[i].slot = -1;
					actors[i].clear();

					Actor temp = actors[i + 1];
					actors[i + 1] = actors[i];
					actors[i] = temp;
				}
			}
			actorCount--;
		}

		refreshVisibleActors();
	}

	/**
	 * An actor is listed only if it has a slot, hasFlag(80) is false, it has an animation and that
	 * animation's flag bit 1 is clear.
	 */
	private static void addVisibleActor(int index) {
		Actor actor = actors[index];
		if ((actor.slot > -1)
				&& (!actor.hasFlag(80)) && (actor.animation != null)
				&& ((actor.animation.flags & 0x1) == 0)) {
			visibleActors[visibleCount] = actor;
			visibleCount++;
		}
	}

	public static void refreshVisibleActors() {
		visibleCount = 0;

		for (int i = 0; i < actorCount; i++)
			addVisibleActor(i);
	}

	/**
	 * Speakers mapped to a portrait get an actor built from animation 51, with frames bound
	 * directly from animImages because it is not part of the pool.
	 */
	public static void showDialog(int speakerId, String speaker, String message) {
		speakerLeft = false;
		dialogActive = true;
		dialogIdle = false;
		dialogPage = 0;
		dialogSpeaker = speaker;
		// Lines wrap at 124 pixels, inside the 126-wide box.
		dialogLines = TextWrap.wrap(message, font, 124, '^');
		dialogLineCount = dialogLines.length;
		if ((speakerId != -1) && (speakerImageIds[speakerId] != -1)) {
			speakerActor = new Actor();
			speakerActor.animation = loadAnim(51);
			speakerActor.frames = new Image[speakerActor.animation.imageIds.length];
			for (int i = 0; i < speakerActor.animation.imageIds.length; i++) {
				speakerActor.frames[i] = animImages[speakerActor.animation.imageIds[i]];
			}

			if (speakerImageIds[speakerId] <= 5)
				speakerLeft = true;
			else {
				speakerLeft = false;
			}
			speakerActor.setAnimation(speakerImageIds[speakerId], true);
			speakerActor.activate();
			speakerActor.posX = 100;
			speakerActor.baseY = 100;
			speakerActor.posY = 100;
			speakerActor.sortWeight = 20;
		}

		// Keys are cleared so the press that opened the dialog does not also turn its first page.
		KeyCanvas.clearKeys();
	}

	/**
	 * Draws the portrait and name box on the side chosen by speakerLeft, then the two lines of the
	 * current page; the name box is skipped for an empty speaker or the name 无.
	 */
	private static void drawDialogBox(Painter g, Graphics g2) {
		if (!dialogActive) {
			return;
		}

		if (!dialogSpeaker.equals("") && !dialogSpeaker.equals("无")) {
			if (speakerLeft)
				speakerActor.drawAt(g, 1, dialogBoxTop - 1, false, false);
			else {
				speakerActor.drawAt(g, 128, dialogBoxTop - 1, false, false);
			}
		}

		if (speakerLeft) {
			if (!dialogSpeaker.equals("") && !dialogSpeaker.equals("无")) {
				// The name box is sized by glyph count: three CJK glyphs 12 wide give 40 pixels;
				// on the right side the box ends 43 pixels from the screen edge, at x 128 - 40 -
				// 43 = 45.
				nameBoxWidth = dialogSpeaker.length() * cjkCharWidth + 4;
				g2.setColor(0);
				g2.fillRect(43, nameBoxTop, nameBoxWidth, nameBoxHeight);

				g2.setColor(13027014);
				g2.drawRect(43, nameBoxTop, nameBoxWidth, nameBoxHeight);

				g2.setColor(15975197);
				g2.drawString(dialogSpeaker, 45, nameBoxTop + 2, 0);
			}
		} else if (!dialogSpeaker.equals("") && !dialogSpeaker.equals("无")) {
			nameBoxWidth = dialogSpeaker.length() * cjkCharWidth + 4;
			g2.setColor(0);
			g2.fillRect(128 - nameBoxWidth - 43, nameBoxTop, nameBoxWidth, nameBoxHeight);

			g2.setColor(13027014);
			g2.drawRect(128 - nameBoxWidth - 43, nameBoxTop, nameBoxWidth, nameBoxHeight);

			g2.setColor(15975197);
			g2.drawString(dialogSpeaker, 128 - nameBoxWidth - 43 + 2, nameBoxTop + 2, 0);
		}

		g2.setColor(0);
		g2.fillRect(0, dialogBoxTop, 126, dialogBoxHeight);

		g2.setColor(13027014);
		g2.drawRect(0, dialogBoxTop, 126, dialogBoxHeight);

		g2.setColor(16777215);
		for (int i = 0; i < 2; i++) {
			int lineIndex = dialogPage * 2 + i;
			if (lineIndex < dialogLineCount)
				g2.drawString(dialogLines[lineIndex], 2, dialogBoxTop + lineHeight * i + 2, 0);
		}
	}

	private static void closeDialog() {
		dialogActive = false;
		dialogIdle = true;
		dialogPage = 0;
		dialogLineCount = 0;
	}

	/**
	 * Closes the dialog and drops its text and speaker name.
	 */
	public static void clearDialog() {
		closeDialog();

		dialogSpeaker = null;
		dialogLines = null;
	}

	/**
	 * FIRE turns the page; the page count is half the line count rounded up, so 5 lines give 3
	 * pages. On the last page it only marks the dialog idle, and the box stays shown until
	 * clearDialog closes it.
	 */
	private static void updateDialog() {
		if (KeyCanvas.isKeyPressed(KeyCanvas.FIRE)) {
			KeyCanvas.clearKeys();

			int odd = dialogLineCount % 2;

			if (dialogPage + 1 < (odd == 0 ? 0 : 1) + dialogLineCount / 2) {
				dialogPage++;
			} else {
				dialogIdle = true;
			}
		}
	}

	/**
	 * Mode -1 with fading set: -1 % 2 is -1 in Java, so updateFade counts down from 0 and finishes
	 * on the next tick, while drawFadeOverlay draws nothing for mode -1.
	 */
	private static void resetFade() {
		fadeMode = -1;
		fadeStep = 0;
		fading = true;
		fadeComplete = false;
	}

	/**
	 * Odd modes start clear and grow to black, other modes start black and shrink; fading and
	 * fadeComplete hold world input and updates until updateFade finishes.
	 */
	public static void startFade(int mode) {
		fadeMode = mode;
		fadeStep = 10;

		if (mode % 2 == 1) {
			fadeStep = 0;
		}

		fading = true;
		fadeComplete = false;
	}

	private static void updateFade() {
		if (!fading) {
			return;
		}

		if (fadeMode % 2 == 1) {
			fadeStep++;

			if (fadeStep >= 10) {
				fadeComplete = true;
				fading = false;
				fadeStep = 10;
			}
		} else {
			fadeStep--;
			if (fadeStep < 0) {
				fadeComplete = true;
				fading = false;
				fadeStep = 0;
			}
		}
	}

	private static void drawFadeOverlay(Graphics g) {
		if (fadeMode == -1) {
			return;
		}

		g.setColor(0);
		// fadeStep becomes a 16.16 fixed-point scale, so step 5 gives 32768, half size.
		int scale = Math.min(fadeStep * 65536 / 10, 65536);

		if (!fadeComplete) {
			// 10x8 grid of black cells that grow with the fade step
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 10; col++) {
					int x = col * 128 / 10;
					int y = row * 160 / 8;
					int w = (col + 1) * 128 / 10 - x;
					int h = (row + 1) * 160 / 8 - y;
					// Cells further down and right grow faster: at step 5, row 7 col 9 gets 32768
					// + 2*32768*63/64 = 97280, clamped to full size, while row 0 col 0 stays at
					// half size.
					int cellScale = Math.min(scale + 2 * scale * (row * col) / 64, 65536);
					g.fillRect(x, y, w * cellScale / 65536, h * cellScale / 65536);
				}
			}
			return;
		}

		// After a finished odd-mode fade the screen stays fully black; a finished fade in any
		// other mode draws nothing.
		if (fadeMode % 2 == 1) {
			g.fillRect(0, 0, 128, 160);
		}
	}

	private static void initCamera() {
		camera = new Camera(0, 0, 128, 160, 64, 128);
		// Bounds come from layer 0's pixel size, so setupLayers must have run first.
		camera.setBounds(0, 0, layer0PixelW, layer0PixelH);
	}

	/**
	 * Makes actor the camera target, using a blank actor when it is null, snaps the camera to it
	 * and forces a full map redraw.
	 */
	private static void setSceneActor(Actor actor) {
		playerActor = actor;

		if (playerActor == null) {
			playerActor = new Actor();
		}

		camera.followX(playerActor.posX, 0, 0, true);
		camera.followY(playerActor.baseY, 0, 0, true);

		cameraDirty = camera.update();
		mapDirty = true;
	}

	private static void clearCamera() {
		camera = null;
		playerActor = null;
	}

	private static void clearMapData() {
		tileCountX = null;
		layerRows = null;
		layerCols = null;
		layerTileW = null;
		layerTileH = null;
		mapLayers = null;
	}

	/**
	 * Reads scene's planes from /p<layerId>.bin and records scene as sceneId; each layer has a
	 * flag byte, column and row counts as shorts, tile width and height as bytes, then its cells
	 * row by row.
	 */
	private static void loadPlane(int layerId, int scene) {
		try {
			sceneId = scene;

			DataInputStream input = openArchiveEntry("/p" + layerId + ".bin", scene);

			layerCount = input.readUnsignedByte();

			layerFlags = new byte[layerCount];
			layerRows = new short[layerCount];
			layerCols = new short[layerCount];
			layerTileW = new byte[layerCount];
			layerTileH = new byte[layerCount];
			mapLayers = new short[layerCount][][];

			for (int layer = 0; layer < layerCount; layer++) {
				layerFlags[layer] = input.readByte();
				layerCols[layer] = input.readShort();
				layerRows[layer] = input.readShort();
				layerTileW[layer] = input.readByte();
				layerTileH[layer] = input.readByte();

				mapLayers[layer] = new short[layerRows[layer]][layerCols[layer]];

				// The last layer stores one byte per cell and the others two; spawnRow ends up as
				// the last row that holds a 0 cell in that layer.
				if (layer + 1 == layerCount) {
					for (int row = 0; row < layerRows[layer]; row++) {
						for (int col = 0; col < layerCols[layer]; col++) {
							mapLayers[layer][row][col] = input.readByte();
							if (mapLayers[layer][row][col] == 0)
								spawnRow = row;
						}
					}
				} else {
					for (int row = 0; row < layerRows[layer]; row++) {
						for (int col = 0; col < layerCols[layer]; col++) {
							mapLayers[layer][row][col] = input.readShort();
						}
					}
				}
			}

			closeStream(input);
		} catch (Exception e) {
			ErrorLog.report(e, "plfd");
		}
	}

	/**
	 * Reads layer 0 and layer 2 sizes, so a scene needs at least three layers, then sizes the wrap
	 * buffer and loads the scene's tile images.
	 */
	private static void setupLayers() {
		layer0Rows = layerRows[0];
		layer0Cols = layerCols[0];
		tileW = layerTileW[0];
		tileH = layerTileH[0];
		layer0PixelW = layer0Cols * tileW;
		layer0PixelH = layer0Rows * tileH;
		layer2Rows = layerRows[2];
		layer2Cols = layerCols[2];
		layer2TileW = layerTileW[2];
		layer2TileH = layerTileH[2];
		layer2PixelW = layer2Cols * layer2TileW;
		layer2PixelH = layer2Rows * layer2TileH;
		// The buffer is at least one tile larger than the screen: 16-pixel tiles give 144 by 176,
		// and 24-pixel-wide tiles give (128 + 8) / 24 * 24 + 24 = 144.
		bufferWidth = (128 + 128 % tileW) / tileW * tileW + tileW;

		bufferHeight = (160 + 160 % tileH) / tileH * tileH + tileH;

		bufferRowTiles = bufferHeight / tileH;
		bufferColTiles = bufferWidth / tileW;

		if (useOffscreen) {
			mapBuffer = Image.createImage(bufferWidth, bufferHeight);
			mapBufferGraphics = mapBuffer.getGraphics();
		}

		tileImages = new Image[ResourceNames.sceneTileSets[sceneId].length];
		tileCountX = new byte[tileImages.length];
		for (int i = 0; i < tileImages.length; i++) {
			try {
				tileImages[i] = Image.createImage("/"
						+ ResourceNames.tileImageFiles[ResourceNames.sceneTileSets[sceneId][i]]);
			} catch (IOException e) {
				ErrorLog.report(e, "!!! /" + ResourceNames.tileImageFiles[ResourceNames.sceneTileSets[sceneId][i]]);
			}

			// Tiles per sheet row: the width of image i divided by the tile width of layer i.
			tileCountX[i] = (byte) (tileImages[i].getWidth() / layerTileW[i]);
		}

		tileShiftX = 4;
		tileShiftY = 4;
		mapDirty = true;
	}

	private static void releaseMap() {
		mapLayers = null;
		tileImages = null;
		layerRows = null;
		layerCols = null;
		layerTileW = null;
		layerTileH = null;
		mapBuffer = null;
		mapBufferGraphics = null;
		mapRenderer = null;
		System.gc();
	}

	/**
	 * Finds the tile range the camera covers, clamped to layer 0, then either blits the wrap
	 * buffer after refreshing only newly exposed tiles, or draws background bands and layer 0
	 * directly; nothing is drawn while scrolling text is shown.
	 */
	private void drawMap(Painter g, Graphics g2) {
		int clipW = g2.getClipWidth();
		int clipH = g2.getClipHeight();
		int viewX = camera.getX();
		int viewY = camera.getY();
		int viewW = camera.viewWidth;
		int viewH = camera.viewHeight;

		// Columns and the last row use the fixed shift of 4, while the first row divides by tileH.
		int curCol1 = viewX >> tileShiftX;

		int curCol2 = viewX + viewW >> tileShiftX;

		int curRow1 = viewY / tileH;

		int curRow2 = viewY + viewH >> tileShiftY;

		if (curRow1 < 0)
			curRow1 = 0;
		if (curRow2 >= layer0Rows) {
			curRow2 = layer0Rows - 1;
		}

		if (curCol1 < 0) {
			curCol1 = 0;
		}
		if (curCol2 >= layer0Cols) {
			curCol2 = layer0Cols - 1;
		}

		if (skipActive)
			return;

		if (useOffscreen) {
			mapRenderer = wrapPainter(mapBufferGraphics);

			// A dirty map redraws the whole covered range; otherwise only the columns or rows
			// entering on the side the view moved toward are drawn.
			if (mapDirty) {
				drawnColStart = curCol1;
				drawnColEnd = curCol2;
				drawnRowStart = curRow1;
				drawnRowEnd = curRow2;

				drawMapLayer(mapRenderer, mapBufferGraphics, drawnColStart, drawnRowStart, drawnColEnd,
						drawnRowEnd, true, 0, 0);

				mapDirty = false;
			} else {
				// only the newly exposed tile columns and rows are redrawn into the wrapping buffer
				if ((curCol1 != drawnColStart) || (curCol2 != drawnColEnd)) {
					if (curCol2 > drawnColEnd) {
						drawMapLayer(mapRenderer, mapBufferGraphics, drawnColEnd + 1, curRow1, curCol2,
								curRow2, true, 0, 0);
					} else {
						drawMapLayer(mapRenderer, mapBufferGraphics, curCol1, curRow1, drawnColStart - 1,
								curRow2, true, 0, 0);
					}

					drawnColStart = curCol1;
					drawnColEnd = curCol2;
				}

				if ((curRow1 != drawnRowStart) || (curRow2 != drawnRowEnd)) {
					if (curRow2 > drawnRowEnd) {
						drawMapLayer(mapRenderer, mapBufferGraphics, curCol1, drawnRowEnd + 1, curCol2,
								curRow2, true, 0, 0);
					} else {
						drawMapLayer(mapRenderer, mapBufferGraphics, curCol1, curRow1, curCol2,
								drawnRowStart - 1, true, 0, 0);
					}

					drawnRowStart = curRow1;
					drawnRowEnd = curRow2;
				}
			}

			// Buffer coordinates are view coordinates modulo the buffer size, and a view crossing
			// the buffer's right or bottom edge is drawn in two or four pieces; buffer width 144
			// with viewX 100 gives offX1 100 and offX2 (100 + 128) % 144 = 84, so x wraps.
			int offX1 = viewX % bufferWidth;
			int offY1 = viewY % bufferHeight;

			int offX2 = (viewX + viewW) % bufferWidth;
			int offY2 = (viewY + viewH) % bufferHeight;

			if (offX2 > offX1) {
				if (offY2 > offY1) {
					g.drawRegion(mapBuffer, offX1, offY1, viewW, viewH, 0, 0, 0, 0);
				} else {
					g.drawRegion(mapBuffer, offX1, offY1, viewW, viewH - offY2, 0, 0, 0, 0);
					g.drawRegion(mapBuffer, offX1, 0, viewW, offY2, 0, 0, viewH - offY2, 0);
				}
			} else if (offY2 > offY1) {
				g.drawRegion(mapBuffer, offX1, offY1, viewW - offX2, viewH, 0, 0, 0, 0);
				g.drawRegion(mapBuffer, 0, offY1, offX2, viewH, 0, viewW - offX2, 0, 0);
			} else {
				g.drawRegion(mapBuffer, offX1, offY1, viewW - offX2, viewH - offY2, 0, 0, 0, 0);
				g.drawRegion(mapBuffer, offX1, 0, viewW - offX2, offY2, 0, 0, viewH - offY2, 0);
				g.drawRegion(mapBuffer, 0, offY1, offX2, viewH - offY2, 0, viewW - offX2, 0, 0);
				g.drawRegion(mapBuffer, 0, 0, offX2, offY2, 0, viewW - offX2, viewH - offY2, 0);
			}
		} else {
			// Direct path: background bands are chosen by the height of tile image 1, then layer 0
			// is drawn offset by the camera.
			if ((tileImages.length > 1) && (tileImages[1] != null)) {
				if (tileImages[1].getHeight() == 16) {
					g2.setColor(5450601);
					g2.fillRect(0, 24, 128, 16);
					g2.setColor(9268888);
					g2.fillRect(0, 40, 128, 16);
					g2.setColor(11375794);
					g2.fillRect(0, 56, 128, 32);
				} else if (tileImages[1].getHeight() == 32) {
					g2.setColor(6402303);
					g2.fillRect(0, 24, 128, 16);
					g2.setColor(9161471);
					g2.fillRect(0, 40, 128, 16);
					g2.setColor(11525375);
					g2.fillRect(0, 56, 128, 32);
				} else if (tileImages[1].getHeight() == 48) {
					g2.setColor(6402303);
					g2.fillRect(0, 24, 128, 16);
					g2.setColor(9161471);
					g2.fillRect(0, 40, 128, 16);
					g2.setColor(11525375);
					g2.fillRect(0, 56, 128, 32);
				} else if (tileImages[1].getHeight() == 64) {
					g2.setColor(5450601);
					g2.fillRect(0, 24, 128, 16);
					g2.setColor(9268888);
					g2.fillRect(0, 40, 128, 16);
					g2.setColor(11375794);
					g2.fillRect(0, 56, 128, 32);
				}
			}
			drawMapLayer(g, g2, curCol1, curRow1, curCol2, curRow2, false, viewX, viewY);
		}

		// Restores a clip of the size captured at entry, at origin 0,0.
		g2.setClip(0, 0, clipW, clipH);
	}

	/**
	 * Draws layer 0 cells in the inclusive range; useBuffer puts tiles at their wrapped buffer
	 * slots, otherwise they go to screen positions offset by offsetX and offsetY.
	 */
	private static void drawMapLayer(Painter g, Graphics g2, int startCol, int startRow, int endCol, int endRow, boolean useBuffer, int offsetX, int offsetY) {
		g2.setColor(0);

		if (useBuffer) {
			for (int row = startRow; row <= endRow; row++) {
				for (int col = startCol; col <= endCol; col++) {
					short cell = mapLayers[0][row][col];
					// The low 12 bits hold the tile number plus one, so an empty cell gives -1 and
					// is skipped; the high 4 bits are the transform passed to drawRegion.
					int tileIndex = (cell & 0xFFF) - 1;
					int flip = (cell & 0xF000) >> 12;

					// Wrapped slot: column 20 with 9 buffer columns lands in slot 2, at x 32.
					int destX = col % bufferColTiles << tileShiftX;
					int destY = row % bufferRowTiles << tileShiftY;

					// Sheet position: tile 13 in a sheet 8 tiles wide is at column 5, row 1, which
					// is (80, 16).
					int srcX = tileIndex % tileCountX[0] << tileShiftX;
					int srcY = tileIndex / tileCountX[0] << tileShiftY;

					if (tileIndex >= 0) {
						g.drawRegion(tileImages[0], srcX, srcY, tileW, tileH, flip, destX, destY, 0);
					}
				}
			}
			return;
		}

		for (int row = startRow; row <= endRow; row++) {
			for (int col = startCol; col <= endCol; col++) {
				short cell = mapLayers[0][row][col];
				int tileIndex = (cell & 0xFFF) - 1;
				int flip = (cell & 0xF000) >> 12;

				int destX = col * tileW - offsetX;
				int destY = row * tileH - offsetY;

				int srcX = tileIndex % tileCountX[0] << tileShiftX;
				int srcY = tileIndex / tileCountX[0] << tileShiftY;

				if (tileIndex >= 0) {
					g.drawRegion(tileImages[0], srcX, srcY, tileW, tileH, flip, destX, destY, 0);
				}
			}
		}
	}

	public final void openSaveMenu(boolean ask) {
		setState(33, 4, null);

		// setState has already run resetSaveMenu, which sets saveStatus to 0, so the status chosen
		// here is written after the reset and survives.
		if (ask)
			saveStatus = 1;
		else {
			saveStatus = 0;
		}
	}

	/**
	 * Returns to the state that was current before the last setState, running only this screen's
	 * exit hook.
	 */
	private void reopenState() {
		setState(this.previousState, 2, null);
	}

	/**
	 * Enter hook of the save menu; it opens the save popup by clearing saveMenuClosed.
	 */
	private static void resetSaveMenu() {
		choiceTimer = 0;
		saveStatus = 0;
		saveCursor = 0;
		saveSubMenu = 0;
		saveMenuClosed = false;
	}

	/**
	 * Cursor 0 returns to the game; cursor 1 opens the save detail, where confirming the prompt
	 * sets saveStatus 0 for updateSaveTimer to act on; any other cursor value sends the player to
	 * the home scene, with level and position kept in the return fields.
	 */
	private void updateSaveMenu() {
		if (Animation.isSuspended()) {
			return;
		}

		if (KeyCanvas.isKeyPressed(260) && saveCursor > 0) {
			saveCursor--;
		}

		if (KeyCanvas.isKeyPressed(2056) && saveCursor < saveMenuItems.length - 1) {
			saveCursor++;
		}

		if (saveCursor == 0) {
			// 返回游戏
			if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
				reopenState();
				saveMenuClosed = true;
			} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
				reopenState();
				saveMenuClosed = true;
			}
		} else if (saveCursor == 1) {
			// 存储
			if (saveSubMenu == 0) {
				if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
					saveSubMenu = 1;
				} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
					reopenState();
					saveMenuClosed = true;
				}
			} else if (saveSubMenu == 1) {
				if (saveStatus == 1) {
					if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
						saveStatus = 0;
					} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
						saveSubMenu = 0;
					}
				} else if (saveStatus == 2) {
					if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
						saveSubMenu = 0;
					} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
						saveSubMenu = 0;
					}
				}
			}
		} else {
			if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
				previousSceneId = sceneId;
				sceneId = homeSceneId;
				returnLevel = Actor.player.level;
				returnPosX = Actor.player.posX;
				returnPosY = Actor.player.posY;

				saveMenuClosed = true;

				setState(10, 15, null);
			} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
				reopenState();
				saveMenuClosed = true;
			}
		}
	}

	/**
	 * Counts ticks only while the save entry is selected: the fifth tick in status 0 saves and
	 * sets status 2, and the count goes on until it passes 20, when the menu returns to its list
	 * and the popup closes, for example a save at tick 5 and closing at tick 21.
	 */
	private void updateSaveTimer() {
		if (saveCursor == 1) {
			if (saveStatus == 0) {
				choiceTimer++;

				if (choiceTimer == 5) {
					saveGame();
					saveStatus = 2;
				}
			} else if (saveStatus == 2) {
				choiceTimer++;

				if (choiceTimer > 20) {
					saveSubMenu = 0;
					choiceTimer = 0;
					saveStatus = 1;
					saveMenuClosed = true;
				}
			}
		}
	}

	private void drawSaveMenu(Painter g, Graphics g2) {
		fillScreen(g2, 0);

		if (saveSubMenu == 0) {
			for (int i = 0; i < saveMenuItems.length; i++) {
				g2.setColor(16777215);
				// Items are centred with lineHeight + 20 spacing over a halved offset, so two
				// items with lineHeight 14 land at y 46 and 63.
				g2.drawString(saveMenuItems[i], 64, 160 - saveMenuItems.length * (lineHeight + 20) + i * (lineHeight + 20) >> 1, 17);
				g2.setColor(16711680);
				g2.drawString(saveMenuItems[saveCursor], 64, 160 - saveMenuItems.length * (lineHeight + 20) + saveCursor * (lineHeight + 20) >> 1, 17);
			}
		} else if (saveSubMenu == 1) {
			if (saveStatus == 1) {
				drawPopupText(g, g2, "是否保存游戏");
			} else if (saveStatus == 0) {
				drawPopupText(g, g2, "正在保存游戏");
			} else if (saveStatus == 2) {
				drawPopupText(g, g2, "游戏保存成功");
			}
		}

		drawLeftHint(g);
		drawRightAltHint(g);
	}

	/**
	 * Writes the whole progress record; loadGame reads the same fields in the same order, and the
	 * tutorial hand-off in updateTutorialInput writes the same layout, so a format change has to
	 * be made in all three places.
	 */
	private static void saveGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("jsctgsms", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Layout: scene id, x, baseY, level, exp, hp, mp, hpMax and mpMax as ints, then
			// attack, defense, speed and luck as shorts, then gold as an int.
			dos.writeInt(sceneId);
			dos.writeInt(Actor.player.posX);
			dos.writeInt(Actor.player.baseY);
			dos.writeInt(Actor.player.level);
			dos.writeInt(Actor.player.exp);
			dos.writeInt(Actor.player.hp);
			dos.writeInt(Actor.player.mp);
			dos.writeInt(Actor.player.hpMax);
			dos.writeInt(Actor.player.mpMax);
			dos.writeShort(Actor.player.attack);
			dos.writeShort(Actor.player.defense);
			dos.writeShort(Actor.player.speed);
			dos.writeShort(Actor.player.luck);
			dos.writeInt(Actor.player.gold);

			// Inventory is a count, then an id and a byte count per entry; bag ids and skills,
			// each an id plus a level byte, follow it.
			dos.writeShort(inventory.count);

			for (int i = 0; i < inventory.count; i++) {
				Item item = inventory.items[i];
				dos.writeShort(item.id);
				dos.writeByte(item.count);
			}

			dos.writeShort(bagItems.count);
			for (int i = 0; i < bagItems.count; i++) {
				dos.writeShort(bagItems.items[i].id);
			}

			dos.writeShort(skillList.count);
			for (int i = 0; i < skillList.count; i++) {
				Skill sk = (Skill) skillList.get(i);
				dos.writeShort(sk.id);
				dos.writeByte(sk.level);
			}

			// Eight equip slots, each a type byte (-1 empty, 0 item, 1 skill) followed by an id
			// short.
			for (int i = 0; i < 8; i++) {
				Object slot = equipSlots.get(i);
				if (slot == null) {
					dos.writeByte(-1);
					dos.writeShort(-1);
				} else if ((slot instanceof Item)) {
					dos.writeByte(0);
					dos.writeShort(((Item) slot).id);
				} else {
					dos.writeByte(1);
					dos.writeShort(((Skill) slot).id);
				}
			}

			// Story flags with their count, then the visited table as nested byte lengths, where a
			// null part is written as length 0 and a null table as a single 0.
			dos.writeShort(storyFlags.length);
			for (int i = 0; i < storyFlags.length; i++) {
				dos.writeShort(storyFlags[i]);
			}

			if (visitedTiles != null) {
				dos.writeByte(visitedTiles.length);
				for (int i = 0; i < visitedTiles.length; i++) {
					if (visitedTiles[i] == null) {
						dos.writeByte(0);
					} else {
						dos.writeByte(visitedTiles[i].length);
						for (int j = 0; j < visitedTiles[i].length; j++) {
							if (visitedTiles[i][j] == null)
								dos.writeByte(0);
							else {
								dos.writeByte(visitedTiles[i][j].length);
								for (int k = 0; k < visitedTiles[i][j].length; k++)
									dos.writeBoolean(visitedTiles[i][j][k]);
							}
						}
					}
				}
			} else {
				dos.writeByte(0);
			}

			byte[] data = baos.toByteArray();
			// Record 1 is overwritten when the store already has a record; otherwise the record is
			// added.
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else {
				rs.addRecord(data, 0, data.length);
			}

			rs.closeRecordStore();
			dos.close();
		} catch (Exception e) {
			ErrorLog.report(e, "!!!save ");
		}
	}

	/**
	 * Reads the record saveGame writes into the return fields and rebuilds the inventory, bag,
	 * skills, equip slots, story flags and visited table; a failure is reported, and what was read
	 * so far stays in place.
	 */
	private static void loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("jsctgsms", false);
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			sceneId = dis.readInt();
			// The stored x and baseY go into returnTileX and returnTileY.
			returnTileX = dis.readInt();
			returnTileY = dis.readInt();
			returnLevel = dis.readInt();
			returnExp = dis.readInt();
			returnHp = dis.readInt();
			returnMp = dis.readInt();
			returnHpMax = dis.readInt();
			returnMpMax = dis.readInt();
			returnAttack = dis.readShort();
			returnDefense = dis.readShort();
			returnSpeed = dis.readShort();
			returnLuck = dis.readShort();
			returnGold = dis.readInt();

			inventory.clear();
			inventory = new ItemList();
			short itemCount = dis.readShort();

			for (int i = 0; i < itemCount; i++) {
				short itemId = dis.readShort();
				byte count = dis.readByte();

				// Each stored count becomes that many addById calls.
				for (int j = 0; j < count; j++) {
					inventory.addById(itemId);
				}
			}

			bagItems.clear();
			bagItems = new ItemList(8);
			short bagCount = dis.readShort();

			for (int i = 0; i < bagCount; i++) {
				short itemId = dis.readShort();
				// Bag id -1 gets a blank Item; any other id uses the inventory item with that id
				// and marks it equipped.
				if (itemId != -1) {
					Item item = inventory.findById(itemId);
					item.equipped = true;
					bagItems.set(item, i);
				} else
					bagItems.set(new Item(), i);
			}

			skillList.clear();

			short skillCount = dis.readShort();

			for (int i = 0; i < skillCount; i++) {
				Skill sk = new Skill(dis.readShort());
				byte level = dis.readByte();
				// Skills start at level 1 and get level - 1 levelUp calls, so level 3 means two
				// calls.
				for (int j = 1; j < level; j++) {
					sk.levelUp();
				}

				skillList.add(sk);
			}

			equipSlots.clear();
			equipSlots.resize(8);

			for (int i = 0; i < 8; i++) {
				byte type = dis.readByte();
				short id = dis.readShort();

				if (type == 0) {
					// An equip slot takes the first inventory item or skill with its id; type -1
					// leaves it empty.
					for (int j = 0; j < inventory.count; j++) {
						Item item = inventory.items[j];

						if (id == item.id) {
							equipSlots.set(item, i);
							break;
						}
					}
				} else if (type == 1) {
					for (int j = 0; j < skillList.count; j++) {
						Skill sk = (Skill) skillList.get(j);
						if (id == sk.id) {
							equipSlots.set(sk, i);
							break;
						}
					}
				} else
					equipSlots.set(null, i);
			}

			// The stored count must not exceed the 200 entries of storyFlags.
			short storyLength = dis.readShort();
			for (int i = 0; i < storyLength; i++) {
				storyFlags[i] = dis.readShort();
			}

			byte tileMapSize = dis.readByte();
			if (tileMapSize > 0) {
				visitedTiles = new boolean[tileMapSize][][];

				for (int i = 0; i < tileMapSize; i++) {
					byte level = dis.readByte();
					// Zero lengths leave that part of the table null, matching how saveGame writes
					// null parts.
					if (level <= 0) {
						continue;
					}

					visitedTiles[i] = new boolean[level][];
					for (int j = 0; j < level; j++) {
						byte layer = dis.readByte();
						if (layer <= 0) {
							continue;
						}

						visitedTiles[i][j] = new boolean[layer];
						for (int k = 0; k < layer; k++) {
							visitedTiles[i][j][k] = dis.readBoolean();
						}
					}
				}
			}

			rs.closeRecordStore();
			closeStream(dis);
		} catch (Exception e) {
			ErrorLog.report(e, "!!!lod");
		}
	}

	/**
	 * False when the store is missing, since opening without create throws, or when it holds no
	 * record.
	 */
	private static boolean hasSaveRecord() {
		try {
			RecordStore rs = RecordStore.openRecordStore("jsctgsms", false);
			boolean found = rs.getNumRecords() > 0;
			rs.closeRecordStore();

			return found;
		} catch (Exception e) {
		}
		return false;
	}

	// maps a pixel position to a diamond-shaped tile of layer 2
	private static int pixelToTile(int pixelX, int pixelY) {
		int row = 0;
		int col = 0;
		// Tests whether the pixel lies in the diamond centred in its rectangular cell; inside, it
		// gets that cell's column and an even row, outside it is shifted half a tile and gets an
		// odd row. With 32 by 16 tiles, pixel (40, 10) has centre (48, 8), dx -64 and dy 32, a sum
		// of 96 within 128, so column 1, row 0.
		int centerX = pixelX / layer2TileW * layer2TileW + layer2TileW / 2;
		int centerY = pixelY / layer2TileH * layer2TileH + layer2TileH / 2;
		int dx = (pixelX - centerX) * layer2TileH / 2;
		int dy = (pixelY - centerY) * layer2TileW / 2;

		if (Math.abs(dx) + Math.abs(dy) <= layer2TileW * layer2TileH / 4) {
			col = pixelX / layer2TileW;
			row = pixelY / layer2TileH * 2;
		} else {
			pixelX -= layer2TileW / 2;
			pixelY -= layer2TileH / 2;
			col = pixelX / layer2TileW;
			row = pixelY / layer2TileH * 2 + 1;
		}

		return col << 16 | row;
	}

	/**
	 * Packs the layer-0 cell of a pixel position as column << 16 | row.
	 */
	private static int tileIndex(int col, int row) {
		return col / tileW << 16 | row / tileH;
	}

	/**
	 * Returns the cell value minus one, so -1 both for empty cells and outside the map; direct
	 * takes tile indices checked against layer 0, layer 2 takes pixels mapped by pixelToTile when
	 * isometric, and other layers take pixels divided by layer 0's tile size.
	 */
	public static int tileAt(int col, int row, int layer, boolean isometric, boolean direct) {
		int col2 = 0;
		int row2 = 0;
		int index = 0;

		if (direct) {
			if ((col >= 0) && (row >= 0) && (col < layer0Cols) && (row < layer0Rows))
				return mapLayers[layer][row][col] - 1;
			else
				return -1;
		} else if (layer == 2) {
			index = tileIndex(col, row);
			if (isometric)
				index = pixelToTile(col, row);
			col2 = (index & 0xFFFF0000) >> 16;
			row2 = index & 0xFFFF;
			if ((col2 >= 0) && (row2 >= 0) && (col2 < layer2Cols) && (row2 < layer2Rows))
				return mapLayers[layer][row2][col2] - 1;
			else
				return -1;
		} else {
			index = tileIndex(col, row);
			col2 = (index & 0xFFFF0000) >> 16;
			row2 = index & 0xFFFF;
			if ((col2 >= 0) && (row2 >= 0) && (col2 < layer0Cols) && (row2 < layer0Rows))
				return mapLayers[layer][row2][col2] - 1;
			else
				return -1;
		}
	}

	/**
	 * Recursive merge sort by depth; compareActors uses <=, so actors with equal depth keep their
	 * order.
	 */
	private void sortActors(Actor[] actorList, int count) {
		if (count > 1) {
			Actor[] left = new Actor[count >> 1];
			Actor[] right = new Actor[count - (count >> 1)];

			for (int i = 0; i < count >> 1; i++) {
				left[i] = actorList[i];
			}
			for (int i = count >> 1; i < count; i++) {
				right[i - (count >> 1)] = actorList[i];
			}

			sortActors(left, count >> 1);
			sortActors(right, count - (count >> 1));
			mergeActors(actorList, left, right, count >> 1, count - (count >> 1));
		}
	}

	private void mergeActors(Actor[] result, Actor[] left, Actor[] right, int leftCount, int rightCount) {
		if (Animation.isSuspended()) {
			return;
		}

		int leftIndex = 0;
		int rightIndex = 0;

		for (int i = 0; i < leftCount + rightCount; i++) {
			if ((leftIndex < leftCount) && (rightIndex < rightCount) && (compareActors(left[leftIndex], right[rightIndex]))) {
				result[i] = left[leftIndex];
				leftIndex++;
			} else if ((leftIndex < leftCount) && (rightIndex < rightCount) && (!compareActors(left[leftIndex], right[rightIndex]))) {
				result[i] = right[rightIndex];
				rightIndex++;
			} else if (leftIndex >= leftCount) {
				result[i] = right[rightIndex];
				rightIndex++;
			} else if (rightIndex >= rightCount) {
				result[i] = left[leftIndex];
				leftIndex++;
			}
		}
	}

	/**
	 * Depth is baseY times sortWeight; smaller values are drawn first, so larger ones appear in
	 * front.
	 */
	private static boolean compareActors(Actor left, Actor right) {
		return left.baseY * left.sortWeight <= right.baseY * right.sortWeight;
	}

	/**
	 * Big-endian signed 16-bit read.
	 */
	private static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[(offset + 1)] & 0xFF));
	}

	private static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
		System.arraycopy(source, offset, target, 0, target.length);
		return target;
	}

	/**
	 * Returns the cached UI image and loads it on first use; a failed load is reported and returns
	 * null.
	 */
	private static Image loadImage(int id) {
		if (uiImages[id] == null) {
			try {
				uiImages[id] = Image.createImage(UiImages.files[id]);
			} catch (IOException e) {
				ErrorLog.report(e, "!!! " + UiImages.files[id]);
			}
		}

		return uiImages[id];
	}

	private static void loadImages(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			loadImage(ids[i]);
		}
	}

	private static void releaseImages(int[] ids) {
		for (int i = 0; i < ids.length; i++)
			uiImages[ids[i]] = null;
	}

	private static void forgetImage(Image image) {
		if (image == null) {
			return;
		}
		for (int i = 0; i < uiImages.length; i++)
			if (image.equals(uiImages[i])) {
				uiImages[i] = null;
				return;
			}
	}

	private static void releaseImage(int id) {
		uiImages[id] = null;
	}

	/**
	 * Game loop: returns at once if Animation reports a halt; otherwise it repeats input, tick and
	 * paint with at least 30 ms between frames until exit is requested, printing any frame's
	 * exception and going on, then destroys the current player and quits.
	 */
	public final void run() {
		if (Animation.isHalted()) {
			return;
		}

		while (!this.exitRequested) {
			try {
				Animation.tick();
				updateState();
				tickState();
				repaint();
				serviceRepaints();
				waitFrames(30);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		stopMusicPlayer(currentMusic, true);
		main.quit();
	}

	/**
	 * Yields until the given number of milliseconds have passed since the call.
	 */
	private static void waitFrames(int frames) {
		long startTime = System.currentTimeMillis();

		do
			Thread.yield();
		while (System.currentTimeMillis() - startTime < frames);
	}

	/**
	 * Stops the current track without destroying it and pauses an unpaused world.
	 */
	public final void hideNotify() {
		if ((!wasHidden) || (!appHidden)) {
			wasHidden = true;
			appHidden = true;
			stopMusicPlayer(currentMusic, false);
		}

		if ((this.currentState == 10) && (!this.paused)) {
			this.pauseGame();
		}
	}

	/**
	 * Restarts the recorded track unless the game is paused; a paused game restarts it in
	 * resumeGame.
	 */
	public final void showNotify() {
		if ((wasHidden) || (appHidden)) {
			wasHidden = false;
			appHidden = false;

			if (!this.paused)
				playMusic(currentMusic, currentMusicLoops);
		}
	}

	private static DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	// archive header: entry count, then 6 bytes per entry (4-byte end offset, 2-byte link to a shared entry or -1)
	private static DataInputStream openArchiveEntry(String path, int index) throws Exception {
		DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));

		archiveCount = input.readUnsignedShort();

		archiveOffsets = new byte[archiveCount * 6];

		input.readFully(archiveOffsets, 0, archiveCount * 6);

		int cursor;
		// A link of -1 means the entry has its own data, starting where the previous entry ends (0
		// for entry 0); otherwise it starts where entry link starts. An end of -1 marks an entry
		// without data, so the loops walk back to the nearest earlier real end.
		short link = (short) readUnsigned(archiveOffsets, index * 6 + 4, 2);

		if (link == -1) {
			cursor = index > 0 ? readUnsigned(archiveOffsets,
					(index - 1) * 6, 4) : 0;

			for (int i = index - 1; cursor == -1; i--)
				cursor = readUnsigned(archiveOffsets, i * 6, 4);
		} else {
			cursor = link > 0 ? readUnsigned(archiveOffsets,
					(link - 1) * 6, 4) : 0;
			for (int i = link - 1; cursor == -1; i--) {
				cursor = readUnsigned(archiveOffsets, i * 6, 4);
			}
		}

		// Offsets count from the end of the header just read, so skip lands on the entry's first
		// byte.
		input.skip(cursor);

		return input;
	}

	/**
	 * Closing also drops the archive header, so sizes have to be taken before this call.
	 */
	private static void closeStream(DataInputStream input) throws IOException {
		input.close();
		archiveOffsets = null;
		System.gc();
	}

	/**
	 * Size is the entry's end minus the previous entry's end, so ends 500 and 820 give 320 bytes.
	 */
	private static int archiveSize(int index) {
		int cursor = 0;

		if (index > 0) {
			cursor = readUnsigned(archiveOffsets, (index - 1) * 6, 4);
		}

		return readUnsigned(archiveOffsets, index * 6, 4) - cursor;
	}

	/**
	 * Big-endian unsigned read of count bytes; with count 4, a set top bit gives a negative int,
	 * which the -1 end markers rely on.
	 */
	public static int readUnsigned(byte[] data, int offset, int count) {
		int result = 0;
		for (int i = 0; i < count; i++) {
			result <<= 8;
			result |= data[(offset + i)] & 0xFF;
		}
		return result;
	}

	private static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 128, 160);
	}

	/**
	 * Soft-key hints are frames of image 8 drawn in the bottom corners, at x 0 on the left and x
	 * 108 on the right.
	 */
	private static void drawLeftHint(Painter g) {
		g.drawFrame(1, loadImage(8), 0, 140, 0, 20, 20, 20);
	}

	private static void drawRightHint(Painter g) {
		g.drawFrame(2, loadImage(8), 108, 140, 0, 20, 20, 20);
	}

	private static void drawLeftAltHint(Painter g) {
		g.drawFrame(3, loadImage(8), 0, 140, 0, 20, 20, 20);
	}

	private static void drawRightAltHint(Painter g) {
		g.drawFrame(4, loadImage(8), 108, 140, 0, 20, 20, 20);
	}

	private static void drawCenterHint(Painter g) {
		g.drawFrame(5, loadImage(8), 64, 80, 0, 3, 20, 20);
	}

	public final Painter wrapPainter(Graphics g) {
		return PainterFactory.create(g);
	}

	public static boolean isCheatActive() {
		if (cheatLevel != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Stores each nonzero key in cheatInput and counts positions that match cheatCode; since it
	 * returns early once a cheat is active, cheatLevel is 0 below, so 10 matches set 2, 8 or 9 set
	 * 1, and fewer leave 0.
	 */
	private static void checkCheat(int key) {
		if (key == 0 || isCheatActive()) {
			return;
		}

		cheatInput[cheatIndex++] = key;

		byte corrects = 0;

		for (byte i = 0; i < cheatInput.length; i++) {
			if (cheatInput[i] == cheatCode[i]) {
				corrects++;
			}
		}

		if (corrects > cheatInput.length - 1 && cheatLevel != 2) {
			cheatLevel = 2;
		} else if (corrects > cheatInput.length - 3 && cheatLevel != 1) {
			cheatLevel = 1;
		} else {
			cheatLevel = 0;
		}

		// Entry restarts after the tenth key or on key code 48.
		if (cheatIndex + 1 > cheatInput.length || key == 48) {
			cheatIndex = 0;
			cheatInput = new int[cheatCode.length];
		}
	}

	private static void drawCheatHint(Painter g, Graphics g2) {
		// Once a cheat is active, cheatIndex serves as a frame counter, and the marker is drawn
		// until it reaches 40.
		if (cheatIndex < 40 && isCheatActive() && cheatLevel > 0) {
			short[] tests = {0x48, 0x69, 0x51, 0x4E};
			g2.setColor(0x00FF00);
			for (int i = 0; i < tests.length; i++) {
				g2.drawChar((char) tests[i], 64 + latinCharWidth, 80, 17);
			}
			cheatIndex++;
		}
	}

	private void collectGarbage() {
		System.gc();
	}

	private static void drawBanner(Graphics g) {
		if (!bannerActive) {
			return;
		}

		// Scrolls 6 pixels left per frame; text 100 pixels wide restarts at x 128 once scrollX
		// drops below -100.
		scrollX -= 6;

		if (scrollX + font.stringWidth(messageText) < 0) {
			scrollX = 128;
		}

		g.setColor(0);
		g.fillRect(0, BANNER_TOP, 127, PANEL_HEIGHT);

		g.setColor(13027014);
		g.drawRect(0, BANNER_TOP, 127, PANEL_HEIGHT);

		g.setColor(16777215);
		g.drawString(messageText, 2 + scrollX, BANNER_TOP + 2, 0);
	}

	/**
	 * Tutorial input while the banner holds the world: clears tutorialInput, maps a key or a
	 * condition to an input code for the current tutorialMode, then advances the tutorial when
	 * that code equals tutorialTarget.
	 */
	private void updateTutorialInput() {
		Actor.tutorialInput = -1;

		// Outside modes 2 to 4, each key sets its own input code and player action; in mode 6 any
		// such key becomes code 12 and locks the tutorial.
		if ((Actor.tutorialMode != 2) && (Actor.tutorialMode != 3) && (Actor.tutorialMode != 4)) {
			if (KeyCanvas.isKeyHeld(513)) {
				Actor.tutorialPending = true;

				Actor.tutorialInput = 4;

				if (Actor.tutorialMode == 6) {
					Actor.tutorialInput = 12;
					Actor.tutorialPending = false;
					Actor.tutorialLocked = true;
				}

				Actor.player.setAction(18);
			} else if (KeyCanvas.isKeyHeld(1024) || KeyCanvas.isKeyHeld(KeyCanvas.RIGHT)) {
				Actor.tutorialPending = true;

				Actor.tutorialInput = 5;

				if (Actor.tutorialMode == 6) {
					Actor.tutorialInput = 12;
					Actor.tutorialPending = false;
					Actor.tutorialLocked = true;
				}

				Actor.player.setAction(18);
			} else if (KeyCanvas.isKeyPressed(256) || KeyCanvas.isKeyPressed(KeyCanvas.UP)) {
				Actor.tutorialPending = true;

				Actor.tutorialInput = 0;

				Actor.player.direction &= ~Actor.faceRight;
				Actor.player.direction |= Actor.faceLeft;

				if (Actor.tutorialMode == 6) {
					Actor.tutorialInput = 12;
					Actor.tutorialPending = false;
					Actor.tutorialLocked = true;
				}

				Actor.player.setAction(2);
			} else if (KeyCanvas.isKeyPressed(2048) || KeyCanvas.isKeyPressed(KeyCanvas.DOWN)) {
				Actor.tutorialPending = true;

				Actor.tutorialInput = 1;

				Actor.player.direction &= ~Actor.faceLeft;
				Actor.player.direction |= Actor.faceRight;

				if (Actor.tutorialMode == 6) {
					Actor.tutorialInput = 12;
					Actor.tutorialPending = false;
					Actor.tutorialLocked = true;
				}

				Actor.player.setAction(2);
			} else if (KeyCanvas.isKeyPressed(1029)) {
				Actor.tutorialPending = true;

				Actor.tutorialInput = 2;

				Actor.player.direction = Actor.faceUp;

				if (Actor.tutorialMode == 6) {
					Actor.tutorialInput = 12;
					Actor.tutorialPending = false;
					Actor.tutorialLocked = true;
				}

				Actor.player.setAction(1);
			} else if (KeyCanvas.isKeyPressed(514)) {
				Actor.tutorialPending = true;

				Actor.tutorialInput = 3;

				Actor.player.direction = Actor.faceDown;

				if (Actor.tutorialMode == 6) {
					Actor.tutorialInput = 12;
					Actor.tutorialPending = false;
					Actor.tutorialLocked = true;
				}

				Actor.player.setAction(1);
			} else if (KeyCanvas.isKeyPressed(KeyCanvas.FIRE)) {
				Actor.tutorialPending = true;

				if (Actor.tutorialMode == 6) {
					Actor.tutorialInput = 12;
					Actor.tutorialPending = false;
					Actor.tutorialLocked = true;
				}
				if (Actor.player.armed)
					Actor.player.setAction(Actor.player.attackAction);
				else if (Actor.player.attackAction == 10)
					Actor.player.setAction(Actor.player.attackAction + 1);
				else {
					Actor.player.setAction(10);
				}
			} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT)) {
				Actor.tutorialPending = true;

				Actor.tutorialInput = 10;
			} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
				Actor.tutorialPending = false;

				Actor.tutorialInput = 10;
			}

			// Target 100 is met without any key.
			if (Actor.tutorialTarget == 100) {
				Actor.tutorialInput = 100;
				Actor.tutorialPending = true;
			}
		} else if (Actor.tutorialMode == 2) {
			Actor.player.stopAction();

			if (equipSlots.get(1) == null) {
				Actor.tutorialInput = 6;
				Actor.tutorialPending = true;
			}
		} else if (Actor.tutorialMode == 3) {
			Actor.player.stopAction();

			if (equipSlots.get(0) == null) {
				Actor.tutorialInput = 7;
				Actor.tutorialPending = true;
			}
		} else if (Actor.tutorialMode == 4) {
			Actor.player.stopAction();

			if (Actor.player.mp < Actor.player.mpMax) {
				Actor.tutorialInput = 8;
				Actor.tutorialPending = true;
			}
		}

		// Mode 6 stays locked until the inventory holds the item named 方解石, which sets code 12 and
		// unlocks it.
		if (Actor.tutorialMode == 6) {
			Actor.tutorialLocked = true;

			for (int i = 0; i < itemList.length; i++) {
				int id = -1;

				if (itemList[i].name.equals("方解石"))
					id = itemList[i].id;
				if ((inventory.indexOf(id) == -1) || (id == -1))
					continue;
				Actor.tutorialInput = 12;
				Actor.tutorialPending = true;
				Actor.tutorialLocked = false;
			}
		}

		// 菜单显示时 处理菜单内的输入
		if (Actor.tutorialMode == 7) {
			// Mode 7 handles save-menu keys itself while the save popup is open, and unlocks once
			// a shop is open.
			Actor.tutorialLocked = true;
			Actor.tutorialInput = 13;

			if (!saveMenuClosed) {
				if (KeyCanvas.isKeyPressed(260) && saveCursor > 0) {
					saveCursor--;
				}

				if (KeyCanvas.isKeyPressed(2056) && saveCursor < saveMenuItems.length - 1) {
					saveCursor++;
				}

				if (saveCursor == 0) {
					if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
						reopenState();
						saveMenuClosed = true;
					}
				} else if (saveCursor == 1) {
					if (saveSubMenu == 0) {
						if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
							saveSubMenu = 1;
						}
					} else if (saveSubMenu == 1) {
						if (saveStatus == 1) {
							if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
								saveStatus = 0;
							} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
								saveSubMenu = 0;
							}
						} else if (saveStatus == 2) {
							if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
								saveSubMenu = 0;
							} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
								saveSubMenu = 0;
							}
						}
					}
				} else if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_LEFT | KeyCanvas.FIRE)) {
					previousSceneId = 1;
					sceneId = homeSceneId;
					returnLevel = Actor.player.level;
					returnPosX = Actor.player.posX;
					returnPosY = Actor.player.posY;

					saveMenuClosed = true;
					setState(10, 15, null);
				}
			}
			if (shopOpen) {
				Actor.tutorialLocked = false;
			}
		}

		// Mode 8 ends the tutorial once the item named 粗纸符_良 is in the inventory: the banner
		// closes and the tutorial fields are set to -2 with step 1.
		if (Actor.tutorialMode == 8) {
			Actor.tutorialLocked = true;

			Actor.tutorialInput = 14;

			for (int i = 0; i < itemList.length; i++) {
				int id = -1;

				if (itemList[i].name.equals("粗纸符_良")) {
					id = itemList[i].id;
				}

				if ((inventory.indexOf(id) != -1) && (id != -1)) {
					Actor.tutorialInput = 14;
					Actor.tutorialPending = true;
					Actor.tutorialLocked = false;

					interactionEnabled = true;

					bannerActive = false;

					Actor.tutorialStep = 1;
					Actor.tutorialInput = -2;
					Actor.tutorialTarget = -2;
					Actor.tutorialMode = -2;
					Actor.tutorialPending = false;
					Actor.tutorialLocked = false;
				}
			}
		}

		// 有输入跳转时 并且可以点击
		if (Actor.tutorialInput != -1) {
			// A matched code while menuHoldCount is 0 and nothing is pending advances to the next
			// step; mode 0 with code 10 also moves the game to scene 6.
			if ((Actor.tutorialInput == Actor.tutorialTarget) && (menuHoldCount == 0) && (!Actor.tutorialPending)) {
				// The player's stats go into the return fields before the scene switch, and unless
				// the game was continued a save is written with scene 6 as its scene.
				if ((Actor.tutorialMode == 0) && (Actor.tutorialInput == 10)) {
					actors[6].setFlag(8, true);

					saveOnEnter = true;

					sceneId = 6;
					returnTileX = -1;
					returnTileY = -1;
					returnLevel = Actor.player.level;
					returnExp = Actor.player.exp;
					returnHp = Actor.player.hp;
					returnMp = Actor.player.mp;
					returnAttack = Actor.player.attack;
					returnDefense = Actor.player.defense;
					returnSpeed = Actor.player.speed;
					returnLuck = Actor.player.luck;
					returnGold = Actor.player.gold;
					returnHpMax = Actor.player.hpMax;
					returnMpMax = Actor.player.mpMax;

					if (!getInstance().continueRequested) {
						choiceTimer = 0;
						saveStatus = 0;
						saveCursor = 0;
						saveSubMenu = 0;
						saveMenuClosed = false;

						Actor.player.setAction(0);

						// Same record layout as saveGame, so loadGame reads it back.
						try {
							RecordStore rs = RecordStore.openRecordStore("jsctgsms", true);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);

							dos.writeInt(sceneId);
							dos.writeInt(Actor.player.posX);
							dos.writeInt(Actor.player.baseY);
							dos.writeInt(Actor.player.level);
							dos.writeInt(Actor.player.exp);
							dos.writeInt(Actor.player.hp);
							dos.writeInt(Actor.player.mp);
							dos.writeInt(Actor.player.hpMax);
							dos.writeInt(Actor.player.mpMax);
							dos.writeShort(Actor.player.attack);
							dos.writeShort(Actor.player.defense);
							dos.writeShort(Actor.player.speed);
							dos.writeShort(Actor.player.luck);
							dos.writeInt(Actor.player.gold);
							dos.writeShort(inventory.count);
							for (int i = 0; i < inventory.count; i++) {
								Item item = inventory.items[i];
								dos.writeShort(item.id);
								dos.writeByte(item.count);
							}
							dos.writeShort(bagItems.count);
							for (int i = 0; i < bagItems.count; i++)
								dos.writeShort(bagItems.items[i].id);
							dos.writeShort(skillList.count);
							for (int i = 0; i < skillList.count; i++) {
								Skill sk = (Skill) skillList.get(i);
								dos.writeShort(sk.id);
								dos.writeByte(sk.level);
							}
							for (int i = 0; i < 8; i++) {
								Object slot = equipSlots.get(i);
								if (slot == null) {
									dos.writeByte(-1);
									dos.writeShort(-1);
								} else if ((slot instanceof Item)) {
									dos.writeByte(0);
									dos.writeShort(((Item) slot).id);
								} else {
									dos.writeByte(1);
									dos.writeShort(((Skill) slot).id);
								}
							}
							dos.writeShort(storyFlags.length);
							for (int i = 0; i < storyFlags.length; i++) {
								dos.writeShort(storyFlags[i]);
							}

							if (visitedTiles != null) {
								dos.writeByte(visitedTiles.length);
								for (int i = 0; i < visitedTiles.length; i++) {
									if (visitedTiles[i] == null) {
										dos.writeByte(0);
									} else {
										dos.writeByte(visitedTiles[i].length);
										for (int j = 0; j < visitedTiles[i].length; j++) {
											if (visitedTiles[i][j] == null)
												dos.writeByte(0);
											else {
												dos.writeByte(visitedTiles[i][j].length);
												for (int k = 0; k < visitedTiles[i][j].length; k++)
													dos.writeBoolean(visitedTiles[i][j][k]);
											}
										}
									}
								}
							} else {
								dos.writeByte(0);
							}

							byte[] data = baos.toByteArray();
							if (rs.getNumRecords() > 0)
								rs.setRecord(1, data, 0, data.length);
							else {
								rs.addRecord(data, 0, data.length);
							}

							rs.closeRecordStore();
							dos.close();
						} catch (Exception e) {
							ErrorLog.report(e, "!!!save ");
						}
					}
					Actor.tutorialStep = 1;
					interactionEnabled = true;
					Actor.tutorialPending = false;
					bannerActive = false;

					// Flags 15 reload the world in scene 6 with the animated loader.
					getInstance().setState(10, 15, null);

					return;
				}

				Actor.tutorialStep = 1;
				interactionEnabled = true;
				Actor.tutorialPending = false;

				return;
			}

			// A match that arrives while an input is pending also advances the step.
			if ((Actor.tutorialInput == Actor.tutorialTarget) && (menuHoldCount == 0) && (Actor.tutorialPending)) {
				Actor.tutorialStep = 1;
				interactionEnabled = true;
				Actor.tutorialPending = false;
			}
		}
	}

	/**
	 * Starts the message just off the right edge and disables interaction, which holds the world
	 * update and sends input to updateTutorialInput.
	 */
	public static void showBanner(String message) {
		scrollX = 128;
		bannerActive = true;
		interactionEnabled = false;
		messageText = message;

		KeyCanvas.clearKeys();
	}

	private static void resetMessage() {
		bannerActive = false;
		interactionEnabled = true;
	}

	public static void clearMessage() {
		resetMessage();
		messageText = null;
	}

	/**
	 * Starts scrolling text just below the screen; holdAtEnd makes it end by itself after resting
	 * at the end, and otherwise it waits to be skipped.
	 */
	private static void showCreditsFull(String text, boolean blackBg, boolean holdAtEnd, Image image) {
		creditsLines = TextWrap.wrap(text, font, 128, '^');
		creditsHeight = creditsLines.length * lineHeight;
		creditsY = 160;
		notInCredits = false;
		skipHintVisible = false;
		skipActive = true;
		creditsFrames = 0;
		creditsBlackBg = blackBg;
		creditsImage = image;
		creditsHoldAtEnd = holdAtEnd;
	}

	/**
	 * Moves the text up 2 pixels per tick until its bottom would pass y 112, then holds it there:
	 * 5 lines of 14 pixels rest at creditsY 42 from the 60th tick, and with holdAtEnd the 42nd
	 * held tick ends them.
	 */
	private static void scrollCredits() {
		creditsY -= 2;

		int bottom = creditsY + creditsHeight;
		if (bottom < 112) {
			skipHintVisible = true;
			creditsY += 2;

			if ((creditsHoldAtEnd) && ((creditsFrames++) > 40)) {
				notInCredits = true;
				endCredits();
			}
		}
	}

	/**
	 * Ends the text and its skip hint and drops its image from the UI cache; if there was an
	 * image, animation 0's images are bound again, and with creditsReturn set it also goes back to
	 * the main menu.
	 */
	private static void endCredits() {
		skipHintVisible = false;
		skipActive = false;
		creditsLines = null;
		notInCredits = true;

		forgetImage(creditsImage);

		if (creditsImage != null) {
			loadAnimImages(0);
			creditsImage = null;
		}

		if (getInstance().creditsReturn) {
			getInstance().setState(4, 15, null);
			getInstance().creditsReturn = false;
			resetFade();
		}
	}

	private static void drawCredits(Painter g, Graphics g2) {
		if (creditsBlackBg) {
			g2.setColor(0);
			g2.fillRect(0, 0, 128, 160);
		}

		if (creditsImage != null) {
			g.drawImage(creditsImage, 64, 80, 0, 3);
		}

		for (int i = 0; i < creditsLines.length; i++) {
			g2.setColor(3355443);
			// Each line is drawn twice, the first one pixel down and right, to form a shadow.
			g2.drawString(creditsLines[i], 64 + 1, i * lineHeight + creditsY + 1, 17);
			g2.setColor(16777215);
			g2.drawString(creditsLines[i], 64, i * lineHeight + creditsY, 17);
		}
	}

	/**
	 * Pausing stops and destroys the player; resumeGame creates it again through playMusic.
	 */
	private void pauseGame() {
		this.paused = true;

		stopMusic();

		KeyCanvas.clearKeys();
	}

	private void resumeGame() {
		this.paused = false;

		playMusic(currentMusic, currentMusicLoops);

		KeyCanvas.clearKeys();
	}

	/**
	 * Draws the text at the eight one-pixel offsets in the stroke colour, then once in the fill
	 * colour on top.
	 */
	private static void drawOutlinedText(Graphics g2, String text, int x, int y, int strokeColor, int fillColor, int anchor) {
		g2.setFont(font);
		g2.setColor(strokeColor);
		g2.drawString(text, x + 1, y, anchor);
		g2.drawString(text, x - 1, y, anchor);
		g2.drawString(text, x, y + 1, anchor);
		g2.drawString(text, x, y - 1, anchor);
		g2.drawString(text, x + 1, y + 1, anchor);
		g2.drawString(text, x - 1, y - 1, anchor);
		g2.drawString(text, x + 1, y - 1, anchor);
		g2.drawString(text, x - 1, y + 1, anchor);
		g2.setColor(fillColor);
		g2.drawString(text, x, y, anchor);
	}

	/**
	 * The pause notice covers the whole screen.
	 */
	private void drawPaused(Painter g, Graphics g2) {
		if ((this.currentState == 10) && (!skipActive)) {
			drawWorld(g, g2);
		}

		g2.setColor(0);
		g2.fillRect(0, 0, 128, 160);

		g2.setColor(0xffffff);
		g2.drawString("暂停中", 64, 80, 17);

		drawRightHint(g);
	}

	private void updatePausedInput() {
		if (Animation.isHalted()) {
			return;
		}
		// Right soft resumes, and keys are cleared again so the press does not reach the world.
		if (KeyCanvas.isKeyPressed(KeyCanvas.SOFT_RIGHT)) {
			resumeGame();
			KeyCanvas.clearKeys();
		}
	}
}
