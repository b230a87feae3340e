package z.playw.ninja2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text: score popups, the HUD and the message box.
 */
public final class TextRenderer {
    /** The message on screen, or null; play waits while one shows. */
    static char[] message;
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0xFFFF00);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Shows a message until a key is pressed. This renderer has one message box, across the
     * view, so the box's place, title, style and size are not read.
     */
    public static void showMessage(int column, int row, char[] text, String title, TextRenderer renderer, int style, int lines) {
        message = text;
    }

    /** Draws the message showing in a box at y across the width, its words wrapped. */
    void drawMessage(Graphics g, int x, int y, int width) {
        int lineHeight = font.getHeight();
        int[] breaks = new int[message.length + 1];
        int lines = 0;
        int start = 0;
        int space = -1;
        for (int i = 0; i <= message.length; i++) {
            if (i == message.length || message[i] == ' ') {
                if (font.charsWidth(message, start, i - start) > width - 8 && space > start) {
                    breaks[lines++] = space;
                    start = space + 1;
                }
                space = i;
            }
        }
        breaks[lines++] = message.length;
        g.setColor(0x000040);
        g.fillRect(x, y, width, lines * lineHeight + 8);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, width - 1, lines * lineHeight + 7);
        g.setFont(font);
        start = 0;
        for (int line = 0; line < lines; line++) {
            g.drawChars(message, start, breaks[line] - start, x + 4, y + 4 + line * lineHeight, Graphics.TOP | Graphics.LEFT);
            start = breaks[line] + 1;
        }
    }
}
