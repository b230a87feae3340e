/*
 * Simulates, draws and collides the level objects kept in a packed byte table. It also handles the
 * falling remnants of defeated objects, one player projectile and short-lived effects. Each
 * objectData entry is four bytes: column, then a 3-bit row plus the 5 high bits of a params
 * offset, then type, then the low 8 bits of that offset. The offset points at a per-type record in
 * objectParams holding sub-tile position and behaviour state. updateObjects re-sorts the table by
 * column, narrows the window to objects near NinjaPlayer.tileX and runs each type's update, which
 * reads and writes NinjaPlayer and GameWorld statics directly. Positions use 8 fraction bits, rope
 * speeds and angles 16, and a removed object has -1 (255 unsigned) in its column byte.
 */
package z.playw.ninja2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.Sprite;
import z.playw.j2me.util.ResourceLoader;

/**
 * Stage object lifecycle, physics, rendering and collision.
 */
public final class StageObjects {
    /** Object table (4 bytes per entry). */
    static byte[] objectData;
    /** Per-object parameter storage. */
    static byte[] objectParams;

    /**
     * Inclusive bounds of the window of table entries that updateObjects and the draw methods
     * visit; updateVisibleRange moves them and sets lastIndex to -1 for an empty table.
     */
    static int firstIndex = 0;
    static int lastIndex = 0;

    /** Total object count in the current level. */
    static int objectCount;

    // Sprite banks
    public static Sprite miscSprites;
    public static Sprite objectSprites;
    public static Sprite bonusSprites;
    public static Sprite enemySprites;
    public static Sprite actorSprites;
    public static Sprite stageSprites;
    public static Sprite fxSprites;
    public static Sprite particleSprites;

    /**
     * Set by findHitObject on a hit: hitOffsetY is the pixel Y of the platform surface and
     * hitOffsetX the player's horizontal distance from the platform's left edge.
     */
    static int hitOffsetY;
    static int hitOffsetX;
    /**
     * Added to stage-bank frame numbers when drawing platforms; loadStage sets it to 0 on both of
     * its branches.
     */
    static int spriteBase = 0;
    /**
     * Ten slots for defeated objects that fall off screen. A slotX of -1 marks a free slot, X and
     * Y are 8-bit fixed point, slotVelocity grows by gravity each update and slotType keeps the
     * object type that picks the sprite.
     */
    static int[] slotX = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static int[] slotY = new int[10];
    static int[] slotVelocity = new int[10];
    static int[] slotType = new int[10];
    /**
     * Press timer shared by all type 23 objects: it grows by 50 per update while one is pressed
     * and restores it once past 2000.
     */
    static int moveTimer = 0;
    /**
     * Filled by readSpriteMetrics from the object and misc sprite banks, except tileSize, which is
     * set to 32 there.
     */
    static int blockHeight;
    static int blockWidth;
    static int tileSize;
    static int projectileHeight;
    static int projectileWidth;
    static int rockWidth;
    static int rockHeight;
    /**
     * Set by collideAndResolve when the player bounces on a type 19 enemy that is not charging;
     * updateObject case 19 reads it and clears it during the same update.
     */
    static boolean bounceFlag = false;
    /**
     * Params offset of the type 19 object being updated, stored here so collideAndResolve can read
     * its charge byte, since only the object index is passed to it.
     */
    static int currentIndex;

    /** -1 = no active projectile. */
    static int projectileX = -1;
    /**
     * projectileX and projectileY are 8-bit fixed point; updateProjectile adds projectileSpeed to
     * X each update, scaled by physicsScale / 1024.
     */
    static int projectileY;
    /**
     * Column, row and tile value from the previous projectile update, so a tile stops the
     * projectile only when it enters a new column holding a different tile; dropCooldown is only
     * read in updateProjectile.
     */
    static int lastRow;
    static int lastCol;
    static int dropCooldown;
    static int projectileSpeed;
    static int lastTile;
    /**
     * Chooses between the two shot heights for type 17 patterns 2 and 5.
     */
    static Random random = new Random();
    /**
     * Grows by 50 per update while a projectile exists and is set back to 0 on updates without
     * one.
     */
    static int projectileTime = 0;

    /** Active effect slots (4 ints each: x, y, remaining time, type). */
    static int[] effectSlots = new int[80];

    /**
     * Reused position buffer for types 1, 2 and 28, so those updates allocate no array;
     * collideAndResolve only reads it.
     */
    static int[] scratchPosition;
    /**
     * lastHitTime is the GameWorld.frameTime of the last scoring hit. A new hit within 3000 of it
     * raises comboCount; otherwise comboCount restarts at 0.
     */
    static long lastHitTime;
    /** Hit combo counter. */
    static int comboCount;
    /**
     * Horizontal pixel shift for drawing the type 3, 4 and 5 pickups, which are placed by column
     * relative to GameWorld.scrollTileX rather than by cameraX.
     */
    static int spriteOffsetX;
    /** Rope last released by the player, or -1. */
    static int lastGrabbed;
    /** Player distance along the held rope (16.16 fixed point). */
    static int grabOffset;
    /** Angle of the lower rope part while held (16.16 fixed point degrees). */
    static int swingAngle;
    /**
     * Params offset of the rope the player holds, or -1; only one rope can be held, so tryGrab
     * runs only while this is -1.
     */
    static int activeIndex;
    /**
     * Copy of the held rope's swing phase (0 idle, 1 to 4 the quarter swings), refreshed by each
     * updateGrab call.
     */
    static int swingPhase;

    /** Trigonometry tables. */
    public static final int[] sineTable;
    /**
     * sineTable has 91 entries indexed by whole degrees 0..90, with the last entry, 65536, being
     * 1.0 in 16.16 fixed point. cosineTable holds the same values reversed. sin and cos fold an
     * angle in 0..360 into that index range.
     */
    public static final int[] cosineTable;

    static {
        // All 80 ints start at -1 so every effect slot reads as free; updateEffects and
        // drawEffects stop at the first slot whose X is -1.
        for (int index = 0; index < effectSlots.length; index++) {
            effectSlots[index] = -1;
        }
        scratchPosition = new int[2];
        // -1 means no rope has been released and none is held.
        lastGrabbed = -1;
        activeIndex = -1;
        swingPhase = 0;
        sineTable = new int[]{0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536};
        cosineTable = new int[]{65536, 65526, 65496, 65446, 65376, 65287, 65177, 65048, 64898, 64729, 64540, 64332, 64104, 63856, 63589, 63303, 62997, 62672, 62328, 61966, 61584, 61183, 60764, 60326, 59870, 59396, 58903, 58393, 57865, 57319, 56756, 56175, 55578, 54963, 54332, 53684, 53020, 52339, 51643, 50931, 50203, 49461, 48703, 47930, 47143, 46341, 45525, 44695, 43852, 42995, 42126, 41243, 40348, 39441, 38521, 37590, 36647, 35693, 34729, 33754, 32768, 31772, 30767, 29753, 28729, 27697, 26656, 25607, 24550, 23486, 22415, 21336, 20252, 19161, 18064, 16962, 15855, 14742, 13626, 12505, 11380, 10252, 9121, 7987, 6850, 5712, 4572, 3430, 2287, 1144, 0};
    }

    /**
     * Checks whether the player stands on a platform object.
     *
     * @return the parameter offset of the object, or -1 when none is hit
     */
    public static int findHitObject() {
        // Scans only the current window and returns on the first match in table order, so where
        // platforms overlap the lower table index wins.
        for (int index = firstIndex; index <= lastIndex; index++) {
            int objectType;
            // Only types 0, 10, 11 and 21 are platforms. The params offset joins 5 bits from the
            // low end of byte 1 with the 8 bits of byte 3, giving 0..8191, while the row sits in
            // the top 3 bits of byte 1 (0..7).
            if ((objectType = objectData[index * 4 + 2] & 255) == 0 || objectType == 10 || objectType == 11 || objectType == 21) {
                int xTile = objectData[index * 4 + 0] & 255;
                int second = objectData[index * 4 + 1] & 255;
                int paramsHigh = second << 27 >>> 27;
                int yTile = second >>> 5;
                int paramsIndex = (objectData[index * 4 + 3] & 255) | (paramsHigh << 8);
                // Position is the stored 16-bit sub-offset plus the tile origin, both in 8-bit
                // fixed point; for example column 3 with a stored offset of 0x0400 gives 24576 +
                // 1024 = 25600, which is pixel 100.
                int fixedX = ((objectParams[paramsIndex + 0] & 255) << 8 | (objectParams[paramsIndex + 1] & 255)) + (32 * xTile << 8);
                int fixedY = ((objectParams[paramsIndex + 2] & 255) << 8 | (objectParams[paramsIndex + 3] & 255)) + (32 * yTile << 8);
                int xPixel = fixedX >> 8;
                int yPixel = fixedY >> 8;
                int widthPx;
                if (objectType == 21) {
                    // A type 21 platform in row 0 has crumbled away and is hidden (case 21 writes
                    // Y 0 when it reaches the bottom), so it cannot be stood on.
                    if (yTile == 0) {
                        continue;
                    }
                    widthPx = 1;
                } else {
                    // Params byte 9 is the platform width in 32-pixel tiles and halfSpan is half
                    // the span, so a width of 2 gives a hit span of 64 pixels from the left edge.
                    widthPx = objectParams[paramsIndex + 9] & 255;
                }
                int halfSpan = widthPx * 16;
                // The surface is yPixel + 32 - tileSize, which equals yPixel while tileSize is 32.
                // The player's feet (pixelY) must be at most 5 pixels above it, or up to 18
                // physicsScale-scaled pixels below it (18 at a physicsScale of 1024).
                yPixel += 32;
                if (NinjaPlayer.pixelX <= (xPixel + 2 * halfSpan) && NinjaPlayer.pixelX >= xPixel && NinjaPlayer.pixelY >= (yPixel - tileSize - 5) && NinjaPlayer.pixelY <= ((yPixel - tileSize) + ((18 * NinjaPlayer.physicsScale) >> 10))) {
                    hitOffsetY = yPixel - tileSize;
                    hitOffsetX = NinjaPlayer.pixelX - xPixel;
                    return paramsIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Loads the stage sprite banks matching the given stage number.
     */
    public static void loadStage(int stage) {
        // Each shared bank is loaded only while its field is still null, so later stages reuse it
        // and only switch variants below.
        if (enemySprites == null) {
            enemySprites = new Sprite(ResourceLoader.getInstance().getResource("en1.aej"), -1);
        }
        if (objectSprites == null) {
            objectSprites = new Sprite(ResourceLoader.getInstance().getResource("obj4.aej"), 0);
        }
        if (bonusSprites == null) {
            bonusSprites = new Sprite(ResourceLoader.getInstance().getResource("obj2.aej"), 0);
        }
        if (fxSprites == null) {
            fxSprites = new Sprite(ResourceLoader.getInstance().getResource("fx.aej"), 10000);
        }
        Sprite fxBank;
        int fxFrame;
        // The effect variant follows the stage number: 10 and above use variant 2, 4 to 9 variant
        // 1, and lower stages variant 0.
        if (stage >= 10) {
            fxBank = fxSprites;
            fxFrame = 2;
        } else if (stage >= 4) {
            fxBank = fxSprites;
            fxFrame = 1;
        } else {
            fxBank = fxSprites;
            fxFrame = 0;
        }
        fxBank.setVariant(fxFrame);
        Sprite stageBank;
        int stageFrame;
        // Levels 5, 7, 9, 11 and 13 use stage variant 1 and all other levels variant 0; both
        // branches point stageSprites at GameWorld.levelSprites and reset spriteBase.
        switch (GameWorld.levelIndex) {
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
                stageSprites = GameWorld.levelSprites;
                spriteBase = 0;
                stageBank = stageSprites;
                stageFrame = 1;
                break;
            default:
                stageSprites = GameWorld.levelSprites;
                spriteBase = 0;
                stageBank = stageSprites;
                stageFrame = 0;
                break;
        }
        stageBank.setVariant(stageFrame);
        // Metrics are read after the variants are set; readSpriteMetrics also reads miscSprites,
        // so that bank must already be assigned when this runs.
        readSpriteMetrics();
    }

    /**
     * Reads sprite dimensions from the object and misc sprite banks.
     */
    private static void readSpriteMetrics() {
        // Frame 4 of the object bank sizes the pushable block and frame 1 the falling rock, while
        // misc frame 4 gives the projectile box used in collisions.
        blockHeight = objectSprites.frameHeight(4);
        blockWidth = objectSprites.frameWidth(4);
        tileSize = 32;
        rockWidth = objectSprites.frameWidth(1);
        rockHeight = objectSprites.frameHeight(1);
        projectileWidth = miscSprites.frameWidth(4);
        projectileHeight = miscSprites.frameHeight(4);
    }

    /**
     * Moves the active object window to the objects currently near the player.
     */
    public static void updateVisibleRange() {
        // An empty table leaves lastIndex at -1 so the update and draw loops run zero times.
        if (objectData.length == 0) {
            lastIndex = -1;
            return;
        }
        // Insertion-sort passes restore column order. Entries in the window first slide left while
        // their column is smaller than their left neighbour's, then slide right toward the table
        // end while larger than the right neighbour's. Removed entries read as column 255, so they
        // drift right and out of the window.
        for (int index = firstIndex; index <= lastIndex; index++) {
            for (int i = index; i > 0 && toUnsigned(objectData[(i * 4) + 0]) < toUnsigned(objectData[((i - 1) * 4) + 0]); i--) {
                swapObjects(i, i - 1);
            }
        }
        for (int index = lastIndex; index >= firstIndex; index--) {
            for (int i = index; i < objectCount - 1 && toUnsigned(objectData[(i * 4) + 0]) > toUnsigned(objectData[((i + 1) * 4) + 0]); i++) {
                swapObjects(i, i + 1);
            }
        }
        // Moves firstIndex until the entry before it is left of tileX - 8 and the entry at it is
        // at or right of tileX - 8. It steps left while the previous entry is still inside and
        // right while the current one is outside, and it stops when neither holds or the table end
        // is reached.
        while (true) {
            boolean previousOutside = firstIndex <= 0 || toUnsigned(objectData[((firstIndex - 1) * 4) + 0]) < NinjaPlayer.tileX - 8;
            boolean currentInside = firstIndex >= objectCount || toUnsigned(objectData[(firstIndex * 4) + 0]) >= NinjaPlayer.tileX - 8;
            if (currentInside && !previousOutside) {
                firstIndex--;
            } else if (currentInside || !previousOutside || firstIndex >= objectCount) {
                break;
            } else {
                firstIndex++;
            }
        }
        // Moves lastIndex, by the same step-in and step-out rule, to the last entry whose column
        // is at most tileX + 8, never going below index 0.
        while (true) {
            boolean nextOutside = lastIndex + 1 >= objectCount || toUnsigned(objectData[((lastIndex + 1) * 4) + 0]) > NinjaPlayer.tileX + 8;
            boolean currentInside = toUnsigned(objectData[(lastIndex * 4) + 0]) <= NinjaPlayer.tileX + 8;
            if (currentInside && !nextOutside) {
                lastIndex++;
            } else if (currentInside || !nextOutside || lastIndex <= 0) {
                return;
            } else {
                lastIndex--;
            }
        }
    }

    /**
     * Column bytes are stored signed; masking with 255 makes a removed entry's -1 compare as 255,
     * the largest possible column.
     */
    private static int toUnsigned(byte value) {
        return value & 255;
    }

    /**
     * Exchanges all four bytes of two entries; the records in objectParams stay where they are,
     * since each entry carries its own offset to them.
     */
    public static void swapObjects(int from, int to) {
        byte column = objectData[(from * 4) + 0];
        byte second = objectData[(from * 4) + 1];
        byte type = objectData[(from * 4) + 2];
        byte params = objectData[(from * 4) + 3];
        objectData[(from * 4) + 0] = objectData[(to * 4) + 0];
        objectData[(from * 4) + 1] = objectData[(to * 4) + 1];
        objectData[(from * 4) + 2] = objectData[(to * 4) + 2];
        objectData[(from * 4) + 3] = objectData[(to * 4) + 3];
        objectData[(to * 4) + 0] = column;
        objectData[(to * 4) + 1] = second;
        objectData[(to * 4) + 2] = type;
        objectData[(to * 4) + 3] = params;
    }

    /**
     * The window is refreshed before the per-object updates so each runs on current indices. While
     * NinjaPlayer.mode is 6, only the window refresh happens and no object, remnant, projectile or
     * effect moves.
     */
    public static void updateObjects() {
        updateVisibleRange();
        if (NinjaPlayer.mode == 6) {
            return;
        }
        for (int i = firstIndex; i <= lastIndex; i++) {
            updateObject(i);
        }
        // Remnants and the projectile are updated regardless of the window, even when their source
        // objects lie outside it.
        for (int i2 = 0; i2 < slotX.length; i2++) {
            if (slotX[i2] >= 0) {
                moveSlot(i2);
            }
        }
        if (projectileX >= 0) {
            updateProjectile();
        } else {
            projectileTime = 0;
        }
        updateEffects();
    }

    /**
     * Draws the window's non-pickup objects, then the remnant slots, then the projectile, so
     * remnants and the projectile appear over objects.
     */
    public static void drawObjects(Graphics graphics) {
        for (int i = firstIndex; i <= lastIndex; i++) {
            boolean overlay = false;
            // Types 3, 4 and 5 are skipped here and drawn separately by drawVisibleObjects.
            switch (objectData[(i * 4) + 2] & 255) {
                case 3:
                case 4:
                case 5:
                    overlay = true;
                    break;
                default:
                    break;
            }
            if (!overlay) {
                drawObject(graphics, i);
            }
        }
        for (int i2 = 0; i2 < slotX.length; i2++) {
            if (slotX[i2] >= 0) {
                drawSlot(graphics, i2);
            }
        }
        if (projectileX >= 0) {
            drawProjectile(graphics);
        }
    }

    /**
     * Draws only the type 3, 4 and 5 pickups whose column lies between cameraX - 32 and the view's
     * right edge plus 1 pixel; for example with cameraX 320 and viewWidth 176, columns 9 to 15
     * pass.
     */
    public static void drawVisibleObjects(Graphics graphics) {
        for (int i = firstIndex; i <= lastIndex; i++) {
            boolean overlay = false;
            switch (objectData[(i * 4) + 2] & 255) {
                case 3:
                case 4:
                case 5:
                    overlay = true;
                    break;
                default:
                    break;
            }
            int column;
            if (overlay && (column = objectData[(i * 4) + 0] & 255) * 32 <= GameWorld.cameraX + GameWorld.viewWidth + 1 && column * 32 >= GameWorld.cameraX - 32) {
                drawObject(graphics, i);
            }
        }
    }

    /**
     * Remnants blink: nothing is drawn while frameTime % 150 is 50 or less, about a third of the
     * time. The bank and animation follow the original object type, and a type with no case here
     * draws nothing.
     */
    private static void drawSlot(Graphics graphics, int slot) {
        if (GameWorld.frameTime % 150L <= 50L) {
            return;
        }
        Sprite bank;
        int animIndex;
        switch (slotType[slot]) {
            case 1:
            case 2:
                bank = enemySprites;
                animIndex = 4;
                break;
            case 13:
                bank = enemySprites;
                animIndex = 10;
                break;
            case 14:
            case 29:
                bank = enemySprites;
                animIndex = 15;
                break;
            case 15:
                bank = actorSprites;
                animIndex = 0;
                break;
            case 16:
                bank = actorSprites;
                animIndex = 2;
                break;
            case 17:
                bank = enemySprites;
                animIndex = 3;
                break;
            case 19:
                bank = enemySprites;
                animIndex = 0;
                break;
            case 28:
                bank = enemySprites;
                animIndex = 7;
                break;
            default:
                return;
        }
        // Only X is made camera-relative; Y just gets the screen offset, as with all the object
        // drawing here.
        bank.drawAnimation(graphics, animIndex, GameWorld.frameTime, (slotX[slot] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (slotY[slot] >> 8) + GameWorld.screenOffsetY, (byte) 0);
    }

    /**
     * Gravity accumulates in the velocity each update; once the slot's pixel Y passes the level
     * height the slot is freed.
     */
    private static void moveSlot(int slot) {
        slotVelocity[slot] = slotVelocity[slot] + NinjaPlayer.gravityAccel;
        slotY[slot] = slotY[slot] + slotVelocity[slot];
        if (slotY[slot] >> 8 > GameWorld.levelHeight) {
            slotX[slot] = -1;
        }
    }

    /**
     * The source object is removed first by writing -1 into its column byte, so it leaves the
     * table even when all ten slots are busy and no remnant appears. A remnant starts moving
     * upward at half the player's jump speed.
     */
    private static void addSlot(int x, int y, int type, int objectIndex) {
        objectData[(objectIndex * 4) + 0] = -1;
        for (int i = 0; i < slotX.length; i++) {
            if (slotX[i] < 0) {
                slotX[i] = x;
                slotY[i] = y;
                slotVelocity[i] = -(NinjaPlayer.jumpSpeed >> 1);
                slotType[i] = type;
                return;
            }
        }
    }

    /**
     * Returns a new array with X and Y in 8-bit fixed point: the 16-bit big-endian sub-offsets in
     * params bytes 0..3 plus the tile origin, tile * 32 pixels shifted left by 8.
     */
    private static int[] readObjectPosition(int paramsIndex, int xTile, int yTile) {
        int[] position = new int[2];
        position[0] = ((objectParams[paramsIndex + 0] & 255) << 8) | (objectParams[paramsIndex + 1] & 255);
        position[0] = position[0] + ((32 * xTile) << 8);
        position[1] = ((objectParams[paramsIndex + 2] & 255) << 8) | (objectParams[paramsIndex + 3] & 255);
        position[1] = position[1] + ((32 * yTile) << 8);
        return position;
    }

    /**
     * Inverse of readObjectPosition. It stores the pixel column and row back in the entry, keeps
     * the params high bits in byte 1 and writes the remainders to params bytes 0..3. The passed
     * array is changed to hold those remainders; for example X 25600 (pixel 100) becomes column 3
     * with remainder 1024, stored as bytes 4 and 0.
     */
    private static void writeObjectPosition(int objectIndex, int paramsIndex, int[] position, int paramsHigh) {
        objectData[objectIndex * 4 + 0] = (byte) ((position[0] >> 8) / 32);
        // The row takes the top 3 bits of byte 1, so only rows 0..7 fit, and paramsHigh must be
        // the 5 low bits read from the same entry.
        objectData[objectIndex * 4 + 1] = (byte) ((position[1] / 32 >>> 8 << 5) | paramsHigh);
        position[0] = position[0] - ((objectData[objectIndex * 4 + 0] & 255) * 32 << 8);
        position[1] = position[1] - ((position[1] / 32 >>> 8) * 32 << 8);
        objectParams[paramsIndex + 0] = (byte) ((position[0] & 65280) >> 8);
        objectParams[paramsIndex + 1] = (byte) (position[0] & 255);
        objectParams[paramsIndex + 2] = (byte) ((position[1] & 65280) >> 8);
        objectParams[paramsIndex + 3] = (byte) (position[1] & 255);
    }

    /**
     * Runs one update of an object's behaviour by type, reading and writing its params record and
     * NinjaPlayer state directly. Each branch returns as soon as collideAndResolve reports true,
     * so the -1 column written by addSlot is not overwritten by the position write that would
     * follow.
     */
    private static void updateObject(int objectIndex) {
        int xTile = objectData[objectIndex * 4 + 0] & 255;
        int second = objectData[objectIndex * 4 + 1] & 255;
        int paramsHigh = second << 27 >>> 27;
        int yTile = second >>> 5;
        int objectType = objectData[objectIndex * 4 + 2] & 255;
        int paramsIndex = (objectData[objectIndex * 4 + 3] & 255) | (paramsHigh << 8);
        // Removed entries still inside the window are skipped.
        if (xTile == 255) {
            return;
        }
        switch (objectType) {
            case 0: {
                int targetX;
                int targetY;
                // Type 0 shuttles between the tile targets in params 4,5 and 6,7; byte 8 picks the
                // one it heads for and byte 10 gives the speed in hundreds.
                if (objectParams[paramsIndex + 8] == 0) {
                    targetX = (objectParams[paramsIndex + 6] & 255) * 32 << 8;
                    targetY = (objectParams[paramsIndex + 7] & 255) * 32 << 8;
                } else {
                    targetX = (objectParams[paramsIndex + 4] & 255) * 32 << 8;
                    targetY = (objectParams[paramsIndex + 5] & 255) * 32 << 8;
                }
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                // stepToward gets coordinates shifted 8 more bits for precision. The step is
                // shifted back, then scaled by physicsScale / 1024, so a physicsScale of 1024
                // applies the full step.
                int[] step = stepToward(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, (objectParams[paramsIndex + 10] & 255) * 100 << 8);
                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;
                position[0] = position[0] + ((step[0] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((step[1] * NinjaPlayer.physicsScale) >> 10);
                // Arriving within byte10 * 100 fixed units on both axes flips byte 8 between 0 and
                // 1, sending the platform back toward the other target.
                if (Math.abs(targetX - position[0]) <= (objectParams[paramsIndex + 10] & 255) * 100 && Math.abs(targetY - position[1]) <= (objectParams[paramsIndex + 10] & 255) * 100) {
                    objectParams[paramsIndex + 8] = (byte) ((objectParams[paramsIndex + 8] + 1) % 2);
                }
                // carry the player standing on this platform
                if (NinjaPlayer.state == 2 && paramsIndex == NinjaPlayer.platformIndex) {
                    // The tileSize terms cancel, so the player's Y becomes the platform's Y while
                    // X keeps the offset recorded on landing. This must run before
                    // writeObjectPosition, which overwrites position with remainders.
                    NinjaPlayer.fixedY = (position[1] - (tileSize << 8)) + (tileSize << 8);
                    NinjaPlayer.fixedX = position[0] + NinjaPlayer.platformOffsetX;
                    NinjaPlayer.pixelX = NinjaPlayer.fixedX >> 8;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 1: {
                // Type 1 stays at its tile; its box is anchored at the tile's bottom edge, because
                // rectsOverlap treats Y as a rectangle's bottom.
                scratchPosition[0] = xTile * 32 << 8;
                scratchPosition[1] = ((yTile + 1) * 32) << 8;
                if (collideAndResolve(scratchPosition, objectType, objectIndex, 45, 47)) {
                    return;
                }
                return;
            }
            case 2: {
                int targetSlot;
                // Type 2 walks between the columns in params 2 and 3. Byte 4 selects the target,
                // byte 8 gives the speed in hundreds, and the sign comes from the direction to the
                // target.
                if (objectParams[paramsIndex + 4] == 0) {
                    targetSlot = 2;
                } else {
                    targetSlot = 3;
                }
                int targetX = ((objectParams[paramsIndex + targetSlot] & 255) * 32) << 8;
                int offsetX = ((objectParams[paramsIndex + 0] & 255) << 8) | (objectParams[paramsIndex + 1] & 255);
                int currentX = offsetX + ((32 * xTile) << 8);
                int speed;
                if (targetX - currentX >= 0) {
                    speed = (objectParams[paramsIndex + 8] & 255) * 100;
                } else {
                    speed = -((objectParams[paramsIndex + 8] & 255) * 100);
                }
                int newX = currentX + ((speed * NinjaPlayer.physicsScale) >> 10);
                // Reaching or passing the target column flips byte 4, and the step taken this
                // update is kept.
                if ((speed > 0 && targetX - newX <= 0) || (speed < 0 && targetX - newX >= 0)) {
                    objectParams[paramsIndex + 4] = (byte) ((objectParams[paramsIndex + 4] + 1) % 2);
                }
                scratchPosition[0] = newX;
                scratchPosition[1] = ((yTile + 1) * 32) << 8;
                if (collideAndResolve(scratchPosition, objectType, objectIndex, 45, 47)) {
                    return;
                }
                // Only X changes, so the column byte and the X sub-offset are rewritten directly
                // rather than through writeObjectPosition.
                objectData[(objectIndex * 4) + 0] = (byte) ((newX >> 8) / 32);
                int remainder = newX - ((objectData[(objectIndex * 4) + 0] & 255) * 32 << 8);
                objectParams[paramsIndex + 0] = (byte) ((remainder & 65280) >> 8);
                objectParams[paramsIndex + 1] = (byte) (remainder & 255);
                return;
            }
            case 3: {
                // Type 3: touching the 32x32 box whose bottom is the tile's bottom edge removes it
                // (column -1), adds a life up to 99, marks the map dirty and invalidates nearby
                // tiles. Types 4, 5, 8, 25, 26 and 27 use the same box test and removal, with the
                // player's body box starting at pixelX - halfWidth.
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, xTile * 32, ((yTile + 1) * 32), 32, 32)) {
                    objectData[(objectIndex * 4) + 0] = -1;
                    NinjaPlayer.lives = NinjaPlayer.lives + 1;
                    GameWorld.mapDirty = true;
                    // 4096 is 16 pixels in 8-bit fixed point, so the effect starts at the middle
                    // of the 32-pixel tile.
                    spawnEffect(1, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                    GameWorld.invalidateTiles(xTile, yTile - 1, yTile + 1);
                    if (NinjaPlayer.lives > 99) {
                        NinjaPlayer.lives = 99;
                        return;
                    }
                }
                return;
            }
            case 4: {
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, xTile * 32, ((yTile + 1) * 32), 32, 32)) {
                    objectData[(objectIndex * 4) + 0] = -1;
                    // Each pickup adds 5 throws, capped at 15; for example 12 becomes 15.
                    NinjaPlayer.throwsLeft = NinjaPlayer.throwsLeft + 5;
                    if (NinjaPlayer.throwsLeft > 15) {
                        NinjaPlayer.throwsLeft = 15;
                    }
                    GameWorld.mapDirty = true;
                    spawnEffect(1, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                    GameWorld.invalidateTiles(xTile, yTile - 1, yTile + 1);
                    return;
                }
                return;
            }
            case 5: {
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, xTile * 32, ((yTile + 1) * 32), 32, 32)) {
                    objectData[(objectIndex * 4) + 0] = -1;
                    // Type 5 scores 5 points through spawnScorePopup, which also shows the
                    // matching popup.
                    spawnScorePopup(5, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                    spawnEffect(1, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                    GameWorld.invalidateTiles(xTile, yTile - 1, yTile + 1);
                    return;
                }
                return;
            }
            case 6: {
                // Type 6 tests only the lower 16 pixels of its tile. Byte 0 holds its state: 0
                // untouched, 1 collected and counting, 2 finished. The first touch records the
                // item with NinjaPlayer.addSlotItem and scores 200.
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, xTile * 32, (((yTile + 1) * 32) - 16), 32, 16)) {
                    if (objectParams[paramsIndex + 0] == 0) {
                        objectParams[paramsIndex + 0] = 1;
                        NinjaPlayer.addSlotItem(GameWorld.levelIndex, xTile);
                        spawnScorePopup(200, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                        spawnEffect(1, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                        GameWorld.invalidateTiles(xTile, yTile - 1, yTile + 1);
                        return;
                    }
                    return;
                } else if (objectParams[paramsIndex + 0] == 1) {
                    int openTimer = objectParams[paramsIndex + 1] & 255;
                    if (openTimer < 50) {
                        objectParams[paramsIndex + 1] = (byte) (openTimer + 1);
                        return;
                    }
                    objectData[(objectIndex * 4) + 0] = -1;
                    objectParams[paramsIndex + 0] = 2;
                    return;
                } else {
                    return;
                }
            }
            case 7: {
                // Type 7 is a pushable block: baseY is its bottom edge and blockX its fixed X. The
                // player is near it when within half the block width plus halfWidth of its middle
                // horizontally, and within blockHeight of its bottom vertically.
                int baseY = (yTile * 32) + 32;
                int offsetX = ((objectParams[paramsIndex + 0] & 255) << 8) | (objectParams[paramsIndex + 1] & 255);
                int blockX = offsetX + ((32 * xTile) << 8);
                int blockPixelX = blockX >> 8;
                if (Math.abs(NinjaPlayer.pixelX - (blockPixelX + (blockWidth >> 1))) <= (blockWidth >> 1) + NinjaPlayer.halfWidth && Math.abs(NinjaPlayer.pixelY - baseY) <= blockHeight) {
                    // A vertical gap of at least half the block height counts as being on top. A
                    // player in mode 1 within half the block width plus halfWidth of its right
                    // edge is set onto it with zero vertical speed, and blockIndex records the
                    // block in either case.
                    if (Math.abs(NinjaPlayer.pixelY - baseY) >= (blockHeight >> 1)) {
                        if (Math.abs(NinjaPlayer.pixelX - (blockPixelX + blockWidth)) <= (blockWidth >> 1) + NinjaPlayer.halfWidth && NinjaPlayer.mode == 1) {
                            // Addition binds tighter than <<, so this is (baseY - blockHeight + 1)
                            // << 8, one pixel below the block's top in 8-bit fixed point.
                            NinjaPlayer.fixedY = baseY - blockHeight + 1 << 8;
                            NinjaPlayer.state = 3;
                            NinjaPlayer.mode = 2;
                            NinjaPlayer.velocityY = 0;
                        }
                        NinjaPlayer.blockIndex = paramsIndex;
                    } else {
                        int pushedX = blockX;
                        // Side contact from the left, judged against the block's middle plus
                        // halfWidth. The player pushes only while facing right; facing away sets
                        // state 1 and mode 4 and leaves the block's X alone.
                        if (NinjaPlayer.pixelX - (blockPixelX + (blockWidth >> 1) + NinjaPlayer.halfWidth) <= 0) {
                            if (NinjaPlayer.facingLeft) {
                                NinjaPlayer.state = 1;
                                NinjaPlayer.mode = 4;
                            } else {
                                // While right is held, a push effect of type 2 appears during the
                                // first 50 of every 1000 frameTime units.
                                if (GameWorld.keyRight && GameWorld.frameTime % 1000L < 50L) {
                                    spawnEffect(2, NinjaPlayer.pixelX << 8, NinjaPlayer.pixelY << 8);
                                }
                                // On the first pushing update the mode becomes 7 and fixedX is
                                // taken from prevPixelX once; after that the block's left edge is
                                // kept at fixedX + halfWidth.
                                if (NinjaPlayer.mode != 7) {
                                    NinjaPlayer.mode = 7;
                                    NinjaPlayer.fixedX = NinjaPlayer.prevPixelX;
                                }
                                pushedX = NinjaPlayer.fixedX + (NinjaPlayer.halfWidth << 8);
                                if (NinjaPlayer.state != 4) {
                                    NinjaPlayer.pushTimer = 0;
                                    NinjaPlayer.velocityX = 0;
                                }
                            }
                        } else if (!NinjaPlayer.facingLeft) {
                            NinjaPlayer.state = 1;
                            NinjaPlayer.mode = 4;
                        } else {
                            // Pushing from the right mirrors the left case: the block is placed so
                            // its right edge, blockWidth - 1 pixels past its left edge, meets the
                            // player's left edge.
                            if (NinjaPlayer.mode != 7) {
                                NinjaPlayer.mode = 7;
                                NinjaPlayer.fixedX = NinjaPlayer.pixelX << 8;
                            }
                            pushedX = NinjaPlayer.fixedX - ((blockWidth - 1) << 8) - (NinjaPlayer.halfWidth << 8);
                            if (GameWorld.keyLeft && GameWorld.frameTime % 1000L < 50L) {
                                spawnEffect(2, NinjaPlayer.pixelX << 8, NinjaPlayer.pixelY << 8);
                            }
                            if (NinjaPlayer.state != 4) {
                                NinjaPlayer.pushTimer = 0;
                                NinjaPlayer.velocityX = 0;
                            }
                        }
                        // isOutOfRange keeps the block inside its column range. When a push would
                        // leave it, the block stays put and the player is placed flush against the
                        // side being pushed instead.
                        if (!isOutOfRange(paramsIndex, pushedX)) {
                            blockX = pushedX;
                        } else {
                            NinjaPlayer.fixedX = NinjaPlayer.facingLeft ? blockX + (blockWidth << 8) + (NinjaPlayer.halfWidth << 8) : blockX - (NinjaPlayer.halfWidth << 8);
                        }
                        NinjaPlayer.blockIndex = -1;
                        NinjaPlayer.state = 4;
                    }
                } else {
                    NinjaPlayer.blockIndex = -1;
                    if (NinjaPlayer.state == 4) {
                        NinjaPlayer.state = 4;
                    }
                    NinjaPlayer.pushTimer = 0;
                }
                // Written back every update, even without contact, re-normalising X into a column
                // and a sub-offset.
                objectData[(objectIndex * 4) + 0] = (byte) ((blockX >> 8) / 32);
                int remainder = blockX - ((objectData[(objectIndex * 4) + 0] & 255) * 32 << 8);
                objectParams[paramsIndex + 0] = (byte) ((remainder & 65280) >> 8);
                objectParams[paramsIndex + 1] = (byte) (remainder & 255);
                return;
            }
            case 8: {
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, xTile * 32, ((yTile + 1) * 32), 32, 32)) {
                    objectData[(objectIndex * 4) + 0] = -1;
                    if (!NinjaPlayer.onFire) {
                        NinjaPlayer.shielded = true;
                        NinjaPlayer.hurtTimer = 1500;
                    }
                    spawnEffect(1, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                    GameWorld.invalidateTiles(xTile, yTile, yTile + 1);
                    return;
                }
                return;
            }
            case 9: {
                // Type 9 is a rope. A grab is tried only while no rope is held, each rope in the
                // window has its swing advanced each update, and only the held rope moves the
                // player.
                if (activeIndex == -1) {
                    tryGrab(paramsIndex);
                }
                updateSwing(paramsIndex);
                if (activeIndex == paramsIndex) {
                    updateGrab(paramsIndex);
                    return;
                }
                return;
            }
            case 10: {
                // Type 10 works like type 0 but accelerates: byte 11 is added to byte 10 each
                // update (capped at 254) and the speed is byte10 * 5120 + 10000. Arriving flips
                // the target and zeroes byte 10, so each leg restarts slowly. For example byte 10
                // at 0 gives speed 10000 and an arrival distance of 39; at 254 it gives 1310480
                // and 5119.
                int ramp = objectParams[paramsIndex + 10] & 255;
                int targetX;
                int targetY;
                if (objectParams[paramsIndex + 8] == 0) {
                    targetX = (objectParams[paramsIndex + 6] & 255) * 32 << 8;
                    targetY = (objectParams[paramsIndex + 7] & 255) * 32 << 8;
                } else {
                    targetX = (objectParams[paramsIndex + 4] & 255) * 32 << 8;
                    targetY = (objectParams[paramsIndex + 5] & 255) * 32 << 8;
                }
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int speedLevel = ramp + (objectParams[paramsIndex + 11] & 255);
                if (speedLevel > 254) {
                    speedLevel = 254;
                }
                objectParams[paramsIndex + 10] = (byte) speedLevel;
                int[] step = stepToward(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, speedLevel * 5120 + 10000);
                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;
                position[0] = position[0] + ((step[0] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((step[1] * NinjaPlayer.physicsScale) >> 10);
                // The shift binds after the additions, so the arrival threshold is (speedLevel *
                // 5120 + 10000) >> 8.
                if (Math.abs(targetX - position[0]) <= speedLevel * 5120 + 10000 >> 8 && Math.abs(targetY - position[1]) <= speedLevel * 5120 + 10000 >> 8) {
                    objectParams[paramsIndex + 8] = (byte) ((objectParams[paramsIndex + 8] + 1) % 2);
                    objectParams[paramsIndex + 10] = 0;
                }
                if (NinjaPlayer.state == 2 && paramsIndex == NinjaPlayer.platformIndex) {
                    NinjaPlayer.fixedY = (position[1] - (tileSize << 8)) + (tileSize << 8);
                    NinjaPlayer.fixedX = position[0] + NinjaPlayer.platformOffsetX;
                    NinjaPlayer.pixelX = NinjaPlayer.fixedX >> 8;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 11: {
                int[] position = new int[2];
                // Type 11 circles the centre tile in params 4,5. Byte 7 is the angle in 2-degree
                // units, advanced by byte 8 scaled by physicsScale and wrapped from 180 back to 0,
                // so sin and cos receive 0..358 degrees.
                int angle = (objectParams[paramsIndex + 7] & 255) + ((objectParams[paramsIndex + 8] & 255) * NinjaPlayer.physicsScale >> 10);
                if (angle >= 180) {
                    angle = 0;
                }
                objectParams[paramsIndex + 7] = (byte) angle;
                // sin and cos peak at 65536, so shifting by 8 and multiplying by 30 gives a radius
                // of 256 * 30 = 7680 fixed units, which is 30 pixels.
                position[0] = ((objectParams[paramsIndex + 4] & 255) * 32 << 8) + (sin(angle * 2) >> 8) * 30;
                position[1] = ((objectParams[paramsIndex + 5] & 255) * 32 << 8) + (cos(angle * 2) >> 8) * 30;
                if (NinjaPlayer.state == 2 && paramsIndex == NinjaPlayer.platformIndex) {
                    readObjectPosition(paramsIndex, xTile, yTile);
                    NinjaPlayer.fixedY = (position[1] - (tileSize << 8)) + (tileSize << 8);
                    NinjaPlayer.fixedX = position[0] + NinjaPlayer.platformOffsetX;
                    NinjaPlayer.pixelX = NinjaPlayer.fixedX >> 8;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 12: {
                // Type 12 pushes the player, with params bytes 0 and 1 read as signed values. The
                // X push is added only while horizontal speed is under 1000, and the Y push only
                // in state 0 while vertical speed exceeds 300.
                byte pushX = objectParams[paramsIndex + 0];
                byte pushY = objectParams[paramsIndex + 1];
                if (Math.abs(NinjaPlayer.velocityX) < 1000) {
                    NinjaPlayer.velocityX = NinjaPlayer.velocityX + pushX;
                }
                if (NinjaPlayer.state == 0 && Math.abs(NinjaPlayer.velocityY) > 300) {
                    NinjaPlayer.velocityY = NinjaPlayer.velocityY - pushY;
                }
                if (GameWorld.frameTime % 800L < 50L) {
                    // During the first 50 of every 800 frameTime units, an effect starts half a
                    // view width plus 5 pixels behind the player on the side the push comes from.
                    // Type 8 drifts right and type 20 drifts left in updateEffects.
                    spawnEffect(pushX > 0 ? 8 : 20, (pushX > 0 ? NinjaPlayer.pixelX - ((GameWorld.viewWidth + 10) >> 1) : NinjaPlayer.pixelX + ((GameWorld.viewWidth + 10) >> 1)) << 8, (yTile * 32) << 8);
                    return;
                }
                return;
            }
            case 13: {
                // Type 13 leaps from a rest line at pixel Y 255 (65280 in fixed point) and falls
                // back. Its velocity is stored in byte 4 divided by 32. The ±4000 limits keep the
                // stored value within ±125, inside a signed byte; for example a stored 20 reads
                // back as 640.
                int velocity = objectParams[paramsIndex + 4] << 5;
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                // While resting, byte 5 counts updates up to byte 7. Then the launch speed, byte 6
                // times 16, is applied at once so the next update finds the enemy off the rest
                // line. collideAndResolve ignores an object on that line, so while resting it can
                // neither hurt nor be hit.
                if (position[1] == 65280) {
                    int waitTimer = objectParams[paramsIndex + 5] & 255;
                    if (waitTimer >= (objectParams[paramsIndex + 7] & 255)) {
                        velocity = -((objectParams[paramsIndex + 6] & 255) << 4);
                        if (velocity < -4000) {
                            velocity = -4000;
                        }
                        waitTimer = 0;
                        position[1] = position[1] + ((velocity * NinjaPlayer.physicsScale) >> 10);
                        spawnEffect(0, position[0] + 7552, 61440);
                    } else {
                        waitTimer++;
                    }
                    objectParams[paramsIndex + 5] = (byte) waitTimer;
                } else {
                    // In the air, gravity minus 150 is added each update; landing clamps Y to the
                    // rest line and spawns effect 0.
                    velocity += NinjaPlayer.gravityAccel - 150;
                    position[1] = position[1] + ((velocity * NinjaPlayer.physicsScale) >> 10);
                    if (position[1] >= 65280) {
                        position[1] = 65280;
                        spawnEffect(0, position[0] + 7552, 61440);
                    }
                }
                if (velocity > 4000) {
                    velocity = 4000;
                }
                objectParams[paramsIndex + 4] = (byte) (velocity >> 5);
                int[] hitPosition = new int[2];
                // The hit box sits 14 pixels right of and 7 pixels below the stored position. It
                // is built in a separate array so position keeps its values for the write below.
                hitPosition[0] = (position[0] >> 8) + 14;
                hitPosition[1] = (position[1] >> 8) + 7;
                hitPosition[0] = hitPosition[0] << 8;
                hitPosition[1] = hitPosition[1] << 8;
                if (collideAndResolve(hitPosition, objectType, objectIndex, 44, 50)) {
                    return;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 14: {
                // Type 14 flies toward its target tile while bobbing by cos of frameTime; at a
                // physicsScale of 1024 the bob adds at most 65536 >> 7 = 512 fixed units, 2
                // pixels, per update.
                int speed = (objectParams[paramsIndex + 9] & 255) * 100 << 8;
                int targetX;
                int targetY;
                if (objectParams[paramsIndex + 8] == 0) {
                    targetX = (objectParams[paramsIndex + 6] & 255) * 32 << 8;
                    targetY = (objectParams[paramsIndex + 7] & 255) * 32 << 8;
                } else {
                    targetX = (objectParams[paramsIndex + 4] & 255) * 32 << 8;
                    targetY = (objectParams[paramsIndex + 5] & 255) * 32 << 8;
                }
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int[] step = stepToward(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, speed);
                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;
                position[0] = position[0] + ((step[0] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((step[1] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((cos((int) (GameWorld.frameTime % 360L)) >> 7) * NinjaPlayer.physicsScale >> 10);
                if (position[1] < 0) {
                    position[1] = 0;
                }
                if (position[0] < 0) {
                    position[0] = 0;
                }
                // Y is held at or above 0 and at or below pixel 255, and X at or above 0. Hitting
                // the bottom limit re-aims it at the player's column and the row bodyHeight / 32
                // above the player's tileY.
                if (position[1] > 65280) {
                    position[1] = 65280;
                    objectParams[paramsIndex + 6] = (byte) NinjaPlayer.tileX;
                    objectParams[paramsIndex + 7] = (byte) (NinjaPlayer.tileY - NinjaPlayer.bodyHeight / 32);
                }
                // It also re-aims at the player when more than 120 pixels away on either axis, or
                // when both step components fall under half a full step, as happens once
                // stepToward shortens the final step toward the target.
                if (Math.abs((position[0] >> 8) - NinjaPlayer.pixelX) > 120 || Math.abs((position[1] >> 8) - NinjaPlayer.pixelY) > 120 || Math.abs(step[0]) < speed >> 9 && Math.abs(step[1]) < speed >> 9) {
                    objectParams[paramsIndex + 8] = 0;
                    objectParams[paramsIndex + 6] = (byte) NinjaPlayer.tileX;
                    objectParams[paramsIndex + 7] = (byte) (NinjaPlayer.tileY - NinjaPlayer.bodyHeight / 32);
                }
                if (collideAndResolve(position, objectType, objectIndex, 55, 59)) {
                    return;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 15: {
                // Type 15 patrols between the targets in params 4,5 and 6,7 the same way type 0
                // does, with a 145 x 52 collision box.
                int speed = (objectParams[paramsIndex + 9] & 255) * 100 << 8;
                int[] target = new int[2];
                if (objectParams[paramsIndex + 8] == 0) {
                    target[0] = (objectParams[paramsIndex + 6] & 255) * 32 << 8;
                    target[1] = (objectParams[paramsIndex + 7] & 255) * 32 << 8;
                } else {
                    target[0] = (objectParams[paramsIndex + 4] & 255) * 32 << 8;
                    target[1] = (objectParams[paramsIndex + 5] & 255) * 32 << 8;
                }
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int[] step = stepToward(position[0] << 8, position[1] << 8, target[0] << 8, target[1] << 8, speed);
                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;
                position[0] = position[0] + ((step[0] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((step[1] * NinjaPlayer.physicsScale) >> 10);
                if (Math.abs(position[0] - target[0]) <= speed >> 8 && Math.abs(position[1] - target[1]) <= speed >> 8) {
                    objectParams[paramsIndex + 8] = (byte) ((objectParams[paramsIndex + 8] + 1) % 2);
                }
                if (collideAndResolve(position, objectType, objectIndex, 145, 52)) {
                    return;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 16: {
                // Type 16 hops like type 13 but rests on the row given by byte 9 instead of pixel
                // 255 and spawns no effects; collideAndResolve skips it only when its Y happens to
                // be 65280.
                int velocity = objectParams[paramsIndex + 4] << 5;
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int groundY = (objectParams[paramsIndex + 9] & 255) * 32 << 8;
                if (position[1] == groundY) {
                    int waitTimer = objectParams[paramsIndex + 5] & 255;
                    if (waitTimer >= (objectParams[paramsIndex + 7] & 255)) {
                        velocity = -((objectParams[paramsIndex + 6] & 255) << 4);
                        if (velocity < -4000) {
                            velocity = -4000;
                        }
                        waitTimer = 0;
                        position[1] = position[1] + ((velocity * NinjaPlayer.physicsScale) >> 10);
                    } else {
                        waitTimer++;
                    }
                    objectParams[paramsIndex + 5] = (byte) waitTimer;
                } else {
                    velocity += NinjaPlayer.gravityAccel - 150;
                    position[1] = position[1] + ((velocity * NinjaPlayer.physicsScale) >> 10);
                    if (position[1] >= groundY) {
                        position[1] = groundY;
                    }
                }
                if (velocity > 4000) {
                    velocity = 4000;
                }
                objectParams[paramsIndex + 4] = (byte) (velocity >> 5);
                if (collideAndResolve(position, objectType, objectIndex, 50, 59)) {
                    return;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 17: {
                // Type 17 is a stationary shooter. Params 0..6 hold its shot state: reach (shot
                // distance from the shooter), reach height, maximum reach, pattern, delay timer,
                // delay and reach speed.
                int[] position = new int[2];
                position[0] = xTile * 32 << 8;
                position[1] = (yTile + 1) * 32 << 8;
                int reach = objectParams[paramsIndex + 0] & 255;
                int reachHeight = objectParams[paramsIndex + 1] & 255;
                int maxReach = (objectParams[paramsIndex + 2] & 255) * NinjaPlayer.physicsScale >> 10;
                int pattern = objectParams[paramsIndex + 3] & 255;
                int delayTimer = objectParams[paramsIndex + 4] & 255;
                int delay = objectParams[paramsIndex + 5] & 255;
                int reachSpeed = objectParams[paramsIndex + 6] & 255;
                // While a shot is out, reach grows by the scaled reach speed and drops to 0 on
                // reaching the maximum. Otherwise the delay timer counts up and, once past the
                // delay, a new shot starts at reach 1, or at 45 plus the projectile width for
                // patterns above 3.
                if (reach > 0) {
                    reach += reachSpeed * NinjaPlayer.physicsScale >> 10;
                    if (reach >= maxReach) {
                        reach = 0;
                    }
                } else if (delayTimer > delay) {
                    delayTimer = 0;
                    reach = 1;
                    if (pattern > 3) {
                        reach = 45 + projectileWidth;
                    }
                    // Patterns 0 and 3 shoot high (height 43), 1 and 4 low (29), and 2 and 5 pick
                    // either at random, since nextInt is positive about half the time.
                    switch (pattern) {
                        case 0:
                        case 3:
                            reachHeight = 43;
                            break;
                        case 1:
                        case 4:
                            reachHeight = 29;
                            break;
                        case 2:
                        case 5:
                            reachHeight = random.nextInt() > 0 ? 29 : 43;
                            break;
                        default:
                            break;
                    }
                    objectParams[paramsIndex + 1] = (byte) reachHeight;
                } else {
                    delayTimer++;
                }
                // When contact defeats the shooter or knocks out the player, the reach and timer
                // computed this update are not stored.
                if (collideAndResolve(position, objectType, objectIndex, 45, 47)) {
                    return;
                }
                objectParams[paramsIndex + 0] = (byte) reach;
                objectParams[paramsIndex + 4] = (byte) delayTimer;
                // The shot box starts 22 pixels right of the tile's left edge and is moved by
                // reach, leftward for patterns below 3 and rightward otherwise; it takes the size
                // of misc frame 13.
                int shotX = (pattern < 3 ? -reach : reach) + xTile * 32 + 22;
                int shotY = (position[1] >> 8) - reachHeight;
                if (reach != 0 && rectsOverlap(NinjaPlayer.pixelX, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, shotX, shotY, miscSprites.frameWidth(13), miscSprites.frameHeight(13))) {
                    // A shot knocks out a player who has no shield and no hurt time left. A shield
                    // is spent for 1500 of hurt time plus a jump 1.5 times as fast. With only hurt
                    // time running, nothing happens.
                    if (!NinjaPlayer.shielded && NinjaPlayer.hurtTimer <= 0) {
                        NinjaPlayer.knockOut(1);
                        return;
                    }
                    if (NinjaPlayer.shielded) {
                        NinjaPlayer.hurtTimer = 1500;
                        NinjaPlayer.shielded = false;
                        NinjaPlayer.startJump();
                        NinjaPlayer.velocityY += NinjaPlayer.velocityY >> 1;
                        return;
                    }
                }
                return;
            }
            case 19: {
                // Type 19 patrols between params 4,5 and 6,7 and charges while byte 10 is
                // non-zero; charging adds 128000 to the speed, so each step grows by 500 fixed
                // units, about 2 pixels.
                int speed = (objectParams[paramsIndex + 9] & 255) * 100 << 8;
                if (objectParams[paramsIndex + 10] != 0) {
                    speed += 128000;
                }
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                // While charging and roughly level with the player, it heads for whichever target
                // column lies on the player's side, comparing the player's right edge with its own
                // X plus 19.
                if (objectParams[paramsIndex + 10] != 0 && Math.abs(NinjaPlayer.pixelY - NinjaPlayer.halfBodyHeight - (((position[1] >> 8) - 31) + 32)) < NinjaPlayer.halfBodyHeight + 31) {
                    if (NinjaPlayer.pixelX + NinjaPlayer.halfWidth < (position[0] >> 8) + 19) {
                        if ((objectParams[paramsIndex + 6] & 255) <= (objectParams[paramsIndex + 4] & 255)) {
                            objectParams[paramsIndex + 8] = 0;
                        } else {
                            objectParams[paramsIndex + 8] = 1;
                        }
                    } else if ((objectParams[paramsIndex + 6] & 255) > (objectParams[paramsIndex + 4] & 255)) {
                        objectParams[paramsIndex + 8] = 0;
                    } else {
                        objectParams[paramsIndex + 8] = 1;
                    }
                }
                int targetX;
                int targetY;
                if (objectParams[paramsIndex + 8] == 0) {
                    targetX = (objectParams[paramsIndex + 6] & 255) * 32 << 8;
                    targetY = (objectParams[paramsIndex + 7] & 255) * 32 << 8;
                    // When the chosen target is the right-hand one, the target X is pulled back by
                    // 9984, which is 39 << 8, the width of its collision box; its right edge
                    // therefore stops at the target column.
                    if (objectParams[paramsIndex + 6] > objectParams[paramsIndex + 4]) {
                        targetX -= 9984;
                    }
                } else {
                    targetX = (objectParams[paramsIndex + 4] & 255) * 32 << 8;
                    targetY = (objectParams[paramsIndex + 5] & 255) * 32 << 8;
                    if (objectParams[paramsIndex + 4] > objectParams[paramsIndex + 6]) {
                        targetX -= 9984;
                    }
                }
                int[] step = stepToward(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, speed);
                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;
                position[0] = position[0] + ((step[0] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((step[1] * NinjaPlayer.physicsScale) >> 10);
                if (Math.abs(position[0] - targetX) <= speed >> 8 && Math.abs(position[1] - targetY) <= speed >> 8) {
                    objectParams[paramsIndex + 8] = (byte) ((objectParams[paramsIndex + 8] + 1) % 2);
                    if (objectParams[paramsIndex + 10] != 0) {
                        objectParams[paramsIndex + 10] = 0;
                    }
                }
                // The collision box sits 32 pixels (8192) below the stored position and the shift
                // is undone before the write; currentIndex lets collideAndResolve read byte 10.
                position[1] = position[1] + 8192;
                currentIndex = paramsIndex;
                if (collideAndResolve(position, objectType, objectIndex, 39, 63)) {
                    bounceFlag = false;
                    return;
                }
                // A bounce on a calm enemy stores -6, read as 250, and byte 10 then counts down by
                // 1 per update; the enemy charges until it reaches 0 or arrives at a target. At 0
                // the decrement yields 255, which the check above 250 puts back to 0.
                if (bounceFlag) {
                    objectParams[paramsIndex + 10] = -6;
                }
                bounceFlag = false;
                objectParams[paramsIndex + 10] = (byte) ((objectParams[paramsIndex + 10] & 255) - 1);
                if ((objectParams[paramsIndex + 10] & 255) > 250) {
                    objectParams[paramsIndex + 10] = 0;
                }
                position[1] = position[1] - 8192;
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 20: {
                int[] step = new int[2];
                // Type 20 is a falling rock. Above the target row in params 6,7 it drops straight
                // down at column byte 4, using byte 8 as a speed counter capped at 150; each step
                // is gravityAccel / 2 * (counter + 1).
                int speed = (objectParams[paramsIndex + 9] & 255) * 100 << 8;
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int targetX = (objectParams[paramsIndex + 6] & 255) * 32 << 8;
                int targetY = (objectParams[paramsIndex + 7] & 255) * 32 << 8;
                // At or below the target row it is clamped to that row and moved toward the target
                // column by stepToward.
                if (position[1] >= targetY) {
                    position[1] = targetY;
                    step = stepToward(position[0] << 8, position[1] << 8, targetX << 8, targetY << 8, speed);
                    step[0] = step[0] >> 8;
                    step[1] = step[1] >> 8;
                } else {
                    if ((objectParams[paramsIndex + 8] & 255) < 150) {
                        objectParams[paramsIndex + 8] = (byte) ((objectParams[paramsIndex + 8] & 255) + 1);
                    }
                    step[1] = (NinjaPlayer.gravityAccel >> 1) * (objectParams[paramsIndex + 8] & 255) + (NinjaPlayer.gravityAccel >> 1);
                    position[0] = (objectParams[paramsIndex + 4] & 255) * 32 << 8;
                }
                position[0] = position[0] + ((step[0] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((step[1] * NinjaPlayer.physicsScale) >> 10);
                // Reaching the target restarts the drop from Y 0 at the start column, with the
                // counter set to 10.
                if (Math.abs(position[0] - targetX) <= speed >> 8 && Math.abs(position[1] - targetY) <= speed >> 8) {
                    position[1] = 0;
                    objectParams[paramsIndex + 8] = 10;
                    position[0] = (objectParams[paramsIndex + 4] & 255) * 32 << 8;
                }
                // Collides with a rockWidth x rockHeight box 32 pixels below the stored position,
                // matching the offset used when drawing.
                position[1] = position[1] + 8192;
                if (collideAndResolve(position, objectType, objectIndex, rockWidth, rockHeight)) {
                    return;
                }
                position[1] = position[1] - 8192;
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 21: {
                // Type 21 crumbles: byte 6 counts updates while the player stands on it, up to
                // twice byte 7, and once started it keeps counting after the player leaves.
                int fallDelay = (objectParams[paramsIndex + 7] & 255) * 2;
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                if (NinjaPlayer.platformIndex == paramsIndex && NinjaPlayer.state == 2) {
                    if ((objectParams[paramsIndex + 6] & 255) < fallDelay) {
                        objectParams[paramsIndex + 6] = (byte) ((objectParams[paramsIndex + 6] & 255) + 1);
                    }
                } else if ((objectParams[paramsIndex + 6] & 255) > 0 && (objectParams[paramsIndex + 6] & 255) < fallDelay) {
                    objectParams[paramsIndex + 6] = (byte) ((objectParams[paramsIndex + 6] & 255) + 1);
                }
                // Once the count is full, the platform sinks 1900 scaled units per update until
                // within 10 pixels of the level bottom. Y then becomes 0, which hides it from
                // findHitObject and drawing, and byte 8 counts these updates.
                if ((objectParams[paramsIndex + 6] & 255) >= fallDelay) {
                    if (position[1] < (GameWorld.levelHeight - 10) << 8 && position[1] != 0) {
                        position[1] = position[1] + ((1900 * NinjaPlayer.physicsScale) >> 10);
                    } else {
                        position[1] = 0;
                    }
                    objectParams[paramsIndex + 8] = (byte) ((objectParams[paramsIndex + 8] & 255) + 1);
                }
                // After 100 such updates both counters reset and the platform returns to the row
                // in byte 5.
                if ((objectParams[paramsIndex + 8] & 255) >= 100) {
                    objectParams[paramsIndex + 6] = 0;
                    objectParams[paramsIndex + 8] = 0;
                    position[1] = (objectParams[paramsIndex + 5] & 255) * 32 << 8;
                }
                // Y is never left below the level's bottom edge.
                if (position[1] > GameWorld.levelHeight << 8) {
                    position[1] = GameWorld.levelHeight << 8;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 22: {
                // Type 22 shows message 43 plus byte 0 once. This happens when spareCounter is at
                // most levelIndex and the player stands within 13 pixels of the tile's middle, one
                // or two rows below it.
                if (NinjaPlayer.spareCounter <= GameWorld.levelIndex && Math.abs(NinjaPlayer.pixelX - ((xTile * 32) + 16)) <= 13 && (NinjaPlayer.tileY == yTile + 1 || NinjaPlayer.tileY == yTile + 2)) {
                    objectData[(objectIndex * 4) + 0] = -1;
                    TextRenderer.showMessage(0, 3, GameWorld.messageTable[43 + objectParams[paramsIndex + 0]].toCharArray(), null, GameWorld.textRenderer, GameWorld.messageStyle, 1);
                    // All input flags are cleared so keys pressed before the message appears are
                    // dropped.
                    GameWorld.keyFire = false;
                    GameWorld.keyLeft = false;
                    GameWorld.keyRight = false;
                    GameWorld.inputAction = false;
                    GameWorld.keyDown = false;
                    GameWorld.keyFire = false;
                    GameWorld.keyJump = false;
                    GameWorld.inputMenu = false;
                    GameWorld.inputSelect = false;
                    GameWorld.inputBack = false;
                    GameWorld.mapDirty = true;
                    return;
                }
                return;
            }
            case 23: {
                // Type 23 is pressed by touching a box that starts misc frame 10's width right of
                // the tile and is misc frame 1's width wide. Each touching update adds 1 to the Y
                // sub-offset and stores this column's fixed X in NinjaPlayer.startX.
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, (xTile * 32) + miscSprites.frameWidth(10), (yTile + 1) * 32, miscSprites.frameWidth(1), 32)) {
                    position[1] = position[1] + 1;
                    NinjaPlayer.startX = xTile * 32 << 8;
                }
                // An unpressed object (sub-offset 0) does nothing more. A pressed one advances the
                // shared moveTimer by 50 per update and springs back once it passes 2000, about 40
                // updates later.
                if (position[1] == yTile * 32 << 8) {
                    return;
                }
                moveTimer += 50;
                if (moveTimer > 2000) {
                    position[1] = yTile * 32 << 8;
                    moveTimer = 0;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            case 24:
                return;
            case 25: {
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, xTile * 32, ((yTile + 1) * 32), 32, 32)) {
                    objectData[(objectIndex * 4) + 0] = -1;
                    // Type 25 sets onFire with 10000 of hurt time; a shield the player holds is
                    // moved into pendingShield rather than kept active.
                    NinjaPlayer.onFire = true;
                    if (NinjaPlayer.shielded) {
                        NinjaPlayer.pendingShield = true;
                        NinjaPlayer.shielded = false;
                    }
                    NinjaPlayer.hurtTimer = 10000;
                    spawnEffect(1, (xTile * 32 << 8) + 16, ((yTile + 1) * 32) << 8);
                    GameWorld.invalidateTiles(xTile, yTile, yTile + 1);
                    return;
                }
                return;
            }
            case 26: {
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, xTile * 32, ((yTile + 1) * 32), 32, 32)) {
                    objectData[(objectIndex * 4) + 0] = -1;
                    NinjaPlayer.superJump = true;
                    spawnEffect(1, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                    GameWorld.invalidateTiles(xTile, yTile - 1, yTile + 1);
                    return;
                }
                return;
            }
            case 27: {
                if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, xTile * 32, ((yTile + 1) * 32), 32, 32)) {
                    objectData[(objectIndex * 4) + 0] = -1;
                    NinjaPlayer.waterWalking = true;
                    // Type 27 sets waterWalking and turns each type 0 tile into type 5 in the
                    // first tile group of kind 4, for offsets 1 up to the length of layout 4; if
                    // no group has kind 4, the last group is used.
                    int groupIndex = 0;
                    boolean found = false;
                    for (int kind = 0; !found && kind < GameWorld.tileGroupKinds.length; kind++) {
                        groupIndex = kind;
                        found = GameWorld.tileGroupKinds[kind] == 4;
                    }
                    for (int offset = 1; offset < GameWorld.tileGroupLayouts[4].length; offset++) {
                        if (GameWorld.tileTypes[GameWorld.tileGroupStarts[groupIndex] + offset] == 0) {
                            GameWorld.tileTypes[GameWorld.tileGroupStarts[groupIndex] + offset] = 5;
                        }
                    }
                    spawnEffect(1, (xTile * 32 << 8) + 4096, ((yTile + 1) * 32) << 8);
                    GameWorld.invalidateTiles(xTile, yTile - 1, yTile + 1);
                    return;
                }
                return;
            }
            case 28: {
                // Type 28 walks like type 2, but at each end it turns only when the player is
                // within 55 pixels. Otherwise byte 7 counts the updates spent waiting, and
                // drawObject shows the block frame while byte 7 is non-zero.
                int targetSlot;
                if (objectParams[paramsIndex + 4] == 0) {
                    targetSlot = 2;
                } else {
                    targetSlot = 3;
                }
                int targetX = ((objectParams[paramsIndex + targetSlot] & 255) * 32) << 8;
                int offsetX = ((objectParams[paramsIndex + 0] & 255) << 8) | (objectParams[paramsIndex + 1] & 255);
                int currentX = offsetX + ((32 * xTile) << 8);
                int speed;
                if (targetX - currentX >= 0) {
                    speed = (objectParams[paramsIndex + 8] & 255) * 100;
                } else {
                    speed = -((objectParams[paramsIndex + 8] & 255) * 100);
                }
                int newX = currentX + ((speed * NinjaPlayer.physicsScale) >> 10);
                if ((speed > 0 && targetX - newX <= 0) || (speed < 0 && targetX - newX >= 0)) {
                    if (Math.abs((newX >> 8) - NinjaPlayer.pixelX) <= 55) {
                        objectParams[paramsIndex + 7] = 0;
                        objectParams[paramsIndex + 4] = (byte) ((objectParams[paramsIndex + 4] + 1) % 2);
                    } else {
                        objectParams[paramsIndex + 7] = (byte) ((objectParams[paramsIndex + 7] & 255) + 1);
                    }
                }
                scratchPosition[0] = newX;
                scratchPosition[1] = ((yTile + 1) * 32) << 8;
                if (collideAndResolve(scratchPosition, objectType, objectIndex, 45, 47)) {
                    return;
                }
                objectData[(objectIndex * 4) + 0] = (byte) ((newX >> 8) / 32);
                int remainder = newX - ((objectData[(objectIndex * 4) + 0] & 255) * 32 << 8);
                objectParams[paramsIndex + 0] = (byte) ((remainder & 65280) >> 8);
                objectParams[paramsIndex + 1] = (byte) (remainder & 255);
                return;
            }
            case 29: {
                // Type 29 chases like type 14 and then attacks. At its target, with the player
                // inside a box grown by byte 10 on each side, byte 12 starts counting. When it
                // equals byte 11 the attack box is tested, which can knock out the player, and in
                // both outcomes the object turns into a falling remnant and the projectile is
                // cancelled.
                int speed = (objectParams[paramsIndex + 9] & 255) * 100 << 8;
                int[] target = new int[2];
                if (objectParams[paramsIndex + 8] == 0) {
                    target[0] = (objectParams[paramsIndex + 6] & 255) * 32 << 8;
                    target[1] = (objectParams[paramsIndex + 7] & 255) * 32 << 8;
                } else {
                    target[0] = (objectParams[paramsIndex + 4] & 255) * 32 << 8;
                    target[1] = (objectParams[paramsIndex + 5] & 255) * 32 << 8;
                }
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int[] step = stepToward(position[0] << 8, position[1] << 8, target[0] << 8, target[1] << 8, speed);
                step[0] = step[0] >> 8;
                step[1] = step[1] >> 8;
                position[0] = position[0] + ((step[0] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((step[1] * NinjaPlayer.physicsScale) >> 10);
                position[1] = position[1] + ((cos((int) (GameWorld.frameTime % 360L)) >> 7) * NinjaPlayer.physicsScale >> 10);
                if (position[1] < 0) {
                    position[1] = 0;
                }
                if (position[0] < 0) {
                    position[0] = 0;
                }
                if (position[1] > 65280) {
                    position[1] = 65280;
                    objectParams[paramsIndex + 6] = (byte) NinjaPlayer.tileX;
                    objectParams[paramsIndex + 7] = (byte) (NinjaPlayer.tileY - (NinjaPlayer.bodyHeight / 32));
                }
                if (objectParams[paramsIndex + 12] > 0) {
                    int[] attackPosition = new int[2];
                    attackPosition[0] = position[0] - (objectParams[paramsIndex + 10] << 8);
                    attackPosition[1] = position[1];
                    if (objectParams[paramsIndex + 12] == objectParams[paramsIndex + 11]) {
                        if (collideAndResolve(attackPosition, objectType, objectIndex, 55 + (objectParams[paramsIndex + 10] * 2), 59 + (objectParams[paramsIndex + 10] * 2))) {
                            spawnEffectOnObject(objectType, 5, position[0], position[1]);
                            addSlot(position[0], position[1], objectType, objectIndex);
                            projectileX = -1;
                            return;
                        }
                        spawnEffectOnObject(objectType, 5, position[0], position[1]);
                        addSlot(position[0], position[1], objectType, objectIndex);
                        projectileX = -1;
                        return;
                    }
                    objectParams[paramsIndex + 12] = (byte) ((objectParams[paramsIndex + 12] & 255) + 1);
                } else if (Math.abs(position[0] - target[0]) <= speed >> 8 && Math.abs(position[1] - target[1]) <= speed >> 8) {
                    if (rectsOverlap((position[0] >> 8) - objectParams[paramsIndex + 10], (position[1] >> 8) + objectParams[paramsIndex + 10], 55 + (objectParams[paramsIndex + 10] * 2), 59 + (objectParams[paramsIndex + 10] * 2), NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight)) {
                        objectParams[paramsIndex + 12] = (byte) ((objectParams[paramsIndex + 12] & 255) + 1);
                    } else {
                        // Arriving with the player out of reach resets the count, turns it around
                        // and re-aims at the player's tile.
                        objectParams[paramsIndex + 12] = 0;
                        objectParams[paramsIndex + 8] = (byte) ((objectParams[paramsIndex + 8] + 1) % 2);
                        objectParams[paramsIndex + 6] = (byte) NinjaPlayer.tileX;
                        objectParams[paramsIndex + 7] = (byte) (NinjaPlayer.tileY - (NinjaPlayer.bodyHeight / 32));
                    }
                }
                if (collideAndResolve(position, objectType, objectIndex, 55, 59)) {
                    return;
                }
                writeObjectPosition(objectIndex, paramsIndex, position, paramsHigh);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Picks one reaction per update: 0 none, 1 player hurt, 2 shot by the projectile, 3 stomped, 4
     * player bounces off, 5 hurt absorbed, 6 touched while on fire. Returns true when the caller
     * must stop because the object became a remnant or the player was knocked out, and false when
     * the object carries on, including after a bounce.
     */
    private static boolean collideAndResolve(int[] position, int objectKind, int objectIndex, int boundsWidth, int boundsHeight) {
        int reaction = 0;
        // Body contact needs an overlap, the player not in mode 6, and the object off the
        // pixel-255 rest line. Edges count as touching, so a 20-wide player box at X 100 and an
        // object box at X 120 overlap horizontally, since 100 + 20 >= 120.
        if (rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, NinjaPlayer.bodyHeight, position[0] >> 8, position[1] >> 8, boundsWidth, boundsHeight) && NinjaPlayer.mode != 6 && position[1] != 65280) {
            // A stomp is the player's lowest 15 pixels meeting the object's top 15 pixels while in
            // mode 1. Type 13 dies only while falling (positive stored velocity) and otherwise
            // hurts; most other types die.
            if (NinjaPlayer.mode == 1 && rectsOverlap(NinjaPlayer.pixelX - NinjaPlayer.halfWidth, NinjaPlayer.pixelY, NinjaPlayer.bodyWidth, 15, position[0] >> 8, (position[1] >> 8) - (boundsHeight - 15), boundsWidth, 15)) {
                switch (objectKind) {
                    case 13:
                        int paramsIndex = ((objectData[objectIndex * 4 + 3] & 255) | ((objectData[objectIndex * 4 + 1] & 255) << 27 >>> 27) << 8);
                        if (objectParams[paramsIndex + 4] > 0) {
                            reaction = 3;
                            break;
                        } else {
                            reaction = 1;
                            break;
                        }
                    case 19:
                        // While charging, type 19 hurts a player with no shield and no hurt time,
                        // spends a shield for a bounce, and does nothing when only hurt time runs.
                        // When calm it just bounces the player and sets bounceFlag so the caller
                        // starts a charge.
                        if (objectParams[currentIndex + 10] != 0) {
                            if (!NinjaPlayer.shielded && NinjaPlayer.hurtTimer <= 0) {
                                reaction = 1;
                                break;
                            } else if (NinjaPlayer.shielded) {
                                NinjaPlayer.hurtTimer = 1500;
                                NinjaPlayer.shielded = false;
                                reaction = 4;
                                break;
                            }
                        } else {
                            bounceFlag = true;
                            reaction = 4;
                            break;
                        }
                        break;
                    case 20:
                        reaction = 1;
                        break;
                    default:
                        reaction = 3;
                        break;
                }
            } else {
                reaction = 1;
            }
            // Being on fire turns any body contact, stomp or not, into a defeat.
            if (NinjaPlayer.onFire) {
                reaction = 6;
            }
        }
        // A projectile hit overrides the body reaction for every type except 19 and 20, which only
        // stop the projectile with an effect.
        if (projectileX >= 0 && rectsOverlap(projectileX >> 8, projectileY >> 8, projectileWidth, projectileHeight, position[0] >> 8, position[1] >> 8, boundsWidth, boundsHeight)) {
            if (objectKind != 19 && objectKind != 20) {
                reaction = 2;
            } else {
                spawnEffect(1, projectileX, projectileY);
                projectileX = -1;
            }
        }
        // A hurt is absorbed while shielded or while hurt time remains; a shield is spent for 1500
        // of hurt time.
        if (reaction == 1 && (NinjaPlayer.shielded || NinjaPlayer.hurtTimer > 0)) {
            if (NinjaPlayer.shielded) {
                NinjaPlayer.hurtTimer = 1500;
                NinjaPlayer.shielded = false;
            }
            reaction = 5;
        }
        if (reaction == 2 || reaction == 3 || reaction == 6) {
            NinjaPlayer.collisionsDisabled = true;
            // A scoring hit within 3000 of the previous one raises the combo, otherwise the combo
            // restarts at 0. Combo 0, 1, 2 and 3 or more give 5, 10, 25 and 50 points, so hits at
            // 1000, 2500 and 4000 after a long pause score 5, 10 and 25.
            comboCount = GameWorld.frameTime - lastHitTime < 3000L ? comboCount + 1 : 0;
            lastHitTime = GameWorld.frameTime;
            int points = 5;
            if (comboCount > 2) {
                points = 50;
            } else if (comboCount > 1) {
                points = 25;
            } else if (comboCount > 0) {
                points = 10;
            }
            // The popup appears 32 pixels (8192) above the box's bottom edge.
            spawnScorePopup(points, position[0], position[1] - 8192);
        }
        switch (reaction) {
            case 1:
                NinjaPlayer.knockOut(0);
                return true;
            case 2:
                spawnEffectOnObject(objectKind, 5, position[0], position[1]);
                addSlot(position[0], position[1], objectKind, objectIndex);
                projectileX = -1;
                return true;
            case 3:
                addSlot(position[0], position[1], objectKind, objectIndex);
                // A stomp puts the player one pixel above its previous Y and starts a jump, so it
                // springs off the defeated object.
                NinjaPlayer.pixelY = NinjaPlayer.prevPixelY - 1;
                NinjaPlayer.fixedY = NinjaPlayer.pixelY << 8;
                NinjaPlayer.startJump();
                return true;
            case 4:
                NinjaPlayer.startJump();
                NinjaPlayer.velocityY += NinjaPlayer.velocityY >> 4;
                // A bounce places the player's feet one pixel above the box top and adds 1/16 to
                // the jump speed. It returns false so the object still finishes its update.
                NinjaPlayer.fixedY = (((position[1] >> 8) - boundsHeight) - 1) << 8;
                return false;
            case 6:
                addSlot(position[0], position[1], objectKind, objectIndex);
                return true;
            default:
                return false;
        }
    }

    /**
     * Spawns the effect at the middle of a fixed per-type box, measured from the left X and bottom
     * Y passed in; types without a case get a zero size and spawn at that corner itself.
     */
    private static void spawnEffectOnObject(int objectKind, int effectType, int x, int y) {
        int width = 0;
        int height = 0;
        switch (objectKind) {
            case 1:
            case 2:
            case 28:
                width = 45;
                height = 47;
                break;
            case 13:
                width = 59;
                height = 58;
                break;
            case 14:
            case 29:
                width = 55;
                height = 59;
                break;
            case 15:
                width = 145;
                height = 52;
                break;
            case 16:
                width = 50;
                height = 59;
                break;
            case 17:
                width = 45;
                height = 47;
                break;
            case 19:
                width = 39;
                height = 63;
                break;
            default:
                break;
        }
        spawnEffect(effectType, x + ((width / 2) << 8), y - ((height / 2) << 8));
    }

    /**
     * Rectangles are given as left X, bottom Y, width and height, and touching edges count as
     * overlapping.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && x2 + w2 >= x1 && y1 >= y2 - h2 && y2 >= y1 - h1;
    }

    /**
     * Bytes 2 and 3 hold the block's column bounds in either order. The block is out when its
     * right edge passes the right side of the larger bound's column, or when its column is left of
     * the smaller bound; for bounds 3 and 6 and a 40-pixel block, pixel X must stay within
     * 96..184.
     */
    private static boolean isOutOfRange(int paramsIndex, int fixedX) {
        if ((objectParams[paramsIndex + 2] & 255) > (objectParams[paramsIndex + 3] & 255)) {
            if (fixedX >> 8 > (objectParams[paramsIndex + 2] & 255) * 32 - blockWidth + 32) {
                return true;
            }
            if (fixedX / 32 >> 8 < (objectParams[paramsIndex + 3] & 255)) {
                return true;
            }
        } else {
            if (fixedX >> 8 > (objectParams[paramsIndex + 3] & 255) * 32 - blockWidth + 32) {
                return true;
            }
            if (fixedX / 32 >> 8 < (objectParams[paramsIndex + 2] & 255)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one entry by type at camera-relative X and screen-offset Y. Branches that break share
     * the final drawAnimation call with the sprite, animation, time, position and flip they chose;
     * the others draw and return themselves.
     */
    private static void drawObject(Graphics graphics, int objectIndex) {
        int xTile = objectData[objectIndex * 4 + 0] & 255;

        int yTile = objectData[objectIndex * 4 + 1] & 255;
        int paramsHigh = yTile << 27 >>> 27;
        yTile >>>= 5;
        int objectType = objectData[objectIndex * 4 + 2] & 255;
        int paramsIndex = (objectData[objectIndex * 4 + 3] & 255) | (paramsHigh << 8);
        Sprite sprites;
        int flip;
        int animIndex;
        long time;
        int drawX;
        int drawY;
        switch (objectType) {
            case 0:
            case 10:
            case 11: {
                int offsetX = ((objectParams[paramsIndex + 0] & 255) << 8) | (objectParams[paramsIndex + 1] & 255);
                int offsetY = ((objectParams[paramsIndex + 2] & 255) << 8) | (objectParams[paramsIndex + 3] & 255);
                int fixedX = offsetX + ((xTile * 32) << 8);
                int fixedY = offsetY + ((yTile * 32) << 8);
                // Byte 9 is the platform width. A width of 2 draws the cap frame and its mirror 32
                // pixels on; any other value draws the cap, the middle frame at +16 and the
                // mirrored cap at +96.
                switch (objectParams[paramsIndex + 9] & 255) {
                    case 2:
                        stageSprites.drawFrame(graphics, spriteBase + 0, (fixedX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (fixedY >> 8) + GameWorld.screenOffsetY, (byte) 0);
                        stageSprites.drawFrame(graphics, spriteBase + 0, (fixedX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX + 32, (fixedY >> 8) + GameWorld.screenOffsetY, (byte) 1);
                        return;
                    default:
                        stageSprites.drawFrame(graphics, spriteBase + 0, (fixedX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (fixedY >> 8) + GameWorld.screenOffsetY, (byte) 0);
                        stageSprites.drawFrame(graphics, spriteBase + 1, (fixedX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX + 16, (fixedY >> 8) + GameWorld.screenOffsetY, (byte) 0);
                        stageSprites.drawFrame(graphics, spriteBase + 0, ((fixedX >> 8) - GameWorld.cameraX) + 32 + 64 + GameWorld.screenOffsetX, (fixedY >> 8) + GameWorld.screenOffsetY, (byte) 1);
                        return;
                }
            }
            case 1:
                sprites = enemySprites;
                flip = 0;
                animIndex = 3;
                time = GameWorld.frameTime;
                drawX = (xTile * 32) - GameWorld.cameraX + GameWorld.screenOffsetX;
                drawY = (yTile + 1) * 32 + GameWorld.screenOffsetY;
                break;
            case 2: {
                int flipOffset = 0;
                int offsetX = ((objectParams[paramsIndex + 0] & 255) << 8) | (objectParams[paramsIndex + 1] & 255);
                int fixedX = offsetX + ((xTile * 32) << 8);
                int baseY = (yTile + 1) * 32;
                int targetSlot;
                if (objectParams[paramsIndex + 4] == 0) {
                    targetSlot = 2;
                } else {
                    targetSlot = 3;
                }
                // Faces its target: when the target lies to the right, the sprite is flipped and
                // drawn 45 pixels further right, the walker's box width.
                if (((objectParams[paramsIndex + targetSlot] & 255) * 32 << 8) > fixedX) {
                    flip = 1;
                    flipOffset = -45;
                } else {
                    flip = 0;
                }
                sprites = enemySprites;
                animIndex = 4;
                time = GameWorld.frameTime;
                drawX = (fixedX >> 8) - GameWorld.cameraX - flipOffset + GameWorld.screenOffsetX;
                drawY = baseY + GameWorld.screenOffsetY;
                break;
            }
            case 3:
                // Pickups 3, 4 and 5 use misc frames 8, 9 and 10, placed by scrollTileX and
                // spriteOffsetX instead of cameraX, with Y at the tile's top.
                miscSprites.drawFrame(graphics, 8, (xTile - GameWorld.scrollTileX) * 32 + spriteOffsetX, yTile * 32, (byte) 0);
                return;
            case 4:
                miscSprites.drawFrame(graphics, 9, (xTile - GameWorld.scrollTileX) * 32 + spriteOffsetX, yTile * 32, (byte) 0);
                return;
            case 5:
                miscSprites.drawFrame(graphics, 10, (xTile - GameWorld.scrollTileX) * 32 + spriteOffsetX, yTile * 32, (byte) 0);
                return;
            case 6:
                // Type 6 shows animation 12 before collection and 7 while counting, and nothing
                // once finished.
                if (objectParams[paramsIndex + 0] == 0) {
                    sprites = actorSprites;
                    flip = 0;
                    animIndex = 12;
                    time = GameWorld.frameTime;
                    drawX = (xTile * 32) - GameWorld.cameraX + GameWorld.screenOffsetX;
                    drawY = (yTile + 1) * 32 + GameWorld.screenOffsetY;
                    break;
                } else if (objectParams[paramsIndex + 0] == 1) {
                    sprites = actorSprites;
                    flip = 0;
                    animIndex = 7;
                    time = GameWorld.frameTime;
                    drawX = (xTile * 32) - GameWorld.cameraX + GameWorld.screenOffsetX;
                    drawY = (yTile + 1) * 32 + GameWorld.screenOffsetY;
                    break;
                } else {
                    return;
                }
            case 7: {
                int offsetX = ((objectParams[paramsIndex + 0] & 255) << 8) | (objectParams[paramsIndex + 1] & 255);
                int fixedX = offsetX + ((xTile * 32) << 8);
                objectSprites.drawFrame(graphics, 4, (fixedX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, ((yTile + 1) * 32) - objectSprites.frameHeight(4) + GameWorld.screenOffsetY, (byte) 0);
                return;
            }
            case 8:
                particleSprites.drawEffectAnimation(graphics, 2, GameWorld.frameTime, (xTile * 32) - GameWorld.cameraX + GameWorld.screenOffsetX, (yTile * 32) + GameWorld.screenOffsetY, true);
                return;
            case 9:
                graphics.setColor(0);
                drawRope(paramsIndex, graphics);
                return;
            case 12:
                return;
            case 13: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int frame = 9;
                byte velocity = objectParams[paramsIndex + 4];
                long frameTime = GameWorld.frameTime;
                // Frame 9 far from the player, 12 within 64 pixels. Near the top of a leap (stored
                // velocity under 25 either way), the animation time comes from velocity rather
                // than the clock: 0 gives 250, 10 gives 350 and -10 gives 150. Otherwise a falling
                // one far away adds 2 and a rising one near the player adds 1.
                if (Math.abs((position[0] >> 8) - NinjaPlayer.pixelX) < 64) {
                    frame = 12;
                }
                if (Math.abs(velocity) < 25) {
                    frameTime = 500L - (velocity > 0 ? (-velocity + 25) * 10 : -velocity * 10 + 250);
                    if (frame == 12) {
                        frame += 2;
                    } else {
                        frame++;
                    }
                } else if (velocity > 0) {
                    if (frame != 12) {
                        frame += 2;
                    }
                } else if (frame == 12) {
                    frame++;
                }
                // The clip loses 16 pixels at the bottom while drawing, hiding the enemy as it
                // nears the rest line, and is restored afterwards; a resting one is not drawn.
                graphics.setClip(GameWorld.screenOffsetX, GameWorld.viewY, GameWorld.viewWidth, GameWorld.viewHeight - (-GameWorld.screenOffsetY + GameWorld.viewY) - 16);
                if (position[1] != 65280) {
                    enemySprites.drawAnimation(graphics, frame, frameTime, ((position[0] >> 8) - GameWorld.cameraX) + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, (byte) 0);
                }
                graphics.setClip(GameWorld.screenOffsetX, GameWorld.viewY, GameWorld.viewWidth, GameWorld.viewHeight - (-GameWorld.screenOffsetY + GameWorld.viewY));
                return;
            }
            case 14: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int xShift = 0;
                // Faces the column in byte 6, unflipped only when that column lies more than
                // halfWidth + 55 pixels to its left; otherwise it is flipped and shifted 55
                // pixels.
                if ((objectParams[paramsIndex + 6] & 255) * 32 + NinjaPlayer.halfWidth + 55 < position[0] >> 8) {
                    flip = 0;
                } else {
                    flip = 1;
                    xShift = 55;
                }
                sprites = enemySprites;
                animIndex = 15;
                time = GameWorld.frameTime;
                drawX = (position[0] >> 8) - GameWorld.cameraX + xShift + GameWorld.screenOffsetX;
                drawY = (position[1] >> 8) + GameWorld.screenOffsetY;
                break;
            }
            case 15: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int xShift = 0;
                int targetSlot;
                if (objectParams[paramsIndex + 8] == 0) {
                    targetSlot = 6;
                } else {
                    targetSlot = 4;
                }
                if (((objectParams[paramsIndex + targetSlot] & 255) * 32 << 8) < position[0]) {
                    flip = 0;
                } else {
                    xShift = 145;
                    flip = 1;
                }
                sprites = actorSprites;
                animIndex = 0;
                time = GameWorld.frameTime;
                drawX = (position[0] >> 8) - GameWorld.cameraX + xShift + GameWorld.screenOffsetX;
                drawY = (position[1] >> 8) + GameWorld.screenOffsetY;
                break;
            }
            case 16: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                byte velocity = objectParams[paramsIndex + 4];
                long frameTime = GameWorld.frameTime;
                int waitTimer = objectParams[paramsIndex + 5] & 255;
                boolean tinted = false;
                int frame;
                if (waitTimer > 0) {
                    frame = 2;
                    tinted = true;
                    frameTime = GameWorld.frameTime;
                } else {
                    frame = velocity > 0 ? 2 : 3;
                }
                // The colour is set before drawAnimationTinted. While waiting to hop it shows
                // frame 2 tinted; otherwise frame 2 when falling and 3 when rising.
                graphics.setColor(-3355444);
                actorSprites.drawAnimationTinted(graphics, frame, frameTime, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, (byte) 0, tinted);
                return;
            }
            case 17: {
                int reach = objectParams[paramsIndex + 0] & 255;
                int reachHeight = objectParams[paramsIndex + 1] & 255;
                int pattern = objectParams[paramsIndex + 3] & 255;
                // Frame 3 when idle or once reach is 45 or more; otherwise 5 for the low shot or 6
                // for the high one (height 43).
                int frame = reachHeight != 0 ? reach > 0 && reach < 45 ? 5 + (reachHeight == 43 ? 1 : 0) : 3 : 3;
                long frameTime = GameWorld.frameTime;
                // Patterns below 3 draw the shot left of the tile with the shooter unflipped; the
                // rest draw it to the right and flip the shooter.
                if (pattern < 3) {
                    if (reach != 0) {
                        miscSprites.drawAnimation(graphics, 5, GameWorld.frameTime, xTile * 32 - reach - GameWorld.cameraX + GameWorld.screenOffsetX, (yTile + 1) * 32 - reachHeight + GameWorld.screenOffsetY + miscSprites.frameHeight(13) / 2, (byte) 0);
                    }
                    enemySprites.drawAnimationTinted(graphics, frame, frameTime, xTile * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (yTile + 1) * 32 + GameWorld.screenOffsetY, (byte) 0, false);
                    return;
                }
                if (reach != 0) {
                    miscSprites.drawAnimation(graphics, 5, GameWorld.frameTime, xTile * 32 + reach - GameWorld.cameraX + GameWorld.screenOffsetX, (yTile + 1) * 32 - reachHeight + GameWorld.screenOffsetY + miscSprites.frameHeight(13) / 2, (byte) 0);
                }
                enemySprites.drawAnimationTinted(graphics, frame, frameTime, xTile * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, (yTile + 1) * 32 + GameWorld.screenOffsetY, (byte) 1, false);
                return;
            }
            case 19: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int xShift = 0;
                // Frame 1 while charging and 0 otherwise; drawn 32 pixels lower to match its
                // collision box.
                int frame = objectParams[paramsIndex + 10] == 0 ? 0 : 1;
                int targetSlot;
                if (objectParams[paramsIndex + 8] == 0) {
                    targetSlot = 6;
                } else {
                    targetSlot = 4;
                }
                if (((objectParams[paramsIndex + targetSlot] & 255) * 32 << 8) < position[0]) {
                    flip = 0;
                } else {
                    xShift = 39;
                    flip = 1;
                }
                position[1] += 8192;
                sprites = enemySprites;
                animIndex = frame;
                time = GameWorld.frameTime;
                drawX = (position[0] >> 8) - GameWorld.cameraX + xShift + GameWorld.screenOffsetX;
                drawY = (position[1] >> 8) + GameWorld.screenOffsetY;
                break;
            }
            case 20: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                position[1] += 8192;
                sprites = objectSprites;
                animIndex = 0;
                time = GameWorld.frameTime;
                drawX = (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX + (rockWidth >> 1);
                drawY = (position[1] >> 8) + GameWorld.screenOffsetY;
                flip = 0;
                break;
            }
            case 21: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                if (yTile == 0) {
                    return;
                }
                // The frame cycles with the column, so neighbouring crumbling platforms differ.
                bonusSprites.drawFrame(graphics, xTile % 3, (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (position[1] >> 8) + GameWorld.screenOffsetY, (byte) 0);
                return;
            }
            case 22:
                if (NinjaPlayer.spareCounter <= GameWorld.levelIndex) {
                    miscSprites.drawFrame(graphics, 6, xTile * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, yTile * 32 + GameWorld.screenOffsetY, (byte) 0);
                    return;
                }
                return;
            case 23: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                // A pressed switch animates on the shared moveTimer, while an unpressed one stays
                // at time 0; it is always drawn at its rest row, one tile lower.
                long pressTime = 0L;
                if (position[1] != yTile * 32 << 8) {
                    pressTime = moveTimer;
                }
                position[1] = yTile * 32 << 8;
                sprites = miscSprites;
                animIndex = 1;
                time = pressTime;
                drawX = (position[0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX;
                drawY = (position[1] >> 8) + 32 + GameWorld.screenOffsetY;
                flip = 0;
                break;
            }
            case 24:
                return;
            case 25:
                particleSprites.drawEffectAnimation(graphics, 1, GameWorld.frameTime, (xTile * 32) - GameWorld.cameraX + GameWorld.screenOffsetX, (yTile * 32) + GameWorld.screenOffsetY, true);
                return;
            case 26:
                particleSprites.drawEffectAnimation(graphics, 3, GameWorld.frameTime, (xTile * 32) - GameWorld.cameraX + GameWorld.screenOffsetX, (yTile * 32) + GameWorld.screenOffsetY, true);
                return;
            case 27:
                particleSprites.drawEffectAnimation(graphics, 0, GameWorld.frameTime, (xTile * 32) - GameWorld.cameraX + GameWorld.screenOffsetX, (yTile * 32) + GameWorld.screenOffsetY, true);
                return;
            case 28: {
                int flipOffset = 0;
                int offsetX = ((objectParams[paramsIndex + 0] & 255) << 8) | (objectParams[paramsIndex + 1] & 255);
                int fixedX = offsetX + ((xTile * 32) << 8);
                int baseY = (yTile + 1) * 32;
                int targetSlot;
                if (objectParams[paramsIndex + 4] == 0) {
                    targetSlot = 2;
                } else {
                    targetSlot = 3;
                }
                int walkFlip;
                if (((objectParams[paramsIndex + targetSlot] & 255) * 32 << 8) > fixedX) {
                    walkFlip = 1;
                    flipOffset = -45;
                } else {
                    walkFlip = 0;
                }
                // While byte 7 is 0 it walks; while waiting at an end it is drawn with the same
                // block frame as type 7.
                if (objectParams[paramsIndex + 7] == 0) {
                    enemySprites.drawAnimation(graphics, 8, GameWorld.frameTime, (fixedX >> 8) - GameWorld.cameraX - flipOffset + GameWorld.screenOffsetX, baseY + GameWorld.screenOffsetY, (byte) walkFlip);
                    return;
                }
                objectSprites.drawFrame(graphics, 4, (fixedX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, ((yTile + 1) * 32) - objectSprites.frameHeight(4) + GameWorld.screenOffsetY, (byte) 0);
                return;
            }
            case 29: {
                int[] position = readObjectPosition(paramsIndex, xTile, yTile);
                int xShift = 0;
                if ((objectParams[paramsIndex + 6] & 255) * 32 + NinjaPlayer.halfWidth + 55 < position[0] >> 8) {
                    flip = 0;
                } else {
                    flip = 1;
                    xShift = 55;
                }
                sprites = enemySprites;
                // Animation 16 shows during the last five counts before the attack, and 15
                // otherwise.
                if (objectParams[paramsIndex + 12] >= objectParams[paramsIndex + 11] - 5) {
                    animIndex = 16;
                } else {
                    animIndex = 15;
                }
                time = GameWorld.frameTime;
                drawX = (position[0] >> 8) - GameWorld.cameraX + xShift + GameWorld.screenOffsetX;
                drawY = (position[1] >> 8) + GameWorld.screenOffsetY;
                break;
            }
            default:
                return;
        }
        sprites.drawAnimation(graphics, animIndex, time, drawX, drawY, (byte) flip);
    }

    private static void drawProjectile(Graphics graphics) {
        miscSprites.drawAnimation(graphics, 4, GameWorld.frameTime, (projectileX >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (projectileY >> 8) + GameWorld.screenOffsetY, (byte) 0);
    }

    /**
     * Unpacks a rope: swing speed, swing phase, anchor column, anchor row, angle and bottom row.
     */
    private static int[] loadObjectState(int paramsIndex) {
        // Speed (bytes 0..3) and angle (bytes 7..10) are 16.16 values spread big-endian over four
        // bytes each. The phase, anchor column, anchor row and bottom row take one byte each, so
        // the rope is (bottom row - anchor row) * 32 pixels long.
        int[] state = new int[6];
        state[0] = ((objectParams[paramsIndex + 0] & 255) << 24) | ((objectParams[paramsIndex + 1] & 255) << 16) | ((objectParams[paramsIndex + 2] & 255) << 8) | (objectParams[paramsIndex + 3] & 255);
        state[1] = objectParams[paramsIndex + 4] & 255;
        state[2] = objectParams[paramsIndex + 5] & 255;
        state[3] = objectParams[paramsIndex + 6] & 255;
        state[4] = ((objectParams[paramsIndex + 7] & 255) << 24) | ((objectParams[paramsIndex + 8] & 255) << 16) | ((objectParams[paramsIndex + 9] & 255) << 8) | (objectParams[paramsIndex + 10] & 255);
        state[5] = objectParams[paramsIndex + 11] & 255;
        return state;
    }

    /**
     * Exact inverse of loadObjectState; changes to the unpacked array are lost unless written back
     * with this.
     */
    private static void saveObjectState(int[] state, int paramsIndex) {
        objectParams[paramsIndex + 0] = (byte) ((state[0] & -16777216) >> 24);
        objectParams[paramsIndex + 1] = (byte) ((state[0] & 16711680) >> 16);
        objectParams[paramsIndex + 2] = (byte) ((state[0] & 65280) >> 8);
        objectParams[paramsIndex + 3] = (byte) (state[0] & 255);
        objectParams[paramsIndex + 4] = (byte) state[1];
        objectParams[paramsIndex + 5] = (byte) state[2];
        objectParams[paramsIndex + 6] = (byte) state[3];
        objectParams[paramsIndex + 7] = (byte) ((state[4] & -16777216) >> 24);
        objectParams[paramsIndex + 8] = (byte) ((state[4] & 16711680) >> 16);
        objectParams[paramsIndex + 9] = (byte) ((state[4] & 65280) >> 8);
        objectParams[paramsIndex + 10] = (byte) (state[4] & 255);
        objectParams[paramsIndex + 11] = (byte) state[5];
    }

    private static void tryGrab(int paramsIndex) {
        // Grabs happen only in mode 0 or 1; in any other mode, a rope released earlier becomes
        // grabbable again.
        if (NinjaPlayer.mode != 1 && NinjaPlayer.mode != 0) {
            if (lastGrabbed == paramsIndex) {
                lastGrabbed = -1;
            }
            return;
        }
        int[] state = loadObjectState(paramsIndex);
        // Estimates the rope's horizontal offset at the player: at exactly 90 degrees it is pixelX
        // * sin >> 16, otherwise pixelY scaled by sin / cos. Phases 1 and 2 mirror it to the
        // anchor's left.
        int ropeOffset = state[4] >> 16 == 90 ? NinjaPlayer.pixelX * sin(state[4] >> 16) >> 16 : NinjaPlayer.pixelY * sin(state[4] >> 16) / cos(state[4] >> 16);
        if (state[1] == 1 || state[1] == 2) {
            ropeOffset = -ropeOffset;
        }
        int ropeX = ropeOffset + state[2] * 32;
        // A grab needs the player's top above the bottom row, its feet below the anchor row, a
        // position within 32 pixels of the rope and a non-zero cosine to divide by. It also needs
        // either a rope other than the last one released, or mode 1.
        if (NinjaPlayer.pixelY - NinjaPlayer.bodyHeight < state[5] * 32 && NinjaPlayer.pixelY > state[3] * 32 && Math.abs(NinjaPlayer.pixelX - ropeX) < 32 && cos(state[4] >> 16) != 0 && (lastGrabbed != paramsIndex || NinjaPlayer.mode == 1)) {
            grabOffset = ((NinjaPlayer.fixedY << 8) - (state[3] << 16)) / cos(state[4] >> 16) << 16;
            // No grab when the computed distance along the rope exceeds the rope's length in
            // pixels.
            if (grabOffset >> 16 > (state[5] - state[3]) * 32) {
                return;
            }
            attachToRope(paramsIndex);
        }
    }

    private static void attachToRope(int paramsIndex) {
        int[] state = loadObjectState(paramsIndex);
        // The player's horizontal speed is subtracted from the swing speed. An idle rope starts in
        // phase 1 when the player faces left and phase 3 otherwise.
        state[0] -= NinjaPlayer.velocityX;
        if (state[1] == 0) {
            if (NinjaPlayer.facingLeft) {
                state[1] = 1;
            } else {
                state[1] = 3;
            }
        }
        activeIndex = paramsIndex;
        grabOffset = ((NinjaPlayer.fixedY << 8) - (state[3] << 16)) / cos(state[4] >> 16) << 16;
        // State 5 and mode 8 mark the player as hanging; updateGrab lets go as soon as the mode is
        // anything else.
        NinjaPlayer.state = 5;
        NinjaPlayer.mode = 8;
        saveObjectState(state, paramsIndex);
    }

    private static void updateGrab(int paramsIndex) {
        int[] state = loadObjectState(paramsIndex);
        // Once the player's mode is no longer 8, the rope is released here and recorded in
        // lastGrabbed.
        if (NinjaPlayer.mode != 8) {
            lastGrabbed = activeIndex;
            activeIndex = -1;
            return;
        }
        swingPhase = state[1];
        // Places the player grabOffset pixels from the anchor along the rope angle; the products
        // carry 16 fraction bits and are shifted right by 8 into the player's fixed point.
        int offsetX = sin(state[4] >> 16) * (grabOffset >> 16);
        int offsetY = cos(state[4] >> 16) * (grabOffset >> 16);
        if (state[1] == 1 || state[1] == 2) {
            offsetX = -offsetX;
        }
        int ropeX = offsetX + (state[2] << 16) * 32;
        int ropeY = offsetY + (state[3] << 16) * 32;
        NinjaPlayer.fixedX = ropeX >> 8;
        NinjaPlayer.fixedY = ropeY >> 8;
        // Left pumps the swing in phases 1 and 4 by 3000, plus 24000 more while the speed is at
        // most 80000 and the angle under 35 degrees (2293760), with a cap of 750000; in phases 2
        // and 3 it brakes by 3000 down to 0. Right mirrors this without the extra boost.
        if (GameWorld.keyLeft) {
            if (state[1] != 1 && state[1] != 4) {
                if (state[1] != 0) {
                    state[0] -= 3000;
                    if (state[0] < 0) {
                        state[0] = 0;
                    }
                }
            } else {
                state[0] += 3000;
                if (state[0] <= 80000 && state[4] < 2293760) {
                    state[0] += 24000;
                }
                if (state[0] > 750000) {
                    state[0] = 750000;
                }
            }
        } else if (GameWorld.keyRight) {
            if (state[1] == 1 || state[1] == 4) {
                state[0] -= 3000;
                if (state[0] < 0) {
                    state[0] = 0;
                }
            } else if (state[1] != 0) {
                state[0] += 3000;
                if (state[0] > 750000) {
                    state[0] = 750000;
                }
            }
        }
        // Jump lets go and records the rope in lastGrabbed, which blocks grabbing it again while
        // the player is in mode 0.
        if (GameWorld.keyJump) {
            NinjaPlayer.startJump();
            lastGrabbed = activeIndex;
            activeIndex = -1;
        } else {
            boolean climbing;
            // Down slides 1 pixel per update at a physicsScale of 1024 (65536 is one in 16.16);
            // sliding past the rope's end lets go with a small downward speed.
            if (GameWorld.keyDown) {
                grabOffset += 65536 * NinjaPlayer.physicsScale >> 10;
                if (grabOffset >> 16 > (state[5] - state[3]) * 32) {
                    lastGrabbed = activeIndex;
                    activeIndex = -1;
                    NinjaPlayer.mode = 1;
                    NinjaPlayer.state = 0;
                    NinjaPlayer.velocityY = 256;
                }
                climbing = true;
            } else {
                climbing = false;
            }
            NinjaPlayer.climbingRope = climbing;
        }
        saveObjectState(state, paramsIndex);
    }

    private static void updateSwing(int paramsIndex) {
        int[] state = loadObjectState(paramsIndex);
        // A swing runs through phases 1 to 4. Phases 1 and 3 add speed to the angle while 18000
        // plus a damping of speed / 64 + 100 per update slows it; at speed 0 they become 2 and 4.
        // Those swing back, gaining 18000 minus the damping, until the angle crosses 0, then enter
        // the opposite outward phase (2 to 3, 4 to 1).
        switch (state[1]) {
            case 0:
                // An idle rope starts only while held and a direction is pressed, at speed 60000
                // and 5 degrees (327680).
                if (activeIndex == paramsIndex) {
                    if (GameWorld.keyRight) {
                        state[1] = 3;
                        state[0] = 60000;
                        state[4] = 327680;
                        break;
                    }
                    if (GameWorld.keyLeft) {
                        state[1] = 1;
                        state[0] = 60000;
                        state[4] = 327680;
                    }
                }
                break;
            case 1:
                // For example, speed 60000 at angle 327680 gives angle 387680 and speed 42000 -
                // (656 + 100) = 41244.
                state[4] += state[0];
                state[0] -= 18000;
                state[0] -= (state[0] >> 6) + 100;
                if (state[0] <= 0) {
                    state[0] = 0;
                    state[1] = 2;
                    if (state[4] < 0) {
                        state[4] = -state[4];
                    }
                }
                break;
            case 2:
                state[4] -= state[0];
                state[0] += 18000;
                state[0] -= (state[0] >> 6) + 100;
                if (state[0] <= 0) {
                    state[0] = 0;
                }
                if (state[4] <= 0) {
                    state[4] = -state[4];
                    state[1] = 3;
                }
                break;
            case 3:
                state[4] += state[0];
                state[0] -= 18000;
                state[0] -= (state[0] >> 6) + 100;
                if (state[0] <= 0) {
                    state[0] = 0;
                    state[1] = 4;
                    if (state[4] < 0) {
                        state[4] = -state[4];
                    }
                }
                break;
            case 4:
                state[4] -= state[0];
                state[0] += 18000;
                state[0] -= (state[0] >> 6) + 100;
                if (state[0] <= 0) {
                    state[0] = 0;
                }
                if (state[4] <= 0) {
                    state[4] = -state[4];
                    state[1] = 1;
                }
                break;
            default:
                break;
        }
        // A slow swing near the bottom, under 5000 speed and 5 degrees, comes to rest in phase 0.
        if (state[1] != 0 && state[0] < 5000 && Math.abs(state[4]) < 327680) {
            state[0] = 0;
            state[4] = 0;
            state[1] = 0;
        }
        // Without direction keys, extra damping of speed / 64 + 400 applies, and an outward swing
        // under 90000 stops gaining angle at once.
        if (!GameWorld.keyLeft && !GameWorld.keyRight && state[0] > 0) {
            state[0] -= state[0] >> 6;
            state[0] -= 400;
            if (state[0] < 90000 && (state[1] == 3 || state[1] == 1)) {
                state[0] = 0;
            }
        }
        // Beyond 70 degrees (4587520) the speed loses an eighth each update.
        if (state[4] > 4587520) {
            state[0] -= state[0] >> 3;
        }
        saveObjectState(state, paramsIndex);
    }

    private static void drawRope(int paramsIndex, Graphics graphics) {
        // The three colours are equal, so the three offset lines draw one rope three pixels wide.
        int leftColor = -10079488;
        int centerColor = -10079488;
        int rightColor = leftColor;
        graphics.setColor(leftColor);
        int[] state = loadObjectState(paramsIndex);
        if (activeIndex == paramsIndex) {
            // rope held: draw anchor to player, then the part below the player
            int lowerLength = (state[5] - state[3]) * 32 - (grabOffset >> 16);
            swingAngle = state[1] != 1 && state[1] != 3 ? state[0] << 3 : -(state[0] << 3);
            if (swingAngle < 0) {
                swingAngle = 23592960 + swingAngle;
            }
            int endOffsetX = sin(swingAngle >> 16) * lowerLength >> 16;
            int endOffsetY = cos(swingAngle >> 16) * lowerLength >> 16;
            if (state[1] == 1 || state[1] == 2) {
                endOffsetX = -endOffsetX;
            }
            int playerX = NinjaPlayer.pixelX;
            int playerY = NinjaPlayer.pixelY;
            int endX = endOffsetX + playerX;
            int endY = endOffsetY + playerY;
            graphics.setColor(leftColor);
            // Upper segment from the anchor to the player, drawn one pixel left, centred and one
            // pixel right.
            graphics.drawLine(state[2] * 32 - 1 - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + GameWorld.screenOffsetY, playerX - 1 - GameWorld.cameraX + GameWorld.screenOffsetX, playerY + GameWorld.screenOffsetY);
            graphics.setColor(centerColor);
            graphics.drawLine(state[2] * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + GameWorld.screenOffsetY, playerX - GameWorld.cameraX + GameWorld.screenOffsetX, playerY + GameWorld.screenOffsetY);
            graphics.setColor(rightColor);
            graphics.drawLine(state[2] * 32 + 1 - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + GameWorld.screenOffsetY, playerX + 1 - GameWorld.cameraX + GameWorld.screenOffsetX, playerY + GameWorld.screenOffsetY);
            graphics.setColor(leftColor);
            graphics.drawLine(playerX - GameWorld.cameraX - 1 + GameWorld.screenOffsetX, playerY + GameWorld.screenOffsetY, endX - GameWorld.cameraX - 1 + GameWorld.screenOffsetX, endY + GameWorld.screenOffsetY);
            graphics.setColor(centerColor);
            graphics.drawLine(playerX - GameWorld.cameraX + GameWorld.screenOffsetX, playerY + GameWorld.screenOffsetY, endX - GameWorld.cameraX + GameWorld.screenOffsetX, endY + GameWorld.screenOffsetY);
            graphics.setColor(rightColor);
            graphics.drawLine(playerX - GameWorld.cameraX + 1 + GameWorld.screenOffsetX, playerY + GameWorld.screenOffsetY, endX - GameWorld.cameraX + 1 + GameWorld.screenOffsetX, endY + GameWorld.screenOffsetY);
        } else {
            // Not held: one straight rope of full length at the stored angle, mirrored for phases
            // 1 and 2.
            int endOffsetX = sin(state[4] >> 16) * (state[5] - state[3]) * 32 >> 16;
            int endOffsetY = cos(state[4] >> 16) * (state[5] - state[3]) * 32 >> 16;
            if (state[1] == 1 || state[1] == 2) {
                endOffsetX = -endOffsetX;
            }
            graphics.setColor(leftColor);
            graphics.drawLine(state[2] * 32 - 1 - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + GameWorld.screenOffsetY, state[2] * 32 + endOffsetX - 1 - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + endOffsetY + GameWorld.screenOffsetY);
            graphics.setColor(centerColor);
            graphics.drawLine(state[2] * 32 - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + GameWorld.screenOffsetY, state[2] * 32 + endOffsetX - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + endOffsetY + GameWorld.screenOffsetY);
            graphics.setColor(rightColor);
            graphics.drawLine(state[2] * 32 + 1 - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + GameWorld.screenOffsetY, state[2] * 32 + endOffsetX + 1 - GameWorld.cameraX + GameWorld.screenOffsetX, state[3] * 32 + endOffsetY + GameWorld.screenOffsetY);
        }
    }

    private static void updateProjectile() {
        // projectileTime counts 50 per update of the projectile's life; leaving the level to the
        // right or below ends it.
        projectileTime += 50;
        projectileX += (projectileSpeed * NinjaPlayer.physicsScale) >> 10;
        if (projectileY >> 8 > GameWorld.levelHeight || projectileX >> 8 > GameWorld.levelWidth) {
            projectileX = -1;
        }
        // Only rows 1..7 are checked, taking the row one above the projectile's tile. A solid tile
        // stops it only when the column changed, the tile differs from the last one checked, and
        // the row did not change while dropCooldown is positive.
        int row = ((projectileY >> 8) / 32) - 1;
        int col = (projectileX >> 8) / 32;
        if (row < 8 && row > 0) {
            byte tile = NinjaPlayer.tileAt(col, row);
            if (tile > 0 && !(row != lastRow && dropCooldown > 0) && col != lastCol && tile != lastTile) {
                spawnEffect(1, projectileX, projectileY);
                projectileX = -1;
            }
            lastTile = tile;
        }
        lastCol = col;
        lastRow = row;
    }

    private static void updateEffects() {
        // Active slots are packed at the front, so the loop ends at the first free one, and each
        // update takes 50 off the remaining time. An expired slot is replaced through removeEffect
        // by the last active one, which is then moved in this pass without being aged until the
        // next update.
        for (int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i + 0] == -1) {
                return;
            }
            effectSlots[i + 2] = effectSlots[i + 2] - 50;
            if (effectSlots[i + 2] <= 0) {
                removeEffect(i);
            }
            switch (effectSlots[i + 3]) {
                // Type 8 drifts right 600 fixed units per update with a sine wobble in Y, type 20
                // drifts left, and score popups 10 to 14 rise 600 per update with a wobble in X;
                // Math.abs and % 360 keep the sine argument in 0..359.
                case 8:
                    effectSlots[i + 0] = effectSlots[i + 0] + 600;
                    effectSlots[i + 1] = effectSlots[i + 1] + ((sin(Math.abs(((int) GameWorld.frameTime) / 10 + i * 20) % 360) - 8192) >> 6);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    effectSlots[i + 1] = effectSlots[i + 1] - 600;
                    effectSlots[i + 0] = effectSlots[i + 0] + ((sin(Math.abs(((int) Math.abs(GameWorld.frameTime)) / 5) % 360) - 8192) >> 7);
                    break;
                case 20:
                    effectSlots[i + 0] = effectSlots[i + 0] - 600;
                    effectSlots[i + 1] = effectSlots[i + 1] + ((sin(Math.abs(((int) GameWorld.frameTime) / 10 + i * 20) % 360) - 8192) >> 6);
                    break;
                default:
                    break;
            }
        }
    }

    public static void drawEffects(Graphics graphics) {
        // Draws active slots in order, stopping at the first free slot or at one with negative
        // remaining time; the remaining time is passed as the animation time.
        for (int i = 0; i < effectSlots.length && effectSlots[i + 0] != -1; i += 4) {
            if (effectSlots[i + 2] < 0) {
                return;
            }
            switch (effectSlots[i + 3]) {
                case 0:
                case 1:
                case 6:
                    fxSprites.drawAnimation(graphics, effectFrame(effectSlots[i + 3]), effectSlots[i + 2], (effectSlots[i + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effectSlots[i + 1] >> 8) + GameWorld.screenOffsetY, (byte) 1);
                    // falls through to also draw the unflipped frame
                default:
                    fxSprites.drawAnimation(graphics, effectFrame(effectSlots[i + 3]), effectSlots[i + 2], (effectSlots[i + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effectSlots[i + 1] >> 8) + GameWorld.screenOffsetY, (byte) 0);
                    break;
                case 10:
                    // Score popups 10 to 14 draw their points as text (5, 10, 25, 50 and 200)
                    // instead of a sprite.
                    GameWorld.textRenderer.drawText(graphics, "5", (effectSlots[i + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effectSlots[i + 1] >> 8) + GameWorld.screenOffsetY, 17);
                    break;
                case 11:
                    GameWorld.textRenderer.drawText(graphics, "10", (effectSlots[i + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effectSlots[i + 1] >> 8) + GameWorld.screenOffsetY, 17);
                    break;
                case 12:
                    GameWorld.textRenderer.drawText(graphics, "25", (effectSlots[i + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effectSlots[i + 1] >> 8) + GameWorld.screenOffsetY, 17);
                    break;
                case 13:
                    GameWorld.textRenderer.drawText(graphics, "50", (effectSlots[i + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effectSlots[i + 1] >> 8) + GameWorld.screenOffsetY, 17);
                    break;
                case 14:
                    GameWorld.textRenderer.drawText(graphics, "200", (effectSlots[i + 0] >> 8) - GameWorld.cameraX + GameWorld.screenOffsetX, (effectSlots[i + 1] >> 8) + GameWorld.screenOffsetY, 17);
                    break;
            }
        }
    }

    /**
     * Types above 4, such as 6, 8 and 20, draw animation 1.
     */
    private static int effectFrame(int frame) {
        if (frame > 4) {
            return 1;
        }
        return frame;
    }

    /**
     * Keeps active slots packed: it finds the last active slot (the final slot when none is free),
     * copies it over the removed one and clears it. When the removed slot is itself the last, it
     * is simply cleared.
     */
    private static void removeEffect(int slot) {
        int last = effectSlots.length - 4;
        for (int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i] == -1) {
                last = i - 4;
                break;
            }
        }
        effectSlots[slot + 0] = effectSlots[last + 0];
        effectSlots[slot + 1] = effectSlots[last + 1];
        effectSlots[slot + 2] = effectSlots[last + 2];
        effectSlots[slot + 3] = effectSlots[last + 3];
        effectSlots[last + 3] = -1;
        effectSlots[last + 2] = -1;
        effectSlots[last + 1] = -1;
        effectSlots[last + 0] = -1;
    }

    /**
     * Takes the first free slot; when all 20 are busy, slot 0 is overwritten. The lifetime is ten
     * times an fx frame time: types 0, 1 and 2 use their own index, 3 uses index 4, 4 uses index
     * 3, and any other type, including score popups, uses index 1.
     */
    public static void spawnEffect(int type, int x, int y) {
        int slot = 0;
        for (int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i] == -1) {
                slot = i;
                break;
            }
        }
        switch (type) {
            case 0:
                effectSlots[slot + 2] = fxSprites.frameTimes[0] * 10;
                break;
            case 1:
                effectSlots[slot + 2] = fxSprites.frameTimes[1] * 10;
                break;
            case 2:
                effectSlots[slot + 2] = fxSprites.frameTimes[2] * 10;
                break;
            case 3:
                effectSlots[slot + 2] = fxSprites.frameTimes[4] * 10;
                break;
            case 4:
                effectSlots[slot + 2] = fxSprites.frameTimes[3] * 10;
                break;
            default:
                effectSlots[slot + 2] = fxSprites.frameTimes[1] * 10;
                break;
        }
        effectSlots[slot + 0] = x;
        effectSlots[slot + 1] = y;
        effectSlots[slot + 3] = type;
    }

    private static void spawnScorePopup(int points, int x, int y) {
        // Only 5, 10, 25, 50 and 200 have popups; any other amount is still added to the score.
        switch (points) {
            case 5:
                spawnEffect(10, x, y);
                break;
            case 10:
                spawnEffect(11, x, y);
                break;
            case 25:
                spawnEffect(12, x, y);
                break;
            case 50:
                spawnEffect(13, x, y);
                break;
            case 200:
                spawnEffect(14, x, y);
                break;
            default:
                break;
        }
        NinjaPlayer.score += points;
        GameWorld.hudDirty = true;
    }

    /**
     * Returns a step of length about speed toward the target, in the inputs' units: the direction
     * is scaled to length 1024, multiplied by speed and shifted down by 10. On each axis, a step
     * that would not end closer than staying put is replaced by the exact remaining distance, so
     * from x 900 toward 1000 at speed 300 the step becomes 100.
     */
    public static int[] stepToward(int x, int y, int targetX, int targetY, int speed) {
        int[] arr = new int[2];
        arr[0] = targetX - x;
        arr[1] = targetY - y;
        vectorLength(arr);
        arr[0] = arr[0] * speed;
        arr[1] = arr[1] * speed;
        if (arr[0] != 0) {
            arr[0] = arr[0] >> 10;
        }
        if (arr[1] != 0) {
            arr[1] = arr[1] >> 10;
        }
        if (Math.abs(targetX - x) <= Math.abs(targetX - (x + arr[0]))) {
            arr[0] = targetX - x;
        }
        if (Math.abs(targetY - y) <= Math.abs(targetY - (y + arr[1]))) {
            arr[1] = targetY - y;
        }
        return arr;
    }

    /**
     * Normalizes the vector to length 1024 in place and returns its original length.
     */
    private static int vectorLength(int[] vector) {
        long lengthSquared;
        // Both components are halved until the squared length is at most 6500000, keeping the root
        // at most 2549 and the components shifted left by 10 well inside int range. The returned
        // length is that of the halved vector, so it equals the input length only when no halving
        // happened.
        while ((lengthSquared = (long) vector[0] * vector[0] + (long) vector[1] * vector[1]) > 6500000L) {
            vector[0] = vector[0] >> 1;
            vector[1] = vector[1] >> 1;
        }
        long length = isqrt(lengthSquared);
        // A zero vector stays zero, so callers get a step of 0 instead of dividing by zero.
        if (length == 0L) {
            vector[1] = 0;
            vector[0] = 0;
        } else {
            vector[0] = (vector[0] << 10) / ((int) length);
            vector[1] = (vector[1] << 10) / ((int) length);
        }
        return (int) length;
    }

    /**
     * Bit-by-bit integer square root over 16 result bits. For each bit from 32768 down, trial
     * equals (root + bit)^2 - root^2, and the bit is kept when the remaining value covers it. This
     * gives floor(sqrt(value)) for values below 2^32, for example 2549 for 6500000.
     */
    private static long isqrt(long value) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long trial = ((root << 1) + bit) << shift;
            shift--;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) > 0L);
        return root;
    }

    private static int sin(int degrees) {
        int value = 0;
        try {
            int sign;
            int index;
            // Folds the angle into 0..90: above 270 it uses 360 - d negated, above 180 d - 180
            // negated, above 90 180 - d. For example sin(200) gives -sineTable[20] = -22415. An
            // angle outside 0..360 raises an index exception that the catch turns into a result of
            // 0.
            if (degrees > 270) {
                sign = -1;
                index = 360 - degrees;
            } else if (degrees > 180) {
                index = degrees - 180;
                sign = -1;
            } else if (degrees > 90) {
                index = 180 - degrees;
                sign = 1;
            } else {
                sign = 1;
                index = degrees;
            }
            value = sineTable[index];
            if (sign < 0) {
                value = -value;
            }
        } catch (Exception e) {
        }
        return value;
    }

    private static int cos(int degrees) {
        int sign;
        int index;
        // Uses the same folding with cosine signs, positive above 270 and negative from 91 to 270;
        // for example cos(100) gives -cosineTable[80] = -11380. Unlike sin, an angle outside
        // 0..360 is not caught and throws ArrayIndexOutOfBoundsException.
        if (degrees > 270) {
            sign = 1;
            index = 360 - degrees;
        } else if (degrees > 180) {
            index = -(180 - degrees);
            sign = -1;
        } else if (degrees > 90) {
            index = 180 - degrees;
            sign = -1;
        } else {
            sign = 1;
            index = degrees;
        }
        int value = cosineTable[index];
        if (sign < 0) {
            value = -value;
        }
        return value;
    }
}
