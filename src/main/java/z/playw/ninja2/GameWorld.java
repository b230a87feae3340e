package z.playw.ninja2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.graphics.Sprite;
import z.playw.j2me.util.ResourceLoader;

/**
 * The world: the level's data, the 50 ms loop, the keys, the camera and the drawing.
 * <p>
 * A level resource ("lv" + index + ".dat") holds numbers: the map width in tiles; the tile
 * type count and the types; the animated tile group count and each group's kind and first
 * tile; the kind count and each kind's layout (its length, then the tile offsets); the 8-row
 * tile map, row by row; the object count, then each object as x tile, y tile, type,
 * parameter count and parameter bytes, sorted by x.
 */
public final class GameWorld extends Canvas implements Runnable {
    /** Frame of the level bank where the tiles start (frames 0 and 1 are the platform). */
    static final int TILE_FRAMES = 2;

    static int levelIndex;
    static Sprite levelSprites;
    /** The game's clock in ms: 50 a tick. */
    static long frameTime;
    static int cameraX;
    static int screenOffsetX;
    static int screenOffsetY;
    static int viewY;
    static int viewWidth = 240;
    static int viewHeight = 256;
    /** Level size in pixels. */
    static int levelWidth;
    static int levelHeight = 256;
    static int mapWidth;
    static byte[] tileMap;
    static byte[] tileTypes;
    /** Kind of each animated tile group, or null when the level has none. */
    static byte[] tileGroupKinds;
    /** Tile offsets of a group, by kind. */
    static byte[][] tileGroupLayouts;
    /** First tile of each animated tile group. */
    static int[] tileGroupStarts;
    static boolean mapDirty;
    static boolean hudDirty;
    /** First map column in the tile buffer. */
    static int scrollTileX;
    /** 0 while playing, 5 during the finish jump. */
    static int sceneState;
    static int playerScreenX;
    static int playerScreenY;
    static String[] messageTable;
    static int messageStyle;
    static TextRenderer textRenderer;

    static boolean keyLeft;
    static boolean keyRight;
    /** Jump pressed since the last tick. */
    static boolean keyJump;
    static boolean keyJumpHeld;
    /** A jump-forward key (1 or 3) held. */
    static boolean keyMoveHeld;
    static boolean keyDown;
    /** Fire pressed since the last tick. */
    static boolean keyFire;
    /** Soft-key flags that the sign clears; this game has no menu, so no key sets them. */
    static boolean inputAction;
    static boolean inputMenu;
    static boolean inputSelect;
    static boolean inputBack;

    /** The level's objects and parameters as loaded. */
    private static byte[] levelObjects;
    private static byte[] levelParams;
    private static Image tileBuffer;
    private static String hudText = "";
    boolean running = true;

    GameWorld() {
        setFullScreenMode(true);
    }

    /** Loads the sprite banks and the messages, then the first level. */
    static void start() {
        ResourceLoader loader = ResourceLoader.getInstance();
        textRenderer = new TextRenderer();
        StageObjects.miscSprites = new Sprite(loader.getResource("misc.aej"), 0);
        StageObjects.actorSprites = new Sprite(loader.getResource("act.aej"), 0);
        StageObjects.particleSprites = new Sprite(loader.getResource("part.aej"), 0);
        levelSprites = new Sprite(loader.getResource("lvl.aej"), 0);
        NinjaPlayer.loadSprite();
        messageTable = readMessages(new String(loader.getResource("msg.txt")));
        frameTime = System.currentTimeMillis();
        loadLevel(0);
    }

    /** Reads lines of an index, a space and a text into a table. */
    private static String[] readMessages(String text) {
        String[] table = new String[0];
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int space = text.indexOf(' ', start);
            // Lines with no space before their end are skipped.
            if (space < 0 || space > end) {
                continue;
            }
            // A non-numeric index throws NumberFormatException. A repeated index keeps the later
            // line, and any index no line gives stays null.
            int index = Integer.parseInt(text.substring(start, space));
            if (index >= table.length) {
                String[] larger = new String[index + 1];
                System.arraycopy(table, 0, larger, 0, table.length);
                table = larger;
            }
            table[index] = text.substring(space + 1, end);
        }
        return table;
    }

    /** Loads a level, or the first one where the suite has no level of that index. */
    static void loadLevel(int index) {
        byte[] resource = ResourceLoader.getInstance().getResource("lv" + index + ".dat");
        // A missing resource, such as the one past the last level, falls back to level 0, so
        // finishing the last level starts the first again.
        if (resource == null) {
            index = 0;
            resource = ResourceLoader.getInstance().getResource("lv0.dat");
        }
        int[] data = ResourceLoader.numbers(resource);
        int at = 0;
        levelIndex = index;
        mapWidth = data[at++];
        levelWidth = mapWidth * 32;
        tileTypes = new byte[data[at++]];
        for (int i = 0; i < tileTypes.length; i++) {
            tileTypes[i] = (byte) data[at++];
        }
        int groups = data[at++];
        // With no groups, kinds is null but the starts array is still allocated, with length 0.
        tileGroupKinds = groups == 0 ? null : new byte[groups];
        tileGroupStarts = new int[groups];
        for (int i = 0; i < groups; i++) {
            tileGroupKinds[i] = (byte) data[at++];
            tileGroupStarts[i] = data[at++];
        }
        tileGroupLayouts = new byte[data[at++]][];
        for (int kind = 0; kind < tileGroupLayouts.length; kind++) {
            tileGroupLayouts[kind] = new byte[data[at++]];
            for (int i = 0; i < tileGroupLayouts[kind].length; i++) {
                tileGroupLayouts[kind][i] = (byte) data[at++];
            }
        }
        tileMap = new byte[mapWidth * 8];
        for (int i = 0; i < tileMap.length; i++) {
            tileMap[i] = (byte) data[at++];
        }
        // Each object takes 4 bytes in the table: x tile, packed y and index high bits, type,
        // index low bits.
        levelObjects = new byte[data[at++] * 4];
        // No object can have more parameter bytes than the resource has numbers, so this buffer is
        // always large enough; it is trimmed below.
        byte[] params = new byte[data.length];
        int paramsIndex = 0;
        for (int i = 0; i < levelObjects.length; i += 4) {
            levelObjects[i] = (byte) data[at++];
            // Byte 1 packs the y tile into the top 3 bits and bits 8 to 12 of the parameter index
            // into the low 5. Byte 3 holds the index's low 8 bits. With y tile 6 and index 300,
            // byte 1 is 6 << 5 | 1 = 193 and byte 3 is 44. So rows run 0 to 7 and indexes 0 to
            // 8191.
            levelObjects[i + 1] = (byte) (data[at++] << 5 | paramsIndex >> 8);
            levelObjects[i + 2] = (byte) data[at++];
            levelObjects[i + 3] = (byte) paramsIndex;
            for (int count = data[at++]; count > 0; count--) {
                params[paramsIndex++] = (byte) data[at++];
            }
        }
        levelParams = new byte[paramsIndex];
        System.arraycopy(params, 0, levelParams, 0, paramsIndex);

        reloadLevel();
        StageObjects.loadStage(levelIndex);
        NinjaPlayer.resetPowers();
        // The fixed-point values carry 8 fraction bits: 5120 is 20 << 8, which puts the start at
        // pixel 20 on both axes.
        NinjaPlayer.startX = 5120;
        NinjaPlayer.fixedX = NinjaPlayer.startX;
        NinjaPlayer.fixedY = 5120;
        NinjaPlayer.pixelX = NinjaPlayer.fixedX >> 8;
        NinjaPlayer.tileX = NinjaPlayer.pixelX / 32;
        StageObjects.updateVisibleRange();
        NinjaPlayer.velocityX = 0;
        NinjaPlayer.velocityY = 0;
        NinjaPlayer.state = 1;
        NinjaPlayer.mode = 2;
        sceneState = 0;
        resetCamera();
        hudDirty = true;
    }

    /** Puts the level's objects back as loaded; scrolls taken on this level stay taken. */
    public static void reloadLevel() {
        // Play works on copies, so the loaded tables stay as they were for the next reload.
        StageObjects.objectData = new byte[levelObjects.length];
        System.arraycopy(levelObjects, 0, StageObjects.objectData, 0, levelObjects.length);
        StageObjects.objectParams = new byte[levelParams.length];
        System.arraycopy(levelParams, 0, StageObjects.objectParams, 0, levelParams.length);
        StageObjects.objectCount = levelObjects.length / 4;
        StageObjects.firstIndex = 0;
        StageObjects.lastIndex = 0;
        StageObjects.activeIndex = -1;
        StageObjects.lastGrabbed = -1;
        for (int i = 0; i < StageObjects.slotX.length; i++) {
            StageObjects.slotX[i] = -1;
        }
        for (int i = 0; i < levelObjects.length; i += 4) {
            // Only scrolls (type 6) are checked, against the 3 slots this level owns in slotData.
            // A taken scroll's x tile becomes -1, so it matches no column and reads as 255 when
            // masked.
            for (int slot = levelIndex * 3; levelObjects[i + 2] == 6 && slot < levelIndex * 3 + 3; slot++) {
                if (NinjaPlayer.slotData[slot] == levelObjects[i]) {
                    StageObjects.objectData[i] = -1;
                }
            }
        }
        mapDirty = true;
    }

    /** After a respawn: out of lives, the game starts over from the first level. */
    public static void restartLevel() {
        // With lives left, nothing happens here and the level carries on.
        if (NinjaPlayer.lives <= 0) {
            NinjaPlayer.lives = 3;
            NinjaPlayer.throwsLeft = 0;
            NinjaPlayer.score = 0;
            // A fresh slot array forgets every scroll taken in any level.
            NinjaPlayer.slotData = new byte[64];
            loadLevel(0);
        }
    }

    /** Centres the view on the ninja within the level. */
    public static void resetCamera() {
        // Clamped so the view never shows past either end. With a 240 px view and a 4096 px level,
        // cameraX runs 0 to 3856. A level narrower than the view gives 0.
        cameraX = Math.max(0, Math.min(NinjaPlayer.pixelX - viewWidth / 2, levelWidth - viewWidth));
        // The tile buffer is redrawn only when the first visible column changes, not on every
        // pixel of scrolling.
        if (cameraX >> 5 != scrollTileX) {
            scrollTileX = cameraX >> 5;
            mapDirty = true;
        }
    }

    /** One 50 ms step of play; play waits while a message shows. */
    static synchronized void tick() {
        // Returning before the clock advances freezes every timer while a message shows.
        if (TextRenderer.message != null) {
            return;
        }
        // The clock counts ticks, not wall time, so timers behave the same when a frame runs late.
        frameTime += 50;
        if (sceneState == 5) {
            NinjaPlayer.applyVelocity();
            // The finish jump ends, and the next level loads, once the ninja falls back to the
            // anchor height.
            if (NinjaPlayer.pixelY >= NinjaPlayer.anchorY) {
                loadLevel(levelIndex + 1);
            }
        } else {
            NinjaPlayer.tick();
            StageObjects.updateObjects();
            // the exit: a run of type-2 ground at the level's end
            if (NinjaPlayer.state == 1 && NinjaPlayer.tileCode == 2) {
                NinjaPlayer.setAnchor();
            }
        }
        resetCamera();
        // Press flags are cleared after each tick, so a press acts once. Held flags stay until the
        // key is released.
        keyJump = false;
        keyFire = false;
    }

    /** Redraws the tile buffer's cells of a column from row to row, and the pickups on it. */
    public static void invalidateTiles(int col, int fromRow, int toRow) {
        if (tileBuffer != null) {
            // Rows are clamped to the map's 0 to 7.
            drawTiles(col, 1, Math.max(fromRow, 0), Math.min(toRow, 7));
        }
    }

    private static void drawTiles(int col, int columns, int fromRow, int toRow) {
        Graphics g = tileBuffer.getGraphics();
        for (int c = col; c < col + columns && c < mapWidth; c++) {
            for (int r = fromRow; r <= toRow; r++) {
                // The top bit of a map byte is masked off before choosing the frame. Columns are
                // placed relative to the buffer's first column.
                levelSprites.drawFrame(g, TILE_FRAMES + (tileMap[c + r * mapWidth] & 127), (c - scrollTileX) * 32 + StageObjects.spriteOffsetX, r * 32, (byte) 0);
            }
        }
        // Pickups are drawn into the buffer after the tiles, so a redrawn column keeps them.
        StageObjects.drawVisibleObjects(g);
    }

    protected void paint(Graphics g) {
        // The first paint sizes the view from the real canvas and font, which are known only here.
        if (tileBuffer == null) {
            viewWidth = getWidth();
            // A HUD strip one font line plus 4 px tall sits above the play area.
            viewY = screenOffsetY = TextRenderer.font.getHeight() + 4;
            viewHeight = Math.min(levelHeight, getHeight() - viewY);
            // Two spare columns cover the partial tiles at both edges while scrolling within a
            // tile. A 240 px view gets 7 + 2 = 9 columns, 288 px.
            tileBuffer = Image.createImage((viewWidth / 32 + 2) * 32, levelHeight);
            resetCamera();
            mapDirty = true;
        }
        if (mapDirty) {
            mapDirty = false;
            // A redrawn map wipes nothing under the HUD, but the HUD text is rebuilt with it.
            hudDirty = true;
            drawTiles(scrollTileX, viewWidth / 32 + 2, 0, 7);
        }
        if (hudDirty) {
            hudDirty = false;
            hudText = "Lives " + NinjaPlayer.lives + "  Stars " + NinjaPlayer.throwsLeft + "  Scrolls " + NinjaPlayer.countSlots(levelIndex) + "  Score " + NinjaPlayer.score;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(screenOffsetX, viewY, viewWidth, viewHeight);
        // Shifts the buffer left by cameraX mod 32, the part of a tile scrolled past.
        g.drawImage(tileBuffer, scrollTileX * 32 - cameraX + screenOffsetX, screenOffsetY, Graphics.TOP | Graphics.LEFT);
        StageObjects.drawObjects(g);
        NinjaPlayer.render(g);
        StageObjects.drawEffects(g);
        g.setClip(0, 0, getWidth(), getHeight());
        textRenderer.drawText(g, hudText, getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP);
        if (TextRenderer.message != null) {
            textRenderer.drawMessage(g, screenOffsetX + 8, viewY + 8, viewWidth - 16);
        }
    }

    /** A key dismisses the message showing; otherwise it sets its key flags. */
    protected void keyPressed(int keyCode) {
        // The key that dismisses a message is consumed and sets no flags.
        if (TextRenderer.message != null) {
            TextRenderer.message = null;
            return;
        }
        // This takes the same lock as the static synchronized tick, so a press cannot land halfway
        // through a tick.
        synchronized (GameWorld.class) {
            setKey(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    private void setKey(int keyCode, boolean down) {
        if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
            keyMoveHeld = down;
            keyJumpHeld = down;
            // OR keeps a press that is released before the next tick.
            keyJump |= down;
            return;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                keyLeft = down;
                break;
            case RIGHT:
                keyRight = down;
                break;
            case UP:
                keyJumpHeld = down;
                keyJump |= down;
                break;
            case DOWN:
                keyDown = down;
                break;
            case FIRE:
                keyFire |= down;
                break;
            default:
                break;
        }
    }

    /** The 50 ms loop: a tick, then the picture. */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Sleeps only the rest of the 50 ms. A frame that runs over starts the next at once.
            long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop.
                    return;
                }
            }
        }
    }
}
