package z.playw.j2me.graphics;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.util.ResourceLoader;

/**
 * A bank of frames and animations. The art is placeholder: each frame is a plain rectangle
 * of its size, in one colour for each variant of the bank.
 * <p>
 * A bank resource holds numbers: the variant count V; the frame count, then for each frame
 * its width, height and V colours; the animation count, then for each animation its length
 * in 10 ms units, its frame count and its frames.
 */
public class Sprite {
    /** Length of each animation, in 10 ms units. */
    public int[] frameTimes;
    /** Frames of each animation. */
    int[][] animations;
    private int[] widths;
    private int[] heights;
    private int[][] colours;
    private int variant;

    /**
     * @param resource the bank's bytes
     * @param options  decoding options of the real art; the placeholder banks need none
     */
    public Sprite(byte[] resource, int options) {
        int[] data = ResourceLoader.numbers(resource);
        int at = 0;
        int variants = data[at++];
        int frames = data[at++];
        widths = new int[frames];
        heights = new int[frames];
        colours = new int[frames][variants];
        for (int i = 0; i < frames; i++) {
            widths[i] = data[at++];
            heights[i] = data[at++];
            for (int v = 0; v < variants; v++) {
                colours[i][v] = data[at++];
            }
        }
        frameTimes = new int[data[at++]];
        animations = new int[frameTimes.length][];
        for (int i = 0; i < animations.length; i++) {
            frameTimes[i] = data[at++];
            animations[i] = new int[data[at++]];
            for (int f = 0; f < animations[i].length; f++) {
                animations[i][f] = data[at++];
            }
        }
    }

    /** Chooses the colour set that the bank draws in. */
    public void setVariant(int variant) {
        this.variant = variant;
    }

    public int frameWidth(int frame) {
        return widths[frame];
    }

    public int frameHeight(int frame) {
        return heights[frame];
    }

    /** Draws a frame with its top-left corner at x, y. */
    public void drawFrame(Graphics g, int frame, int x, int y, byte flip) {
        paint(g, frame, x, y, colours[frame][variant]);
    }

    /** Draws an animation standing on y: its left edge at x, or its right edge when mirrored. */
    public void drawAnimation(Graphics g, int animation, long time, int x, int y, byte flip) {
        drawAnimationTinted(g, animation, time, x, y, flip, false);
    }

    /** As drawAnimation; a tinted frame is drawn in the graphics' current colour. */
    public void drawAnimationTinted(Graphics g, int animation, long time, int x, int y, byte flip, boolean tinted) {
        int frame = frameAt(animation, time, true);
        if ((flip & 1) != 0) {
            x -= widths[frame];
        }
        paint(g, frame, x, y - heights[frame], tinted ? g.getColor() : colours[frame][variant]);
    }

    /** Draws an animation's frame with its top-left corner at x, y. */
    public void drawEffect(Graphics g, int animation, long time, int x, int y, byte flip) {
        drawFrame(g, frameAt(animation, time, true), x, y, flip);
    }

    /** As drawEffect; an animation that does not loop stays on its last frame. */
    public void drawEffectAnimation(Graphics g, int animation, long time, int x, int y, boolean loop) {
        drawFrame(g, frameAt(animation, time, loop), x, y, (byte) 0);
    }

    private int frameAt(int animation, long time, boolean loop) {
        return frameOf(animation, (int) (Math.abs(time) / 10 * animations[animation].length / frameTimes[animation]), loop);
    }

    /** The frame at an index of an animation that loops, or stays on its last frame. */
    int frameOf(int animation, int index, boolean loop) {
        int[] frames = animations[animation];
        return frames[loop ? index % frames.length : Math.min(index, frames.length - 1)];
    }

    void paint(Graphics g, int frame, int x, int y, int colour) {
        g.setColor(colour);
        g.fillRect(x, y, widths[frame], heights[frame]);
        g.setColor((colour >> 1) & 0x7F7F7F);
        g.drawRect(x, y, widths[frame] - 1, heights[frame] - 1);
    }
}
