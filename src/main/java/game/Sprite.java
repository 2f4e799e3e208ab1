/*
 * Implements every game object as one class: the player, several enemy kinds, items, throwables,
 * projectiles and effects, text banners, hint flashes and the menu cursor, with behaviour chosen
 * by the kind field. GameCanvas keeps a pool of instances and calls tick on each one every step.
 * tick applies the physics clamps, integrates fixed-point speeds, then hands control to the update
 * method for the kind. setState resets the state timers and calls the matching enter method, and
 * takeHit, canAffect and stun route combat to per-kind handlers. Static tables filled by
 * loadAnimation give each kind its frames, hit boxes and per-action speeds, which setAction and
 * advanceFrame apply. Static fields hold shared state such as the controlled player, the menu,
 * combo counters, cutscene progress and the boss helper countdown.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    // positions and speeds are fixed point values with 8 fractional bits
    int posX;
    /**
     * posY is where the sprite is drawn, and floorY is the ground line it stands on, which also
     * acts as its depth lane. height() is their difference in pixels, so a jump raises posY above
     * an unchanged floorY.
     */
    int posY;
    int floorY;
    /**
     * velX and velY are added to the position once per tick. extraVy is added to posY and floorY
     * together, so it moves the sprite between depth lanes without changing its height above the
     * floor.
     */
    int velX;
    int velY;
    int extraVy;
    /**
     * accelX and accelY are added to the speeds each tick before the position moves. Like velX and
     * velY, they are negated whenever the facing or vertical flag flips.
     */
    int accelX;
    int accelY;
    /**
     * flags[0] set means the sprite is mirrored and faces left (dirSign -1). flags[1] negates the
     * vertical speeds from the animation table. flags[3] is toggled by setPose, and save writes
     * all four as bits 1, 2, 4 and 8.
     */
    boolean[] flags = new boolean[4];
    /**
     * Fifteen per-object bytes. load fills them from level data, where they hold item types, spawn
     * ids, counts and option bits. The code also uses indices 10 to 13 as runtime markers through
     * setFlag. reset fills them with -1, which hasFlag reads as unset.
     */
    byte[] params;
    /**
     * Selects both the animation tables (every static per-kind array is indexed by it) and the
     * branch taken in tick, setState, takeHit, canAffect and the physics dispatch.
     */
    int kind;
    /**
     * frame is the current index into frameParts and frameData, animIndex is the current action,
     * frameStep the step within that action, and frameTimer the ticks spent on the current step.
     */
    int frame;
    int animIndex;
    int frameStep;
    byte frameTimer;
    /**
     * When true, the action holds on its last step instead of wrapping. setAction sets it when the
     * last step's duration byte is 0.
     */
    boolean looping;
    /**
     * Becomes true the first time the step counter passes the last step. It stays true until the
     * next setAction, so checks like "animEnded then change state" fire on the first draw after
     * the action completes.
     */
    public boolean animEnded;
    /**
     * Box edges in pixels relative to posX/posY, in the order left, top, right, bottom.
     * updateHitBox mirrors it horizontally when flags[0] is set.
     */
    byte[] hitBox = new byte[4];
    /**
     * Linked sprite: a grabbed enemy, a carried passenger, a mask's wearer or a follower's owner.
     * It is paired with linkId, and hasTarget only looks at linkId.
     */
    Sprite target = null;
    int id;
    /**
     * The sprite the controls currently drive. While the player is transformed into an enemy kind,
     * player is the transformed sprite and nextPlayer holds the parked kind-0 sprite that
     * revertTransform restores.
     */
    static Sprite player;
    static Sprite nextPlayer;
    public static final int[] stageIds = {14, 13, 12, 9, 10};
    public static final int[] imageSizes = {6580, 7192, 3000, 6726, 8207};
    /**
     * Depth tolerance per kind in units of 8 pixels, read by gap. The radius of 100 for kind 13
     * means such sprites only count as separated at 800 pixels of floor difference.
     */
    static final byte[] laneRadius = {1, 2, 1, 1, 1, 1, 2, 1, 2, 2, 4, 1, 1, 100, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1};
    /**
     * Starting energy, with one row per kind and one column per difficulty (0, 1, 2). Rows of -1
     * belong to kinds that never get energy from initialEnergy. Row 0 also serves as the player's
     * maximum when healing and respawning, and row 14 as the boss reference for its half-energy
     * check.
     */
    public static final short[][] baseEnergy = {{50, 50, 50}, {8, 15, 30}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1},
            {15, 30, 45}, {10, 20, 40}, {30, 30, 30}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1},
            {-1, -1, -1}, {-1, -1, -1}, {80, 140, 280}, {20, 40, 60}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1},
            {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1},
            {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
    /**
     * animTicks restarts at each setAction, stateTime at each setState and subTicks at each
     * setSubState. tick increments all three once per step, so they count ticks since the latest
     * change of each kind.
     */
    int animTicks = 0;
    int stateTicks;
    /**
     * -1 means no state. reset leaves dead sprites at -1.
     */
    short state = -1;
    int prevState = -1;
    int stateTime = 0;
    /**
     * General per-state counter or limit. setState clears it, and states use it as a random delay,
     * a repeat count or a countdown.
     */
    int waitTicks;
    int subState = 0;
    int subTicks = 0;
    boolean dead;
    /**
     * Id of the linked sprite, or -1. The player's id here marks a hold on the player, which
     * releaseTarget undoes.
     */
    int linkId;
    /**
     * partner is the shadow created by linkTo and positioned by updateShadow. helper is a
     * short-lived effect sprite used by the taunt states. other is the last attacker passed to
     * takeHit.
     */
    Sprite partner;
    Sprite helper;
    Sprite other;
    int energy;
    /**
     * Script bookkeeping: holdTicks is how long the current script entry lasts, and pathIndex is
     * the entry within the script row picked by variant. margin is a per-sprite random 0..20 that
     * spreads hold times and sets the screen inset used by keepInside and keepInScreen.
     */
    int holdTicks;
    int pathIndex;
    int margin;
    int variant;
    /**
     * Target position in screen pixels for walkToAim, clampScreenX checks, pickSide and the boss
     * reposition state.
     */
    int aimScreenX;
    int aimScreenY;
    boolean movingLeft;
    /**
     * aimX and aimY are fixed-point world targets that the boss approach sub-states move toward.
     */
    int aimX;
    int aimY;
    /**
     * Per-jump limits for the player's air moves. Entering player state 1 clears all three, so
     * each jump allows one flip, one dart and one double jump.
     */
    static boolean airShotUsed;
    static boolean airFlipUsed;
    static boolean doubleJumpUsed;
    /**
     * Millisecond timestamps. lastTapTime opens the dash window and lastActionTime detects double
     * taps to escape holds.
     */
    static long lastTapTime;
    static long lastActionTime;
    /**
     * Set by tryHit when any sprite is struck and cleared when an attack starts, so state 4 can
     * tell whether the swing connected.
     */
    static boolean actedFlag;
    /**
     * Position in the three-hit ground combo: 0, 1 and 2 select actions 23, 24 and 25. Any other
     * value restarts at 23.
     */
    static byte streak;
    /**
     * Number of consecutive ticks the attack bit has been held. It resets to 0 on the first tick
     * without it.
     */
    static int comboCount;
    /**
     * Set to 16 whenever the player transforms. revertTransform treats a value at or below 0 as a
     * normal revert and anything else as a lost life.
     */
    static byte spawnTimer;
    /**
     * Count of player hits landing less than 1200 ms apart, maintained by countRapidHits.
     */
    static int rapidHits = 0;
    static long lastHitTime;
    /**
     * Invulnerability ticks for the player, counted down in updatePlayer. While it is positive,
     * playerCanBeHit refuses hits and draw makes the player blink.
     */
    static long freezeTimer = -1L;
    static byte spareFlag = 0;
    /**
     * Each entry is {hold ticks, next state}, with one row per variant. selectEntry loads the hold
     * time, and stepScript switches to the next state once stateTime exceeds it. For example, the
     * entry {40, 4} with margin 15 holds 45 ticks, and then the soldier enters state 4.
     */
    static final short[][][] soldierScript = {{{0, 1}, {5, 4}, {0, 3}, {0, 2}, {0, 1}, {40, 4}, {0, 3}},
            {{0, 2}, {0, 1}, {5, 4}, {0, 3}, {0, 2}, {0, 1}, {40, 4}, {0, 3}}};
    /**
     * Each row is {x offset px, y offset px, delay}, used in order by burst state 1. The delays
     * are compared against subTicks, which advances twice per tick there.
     */
    public static final byte[][] burstOffsets = {{-12, 10, 0}, {0, 0, 1}, {10, -30, 1}, {20, 20, 1}, {5, 5, 1}, {-15, -10, 1}};
    static final short[][][] riderScript = {{{15, 2}, {5, 1}, {15, 2}, {15, 1}, {0, 2}, {5, 1}},
            {{0, 1}, {0, 2}, {15, 2}, {5, 1}, {15, 2}, {5, 1}}};
    /**
     * Camera origin in fixed point as of the previous tick. Screen-fixed items add the camera's
     * movement since then so they keep their place on screen.
     */
    int baseX = 0;
    int baseY = 0;
    /**
     * First-pickup flags. Each kind of pickup shows its hint banner once, and the upgrade flag
     * also gates the single ammo increment and the stage-end trigger before level 4.
     */
    public static boolean firstSpecialPickup = true;
    public static boolean firstCoinPickup = true;
    public static boolean firstUpgradePickup = true;
    public static boolean firstHealthPickup = true;
    public static boolean firstTransformPickup = true;
    /**
     * Count that unlocks player moves: a dash needs more than 1, special 19 more than 2, special 6
     * more than 3 and an air dart more than 0.
     */
    public static byte ammo;
    /**
     * Dialog lines consumed during a cutscene. Scenes end once it reaches the length of
     * GameCanvas.dialogs[stageMode - 1].
     */
    public static int progress;
    /**
     * Fixed boxes, in the same left, top, right, bottom pixel order as hitBox. touchesPlayerBlock
     * uses hitboxA for the player and hitboxB for the blocking sprite.
     */
    public static byte[] hitboxA = {-19, -9, 10, 0};
    public static byte[] hitboxB = {-21, -10, 18, 3};
    /**
     * effectType is the action of the last collected kind-10 object, or -1. effectTicks is how
     * many more uses remain before clearEffect.
     */
    static int effectType;
    static int effectTicks;
    /**
     * Animates the menu arrows. openMenu sets chargeLevel to -3, and each menu tick adds 3,
     * clamping at maxCharge. The arrows start wiggling once chargeLevel equals maxCharge, which is
     * on the second tick.
     */
    public static int chargeLevel = 0;
    public static int maxCharge = 1;
    /**
     * Labels indexed by the codes stored in menuItems. Codes 2 and 3 show the current sound
     * setting, and 10 to 12 pick the difficulty.
     */
    public static String[] menuLabels = {"NEW GAME", "VS MODE", "SOUND ON", "SOUND OFF", "HIGH SCORE", "EXIT", "MAIN MENU",
            "RESUME", "CONTROLS", "ABOUT", "EASY", "NORMAL", "HARD"};
    /**
     * Index into menuItems. menuUp and menuDown move it cyclically.
     */
    public static int menuIndex = 0;
    /**
     * Built by buildMenu from one of the three code lists. menuMode 0 uses the main list, 1 the
     * difficulty list and 2 the pause list.
     */
    public static byte[] menuItems = null;
    public static int menuMode = 0;
    /**
     * True while the menu is open. It stops draw from advancing frames and, when the game is
     * paused, lets only the menu sprite tick.
     */
    public static boolean busy = false;
    public static final byte[] menuPlayerItems = {10, 11, 12, 6};
    public static final byte[] menuMainItems = {0, 2, 8, 9, 5};
    public static final byte[] menuAltItems = {7, 6, 8, 2, 5};
    static final short[][][] chiefScript = {{{15, 2}, {0, 3}, {0, 1}, {15, 4}, {0, 1}, {5, 5}, {0, 4}, {0, 4}},
            {{15, 2}, {0, 3}, {0, 5}, {15, 4}, {15, 10}, {0, 1}, {0, 4}, {15, 5}}};
    static final short[][][] bossScript = {{{15, 1}, {15, 12}, {15, 2}, {0, 12}, {40, 1}, {0, 12}, {40, 1}, {0, 12}, {15, 2}},
            {{5, 12}, {0, 11}, {0, 2}, {15, 1}, {5, 1}, {5, 12}, {0, 11}, {0, 12}, {0, 11}, {15, 12}, {0, 1}, {5, 1},
            {0, 1}}, {{15, 12}, {40, 2}, {15, 1}}};
    /**
     * Number of boss dash passes made so far, compared against waitTicks in boss state 2.
     */
    int hitCount;
    /**
     * Boss helper countdown. The boss decrements it every tick while managementState is not 3 and
     * spawns a helper when it reaches exactly 700.
     */
    static int countdown = -1;
    /**
     * Boss helper phase: 3 idle, 0 first reposition pending, 1 helper countdown running or helper
     * present.
     */
    static byte managementState = 3;
    static Sprite helperBoss = null;
    /**
     * 0 means normal play. A positive value selects dialogs[stageMode - 1] for the current
     * cutscene and freezes shieldman behaviour.
     */
    static byte stageMode = 0;
    static final short[][][] shieldmanScript = {{{15, 1}, {15, 2}, {5, 1}, {15, 2}, {5, 1}},
            {{15, 1}, {5, 3}, {15, 2}, {5, 1}, {5, 3}, {15, 2}, {5, 1}},
            {{5, 1}, {0, 1}, {5, 3}, {0, 2}, {0, 3}, {5, 2}}};
    /**
     * Set every tick by a level-3 shieldman, so the cutscene can find its pool slot through
     * GameCanvas.objectSlots.
     */
    public static int cutsceneActorId;
    public static boolean bonusActive = false;
    /**
     * The single text or hint sprite on screen. showText and showHint despawn the previous one
     * before replacing it.
     */
    static Sprite banner;
    String text = null;
    /**
     * Image slot per kind for drawSprite, where -2 means nothing is drawn. The arrays below hold
     * each kind's clip rectangles, hit boxes, frame parts, action steps, step counts, speed flags
     * and speed deltas, all filled by loadAnimation.
     */
    static int[] slotTypes;
    static short[][] clipRects;
    static byte[][] frameData;
    static byte[][][] frameParts;
    static byte[][][] animFrames;
    static byte[][] animLengths;
    static byte[][] animFlags;
    static short[][] animDeltas;
    static short[][][][] extraData;

    public Sprite() {
        // Fixed size of 15. reset, hasFlag and setFlag index up to 14, and load copies a
        // data-given count into it.
        params = new byte[15];
    }

    /**
     * Prepares a sprite spawned at runtime: id -1 marks it as not coming from level data, so
     * despawn will not release it to GameCanvas and kind-13 setup returns early.
     */
    void enterStage(int newKind) {
        id = -1;
        kind = newKind;
        animIndex = 0;
        setPose(true);
    }

    /**
     * Reads one level record starting at cp: two skipped bytes, kind, action, flag bits, parameter
     * count, x and y as unsigned 16-bit pixels, eight skipped bytes, then the parameters. flags[3]
     * is always set on load whatever the bits say.
     */
    void load(byte[] ds, int cp) {
        ++cp;
        ++cp;
        kind = ds[cp++];
        animIndex = ds[cp++];
        // Flag bits map to flags[0..2]. For example, a byte of 5 sets flags[0] and flags[2].
        int flag = ds[cp++];
        flags[0] = ((flag & 1) != 0);
        flags[1] = ((flag & 2) != 0);
        flags[2] = ((flag & 4) != 0);
        flags[3] = true;
        // The variable is reused for the parameter count, which System.arraycopy needs to be at
        // most 15.
        flag = ds[cp++];
        // Pixel coordinates become fixed point here, so 300 px is stored as 76800.
        posX = GameCanvas.readUInt16(ds, cp) << 8;
        cp += 2;
        posY = GameCanvas.readUInt16(ds, cp) << 8;
        cp += 2;
        cp += 8;
        if (flag > 0) {
            System.arraycopy(ds, cp, params, 0, flag);
        }
    }

    /**
     * Writes back only the fields that can change, at the same offsets load reads. Kind, the
     * parameter count and the skipped bytes are left untouched.
     */
    void save(byte[] ds, int cp) {
        cp += 3;
        ds[cp++] = ((byte) animIndex);
        int flag = 0;
        if (flags[0]) {
            flag = flag + 1;
        }
        if (flags[1]) {
            flag = flag + 2;
        }
        if (flags[2]) {
            flag = flag + 4;
        }
        if (flags[3]) {
            // Unlike load, which ignores the fourth bit, save records flags[3] as bit 8.
            flag = flag + 8;
        }
        ds[cp++] = ((byte) flag);
        ++cp;
        // The pixel coordinate is written as high byte then low byte. For posX 76800 (300 px), the
        // bytes are 1 and 44, and 1*256 + 44 gives back 300.
        ds[cp++] = (byte) (posX >> 16);
        ds[cp++] = (byte) (posX >> 8);
        ds[cp++] = (byte) (posY >> 16);
        ds[cp++] = (byte) (posY >> 8);
    }

    /**
     * Restarts an action only if it differs from the current one or f forces it, so calling it
     * every tick with the same action does not freeze the animation at step 0. A restart resets
     * the tick counters and animEnded, picks the first frame, refreshes the hit box and reapplies
     * the action's speeds.
     */
    void setAction(int ai, boolean f) {
        if ((ai != animIndex) || (f)) {
            animTicks = (stateTicks = 0);
            animEnded = false;
            animIndex = ai;
            frameStep = 0;
            frameTimer = 0;
            // A bad kind or action index throws inside the table lookups. The exception is logged
            // instead, and the sprite keeps whatever fields were set before the failure.
            try {
                frame = frameIndex(animIndex, frameStep, kind);
                looping = false;
                updateHitBox();
                applySpeeds();
                int max = animLengths[kind][animIndex] - 1;
                // animFrames stores {frame, duration} byte pairs, so index max*2+1 is the duration
                // of the last step. A duration of 0 marks the action as one that holds its last
                // frame.
                if (animFrames[kind][animIndex][(max << 1) + 1] == 0) {
                    looping = true;
                }
            } catch (Exception ex) {
                GameCanvas.logError("change Action", ex);
            }
        }
    }

    /**
     * animFlags bits 1, 2, 4 and 8 say which of the action's four deltas (velX, velY, accelX,
     * accelY) replace the current values. Deltas sit at animIndex*4 + 0..3. Unflagged values are
     * left as they were, so an action can keep momentum from the previous one.
     */
    void applySpeeds() {
        byte flag = animFlags[kind][animIndex];
        // Depth drift is cleared on every action change, except for the player in state 1, whose
        // drift comes from fireDart aiming the jump and must survive the jump's action changes.
        if ((kind != 0) || (state != 1)) {
            extraVy = 0;
        }
        if ((flag & 1) != 0) {
            velX = animDeltas[kind][(animIndex << 2) + 0];
            // Table speeds are written for an unmirrored sprite, so facing left or a vertical flip
            // negates them here.
            if (flags[0]) {
                velX = (-velX);
            }
        }
        if ((flag & 2) != 0) {
            velY = animDeltas[kind][(animIndex << 2) + 1];
            if (flags[1]) {
                velY = (-velY);
            }
        }
        if ((flag & 4) != 0) {
            accelX = animDeltas[kind][(animIndex << 2) + 2];
            if (flags[0]) {
                accelX = -accelX;
            }
        }
        if ((flag & 8) != 0) {
            accelY = animDeltas[kind][(animIndex << 2) + 3];
            if (flags[1]) {
                accelY = -accelY;
            }
        }
    }

    /**
     * Called once per draw. Each step lasts its duration byte in draws. Passing the last step
     * either holds it (looping) or wraps to step 0, and animEnded is set either way.
     */
    void advanceFrame() {
        if (frame == -1) {
            return;
        }
        // A negative frameTimer stops animation entirely. Nothing in this class sets one, since
        // setAction always resets it to 0.
        if (frameTimer < 0) {
            return;
        }
        ++frameTimer;
        // Example: a step with duration 3 shows for three draws, because frameTimer counts 1, 2, 3
        // and moves on at 3. A last step with duration 0 advances on its first draw, so the hold
        // branch sets animEnded at once.
        if (frameTimer < animFrames[kind][animIndex][(frameStep << 1) + 1]) {
            return;
        }
        ++frameStep;
        int max = animLengths[kind][animIndex] - 1;
        // Both branches set animEnded, so callers cannot tell a hold from a wrap. They only learn
        // that a full pass completed.
        if (frameStep > max) {
            if (looping) {
                frameStep = max;
            } else {
                frameStep = 0;
            }

            animEnded = true;
        }
        frame = frameIndex(animIndex, frameStep, kind);
        updateHitBox();
        frameTimer = 0;
    }

    /**
     * offsetX and offsetY are the camera origin in pixels, subtracted from the sprite's pixel
     * position. Kinds 12 and 17 draw text instead of frames and return early, so their animations
     * never advance here.
     */
    void draw(int offsetX, int offsetY) {
        if (kind == 12) {
            drawFlash();
            return;
        }
        if (kind == 17) {
            // Action 0 text is drawn at its raw pixel coordinates, with flag 10 choosing one of
            // two layouts. Other actions use screenX/screenY, which remove the camera x.
            if (animIndex == 0) {
                if (hasFlag(10)) {
                    GameCanvas.drawTextLines(text, posX >> 8, posY >> 8, GameCanvas.graphics, 0, 255, 255, 255, false, false, 0, 0xCC);
                } else {
                    GameCanvas.drawTextLines(text, posX >> 8, posY >> 8, GameCanvas.graphics, 2, 255, 255, 255, false, false, 0, 0xCC);
                }
            } else {
                GameCanvas.drawTextLines(text, screenX(), screenY(), GameCanvas.graphics, 0, 10, 10, 255, false, false, 0, 0xCC);
            }
            return;
        }
        // the player blinks while invulnerable
        if ((kind == 0) && (freezeTimer % 3L > 1L) && (!GameCanvas.paused)) {
            // Hidden on one tick out of every three (freezeTimer mod 3 equal to 2), but only in
            // normal play and outside the jump state. The frame is then also not advanced.
            if ((stageMode == 0) && (state != 1)) {
                return;
            }
        }
        try {
            // Frames advance after drawing and only while the menu is closed, so an open menu
            // freezes every animation.
            drawSprite((posX >> 8) - offsetX, (posY >> 8) - offsetY, flags[0], false, frame, kind);
            if (!busy) {
                advanceFrame();
            }

        } catch (Exception ex) {
            GameCanvas.logError(" Erro: " + kind, ex);
        }
    }

    /**
     * frameData holds four bytes per frame: left, top, right, bottom. Frames loaded without a box
     * keep zeros. Facing left, the x edges swap and negate, so a box from -5 to 10 becomes -10 to
     * 5. The shared array is returned.
     */
    byte[] updateHitBox() {
        byte[] hbx = frameData[kind];
        if ((frame != -1) && (hbx != null)) {
            hitBox[1] = hbx[(frame << 2) + 1];
            hitBox[3] = hbx[(frame << 2) + 3];
            if (flags[0] == true) {
                hitBox[0] = ((byte) (-hbx[(frame << 2) + 2]));
                hitBox[2] = ((byte) (-hbx[(frame << 2) + 0]));
            } else {
                hitBox[0] = hbx[(frame << 2) + 0];
                hitBox[2] = hbx[(frame << 2) + 2];
            }
        }
        return hitBox;
    }

    /**
     * Returns the live box array, which updateHitBox rewrites in place.
     */
    byte[] getHitBox() {
        return hitBox;
    }

    /**
     * The speeds flip with the facing so that motion stays in the direction the sprite faces.
     * Calling it with the current facing changes nothing.
     */
    void setFacing(boolean flip) {
        if (flags[0] == flip) {
            return;
        }
        flags[0] = flip;
        velX = (-velX);
        accelX = -accelX;
        updateHitBox();
    }

    /**
     * A hit needs both the same depth lane (depthGap 0) and overlapping boxes, measured with s's
     * own hit box at s's position.
     */
    boolean overlaps(Sprite s) {
        return (depthGap(s) == 0) && touchesBox(s.posX, s.posY, s.getHitBox(), 0);
    }

    /**
     * The other box is placed relative to this sprite in whole pixels. grow widens the test
     * on every side by that many pixels. A box with zero width never touches anything.
     */
    boolean touchesBox(int x1, int y1, byte[] box, int grow) {
        // Sprites whose current frame has no box (left equal to right) never collide.
        if (box[0] == box[2]) {
            return false;
        }
        byte[] a;
        int x2, y2;
        a = getHitBox();
        // Shift binds looser than subtraction, so this is the pixel offset of the other sprite
        // from this one. For example, x1 = 25600 and posX = 23040 gives 10.
        x2 = x1 - posX >> 8;
        y2 = y1 - posY >> 8;
        // Standard interval test on both axes: the boxes overlap when each one's near edge does
        // not pass the other's far edge, with grow added to this sprite's box.
        return (x2 + box[0] <= a[2] + grow) && (y2 + box[1] <= a[3] + grow) && (x2 + box[2] >= a[0] - grow) && (y2 + box[3] >= a[1] - grow);
    }

    /**
     * Same test as touchesBox but for a short[] rectangle in the same left, top, right, bottom
     * pixel order.
     */
    boolean touchesRect(int x1, int y1, short[] rect, int grow) {
        if (rect[0] == rect[2]) {
            return false;
        }
        byte[] a;
        int x2, y2;
        a = getHitBox();
        x2 = x1 - posX >> 8;
        y2 = y1 - posY >> 8;
        return (x2 + rect[0] <= a[2] + grow) && (y2 + rect[1] <= a[3] + grow) && (x2 + rect[2] >= a[0] - grow) && (y2 + rect[3] >= a[1] - grow);
    }

    /**
     * Runs after load or spawn. It restarts the current action, puts the floor at the loaded y,
     * sets energy from the table and a random margin, and drops old links. Then each kind picks
     * its opening state or action from its params option bits.
     */
    void setupStage() {
        setAction(animIndex, true);
        snapFloorToY();
        energy = initialEnergy();
        margin = GameCanvas.randomInt(0, 20);
        partner = null;
        helper = null;
        target = null;
        switch (kind) {
            case 0: {
                player = this;
                GameCanvas.focusSprite = this;
                // The player always gets a shadow, then initMenu gives full energy and starts the
                // respawn drop in state 17.
                linkTo();
                initMenu();
                updateHitBox();
                break;
            }
            case 1: {
                // Param 2 selects script row 0, otherwise row 1. Param 1 makes the soldier start
                // with the drop-in action instead of walking in from the side.
                if (hasFlag(2)) {
                    variant = 0;
                } else {
                    variant = 1;
                }
                linkTo();
                if (hasFlag(1)) {
                    setState((short) 7);
                    setAction(8, false);
                } else {
                    setState((short) 11);
                }
                updateHitBox();
                break;
            }
            case 2:
                setState((short) 0);
                // Spawn triggers placed with action 1 start their delay at once instead of waiting
                // for the player to pass.
                if (animIndex == 1) {
                    waitTicks = 1;
                }
                setAction(2, false);
                break;
            case 3:
                setAction(1, false);
                // A kind-3 trigger caps scrolling so the screen's right edge (176 px wide) stops
                // at the trigger's x. updateTrigger later reopens scrolling to the stage width.
                GameCanvas.maxScroll = (posX >> 8) - 176;
                break;
            case 4: {
                updateHitBox();
                break;
            }
            case 5: {
                if (hasFlag(1)) {
                    setState((short) 10);
                } else {
                    setState((short) 0);
                }
                if (hasFlag(2)) {
                    variant = 1;
                } else {
                    variant = 0;
                }
                linkTo();
                updateHitBox();
                break;
            }
            case 6: {
                // Riders fly 60 px above their floor. Param 4 names a passenger carried 50 px
                // lower (a soldier) or 30 px lower (a lever object), and updateRider keeps it
                // attached every tick.
                setYFromFloor(60);
                if (hasFlag(1)) {
                    variant = 1;
                } else {
                    variant = 0;
                }
                if (params[4] >= 0) {
                    linkId = params[4];
                    target = GameCanvas.spawnById(linkId);
                    // If the passenger id cannot be spawned, linkId is reset so hasTarget stays
                    // false.
                    if (target == null) {
                        linkId = -1;
                    } else if (target.kind == 1) {
                        target.setState((short) 9);
                        target.copyFacing(this);
                        target.copyPos(this);
                        target.posY += 12800;
                    } else if (target.kind == 9) {
                        target.setState((short) 2);
                        target.copyFacing(this);
                        target.copyPos(this);
                        target.posY += 7680;
                    }
                }
                linkTo();
                setState((short) 0);
                updateHitBox();
                break;
            }
            case 8: {
                setState((short) 1);
                linkTo();
                updateHitBox();
                break;
            }
            case 9: {
                setState((short) 0);
                updateHitBox();
                break;
            }
            case 10: {
                setState((short) 0);
                updateHitBox();
                break;
            }
            case 11:
                setState((short) 0);
                setAction(0, false);
                break;
            case 12:
                // Hint flashes sit on a fixed floor of 260 px, and updateFlash overrides it again
                // each tick.
                floorY = 66560;
                setState((short) 1);
                break;
            case 13: {
                // Birds spawned at runtime (id -1) keep the state their spawner gives them. Only
                // level-placed birds choose a state from their action here.
                if (id < 0) {
                    return;
                }
                if ((animIndex != 0) && (animIndex != 2)) {
                    if (animIndex == 5) {
                        setState((short) 1);
                    } else if (hasFlag(0)) {
                        setState((short) 3);
                    } else if ((animIndex == 3) || (animIndex == 4)) {
                        setState((short) 2);
                    }
                } else {
                    setState((short) 5);
                }
                updateHitBox();
                break;
            }
            case 14: {
                if (hasFlag(0)) {
                    setState((short) 10);
                } else {
                    setState((short) 0);
                    // A kind-14 boss without flag 0 swaps image slots before it appears and uses
                    // script row 1.
                    GameCanvas.unloadImage(12);
                    slotTypes[6] = -2;
                    GameCanvas.loadObjectImage(10, 1);
                    variant = 1;
                }
                linkTo();
                updateHitBox();
                break;
            }
            case 15: {
                if (hasFlag(2)) {
                    setState((short) 2);
                } else if ((hasFlag(3)) && (GameCanvas.level == 3)) {
                    bonusActive = true;
                    setAction(18, false);
                } else {
                    setState((short) 7);
                }
                if (hasFlag(3)) {
                    variant = 2;
                } else if (hasFlag(1)) {
                    variant = 1;
                } else {
                    variant = 0;
                }
                // On level 5 a shieldman briefly forces stageMode 5 and player state 23 while
                // image slots are swapped, then restores normal play and player state 0.
                if (GameCanvas.level == 5) {
                    stageMode = 5;
                    player.setState((short) 23);
                    GameCanvas.unloadImage(13);
                    slotTypes[5] = -2;
                    slotTypes[15] = GameCanvas.ensureImage(9);
                    stageMode = 0;
                    progress = 0;
                    player.setState((short) 0);
                }
                linkTo();
                updateHitBox();
                break;
            }
            case 21:
                // Fixed floor at 100 px with the sprite drawn at 70 px, so it starts 30 px above
                // its floor.
                floorY = 25600;
                posY = 17920;
                break;
            default:
                break;
        }
    }

    /**
     * Refills the player to the difficulty's maximum and starts the respawn drop (state 17).
     * despawn calls it for the player, so the player object stays in play after death.
     */
    void initMenu() {
        energy = baseEnergy[0][GameCanvas.difficulty];
        setState((short) 17);
        GameCanvas.redraw = true;
        GameCanvas.pauseTicks = 0;
    }

    /**
     * Tears a sprite down in dependency order. Its shadow goes first (not for the player, whose
     * shadow is reused), then any hold on the player is released, and a transformed enemy hands
     * control back through revertTransform. A lever fires its linked spawns, and level objects are
     * returned to GameCanvas before reset marks the sprite dead.
     */
    void despawn() {
        if ((partner != null) && (kind != 0)) {
            partner.despawn();
            partner = null;
        }
        // hasTarget only checks linkId, and releaseTarget only acts when that id is the player's.
        if (hasTarget()) {
            releaseTarget();
        }
        switch (kind) {
            case 0:
                // The player never reaches reset. It respawns instead, keeping its slot and
                // shadow.
                initMenu();
                return;
            case 1:
                if (hasFlag(7)) {
                    revertTransform();
                }
                break;
            case 5:
                if (hasFlag(5)) {
                    revertTransform();
                }
                break;
            case 6:
                if (hasFlag(5)) {
                    revertTransform();
                }
                break;
            case 9:
                triggerLever();
                break;
            case 15:
                if (hasFlag(4)) {
                    revertTransform();
                }
                break;
            default:
                break;
        }
        setPose(false);
        if (id >= 0) {
            GameCanvas.releaseObject(this);
        }
        reset();
    }

    /**
     * Returns true on the tick the entry's hold time is exceeded and the sprite switches to the
     * entry's next state. That state's enter method usually calls selectEntry, which advances the
     * script.
     */
    boolean stepScript(short[][][] transition) {
        if (stateTime > holdTicks) {
            setState(transition[variant][pathIndex][1]);
            return true;
        }
        return false;
    }

    /**
     * Steps pathIndex one entry forward in the row picked by variant, then loads its hold time. A
     * nonzero hold is lengthened by a third of margin: margin 15 turns {40, 4} into 45 ticks. A
     * hold of 0 switches on the next tick.
     */
    void selectEntry(short[][][] transition) {
        pathIndex = GameCanvas.wrap(pathIndex, transition[variant].length, 1);
        holdTicks = transition[variant][pathIndex][0];
        if (holdTicks != 0) {
            holdTicks = holdTicks + margin / 3;
        }
    }

    /**
     * Steps one entry back, so the next selectEntry lands on the same entry again and the
     * interrupted step is retried.
     */
    void prevEntry(short[][][] transition) {
        pathIndex = GameCanvas.wrap(pathIndex, transition[variant].length, -1);
    }

    /**
     * Skips the current entry and enters the following entry's state at once, without waiting out
     * its hold.
     */
    void nextEntry(short[][][] transition) {
        pathIndex = GameCanvas.wrap(pathIndex, transition[variant].length, 1);
        setState(transition[variant][pathIndex][1]);
    }

    /**
     * Only positive bytes count as set, so both the -1 written by reset and an explicit 0 read as
     * unset.
     */
    boolean hasFlag(int which) {
        if (params[which] > 0) {
            return true;
        }
        return false;
    }

    void setFlag(int which, boolean value) {
        if (value) {
            params[which] = 1;
        } else {
            params[which] = 0;
        }
    }

    /**
     * Despawning clears flags[3] and sets flags[1]. Spawning does the reverse.
     */
    void setPose(boolean f) {
        if (f) {
            flags[1] = false;
            flags[3] = true;
        } else {
            flags[1] = true;
            flags[3] = false;
        }
    }

    /**
     * Runs one simulation step. It updates the counters, applies the kind's physics clamps,
     * integrates acceleration into speed and speed into position, then calls the kind's update.
     * The clamps run before integration so a speed they zero has no effect this tick. For example,
     * velX 512 with no acceleration moves 2 px per tick.
     */
    void tick() {
        // While paused with the menu open, only the menu sprite (kind 11) runs. While paused
        // without it, only the hint flash (kind 12) runs.
        if ((GameCanvas.paused) && (busy) && (kind != 11)) {
            return;
        }
        if (GameCanvas.paused && !busy && kind != 12) {
            return;
        }
        animTicks++;
        stateTime++;
        subTicks++;
        updatePhysics();
        velX = velX + accelX;
        velY = velY + accelY;
        posX = posX + velX;
        // extraVy moves the sprite and its floor together, changing lane without changing height.
        posY = posY + velY + extraVy;
        floorY = floorY + extraVy;
        switch (kind) {
            case 0:
                updatePlayer();
                break;
            case 1:
                updateSoldier();
                break;
            case 2:
                updateSpawnTrigger();
                break;
            case 3:
                updateTrigger();
                break;
            case 4:
                if ((animIndex == 17) || (animIndex == 16) || (animIndex == 19) || (animIndex == 18)) {
                    removeWhenDone();
                } else if (animIndex == 6) {
                    updateAlert();
                } else if ((animIndex == 12) || (animIndex == 13)) {
                    updateSlam();
                } else if (animIndex == 14) {
                    updateCarried();
                } else if (animIndex == 15) {
                    updateBurst();
                } else if (animIndex == 7) {
                    updateFollow();
                } else {
                    updateProjectile();
                }
                break;
            case 5:
                updateChief();
                break;
            case 6:
                updateRider();
                break;
            case 8:
                updateItem();
                break;
            case 9:
                updateLever();
                break;
            case 10:
                updateBreakable();
                break;
            case 11:
                updateMenu();
                break;
            case 12:
                updateFlash();
                break;
            case 13:
                updateBird();
                break;
            case 14:
                updateBoss();
                break;
            case 15:
                updateShieldman();
                break;
            case 16:
                updateMask();
                break;
            case 17:
                updateText();
                break;
            case 18:
                updateSpear();
                break;
            case 23:
                updateCutscene();
                break;
            default:
                break;
        }
    }

    /**
     * Resets stateTime, waitTicks and the sub-state before the enter method runs, so enter methods
     * may set their own waitTicks. An enter method that calls setState again nests, and the outer
     * state then becomes prevState of the inner one.
     */
    void setState(short newState) {
        stateTime = 0;
        prevState = state;
        state = newState;
        waitTicks = 0;
        setSubState(0);
        switch (kind) {
            case 0:
                enterPlayerState();
                break;
            case 1:
                enterSoldierState();
                break;
            case 5:
                enterChiefState();
                break;
            case 6:
                enterRiderState();
                break;
            case 8:
                enterItemState();
                break;
            case 9:
                enterLeverState();
                break;
            case 10:
                enterBreakableState();
                break;
            case 13:
                enterBirdState();
                break;
            case 14:
                enterBossState();
                break;
            case 15:
                enterShieldmanState();
                break;
            case 16:
                enterMaskState();
                break;
            case 23:
                enterCutsceneState();
                break;
            default:
                break;
        }
    }

    /**
     * hp is added to energy, so damage arrives negative and a positive value heals. The attacker
     * is remembered in other. The victim turns toward it unless it is a lever, already out of
     * energy or hit by a spear.
     */
    void takeHit(int hp, Sprite source) {
        other = source;
        if ((kind != 9) && (!isOutOfEnergy()) && (other.kind != 18)) {
            faceToward(other);
        }
        energy = energy + hp;
        GameCanvas.redraw = true;
        switch (kind) {
            case 0:
                onPlayerHit();
                break;
            case 1:
                soldierHit();
                if (!hasFlag(7)) {
                    // Enemies that are not the player's transformed body are recorded as
                    // GameCanvas.targetSprite when hit. The transformed body is marked by flag 7,
                    // 5 or 4 depending on its kind.
                    GameCanvas.targetSprite = this;
                }
                break;
            case 5:
                chiefHit(other);
                if (!hasFlag(5)) {
                    GameCanvas.targetSprite = this;
                }
                break;
            case 6:
                riderHit();
                if (!hasFlag(5)) {
                    GameCanvas.targetSprite = this;
                }
                break;
            case 9:
                leverHit();
                break;
            case 14:
                bossHit();
                GameCanvas.targetSprite = this;
                break;
            case 15:
                shieldmanHit();
                if (!hasFlag(4)) {
                    GameCanvas.targetSprite = this;
                }
                break;
            case 16:
                maskHit();
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether this sprite can take a hit from attacker. Effect, item, menu, text, spear,
     * flash and bird kinds never can. Kinds with no case, such as levers and triggers, always can.
     * Combat kinds ask their own rule.
     */
    boolean canAffect(Sprite attacker) {
        switch (kind) {
            case 0:
                return playerCanBeHit();
            case 1:
                return soldierCanBeHit();
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 17:
            case 18:
                return false;
            case 5:
                return chiefCanBeHit(attacker);
            case 6:
                return riderCanBeHit();
            case 14:
                return bossCanBeHit(attacker);
            case 15:
                return shieldmanCanBeHit();
            case 16:
                return maskCanBeHit();
            default:
                return true;
        }
    }

    // puts a mask on every visible soldier and rider
    void updateWakeGroup() {
        // Every live, visible, non-dead soldier or rider is frozen (state 13 or 7) and gets a
        // kind-16 mask linked to it through linkId and target. updateMask later either destroys
        // the wearer or returns it to idle through resetKind.
        for (int i = 0; i < 30; i++) {
            Sprite s = GameCanvas.pool[i];
            if (!s.dead && s.isOnScreen() && !s.isOutOfEnergy()) {
                int masked = 1;
                switch (s.kind) {
                    case 1:
                        s.setState((short) 13);
                        break;
                    case 6:
                        s.setState((short) 7);
                        break;
                    default:
                        masked = 0;
                        break;
                }
                if (masked != 0) {
                    Sprite mask = GameCanvas.spawn(16);
                    if (mask != null) {
                        mask.copyPos(s);
                        mask.setState((short) 0);
                        mask.linkId = s.id;
                        mask.target = s;
                    }
                }
            }
        }
    }

    /**
     * Puts a mask's wearer back into its normal idle state: state 0 for soldiers, 3 for riders.
     */
    void resetKind(Sprite s) {
        switch (s.kind) {
            case 1 -> {
                s.setState((short) 0);

            }
            case 6 -> {
                s.setState((short) 3);

            }
            default -> {
            }

        }
    }

    /**
     * Only the player, soldier, chief, rider, boss and shieldman have clamps. They stop speeds at
     * screen edges and at the 150–172 px floor band.
     */
    void updatePhysics() {
        switch (kind) {
            case 0:
                playerPhysics();
                break;
            case 1:
                soldierPhysics();
                break;
            case 5:
                chiefPhysics();
                break;
            case 6:
                riderPhysics();
                break;
            case 14:
                bossPhysics();
                break;
            case 15:
                shieldmanPhysics();
                break;
            default:
                break;
        }
    }

    /**
     * Reaction to triggerNear. Soldiers, chiefs and shieldmen run their hit reaction with 0
     * damage, while riders and bosses change state directly.
     */
    void stun() {
        switch (kind) {
            case 1:
                soldierStunned();
                break;
            case 5:
                chiefStunned();
                break;
            case 6:
                riderStunned();
                break;
            case 14:
                bossStunned();
                break;
            case 15:
                shieldmanStunned();
                break;
            default:
                break;
        }
    }

    /**
     * Used to pick hit victims. A victim must be alive, overlapping in the same lane, willing to
     * take this attacker's hit, not in action 5, and neither the attacker nor the current player.
     */
    boolean canCollide(Sprite attacker) {
        return !dead && overlaps(attacker) && canAffect(attacker) && animIndex != 5 && this != attacker && this != player;
    }

    /**
     * Like canCollide but without the overlap and action checks, so triggerNear reaches every
     * eligible sprite in the pool wherever it is.
     */
    boolean canLift(Sprite attacker) {
        return !dead && canAffect(attacker) && this != attacker && this != player;
    }

    /**
     * Hits only the first overlapping sprite found in the 30 slots. Negative dmg heals the target,
     * since takeHit adds it to energy.
     */
    boolean tryHit(int dmg) {
        // Scans pool slots 0–29 in order and stops at the first victim, so overlapping enemies are
        // struck one per call. Kind-4 effects are never victims.
        for (int i = 0; i < 30; ++i) {
            Sprite other = GameCanvas.pool[i];
            if (other.canCollide(this) && other.kind != 4) {
                other.takeHit(-dmg, this);
                actedFlag = true;
                // Only the player's hits on non-lever targets feed the rapid-hit counter.
                if ((kind == 0) && (other.kind != 9)) {
                    countRapidHits();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Fired when the respawn drop lands. Every eligible sprite in the pool is stunned, and
     * soldiers, riders, chiefs, shieldmen and bosses also take 2 damage.
     */
    void triggerNear() {
        for (int i = 0; i < 30; ++i) {
            Sprite other = GameCanvas.pool[i];
            if (other.canLift(this)) {
                other.stun();
                int k = other.kind;
                if ((k == 1) || (k == 6) || (k == 5) || (k == 15) || (k == 14)) {
                    other.takeHit(-2, this);
                }
            }
        }
    }

    /**
     * A hit within 1200 ms of the previous one extends the chain and sets hitFlash. Otherwise the
     * chain restarts at 1. For example, hits at 0 ms and 800 ms give 2, and a third at 2500 ms
     * resets to 1.
     */
    void countRapidHits() {
        long now = System.currentTimeMillis();
        if (now - lastHitTime < 1200L) {
            rapidHits++;
            GameCanvas.hitFlash = 50;
        } else {
            rapidHits = 1;
        }
        lastHitTime = now;
    }

    /**
     * The lane test used for collisions. It takes the larger lane radius of the two sprites.
     */
    int depthGap(Sprite s) {
        return gap(s, false);
    }

    /**
     * Returns the floor difference only when the sprites are far apart in depth; returns 0 when
     * they share a lane. A lane is 8 px per laneRadius unit: with a radius of 1, any gap under 8
     * px counts as the same lane. otherOnly uses only the other sprite's radius, otherwise the
     * larger of the two.
     */
    int gap(Sprite s, boolean otherOnly) {
        // A null sprite counts as the same lane.
        if (s == null) {
            return 0;
        }
        int diff = floorY - s.floorY;
        int hitRadius = laneRadius[s.kind];
        if (!otherOnly) {
            hitRadius = Math.max(laneRadius[kind], laneRadius[s.kind]);
        }

        // Floor difference in whole pixels divided by the lane width. With radius 2 the width is
        // 16 px, so 15 px gives 0 (same lane) and 20 px returns the raw fixed-point difference.
        // Its sign tells which sprite is deeper.
        if ((Math.abs(diff) >> 8) / (hitRadius << 3) != 0) {
            return diff;
        }

        return 0;
    }

    // creates the shadow that follows this sprite
    void linkTo() {
        // The shadow is a kind-4 sprite on action 10 with no speed of its own. updateShadow moves
        // it under the owner every tick. If no sprite can be spawned, partner stays null and
        // updateShadow does nothing.
        Sprite s = GameCanvas.spawn(4);
        if (s != null) {
            s.setAction(10, false);
            partner = s;
            s.zeroVelocity();
        }
    }

    /**
     * Returns the sprite to a blank, dead state. setState(-1) runs while kind is still set, which
     * only resets timers because no enter method handles -1. state and prevState are then forced
     * back to -1 because setState recorded the old state.
     */
    void reset() {
        for (int i = 0; i < 4; i++) {
            this.flags[i] = false;
        }
        for (int i = 0; i < 15; i++) {
            this.params[i] = -1;
        }
        this.text = null;
        this.hitCount = 0;
        this.baseX = 0;
        this.baseY = 0;
        this.aimX = 0;
        this.aimY = 0;
        this.velX = 0;
        this.velY = 0;
        this.extraVy = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.linkId = -1;
        this.energy = -1;
        this.setState((short) -1);
        this.animIndex = -1;
        this.animTicks = 0;
        this.stateTicks = 0;
        this.subState = 0;
        this.subTicks = 0;
        this.state = -1;
        this.prevState = -1;
        this.holdTicks = 0;
        this.pathIndex = -1;
        this.margin = 0;
        this.variant = 0;
        this.other = null;
        // Dead sprites are skipped by every pool scan in this class.
        this.dead = true;
    }

    /**
     * -1 when mirrored (facing left), 1 otherwise. Used to turn offsets and speeds into the facing
     * direction.
     */
    int dirSign() {
        return flags[0] ? -1 : 1;
    }

    /**
     * Called on each overlapping enemy when the player tries to grab. The test passes when the two
     * face opposite ways or when the player faces toward this sprite. On a pass, each kind enters
     * the state that isGrabbable accepts, if its own condition allows, and true tells tryGrabEnemy
     * to complete the grab.
     */
    boolean isGuarded() {
        boolean traced = false;
        if (dirSign() * player.dirSign() < 0 || player.dirSign() < 0 && player.posX - posX > 0
                || player.dirSign() > 0 && player.posX - posX < 0) {
            switch (kind) {
                case 1:
                    setState((short) 6);
                    traced = true;
                    break;
                case 5:
                    if (state == 0) {
                        setState((short) 9);
                        traced = true;
                    }
                    break;
                case 6:
                    if (animIndex == 14) {
                        setState((short) 6);
                        // A rider that is grabbed is brought down to 20 px above its floor.
                        setYFromFloor(20);
                        traced = true;
                    }
                    break;
                case 14:
                    if (state == 9) {
                        setState((short) 8);
                        traced = true;
                    }
                    break;
                case 15:
                    if (dirSign() > 0 && !isAheadOf(player) || dirSign() < 0 && isAheadOf(player)) {
                        setState((short) 5);
                        traced = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return traced;
    }

    /**
     * Returns a released enemy to its normal state. Sprites out of energy are left alone so their
     * death sequence continues.
     */
    void resetState() {
        if (isOutOfEnergy()) {
            return;
        }
        switch (kind) {
            case 1:
                setState((short) 0);
                break;
            case 5:
                setState((short) 1);
                break;
            case 6:
                setState((short) 3);
                break;
            case 14:
                setState((short) 0);
                break;
            case 15:
                setState((short) 0);
                break;
            default:
                break;
        }
    }

    void faceToward(Sprite other) {
        // An equal x counts as facing left.
        if (other.posX <= posX) {
            setFacing(true);
        } else {
            setFacing(false);
        }
    }

    /**
     * Only drops links that point at the player. If the player was being held (state 13), it is
     * put into the falling state 2.
     */
    void releaseTarget() {
        if (linkId == player.id) {
            linkId = -1;
            target = null;
            if (player.state == 13) {
                player.setState((short) 2);
            }
        }
    }

    /**
     * Moves the player into the held pose in front of this sprite. The player shares this floor,
     * faces this sprite and stands 30 px ahead of it, one fixed-point unit deeper and 3 px up. It
     * is then kept at least 10 px inside either edge of the 176 px screen.
     */
    void grabPlayer() {
        player.floorY = floorY;
        player.syncY();
        player.faceToward(this);
        player.snapTo(this, 30);
        alignDepth(player);
        player.setYFromFloor(3);
        player.snapTo(this, 30);
        // Shift binds looser than addition, so this is (cameraX + 10) pixels in fixed point.
        if (player.posX < GameCanvas.cameraX + 10 << 8) {
            player.posX = GameCanvas.cameraX + 10 << 8;
        } else if (player.posX > GameCanvas.cameraX + 176 - 10 << 8) {
            player.posX = GameCanvas.cameraX + 176 - 10 << 8;
        }

        player.syncY();
    }

    /**
     * A positive offset places this sprite that many pixels ahead of s, in s's facing direction.
     */
    void snapTo(Sprite s, int offset) {
        posX = s.posX + s.dirSign() * (offset << 8);
    }

    boolean isOnScreen() {
        // These actions keep the sprite hidden: a soldier in the drop-in wait (24) and the parked
        // player (36). isOnScreen reports them as off screen so their shadows hide.
        if (((kind == 1) && (animIndex == 24)) || ((kind == 0) && (animIndex == 36))) {
            return false;
        }

        return GameCanvas.isOnScreen(this);
    }

    /**
     * Splits a speed across x and depth in proportion to the pixel gaps (a Manhattan
     * normalisation). Example: speed 1792 with a gap of 3 in x and 1 in depth gives velX 1344 and
     * extraVy 448.
     */
    void moveTowardSide(Sprite t, int speed) {
        // Callers must make sure t differs in x or floor, since d is the divisor.
        int h = Math.abs(t.posX - posX);
        int d = h + Math.abs(t.floorY - floorY);
        velX = speed * (t.posX - posX) / d;
        extraVy = speed * (t.floorY - floorY) / d;
    }

    /**
     * Pixels above the floor. It goes negative when pushed below.
     */
    int height() {
        return (floorY >> 8) - (posY >> 8);
    }

    /**
     * Snaps onto the floor once the sprite reaches or passes it and returns true. Landing checks
     * use this, so it also keeps a falling sprite from sinking.
     */
    boolean clampToFloor() {
        if (posY >= floorY) {
            posY = floorY;
            return true;
        }
        return false;
    }

    void flipFacing() {
        setFacing(!flags[0]);
    }

    boolean isOutOfEnergy() {
        return energy <= 0;
    }

    /**
     * The floor moves to the drawn position, which is used while walking so depth follows y.
     */
    void snapFloorToY() {
        floorY = posY;
    }

    /**
     * The reverse of snapFloorToY: the sprite is dropped onto its floor.
     */
    void syncY() {
        posY = floorY;
    }

    /**
     * Copies the drawn position and the floor, so the copy has the same height and lane.
     */
    void copyPos(Sprite sp) {
        posX = sp.posX;
        floorY = sp.floorY;
        posY = sp.posY;
    }

    void copyFacing(Sprite copyFrom) {
        setFacing(copyFrom.flags[0]);
    }

    /**
     * Horizontal distance in whole pixels.
     */
    int xDistance(Sprite s) {
        return Math.abs(this.posX - s.posX) >> 8;
    }

    /**
     * Deals damage to the player from an overlapping attack, provided the player can be hit. A
     * block (see tryBlock) instead knocks the attacker back into a recovery state chosen by its
     * kind. Kind-4 projectiles then switch to their impact action, and a slam marks the player
     * with flag 10 whether it landed or was blocked.
     */
    void hitPlayer(int damage) {
        if (!player.canAffect(this)) {
            return;
        }
        if (overlaps(player)) {
            if (player.tryBlock(this)) {
                switch (kind) {
                    case 1:
                        setState((short) 0);
                        break;
                    case 5:
                        setState((short) 1);
                        break;
                    case 6:
                        setState((short) 3);
                        break;
                    case 14:
                        // A boss blocked while attacking in state 1 plays action 14, in state 2
                        // returns to idle, and otherwise is sent to state 7.
                        if (state == 1) {
                            setAction(14, false);
                            break;
                        }
                        if (state == 2) {
                            setState((short) 0);
                            break;
                        }
                        setState((short) 7);
                        break;
                    case 15:
                        setState((short) 3);
                        setAction(14, false);
                        break;
                    default:
                        break;
                }
            } else {
                player.takeHit(-damage, this);
            }
            if (kind == 4) {
                if (animIndex == 0) {
                    setAction(2, false);
                } else if (animIndex == 3) {
                    setAction(5, false);
                } else if ((animIndex == 12) && (player.kind == 0)) {
                    player.setFlag(10, true);
                }
            }
        }
    }

    /**
     * Lets a soldier, chief or shieldman seize a grounded player it overlaps. Soldiers and chiefs
     * first check for a block, which sends them back to idle, and for a player already being held,
     * who just takes 1 damage. Otherwise the player is linked, posed by grabPlayer and put in
     * state 13.
     */
    void tryGrabPlayer() {
        if (player.kind != 0) {
            return;
        }
        if ((player.height() <= 0) && (player.canAffect(this)) && (overlaps(player))) {
            switch (kind) {
                case 1:
                    if (player.tryBlock(this)) {
                        syncY();
                        setState((short) 0);
                        break;
                    }
                    if (player.state == 13) {
                        syncY();
                        player.takeHit(-1, this);
                        setState((short) 0);
                        break;
                    }
                    linkId = player.id;
                    target = player;
                    setAction(12, false);
                    grabPlayer();
                    player.setState((short) 13);
                    break;
                case 5:
                    if (player.tryBlock(this)) {
                        syncY();
                        setState((short) 0);
                        break;
                    }
                    if (player.state == 13) {
                        syncY();
                        player.takeHit(-1, this);
                        setState((short) 0);
                        break;
                    }
                    linkId = player.id;
                    target = player;
                    setAction(22, false);
                    grabPlayer();
                    player.setState((short) 13);
                    break;
                case 15:
                    // A shieldman only seizes a player in front of it: a player to its right while
                    // it faces right, or to its left while it faces left.
                    if (dirSign() > 0 && isAheadOf(player) || dirSign() < 0 && !isAheadOf(player)) {
                        linkId = player.id;
                        target = player;
                        setState((short) 6);
                        grabPlayer();
                        player.setState((short) 13);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Signed pixel distance from limit on screen. It returns 0 once the sprite has passed limit
     * while still moving that way, which callers treat as arrival. For example, with limit 136,
     * screenX 120 gives -16, and screenX 137 while moving right gives 0.
     */
    int clampScreenX(int limit) {
        if (((this.velX > 0) && (screenX() > limit)) || ((this.velX < 0) && (screenX() < limit))) {
            return 0;
        }
        return screenX() - limit;
    }

    /**
     * The same rule as clampScreenX, but on the fixed-point floor, with limit in fixed point and
     * extraVy as the direction.
     */
    int clampScreenY(int limit) {
        if (((this.extraVy > 0) && (this.floorY > limit)) || ((this.extraVy < 0) && (this.floorY < limit))) {
            return 0;
        }
        return this.floorY - limit;
    }

    /**
     * The same rule on the fixed-point world x.
     */
    int clampWorldX(int limit) {
        if (((this.velX > 0) && (this.posX > limit)) || ((this.velX < 0) && (this.posX < limit))) {
            return 0;
        }
        return this.posX - limit;
    }

    int screenX() {
        return (posX >> 8) - GameCanvas.cameraX;
    }

    int screenY() {
        return posY >> 8;
    }

    /**
     * Clamps velY to the range -limit..limit. 1024 is 4 px per tick.
     */
    void limitVy(int limit) {
        if (this.velY < -limit) {
            velY = -limit;
        } else if (this.velY > limit) {
            velY = limit;
        }
    }

    /**
     * True when facing right (not mirrored).
     */
    boolean facing() {
        return !flags[0];
    }

    /**
     * Faces toward the middle of the 176 px screen: sprites on the right half face left.
     */
    void adjustCamera() {
        if (screenX() > 88) {
            setFacing(true);
        } else {
            setFacing(false);
        }
    }

    /**
     * Off screen only beyond a wide margin: more than two screens left, three screens right, 204
     * px above or 408 px below the 176×102 view.
     */
    boolean isOffScreen() {
        return ((screenX() < -176 * 2) || (screenX() > 176 * 3) || (screenY() < -102 * 2) || (screenY() > 102 * 4));
    }

    boolean hasTarget() {
        return linkId >= 0;
    }

    /**
     * Same lane and under 45 px apart horizontally.
     */
    boolean isNear(Sprite target) {
        if (depthGap(target) == 0) {
            if (xDistance(target) < 45) {
                return true;
            }
        }
        return false;
    }

    void setYFromFloor(int subY) {
        posY = floorY - (subY << 8);
    }

    /**
     * Reverses vertical speed when the floor leaves the 150–172 px walking band.
     */
    void bounceAtBounds() {
        if ((velY > 0) && (floorY >> 8 > 172)) {
            velY = (-velY);
        } else if ((velY < 0) && (floorY >> 8 < 150)) {
            velY = (-velY);
        }
    }

    /**
     * Like bounceAtBounds but stops vertical motion and acceleration instead of reversing it.
     */
    void stopAtBounds() {
        if ((velY > 0) && (floorY >> 8 > 172)) {
            velY = 0;
            accelY = 0;
        } else if ((velY < 0) && (floorY >> 8 < 150)) {
            velY = 0;
            accelY = 0;
        }
    }

    /**
     * Stops horizontal motion within 24 px of either screen edge, but only if the sprite is moving
     * toward that edge.
     */
    void stopAtEdgesX() {
        if ((velX > 0) && (posX >> 8 > GameCanvas.cameraX + 176 - 24)) {
            velX = 0;
            accelX = 0;
        } else if ((velX < 0) && (posX >> 8 < GameCanvas.cameraX + 24)) {
            velX = 0;
            accelX = 0;
        }
    }

    /**
     * Stops depth drift at the same 150–172 px band.
     */
    void stopDriftY() {
        if ((extraVy > 0) && (floorY >> 8 > 172)) {
            extraVy = 0;
        } else if ((extraVy < 0) && (floorY >> 8 < 150)) {
            extraVy = 0;
        }
    }

    /**
     * Moves toward the player's lane. The action depends on the lane gap to s: lowerAction when
     * this sprite is deeper, higherAction when shallower, sameLaneAction when level. Returns true
     * once level and within speed pixels of the player. With snapFloor false the floor is derived
     * from the mirrored y, which the chief uses while hanging high.
     */
    boolean chase(Sprite s, int speed, int sameLaneAction, int higherAction, int lowerAction, boolean snapFloor) {
        if (snapFloor) {
            snapFloorToY();
        } else {
            this.floorY = mirroredY();
        }
        faceToward(player);
        int laneGap = depthGap(s);
        if (laneGap > 0) {
            setAction(lowerAction, false);
        } else if (laneGap < 0) {
            setAction(higherAction, false);
        } else {
            setAction(sameLaneAction, false);
            if (this.xDistance(player) < speed) {
                return true;
            }
        }
        return false;
    }

    void faceAndPickAction(Sprite t, int firstAction, int secondAction) {
        this.faceToward(t);
        // GameCanvas.chance(false) decides between the two actions.
        if (GameCanvas.chance(false)) {
            this.setAction(firstAction, false);
        } else {
            this.setAction(secondAction, false);
        }
    }

    /**
     * Three phases driven by subState. Phase 0 starts the middle action once the lane gap exceeds
     * 16 fixed-point units or 32 ticks pass. Phase 1 waits until animTicks equals stopTime, then
     * faces the player and turns up or down toward the player's lane. Phase 2 returns true once
     * the lanes match.
     */
    boolean timedChase(Sprite s, int stopTime, int upAction, int midAction, int downAction) {
        this.snapFloorToY();
        int laneGap = depthGap(player);
        switch (this.subState) {
            case 0 -> {
                if ((Math.abs(laneGap) > 16) || (this.animTicks > 32)) {
                    this.setAction(midAction, false);
                    this.setSubState(1);

                }
            }
            case 1 -> {
                // The test is an exact match, so it fires only on the tick animTicks reaches
                // stopTime. A setAction in between restarts the count.
                if (this.animTicks == stopTime) {
                    if (this.floorY > player.floorY) {
                        this.setAction(downAction, false);
                    } else {
                        this.setAction(upAction, false);
                    }
                    this.setSubState(2);
                    this.faceToward(player);

                }
            }
            case 2 -> {
                if (laneGap == 0) {
                    return true;
                }

            }

        }
        return false;
    }

    /**
     * True when clampScreenX reports the sprite outside the margin band, which also depends on
     * velX. For example, margin 10, screenX 5 and no horizontal speed gives -5, so the sprite is
     * outside.
     */
    boolean isOutsideX() {
        return (clampScreenX(this.margin) < 0) || (clampScreenX(176 - this.margin) > 0);
    }

    /**
     * Action plus a random wait of 10–20 ticks for callers that compare against waitTicks.
     */
    void startTimed(int action) {
        setAction(action, false);
        waitTicks = GameCanvas.randomInt(10, 20);
    }

    /**
     * Takes whole pixels and puts the sprite on its floor at that point.
     */
    void setPosition(int x, int y) {
        posX = x << 8;
        floorY = y << 8;
        syncY();
    }

    void setActionDelayed(int action) {
        setAction(action, false);
        waitTicks = GameCanvas.randomInt(5, 20);
    }

    /**
     * Wait-then-act helper. During waitAction it returns true once the wait expires if alive, or
     * switches to deathAction if not. During deathAction it drops the carried item on the third
     * tick and despawns when the action ends.
     */
    boolean actIf(int waitAction, int deathAction) {
        if (animIndex == waitAction) {
            if (animTicks > waitTicks) {
                if (!isOutOfEnergy()) {
                    return true;
                }

                setAction(deathAction, false);

            }
        } else if (animIndex == deathAction) {
            if (animTicks == 3) {
                dropItem();
            }

            if (animEnded) {
                despawn();
            }

        }
        return false;
    }

    void startAction(int action) {
        setAction(action, false);
        GameCanvas.targetSprite = this;
        GameCanvas.redraw = true;
    }

    /**
     * Once the ending action finishes, the sprite moves on to nextAction. Grabbed enemies use it
     * to go from the knocked-back action to the held one.
     */
    void actOnBounce(int nextAction, int endingAction) {
        if ((animIndex == endingAction) && (animEnded)) {

            setAction(nextAction, false);
        }
    }

    /**
     * Clears subTicks before storing the new sub-state. Bosses also get their per-sub-state setup.
     */
    void setSubState(int which) {
        subTicks = 0;
        this.subState = which;
        if (kind == 14) {
            enterBossSubState();
        }
    }

    /**
     * Jump sequence: jumpAction lands into landAction, and true is returned when landAction
     * finishes. While attackAction plays it returns false.
     */
    boolean landAfterJump(int attackAction, int jumpAction, int landAction) {
        if (animIndex != attackAction) {
            if (animIndex == jumpAction) {
                if (clampToFloor()) {
                    setAction(landAction, false);
                }
            } else if (animIndex == landAction && animEnded) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the sprite is outside the margin band, it walks back inward with walkAction and false is
     * returned. Once it is inside, true is returned.
     */
    boolean keepInside(int walkAction) {
        if (this.clampScreenX(this.margin) < 0) {
            this.setAction(walkAction, false);
            this.setFacing(false);
        } else {
            if (this.clampScreenX(176 - this.margin) > 0) {
                this.setAction(walkAction, false);
                this.setFacing(true);

            } else {
                return true;
            }
        }
        return false;
    }

    void faceAndWait(int action) {
        this.faceToward(player);
        this.setAction(action, false);
        // Random wait of 10–30 ticks for isTimerDone.
        this.waitTicks = GameCanvas.randomInt(10, 30);
    }

    boolean isTimerDone() {
        return this.stateTime > this.waitTicks;
    }

    /**
     * The player is currently held by an enemy (state 13).
     */
    boolean isBelow() {
        return player.state == 13;
    }

    /**
     * True when s is to the right.
     */
    boolean isAheadOf(Sprite s) {
        return s.posX - posX > 0;
    }

    /**
     * True when s is deeper (larger floor).
     */
    boolean isAboveOrBelow(Sprite s) {
        return s.floorY - floorY > 0;
    }

    void playAction(int i) {
        this.setAction(i, false);
    }

    /**
     * During followAction, landing switches to idleAction. During idleAction, true is returned
     * when on the floor.
     */
    boolean chaseOrWait(int followAction, int idleAction) {
        if (animIndex == followAction) {
            if (clampToFloor()) {
                setAction(idleAction, false);
            }
        } else if (animIndex == idleAction) {
            if (clampToFloor()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Per-tick control of the kind-0 player. It starts one-shot cutscenes, starts the stage-clear
     * pose, counts down invulnerability, gives dash and special inputs priority, then runs the
     * current state's input and animation logic. In most keyState tests bit 1 means left, 2 right,
     * 4 up (shallower), 8 down (deeper) and 0x20 attack.
     */
    void updatePlayer() {
        // State 21 is the parked body while the player controls a transformed enemy. It takes no
        // input.
        if (state == 21) {
            return;
        }
        // Cutscene triggers by level and x position. Params 11–13 record that each one has fired,
        // so each runs once.
        if (GameCanvas.level == 0 && posX >> 8 > 70 && !hasFlag(11)) {
            setState((short) 23);
            setFlag(11, true);
        } else if (GameCanvas.level == 3 && posX >> 8 > 1650 && !hasFlag(12)) {
            setState((short) 23);
            setFlag(12, true);
        } else if (GameCanvas.level == 5 && posX >> 8 > 500 && !hasFlag(13)) {
            setState((short) 23);
            setFlag(13, true);
        }
        // In the last 90 ticks of the clear timer the player switches to the clear pose as soon as
        // its current action ends.
        if ((GameCanvas.clearTimer > 0) && (GameCanvas.clearTimer <= 90) && (state != 11) && (animEnded)) {
            syncY();
            setState((short) 11);
        }

        if (freezeTimer > 0L) {
            freezeTimer -= 1L;
        }
        // A dash or special that starts ends the tick here, so ordinary input cannot override it.
        if (state != 11 && state != 23 && !isOutOfEnergy() && (tryDash() || trySpecial())) {
            return;
        }
        if ((GameCanvas.keyState & 0x20) != 0) {
            ++comboCount;
        } else {
            comboCount = 0;
        }

        switch (state) {
            case 0:
                snapFloorToY();
                // Grabbing is only tried from the walk, down and up actions.
                if ((this.animIndex == 0 || this.animIndex == 1 || this.animIndex == 2) && tryGrabEnemy()) {
                    return;
                }
                if ((GameCanvas.keyState & 1) != 0) {
                    setAction(0, false);
                    // When the walk action is already running and speed is 0, the table speed is
                    // reapplied. setFacing then mirrors it to the chosen side.
                    if (velX == 0) {
                        applySpeeds();
                    }
                    setFacing(true);
                } else if ((GameCanvas.keyState & 2) != 0) {
                    setAction(0, false);
                    if (velX == 0) {
                        applySpeeds();
                    }
                    setFacing(false);
                } else if ((GameCanvas.keyState & 4) != 0) {
                    setAction(2, false);
                    // An up tap opens the 600 ms window in which attack becomes a dash.
                    lastTapTime = System.currentTimeMillis();
                } else if ((GameCanvas.keyState & 8) != 0) {
                    setAction(1, false);
                } else if ((GameCanvas.keyState & 0x20) != 0) {
                    lastActionTime = System.currentTimeMillis();
                    // Holding attack for more than 6 ticks switches to action 19, which tryBlock
                    // uses to block attackers facing the player.
                    if (comboCount > 6) {
                        setAction(19, false);
                    }
                    if ((GameCanvas.keysPressed & 0x20) != 0) {
                        // A stored item effect replaces the first combo swing until its uses run
                        // out.
                        if (effectType != -1) {
                            fireTimedEffect();
                        } else {
                            setState((short) 4);
                        }
                    }
                } else if ((GameCanvas.keysPressed & 0x200) != 0) {
                    setFacing(false);
                    setState((short) 1);
                } else if ((GameCanvas.keysPressed & 0x10) != 0) {
                    setFacing(true);
                    setState((short) 1);
                } else {
                    setAction(3, false);
                }
                break;
            case 1:
                // The air button gives one flip when jumping straight up more than 1 px off the
                // floor, or one dart shot if ammo allows.
                if ((velX == 0) && (GameCanvas.airButton()) && (!airFlipUsed) && (height() > 1)) {
                    setAction(9, false);
                    airFlipUsed = true;
                } else if ((GameCanvas.airButton()) && (!airShotUsed) && (ammo > 0)) {
                    setAction(8, false);
                    fireDart();
                    airShotUsed = true;
                }
                switch (animIndex) {
                    case 4:
                        if (animEnded) {
                            setAction(5, false);
                        }
                        break;
                    case 5:
                        // The double jump becomes available on the fifth tick of the falling
                        // action, once per jump.
                        if ((animTicks == 5) && (!doubleJumpUsed)) {
                            setAction(6, false);
                            doubleJumpUsed = true;
                        }
                        if (clampToFloor()) {
                            setState((short) 2);
                        }
                        break;
                    case 6:
                        if (clampToFloor()) {
                            setState((short) 2);
                        }
                        tryHit(3);
                        break;
                    case 8:
                        tryHit(6);
                        if (clampToFloor()) {
                            // After landing from the air shot, the player waits more than 3
                            // further ticks before going back to idle.
                            ++stateTicks;
                            if (stateTicks > 3) {
                                setState((short) 0);
                            }
                        }
                        break;
                    case 9:
                        // After 6 ticks of the flip the player turns around and fires a dart
                        // toward the nearest enemy in the new direction.
                        if (animTicks > 6) {
                            setAction(38, false);
                            flipFacing();
                            fireDart();
                        }
                        break;
                    case 38:
                        if (animEnded) {
                            if (!airShotUsed) {
                                setAction(6, false);
                            } else {
                                setAction(8, false);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (animIndex) {
                    case 7:
                        if (animEnded) {
                            setState((short) 0);
                        }
                        break;
                    case 10:
                        // Fall speed is capped at 48 px per tick. Landing from the respawn drop
                        // (prevState 17) stuns everything through triggerNear.
                        limitVy(12288);
                        if (clampToFloor()) {
                            if (prevState == 17) {
                                triggerNear();
                            }
                            setAction(7, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Hurt reactions: action 11 is a light stagger, 12 and 13 are knockdowns that land
            // into 14 then 15. Action 15 decides between recovering (30) and dying (16), and 30
            // ends in 21 ticks of invulnerability.
            case 3:
                switch (this.animIndex) {
                    case 11:
                        if (animEnded) {
                            if (hasFlag(10)) {
                                setState((short) 22);
                            } else {
                                setState((short) 0);
                            }
                        }
                        break;
                    case 12:
                    case 14:
                        if (chaseOrWait(12, 14)) {
                            setAction(15, false);
                        }
                        break;
                    case 13:
                        chaseOrWait(13, 14);
                        break;
                    case 15:
                        // While down but alive, pressing attack starts the ground counter of state
                        // 8.
                        if (!isOutOfEnergy() && (GameCanvas.keysPressed & 0x20) != 0) {
                            setState((short) 8);
                        }
                        if (animTicks > 6) {
                            if (isOutOfEnergy()) {
                                setAction(16, false);
                            } else {
                                setAction(30, false);
                            }
                        }
                        break;
                    case 16:
                        // After the death action, a remaining life respawns the player. With no
                        // lives but time on the timer, only the life count drops. With the timer
                        // at 0 and a continue available, the continue is used up for two lives.
                        if (animEnded) {
                            if (GameCanvas.lives > 0) {
                                --GameCanvas.lives;
                                despawn();
                            } else if (GameCanvas.timer > 0) {
                                --GameCanvas.lives;
                            } else if ((GameCanvas.timer == 0) && (GameCanvas.canContinue)) {
                                GameCanvas.timer = 1;
                                GameCanvas.lives = 2;
                                GameCanvas.canContinue = false;
                                despawn();
                            }
                        }
                        break;
                    case 30:
                        if (animEnded) {
                            if (hasFlag(10)) {
                                setState((short) 22);
                            } else {
                                setState((short) 0);
                                freezeTimer = 21L;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (animIndex) {
                    case 23:
                        tryHit(3);
                        break;
                    case 24:
                        tryHit(4);
                        break;
                    case 25:
                        tryHit(6);
                        break;
                    default:
                        break;
                }
                // streak advances only when the swing connected (actedFlag is set by tryHit). A
                // miss resets the chain.
                if (animEnded) {
                    // Advances the chain when the swing hit something, otherwise resets it; the
                    // state then returns to idle.
                    if (actedFlag) {
                        streak++;
                    } else {
                        streak = 0;
                    }
                    setState((short) 0);
                }
                break;
            case 5:
                tryHit(6);
                if (clampToFloor()) {
                    setState((short) 2);
                }
                break;
            case 6:
                tryHit(12);
                if (animEnded) {
                    setState((short) 0);
                }
                break;
            case 8:
                tryHit(3);
                if (clampToFloor()) {
                    setState((short) 0);
                }
                break;
            case 9:
                switch (animIndex) {
                    case 20:
                        if (animTicks > 4) {
                            setState((short) 0);
                        }
                        if ((GameCanvas.keysPressed & 0x20) != 0) {
                            setAction(21, false);
                        }
                        break;
                    case 21:
                        tryHit(12);
                        if (animEnded) {
                            setState((short) 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // Holding a grabbed enemy lasts at most 30 ticks and only while it stays
                // grabbable. Up to two attack presses knee it for 4 damage each if it has at least
                // 3 energy. The next press throws it and finishes with combo step 2. Pressing the
                // key away from the facing lets go.
                if ((target.isGrabbable()) && (animTicks <= 30)) {
                    switch (animIndex) {
                        case 17:
                            if ((GameCanvas.keysPressed & 0x20) != 0) {
                                if ((waitTicks < 2) && (target.energy >= 3)) {
                                    setAction(18, false);
                                    waitTicks++;
                                    target.takeHit(-4, this);
                                    countRapidHits();
                                } else {
                                    releaseGrab(target);
                                    streak = 2;
                                    setState((short) 4);
                                }
                                return;
                            }
                            // Facing left with key bit 2, or facing right with bit 1, means
                            // pressing away from the enemy.
                            if (((dirSign() < 0) && ((GameCanvas.keysPressed & 2) != 0)) || ((dirSign() > 0) && ((GameCanvas.keysPressed & 1) != 0))) {
                                releaseGrab(target);
                                return;
                            }
                            break;
                        case 18:
                            if (animEnded) {
                                setAction(17, false);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                releaseGrab(target);
                return;
            case 11:
                if (clampToFloor()) {
                    setAction(3, false);
                }
                break;
            case 13:
                switch (animIndex) {
                    case 11:
                        if (animEnded) {
                            setState((short) 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                if (animEnded) {
                    setState((short) 0);
                }
                break;
            case 17:
                if (stateTime > 3) {
                    setState((short) 2);
                }
                break;
            case 19:
                tryHit(12);
                if (animEnded) {
                    setState((short) 0);
                }
                break;
            case 22:
                // The taunt ends 20 ticks after its helper effect appeared, or at once if none
                // could be spawned.
                if (helper != null) {
                    if (helper.stateTime > 20) {
                        setState((short) 0);
                    }
                    break;
                }
                setState((short) 0);
                break;
            case 23:
                // In normal play a cutscene hold walks the player right on landing. During dialog
                // it stands idle.
                if (stageMode == 0) {
                    if (clampToFloor()) {
                        setAction(0, false);
                        setFacing(false);
                    }
                    break;
                }
                if (clampToFloor()) {
                    setAction(3, false);
                }
                break;
            case 24:
                if (animEnded) {
                    setState((short) 0);
                }
                break;
            default:
                break;
        }
        // Runs after all state logic so the shadow matches this tick's final position.
        updateShadow();
    }

    /**
     * Entry actions for the player's states. Leaving the taunt clears flag 10 and removes its
     * helper sprite. Entering any state but 10 lets go of a grabbed enemy.
     */
    void enterPlayerState() {
        if (state != 22 && prevState == 22) {
            setFlag(10, false);
            if (helper != null) {
                helper.despawn();
            }
            helper = null;
        }
        if ((hasTarget()) && (state != 10)) {
            releaseGrab(target);
        }
        switch (state) {
            case 0:
                setAction(3, false);
                break;
            case 1:
                // A jump starts with a dart aimed at the nearest enemy ahead. fireDart sets the
                // horizontal and depth drift of the jump itself. The three air-move limits reset
                // here.
                setAction(4, false);
                fireDart();
                airShotUsed = false;
                airFlipUsed = false;
                doubleJumpUsed = false;
                break;
            case 2:
                // If the player is already on the floor, the landing action plays at once,
                // otherwise the fall action.
                if (!clampToFloor()) {
                    setAction(10, false);
                    break;
                }
                setAction(7, false);
                break;
            case 3:
                // A shieldman hit always knocks down with action 13. A light stagger (11) needs
                // the player alive, on the floor, not already staggering, not just released from a
                // hold and not hit by a bird. Everything else knocks down with 12.
                if (other.kind == 15) {
                    playAction(13);
                    break;
                }
                if (!isOutOfEnergy() && clampToFloor() && animIndex != 11 && prevState != 13 && other.kind != 13) {
                    setAction(11, false);
                    break;
                }
                playAction(12);
                break;
            case 4:
                actedFlag = false;
                // streak selects the swing, and values past 2 wrap back to the first.
                if (streak == 0) {
                    setAction(23, false);
                    break;
                }
                if (streak == 1) {
                    setAction(24, false);
                    break;
                }
                if (streak == 2) {
                    setAction(25, false);
                    break;
                }
                streak = 0;
                setAction(23, false);
                break;
            case 5:
                tryHit(6);
                setAction(26, false);
                break;
            case 6:
                setAction(30, false);
                // The special move calls spawnFollowers to surround the player with three damaging
                // spears.
                spawnFollowers(player);
                break;
            case 8:
                setYFromFloor(1);
                setAction(27, false);
                break;
            case 9:
                setAction(20, false);
                break;
            case 10:
                setAction(17, false);
                break;
            case 11:
                GameCanvas.playSound(1);
                break;
            case 13:
                setAction(28, false);
                break;
            case 16:
                setAction(33, false);
                break;
            case 17:
                // Respawn drop: the player is placed 60 px into the screen and 1600 px up at the
                // very start of a stage or 300 px up elsewhere, with 120 ticks of invulnerability.
                posX = GameCanvas.cameraX + 60 << 8;
                this.floorY = floorY;
                if (GameCanvas.cameraX < 10) {
                    setYFromFloor(1600);
                } else {
                    setYFromFloor(300);
                }
                setAction(3, false);
                freezeTimer = 120L;
                break;
            case 19:
                setAction(37, false);
                break;
            case 21:
                setAction(36, false);
                if (partner != null) {
                    partner.setAction(20, false);
                }
                break;
            case 22:
                if (helper == null) {
                    // The taunt helper sits 14 px behind the player and 55 px up.
                    Sprite s = GameCanvas.spawn(4);
                    if (s != null) {
                        s.copyPos(this);
                        if (facing()) {
                            s.posX = posX - 3584;
                        } else {
                            s.posX = posX + 3584;
                        }
                        s.posY = posY - 14080;
                        s.zeroVelocity();
                        s.setAction(11, false);
                        helper = s;
                    }
                }
                setAction(35, false);
                break;
            case 24:
                setAction(34, false);
                break;
            default:
                break;
        }
    }

    /**
     * Spawns three kind-18 spears in state 2 around owner: one 20 px below its floor, and two 25
     * px to either side and 5 px above the floor. In that state each spear hits enemies until its
     * animation ends. Any spear that cannot be spawned is skipped.
     */
    void spawnFollowers(Sprite owner) {
        Sprite sBelow = GameCanvas.spawn(18);
        if (sBelow != null) {
            sBelow.copyPos(owner);
            sBelow.posY = owner.floorY + 5120;
            sBelow.setState((short) 2);
            sBelow.setAction(0, false);
            sBelow.linkId = id;
            sBelow.target = sBelow;
        }
        Sprite sLeft = GameCanvas.spawn(18);
        if (sLeft != null) {
            sLeft.copyPos(owner);
            sLeft.posX = owner.posX - 6400;
            sLeft.posY = owner.floorY - 1280;
            sLeft.setState((short) 2);
            sLeft.setAction(0, false);
            sLeft.linkId = id;
            sLeft.target = sLeft;
        }
        Sprite sRight = GameCanvas.spawn(18);
        if (sRight != null) {
            sRight.copyPos(owner);
            sRight.posX = owner.posX + 6400;
            sRight.posY = owner.floorY - 1280;
            sRight.setState((short) 2);
            sRight.setAction(0, false);
            sRight.linkId = id;
            sRight.target = sRight;
        }
    }

    /**
     * spawnTimer at or below 0 is a normal revert. Otherwise a life is spent, as on a death.
     */
    void revertTransform() {
        // Control passes back to the parked original. It takes the transformed sprite's position
        // and facing, and its shadow becomes visible again.
        player = nextPlayer;
        player.copyPos(this);
        player.copyFacing(this);
        GameCanvas.focusSprite = player;
        player.partner.setAction(9, false);
        if (spawnTimer <= 0) {
            // A normal revert drops the player in with spears around it, carries the remaining
            // energy back and grants 60 ticks of invulnerability.
            player.setState((short) 2);
            spawnFollowers(player);
            player.energy = energy;
            freezeTimer = 60L;
        } else if (GameCanvas.lives > 0) {
            GameCanvas.lives--;
            player.despawn();
        } else if (GameCanvas.timer > 0) {
            GameCanvas.lives--;
            player.other = other;
            player.setState((short) 3);
            player.setAction(16, false);
        } else if (GameCanvas.timer == 0 && GameCanvas.canContinue) {
            GameCanvas.timer = 1;
            GameCanvas.lives = 2;
            GameCanvas.canContinue = false;
            player.despawn();
        }
    }

    /**
     * Transforms the player into an enemy of whichKind. The kind-0 player is parked in state 21
     * and the new sprite inherits its energy. A per-kind flag marks the new sprite as
     * player-controlled, and spawnTimer is set to 16 for revertTransform.
     */
    void spawnAt(int whichKind) {
        Sprite s = GameCanvas.spawn(whichKind);
        if (s != null) {
            spawnFollowers(player);
            if (player.hasTarget()) {
                player.releaseGrab(player.target);
            }
            nextPlayer = player;
            nextPlayer.setState((short) 21);
            s.energy = player.energy;
            switch (whichKind) {
                case 1:
                    s.setFlag(7, true);
                    s.setState((short) 15);
                    break;
                case 5:
                    s.setFlag(5, true);
                    s.setState((short) 14);
                    break;
                case 6:
                    s.setFlag(5, true);
                    s.setState((short) 8);
                    s.setAction(4, false);
                    // Before camera x 2722 on level 5, a rider transformation starts the riding
                    // scene, and the new body faces right instead of copying the old facing.
                    if ((GameCanvas.level == 5) && (GameCanvas.cameraX < 2722)) {
                        GameCanvas.ridingScene = true;
                    }
                    break;
                case 15:
                    s.setFlag(4, true);
                    s.setState((short) 8);
                    break;
                default:
                    break;
            }
            // A rider flies, so the parked body keeps its height. Other kinds drop the parked body
            // onto its floor.
            if (whichKind != 6) {
                nextPlayer.syncY();
            }
            player = s;
            player.copyPos(nextPlayer);
            if ((GameCanvas.level == 5) && (GameCanvas.cameraX < 2722)) {
                player.setFacing(false);
            } else {
                player.copyFacing(nextPlayer);
            }

            GameCanvas.focusSprite = player;
            spawnTimer = 16;
        }
    }

    /**
     * Any hit knocks the player into the hurt state and releases a grabbed enemy first.
     */
    void onPlayerHit() {
        spawnHitSparks();
        if (hasTarget()) {
            releaseGrab(target);
        }
        setState((short) 3);
    }

    /**
     * Speed 1792 is 7 px per tick. With no enemy ahead the drift is straight along the facing.
     */
    void fireDart() {
        Sprite s = nearestEnemy();
        if (s != null) {
            moveTowardSide(s, 1792);
        } else {
            velX = 1792 * dirSign();
            extraVy = 0;
        }
    }

    /**
     * The held states that isGuarded puts each kind into. The player's grab ends when the target
     * leaves them.
     */
    boolean isGrabbable() {
        if (kind == 1 && state == 6 || kind == 6 && state == 6 || kind == 5 && state == 9 || kind == 14 && state == 8
                || kind == 15 && state == 5) {
            return true;
        }
        return false;
    }

    /**
     * Closest living combat enemy within 100 px horizontally, on the side the player faces
     * (distance 0 included). Returns null if none is found.
     */
    Sprite nearestEnemy() {
        int best = 25600;
        Sprite nearest = null;
        for (int i = 0; i < 30; i++) {
            Sprite s = GameCanvas.pool[i];
            if (!s.dead && (s.kind == 1 || s.kind == 15 || s.kind == 6 || s.kind == 5 || s.kind == 14)
                    && dirSign() * (s.posX - posX) >= 0 && Math.abs(s.posX - posX) < best) {
                best = Math.abs(s.posX - posX);
                nearest = s;
            }
        }
        return nearest;
    }

    /**
     * Energy must exceed the cost, so a special can never bring the player to 0.
     */
    boolean trySpendSmall() {
        if (energy > 5) {
            energy -= 5;
            GameCanvas.redraw = true;
            return true;
        }
        return false;
    }

    boolean trySpendLarge() {
        if (energy > 10) {
            energy -= 10;
            GameCanvas.redraw = true;
            return true;
        }
        return false;
    }

    /**
     * Specials need the player on the floor and not already in special 6 or 19. Key bit 0x40 with
     * ammo over 3 costs 5 energy and starts state 6. Key bit 0x1000 with ammo over 2 costs 10 and
     * starts state 19. Either one first lets go of a grabbed enemy.
     */
    boolean trySpecial() {
        if (height() == 0 && state != 6 && state != 19) {
            if ((GameCanvas.keysPressed & 0x40) != 0 && ammo > 3) {
                if (!trySpendSmall()) {
                    return false;
                }
                if (target != null) {
                    releaseGrab(target);
                }
                setState((short) 6);
                GameCanvas.specialReady = false;
                return true;
            }
            if ((GameCanvas.keysPressed & 0x1000) != 0 && ammo > 2) {
                if (!trySpendLarge()) {
                    return false;
                }
                if (target != null) {
                    releaseGrab(target);
                }
                setState((short) 19);
                return true;
            }
        }
        return false;
    }

    // attack pressed shortly after a jump tap
    boolean tryDash() {
        // Needs the player on the floor, ammo over 1 and an attack press within 600 ms of the last
        // up tap. Clearing lastTapTime means one tap allows only one dash.
        if (height() == 0 && (GameCanvas.keysPressed & 0x20) != 0 && ammo > 1
                && System.currentTimeMillis() - lastTapTime < 600L) {
            if (target != null) {
                releaseGrab(target);
            }
            setState((short) 5);
            lastTapTime = 0L;
            return true;
        }
        return false;
    }

    /**
     * The player cannot be hit while knocked down (hurt state other than the light stagger),
     * during dash, specials and the ground counter, while parked or in a cutscene, during the
     * counter attack action 21, or while invulnerable.
     */
    boolean playerCanBeHit() {
        if ((state == 3) && (animIndex != 11)) {
            return false;
        }
        if (state == 5) {
            return false;
        }
        if (state == 6) {
            return false;
        }
        if (state == 19) {
            return false;
        }
        if (animIndex == 21) {
            return false;
        }
        if (freezeTimer > 0L) {
            return false;
        }
        if (state == 8) {
            return false;
        }
        if (state == 21) {
            return false;
        }
        if (state == 23) {
            return false;
        }
        return true;
    }

    /**
     * Grabs the first overlapping enemy in pool order whose isGuarded check passes. That enemy is
     * then posed in front of the player and held in state 10.
     */
    boolean tryGrabEnemy() {
        for (int i = 0; i < 30; i++) {
            Sprite s = GameCanvas.pool[i];
            if (s.canCollide(this) && s.isGuarded()) {
                positionGrabbed(s);
                linkId = s.id;
                target = s;
                setState((short) 10);
                return true;
            }
        }
        return false;
    }

    void positionGrabbed(Sprite s) {
        // The grabbed enemy stands 30 px ahead of the player, one unit deeper and facing it. A
        // rider is held 18 px above its floor.
        s.snapTo(player, 30);
        s.alignDepth(this);
        s.faceToward(player);
        if (s.kind == 6) {
            s.setYFromFloor(18);
        }
    }

    /**
     * Returns the released enemy to its normal state. Unless the player is in the hurt state, it
     * then lands or falls.
     */
    void releaseGrab(Sprite s) {
        if (s == null) {
            return;
        }
        s.resetState();
        linkId = -1;
        target = null;
        if (state != 3) {
            if (!clampToFloor()) {
                setState((short) 2);
            } else {
                setState((short) 0);
            }
        }
    }

    /**
     * Edge stops always apply. Vertical band stops apply when idle, and depth drift is stopped
     * while jumping or falling.
     */
    void playerPhysics() {
        stopAtEdgesX();
        if (state != 1 && state != 2) {
            if (state == 0) {
                stopAtBounds();
            }
        } else {
            stopDriftY();
            if (animIndex == 9) {
                stopAtBounds();
            }
        }
    }

    /**
     * Heavy attacks are the counter after its sixth tick, the dash, the final combo swing and the
     * air shot. They decide the bigger knock-back and death reactions.
     */
    boolean isHeavyAttack() {
        if (state == 9 && animTicks > 6 || state == 5 || animIndex == 25 || animIndex == 8) {
            return true;
        }
        return false;
    }

    /**
     * Air attacks are the double jump and air shot actions, the last combo swing, and the falling
     * and dash states.
     */
    boolean isAirAttack() {
        if (animIndex != 6 && animIndex != 8 && animIndex != 25 && state != 2 && state != 5) {
            return false;
        }
        return true;
    }

    /**
     * The collected object's action becomes the stored effect. Actions 0 and 3 give one use and
     * action 2 gives twelve. Action 5 takes effect at once by masking the visible soldiers and
     * riders, so nothing is stored.
     */
    void takeItemEffect(Sprite s) {
        effectType = s.animIndex;
        switch (effectType) {
            case 0:
                effectTicks = 1;
                break;
            case 2:
                effectTicks = 12;
                break;
            case 3:
                effectTicks = 1;
                break;
            case 5:
                updateWakeGroup();
                clearEffect();
                break;
            default:
                break;
        }
    }

    static void clearEffect() {
        effectType = -1;
        effectTicks = -1;
    }

    /**
     * Each attack press uses one charge. Effects 0 and 3 throw a new kind-10 object from 30 px up,
     * in its arc (6) or straight (5) state. Effect 2 sends out a kind-4 object (action 14) linked
     * to the player. When the count reaches 0 the effect is cleared.
     */
    void fireTimedEffect() {
        switch (effectType) {
            case 0: {
                setAction(34, false);
                Sprite s = GameCanvas.spawn(10);
                if (s != null) {
                    s.copyPos(this);
                    s.setYFromFloor(30);
                    s.copyFacing(player);
                    s.setState((short) 6);
                }
                break;
            }
            case 2: {
                setState((short) 24);
                Sprite s = GameCanvas.spawn(4);
                if (s != null) {
                    s.setAction(14, false);
                    s.copyPos(this);
                    s.copyFacing(this);
                    s.linkId = id;
                    s.target = this;
                }
                break;
            }
            case 3: {
                setAction(34, false);
                Sprite s = GameCanvas.spawn(10);
                if (s != null) {
                    s.copyPos(this);
                    s.setYFromFloor(30);
                    s.copyFacing(player);
                    s.setState((short) 5);
                }
                break;
            }
            default:
                break;
        }
        effectTicks--;
        if (effectTicks <= 0) {
            clearEffect();
        }
    }

    /**
     * Enemy soldier behaviour, and the player-controlled soldier (flag 7) in state 15. Idle is
     * driven by soldierScript, and the other states cover chasing, jump-grab attacks, knock-back
     * and death, the drop-in entrance, throwing and taunting.
     */
    void updateSoldier() {
        // A soldier that drifts outside its screen band while idle or chasing walks back in. The
        // script steps back so the interrupted entry is retried.
        if ((state == 0 || state == 2 || state == 3) && isOutsideX()) {
            setState((short) 11);
            prevEntry(soldierScript);
            return;
        }
        switch (state) {
            case 0: {
                stepScript(soldierScript);
                // For soldiers with param 3, the script's jump attack is swapped for a throw.
                if (state == 4 && hasFlag(3)) {
                    setState((short) 12);
                }
                break;
            }
            case 1:
                if (hasFlag(4)) {
                    // Param 4 soldiers use a different action set and stop chasing at 60 px
                    // instead of 70.
                    if (chase(player, 60, 2, 19, 21, true)) {
                        setState((short) 0);
                    }
                    break;
                }
                if (chase(player, 70, 1, 15, 17, true)) {
                    setState((short) 0);
                }
                break;
            case 2:
                if (hasFlag(4)) {
                    if (timedChase(player, 25, 2, 19, 21)) {
                        setState((short) 0);
                    }
                    break;
                }
                if (timedChase(player, 40, 1, 15, 17)) {
                    setState((short) 0);
                }
                break;
            case 3:
                if (isTimerDone()) {
                    if (hasFlag(1)) {
                        setState((short) 7);
                        break;
                    }
                    setState((short) 0);
                }
                break;
            case 4:
                // Jump attack: wind-up 10, airborne 11 trying to seize the player, landing 7.
                // Action 12 holds the player, deals 1 damage on tick 2 and lets go if the player
                // is no longer held.
                switch (animIndex) {
                    case 7:
                        if (animEnded) {
                            setState((short) 0);
                        }
                        break;
                    case 10:
                        if (animEnded) {
                            setAction(11, false);
                        }
                        break;
                    case 11:
                        if (clampToFloor()) {
                            setAction(7, false);
                        }
                        tryGrabPlayer();
                        break;
                    case 12:
                        if (!player.isBelow()) {
                            releaseTarget();
                            setState((short) 0);
                        }
                        if (animTicks == 2) {
                            releaseTarget();
                            player.takeHit(-1, this);
                            break;
                        }
                        if (animEnded) {
                            setState((short) 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // The hurt state gives up after 38 ticks. Action 3 is a stagger. Action 23 flies
                // back striking whatever it meets and lands into 26, after which the sprite goes
                // down (10), or back under control for a transformed body. Action 28 drops the
                // item on tick 6 and despawns when it ends.
                if (stateTime > 38) {
                    setState((short) 0);
                }
                if (animIndex == 3) {
                    if (animEnded) {
                        setState((short) 0);
                    }
                    break;
                }
                if (animIndex == 23) {
                    // tryHit adds its negated argument to the victim's energy, so this flight adds
                    // 3 to the first sprite it strikes.
                    tryHit(-3);
                    if (clampToFloor()) {
                        setAction(26, false);
                    }
                    break;
                }
                if (animIndex == 26) {
                    if (clampToFloor()) {
                        if (hasFlag(7)) {
                            setState((short) 15);
                            break;
                        }
                        setState((short) 10);
                    }
                    break;
                }
                if (animIndex != 28 && animIndex != 28) {
                    break;
                }
                if (animTicks == 6) {
                    dropItem();
                }
                if (animEnded) {
                    despawn();
                }
                break;
            case 6:
                actOnBounce(5, 6);
                break;
            case 7:
                // Drop-in entrance: action 9 plays out, then the soldier is moved to a random spot
                // on screen, hidden in action 24 and frozen. After its wait it reappears with
                // action 8.
                if (animIndex == 9) {
                    looping = true;
                    if (animEnded) {
                        // Random x on the current screen and a random floor starting at 150 px.
                        setPosition(GameCanvas.cameraX + GameCanvas.randomInt(0, 176), 150 + GameCanvas.randomInt(0, 30));
                        setActionStill(24);
                    }
                    break;
                }
                if (animIndex == 8) {
                    looping = true;
                    if (animEnded) {
                        if (hasFlag(6)) {
                            setState((short) 12);
                            break;
                        }
                        setState((short) 0);
                    }
                    break;
                }
                if (animIndex == 24 && animTicks > waitTicks) {
                    setAction(8, false);
                }
                break;
            case 9:
                // A soldier dropped by a rider lands, goes idle and gets its shadow back.
                if (landAfterJump(18, 4, 7)) {
                    setState((short) 0);
                    if (partner != null) {
                        partner.setAction(9, false);
                    }
                }
                break;
            case 10:
                // Once up from the ground, a non-transformed soldier may taunt, chosen by
                // GameCanvas.randomBit.
                if (actIf(25, 22)) {
                    if (!GameCanvas.randomBit() && !hasFlag(7)) {
                        setState((short) 16);
                        break;
                    }
                    setState((short) 0);
                }
                break;
            case 11:
                if (keepInside(1)) {
                    if (hasFlag(6)) {
                        setState((short) 12);
                        break;
                    }
                    setState((short) 0);
                }
                break;
            case 12:
                // The throw releases a kind-4 projectile (action 3) from 20 px up on its third
                // tick.
                if (animTicks == 3) {
                    Sprite s = GameCanvas.spawn(4);
                    if (s != null) {
                        s.setAction(3, false);
                        s.copyPos(this);
                        s.copyFacing(this);
                        s.posY -= 5120;
                    }
                }
                if (animEnded) {
                    setState((short) 0);
                }
                break;
            case 14:
                if (animEnded) {
                    despawn();
                }
                break;
            case 15:
                // The transformed soldier, driven by the keys: bits 1 and 2 walk, 4 and 8 use
                // actions 21 and 19, attack shoots. Without input it stands in action 0.
                snapFloorToY();
                if (animIndex == 14) {
                    // Called every tick of the shot, but shootProjectile fires only on the fifth.
                    shootProjectile(true);
                    if (animEnded) {
                        setAction(0, false);
                    }
                    break;
                }
                if ((GameCanvas.keyState & 1) != 0) {
                    setAction(2, false);
                    setFacing(true);
                    break;
                }
                if ((GameCanvas.keyState & 2) != 0) {
                    setAction(2, false);
                    setFacing(false);
                    break;
                }
                if ((GameCanvas.keyState & 4) != 0) {
                    setAction(21, false);
                    break;
                }
                if ((GameCanvas.keyState & 8) != 0) {
                    setAction(19, false);
                    break;
                }
                if ((GameCanvas.keyState & 0x20) != 0) {
                    setAction(14, false);
                    break;
                }
                setAction(0, false);
                break;
            case 16:
                if (helper != null) {
                    if (helper.stateTime > 20) {
                        setState((short) 0);
                    }
                    break;
                }
                setState((short) 0);
                break;
            default:
                break;
        }
        updateShadow();
    }

    /**
     * Entry actions for soldier states. Most states first turn toward the player, and any state
     * but the taunt removes the taunt helper.
     */
    void enterSoldierState() {
        if (state != 5 && state != 16 && !isOutOfEnergy() && state != 15) {
            faceToward(player);
        }
        if (state != 16 && helper != null) {
            helper.despawn();
            helper = null;
        }
        switch (state) {
            case 0:
                // A transformed soldier's idle goes straight back to its controlled state.
                if (hasFlag(7)) {
                    setState((short) 15);
                    break;
                }
                setAction(0, false);
                selectEntry(soldierScript);
                break;
            case 2:
                faceAndPickAction(player, 15, 17);
                break;
            case 3:
                faceAndWait(16);
                break;
            case 4:
                setAction(10, false);
                break;
            case 5:
                // A hit while airborne always flies back. A killing heavy hit on the ground either
                // splits the body, spawning a second soldier that plays the same death, or plays
                // that death alone, picked by randomInt(0, 1).
                if (height() > 0) {
                    setAction(23, false);
                    break;
                }
                if (isOutOfEnergy()) {
                    if (player.isHeavyAttack()) {
                        switch (GameCanvas.randomInt(0, 1)) {
                            case 0: {
                                alignDepth(player);
                                setAction(28, false);
                                Sprite s = GameCanvas.spawn(1);
                                if (s != null) {
                                    s.copyPos(this);
                                    s.copyFacing(this);
                                    s.setState((short) 14);
                                }
                                return;
                            }
                            case 1:
                                setAction(28, false);
                                return;
                            default:
                                return;
                        }
                    }
                    setAction(23, false);
                    break;
                }
                // A grounded hit staggers unless the player's attack was an air attack, the
                // attacker was a flying soldier or a bird, in which case it flies back.
                if (!player.isAirAttack() && (other.kind != 1 || other.animIndex != 23) && other.kind != 13) {
                    setAction(3, false);
                    break;
                }
                setAction(23, false);
                // A bird's hit first faces the soldier toward screen centre, then flips it, so it
                // flies back toward the middle of the screen.
                if (other.kind == 13) {
                    adjustCamera();
                    flipFacing();
                }
                break;
            case 6:
                startAction(5);
                break;
            case 7:
                startTimed(9);
                break;
            case 9:
                setAction(18, false);
                if (partner != null) {
                    partner.setAction(20, false);
                }
                break;
            case 10:
                setActionDelayed(25);
                break;
            case 12:
                faceToward(player);
                setAction(14, false);
                break;
            case 13:
                setActionStill(24);
                break;
            case 14:
                setAction(28, false);
                break;
            case 16:
                // The taunt helper sits 47 px up and 9 px ahead of the soldier.
                if (helper == null) {
                    Sprite s = GameCanvas.spawn(4);
                    if (s != null) {
                        s.copyPos(this);
                        s.posY = posY - 12032;
                        if (facing()) {
                            s.posX = posX + 2304;
                        } else {
                            s.posX = posX - 2304;
                        }
                        s.zeroVelocity();
                        s.setAction(11, false);
                        helper = s;
                    }
                }
                setAction(0, false);
                break;
            default:
                break;
        }
    }

    /**
     * Fires only on the fifth tick of the action. The projectile starts 12 px ahead and 30 px up.
     * Flag 11 marks a player shot, which hits enemies instead of the player.
     */
    void shootProjectile(boolean playerShot) {
        if (animTicks == 5) {
            Sprite s = GameCanvas.spawn(4);
            if (s != null) {
                s.setAction(3, false);
                s.copyPos(this);
                s.copyFacing(this);
                if (facing()) {
                    s.posX = posX + 3072;
                } else {
                    s.posX = posX - 3072;
                }
                s.posY -= 7680;
                s.setFlag(11, playerShot);
            }
        }
    }

    /**
     * Immune while dropping in, hurt, down, landing from a rider, masked or splitting.
     */
    boolean soldierCanBeHit() {
        if (state != 7 && state != 5 && state != 10 && state != 9 && state != 13 && state != 14) {
            return true;
        }
        return false;
    }

    void soldierPhysics() {
        // The transformed soldier is kept on screen, inside the walking band and out of depth
        // drift unless on the floor.
        if (hasFlag(7)) {
            stopAtEdgesX();
            stopAtBounds();
            if (!clampToFloor()) {
                stopDriftY();
            }
        }
        if (state == 2) {
            bounceAtBounds();
        } else if (state == 5) {
            stopAtEdgesX();
            if (hasFlag(7)) {
                stopDriftY();
                syncY();
            }
        }
    }

    /**
     * A stun replays the hit reaction with 0 damage, attributed to the player.
     */
    void soldierStunned() {
        takeHit(0, player);
    }

    void soldierHit() {
        spawnHitSparks();
        releaseTarget();
        // A hit while held only replays the held action, unless it kills.
        if (state == 6 && !isOutOfEnergy()) {
            setAction(6, false);
        } else {
            setState((short) 5);
        }
    }

    /**
     * Called on the player. While in action 19 and facing opposite the attacker, the attack is
     * blocked and the player gets the counter window of state 9.
     */
    boolean tryBlock(Sprite attacker) {
        if (animIndex == 19 && dirSign() * attacker.dirSign() < 0) {
            setState((short) 9);
            return true;
        }
        return false;
    }

    /**
     * Spawns the objects listed in params once the player passes this x plus a delay: params[2] is
     * the delay in ticks and params[3..8] the ids, ended by -1. In state 1 it waits until at most
     * params[1] of them remain, then spawns params[0] and removes itself.
     */
    void updateSpawnTrigger() {
        switch (state) {
            case 0:
                // The count starts at 1 when the player passes, and the spawn happens once it
                // exceeds params[2]. For example, a delay of 10 fires on the tenth tick after
                // passing.
                if (player.posX > posX && waitTicks <= 0) {
                    waitTicks = 1;
                }
                if (waitTicks > 0) {
                    waitTicks++;
                }
                if (waitTicks > params[2]) {
                    for (int i = 3; i < 9; i++) {
                        byte spawnId = params[i];
                        if (spawnId == -1) {
                            break;
                        }
                        GameCanvas.spawnById(spawnId);
                    }
                    // A negative follow-up id means no second wave, so the trigger is removed
                    // right after spawning.
                    if (params[0] < 0) {
                        despawn();
                    } else {
                        setState((short) 1);
                    }
                }
                break;
            case 1: {
                int alive = 0;
                for (int i = 3; i < 9; i++) {
                    byte spawnId = params[i];
                    if (spawnId == -1) {
                        break;
                    }
                    if (!GameCanvas.checkDefeated(spawnId)) {
                        alive++;
                    }
                }
                if (alive <= params[1]) {
                    if (id == 20) {
                        GameCanvas.checkDefeated(params[3]);
                        GameCanvas.checkDefeated(params[4]);
                    }
                    GameCanvas.spawnById(params[0]);
                    despawn();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Waits until at most params[1] of the ids in params[2..7] (ended by -1) remain. With param 0
     * it ends the stage by starting the clear timer, and before level 4 only after the upgrade has
     * been collected. Otherwise it reopens scrolling to the stage end and shows the kind-4 alert.
     */
    void updateTrigger() {
        int alive = 0;
        for (int i = 2; i < 8; i++) {
            byte spawnId = params[i];
            if (spawnId == -1) {
                break;
            }
            if (!GameCanvas.checkDefeated(spawnId)) {
                alive++;
            }
        }
        if (alive <= params[1]) {
            if (hasFlag(0)) {
                if (GameCanvas.level < 4) {
                    if (!firstUpgradePickup) {
                        GameCanvas.clearTimer = 180;
                        despawn();
                    }
                } else {
                    GameCanvas.clearTimer = 180;
                    // From level 4 on, a transformed player is reverted at stage end. spawnTimer
                    // -1 makes it a normal revert.
                    if (player.kind != 0) {
                        spawnTimer = -1;
                        player.despawn();
                    }
                    despawn();
                }
            } else if (GameCanvas.level != 5 || GameCanvas.cameraX <= 500 || GameCanvas.cameraX >= 1000 || player.kind == 6) {
                GameCanvas.maxScroll = GameCanvas.stageWidth - 176;
                // Reapplying speeds starts the player moving again at once.
                player.applySpeeds();
                Sprite s = GameCanvas.spawn(4);
                if (s != null) {
                    s.setAction(6, false);
                    s.updateAlert();
                }
                despawn();
            }
        }
    }

    /**
     * Keeps the shadow under the owner, one fixed-point unit shallower. It is hidden (action 20)
     * when the owner is off screen, and shows the airborne shadow (10) when the owner is up.
     * Shieldmen use action 8 and everyone else action 9.
     */
    void updateShadow() {
        if (partner == null) {
            return;
        }
        partner.posX = posX;
        partner.floorY = floorY - 1;
        partner.syncY();
        if (!isOnScreen()) {
            partner.setAction(20, false);
        } else if (height() > 0) {
            partner.setAction(10, false);
        } else if (kind == 15) {
            partner.setAction(8, false);
        } else {
            partner.setAction(9, false);
        }
    }

    /**
     * Kind-4 projectiles. Action 0 falls with damage into 1, which lingers for 25 ticks. Action 3
     * falls into 4. Actions 2, 4 and 5 play out and vanish. Param 0 or flag 11 turns the damage
     * toward enemies instead of the player.
     */
    void updateProjectile() {
        switch (animIndex) {
            case 0:
                if (hasFlag(0)) {
                    tryHit(2);
                } else {
                    hitPlayer(2);
                }
                if (clampToFloor()) {
                    setAction(1, false);
                }
                break;
            case 1:
                if (hasFlag(0)) {
                    tryHit(2);
                } else {
                    hitPlayer(2);
                }
                if (animTicks > 25) {
                    despawn();
                }
                break;
            case 2:
                if (animEnded) {
                    despawn();
                }
                break;
            case 3:
                if (hasFlag(11)) {
                    tryHit(2);
                } else {
                    hitPlayer(2);
                }
                if (clampToFloor()) {
                    setAction(4, false);
                }
                break;
            case 4:
                if (animEnded) {
                    despawn();
                }
                break;
            case 5:
                if (animEnded) {
                    despawn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The chief's shockwave lasts 24 ticks with 4 damage, then fades out. It skips a taunting
     * player.
     */
    void updateSlam() {
        switch (animIndex) {
            case 12:
                if (player.state != 22) {
                    hitPlayer(4);
                }
                if (animTicks > 24) {
                    setAction(13, false);
                }
                break;
            case 13:
                if (animEnded) {
                    despawn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pinned at screen x 130 and y 70 every tick for 40 ticks, facing left.
     */
    void updateAlert() {
        setFacing(true);
        setPosition(GameCanvas.cameraX + 130, 70);
        if (animTicks > 40) {
            despawn();
        }
    }

    /**
     * Explosion effects. State 0 hurts both enemies and the player from its second tick until it
     * ends. State 1 releases the burstOffsets sequence one explosion at a time, and state 2 just
     * plays out.
     */
    void updateBurst() {
        switch (state) {
            case 0:
                if (animTicks > 0) {
                    tryHit(9);
                    hitPlayer(9);
                }
                if (animEnded) {
                    despawn();
                }
                break;
            case 1:
                if (this.waitTicks < burstOffsets.length) {
                    // subTicks also rises in tick, so it gains 2 per tick here. A delay of 0 or 1
                    // is met on the first tick, and the six entries go off on six consecutive
                    // ticks.
                    this.subTicks++;
                    if (this.subTicks > burstOffsets[this.waitTicks][2]) {
                        Sprite s = GameCanvas.spawn(4);
                        if (s != null) {
                            s.setAction(15, false);
                            s.setState((short) 0);
                            s.copyPos(this);
                            int step = this.waitTicks;
                            s.posX += burstOffsets[step][0] << 8;
                            s.posY += burstOffsets[step][1] << 8;
                            s.alignDepth(this);
                        }
                        this.waitTicks++;
                        setSubState(0);
                    }
                    break;
                }
                despawn();
                break;
            case 2:
                if (animEnded) {
                    despawn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * One state-1 burst placed 30 px above this sprite's floor.
     */
    void spawnExplosion() {
        Sprite s = GameCanvas.spawn(4);
        if (s != null) {
            s.setAction(15, false);
            s.setState((short) 1);
            s.copyPos(this);
            s.setYFromFloor(30);
        }
    }

    /**
     * When carried by a shieldman, it stays 50 px ahead of it while the shieldman charges,
     * following its vertical speed and hitting the player, and vanishes when the charge ends.
     * Thrown by the player, it moves 10 px per tick in its facing and strikes enemies until it
     * leaves the screen band.
     */
    void updateCarried() {
        if (target.kind == 15) {
            if (target.animIndex != 5) {
                despawn();
            } else {
                copyPos(target);
                alignDepth(target);
                snapTo(target, 50);
                setYFromFloor(15);
                posY += target.velY;
                snapFloorToY();
                hitPlayer(4);
            }
        } else if (isOutsideX()) {
            despawn();
        } else {
            posX += dirSign() * 10 << 8;
            tryHit(4);
        }
    }

    /**
     * Flying rider behaviour, and the player-controlled rider (flag 5) in state 8. A carried
     * passenger follows the rider every tick. The states cover hovering under riderScript, flying
     * in from a side, a swoop attack, hurt and death, bomb drops and taunting.
     */
    void updateRider() {
        if (linkId >= 0) {
            // The passenger hangs 30 px below for a lever object and 50 px below for a soldier.
            target.copyFacing(this);
            target.copyPos(this);
            if (target.kind == 9) {
                target.posY += 7680;
            } else {
                target.posY += 12800;
            }
        }
        switch (state) {
            case 0: {
                // Idle hovering faces the player and keeps inside its margin band at 2 px per
                // tick. Coming near without a passenger pauses in state 3. A passenger is dropped
                // after 15 idle ticks.
                faceToward(player);
                updateAirAction();
                keepInScreen(512);
                if (isNear(player) && !hasTarget()) {
                    setState((short) 3);
                }
                if (stateTime > 15 && hasTarget()) {
                    dropRider();
                }
                stepScript(riderScript);
                break;
            }
            case 1:
                // Flies in from an edge at 3 px per tick until 15 px inside the screen. Param 2
                // riders keep flying across and vanish once off screen.
                if (isOffScreen()) {
                    despawn();
                    return;
                }
                updateAirAction();
                if (facing()) {
                    if (clampScreenX(161) >= 0 && !hasFlag(2)) {
                        setState((short) 0);
                        break;
                    }
                    velX = 768;
                    break;
                }
                if (clampScreenX(15) <= 0 && !hasFlag(2)) {
                    setState((short) 0);
                    break;
                }
                velX = -768;
                break;
            case 2:
                // Swoop: sub-state 0 moves to screen x 15 (facing right) or 161 (facing left),
                // sub-state 1 matches the player's lane at 2 px per tick, sub-state 2 dives
                // through actions 6, 7 and 8. Param 3 riders drop bombs (state 5) instead of
                // diving.
                if (subState == 0) {
                    updateAirAction();
                    if (facing()) {
                        if (clampScreenX(15) < 0) {
                            velX = 768;
                            break;
                        }
                        if (clampScreenX(15) > 0) {
                            velX = -768;
                            break;
                        }
                        velX = 0;
                        setSubState(1);
                        break;
                    }
                    if (clampScreenX(161) < 0) {
                        velX = 768;
                        break;
                    }
                    if (clampScreenX(161) > 0) {
                        velX = -768;
                        break;
                    }
                    velX = 0;
                    setSubState(1);
                    break;
                }
                if (subState == 1) {
                    updateAirAction();
                    if (depthGap(player) < 0) {
                        extraVy = 512;
                        break;
                    }
                    if (depthGap(player) > 0) {
                        extraVy = -512;
                        break;
                    }
                    if (hasFlag(3)) {
                        setState((short) 5);
                        break;
                    }
                    setSubState(2);
                    setAction(6, false);
                    break;
                }
                if (subState == 2) {
                    switch (animIndex) {
                        case 6:
                            if (animTicks > 7) {
                                setAction(7, false);
                            }
                            break;
                        case 7:
                            hitPlayer(4);
                            if (animTicks > 10) {
                                setAction(8, false);
                            }
                            break;
                        case 8:
                            if (animTicks > 3) {
                                setState((short) 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                if (stateTime > 9) {
                    setState((short) 0);
                }
                break;
            case 4:
                // Hurt: action 9 is a short stagger. A fall (12) lands into 13, after which the
                // rider gets up in state 9 or dies with 17, which drops the item on tick 6 and
                // removes the shadow.
                switch (animIndex) {
                    case 9:
                        if (animTicks > 4) {
                            setState((short) 3);
                        }
                        break;
                    case 12:
                        if (clampToFloor()) {
                            setAction(13, false);
                        }
                        break;
                    case 13:
                        if (clampToFloor()) {
                            if (energy > 0) {
                                setState((short) 9);
                            } else {
                                setAction(17, false);
                            }
                        }
                        break;
                    case 17:
                        if (animTicks == 6) {
                            dropItem();
                        }
                        if (partner != null) {
                            partner.despawn();
                            partner = null;
                        }
                        if (animEnded) {
                            despawn();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // Bomb run: once more than 60 px up, action 15 drops a kind-4 bomb 30 px ahead on
                // each of ticks 2 to 5. A transformed rider's bombs carry flag 0 so they hit
                // enemies.
                switch (animIndex) {
                    case 0:
                        if (height() > 60) {
                            setAction(15, false);
                        }
                        break;
                    case 15:
                        if (animTicks >= 2 && animTicks <= 5) {
                            Sprite s = GameCanvas.spawn(4);
                            if (s != null) {
                                if (hasFlag(5)) {
                                    s.setFlag(0, true);
                                }
                                s.copyPos(this);
                                s.copyFacing(this);
                                s.setAction(0, false);
                                s.posX += dirSign() * 7680;
                            }
                            break;
                        }
                        if (animEnded) {
                            if (hasFlag(5)) {
                                setState((short) 8);
                            } else {
                                setState((short) 0);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                if (animIndex == 11 && animEnded) {
                    setAction(10, false);
                }
                break;
            case 8:
                // Player-controlled rider. Left and right set 8 px per tick and cancel the other
                // drift, up and down drift lanes at 8 px per tick, attack starts a bomb run. Input
                // stops only the vertical motion. During the riding scene horizontal control and
                // bombs are disabled.
                if ((GameCanvas.keyState & 1) != 0) {
                    if (!GameCanvas.ridingScene) {
                        velX = -2048;
                        velY = 0;
                        extraVy = 0;
                        setFacing(true);
                        setAction(2, false);
                    }
                } else if ((GameCanvas.keyState & 2) != 0) {
                    if (!GameCanvas.ridingScene) {
                        velX = 2048;
                        velY = 0;
                        extraVy = 0;
                        setFacing(false);
                        setAction(2, false);
                    }
                } else if ((GameCanvas.keyState & 4) != 0) {
                    extraVy = -2048;
                    if (animIndex != 3 || animEnded) {
                        setAction(2, false);
                    }
                } else if ((GameCanvas.keyState & 8) != 0) {
                    extraVy = 2048;
                    if (animIndex != 3 || animEnded) {
                        setAction(2, false);
                    }
                } else if ((GameCanvas.keyState & 0x20) != 0) {
                    if (!GameCanvas.ridingScene) {
                        setState((short) 5);
                        break;
                    }
                } else {
                    extraVy = 0;
                    velY = 0;
                    if (!GameCanvas.ridingScene) {
                        updateAirAction();
                    }
                }
                // In the riding scene the rider is pinned 50 px from the screen's left edge. For
                // its first two ticks in the state it is also set to y 126 px.
                if (GameCanvas.ridingScene) {
                    posX = GameCanvas.cameraX + 50 << 8;
                    if (stateTime < 3) {
                        posY = 32256;
                    }
                    if (animIndex == 3 && !animEnded) {
                        break;
                    }
                    setAction(2, false);
                }
                break;
            case 9:
                if (helper != null) {
                    if (helper.stateTime > 20) {
                        setState((short) 0);
                    }
                    break;
                }
                setState((short) 3);
                break;
            default:
                break;
        }
        updateShadow();
    }

    /**
     * Entry actions for rider states. Any state other than taunt removes the taunt helper.
     */
    void enterRiderState() {
        if (helper != null && state != 9) {
            helper.despawn();
            helper = null;
        }
        switch (state) {
            case 0:
                if (hasFlag(5)) {
                    setState((short) 8);
                    break;
                }
                selectEntry(riderScript);
                break;
            case 1:
                adjustCamera();
                break;
            case 3:
                if (!hasFlag(8)) {
                    faceToward(player);
                }
                setAction(5, false);
                break;
            case 4:
                if (energy > 0) {
                    // On level 5 during the ride, a controlled rider shrugs off hits. If out of
                    // energy it is refilled to the player maximum at the cost of a life.
                    if (GameCanvas.level == 5 && hasFlag(5) && GameCanvas.cameraX < 2722) {
                        setAction(3, false);
                        setState((short) 8);
                        break;
                    }
                    // A hit while airborne from a player air attack sends it falling. Otherwise it
                    // staggers.
                    if (!clampToFloor() && player.isAirAttack()) {
                        setAction(12, false);
                        break;
                    }
                    setAction(9, false);
                    break;
                }
                if (GameCanvas.level == 5 && hasFlag(5) && GameCanvas.cameraX < 2722) {
                    setAction(3, false);
                    setState((short) 8);
                    energy = baseEnergy[0][GameCanvas.difficulty];
                    GameCanvas.lives--;
                    break;
                }
                setAction(12, false);
                break;
            case 5:
                setAction(0, false);
                break;
            case 6:
                setAction(10, false);
                break;
            case 7:
                setActionStill(20);
                break;
            case 9:
                if (helper == null) {
                    Sprite s = GameCanvas.spawn(4);
                    if (s != null) {
                        s.copyPos(this);
                        // The taunt helper sits 21 px above the rider.
                        s.posY = posY - 5376;
                        s.zeroVelocity();
                        s.setAction(11, false);
                        helper = s;
                    }
                }
                setAction(14, false);
                break;
            default:
                break;
        }
    }

    void riderPhysics() {
        if (hasFlag(5)) {
            stopAtEdgesX();
            stopDriftY();
            stopAtBounds();
        }
    }

    /**
     * Immune while hurt (except in the taunt action 14), while pausing, while masked and during
     * action 3.
     */
    boolean riderCanBeHit() {
        if (state == 4 && animIndex != 14 || state == 3 || state == 7 || animIndex == 3) {
            return false;
        }
        return true;
    }

    void riderHit() {
        spawnHitSparks();
        if (hasTarget()) {
            // A hit drops any passenger first.
            dropRider();
        }
        if (state == 6 && !isOutOfEnergy()) {
            setAction(11, false);
        } else {
            setState((short) 4);
        }
    }

    void riderStunned() {
        setState((short) 3);
    }

    /**
     * A rider carrying a passenger counts as flying above 90 px instead of 46.
     */
    void updateAirAction() {
        if (hasTarget()) {
            airAction(18, 19, 90);
        } else {
            airAction(0, 1, 46);
        }
    }

    /**
     * A dropped soldier starts its fall action (landing through soldier state 9) and a dropped
     * lever object falls (state 3). The link is then cleared.
     */
    void dropRider() {
        if (target.kind == 1) {
            target.setAction(4, false);
        } else if (target.kind == 9) {
            target.setState((short) 3);
        }
        linkId = -1;
        target = null;
    }

    /**
     * Item motion and collection. States 2 and 4 bob with opposite starting speeds, 5 drifts
     * upward at its current x, and 6 flies toward a corner of the screen and applies the item's
     * effect once.
     */
    void enterItemState() {
        switch (state) {
            case 2:
                setVertical(-768, 100);
                break;
            case 4:
                setVertical(768, -100);
                break;
            case 5:
                arcTo((byte) 3, 750);
                break;
            case 6:
                // Actions 0 to 3 fly to the screen's left edge, the rest to the middle.
                arcTo(itemTarget(), 500);
                switch (animIndex) {
                    case 0:
                        if (firstHealthPickup) {
                            showHint(7);
                            firstHealthPickup = false;
                        }
                        // A transformed player heals 5, the normal player 10, capped at the player
                        // maximum for the difficulty.
                        if (player.kind != 0) {
                            player.energy += 5;
                        } else {
                            player.energy += 10;
                        }
                        if (player.energy > baseEnergy[0][GameCanvas.difficulty]) {
                            player.energy = baseEnergy[0][GameCanvas.difficulty];
                        }
                        GameCanvas.redraw = true;
                        GameCanvas.kills++;
                        break;
                    case 1:
                        if (firstCoinPickup) {
                            showHint(6);
                            firstCoinPickup = false;
                        }
                        GameCanvas.score++;
                        // Reaching the next score threshold gives an extra life and shows a 1UP
                        // text at the player.
                        if (GameCanvas.score == GameCanvas.thresholds[GameCanvas.spawnCount]) {
                            GameCanvas.lives++;
                            GameCanvas.spawnCount++;
                            showText("1UP", 10, 1, player.posX >> 8, player.posY >> 8, false);
                        }
                        GameCanvas.redraw = true;
                        break;
                    case 2:
                        if (firstUpgradePickup) {
                            showHint(8 + GameCanvas.level);
                            firstUpgradePickup = false;
                            ammo++;
                        }
                        break;
                    case 3: {
                        if (firstSpecialPickup) {
                            showHint(5);
                            firstSpecialPickup = false;
                        }
                        // A special item releases a flag-12 bird in state 1.
                        Sprite s = GameCanvas.spawn(13);
                        if (s != null) {
                            s.copyPos(this);
                            s.setFlag(12, true);
                            s.setState((short) 1);
                        }
                        break;
                    }
                    case 4:
                        if (firstTransformPickup) {
                            showHint(16);
                            // Actions 4 to 7 turn the player into a soldier, rider, chief or
                            // shieldman.
                            firstTransformPickup = false;
                        }
                        spawnAt(1);
                        break;
                    case 5:
                        spawnAt(6);
                        break;
                    case 6:
                        spawnAt(5);
                        break;
                    case 7:
                        spawnAt(15);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Level cutscene controller. On levels 0 and 3 it starts its dialog once when the player comes
     * within 120 px, marking params 0 or 1. It waits for every line to be shown, then holds 50
     * ticks before handing control back.
     */
    void updateCutscene() {
        if (xDistance(player) < 120 && GameCanvas.level == 0 && !hasFlag(0)) {
            setState((short) 1);
        } else if (xDistance(player) < 120 && GameCanvas.level == 3 && !hasFlag(1)) {
            setState((short) 2);
        }
        switch (state) {
            case 1:
                if (progress >= GameCanvas.dialogs[stageMode - 1].length) {
                    setState((short) 3);
                }
                break;
            case 2:
                if (progress >= GameCanvas.dialogs[stageMode - 1].length) {
                    setState((short) 3);
                }
                break;
            case 3:
                if (stateTime >= 50) {
                    stageMode = 0;
                    if (GameCanvas.level == 3) {
                        // On level 3 the shieldman named by cutsceneActorId is released into its
                        // walk-in state, and the bonus pause ends.
                        GameCanvas.pool[GameCanvas.objectSlots[cutsceneActorId]].setState((short) 7);
                        bonusActive = false;
                    }
                    progress = 0;
                    despawn();
                    player.setState((short) 0);
                }
                if (GameCanvas.level == 3) {
                    // While waiting, the level-3 shieldman alternates between actions 18 and 0
                    // every tick.
                    if (stateTime % 2 != 0) {
                        GameCanvas.pool[GameCanvas.objectSlots[cutsceneActorId]].setAction(18, false);
                        break;
                    }
                    GameCanvas.pool[GameCanvas.objectSlots[cutsceneActorId]].setAction(0, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starting a dialog removes any banner, records the fired flag and selects dialog 3 or 4
     * through stageMode. The timer is set to that dialog's line count, and pending input is
     * cleared.
     */
    void enterCutsceneState() {
        switch (state) {
            case 1:
                if (banner != null) {
                    banner.despawn();
                    banner = null;
                }
                setFlag(0, true);
                stageMode = 3;
                progress = 0;
                GameCanvas.timer = GameCanvas.dialogs[stageMode - 1].length;
                GameCanvas.clearKeys();
                break;
            case 2:
                if (GameCanvas.level == 3) {
                    GameCanvas.unloadImage(13);
                    slotTypes[5] = -2;
                    slotTypes[15] = GameCanvas.ensureImage(9);
                }
                if (banner != null) {
                    banner.despawn();
                    banner = null;
                }
                setFlag(1, true);
                stageMode = 4;
                progress = 0;
                GameCanvas.timer = GameCanvas.dialogs[stageMode - 1].length;
                GameCanvas.clearKeys();
                break;
            case 3:
                setAction(1, false);
                break;
            default:
                break;
        }
    }

    /**
     * Item pickups. State 1 lifts the item 30 px and starts it rising. States 2 and 4 bob around
     * that height until the player touches it, and state 6 keeps it fixed on screen while it flies
     * off. Off-screen items vanish.
     */
    void updateItem() {
        if (isOffScreen()) {
            despawn();
            return;
        }
        switch (state) {
            case 1:
                setYFromFloor(30);
                setState((short) 2);
                break;
            case 2:
                if (overlaps(player) && player.energy >= 0) {
                    // Transform items (actions 4–7) can only be collected by the kind-0 player. A
                    // transformed player touching one just restarts its bob.
                    if (animIndex != 4 && animIndex != 5 && animIndex != 6 && animIndex != 7 || player.kind == 0) {
                        setState((short) 6);
                        break;
                    }
                    setState((short) 1);
                    break;
                }
                if (height() < 30) {
                    setState((short) 4);
                }
                break;
            case 4:
                if (overlaps(player) && player.kind == 0 && player.energy >= 0) {
                    setState((short) 6);
                    break;
                }
                if (height() > 30) {
                    // After the bob, plain items drift upward in state 5. Upgrade and transform
                    // items, and every item on level 5 past camera x 806, keep bobbing.
                    if (animIndex != 2 && animIndex != 4 && animIndex != 5 && animIndex != 6 && animIndex != 7
                            && (GameCanvas.level != 5 || GameCanvas.cameraX <= 806)) {
                        setState((short) 5);
                        break;
                    }
                    setState((short) 1);
                }
                break;
            case 5:
                if (overlaps(player) && player.energy >= 0) {
                    setState((short) 6);
                }
                break;
            case 6:
                // keep the item fixed on screen while the camera scrolls
                posX = posX - baseX + (GameCanvas.cameraX << 8);
                // Adding the camera's change since the last tick keeps the item at the same screen
                // x. For example, a 4 px scroll adds 1024. baseY is always 0, so y is unchanged.
                posY = posY - baseY + 0;
                break;
            default:
                break;
        }
        // Recorded after the state logic, so next tick's state 6 sees this tick's camera.
        baseX = GameCanvas.cameraX << 8;
        baseY = 0;
        updateShadow();
    }

    /**
     * Slot for arcTo: 0 for actions 0–3, 1 otherwise.
     */
    public byte itemTarget() {
        switch (animIndex) {
            case 0:
            case 1:
                return 0;
            case 2:
            case 3:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Drops the item named by params[0]: -1 drops nothing, 100 a random action from randomInt(0,
     * 6), and 0–7 that action. Upgrades are pulled at least 20 px inside the screen edges.
     */
    void dropItem() {
        if (kind == 1 || kind == 6 || kind == 5 || kind == 15) {
            byte itemType = params[0];
            if (itemType == -1) {
                return;
            }
            Sprite s = GameCanvas.spawn(8);
            if (s != null) {
                s.copyPos(this);
                if (itemType == 2 && posX >> 8 < GameCanvas.cameraX + 20) {
                    s.posX = GameCanvas.cameraX + 20 << 8;
                } else if (itemType == 2 && posX >> 8 > GameCanvas.cameraX + 176 - 20) {
                    s.posX = GameCanvas.cameraX + 176 - 20 << 8;
                }
                s.setState((short) 1);
                if (itemType == 100) {
                    s.setAction(GameCanvas.randomInt(0, 6), false);
                } else if (itemType >= 0 && itemType <= 7) {
                    s.setAction(itemType, false);
                }
            }
        }
    }

    /**
     * Tests the fixed player box against the fixed blocker box in pixels, ignoring the frame hit
     * boxes.
     */
    boolean touchesPlayerBlock() {
        int playerX = player.posX;
        int playerY = player.posY;
        int dx = playerX - posX >> 8;
        int dy = playerY - this.posY >> 8;
        if (dx + hitboxA[0] <= hitboxB[2] && dy + hitboxA[1] <= hitboxB[3]) {
            if (dx + hitboxA[2] >= hitboxB[0] && dy + hitboxA[3] >= hitboxB[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    // stops the player from walking into this sprite
    void blockPlayer() {
        // Moves the player one tick ahead, checks the fixed boxes and zeroes any speed component
        // heading into this sprite, then restores the position. Jumps and dashes pass through.
        int savedX = player.posX;
        int savedY = player.posY;
        int savedFloor = player.floorY;
        player.posX += player.velX;
        player.posY += player.velY + player.extraVy;
        player.floorY += player.extraVy;
        if (touchesPlayerBlock() && player.state != 1 && player.state != 5) {
            if (player.posX > posX && player.velX < 0 || player.posX < posX && player.velX > 0) {
                player.velX = 0;
            }
            // The depth test compares floors but clears velY. extraVy is left as it is.
            if (player.floorY > this.floorY && player.velY < 0 || player.floorY < this.floorY && player.velY > 0) {
                player.velY = 0;
            }
        }
        player.posX = savedX;
        player.posY = savedY;
        player.floorY = savedFloor;
    }

    /**
     * Kind 9 objects. They block the player while idle, and once hit they play their breaking
     * action and vanish. Action 3 also explodes on its first tick. States 3 and 4 bounce down onto
     * the floor when thrown out or dropped.
     */
    void updateLever() {
        switch (state) {
            case 0:
                blockPlayer();
                break;
            case 1:
                if (stateTime == 1 && animIndex == 3) {
                    spawnExplosion();
                }
                if (animEnded) {
                    despawn();
                }
                break;
            case 3:
                if (clampToFloor()) {
                    setState((short) 4);
                }
                break;
            case 4:
                if (clampToFloor()) {
                    setState((short) 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A hit only matters while idle. Action 0 breaks with action 2, and action 1 breaks with
     * action 3.
     */
    void leverHit() {
        if (state == 0) {
            setState((short) 1);
            if (animIndex == 0) {
                setAction(2, false);
            } else if (animIndex == 1) {
                setAction(3, false);
            }
        }
    }

    void enterLeverState() {
        switch (state) {
            case 0:
                zeroVelocity();
                break;
            case 3:
                // Mode 6 starts at rest and falls, then mode 4 bounces 30 px up before settling.
                jumpArc((byte) 6, 30, 250);
                break;
            case 4:
                jumpArc((byte) 4, 30, 250);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on despawn. params[1] and params[2] spawn linked objects at this spot falling in state
     * 3, both facing the screen centre and the second then turned away. params[0] releases a
     * kind-10 throwable with that action, where -1 means none.
     */
    void triggerLever() {
        if (params[1] >= 0) {
            Sprite linked = GameCanvas.spawnById(params[1]);
            if (linked != null) {
                linked.copyPos(this);
                linked.setState((short) 3);
                linked.adjustCamera();
            }
        }
        if (params[2] >= 0) {
            Sprite linked = GameCanvas.spawnById(params[2]);
            if (linked != null) {
                linked.copyPos(this);
                linked.setState((short) 3);
                linked.adjustCamera();
                linked.flipFacing();
            }
        }
        byte itemType = params[0];
        if (itemType == -1) {
            return;
        }
        Sprite s = GameCanvas.spawn(10);
        if (s != null) {
            s.copyPos(this);
            s.setState((short) 1);
            switch (itemType) {
                case 0:
                    s.setAction(0, false);
                    break;
                case 2:
                    s.setAction(2, false);
                    break;
                case 3:
                    s.setAction(3, false);
                    break;
                case 5:
                    s.setAction(5, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Kind 10 throwables. The player picks one up with attack, storing its action as an effect,
     * after which it flies to the screen's right edge. Thrown copies fly straight (state 5, 16
     * damage) or in an arc (state 6) that explodes on contact or 10 ticks after landing.
     */
    void updateBreakable() {
        if (isOffScreen()) {
            despawn();
        }
        switch (state) {
            case 0:
                // The pickup needs the normal player, not holding an enemy, overlapping and
                // pressing attack.
                if (overlaps(player) && (GameCanvas.keysPressed & 0x20) != 0 && player.state != 10 && player.kind == 0) {
                    player.setState((short) 16);
                    setState((short) 4);
                    takeItemEffect(this);
                }
                break;
            case 1:
                setState((short) 2);
                break;
            case 2:
                if (clampToFloor()) {
                    setState((short) 0);
                }
                break;
            case 4:
                posX = posX - baseX + (GameCanvas.cameraX << 8);
                posY = posY - baseY + 0;
                break;
            case 5: {
                tryHit(16);
                if (isOffScreen()) {
                    despawn();
                }
                break;
            }
            case 6:
                switch (subState) {
                    case 0:
                        // Damage 0 only detects contact. The explosion does the harm.
                        if (tryHit(0) || isOffScreen()) {
                            spawnExplosion();
                            despawn();
                        }
                        if (clampToFloor()) {
                            zeroVelocity();
                            setSubState(1);
                        }
                        baseX = GameCanvas.cameraX << 8;
                        baseY = 0;
                        return;
                    case 1:
                        if (this.subTicks > 10) {
                            spawnExplosion();
                            despawn();
                        }
                        baseX = GameCanvas.cameraX << 8;
                        baseY = 0;
                        return;
                    default:
                        baseX = GameCanvas.cameraX << 8;
                        baseY = 0;
                        return;
                }
            default:
                break;
        }
        baseX = GameCanvas.cameraX << 8;
        baseY = 0;
    }

    void enterBreakableState() {
        switch (state) {
            case 0:
                zeroVelocity();
                break;
            case 2:
                // Dropped throwables pop 60 px up and fall back.
                jumpArc((byte) 4, 60, 250);
                break;
            case 4:
                arcTo((byte) 2, 500);
                break;
            case 5:
                setAction(4, false);
                break;
            case 6:
                setAction(1, false);
                zeroVelocity();
                // The arc throw starts at 7 px per tick forward and 9 px per tick upward, with 2
                // px per tick² of gravity.
                velX = dirSign() * 1792;
                velY = -2304;
                accelY = 512;
                break;
            default:
                break;
        }
    }

    // moves toward a HUD slot in the given time (milliseconds)
    void arcTo(byte slot, int time) {
        // time/50 is the number of ticks, so time must be at least 50 ms. For example, 500 ms
        // gives 10 ticks.
        int offset = 0;
        switch (slot) {
            case 0:
                offset = 0;
                break;
            case 1:
                // Offsets from the camera's left edge: slot 1 is 88 px (screen middle), slot 2 is
                // 176 px (right edge), and slot 3 keeps the current screen x.
                offset = 22528;
                break;
            case 2:
                offset = 45056;
                break;
            case 3:
                offset = posX - baseX;
                break;
            default:
                break;
        }
        velX = (baseX + offset - posX) / (time / 50);
        accelX = 0;
        // The target height is the floor's distance to the top of the screen (baseY is 0). For
        // example, a 160 px floor over 10 ticks rises 16 px per tick.
        velY = -(floorY - baseY) / (time / 50);
        accelY = 0;
    }

    /**
     * rise is in pixels and time in milliseconds, so T = time/50 ticks. The speed is 2·rise/T px
     * per tick and the acceleration cancels it in T ticks, covering rise pixels. With rise 30 and
     * time 250, T is 5, velY 3072 (12 px per tick) and acceleration 614. Mode 4 starts upward,
     * mode 6 starts at rest, mode 5 reverses the acceleration.
     */
    void jumpArc(byte mode, int rise, int time) {
        accelX = 0;
        velX = 0;
        velY = (rise << 9) / (time / 50);
        accelY = (rise << 9) / (time / 50 * (time / 50));
        if (mode == 5) {
            accelY = -accelY;
        } else if (mode == 4) {
            velY = -velY;
        } else if (mode == 6) {
            velY = 0;
        }
    }

    void zeroVelocity() {
        extraVy = 0;
        velY = 0;
        accelY = 0;
        velX = 0;
        accelX = 0;
    }

    /**
     * All speeds are cleared, then a vertical speed and acceleration are set. Items bob with
     * values such as -768 and 100: up 3 px per tick, slowing by 100 each tick.
     */
    void setVertical(int vy, int ay) {
        zeroVelocity();
        velY = vy;
        this.accelY = ay;
    }

    /**
     * The menu cursor. In action 0 it waits for a key on the title scene or a jump during play
     * (scene 2), then opens the matching menu. In action 1 it navigates, and confirm is ignored
     * until the fifth tick so the opening key does not also select.
     */
    void updateMenu() {
        switch (animIndex) {
            case 0:
                if (GameCanvas.scene == 0) {
                    if (GameCanvas.keysPressed != 0) {
                        GameCanvas.clearKeys();
                        menuMode = 0;
                        openMenu(true);
                        animIndex = 1;
                        busy = true;
                    }
                    break;
                }
                if (GameCanvas.scene == 2 && GameCanvas.jumpPressed() && !GameCanvas.paused) {
                    menuMode = 2;
                    openMenu(true);
                    animIndex = 1;
                    GameCanvas.paused = true;
                    busy = true;
                }
                break;
            case 1:
                stateTicks++;
                // Runs from -3 to maxCharge in two ticks.
                chargeLevel += 3;
                if (chargeLevel > maxCharge) {
                    chargeLevel = maxCharge;
                }
                if (GameCanvas.confirmPressed() && stateTicks > 4) {
                    selectMenuItem();
                    break;
                }
                if (GameCanvas.upPressed()) {
                    menuUp();
                    break;
                }
                if (GameCanvas.downPressed()) {
                    menuDown();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The sound entry is stored as code 2 or 3 depending on the current setting, so its label
     * shows the current state.
     */
    private void buildMenu(byte[] items) {
        menuItems = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] == 2) {
                if (GameCanvas.soundOn) {
                    menuItems[i] = 2;
                } else {
                    menuItems[i] = 3;
                }
            } else {
                menuItems[i] = items[i];
            }
        }
    }

    /**
     * Resetting the index starts at the first entry. The pause list (mode 2) keeps the game
     * paused, and the other lists unpause it.
     */
    public void openMenu(boolean resetIndex) {
        stateTicks = 0;
        chargeLevel = -3;
        if (resetIndex) {
            menuIndex = 0;
        }
        switch (menuMode) {
            case 0:
                buildMenu(menuMainItems);
                GameCanvas.paused = false;
                break;
            case 1:
                buildMenu(menuPlayerItems);
                GameCanvas.paused = false;
                break;
            case 2:
                buildMenu(menuAltItems);
                GameCanvas.paused = true;
                break;
            default:
                break;
        }
    }

    public static void menuUp() {
        menuIndex = GameCanvas.wrap(menuIndex, menuItems.length, -1);
    }

    public static void menuDown() {
        menuIndex = GameCanvas.wrap(menuIndex, menuItems.length, 1);
    }

    /**
     * Acts on the code under the cursor. New game opens the difficulty list, sound toggles and
     * rebuilds in place, exit and the info screens switch scene, and a difficulty code resets the
     * game at that level.
     */
    public void selectMenuItem() {
        switch (menuItems[menuIndex]) {
            case 0:
                closeMenu();
                menuMode = 1;
                openMenu(true);
                animIndex = 1;
                break;
            case 1:
                closeMenu();
                break;
            case 2:
            case 3:
                GameCanvas.soundOn = !GameCanvas.soundOn;
                if (!GameCanvas.soundOn) {
                    GameCanvas.pauseSound();
                }
                openMenu(false);
                break;
            case 4:
                closeMenu();
                break;
            case 5:
                GameCanvas.self.setScene(3);
                break;
            case 6:
                GameCanvas.self.setScene(0);
                // Back to the main menu closes the menu during play (scene 2) and reopens the main
                // list otherwise.
                if (GameCanvas.scene == 2) {
                    closeMenu();
                    break;
                }
                menuMode = 0;
                openMenu(true);
                break;
            case 7:
                closeMenu();
                break;
            case 8:
                GameCanvas.self.setScene(7);
                if (GameCanvas.scene == 0) {
                    closeMenu();
                }
                break;
            case 9:
                closeMenu();
                GameCanvas.self.setScene(8);
                break;
            case 10:
                GameCanvas.difficulty = 0;
                closeMenu();
                animIndex = 0;
                GameCanvas.self.resetGame();
                GameCanvas.self.setScene(11);
                break;
            case 11:
                GameCanvas.difficulty = 1;
                closeMenu();
                animIndex = 0;
                GameCanvas.self.resetGame();
                GameCanvas.self.setScene(11);
                break;
            case 12:
                GameCanvas.difficulty = 2;
                closeMenu();
                animIndex = 0;
                GameCanvas.self.resetGame();
                GameCanvas.self.setScene(11);
                break;
            default:
                break;
        }
    }

    public void closeMenu() {
        animIndex = 0;
        GameCanvas.paused = false;
        GameCanvas.redraw = true;
        busy = false;
    }

    /**
     * Draws the current label in a 108 px clip centred at x 88, with triangles on both sides. Once
     * chargeLevel peaks, the triangles move 2 px outward on alternate pairs of ticks.
     */
    public void drawMenu() {
        int offset = 0;
        if (chargeLevel == maxCharge) {
            offset = animTicks / 2 % 2 << 1;
        }
        int centerX = 88;
        GameCanvas.graphics.setClip(centerX - offset - 54, 161, (offset << 1) + 108, 8);
        GameCanvas.drawShadowText(GameCanvas.graphics, 127, 172, 253, menuLabels[menuItems[menuIndex]], 1, 41, 190, 88, 156, 17, GameCanvas.font);
        GameCanvas.graphics.setColor(127, 172, 253);
        GameCanvas.graphics.fillTriangle(centerX - offset - 46, 165, centerX - offset - 40, 159, centerX - offset - 40, 171);
        GameCanvas.graphics.fillTriangle(centerX + offset + 40, 159, centerX + offset + 40, 171, centerX + offset + 46, 165);
    }

    public void drawOverlay() {
        if (animIndex == 1) {
            drawMenu();
        }
    }

    /**
     * Chief enemy behaviour, and the player-controlled chief (flag 5) in state 14. Idle follows
     * chiefScript, and the other states cover jumping to a side, approaching, grabbing and
     * throwing, the shockwave slam, hurt and death, and a high leap that ends in a diving strike.
     */
    void updateChief() {
        // A param-4 chief on level 2 shows hint 12 once when the player comes within 100 px.
        if (xDistance(player) < 100 && hasFlag(4) && !hasFlag(10) && GameCanvas.level == 2) {
            showHint(12);
            setFlag(10, true);
        }
        switch (state) {
            case 0: {
                stepScript(chiefScript);
                // The script's state 5 (slam) is only used by param-3 chiefs. Others skip straight
                // to the next entry.
                if (state == 5 && !hasFlag(3)) {
                    nextEntry(chiefScript);
                }
                break;
            }
            case 1:
                // After a jump lands, the chief walks until it reaches aimScreenX on screen.
                switch (subState) {
                    case 0:
                        if (jumpFinished()) {
                            setSubState(1);
                            setAction(1, false);
                        }
                        break;
                    case 1:
                        if (clampScreenX(aimScreenX) == 0) {
                            setState((short) 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // After landing, the chief walks at the player if it shares the lane, otherwise it
                // repositions up to three times. The walk ends after 10 ticks or within 50 px.
                switch (subState) {
                    case 0:
                        if (jumpFinished()) {
                            if (depthGap(player) == 0) {
                                faceToward(player);
                                setAction(1, false);
                                setSubState(1);
                            } else if (waitTicks < 3) {
                                waitTicks++;
                                walkTowardPlayer();
                            } else {
                                setState((short) 0);
                            }
                        }
                        break;
                    case 1:
                        if (this.subTicks > 10) {
                            setState((short) 0);
                        }
                        if (xDistance(player) < 50 && depthGap(player) == 0) {
                            faceToward(player);
                            setState((short) 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if (animTicks > 2) {
                    hitPlayer(6);
                }
                if (animEnded) {
                    setState((short) 0);
                }
                break;
            case 4:
                switch (animIndex) {
                    case 6:
                        tryGrabPlayer();
                        if (animEnded) {
                            setState((short) 0);
                        }
                        break;
                    case 22:
                        // a quick double tap of attack breaks free
                        if ((GameCanvas.keysPressed & 0x20) != 0) {
                            // The first press stores the time. A second press within 600 ms throws
                            // the player into a flip jump and the chief goes back to jumping.
                            if (System.currentTimeMillis() - lastActionTime < 600L) {
                                player.setState((short) 1);
                                player.setAction(9, false);
                                lastActionTime = 0L;
                                setState((short) 1);
                            }
                            lastActionTime = System.currentTimeMillis();
                        }
                        // Without an escape, the hold ends after 20 ticks with a throw (state 3),
                        // which deals 6 damage after its second tick.
                        if (animTicks > 20) {
                            setState((short) 3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // The slam releases a kind-4 shockwave (action 12) 20 px ahead and 3 px up on its
                // first tick.
                if (animTicks == 1) {
                    Sprite s = GameCanvas.spawn(4);
                    if (s != null) {
                        s.setAction(12, false);
                        s.copyPos(this);
                        s.copyFacing(this);
                        s.setYFromFloor(3);
                        s.snapTo(this, 20);
                    }
                }
                if (animEnded) {
                    setState((short) 0);
                }
                break;
            case 6:
                // After the hurt action, GameCanvas.chance(true) decides between idle and a jump
                // away.
                if (deathSequence(10, 11)) {
                    if (GameCanvas.chance(true)) {
                        setState((short) 0);
                        break;
                    }
                    setState((short) 1);
                }
                break;
            case 7:
                if (animEnded) {
                    setState((short) 0);
                }
                break;
            case 9:
                actOnBounce(8, 23);
                break;
            case 10:
                // High leap: action 4 rises until it passes the mirrored floor line, then 5 lands
                // into sub-state 2. After a 10-tick pause, sub-state 3 tracks the player for up to
                // 90 ticks and attacks when in range. Timing out drops back down with action 16.
                switch (subState) {
                    case 1:
                        switch (animIndex) {
                            case 4:
                                // The mirrored line is 186 px minus the floor, so a floor at 160
                                // px puts the top of the leap at 26 px.
                                if (posY < mirroredFloor()) {
                                    posY = mirroredFloor();
                                    setAction(5, false);
                                }
                                break;
                            case 5:
                                if (animEnded) {
                                    chiefLand();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (this.subTicks > 10) {
                            setSubState(3);
                        }
                        break;
                    case 3:
                        if (this.subTicks > 90) {
                            setSubState(4);
                            setAction(16, false);
                            return;
                        }
                        // With snapFloor false, chase derives the lane from the mirrored height,
                        // so hanging high still moves the chief between lanes.
                        if (chase(player, 10, 13, 14, 15, false)) {
                            setState((short) 11);
                        }
                        break;
                    case 4:
                        if (clampToFloor()) {
                            setState((short) 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (animIndex) {
                    case 17:
                        // The diving strike deals 6 damage to the player, or to enemies when the
                        // chief is player-controlled, and lands into 18.
                        if (hasFlag(5)) {
                            tryHit(6);
                        } else {
                            hitPlayer(6);
                        }
                        if (clampToFloor()) {
                            setAction(18, false);
                        }
                        break;
                    case 18:
                        if (animEnded) {
                            setState((short) 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                // Airborne hurt: fall 19, land 20, then lie in 21 for a random 5–15 ticks before
                // getting up or dying with 11.
                if (animIndex == 19) {
                    if (clampToFloor()) {
                        setAction(20, false);
                    }
                    break;
                }
                if (animIndex == 20) {
                    if (clampToFloor()) {
                        setAction(21, false);
                        waitTicks = GameCanvas.randomInt(5, 15);
                    }
                    break;
                }
                if (animIndex == 21) {
                    if (animTicks > waitTicks) {
                        if (isOutOfEnergy()) {
                            setAction(11, false);
                            break;
                        }
                        setState((short) 1);
                    }
                    break;
                }
                if (animIndex == 11) {
                    if (animTicks == 6) {
                        dropItem();
                    }
                    if (animEnded) {
                        despawn();
                    }
                }
                break;
            case 14:
                // Player-controlled chief. Keys walk or walk diagonally, and attack performs the
                // leap (10) or, while hanging (action 12), the diving strike (11). The hanging
                // actions 13–15 keep the lane tied to the mirrored height.
                switch (animIndex) {
                    case 2:
                    case 3:
                        if (jumpFinished()) {
                            setAction(0, false);
                        }
                        break;
                    case 4:
                        if (posY < mirroredFloor()) {
                            setAction(5, false);
                        }
                        break;
                    case 5:
                        if (animEnded) {
                            chiefLand();
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                        floorY = mirroredY();
                        if (animEnded) {
                            setAction(12, false);
                        }
                        break;
                    default:
                        if ((GameCanvas.keyState & 1) != 0) {
                            if (animIndex == 12) {
                                setAction(13, false);
                            } else {
                                setAction(1, false);
                            }
                            setFacing(true);
                            break;
                        }
                        if ((GameCanvas.keyState & 2) != 0) {
                            if (animIndex == 12) {
                                setAction(13, false);
                            } else {
                                setAction(1, false);
                            }
                            setFacing(false);
                            break;
                        }
                        if ((GameCanvas.keyState & 4) != 0) {
                            if (animIndex == 12) {
                                setAction(14, false);
                                break;
                            }
                            // Up walks 2 px per tick forward and 2 px per tick shallower.
                            walk(512 * dirSign(), -512);
                            break;
                        }
                        if ((GameCanvas.keyState & 8) != 0) {
                            if (animIndex == 12) {
                                setAction(15, false);
                                break;
                            }
                            walk(512 * dirSign(), 512);
                            break;
                        }
                        if ((GameCanvas.keyState & 0x20) != 0) {
                            if (animIndex == 12) {
                                setState((short) 11);
                                break;
                            }
                            setState((short) 10);
                            break;
                        }
                        if (animIndex == 12) {
                            setAction(12, false);
                            break;
                        }
                        setAction(0, false);
                        break;
                }
                break;
            default:
                break;
        }
        updateShadow();
    }

    /**
     * Entry actions for chief states. A controlled chief is redirected to state 14 from idle or a
     * jump.
     */
    void enterChiefState() {
        switch (state) {
            case 0:
                if (hasFlag(5)) {
                    setState((short) 14);
                    setAction(0, false);
                    break;
                }
                faceToward(player);
                setAction(0, false);
                selectEntry(chiefScript);
                break;
            case 1:
                if (hasFlag(5)) {
                    setState((short) 14);
                    setAction(0, false);
                    break;
                }
                // The chief aims for the side away from the player, at screen x 136 or 40, and at
                // the player's screen height.
                if (player.onLeftSide()) {
                    aimScreenX = 136;
                } else {
                    aimScreenX = 40;
                }
                aimScreenY = player.screenY();
                walkToAim();
                setSubState(0);
                break;
            case 2:
                setSubState(0);
                walkTowardPlayer();
                break;
            case 3:
                setAction(7, false);
                break;
            case 4:
                setAction(6, false);
                break;
            case 5:
                setAction(9, false);
                break;
            case 6:
                if (isOutOfEnergy()) {
                    setYFromFloor(10);
                }
                // A hit while above the floor turns into the airborne hurt sequence.
                if (height() > 0) {
                    setState((short) 13);
                    break;
                }
                actionByEnergy(10, 11);
                break;
            case 7:
                setAction(21, false);
                break;
            case 9:
                startAction(8);
                break;
            case 10:
                setAction(4, false);
                setSubState(1);
                setYFromFloor(10);
                break;
            case 11:
                setAction(17, false);
                break;
            case 13:
                setAction(19, false);
                break;
            default:
                break;
        }
    }

    /**
     * A held chief (state 9) that survives only recoils. A bird hit before level 4 sends it into
     * the high leap, and any other hit into the hurt state.
     */
    void chiefHit(Sprite attacker) {
        if (state == 9 && !isOutOfEnergy()) {
            spawnHitSparks();
            setAction(23, false);
        } else if (attacker.kind == 13 && !isOutOfEnergy() && GameCanvas.level < 4) {
            setState((short) 10);
        } else {
            setState((short) 6);
        }
    }

    /**
     * Immune while throwing, hurt or airborne-hurt, for the first 15 ticks of a jump, during the
     * jump actions 2–4, and to the player while grabbing.
     */
    boolean chiefCanBeHit(Sprite attacker) {
        if (state != 7 && state != 6 && state != 13 && (state != 1 || stateTime >= 15) && animIndex != 2 && animIndex != 3
                && animIndex != 4 && (attacker.kind != 0 || state != 4)) {
            return true;
        }
        return false;
    }

    void chiefPhysics() {
        // The controlled chief and a dying or falling chief are kept on screen. In the hanging
        // actions vertical speed stops outside the 160–166 px floor range.
        if (hasFlag(5) || animIndex == 11 || animIndex == 10 || state == 13) {
            stopAtEdgesX();
        }
        stopDriftY();
        if (state == 14 && (animIndex == 13 || animIndex == 14 || animIndex == 15 || animIndex == 12)
                && (velY < 0 && floorY >> 8 > 166 || velY > 0 && floorY >> 8 < 160)) {
            velY = 0;
        }
    }

    /**
     * A stun replays the chief's hit reaction with 0 damage.
     */
    void chiefStunned() {
        takeHit(0, player);
    }

    /**
     * Starts the walk action facing the way dx points. dz drifts between lanes.
     */
    void walk(int dx, int dz) {
        setAction(2, false);
        movingLeft = dx < 0;
        setFacing(movingLeft);
        velX = dx;
        extraVy = dz;
    }

    /**
     * Action 2 is the airborne part and lands into 3. True is returned when the landing action
     * finishes.
     */
    boolean jumpFinished() {
        switch (animIndex) {
            case 2:
                if (clampToFloor()) {
                    setAction(3, false);
                }
                break;
            case 3:
                if (animEnded) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Walks 2 px per tick toward the player's side, and about 0.6 px per tick toward the player's
     * lane.
     */
    void walkTowardPlayer() {
        int dz;
        if (isAboveOrBelow(player)) {
            dz = 150;
        } else {
            dz = -150;
        }
        int dx;
        if (isAheadOf(player)) {
            dx = 512;
        } else {
            dx = -512;
        }
        walk(dx, dz);
    }

    /**
     * The horizontal direction comes from clampScreenX against aimScreenX, and the depth direction
     * from comparing screen y with aimScreenY.
     */
    void walkToAim() {
        int dx;
        if (clampScreenX(aimScreenX) < 0) {
            dx = 512;
        } else if (clampScreenX(aimScreenX) > 0) {
            dx = -512;
        } else {
            dx = 0;
        }
        int dz;
        if (screenY() < aimScreenY) {
            dz = 150;
        } else {
            dz = -150;
        }
        walk(dx, dz);
    }

    /**
     * Hint flashes. State 1 waits until the player passes it while idle, except that hints 6 and
     * up show at once. Showing means state 0 for 80 ticks, set directly so no enter method runs,
     * and the previous banner is replaced.
     */
    public void updateFlash() {
        floorY = 70656;
        switch (state) {
            case 0:
                if (stateTime > 80) {
                    despawn();
                    banner = null;
                }
                break;
            case 1:
                if (player.posX > posX && player.state == 0 || animIndex >= 6) {
                    state = 0;
                    stateTime = 0;
                    if (banner != null) {
                        banner.despawn();
                    }
                    banner = this;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the hint text picked by the action index while showing.
     */
    void drawFlash() {
        if (state == 0) {
            GameCanvas.drawTextBlock(GameCanvas.hints[animIndex], 35, 10, GameCanvas.graphics, 2, 0, 128, 255, 10, 100, false, false);
        }
    }

    /**
     * Spawns a flash carrying the hint index as its action. The old banner is removed only if the
     * new flash could be spawned.
     */
    void showHint(int hint) {
        Sprite s = GameCanvas.spawn(12);
        if (s != null) {
            if (banner != null) {
                banner.despawn();
                banner = null;
            }
            s.copyPos(this);
            s.setAction(hint, false);
        }
    }

    /**
     * 186 px minus the floor, in fixed point. The chief's leap uses it as its peak.
     */
    int mirroredFloor() {
        return 176 - (floorY >> 8) + 10 << 8;
    }

    int mirroredY() {
        return 176 - (posY >> 8) + 10 << 8;
    }

    /**
     * Left half of the 176 px screen.
     */
    boolean onLeftSide() {
        if (screenX() < 88) {
            return true;
        }
        return false;
    }

    /**
     * Landing from the leap moves to the pause sub-state with the hanging action. A controlled
     * chief goes straight back under control.
     */
    void chiefLand() {
        setSubState(2);
        setAction(12, false);
        if (hasFlag(5)) {
            setState((short) 14);
        }
    }

    /**
     * Bird behaviour. State 1 comes from the special item or the boss and arms on contact with the
     * player. State 2 arms when the player is within 110 px. Armed birds explode and then attack.
     * State 5 birds dive in the player's lane and, with flag 10, leave after a random wait.
     */
    public void updateBird() {
        if (isOffScreen()) {
            despawn();
            return;
        }
        switch (state) {
            case 1:
                switch (animIndex) {
                    case 3:
                        birdAttack();
                        if (animTicks > 10) {
                            setAction(8, false);
                        }
                        // An item-released bird (flag 12) is gone right after its first attack
                        // tick.
                        if (hasFlag(12)) {
                            despawn();
                        }
                        break;
                    case 5:
                        if (animTicks > 18) {
                            setAction(7, false);
                            spawnExplosion();
                        }
                        break;
                    case 7:
                        if (animEnded) {
                            setAction(3, false);
                        }
                        break;
                    case 8:
                        if (overlaps(player)) {
                            setAction(5, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (animIndex) {
                    case 5:
                        if (animTicks > 15) {
                            setAction(7, false);
                            spawnExplosion();
                        }
                        break;
                    case 7:
                        if (animEnded) {
                            setAction(3, false);
                        }
                        break;
                    case 8:
                        if (xDistance(player) < 110) {
                            setAction(5, false);
                        }
                        break;
                    default:
                        birdAttack();
                        break;
                }
                break;
            case 3:
                birdAttack();
                break;
            case 5:
                switch (animIndex) {
                    case 0:
                    case 2:
                        // Only the player's own lane radius counts for this lane test.
                        if (gap(player, true) == 0) {
                            birdAttack();
                        }
                        if (hasFlag(10) && animTicks > waitTicks) {
                            setAction(1, false);
                        }
                        break;
                    case 1:
                        if (animTicks > 12) {
                            despawn();
                        }
                        break;
                    case 6:
                        if (animTicks > 15) {
                            setAction(0, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The player is only hit while on the floor. Enemies in reach are always hit.
     */
    public void birdAttack() {
        if (player.height() <= 0) {
            hitPlayer(4);
        }
        tryHit(4);
    }

    public void enterBirdState() {
        // Entry actions for bird states. States 1 to 3 put the bird on a floor of 140 px.
        switch (state) {
            case 1:
                if (hasFlag(12)) {
                    setAction(5, false);
                } else {
                    setAction(8, false);
                }
                setBirdHeight();
                break;
            case 2:
                setBirdHeight();
                if (animIndex == 3) {
                    setAction(8, false);
                }
                break;
            case 3:
                // State 3 sweeps toward the player at 3 px per tick.
                velX = 768;
                if (posX >= player.posX) {
                    velX = -velX;
                }
                setBirdHeight();
                break;
            case 5:
                if (hasFlag(10)) {
                    setAction(6, false);
                    waitTicks = GameCanvas.randomInt(24, 45);
                }
                break;
            default:
                break;
        }
    }

    void setBirdHeight() {
        floorY = 35840;
        syncY();
    }

    /**
     * Boss behaviour (kind 14), used for the main boss, a flag-0 variant and a flag-1 helper. It
     * runs intro dialogs, the bossScript idle, dive and dash attacks, hurt and death, and a helper
     * summons timed by countdown.
     */
    public void updateBoss() {
        // The flag-0 boss starts dialog 1 within 110 px. The main boss starts dialog 2 once it is
        // on screen and freezes the player in state 23. Params 5 and 6 make each fire once.
        if (xDistance(player) < 110 && hasFlag(0) && !hasFlag(5)) {
            stageMode = 1;
            GameCanvas.timer = GameCanvas.dialogs[stageMode - 1].length;
            setFlag(5, true);
            setState((short) 15);
        } else if (!hasFlag(1) && !hasFlag(0) && !hasFlag(6) && posX >> 8 > GameCanvas.cameraX) {
            stageMode = 2;
            GameCanvas.timer = GameCanvas.dialogs[stageMode - 1].length;
            setFlag(6, true);
            setState((short) 15);
            player.setState((short) 23);
        }
        if (managementState != 3) {
            countdown--;
        }
        switch (state) {
            case 0: {
                // Idle: after 7 ticks, if near and the player is not countering, the flag-0 boss
                // always attacks and others do so on a coin flip. GameCanvas.chance(true) picks
                // the dive (1) or a retreat (7).
                if (stateTime > 7 && isNear(player) && state != 7 && player.state != 9) {
                    if (hasFlag(0) || GameCanvas.randomBit()) {
                        if (GameCanvas.chance(true)) {
                            setState((short) 1);
                        } else {
                            setState((short) 7);
                        }
                    }
                    return;
                }
                bossAirAction();
                keepInScreen(768);
                stepScript(bossScript);
                // A summon chosen by the script while off screen is skipped.
                if (state == 11 && !GameCanvas.isOnScreen(this)) {
                    nextEntry(bossScript);
                }
                break;
            }
            case 1:
                // Dive attack: sub-state 0 gives up after 50 ticks and dives (3) when near. After
                // 10 ticks it moves toward the player's lane (1) or, if already level, toward a
                // point 45 px in front of the player (2). Each move lasts 15 or 5 ticks, or until
                // arrival, then it decides again.
                switch (subState) {
                    case 0:
                        if (stateTime > 50) {
                            setState((short) 0);
                            return;
                        }
                        bossAirAction();
                        if (isNear(player)) {
                            setSubState(3);
                            return;
                        }
                        if (subTicks > 10) {
                            if (depthGap(player) != 0) {
                                setSubState(1);
                            } else {
                                setSubState(2);
                            }
                        }
                        break;
                    case 1:
                        bossAirAction();
                        if (clampScreenY(aimY) != 0 && subTicks <= 15) {
                            break;
                        }
                        setSubState(0);
                        break;
                    case 2:
                        bossAirAction();
                        if (clampWorldX(aimX) != 0 && (subTicks <= 5 || depthGap(player) == 0)) {
                            break;
                        }
                        setSubState(0);
                        break;
                    case 3:
                        switch (animIndex) {
                            // Dive: 8 rises until the speed turns downward, 11 falls dealing 8
                            // damage and lands into 10, then it turns around and goes idle once
                            // descending again.
                            case 8:
                                if (velY > 0) {
                                    setAction(11, false);
                                }
                                break;
                            case 10:
                                if (velY > 0) {
                                    setState((short) 0);
                                }
                                break;
                            case 11:
                                hitPlayer(8);
                                if (clampToFloor()) {
                                    setAction(10, false);
                                    flipFacing();
                                }
                                break;
                            case 14:
                                if (animTicks > 7) {
                                    setState((short) 0);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Dash passes: sub-state 2 descends, and sub-state 3 sweeps dealing 8 damage and
                // releases six birds on ticks 5 to 10. Once off screen and after 10 ticks,
                // sub-state 1 reappears at an edge on a random floor of 150–173 px. The passes
                // repeat until hitCount reaches waitTicks.
                switch (subState) {
                    case 1:
                        // If the player is down in action 15, the remaining passes are cancelled.
                        if (player.animIndex == 15) {
                            hitCount = waitTicks;
                        }
                        if (subTicks > 20) {
                            if (onLeftSide()) {
                                posX = GameCanvas.cameraX << 10248;
                            } else {
                                posX = GameCanvas.cameraX + 176 << 10248;
                            }
                            floorY = 150 + GameCanvas.randomInt(0, 23) << 8;
                            setYFromFloor(20);
                            adjustCamera();
                            if (hitCount < waitTicks) {
                                setSubState(4);
                            } else {
                                setState((short) 0);
                            }
                            hitCount++;
                        }
                        break;
                    case 2:
                        if (height() < 20) {
                            setSubState(3);
                        }
                        break;
                    case 3:
                        hitPlayer(8);
                        if (subTicks == 6 || subTicks == 7 || subTicks == 8 || subTicks == 9 || subTicks == 10 || subTicks == 5) {
                            Sprite s = GameCanvas.spawn(13);
                            if (s != null) {
                                s.setFlag(10, true);
                                s.setState((short) 5);
                                s.copyPos(this);
                                s.setYFromFloor(0);
                            }
                        }
                        if (!GameCanvas.isOnScreen(this) && subTicks > 10) {
                            setSubState(1);
                        }
                        break;
                    case 4:
                        if (animTicks > 20) {
                            setSubState(3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // Hurt: action 13 is a flinch. The airborne 17 lands into 19 and then 18, which
                // lies down for 21 ticks before a retreat or death.
                switch (animIndex) {
                    case 13:
                        if (animEnded) {
                            setState((short) 0);
                        }
                        break;
                    case 17:
                        if (clampToFloor()) {
                            setAction(19, false);
                        }
                        break;
                    case 18:
                        if (animTicks > 21) {
                            if (!isOutOfEnergy()) {
                                setState((short) 7);
                            } else {
                                setState((short) 6);
                            }
                        }
                        break;
                    case 19:
                        if (clampToFloor()) {
                            setAction(18, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // A dying flag-0 boss drops health on ticks 1, 3, 8 and 13 and item 5 on tick 18.
                // The main boss removes its helper at once. After 20 ticks the body goes, and a
                // dying helper resets the helper phase.
                if (hasFlag(0)) {
                    bossDropItems();
                }
                if (!hasFlag(0) && !hasFlag(1) && helperBoss != null) {
                    helperBoss.despawn();
                    helperBoss = null;
                    managementState = 3;
                }
                if (stateTime > 20) {
                    despawn();
                    if (hasFlag(1)) {
                        helperBoss = null;
                        managementState = 3;
                    }
                }
                break;
            case 7:
                // A retreat waits until landed or 18 ticks have passed, then a coin flip chooses
                // idle or repositioning.
                if (stateTime <= 18 && height() > 0) {
                    break;
                }
                if (GameCanvas.randomBit()) {
                    setState((short) 0);
                    break;
                }
                setState((short) 12);
                break;
            case 8:
                actOnBounce(15, 16);
                break;
            case 9:
                if (helper != null) {
                    if (helper.stateTime > 20) {
                        setState((short) 0);
                    }
                    break;
                }
                setState((short) 0);
                break;
            case 10:
                // Dormant until the player is within 120 px, then it wakes up at 3 px off the
                // floor.
                switch (animIndex) {
                    case 20:
                        if (xDistance(player) < 120) {
                            setAction(21, false);
                        }
                        break;
                    case 21:
                        if (animTicks > 20) {
                            setYFromFloor(3);
                            setState((short) 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                // Summon: it rises for up to 12 ticks or 6 px, then places two explosions 11 and
                // 18 px ahead. Action 23 then turns into 22, which releases twelve followers on
                // its first tick and shakes the boss by -1, 0 and +1 px until 20 sub-ticks pass.
                switch (subState) {
                    case 0: {
                        bossAirAction();
                        if (height() >= 6 && subTicks <= 12) {
                            break;
                        }
                        setSubState(1);
                        setAction(23, false);
                        Sprite first = GameCanvas.spawn(4);
                        if (first != null) {
                            first.setAction(15, false);
                            first.setState((short) 2);
                            first.copyPos(this);
                            first.snapTo(this, 11);
                            first.setYFromFloor(63);
                        }
                        Sprite second = GameCanvas.spawn(4);
                        if (second != null) {
                            second.setAction(15, false);
                            second.setState((short) 2);
                            second.copyPos(this);
                            second.snapTo(this, 18);
                            second.setYFromFloor(64);
                        }
                        break;
                    }
                    case 1:
                        switch (animIndex) {
                            case 22:
                                if (animTicks == 1) {
                                    for (int i = 0; i < 12; i++) {
                                        Sprite s = GameCanvas.spawn(4);
                                        if (s != null) {
                                            s.setAction(7, false);
                                            s.params[0] = (byte) i;
                                            s.linkId = id;
                                            s.target = this;
                                            // Each follower is ticked once at once so it takes its
                                            // place before it is drawn.
                                            s.tick();
                                        }
                                    }
                                }
                                posY += animTicks % 3 - 1 << 8;
                                if (subTicks > 20) {
                                    setState((short) 0);
                                }
                                break;
                            case 23:
                                if (animTicks > 4) {
                                    setAction(22, false);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // Reposition: it moves toward aimScreenX and toward the player's lane at about 3
                // px per tick until arrival or 30 ticks. It then faces centre and either starts
                // the helper summon (first time, main boss only) or returns to idle.
                bossAirAction();
                if (depthGap(player) > 0) {
                    extraVy = -768;
                } else if (depthGap(player) < 0) {
                    extraVy = 768;
                } else {
                    extraVy = 0;
                }
                if (clampScreenX(aimScreenX) != 0 && stateTime <= 30) {
                    break;
                }
                stopHorizontal();
                adjustCamera();
                if (managementState == 0 && !hasFlag(1) && !hasFlag(0) && helperBoss == null) {
                    setState((short) 13);
                    break;
                }
                setState((short) 0);
                break;
            case 13:
                // Countdown starts at 720. Above 700 the boss waits at the screen edge it faces.
                // At exactly 700, about 20 ticks in, it spawns the flag-1 helper boss linked to
                // itself.
                if (managementState != 1) {
                    setState((short) 0);
                    break;
                }
                if (countdown > 700) {
                    if (facing()) {
                        posX = GameCanvas.cameraX + 176 - 20 << 8;
                    } else {
                        posX = GameCanvas.cameraX + 20 << 8;
                    }
                    adjustCamera();
                } else if (countdown == 700) {
                    Sprite s = GameCanvas.spawn(14);
                    if (s != null) {
                        s.setFlag(1, true);
                        s.setState((short) 0);
                        s.linkId = id;
                        s.target = this;
                        s.copyPos(this);
                        if (facing()) {
                            s.posX = GameCanvas.cameraX + 176 - 20 << 8;
                        } else {
                            s.posX = GameCanvas.cameraX + 20 << 8;
                        }
                        s.variant = 2;
                        s.adjustCamera();
                        managementState = 1;
                        helperBoss = s;
                    }
                    setState((short) 0);
                    break;
                }
                setAction(26, false);
                break;
            case 15:
                bossAirAction();
                if (progress >= GameCanvas.dialogs[stageMode - 1].length) {
                    stageMode = 0;
                    progress = 0;
                    setState((short) 0);
                    player.setState((short) 0);
                }
                break;
            default:
                break;
        }
        updateShadow();
    }

    /**
     * Stuns push the boss into its retreat.
     */
    void bossStunned() {
        setState((short) 7);
    }

    /**
     * Also stops depth drift. Vertical speed is kept.
     */
    void stopHorizontal() {
        extraVy = 0;
        velX = 0;
        accelX = 0;
    }

    /**
     * Item drops by tick of the death state: health on ticks 1, 3, 8 and 13, item 5 on tick 18.
     */
    void bossDropItems() {
        if (stateTime != 1 && stateTime != 3 && stateTime != 8 && stateTime != 13) {
            if (stateTime == 18) {
                spawnItem(5);
            }
        } else {
            spawnItem(0);
        }
    }

    void spawnItem(int itemType) {
        Sprite s = GameCanvas.spawn(8);
        if (s != null) {
            s.copyPos(this);
            s.setState((short) 1);
            s.setAction(itemType, false);
        }
    }

    /**
     * Entry actions for boss states. Horizontal and depth motion always stop first, and any state
     * other than taunt removes the taunt helper.
     */
    public void enterBossState() {
        if (state != 9 && helper != null) {
            helper.despawn();
            helper = null;
        }
        stopHorizontal();
        switch (state) {
            case 0:
                selectEntry(bossScript);
                break;
            case 1:
                setSubState(0);
                break;
            case 2:
                waitTicks = GameCanvas.randomInt(1, 3);
                hitCount = 0;
                setSubState(2);
                break;
            case 5:
                // The first time the main boss falls below half its starting energy it enters the
                // helper summon. Flag 9 makes this happen once.
                if (!hasFlag(0) && !hasFlag(1) && energy < baseEnergy[14][GameCanvas.difficulty] / 2 && !hasFlag(9)) {
                    setState((short) 13);
                    setFlag(9, true);
                }
                if (!isOutOfEnergy() && !player.isHeavyAttack()) {
                    faceToward(player);
                    setAction(13, false);
                    break;
                }
                setAction(17, false);
                adjustCamera();
                flipFacing();
                break;
            case 7:
                setAction(7, false);
                // Retreats drift between lanes at about 2.3 px per tick in a random direction.
                extraVy = (GameCanvas.randomBit() ? -1 : 1) * 600;
                break;
            case 8:
                startAction(15);
                break;
            case 9:
                if (helper == null) {
                    Sprite s = GameCanvas.spawn(4);
                    if (s != null) {
                        s.copyPos(this);
                        // The taunt helper sits 80 px above and 26 px behind.
                        s.posY = posY - 20480;
                        if (facing()) {
                            s.posX = posX - 6656;
                        } else {
                            s.posX = posX + 6656;
                        }
                        s.zeroVelocity();
                        s.setAction(11, false);
                        helper = s;
                    }
                }
                setAction(18, false);
                break;
            case 10:
                setAction(20, false);
                break;
            case 12:
                // With a helper active the boss aims for the centre. Otherwise it aims for the
                // side away from the player, moving at about 5.9 px per tick.
                if (managementState == 1) {
                    aimScreenX = 88;
                } else if (player.onLeftSide()) {
                    aimScreenX = 136;
                } else {
                    aimScreenX = 40;
                }
                if (screenX() < aimScreenX) {
                    velX = 1500;
                    break;
                }
                velX = -1500;
                break;
            case 13:
                // The helper never summons. The main boss repositions first (3 to 0), then starts
                // the 720-tick countdown (0 to 1).
                if (hasFlag(1)) {
                    setState((short) 0);
                    break;
                }
                if (managementState == 3) {
                    managementState = 0;
                    setState((short) 12);
                    break;
                }
                if (managementState == 0) {
                    managementState = 1;
                    countdown = 720;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set-up when a boss sub-state begins. Alive bosses first face the player.
     */
    void enterBossSubState() {
        if (!isOutOfEnergy()) {
            faceToward(player);
        }
        stopHorizontal();
        switch (state) {
            case 1:
                switch (subState) {
                    case 1:
                        // The depth approach moves 3 px per tick toward the player's lane and
                        // targets the player's floor.
                        if (depthGap(player) < 0) {
                            extraVy = 768;
                        } else {
                            extraVy = -768;
                        }
                        if (isAheadOf(player)) {
                            velX = 768;
                        } else {
                            velX = -768;
                        }
                        aimY = player.floorY;
                        break;
                    case 2:
                        if (isAheadOf(player)) {
                            velX = 768;
                        } else {
                            velX = -768;
                        }
                        // The horizontal approach targets the point 45 px in front of the player's
                        // facing.
                        aimX = player.posX + 11520 * player.dirSign();
                        break;
                    case 3:
                        setAction(8, false);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 1:
                        setAction(25, false);
                        break;
                    case 2:
                        setAction(9, false);
                        break;
                    case 3:
                        setAction(12, false);
                        break;
                    case 4:
                        setAction(6, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void bossHit() {
        spawnHitSparks();
        if (state == 8 && !isOutOfEnergy()) {
            setAction(16, false);
        } else {
            setState((short) 5);
        }
    }

    public void bossPhysics() {
        stopDriftY();
    }

    /**
     * Immune while hurt, dying, retreating, dormant or summoning the helper, during its dive and
     * summon actions, to birds, and for the first 2 ticks of idle.
     */
    public boolean bossCanBeHit(Sprite attacker) {
        if (state != 6 && state != 5 && state != 7 && state != 10 && animIndex != 11 && animIndex != 8 && animIndex != 12
                && animIndex != 22 && attacker.kind != 13 && (state != 0 || stateTime >= 2) && state != 13) {
            return true;
        }
        return false;
    }

    /**
     * The height above which the boss counts as flying: 9 px while summoning, 21 px when idle or
     * repositioning, 32 px otherwise.
     */
    void bossAirAction() {
        int limit = 32;
        if (state == 11) {
            limit = 9;
        } else if (state == 0 || state == 12) {
            limit = 21;
        }
        airAction(0, 1, limit);
    }

    // plays the air action above the given height, otherwise the ground action
    public void airAction(int groundAction, int flyAction, int limit) {
        // setAction clears extraVy through applySpeeds, so the depth drift is saved and put back.
        int savedDrift = extraVy;
        height();
        if (height() > limit) {
            setAction(flyAction, false);
        } else {
            // Flagged sprites (param 5) only switch to the ground action after the current action
            // ends.
            if (hasFlag(5)) {
                if (animEnded) {
                    setAction(groundAction, false);
                }
            } else {
                setAction(groundAction, false);
            }
            // Low enough (under a third of the limit) stops vertical motion. For example, with
            // limit 21 that is under 7 px. The speed is then capped at 4 px per tick.
            if (height() < limit / 3) {
                velY = 0;
            }
        }
        extraVy = savedDrift;
        limitVy(1024);
    }

    /**
     * Pushes back inside the margin band at speed, and stops horizontal motion once inside.
     */
    void keepInScreen(int speed) {
        if (clampScreenX(margin) < 0) {
            velX = speed;
        } else if (clampScreenX(176 - margin) > 0) {
            velX = -speed;
        } else {
            velX = 0;
        }
    }

    /**
     * Shieldman behaviour, and the player-controlled shieldman (flag 4) in state 8. It does
     * nothing during dialog or the bonus pause. Otherwise it follows shieldmanScript and can stalk
     * and grab, charge behind a shield, throw spears, be hurt, be held and hold the player.
     */
    void updateShieldman() {
        if (GameCanvas.level == 3) {
            cutsceneActorId = id;
        }
        if (stageMode == 0 && !bonusActive) {
            snapFloorToY();
            switch (state) {
                case 0: {
                    stepScript(shieldmanScript);
                    if (isOutsideX()) {
                        setState((short) 7);
                        prevEntry(shieldmanScript);
                    }
                    break;
                }
                case 1:
                    // While stalking it grabs whenever possible. After 40 ticks it steps between
                    // lanes toward the player, and it quits at 70 ticks in action 1 or 200 in the
                    // state.
                    tryGrabPlayer();
                    switch (animIndex) {
                        case 1:
                            if (animTicks > 40 && depthGap(player) != 0) {
                                faceToward(player);
                                if (depthGap(player) > 0) {
                                    setAction(3, false);
                                    break;
                                }
                                setAction(2, false);
                                break;
                            }
                            if (animTicks > 70) {
                                setState((short) 0);
                            }
                            break;
                        case 2:
                        case 3:
                            if (depthGap(player) == 0) {
                                setAction(1, false);
                                faceToward(player);
                            }
                            break;
                        default:
                            break;
                    }
                    if (stateTime > 200) {
                        setState((short) 0);
                    }
                    break;
                case 2:
                    // Charge: wind-up 4 for 10 ticks, then charge 5 behind a carried shield, with
                    // vertical speed turned toward the player's lane. At aimScreenX it stops with
                    // 17. Up to three charges cross the screen.
                    switch (animIndex) {
                        case 4:
                            if (animTicks > 10) {
                                setAction(5, false);
                                velY *= isAboveOrBelow(player) ? 1 : -1;
                                waitTicks++;
                                Sprite s = GameCanvas.spawn(4);
                                if (s != null) {
                                    s.setAction(14, false);
                                    s.copyPos(this);
                                    s.copyFacing(this);
                                    s.linkId = id;
                                    s.target = this;
                                }
                            }
                            break;
                        case 5:
                            hitPlayer(4);
                            if (clampScreenX(aimScreenX) == 0 && state == 2) {
                                setAction(17, false);
                            }
                            break;
                        case 17:
                            if (animEnded) {
                                if (waitTicks < 3) {
                                    setAction(4, false);
                                    pickSide();
                                } else {
                                    setState((short) 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    if (!isOnScreen()) {
                        setState((short) 0);
                        break;
                    }
                    switch (animIndex) {
                        // On the first throw's third tick, four spears spawn: 40 px ahead, 10 px
                        // ahead and 5 px shallower, 40 px behind, and 10 px behind and 5 px
                        // deeper. They are only placed when all four exist. The throw repeats
                        // until more than five have played.
                        case 12:
                            if (waitTicks == 0 && animTicks == 3) {
                                Sprite[] spears = new Sprite[4];
                                for (int i = 0; i < 4; i++) {
                                    spears[i] = GameCanvas.spawn(18);
                                    if (spears[i] == null) {
                                        break;
                                    }
                                    spears[i].copyPos(this);
                                    spears[i].linkId = id;
                                    spears[i].target = this;
                                    spears[i].alignDepth(this);
                                    spears[i].params[0] = (byte) i;
                                    spears[i].setState((short) 0);
                                }
                                if (spears[3] != null) {
                                    spears[0].snapTo(this, 40);
                                    spears[1].snapTo(this, 10);
                                    spears[1].floorY -= 1280;
                                    spears[1].syncY();
                                    spears[2].snapTo(this, -40);
                                    spears[3].snapTo(this, -10);
                                    spears[3].floorY += 1280;
                                    spears[3].syncY();
                                }
                            }
                            if (animEnded) {
                                waitTicks++;
                                setAction(12, true);
                            }
                            if (waitTicks > 5) {
                                if (hasFlag(4)) {
                                    setState((short) 8);
                                } else {
                                    setState((short) 0);
                                }
                            }
                            break;
                        case 13:
                            // The guard action ends after 18 ticks, or after 3 for a shieldman
                            // spawned at runtime.
                            if (animTicks <= 18 && (id >= 0 || animTicks <= 3)) {
                                break;
                            }
                            setAction(12, false);
                            break;
                        case 14:
                            if (animTicks > 9) {
                                setAction(12, false);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    if (deathSequence(6, 15)) {
                        // After the hurt action, idle is chosen on a low-energy chance roll or a
                        // second roll, otherwise spears.
                        if (energy < 10 && GameCanvas.chance(true) || GameCanvas.chance(true)) {
                            setState((short) 0);
                            break;
                        }
                        setState((short) 3);
                    }
                    break;
                case 5:
                    actOnBounce(7, 8);
                    break;
                case 6:
                    // Holding the player: 10 grabs into 11. A double attack tap within 600 ms
                    // throws the player free, and a player no longer held ends the hold. After 30
                    // ticks it slams with 9, dealing 8 damage on tick 3.
                    switch (animIndex) {
                        case 9:
                            if (animTicks == 3) {
                                releaseTarget();
                                hitPlayer(8);
                            }
                            if (animEnded) {
                                setState((short) 0);
                            }
                            break;
                        case 10:
                            if (animEnded) {
                                setAction(11, false);
                            }
                            break;
                        case 11:
                            if ((GameCanvas.keysPressed & 0x20) != 0) {
                                if (System.currentTimeMillis() - lastActionTime < 600L) {
                                    player.setState((short) 1);
                                    player.setAction(9, false);
                                    lastActionTime = 0L;
                                }
                                lastActionTime = System.currentTimeMillis();
                            }
                            if (!player.isBelow()) {
                                releaseTarget();
                                setState((short) 0);
                            }
                            if (animTicks > 30) {
                                setAction(9, false);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    if (keepInside(1)) {
                        setState((short) 0);
                    }
                    break;
                case 8:
                    // Controlled shieldman: keys walk or change lanes, and attack throws spears.
                    if ((GameCanvas.keyState & 1) != 0) {
                        setAction(1, false);
                        setFacing(true);
                        break;
                    }
                    if ((GameCanvas.keyState & 2) != 0) {
                        setAction(1, false);
                        setFacing(false);
                        break;
                    }
                    if ((GameCanvas.keyState & 4) != 0) {
                        setAction(3, false);
                        break;
                    }
                    if ((GameCanvas.keyState & 8) != 0) {
                        setAction(2, false);
                        break;
                    }
                    if ((GameCanvas.keyState & 0x20) != 0) {
                        setState((short) 3);
                        break;
                    }
                    setAction(0, false);
                    break;
                default:
                    break;
            }
            updateShadow();
        }
    }

    /**
     * Entry actions for shieldman states. A controlled shieldman's idle goes straight to its
     * controlled state.
     */
    void enterShieldmanState() {
        switch (state) {
            case 0:
                if (hasFlag(4)) {
                    setAction(0, false);
                    setState((short) 8);
                    break;
                }
                setAction(0, false);
                selectEntry(shieldmanScript);
                break;
            case 1:
                setAction(1, false);
                faceToward(player);
                break;
            case 2:
                setAction(4, false);
                pickSide();
                break;
            case 3:
                setAction(13, false);
                break;
            case 4:
                actionByEnergy(6, 15);
                break;
            case 5:
                startAction(7);
                break;
            case 6:
                setAction(10, false);
                break;
            default:
                break;
        }
    }

    /**
     * A held shieldman that survives only recoils, and one in the guard action blocks with 14.
     * Otherwise it takes the hurt state.
     */
    void shieldmanHit() {
        spawnHitSparks();
        releaseTarget();
        if (state == 5 && !isOutOfEnergy()) {
            setAction(8, false);
        } else if (animIndex == 13) {
            setAction(14, false);
        } else {
            setState((short) 4);
        }
    }

    /**
     * Immune while hurt and in action 18, and while throwing unless guarding (action 13).
     */
    boolean shieldmanCanBeHit() {
        if (state != 4 && (state != 3 || animIndex == 13) && animIndex != 18) {
            return true;
        }
        return false;
    }

    void shieldmanStunned() {
        takeHit(0, player);
    }

    void shieldmanPhysics() {
        stopAtEdgesX();
        stopAtBounds();
    }

    /**
     * Aims for the far side of the screen, x 136 or 40, and faces centre.
     */
    void pickSide() {
        if (screenX() < 88) {
            aimScreenX = 136;
        } else {
            aimScreenX = 40;
        }
        adjustCamera();
    }

    /**
     * Masks. State 0 appears for 15 ticks. State 1 drops onto the wearer through actions 0 and 1
     * and stays in 2 for 70 ticks. Action 4 is a flinch. In action 5 (destroyed) the wearer drops
     * its item and despawns on tick 3. State 2 frees the wearer after 24 ticks.
     */
    void updateMask() {
        switch (state) {
            case 0:
                if (animTicks > 15) {
                    setState((short) 1);
                }
                break;
            case 1:
                switch (animIndex) {
                    case 0:
                        if (clampToFloor()) {
                            setAction(1, false);
                        }
                        break;
                    case 1:
                        if (clampToFloor()) {
                            setAction(2, false);
                        }
                        break;
                    case 2:
                        if (animTicks > 70) {
                            setState((short) 2);
                        }
                        break;
                    case 4:
                        if (animEnded) {
                            setAction(2, false);
                        }
                        break;
                    case 5:
                        if (animTicks == 3) {
                            target.dropItem();
                            target.despawn();
                        }
                        if (animEnded) {
                            despawn();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (animTicks > 24) {
                    resetKind(target);
                    despawn();
                }
                break;
            default:
                break;
        }
    }

    void enterMaskState() {
        switch (state) {
            case 0:
                setAction(3, false);
                break;
            case 1:
                if (height() > 0) {
                    setAction(0, false);
                    break;
                }
                setAction(2, false);
                break;
            case 2:
                setAction(3, false);
                break;
            default:
                break;
        }
    }

    /**
     * Mask energy comes from initialEnergy with row 16, which is all -1, so any hit makes
     * isOutOfEnergy true and plays the destroyed action 5.
     */
    void maskHit() {
        if (isOutOfEnergy()) {
            setAction(5, false);
        } else {
            setAction(4, false);
        }
    }

    boolean maskCanBeHit() {
        if (state != 0 && state != 2) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the current height while moving the floor to one unit deeper than s, which places this
     * sprite just in front of s in the same lane.
     */
    void alignDepth(Sprite s) {
        int currentHeight = height();
        floorY = s.floorY + 1;
        posY = floorY - (currentHeight << 8);
    }

    void setActionStill(int action) {
        setAction(action, false);
        zeroVelocity();
    }

    /**
     * Returns true when the hurt action finishes. The death action drops the item on tick 6 and
     * despawns at its end. A level-5 shieldman's death also swaps image slots.
     */
    boolean deathSequence(int hurtAction, int deathAction) {
        if (animIndex == deathAction) {
            if (animTicks == 6) {
                dropItem();
            }
            if (animEnded) {
                despawn();
                if (GameCanvas.level == 5 && kind == 15) {
                    GameCanvas.unloadImage(13);
                    slotTypes[5] = -2;
                    GameCanvas.unloadImage(9);
                    slotTypes[15] = -2;
                    slotTypes[14] = GameCanvas.ensureImage(10);
                }
            }
        } else if (animIndex == hurtAction && animEnded) {
            return true;
        }
        return false;
    }

    /**
     * The hurt action if alive, otherwise the death action.
     */
    void actionByEnergy(int aliveAction, int deadAction) {
        if (isOutOfEnergy()) {
            setAction(deadAction, false);
        } else {
            setAction(aliveAction, false);
        }
    }

    /**
     * Spears. State 0 waits until its aim target is not in the hurt state, then flies at 18 px per
     * tick toward it. Unlinked spears hit enemies and aim at the player's x, while linked ones hit
     * the player and aim at their owner. State 2 spears are the player's special, and the last one
     * ending marks the special as ready again.
     */
    void updateSpear() {
        if (isOffScreen()) {
            despawn();
        }
        // On level 5 between camera x 780 and 2546, spears in action 0 also hit the player.
        if (animIndex == 0 && GameCanvas.level == 5 && GameCanvas.cameraX > 780 && GameCanvas.cameraX < 2546) {
            hitPlayer(6);
        }
        switch (state) {
            case 0: {
                Sprite aim;
                if (linkId == -1) {
                    tryHit(6);
                    aim = player;
                } else {
                    hitPlayer(6);
                    aim = target;
                }
                if (aim.state != 3) {
                    if (isAheadOf(aim)) {
                        velX = 4608;
                    } else {
                        velX = -4608;
                    }
                    setState((short) 1);
                }
                break;
            }
            case 1:
                if (linkId == -1) {
                    tryHit(6);
                } else {
                    hitPlayer(6);
                }
                if (isOffScreen()) {
                    despawn();
                }
                break;
            case 2: {
                tryHit(6);
                if (animEnded) {
                    despawn();
                    GameCanvas.specialReady = true;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Two kind-4 sparks at the victim, 40 px plus its height above its floor and one unit deeper.
     * Killing hits and any boss hit use actions 18 and 19 instead of 16 and 17.
     */
    void spawnHitSparks() {
        int sparkType = 0;
        if (isOutOfEnergy() || kind == 14) {
            sparkType = 1;
        }
        for (int i = 0; i < 2; i++) {
            Sprite s = GameCanvas.spawn(4);
            if (s != null) {
                switch (sparkType) {
                    case 0:
                        s.setAction(i == 0 ? 16 : 17, false);
                        break;
                    case 1:
                        s.setAction(i == 0 ? 18 : 19, false);
                        break;
                    default:
                        break;
                }
                s.copyPos(this);
                s.copyFacing(this);
                s.snapTo(this, 0);
                s.setYFromFloor(40 + height());
                s.alignDepth(this);
            }
        }
    }

    void removeWhenDone() {
        if (animEnded) {
            despawn();
        }
    }

    /**
     * Creates a kind-17 text sprite and makes it the only banner. duration counts ticks down in
     * updateText. Action 0 stays in place, and any other action rises 8 px per tick. Returns null
     * when nothing could be spawned.
     */
    static Sprite showText(String text, int duration, int action, int x, int y, boolean anchorLeft) {
        Sprite s = GameCanvas.spawn(17);
        if (s != null) {
            s.text = text;
            s.waitTicks = duration;
            s.setAction(action, false);
            s.setFlag(10, anchorLeft);
            if (action == 0) {
                s.posX = x << 8;
                s.posY = y << 8;
            } else {
                s.posX = x << 8;
                s.posY = y << 8;
                s.zeroVelocity();
                s.velY = -2048;
            }
            // Placed on a floor of 400 px.
            s.floorY = 102400;
            if (banner != null) {
                banner.despawn();
                banner = null;
            }
            banner = s;
            return s;
        }
        return null;
    }

    void updateText() {
        // The sprite lives duration + 1 ticks, since it is removed once the count goes below 0.
        waitTicks--;
        if (waitTicks < 0) {
            despawn();
            banner = null;
        }
    }

    /**
     * Boss summon followers. Each one stays while its owner plays action 22, positioned 39 px
     * ahead and 36 px up, plus params[0] × 21 px. Twelve of them span 0–231 px in a line, each
     * dealing 12 damage to the player.
     */
    void updateFollow() {
        Sprite owner = this.target;
        if (owner.animIndex != 22) {
            despawn();
        } else {
            copyPos(owner);
            copyFacing(owner);
            owner.alignDepth(this);
            posX += 9984 * dirSign();
            posY -= 9216;
            posX += params[0] * 21 * dirSign() << 8;
            hitPlayer(12);
        }
    }

    /**
     * Base energy comes from baseEnergy by kind and difficulty. Flagged elite variants double it;
     * kind 1 with flag 3 gets 1.5x. Example: 8 becomes 12.
     */
    int initialEnergy() {
        // For example, a kind-5 chief with param 4 on normal difficulty gets 30 × 2 = 60.
        int value = baseEnergy[kind][GameCanvas.difficulty];
        if (kind == 5 && hasFlag(4) || kind == 15 && hasFlag(3) || kind == 1 && hasFlag(5)) {
            value <<= 1;
        } else if (kind == 1 && hasFlag(3)) {
            value = value * 3 >> 1;
        }
        return value;
    }

    /**
     * Sizes every per-kind table for count kinds, before any loadAnimation call.
     */
    public static void allocate(int count) {
        slotTypes = new int[count];
        clipRects = new short[count][];
        frameData = new byte[count][];
        frameParts = new byte[count][][];
        animFrames = new byte[count][][];
        animLengths = new byte[count][];
        animFlags = new byte[count][];
        animDeltas = new short[count][];
        extraData = new short[count][][][];
    }

    /**
     * Reads one kind's animation block and returns the bytes consumed. Image ids outside a fixed
     * set get slot -2, and drawSprite skips that kind. If ensureImage answers -1, reading stops
     * after the id and only 2 bytes are reported.
     */
    public static int loadAnimation(DataInputStream stream, int kindId) throws Exception {
        int bytesRead = 0;
        int imageId = stream.readUnsignedShort();
        bytesRead += 2;
        if (imageId != 6 && imageId != 11 && imageId != 15 && imageId != 5
                && imageId != 7 && imageId != 14 && imageId != 12
                && imageId != 3) {
            slotTypes[kindId] = -2;
        } else {
            slotTypes[kindId] = GameCanvas.ensureImage(imageId);
        }
        if (slotTypes[kindId] == -1) {
            return bytesRead;
        }
        // Each clip rectangle is x and y as signed shorts, then width and height as unsigned
        // bytes. Masking with 0xff undoes the sign extension of readByte.
        int rectCount = stream.readUnsignedShort();
        bytesRead += 2;
        clipRects[kindId] = new short[rectCount * 4];
        for (int i = 0; i < rectCount; i++) {
            clipRects[kindId][4 * i] = stream.readShort();
            clipRects[kindId][4 * i + 1] = stream.readShort();
            clipRects[kindId][4 * i + 2] = stream.readByte();
            clipRects[kindId][4 * i + 3] = stream.readByte();
            clipRects[kindId][4 * i + 2] &= 0xff;
            clipRects[kindId][4 * i + 3] &= 0xff;
            bytesRead += 6;
        }
        int frameCount = stream.readUnsignedShort();
        bytesRead += 2;
        frameData[kindId] = new byte[frameCount * 4];
        frameParts[kindId] = new byte[frameCount][];
        // Each frame: one skipped byte, a flag byte, a part count, four bytes per part, and a
        // four-byte hit box when flag 0x80 is set. Frames without one keep an all-zero box.
        for (int i = 0; i < frameCount; i++) {
            stream.readUnsignedByte();
            int frameFlags = stream.readUnsignedByte();
            int partCount = stream.readUnsignedByte();
            bytesRead += 3;
            frameParts[kindId][i] = new byte[partCount * 4];
            stream.readFully(frameParts[kindId][i], 0, partCount * 4);
            bytesRead += partCount * 4;
            if ((frameFlags & 0x80) != 0) {
                stream.readFully(frameData[kindId], i * 4, 4);
                bytesRead += 4;
            }
        }
        int actionCount = stream.readUnsignedShort();
        bytesRead += 2;
        animLengths[kindId] = new byte[actionCount];
        animFrames[kindId] = new byte[actionCount][];
        animFlags[kindId] = new byte[actionCount];
        animDeltas[kindId] = new short[actionCount * 4];
        for (int i = 0; i < actionCount; i++) {
            // Each action: block size, step count, {frame, duration} pairs, a speed flag byte,
            // then shorts filling the delta slots from index 0. For example, block size 9 with 2
            // steps leaves (9 - 1 - 4 - 1) / 2 = 1 short.
            int blockSize = stream.readUnsignedByte();
            int stepCount = stream.readUnsignedByte();
            bytesRead += 2;
            animLengths[kindId][i] = (byte) stepCount;
            animFrames[kindId][i] = new byte[stepCount * 2];
            stream.readFully(animFrames[kindId][i], 0, stepCount * 2);
            bytesRead += stepCount * 2;
            animFlags[kindId][i] = (byte) stream.readUnsignedByte();
            bytesRead++;
            int deltaCount = (blockSize - 1 - stepCount * 2 - 1) / 2;
            for (int j = 0; j < deltaCount; j++) {
                animDeltas[kindId][i * 4 + j] = stream.readShort();
                bytesRead += 2;
            }
        }
        System.gc();
        return bytesRead;
    }

    /**
     * Frame numbers are stored as bytes and read back unsigned, so -56 means frame 200.
     */
    public static int frameIndex(int action, int step, int kindId) {
        int value = animFrames[kindId][action][step << 1];
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Draws a frame as a list of four-byte parts: clip rectangle index, flags (1 mirror x, 2
     * mirror y, 4 rotate), and x and y offsets. Flipping the whole sprite mirrors each offset and
     * toggles each part's mirror.
     */
    public static void drawSprite(int x, int y, boolean flipX, boolean flipY, int frameId, int kindId) {
        byte[] parts = frameParts[kindId][frameId];
        if (slotTypes[kindId] == -2) {
            return;
        }
        Image image = GameCanvas.images[slotTypes[kindId]];
        for (int p = 0; p < parts.length; p += 4) {
            int rect = (parts[p] & 0xff) << 2;
            int partFlags = parts[p + 1] & 0xff;
            short srcX = clipRects[kindId][rect];
            short srcY = clipRects[kindId][rect + 1];
            short srcW = clipRects[kindId][rect + 2];
            short srcH = clipRects[kindId][rect + 3];
            boolean mirrorX;
            if ((partFlags & 1) != 0) {
                mirrorX = !flipX;
            } else {
                mirrorX = flipX;
            }
            boolean mirrorY;
            if ((partFlags & 2) != 0) {
                mirrorY = !flipY;
            } else {
                mirrorY = flipY;
            }
            int partX;
            if (flipX) {
                partX = x - parts[p + 2];
            } else {
                partX = x + parts[p + 2];
            }
            int partY;
            if (flipY) {
                partY = y - parts[p + 3];
            } else {
                partY = y + parts[p + 3];
            }
            int baseTransform = 0;
            boolean rotated = (partFlags & 4) != 0;
            short clipW;
            short clipH;
            if (rotated) {
                clipW = srcH;
                clipH = srcW;
            } else {
                clipW = srcW;
                clipH = srcH;
            }
            // When mirrored or rotated, the part's anchor corner changes, so its width is
            // subtracted to keep the same screen footprint.
            int left = partX - (rotated ^ mirrorX ? clipW : 0);
            int top = partY - (mirrorY ? clipH : 0);
            // Produces the MIDP transform codes expected by drawRegion. Unrotated, this gives 2
            // for a horizontal mirror, 1 for a vertical one and 3 for both (a half turn). A
            // rotated, unmirrored part gets 5.
            int transform = baseTransform ^ (mirrorX ^ mirrorY ? 2 : 0)
                    ^ (!mirrorX && !mirrorY || !rotated && !mirrorY || rotated && !mirrorX ? 0 : 3) ^ (rotated ? 5 : 0);
            // Parts entirely above the screen are skipped, and parts crossing the top edge are
            // clipped from y 0.
            if (top + clipH >= 0) {
                if (top >= 0) {
                    GameCanvas.graphics.setClip(left, top, clipW, clipH);
                } else {
                    GameCanvas.graphics.setClip(left, 0, clipW, clipH + top);
                }
                // An untransformed part can use drawImage with a clip. The anchor is TOP|LEFT, so
                // the whole sheet is shifted until the wanted rect lands at left, top.
                if (transform == 0) {
                    // The whole sheet is drawn shifted so the part's rectangle lands at left, top,
                    // and the clip set above hides the rest.
                    GameCanvas.graphics.drawImage(image, left - srcX, top - srcY, Graphics.LEFT | Graphics.TOP);
                } else {
                    GameCanvas.graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, left, top, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
}
