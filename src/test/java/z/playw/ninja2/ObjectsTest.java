/*
 * Checks every kind of stage object where it stands in the shipped levels, reading objects
 * straight from StageObjects.objectData and objectParams in the 4-byte layout that
 * GameWorld.loadLevel builds. Byte 0 of an entry is the x tile. Byte 1 holds the y tile in its top
 * 3 bits and bits 8-12 of the parameter offset in its low 5 bits. Byte 2 is the type and byte 3
 * the low 8 bits of the offset. The tests move the ninja, run ticks, and compare object positions,
 * scores, lives and power flags.
 */
package z.playw.ninja2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage objects, each where it stands in the shipped levels. */
public class ObjectsTest extends Play {
    /** An object's position in pixels, from its table entry and its first parameters. */
    static int[] where(int entry) {
        byte[] d = StageObjects.objectData;
        byte[] p = StageObjects.objectParams;
        int params = params(entry);
        // The first two parameter bytes are a 16-bit offset in 1/256 px added to the tile's left
        // edge; for tile 17 and bytes 0x00 0x80, 128 + 17 * 32 * 256 = 139392, and shifting right
        // by 8 gives x 544.
        int x = ((p[params] & 255) << 8 | (p[params + 1] & 255)) + ((d[entry] & 255) * 32 << 8);
        // Shifting by 5 leaves only the top 3 bits, so the y tile is a row from 0 to 7.
        int y = ((p[params + 2] & 255) << 8 | (p[params + 3] & 255)) + (((d[entry + 1] & 255) >> 5) * 32 << 8);
        return new int[] {x >> 8, y >> 8};
    }

    /** Where an object's parameters start. */
    static int params(int entry) {
        // Builds the 13-bit offset; with low bits 1 in byte 1 and 0x10 in byte 3 the parameters
        // start at 256 + 16 = 272.
        return (StageObjects.objectData[entry + 3] & 255) | (StageObjects.objectData[entry + 1] & 31) << 8;
    }

    /** Drops the ninja onto an object from just above it. */
    static void dropOnto(int entry, int dx) {
        int[] at = where(entry);
        put(at[0] - 150, 192);
        // The position is read again after the move, because a moving object can change place in
        // the meantime.
        at = where(entry);
        // Starts the fall 2 px above the object's top and dx px in from its left edge.
        fall(at[0] + dx, at[1] - 2);
    }

    @Test
    public void platformsCarryTheNinja() {
        // The step makes type go 0, 10, 11 and then stop. Each of these platforms must hold the
        // ninja in state 2 on its top and carry it sideways.
        for (int type = 0; type <= 11; type += type == 0 ? 10 : 1) {
            newGame();
            int entry = find(type);
            dropOnto(entry, 16);
            int x = NinjaPlayer.pixelX;
            ticks(10);
            assertEquals(2, NinjaPlayer.state);
            assertEquals(where(entry)[1], NinjaPlayer.fixedY >> 8);
            assertTrue(NinjaPlayer.pixelX != x);
        }
    }

    @Test
    public void aFallingPlatformFallsOnceStoodOnAndComesBack() {
        int entry = find(21);
        dropOnto(entry, 16);
        assertEquals(2, NinjaPlayer.state);
        // 12 ticks (600 ms) after it is stood on, the platform is below the ground line; 120 ticks
        // (6 s) later it is back at 192.
        ticks(12);
        assertTrue(where(entry)[1] > 192);
        ticks(120);
        assertEquals(192, where(entry)[1]);
    }

    @Test
    public void enemiesMoveByTheirType() {
        // level, type, the ninja's column
        int[][] enemies = {{0, 2, 43}, {0, 28, 71}, {0, 16, 107}, {1, 13, 61}, {1, 14, 68}, {1, 15, 79}, {1, 19, 89}, {1, 20, 99}, {1, 29, 104}};
        // Each row starts a new game on its level with the ninja at the given column, and the
        // enemy has to move within 40 ticks (2 s).
        for (int i = 0; i < enemies.length; i++) {
            newGame();
            GameWorld.loadLevel(enemies[i][0]);
            put(enemies[i][2] * 32, 192);
            int[] at = where(find(enemies[i][1]));
            ticks(40);
            int[] now = where(find(enemies[i][1]));
            assertTrue("type " + enemies[i][1] + " moved", now[0] != at[0] || now[1] != at[1]);
        }
    }

    @Test
    public void theThrowerThrowsAtTheNinja() {
        // idle after a high throw: nothing hits the ninja jumping over its hand
        StageObjects.objectParams[params(find(17)) + 1] = 43;
        fall(55 * 32 + 22, 142);
        assertEquals(1, NinjaPlayer.mode);
        // From column 53 something the thrower throws has to hit the ninja and turn it to mode 6
        // within 60 ticks.
        put(53 * 32, 192);
        for (int i = 0; i < 60 && NinjaPlayer.mode != 6; i++) {
            ticks(1);
        }
        assertEquals(6, NinjaPlayer.mode);
    }

    @Test
    public void stompsScoreMoreWithinThreeSeconds() {
        int[] columns = {17, 45, 80};
        int[] scores = {5, 15, 40};
        for (int i = 0; i < columns.length; i++) {
            // Each stomp starts 46 px above the ground and 22 px into the enemy's column, falling.
            // The scores add up to 5, 15 and 40, so the second stomp is worth 10 and the third 25.
            put(columns[i] * 32 - 60, 192);
            NinjaPlayer.fixedX = (columns[i] * 32 + 22) << 8;
            NinjaPlayer.fixedY = (192 - 46) << 8;
            NinjaPlayer.state = 0;
            NinjaPlayer.mode = 1;
            NinjaPlayer.velocityY = 1000;
            ticks(2);
            // Both objects at the column have to be gone, and the ninja has to come through the
            // stomp unhurt.
            assertTrue(gone(1, columns[i]) && gone(2, columns[i]));
            assertEquals(scores[i], NinjaPlayer.score);
            assertFalse(NinjaPlayer.mode == 6);
        }
    }

    @Test
    public void theChargerStopsAStar() {
        GameWorld.loadLevel(1);
        put(90 * 32, 192);
        NinjaPlayer.throwsLeft = 1;
        GameWorld.keyFire = true;
        // Ticks until the star ends; the charger at column 90 must still be there and the score
        // still 0.
        for (int i = 0; i < 20 && StageObjects.projectileX >= 0; i++) {
            ticks(1);
        }
        assertEquals(-1, StageObjects.projectileX);
        assertFalse(gone(19, where(find(19))[0] / 32));
        assertEquals(0, NinjaPlayer.score);
    }

    @Test
    public void pickupsGiveLivesStarsAndPoints() {
        put(33 * 32 + 16, 192);
        // The pickup at column 33 raises the lives to 4. The one at column 108 adds 3 stars to 12,
        // and the two at columns 8 and 9 give 5 points each.
        assertEquals(4, NinjaPlayer.lives);
        NinjaPlayer.throwsLeft = 12;
        put(108 * 32 + 16, 192);
        assertEquals(15, NinjaPlayer.throwsLeft);
        put(9 * 32, 192);
        assertEquals(10, NinjaPlayer.score);
        assertTrue(gone(5, 8) && gone(5, 9));
    }

    @Test
    public void aScrollIsKeptForItsLevel() {
        put(52 * 32 + 16, 192);
        assertEquals(200, NinjaPlayer.score);
        assertEquals(1, NinjaPlayer.countSlots(0));
        // On respawn, reloadLevel marks as taken each type-6 entry whose x tile matches one of
        // this level's three slots, so the scroll at column 52 stays gone while the one at 105
        // comes back.
        respawn();
        assertEquals(1, NinjaPlayer.countSlots(0));
        assertTrue(gone(6, 52));
        assertFalse(gone(6, 105));
    }

    @Test
    public void theShieldAbsorbsOneHit() {
        put(58 * 32 + 16, 192);
        assertTrue(NinjaPlayer.shielded);
        put(79 * 32, 192);
        GameWorld.keyRight = true;
        for (int i = 0; i < 20 && NinjaPlayer.shielded; i++) {
            ticks(1);
        }
        assertFalse(NinjaPlayer.shielded);
        // The one hit takes the shield away and sets hurtTimer to 1500; 5 ticks later the ninja is
        // still not in mode 6.
        assertEquals(1500, NinjaPlayer.hurtTimer);
        ticks(5);
        assertTrue(NinjaPlayer.mode != 6);
    }

    @Test
    public void fireKnocksOutWhatItTouchesForTenSeconds() {
        put(69 * 32 + 16, 192);
        assertTrue(NinjaPlayer.onFire);
        put(79 * 32, 192);
        GameWorld.keyRight = true;
        ticks(8);
        assertTrue(gone(1, 80));
        assertTrue(NinjaPlayer.mode != 6);
        // Fire lasts 10 s, so after 200 ticks of 50 ms it is gone.
        ticks(200);
        assertFalse(NinjaPlayer.onFire);
    }

    @Test
    public void superJumpGoesHigher() {
        put(83 * 32 + 16, 192);
        assertTrue(NinjaPlayer.superJump);
        GameWorld.keyJump = true;
        int top = 192;
        for (int i = 0; i < 20; i++) {
            ticks(1);
            top = Math.min(top, NinjaPlayer.pixelY);
        }
        // Above y 64 is above the top two rows, which an ordinary jump from the ground does not
        // reach.
        assertTrue(top < 64);
    }

    @Test
    public void waterWalkingMakesTheWaterWalkableUntilARespawn() {
        GameWorld.loadLevel(1);
        put(50 * 32 + 16, 192);
        assertTrue(NinjaPlayer.waterWalking);
        // While the power lasts, tileAt reads the water cell at column 54, row 6 as 5, and the
        // ninja stays standing at 192 over it. After a respawn the cell reads 0 again.
        assertEquals(5, NinjaPlayer.tileAt(54, 6));
        put(54 * 32, 192);
        ticks(10);
        assertEquals(192, NinjaPlayer.pixelY);
        respawn();
        assertEquals(0, NinjaPlayer.tileAt(54, 6));
        assertFalse(NinjaPlayer.waterWalking);
    }

    @Test
    public void theRopeIsGrabbedSwungSlidAndLeft() {
        GameWorld.loadLevel(1);
        put(12 * 32 + 20, 120);
        // Placed at the rope at column 12, y 120, the ninja grabs it and is in mode 8.
        assertEquals(8, NinjaPlayer.mode);
        int y = NinjaPlayer.pixelY;
        GameWorld.keyRight = true;
        ticks(10);
        GameWorld.keyRight = false;
        // 10 ticks of right swing it past x 424; 3 ticks of down slide it lower; one jump tick
        // lets go and gives mode 0.
        assertTrue("swung", NinjaPlayer.pixelX > 13 * 32 + 8);
        GameWorld.keyDown = true;
        ticks(3);
        GameWorld.keyDown = false;
        assertTrue("slid down", NinjaPlayer.pixelY > y);
        assertTrue(NinjaPlayer.climbingRope);
        GameWorld.keyJump = true;
        ticks(1);
        assertEquals(0, NinjaPlayer.mode);
        // swinging back from lying level at 90 degrees, where its cosine is 0
        GameWorld.reloadLevel();
        StageObjects.objectParams[params(find(9)) + 4] = 1;
        StageObjects.objectParams[params(find(9)) + 8] = 90;
        fall(208, 120);
        assertEquals(1, NinjaPlayer.mode);
    }

    @Test
    public void thePushBlockMovesWithinItsRangeAndCarriesTheNinja() {
        GameWorld.loadLevel(1);
        int entry = find(7);
        put(22 * 32, 192);
        GameWorld.keyRight = true;
        ticks(250);
        GameWorld.keyRight = false;
        int x = where(entry)[0];
        // After 250 ticks of pushing, the block stops at x 960 (column 30), the end of its range.
        assertEquals(30 * 32, x);
        NinjaPlayer.fixedX = (x + 16) << 8;
        NinjaPlayer.fixedY = 150 << 8;
        NinjaPlayer.state = 0;
        NinjaPlayer.mode = 1;
        ticks(10);
        assertEquals(3, NinjaPlayer.state);
        // Dropped 16 px into the block from y 150, the ninja rides it in state 3 at y 161.
        assertEquals(161, NinjaPlayer.pixelY);
    }

    @Test
    public void theWindPushesTheNinjaWithStreaks() {
        GameWorld.loadLevel(1);
        put(42 * 32, 192);
        int x = NinjaPlayer.pixelX;
        boolean streak = false;
        for (int t = 0; t < 40; t++) {
            ticks(1);
            // The test looks for the value 20 at every fourth entry from index 3, over each of the
            // 40 ticks.
            for (int i = 3; i < StageObjects.effectSlots.length; i += 4) {
                streak |= StageObjects.effectSlots[i] == 20;
            }
        }
        assertTrue(NinjaPlayer.pixelX < x - 10);
        assertTrue(streak);
    }

    @Test
    public void theSignShowsItsMessageAndPlayWaits() {
        GameWorld.keyRight = true;
        ticks(40);
        assertNotNull(TextRenderer.message);
        // The sign at the start of level 0 shows message 43 and clears keyRight.
        assertEquals(GameWorld.messageTable[43], new String(TextRenderer.message));
        assertFalse(GameWorld.keyRight);
        long time = GameWorld.frameTime;
        ticks(5);
        // tick returns before adding to the clock while a message shows, so frameTime does not
        // move.
        assertEquals(time, GameWorld.frameTime);
        TextRenderer.message = null;
        ticks(5);
        assertNull(TextRenderer.message);
        // Once the message is cleared, 5 ticks add 250 ms.
        assertEquals(time + 250, GameWorld.frameTime);
    }

    @Test
    public void theCheckpointSetsTheRespawnColumn() {
        put(42 * 32 + 40, 192);
        respawn();
        // Passing 40 px into column 42 sets the respawn point to the column's left edge, x 1344.
        assertEquals(42 * 32, NinjaPlayer.pixelX);
    }
}
