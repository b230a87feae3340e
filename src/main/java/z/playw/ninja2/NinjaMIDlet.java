/*
 * Sets the game going on the first start only: a static GameWorld setup, then one world run on its
 * own thread and shown; later starts just show that world again.
 */
package z.playw.ninja2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the world and sets its loop going.
 */
public final class NinjaMIDlet extends MIDlet {
    private GameWorld world;

    protected void startApp() {
        // Later startApp calls, such as after a pause, find the world set and make no second world
        // or thread.
        if (world == null) {
            GameWorld.start();
            world = new GameWorld();
            new Thread(world).start();
        }
        Display.getDisplay(this).setCurrent(world);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Destroying before any start leaves world null, so nothing is cleared.
        if (world != null) {
            world.running = false;
        }
    }
}
