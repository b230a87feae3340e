package z.playw.ninja2;

import javax.microedition.lcdui.Graphics;

/** Starts a fresh game and drives the world as its loop does. */
abstract class Play {
    /** Counts the rectangles drawn; the emulator's own Graphics draws nothing outside a device. */
    static class Canvas extends Graphics {
        int rects;

        public void fillRect(int x, int y, int width, int height) {
            rects++;
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void setColor(int rgb) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawString(String text, int x, int y, int anchor) {
        }
    }

    @org.junit.Before
    public void newGame() {
        // Zero lives makes restartLevel do a full reset: 3 lives, score 0, scrolls cleared and
        // level 0.
        NinjaPlayer.lives = 0;
        NinjaPlayer.hurtTimer = 0;
        NinjaPlayer.shielded = false;
        TextRenderer.message = null;
        // The key flags are static, so they carry over between tests unless cleared.
        GameWorld.keyLeft = GameWorld.keyRight = GameWorld.keyJump = GameWorld.keyJumpHeld = false;
        GameWorld.keyMoveHeld = GameWorld.keyDown = GameWorld.keyFire = false;
        GameWorld.start();
        GameWorld.restartLevel();
    }

    /** Stands the ninja with his feet at x, y. */
    static void put(int x, int y) {
        // The fixed-point position carries 8 fraction bits, and the pixel position is set to
        // match.
        NinjaPlayer.fixedX = x << 8;
        NinjaPlayer.fixedY = y << 8;
        NinjaPlayer.pixelX = x;
        NinjaPlayer.pixelY = y;
        NinjaPlayer.velocityX = 0;
        NinjaPlayer.velocityY = 0;
        NinjaPlayer.state = 1;
        NinjaPlayer.mode = 2;
        // One tick applies ground contact and collects any pickup at the spot.
        ticks(1);
    }

    /** Lets the ninja fall from x, y for a tick. */
    static void fall(int x, int y) {
        NinjaPlayer.fixedX = x << 8;
        NinjaPlayer.fixedY = y << 8;
        NinjaPlayer.velocityY = 0;
        NinjaPlayer.state = 0;
        NinjaPlayer.mode = 1;
        ticks(1);
    }

    /** Drops the ninja below the level, where he respawns. */
    static void respawn() {
        NinjaPlayer.state = 0;
        NinjaPlayer.mode = 6;
        // 400 is below the 256 px level, so the ninja is lost and respawns.
        NinjaPlayer.fixedY = 400 << 8;
        ticks(1);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // This drives the world without painting; each tick moves the clock 50 ms.
            GameWorld.tick();
        }
    }

    /** The object table's entry of the first object of a type, or -1. */
    static int find(int type) {
        for (int i = 0; i < StageObjects.objectCount; i++) {
            if (StageObjects.objectData[i * 4 + 2] == type) {
                return i * 4;
            }
        }
        return -1;
    }

    static boolean gone(int type, int column) {
        for (int i = 0; i < StageObjects.objectCount; i++) {
            // The mask reads columns unsigned, so a taken scroll, marked -1, reads as 255.
            if (StageObjects.objectData[i * 4 + 2] == type && (StageObjects.objectData[i * 4] & 255) == column) {
                return false;
            }
        }
        return true;
    }
}
