/*
 * One row of a ScrollMenu: it paints itself and reacts to left, right, other keys and a second tap.
 */
package app.client.gui;

import javax.microedition.lcdui.Graphics;

public abstract class MenuItem {
    /** A disabled row is skipped by the selection and drawn greyed. */
    boolean disabled;

    /** Draws the row at x, y and returns the y where the next row starts. */
    public abstract int paint(Graphics g, int x, int y, int width, boolean selected);

    public abstract int getHeight();

    /** Left key. */
    public abstract void onLeftKey();

    /** Right key. */
    public abstract void onRightKey();

    public abstract void keyPressed(int keyCode);

    /** A second tap on the selected row, at pointer x. */
    public abstract boolean onTap(int x);
}
