package z.playw.j2me.graphics;

import javax.microedition.lcdui.Graphics;

/**
 * A character's bank: animations of 80 ms frames drawn about the character's centre and feet.
 * The placeholder frames face left; a mark on the top of the rectangle shows the facing side.
 */
public class AnimatedSprite extends Sprite {
    /** Frame count of each animation. */
    public int[] frameCounts;

    public AnimatedSprite(byte[] resource, int options) {
        super(resource, options);
        frameCounts = new int[animations.length];
        for (int i = 0; i < animations.length; i++) {
            frameCounts[i] = animations[i].length;
        }
    }

    /**
     * Draws an animation centred on x and standing on y.
     *
     * @param transform 0 faces left, 2 (mirrored) faces right
     * @param loop      whether the animation loops, or stays on its last frame
     */
    public void draw(Graphics g, int animation, int time, int x, int y, int transform, boolean loop) {
        int frame = frameOf(animation, time / 80, loop);
        int width = frameWidth(frame);
        int left = x - width / 2;
        int top = y - frameHeight(frame);
        drawFrame(g, frame, left, top, (byte) transform);
        g.setColor(0);
        g.fillRect(transform == 2 ? left + width - width / 4 : left, top + 4, width / 4, 6);
    }
}
