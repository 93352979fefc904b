/*
 * Keeps one actor of a scene: loadFromScene fills it from a scene record, or spawn turns it into
 * an effect, and prepare must follow to bind its animation frames and start action 0, or loop
 * sequence 0 when it has no action table. For the PLAYER kind, prepare also sets the static
 * player, its stats from applyLevel, and any values GameScreen left for it. Each frame, update
 * moves owned effects and advances other actors to their next action when a one-shot sequence
 * ends, then reads the player's keys. All timing runs off Animation.clock against the tick at
 * which each sequence started.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A scene actor (the player among them) or an effect spawned in play.
public final class Actor {
	public static final int PLAYER = 0;
	public static final int EFFECT = -2;
	public static final int WALK_STEP = 2;
	/**
	 * Key masks for the four shortcut positions; position k on bar b uses equipment slot b * 4 +
	 * k, so on bar 1 the first key uses slot 4.
	 */
	public static final int[] shortcutKeys = {256, 512, 1024, 2048};
	public static Actor player;
	/**
	 * Direction bits; a horizontal bit can sit beside a vertical one, but an up or down key
	 * replaces every bit.
	 */
	public static final int faceLeft = 1;
	public static final int faceRight = 2;
	public static final int faceUp = 4;
	public static final int faceDown = 8;
	public static int tutorialMode;
	public static int tutorialTarget;
	public static int tutorialInput;
	public static int tutorialStep;
	public static boolean tutorialPending;
	public static boolean tutorialLocked;
	public static String infoText = "";
	/**
	 * Toggles between 0 and 1 and picks which four equipment slots the shortcut keys reach.
	 */
	public static int shortcutBar;
	public int slot = -1;
	public Animation animation;
	public int animIndex;
	public Image[] frames;
	public int sortWeight = 1;
	public int posX;
	public int posY;
	/**
	 * The ground line; every move here writes posY and baseY together.
	 */
	public int baseY;
	public int followOffsetX;
	public int followOffsetY;
	public int followSpeedX;
	public int followSpeedY;
	public int direction;
	public Actor owner;
	public int level;
	public int exp;
	public int expMax;
	public int hp;
	public int hpMax;
	public int mp;
	public int mpMax;
	public short attack;
	public short defense;
	public short speed;
	public short luck;
	public int gold;
	public int attackBonus;
	public int defenseBonus;
	public int levelBonus;
	// 6 values an action: sequence, loops (1), next action, skill id, skill's action (1), power
	public short[] actionTable;
	public boolean armed;
	public int attackAction = 10;
	/**
	 * The row of actionTable now running; its values start at n * 6.
	 */
	public int action;
	/**
	 * -1 on a cleared actor, PLAYER or EFFECT, otherwise the scene's value for the record.
	 */
	public int kind = -1;
	/**
	 * For an effect, the pixels it travels each frame.
	 */
	public int value;
	/**
	 * Bit 16 hides and freezes the actor, bit 8 keeps the player from reading keys, and bit 64 is
	 * set when an owned effect's sequence ends.
	 */
	private int flags;
	private int sequence;
	private boolean loop;
	private int sequenceStart;

	/**
	 * Leaves position and stats as they were; loadFromScene and spawn call it first so that a
	 * reused actor drops its old owner, table and flags.
	 */
	public void clear() {
		flags = 0;
		kind = -1;
		value = 0;
		animation = null;
		owner = null;
		actionTable = null;
		direction = 0;
		sortWeight = 1;
	}

	// record i of the scene: u16 length, u16 animation, u32 kind, s16 x, s16 y, u8 direction, u8 level,
	// four u16 points, u8 action count, then 6 bytes an action
	public void loadFromScene(int i) {
		byte[] data = GameScreen.sceneData;
		int at = GameScreen.sceneActorOffsets[i];
		clear();
		slot = i;
		animIndex = GameScreen.readUnsigned(data, at + 2, 2);
		kind = GameScreen.sceneActorValues[i];
		// The cast sign-extends the u16, so a stored 0xFFF0 gives x = -16.
		posX = (short) GameScreen.readUnsigned(data, at + 8, 2);
		baseY = posY = (short) GameScreen.readUnsigned(data, at + 10, 2);
		direction = data[at + 12];
		level = data[at + 13];
		// Each action byte is stored sign-extended, so table values run from -128 to 127.
		actionTable = new short[data[at + 22] * 6];
		for (int k = 0; k < actionTable.length; k++) {
			actionTable[k] = data[at + 23 + k];
		}
	}

	/**
	 * Reuses this actor as an effect and returns it for chaining; owner and direction stay cleared
	 * until they are set.
	 */
	public Actor spawn(int slot, int animIndex, int value) {
		clear();
		this.slot = slot;
		this.animIndex = animIndex;
		this.value = value;
		kind = EFFECT;
		return this;
	}

	public void prepare() {
		animation = GameScreen.animations[animIndex];
		frames = new Image[animation.imageIds.length];
		for (int j = 0; j < frames.length; j++) {
			frames[j] = GameScreen.animImages[animation.imageIds[j]];
		}
		if (kind == PLAYER) {
			player = this;
			// The hp and mp caps here use the old values; the next two lines then fill both to the
			// new maxima.
			applyLevel(level);
			hp = hpMax;
			mp = mpMax;
			takeReturnValues();
			// startNewGame leaves the screen faded out: the scene fades in when its player is ready
			GameScreen.startFade(0);
		}
		if (actionTable != null) {
			setAction(0);
		} else {
			setAnimation(0, true);
		}
	}

	// what loadGame or the tutorial left in GameScreen for the player; -1 is none
	private void takeReturnValues() {
		if (GameScreen.returnLevel != -1) {
			level = GameScreen.returnLevel;
			// applyLevel runs first so the saved maxima and stats overwrite the computed ones;
			// only expMax keeps the computed value.
			applyLevel(level);
			exp = GameScreen.returnExp;
			hpMax = GameScreen.returnHpMax;
			mpMax = GameScreen.returnMpMax;
			hp = GameScreen.returnHp;
			mp = GameScreen.returnMp;
			attack = GameScreen.returnAttack;
			defense = GameScreen.returnDefense;
			speed = GameScreen.returnSpeed;
			luck = GameScreen.returnLuck;
			gold = GameScreen.returnGold;
			GameScreen.returnLevel = -1;
		}
		if (GameScreen.returnTileX != -1) {
			posX = GameScreen.returnTileX;
			baseY = posY = GameScreen.returnTileY;
			GameScreen.returnTileX = -1;
			GameScreen.returnTileY = -1;
		}
	}

	// starts the actor: an effect sets off from its owner
	public void activate() {
		if (owner != null) {
			posX = owner.posX;
			posY = owner.posY;
			baseY = owner.baseY;
		}
		sequenceStart = Animation.clock;
	}

	public void setFlag(int mask, boolean on) {
		if (on) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
	}

	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	public void setAnimation(int n, boolean loop) {
		sequence = n;
		this.loop = loop;
		sequenceStart = Animation.clock;
	}

	public void setAction(int n) {
		action = n;
		setAnimation(actionTable[n * 6], actionTable[n * 6 + 1] == 1);
	}

	public void stopAction() {
		if (action != 0) {
			setAction(0);
		}
	}

	/**
	 * With 4 cells and 12 ticks a cell, this is true from 48 ticks after the start.
	 */
	private boolean sequenceDone() {
		return (Animation.clock - sequenceStart) / Animation.TICKS_PER_CELL >= animation.sequences[sequence].length;
	}

	public void update() {
		if (animation == null || hasFlag(16)) {
			return;
		}
		if (kind == EFFECT) {
			// an owner's effect sets off its way at value pixels a frame and ends with its sequence
			if (owner != null) {
				// step gives -1, 1 or 0 per axis: facing 9 (left and down) with value 3 moves by
				// -3 in x and +3 in y.
				posX += step(faceLeft, faceRight) * value;
				baseY = posY += step(faceUp, faceDown) * value;
				// Only an owned effect can end; one with no owner stays where it is.
				if (sequenceDone()) {
					setFlag(64, true);
				}
			}
			return;
		}
		// A looping sequence runs until something changes it; a one-shot one jumps to the action
		// in column 2.
		if (!loop && sequenceDone()) {
			setAction(actionTable[action * 6 + 2]);
		}
		if (this == player && !hasFlag(8)) {
			control();
		}
	}

	private int step(int back, int forward) {
		return (direction & back) != 0 ? -1 : (direction & forward) != 0 ? 1 : 0;
	}

	// the player's keys in play: shortcuts, attack, walking
	private void control() {
		if (KeyCanvas.isKeyPressed(16384 | 32768)) {
			shortcutBar ^= 1;
		}
		for (int k = 0; k < shortcutKeys.length; k++) {
			if (KeyCanvas.isKeyPressed(shortcutKeys[k])) {
				useShortcut(shortcutBar * 4 + k);
			}
		}
		// While a one-shot action such as an attack plays, fire and walking are ignored, but
		// shortcuts still work.
		if (!loop) {
			return;
		}
		if (KeyCanvas.isKeyPressed(KeyCanvas.FIRE)) {
			setAction(attackAction);
			return;
		}
		int dx = 0;
		int dy = 0;
		if (KeyCanvas.isKeyHeld(KeyCanvas.LEFT)) {
			dx = -WALK_STEP;
			direction = direction & ~faceRight | faceLeft;
		} else if (KeyCanvas.isKeyHeld(KeyCanvas.RIGHT)) {
			dx = WALK_STEP;
			direction = direction & ~faceLeft | faceRight;
		} else if (KeyCanvas.isKeyHeld(KeyCanvas.UP)) {
			dy = -WALK_STEP;
			direction = faceUp;
		} else if (KeyCanvas.isKeyHeld(KeyCanvas.DOWN)) {
			dy = WALK_STEP;
			direction = faceDown;
		}
		// 2 for a horizontal walk, 1 for vertical, 0 for standing; it is set only on a change so
		// the sequence does not restart every frame.
		int walk = dx != 0 ? 2 : dy != 0 ? 1 : 0;
		if (action != walk) {
			setAction(walk);
		}
		moveTo(posX + dx, baseY + dy);
	}

	// stays inside the map and off the blocking cells of layer 2
	private void moveTo(int x, int y) {
		// A layer-2 tile index of 0 or more at the target blocks the step, as does any point
		// outside the pixel size of layer 0.
		if (x < 0 || y < 0 || x >= GameScreen.layer0PixelW || y >= GameScreen.layer0PixelH
				|| GameScreen.tileAt(x, y, 2, false, false) >= 0) {
			return;
		}
		posX = x;
		baseY = posY = y;
	}

	/**
	 * An item with a count of 0 and an empty slot do nothing.
	 */
	private static void useShortcut(int i) {
		Object slot = GameScreen.equipSlots.get(i);
		if (slot instanceof Item) {
			if (((Item) slot).count > 0) {
				GameScreen.applyItem((Item) slot);
			}
		} else if (slot instanceof Skill) {
			GameScreen.learnSkill((Skill) slot);
		}
	}

	public void draw(Painter g, Graphics g2) {
		if (frames == null || hasFlag(16)) {
			return;
		}
		drawAt(g, posX - GameScreen.camera.getX(), posY - GameScreen.camera.getY(), (direction & faceLeft) != 0, false);
	}

	public void drawAt(Painter g, int x, int y, boolean mirrorX, boolean mirrorY) {
		byte[] cells = animation.sequences[sequence];
		// At 30 ticks n is 2: a looping 3-cell sequence shows cell 2, and a one-shot 2-cell
		// sequence holds on cell 1.
		int n = (Animation.clock - sequenceStart) / Animation.TICKS_PER_CELL;
		n = loop ? n % cells.length : Math.min(n, cells.length - 1);
		int w = animation.frameW;
		int h = animation.frameH;
		// Mirroring flips the offset about the anchor: offsetX -4 with w 16 gives dx -4 normally
		// and -12 when mirrored.
		int dx = mirrorX ? -animation.offsetX[sequence] - w : animation.offsetX[sequence];
		int dy = mirrorY ? -animation.offsetY[sequence] - h : animation.offsetY[sequence];
		// In MIDP, transform 2 mirrors horizontally, 1 mirrors vertically, and anchor 20 is TOP |
		// LEFT.
		g.drawFrame(cells[n], frames[0], x + dx, y + dy, (mirrorX ? 2 : 0) | (mirrorY ? 1 : 0), 20, w, h);
	}

	// the stats of an effective level, with the item bonuses
	public void applyLevel(int n) {
		expMax = n * 100;
		hpMax = 80 + n * 20;
		mpMax = 40 + n * 10;
		attack = (short) (8 + n * 2 + attackBonus);
		defense = (short) (4 + n * 2 + defenseBonus);
		speed = (short) (4 + n);
		luck = (short) (2 + n);
		hp = Math.min(hp, hpMax);
		mp = Math.min(mp, mpMax);
	}

	/**
	 * Capped at hpMax; a negative n is added as it is.
	 */
	public void addHp(int n) {
		hp = Math.min(hp + n, hpMax);
	}

	public void addMp(int n) {
		mp = Math.min(mp + n, mpMax);
	}
}
