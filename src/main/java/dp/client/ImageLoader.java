/*
 * Runs the game's one full-screen canvas: a thread started by the constructor loops at up to 50
 * frames a second, either pushing a queued scene and calling its onEnter, or passing the current
 * keyState to the Panel chain and painting it synchronously into an off-screen buffer. Key
 * callbacks only record keyState, so scenes see keys on the next frame. Hiding stops music and
 * shows a pause screen until input arrives. Static helpers load and cut images, wrap text and draw
 * outlined text, transformed regions and hit tests.
 */
package dp.client;

import game.client.arpg.ArpgImages;
import game.client.arpg.Actor;
import game.client.arpg.GameScreen;
import game.client.arpg.GameState;
import game.client.arpg.GameText;

import app.client.util.Decompressor;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class ImageLoader extends Canvas implements Runnable {

    /**
     * All text measuring and wrapping goes through this font, and paint sets it on the buffer each
     * frame.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = smallFont.getHeight();
    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont.stringWidth("\u4e00");
    }

    /**
     * Soft-key icon states copied from the anchor bytes of the scene that becomes deepest; -1
     * shows neither icon, left 0 shows the ok image and right 1 shows the cancel image.
     */
    private byte leftSoftState;
    private byte rightSoftState;

    /**
     * Holds one translated key code at a time, not a bit mask: a press overwrites it and any key
     * or pointer release clears it to 0.
     */
    public static int keyState;

    private Image buffer;
    private Graphics bufferGraphics;
    private boolean running;

    public static int screenWidth;
    public static int screenHeight;
    public MIDlet midlet;

    /**
     * pendingScene can be set from any thread and is pushed by the loop on its next frame;
     * topScene is the head of the child chain, whose deepest Panel is the active one.
     */
    private Panel pendingScene;
    private Panel topScene;
    public static ImageLoader panelStack;

    public static int offsetX;
    public static int offsetY;

    public long frameStartTime;
    public long frameTime;

    boolean hidden;
    String resumeHint = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
    String pauseText = "\u6e38\u620f\u6682\u505c";
    public static boolean pauseMenuShown;

    /**
     * Lazily creates the one canvas, which also starts its loop thread; later calls ignore midlet
     * and return the same instance.
     */
    public static ImageLoader getInstance(MIDlet midlet) {
        if (panelStack == null) {
            panelStack = new ImageLoader(midlet);
        }
        return panelStack;
    }

    private ImageLoader(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        initScreen();
        new Thread(this).start();
    }

    private void initScreen() {
        GameState.screenWidth = 240;
        GameState.screenHeight = 320;
        GameState.screenWidth = getWidth();
        GameState.screenHeight = getHeight();
        screenWidth = GameState.screenWidth;
        screenHeight = GameState.screenHeight;
        // For a 320-pixel-wide screen offsetX is (320 - 240) >> 1 = 40; screens smaller than 240
        // by 320 give negative offsets.
        offsetX = (GameState.screenWidth - 240) >> 1;
        offsetY = (GameState.screenHeight - 320) >> 1;
        try {
            this.buffer = Image.createImage(screenWidth, screenHeight);
            this.bufferGraphics = this.buffer.getGraphics();
            loadImage("/touch_arrow");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends scene at the end of the chain so it becomes the deepest and gets input; clearing
     * keyState keeps the key that opened it from reaching it, and its anchor bytes choose the
     * soft-key icons.
     */
    public final void pushPanel(Panel scene, boolean repaint) {
        if (this.topScene == null) {
            this.topScene = scene;
        } else {
            this.topScene.pushChild(scene, repaint);
        }
        clearKeyState();
        resetSoftKeys();
        setSoftKeys(scene.anchorX, scene.anchorY);
    }

    public final void setPendingScene(Panel scene) {
        this.pendingScene = scene;
    }

    public final void popAllScenes() {
        while (this.topScene != null) {
            popPanel(false);
        }
    }

    /**
     * Walks to the deepest panel, giving every panel above it the repaint flag; removing the only
     * panel empties the chain, otherwise the new deepest panel's anchors restore the soft keys.
     */
    public final void popPanel(boolean repaint) {
        if (this.topScene == null) return;
        Panel scene = this.topScene;
        Panel parent = null;
        while (scene.child != null) {
            parent = scene;
            parent.setNeedsRepaint(repaint);
            scene = scene.child;
        }
        clearKeyState();
        resetSoftKeys();
        if (parent == null) {
            this.topScene.release();
            this.topScene = null;
        } else {
            scene.release();
            parent.child = null;
            setSoftKeys(parent.anchorX, parent.anchorY);
        }
        System.gc();
    }

    /**
     * Returns the deepest panel of the chain, the one receiving input, or null when the chain is
     * empty.
     */
    public final Panel getRootScene() {
        if (this.topScene == null) return null;
        Panel scene = this.topScene;
        while (scene.child != null) {
            scene = scene.child;
        }
        return scene;
    }

    /**
     * Flags every panel except the deepest, which paintChain paints every frame anyway, to redraw
     * on the next frame.
     */
    public final void repaintScenes() {
        if (this.topScene == null) return;
        Panel scene = this.topScene;
        while (scene.child != null) {
            scene.setNeedsRepaint(true);
            scene = scene.child;
        }
    }

    /**
     * Each frame handles either a pending scene or input plus painting, never both, so a newly
     * pushed scene is first painted on the following frame.
     */
    public final void run() {
        this.running = true;
        while (this.running) {
            try {
                // Actor.paused adds a single 500 ms stall before the frame and is then cleared.
                if (Actor.paused) {
                    GameState.sleep(500L);
                    Actor.paused = false;
                }
                this.frameStartTime = System.currentTimeMillis();
                if (!this.hidden) {
                    if (this.pendingScene != null) {
                        pushPanel(this.pendingScene, false);
                        this.pendingScene.onShow();
                        this.pendingScene = null;
                    } else if (this.topScene != null) {
                        this.topScene.dispatchKey(keyState);
                        refresh();
                    }
                }
                // Pads each frame to 20 ms: a 7 ms frame sleeps 13 ms, while a frame of 20 ms or
                // more still sleeps 2 ms.
                this.frameTime = System.currentTimeMillis() - this.frameStartTime;
                if (this.frameTime < 20L) {
                    Thread.sleep(20L - this.frameTime);
                } else {
                    Thread.sleep(2L);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        this.midlet.notifyDestroyed();
    }

    public final void stopLoop() {
        this.running = false;
    }

    public static int getKeyState() {
        return keyState;
    }

    public static void clearKeyState() {
        keyState = 0;
    }

    /**
     * Translates a raw key code into keyState: directions 1, 2, 4 and 8, fire 16, and the fixed
     * codes below, which Panel.dispatchKey and the scenes compare against.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 0) {
            keyState = 0;
            return;
        }
        try {
            // getGameAction throws for codes the device does not recognise, so failures fall
            // through to the explicit table.
            int action = getGameAction(keyCode);
            if (action == Canvas.UP) { keyState = 1; return; }
            if (action == Canvas.DOWN) { keyState = 2; return; }
            if (action == Canvas.LEFT) { keyState = 4; return; }
            if (action == Canvas.RIGHT) { keyState = 8; return; }
            if (action == Canvas.FIRE) { keyState = 16; return; }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback for numeric keys and their QWERTY equivalents, then soft keys
        if (keyCode == '2') { keyState = 1; return; }           // numeric 2
        if (keyCode == 't') { keyState = 1; return; }           // QWERTY key
        if (keyCode == '8') { keyState = 2; return; }    // numeric 8
        if (keyCode == 'b') { keyState = 2; return; }    // QWERTY key
        if (keyCode == '4') { keyState = 4; return; }   // numeric 4
        if (keyCode == 'f') { keyState = 4; return; }   // QWERTY key
        if (keyCode == '6') { keyState = 8; return; }    // numeric 6
        if (keyCode == 'h') { keyState = 8; return; }   // QWERTY key
        if (keyCode == '5') { keyState = 16; return; }    // numeric 5
        if (keyCode == 'g') { keyState = 16; return; }   // QWERTY key
        if (keyCode == '1') { keyState = 80; return; } // numeric 1
        if (keyCode == 'r') { keyState = 80; return; } // QWERTY key
        if (keyCode == '3') { keyState = 81; return; } // numeric 3
        if (keyCode == 'y') { keyState = 81; return; } // QWERTY key
        if (keyCode == '7') { keyState = 83; return; } // numeric 7
        if (keyCode == 'v') { keyState = 83; return; } // QWERTY key
        if (keyCode == '9') { keyState = 84; return; }   // numeric 9
        if (keyCode == 'n') { keyState = 84; return; }   // QWERTY key
        if (keyCode == '0') { keyState = 85; return; } // numeric 0
        if (keyCode == 'w') { keyState = 85; return; } // QWERTY key
        if (keyCode == '#') { keyState = 87; return; } // numeric #
        if (keyCode == 't') { keyState = 87; return; } // QWERTY key
        if (keyCode == '*') { keyState = 86; return; } // numeric *
        if (keyCode == 'u') { keyState = 86; return; } // QWERTY key
        // These codes become 25 and 64, which Panel.dispatchKey sends to the listener's onLeftSoft
        // and onRightSoft.
        if (keyCode == -6 || keyCode == -21 || keyCode == -202 || keyCode == 21 || keyCode == -11) {
            keyState = 25; return;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == -203 || keyCode == 22 || keyCode == -8) {
            keyState = 64; return;
        }
        // Unmatched codes are stored unchanged, so scenes can still see them.
        keyState = keyCode;
    }

    /**
     * Taps go straight to the chain on the UI thread, while keys wait for the loop.
     */
    public final void pointerPressed(int x, int y) {
        if (this.topScene != null) {
            this.topScene.dispatchPointer(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        keyState = 0;
    }

    public final void keyReleased(int keyCode) {
        keyState = 0;
    }

    public final void setSoftKeys(byte left, byte right) {
        this.leftSoftState = left;
        this.rightSoftState = right;
    }

    public final void resetSoftKeys() {
        this.leftSoftState = -1;
        this.rightSoftState = -1;
    }

    /**
     * Cuts the sheet row by row, left to right, so index = row * cols + col; a 100 by 64 sheet
     * with 32 by 32 cells gives 3 columns and 2 rows, and the 4 leftover pixels on the right are
     * dropped.
     */
    private static Image[] splitImage(Image image, int cellWidth, int cellHeight) {
        int cols = image.getWidth() / cellWidth;
        int rows = image.getHeight() / cellHeight;
        Image[] tiles = new Image[cols * rows];
        int idx = 0;
        for (int y = 0, row = 0; row < rows; row++, y += cellHeight) {
            for (int x = 0, col = 0; col < cols; col++, x += cellWidth) {
                tiles[idx++] = Image.createImage(image, x, y, cellWidth, cellHeight, Sprite.TRANS_NONE);
            }
        }
        return tiles;
    }

    /**
     * Returns null instead of throwing when loading or cutting fails, for example when loadImage
     * returns null.
     */
    public static Image[] loadImages(String path, int cellWidth, int cellHeight) {
        Image[] result = null;
        try {
            result = splitImage(loadImage(path), cellWidth, cellHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel left, up, right and down-right,
     * then once in fillColor on top; the graphics colour is left as fillColor.
     */
    public static void drawText(String text, int x, int y, int fillColor, int outlineColor, int anchor, Graphics graphics) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * flipH from -6 to -1 picks a Sprite transform and outline picks its partner; any other value
     * draws nothing. The clip is set to the target area and not restored, so later drawing needs
     * to reset it.
     */
    public static void drawRegion(Image image, int regionX, int regionY, int width, int height, int flipH, boolean outline, int x, int y, Graphics graphics) {
        switch (flipH) {
            case -6:
                if (outline) {
                    // A 90-degree turn makes the result height wide and width tall, shifted so its
                    // right edge stays at x + width: width 40, height 20 and x 0 draw 20 pixels
                    // wide starting at 20.
                    graphics.setClip((x + width) - height, y, height, width);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_MIRROR_ROT90, (x + width) - height, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(x, y, height, width);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_ROT270, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -5:
                if (outline) {
                    graphics.setClip(x, y, width, height);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(x, y, width, height);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -4:
                if (outline) {
                    graphics.setClip((x + width) - height, y, height, width);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_MIRROR_ROT270, (x + width) - height, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(x, y, height, width);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -3:
                if (outline) {
                    graphics.setClip(x, y, width, height);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(x, y, width, height);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -2:
                if (outline) {
                    graphics.setClip(x, y, width, height);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(x, y, width, height);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -1:
                if (outline) {
                    graphics.setClip(x, y, width, height);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(x, y, width, height);
                    graphics.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                break;
        }
    }

    public final void showNotify() {
        if (!this.hidden) return;
        MidiPlayer.restart();
        this.hidden = false;
    }

    /**
     * Stops music and sets both flags: hidden pauses the loop, and pauseMenuShown makes the next
     * paint show the pause screen and the next input resume.
     */
    public final void hideNotify() {
        if (this.hidden) return;
        MidiPlayer.stop();
        this.hidden = true;
        pauseMenuShown = true;
    }

    public static int stringWidth(String text) {
        return smallFont.stringWidth(text);
    }

    /**
     * Paths without the EXT_BIN ending get EXT_PNG appended; EXT_BIN files are read whole,
     * decompressed and decoded from memory, other paths load as resources. Any failure prints the
     * trace and returns null.
     */
    public static Image loadImage(String path) {
        try {
            if (!path.endsWith(GameText.binExt)) {
                // While GameScreen.building is set a fresh StringBuffer is used; otherwise the
                // shared GameState.textBuffer is cleared and overwritten.
                if (GameScreen.building) {
                    path = new StringBuffer().append(path).append(GameText.EXT_PNG).toString();
                } else {
                    GameState.textBuffer.setLength(0);
                    GameState.textBuffer.append(path);
                    GameState.textBuffer.append(GameText.EXT_PNG);
                    path = GameState.textBuffer.toString();
                }
            }
            if (path.endsWith(GameText.binExt)) {
                DataInputStream dis = new DataInputStream(GameState.openResourceStream(path));
                byte[] compressed = new byte[dis.available()];
                dis.readFully(compressed);
                dis.close();
                byte[] decompressed = Decompressor.decompress(compressed);
                return Image.createImage(decompressed, 0, decompressed.length);
            } else {
                return Image.createImage(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the index where the first line ends, or 0 when all of text fits. A newline at i
     * gives i + 1, just past it; an overflow at i gives i, so with 6-pixel characters and maxWidth
     * 20 the fourth character overflows and the line is 3 long. Overflow on the first character
     * still gives 1, so each line takes at least one character.
     */
    private static int lineBreakIndex(String text, int maxWidth, boolean wordWrap) {
        int lastBreak = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                return i == 0 ? lastBreak + 1 : lastBreak + 2;
            }
            width += smallFont.charWidth(text.charAt(i));
            if (width > maxWidth) {
                // The break moves back to just after the last character below '0' or at 128 and
                // above, such as a space; if none is found the break stays where it was.
                if (wordWrap) {
                    int back = lastBreak;
                    while (back >= 0) {
                        if (text.charAt(back) < 48 || text.charAt(back) >= 128) {
                            lastBreak = back;
                            break;
                        }
                        back--;
                    }
                }
                return lastBreak + 1;
            }
            lastBreak = i;
        }
        return 0;
    }

    /**
     * The last entry is the unbroken remainder of the text, which may be empty.
     */
    public static String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        wrapText(lines, text, maxWidth);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Appends lines until lineBreakIndex reports that the rest fits, dropping each line's trailing
     * newline; the leftover is added last, so text ending in a newline yields a final empty line.
     */
    public static void wrapText(Vector output, String text, int maxWidth) {
        try {
            int breakIdx;
            while ((breakIdx = lineBreakIndex(text, maxWidth, false)) != 0) {
                String line;
                if (text.charAt(breakIdx - 1) == '\n') {
                    line = text.substring(0, breakIdx - 1);
                } else {
                    line = text.substring(0, breakIdx);
                }
                output.addElement(line);
                text = text.substring(breakIdx, text.length());
            }
            output.addElement(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * serviceRepaints makes paint run before this returns, so the loop's frame time includes
     * painting.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        this.bufferGraphics.setFont(smallFont);
        drawGameUi(this.bufferGraphics);
        graphics.drawImage(this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private void drawGameUi(Graphics graphics) {
        if (this.topScene == null) return;
        // The pause screen covers the whole buffer and returns before the scenes paint; pauseText
        // sits just above the middle and resumeHint at seven eighths of the height, 280 on a
        // 320-pixel screen.
        if (pauseMenuShown) {
            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString(this.pauseText, GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString(this.resumeHint, GameState.screenWidth >> 1, GameState.screenHeight - (GameState.screenHeight >> 3), Graphics.HCENTER | Graphics.TOP);
            return;
        }
        this.topScene.paintChain(graphics);
        // Soft-key icons are drawn over the scenes inside the bottom 50 pixels; the clip stays set
        // after this method returns.
        graphics.setClip(0, screenHeight - 50, screenWidth, screenHeight);
        if (this.leftSoftState != 3 && this.leftSoftState == 0) {
            graphics.drawImage(ArpgImages.okImage, 1, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (this.rightSoftState == 1) {
            graphics.drawImage(ArpgImages.cancelImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Edges are excluded: for a rectangle from 0 to 10, a pointer at 0 or 10 is outside.
     */
    public static boolean inRect(int pointerX, int pointerY, int rectLeft, int rectTop, int rectRight, int rectBottom) {
        return pointerX > rectLeft && pointerX < rectRight && pointerY > rectTop && pointerY < rectBottom;
    }
}
