/*
 * Base for screens that stack into a singly linked chain through child: only the deepest panel
 * gets keys and taps, unless a listener intercepts soft keys, fire and taps, while painting walks
 * the chain from the top and redraws a panel only when it is deepest or flagged. A pause flag set
 * by the canvas is cleared by the first input reaching the deepest panel. Static helpers draw a
 * frame from nine tile images.
 */
package dp.client;

import game.client.arpg.ArpgImages;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Panel {
    protected int left;
    protected int top;
    protected int width;
    protected int height;
    public PanelListener listener;
    /**
     * Anchor bytes double as the soft-key states the canvas shows when this panel becomes the
     * deepest; -1 shows no icon.
     */
    byte anchorX = -1;
    byte anchorY = -1;
    Panel child;
    /**
     * needsRepaint is a one-frame request cleared after painting; alwaysRepaint paints every frame
     * and also gives this panel onKey(0) each frame while a child is open.
     */
    boolean needsRepaint;
    boolean alwaysRepaint = false;
    boolean noBackKey;
    boolean overlayOnly;
    int repeatKey;
    long repeatStartTime;
    long repeatLastTime;
    long repeatInterval;

    public abstract void paint(Graphics graphics);

    public abstract void handleKey(int keyCode);

    public abstract boolean handlePointer(int x, int y);

    public abstract void onShow();

    public abstract void release();

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.left = x;
        this.top = y;
    }

    public final int getHeight() {
        return this.height;
    }

    public final byte getAnchorX() {
        return this.anchorX;
    }

    public final byte getAnchorY() {
        return this.anchorY;
    }

    /**
     * Tracks one held key: a new or changed code restarts the timer and returns false, the same
     * code within 300 ms of that returns true, and later calls return false; 0 forgets the key.
     */
    protected final boolean handleBaseKey(int keyCode) {
        if (keyCode == 0) {
            if (this.repeatKey != 0) {
                this.repeatKey = 0;
            }
        } else if (this.repeatKey == 0 || this.repeatKey != keyCode) {
            this.repeatKey = keyCode;
            this.repeatStartTime = System.currentTimeMillis();
        } else {
            long now;
            if ((now = System.currentTimeMillis()) - this.repeatStartTime < 300L) {
                return true;
            }
            if (now - this.repeatLastTime >= this.repeatInterval) {
                this.repeatLastTime = now;
            }
        }
        return false;
    }

    public final void setAlwaysRepaint(boolean repaint) {
        this.alwaysRepaint = repaint;
    }

    public final void setNoBackKey(boolean noBack) {
        this.noBackKey = noBack;
    }

    public final void setOverlayOnly(boolean overlayOnly) {
        this.overlayOnly = overlayOnly;
    }

    public final void setNeedsRepaint(boolean repaint) {
        this.needsRepaint = repaint;
    }

    public final void setAnchor(byte ax, byte ay) {
        this.anchorX = ax;
        this.anchorY = ay;
    }

    /**
     * At the deepest panel a pending pause is dismissed by any non-zero key, which is consumed;
     * with a listener, 25 and 64 go to the soft-key callbacks and 16 to onFire unless noBackKey is
     * set, while every other code, including 0, reaches onKey.
     */
    public final void dispatchKey(int keyCode) {
        if (this.child != null) {
            if (this.alwaysRepaint) {
                handleKey(0);
            }
            this.child.dispatchKey(keyCode);
        } else if (ImageLoader.pauseMenuShown) {
            if (keyCode != 0) {
                ImageLoader.pauseMenuShown = false;
                ImageLoader.clearKeyState();
                // Flags every panel above the deepest so the pause screen left in the buffer is
                // painted over.
                ImageLoader.panelStack.repaintScenes();
            }
        } else if (this.listener != null) {
            if (keyCode == 25) {
                this.listener.onTabEvent(this);
            } else if (keyCode == 64) {
                this.listener.onBackPressed(this);
            } else if (this.noBackKey || keyCode != 16) {
                handleKey(keyCode);
            } else {
                this.listener.onFire(this);
            }
        } else {
            handleKey(keyCode);
        }
    }

    /**
     * Any tap while paused only dismisses the pause and returns false; otherwise a listener's
     * onPointer replaces the deepest panel's own.
     */
    public final boolean dispatchPointer(int x, int y) {
        if (ImageLoader.pauseMenuShown) {
            ImageLoader.pauseMenuShown = false;
            ImageLoader.panelStack.repaintScenes();
            return false;
        }
        if (this.child != null) {
            return this.child.dispatchPointer(x, y);
        }
        if (this.listener != null) {
            return this.listener.onPointer(this, x, y);
        }
        return handlePointer(x, y);
    }

    /**
     * Appends at the end of the chain, setting needsRepaint on every panel passed, so a push with
     * true makes all of them redraw on the next paint.
     */
    public final void pushChild(Panel child, boolean needsRepaint) {
        this.needsRepaint = needsRepaint;
        if (this.child != null) {
            this.child.pushChild(child, needsRepaint);
        } else {
            this.child = child;
        }
    }

    /**
     * An overlayOnly panel skips its own paint once, passing straight to its child, and then
     * clears the flag.
     */
    public final void paintChain(Graphics graphics) {
        if (this.overlayOnly) {
            if (this.child != null) {
                this.child.paintChain(graphics);
            }
            this.overlayOnly = false;
            return;
        }
        if (this.child == null || this.needsRepaint || this.alwaysRepaint) {
            paint(graphics);
            this.needsRepaint = false;
        }
        if (this.child != null) {
            this.child.paintChain(graphics);
        }
    }

    public static void drawDefaultFrame(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, ArpgImages.outsideImages, x, y, width, height, ArpgImages.outsideWidth, ArpgImages.outsideHeight);
    }

    /**
     * parts holds nine tiles in reading order: corners at 0, 2, 6 and 8, top and bottom edges at 1
     * and 7, sides at 3 and 5, fill at 4. Edges and fill are repeated and clipped to fit, and the
     * caller's clip is restored at the end.
     */
    public static void drawFrame(Graphics graphics, Image[] parts, int x, int y, int width, int height, int edgeSize, int rowSize) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int drawX = 0;
        int drawY = 0;
        int drawW = 0;
        int drawH = 0;
        // Tile counts round up past the space between the corners: width 100 with 10-pixel tiles
        // gives |100 - 20| / 10 + 1 = 9 tiles for an 80-pixel gap, and the clip trims the
        // overflow.
        int hCount = Math.abs(width - (edgeSize << 1)) / edgeSize + 1;
        int vCount = Math.abs(height - (rowSize << 1)) / rowSize + 1;
        drawX = x + edgeSize;
        drawY = y;
        graphics.setClip(drawX, drawY, width - (edgeSize << 1), rowSize);
        for (int col = 0; col < hCount; col++) {
            graphics.drawImage(parts[1], drawX, drawY, Graphics.LEFT | Graphics.TOP);
            drawX += edgeSize;
        }
        drawY = y;
        graphics.setClip(x, drawY, width, rowSize);
        graphics.drawImage(parts[0], x, drawY, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(parts[2], x + width - edgeSize, drawY, Graphics.LEFT | Graphics.TOP);
        // Sides and fill are drawn only when the height leaves room between the top and bottom
        // rows.
        if (height >= rowSize << 1) {
            drawX = x + edgeSize;
            drawY = y + rowSize;
            graphics.setClip(drawX, drawY, width - (edgeSize << 1), height - (rowSize << 1));
            int leftX = x + edgeSize;
            for (int row = 0; row < vCount; row++) {
                for (int col = 0; col < hCount; col++) {
                    graphics.drawImage(parts[4], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                    drawX += edgeSize;
                }
                drawX = leftX;
                drawY += rowSize;
            }
            drawX = x;
            drawY = y + rowSize;
            graphics.setClip(drawX, drawY, width, height - (rowSize << 1));
            for (int row = 0; row < vCount; row++) {
                graphics.drawImage(parts[3], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(parts[5], drawX + width - edgeSize, drawY, Graphics.LEFT | Graphics.TOP);
                drawY += rowSize;
            }
        }
        drawX = x + edgeSize;
        drawY = (y + height) - rowSize;
        graphics.setClip(drawX, drawY, width - (edgeSize << 1), rowSize);
        for (int col = 0; col < hCount; col++) {
            graphics.drawImage(parts[7], drawX, drawY, Graphics.LEFT | Graphics.TOP);
            drawX += edgeSize;
        }
        drawX = x;
        graphics.setClip(drawX, drawY, width, rowSize);
        graphics.drawImage(parts[6], drawX, drawY, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(parts[8], drawX + width - edgeSize, drawY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
