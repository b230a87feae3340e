/*
 * Checks the ninja's moves on the shipped first level by setting GameWorld's static key flags,
 * running ticks and reading the statics of NinjaPlayer, StageObjects and GameWorld. Positions are
 * in pixels, 32 to a tile, with y 192 as the ground the ninja stands on and smaller y higher up.
 * GameWorld.tick clears keyJump and keyFire after each step, so setting either is a one-tick
 * press. keyRight, keyDown and keyJumpHeld stay set until the test clears them. The state lives in
 * statics, so each measuring helper first moves the ninja to a known spot.
 */
package z.playw.ninja2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the ninja does in the first level: start, run, jump, crouch, throw, lives. */
public class NinjaTest extends Play {
    @Test
    public void startsOnTheFirstLevelAndDrawsIt() {
        ticks(20);
        assertEquals(0, GameWorld.levelIndex);
        // loadLevel sets mode 2, and mode 2 is what the ninja is in once it stands on the ground
        // at y 192.
        assertEquals(192, NinjaPlayer.pixelY);
        assertEquals(2, NinjaPlayer.mode);
        assertTrue(StageObjects.lastIndex >= StageObjects.firstIndex);
        // This Canvas is the package's own, not the lcdui one; its rects count has to rise once
        // the objects and the ninja are drawn.
        Canvas g = new Canvas();
        StageObjects.drawObjects(g);
        NinjaPlayer.render(g);
        assertTrue(g.rects > 0);
    }

    @Test
    public void runsUntilTheWallAndSlidesOnIce() {
        put(130, 192);
        GameWorld.keyRight = true;
        ticks(40);
        // The wall at column 13 starts at pixel 416, so the ninja must stop somewhere between 352
        // and 416.
        assertTrue("stopped before the wall at column 13", NinjaPlayer.pixelX < 13 * 32 && NinjaPlayer.pixelX > 11 * 32);
        GameWorld.keyRight = false;
        // Each distance is measured from where right was released, and ice at column 26 has to
        // slide more than twice as far as grass at column 17.
        int onGrass = stopsAfterRunningTo(17 * 32) - 17 * 32;
        int onIce = stopsAfterRunningTo(26 * 32) - 26 * 32;
        assertTrue(onIce > 2 * onGrass);
    }

    /**
     * Starts 200 px short of x, holds right for at most 100 ticks until x is reached, then
     * releases and lets 40 ticks (2 s of game time) pass.
     */
    private static int stopsAfterRunningTo(int x) {
        put(x - 200, 192);
        GameWorld.keyRight = true;
        for (int i = 0; i < 100 && NinjaPlayer.pixelX < x; i++) {
            ticks(1);
        }
        GameWorld.keyRight = false;
        ticks(40);
        return NinjaPlayer.pixelX;
    }

    @Test
    public void jumpsHigherWhileHeldLowerUnderACeilingAndLands() {
        int held = peak(200, true);
        int tapped = peak(200, false);
        int underCeiling = peak(21 * 32, true);
        // A smaller y is higher: a held jump has to peak more than 10 px above a tap, and under
        // the ceiling at column 21 more than 10 px below a held jump.
        assertTrue(held < tapped - 10);
        assertTrue(underCeiling > held + 10);
        assertEquals(2, NinjaPlayer.mode);
        assertEquals(192, NinjaPlayer.pixelY);
    }

    private static int peak(int x, boolean held) {
        put(x, 192);
        // Jump counts as pressed for one tick only, while the held flag lasts all 40 ticks.
        GameWorld.keyJump = true;
        GameWorld.keyJumpHeld = held;
        int top = 192;
        for (int i = 0; i < 40; i++) {
            ticks(1);
            top = Math.min(top, NinjaPlayer.pixelY);
        }
        GameWorld.keyJumpHeld = false;
        return top;
    }

    @Test
    public void crouchesWhileDownIsHeld() {
        ticks(20);
        GameWorld.keyDown = true;
        ticks(2);
        // Holding down for two ticks gives crouch mode 9 with a 35 px body, and one tick after
        // release it is back to 55.
        assertEquals(9, NinjaPlayer.mode);
        assertEquals(35, NinjaPlayer.bodyHeight);
        GameWorld.keyDown = false;
        ticks(1);
        assertEquals(2, NinjaPlayer.mode);
        assertEquals(55, NinjaPlayer.bodyHeight);
    }

    @Test
    public void throwsStarsOnlyWhenItHasThem() {
        put(10 * 32, 192);
        GameWorld.keyFire = true;
        // With no stars, fire throws nothing and projectileX stays at -1.
        ticks(25);
        assertEquals(-1, StageObjects.projectileX);
        NinjaPlayer.throwsLeft = 2;
        GameWorld.keyFire = true;
        ticks(1);
        // With stars, one tick spends one star, marks the HUD for redraw and puts a star in
        // flight.
        assertEquals(1, NinjaPlayer.throwsLeft);
        assertTrue(GameWorld.hudDirty);
        assertTrue(StageObjects.projectileX > 0);
        ticks(10);
        assertEquals("stopped at the wall", -1, StageObjects.projectileX);
    }

    @Test
    public void aStarKnocksOutAnEnemy() {
        put(15 * 32, 192);
        NinjaPlayer.throwsLeft = 1;
        GameWorld.keyFire = true;
        ticks(10);
        assertTrue(gone(1, 17));
        // Knocking out this enemy adds 5 points to a score of 0.
        assertEquals(5, NinjaPlayer.score);
        assertEquals(-1, StageObjects.projectileX);
    }

    @Test
    public void losesALifeInThePitAndRespawnsWithTheObjectsBack() {
        put(130, 192);
        GameWorld.keyRight = true;
        ticks(40);
        GameWorld.keyRight = false;
        assertEquals(5, NinjaPlayer.throwsLeft);
        // Running right from x 130 picks up 5 stars and takes the object that gone(4, 6) checks.
        assertTrue(gone(4, 6));
        put(102 * 32 + 16, 100);
        for (int i = 0; i < 20 && NinjaPlayer.mode != 6; i++) {
            ticks(1);
        }
        // Dropped from y 100 over column 102, the ninja falls into the pit in the bottom row and
        // turns to mode 6.
        assertEquals("splashed into the bottom row", 6, NinjaPlayer.mode);
        ticks(40);
        assertEquals(2, NinjaPlayer.lives);
        assertEquals(20, NinjaPlayer.pixelX);
        // After the respawn it has lost a life and stands at x 20, and reloadLevel has put the
        // taken object back from the level's copy.
        assertFalse(gone(4, 6));
    }

    @Test
    public void losesALifeTouchingAnEnemyAndStartsOverWithoutLives() {
        NinjaPlayer.lives = 1;
        NinjaPlayer.score = 50;
        put(16 * 32, 192);
        GameWorld.keyRight = true;
        ticks(5);
        assertEquals(6, NinjaPlayer.mode);
        GameWorld.keyRight = false;
        ticks(40);
        // With its last life gone, restartLevel gives 3 lives, sets the score to 0 and loads level
        // 0.
        assertEquals(3, NinjaPlayer.lives);
        assertEquals(0, NinjaPlayer.score);
        assertEquals(0, GameWorld.levelIndex);
    }

    @Test
    public void theExitJumpOpensTheNextLevelKeepingTheTotals() {
        NinjaPlayer.throwsLeft = 7;
        NinjaPlayer.score = 300;
        // The stars, the score and a scroll slot for level 0 must still be there after loadLevel
        // moves on to the next level.
        NinjaPlayer.addSlotItem(0, 52);
        fall(124 * 32, 100);
        // At column 124 every object is behind the ninja, so the visible range is empty and
        // firstIndex passes lastIndex.
        assertTrue("past every object, none in view", StageObjects.firstIndex > StageObjects.lastIndex);
        put(120 * 32, 192);
        assertEquals("the scroll at column 114 back in view", StageObjects.objectCount - 1, StageObjects.firstIndex);
        finish();
        assertEquals(1, GameWorld.levelIndex);
        assertEquals(0, GameWorld.sceneState);
        assertEquals(7, NinjaPlayer.throwsLeft);
        assertEquals(300, NinjaPlayer.score);
        assertEquals(3, NinjaPlayer.lives);
        assertEquals(1, NinjaPlayer.countSlots(0));
        assertEquals(20, NinjaPlayer.pixelX);
        assertEquals("the sign and the stars at column 6 are in view", 1, StageObjects.lastIndex);
        finish();
        // There is no level resource after level 1, so loadLevel goes back to lv0.dat.
        assertEquals("after the last level, the first", 0, GameWorld.levelIndex);
    }

    /**
     * Runs right from column 120 until the exit ground sets sceneState to 5, with the anchor at x
     * 3936 (column 123). In that scene tick only applies velocity until pixelY reaches anchorY and
     * then loads the next level, and the ninja has to rise more than 20 px on the way.
     */
    private static void finish() {
        put(120 * 32, 192);
        GameWorld.keyRight = true;
        for (int i = 0; i < 40 && GameWorld.sceneState != 5; i++) {
            ticks(1);
        }
        GameWorld.keyRight = false;
        assertEquals(5, GameWorld.sceneState);
        assertEquals(123 * 32, NinjaPlayer.anchorX);
        int level = GameWorld.levelIndex;
        int top = 192;
        for (int i = 0; i < 60 && GameWorld.levelIndex == level; i++) {
            top = Math.min(top, NinjaPlayer.pixelY);
            ticks(1);
        }
        assertTrue("jumped", top < 192 - 20);
    }
}
