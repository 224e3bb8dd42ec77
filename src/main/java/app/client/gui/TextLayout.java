/*
 * One wrapped line of text split into colour runs. "#r" opens a red run and the next '#' closes
 * it; '\n' forces a break. Lines wrap at maxWidth less the inset on both sides, and the markers
 * take no width.
 */
package app.client.gui;

import dp.client.ImageLoader;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one finished line: layout builds the lines and draw paints them, and the run
 * and colour vectors are reused from line to line within one layout call.
 */
final class TextLayout {
    /**
     * The line's characters with the '#' markers removed; parts and colors are parallel arrays of
     * equal length, with colours as 0xRRGGBB.
     */
    String text;
    String[] parts;
    int[] colors;

    /**
     * Appends the new lines after whatever out already holds and returns how many it added.
     */
    static int layout(String text, int color, int inset, int maxWidth, Vector out) {
        // Both insets come off the width, so maxWidth 100 with inset 4 leaves 92 pixels.
        int wrapWidth = maxWidth - (inset << 1);
        int count = 0;
        Vector parts = new Vector();
        Vector colors = new Vector();
        StringBuffer run = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int current = color;
        boolean marked = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '#') {
                addRun(run, current, parts, colors);
                // An opening '#' consumes the next character as the colour code: 'r' gives red and
                // any other character gives the base colour; a closing '#', or a '#' at the very
                // end, restores the base colour.
                if (!marked && i + 1 < text.length()) {
                    current = text.charAt(++i) == 'r' ? 0xFF0000 : color;
                    marked = true;
                } else {
                    current = color;
                    marked = false;
                }
                continue;
            }
            int charWidth = c == '\n' ? 0 : ImageLoader.smallFont.charWidth(c);
            // A line breaks for width only once it holds a character, so a glyph wider than
            // wrapWidth gets a line of its own instead of an empty line before it.
            if (c == '\n' || (lineWidth + charWidth > wrapWidth && line.length() > 0)) {
                // The open run is closed here so that its text ends on this line; the same colour
                // carries on in the next line's first run.
                addRun(run, current, parts, colors);
                out.addElement(new TextLayout(line, parts, colors));
                count++;
                line.setLength(0);
                lineWidth = 0;
                if (c == '\n') {
                    continue;
                }
            }
            run.append(c);
            line.append(c);
            lineWidth += charWidth;
        }
        addRun(run, current, parts, colors);
        // Empty text still yields one empty line, while a trailing '\n' adds none: "a\n\nb" gives
        // "a", "" and "b".
        if (line.length() > 0 || count == 0) {
            out.addElement(new TextLayout(line, parts, colors));
            count++;
        }
        return count;
    }

    private static void addRun(StringBuffer run, int color, Vector parts, Vector colors) {
        if (run.length() > 0) {
            parts.addElement(run.toString());
            colors.addElement(new Integer(color));
            run.setLength(0);
        }
    }

    private TextLayout(StringBuffer line, Vector runs, Vector runColors) {
        text = line.toString();
        parts = new String[runs.size()];
        runs.copyInto(parts);
        colors = new int[parts.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = ((Integer) runColors.elementAt(i)).intValue();
        }
        // The shared vectors are emptied so that the next line starts with no runs.
        runs.removeAllElements();
        runColors.removeAllElements();
    }

    /**
     * Draws count lines from firstLine down, plus the next one when it exists, so text that the
     * caller slides up under its clip scrolls smoothly.
     */
    static void draw(int x, int y, int firstLine, int count, int lineHeight, Vector lines, Graphics g) {
        int last = Math.min(firstLine + count + 1, lines.size());
        for (int i = firstLine; i < last; i++) {
            TextLayout line = (TextLayout) lines.elementAt(i);
            int drawX = x;
            for (int p = 0; p < line.parts.length; p++) {
                g.setColor(line.colors[p]);
                g.drawString(line.parts[p], drawX, y, Graphics.LEFT | Graphics.TOP);
                drawX += ImageLoader.stringWidth(line.parts[p]);
            }
            y += lineHeight;
        }
    }
}
