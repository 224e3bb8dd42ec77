/*
 * Draws a small tag above a character: either a text value over the frame image from ArpgImages
 * (kind 0) or an animation (kind 1). When blink is set, the tag can bob up by two pixels. Each
 * tick, the caller runs update to advance the bob cycle and, for animations, the frame on a
 * millisecond timer. isAnimationEnd wraps a looping animation or reports that a one-shot one has
 * ended, and it should run before draw so that an out-of-range frame is never drawn.
 */
package dp.client.arpg.role;

import game.client.Frame;
import game.client.arpg.ArpgImages;
import game.client.arpg.GameState;
import javax.microedition.lcdui.Graphics;

public final class HeadTag {
    /**
     * Only the constructors set this: 0 for the text form and 1 for the animation form, which the
     * setters never change.
     */
    public byte kind = 0;
    int width;
    int height;
    String text;
    Frame animation;
    byte frame;
    boolean loop;
    int frameDelay;
    boolean blink;
    int offsetY;
    int tick;
    long lastTime;

    /**
     * The text form caches the frame image's size, because draw uses it both to anchor and to
     * clip.
     */
    public HeadTag(String text, boolean blink) {
        this.text = text;
        this.blink = blink;
        this.width = ArpgImages.numFrameImage.getWidth();
        this.height = ArpgImages.numFrameImage.getHeight();
    }

    public HeadTag(Frame animation, boolean loop, boolean blink, int frameDelay) {
        this.kind = 1;
        this.animation = animation;
        this.loop = loop;
        this.blink = blink;
        this.frameDelay = frameDelay;
    }

    public final void setText(String text, boolean blink) {
        this.text = null;
        this.text = text;
        this.blink = blink;
    }

    public final void setAnimation(Frame animation, boolean loop, boolean blink, int frameDelay) {
        this.animation = null;
        this.animation = animation;
        this.frame = 0;
        this.loop = loop;
        this.blink = blink;
        this.frameDelay = frameDelay;
    }

    /**
     * This check also wraps the frame. A looping animation goes back to frame 0 once frame reaches
     * frameCount, so it never reports an end. Only a non-looping animation past its last frame
     * returns true, and text tags always return false.
     */
    public final boolean isAnimationEnd() {
        switch (kind) {
            case 1:
                if (loop) {
                    if (frame >= animation.frameCount) {
                        frame = 0;
                    }
                } else if (frame >= animation.frameCount) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * The bob cycle lifts the tag by 2 px for ticks 1 to 7 and rests for ticks 8 to 16, then tick
     * returns to 0 on the call that reaches 17.
     */
    public final void update() {
        if (blink) {
            ++tick;
            if (tick < 8) {
                offsetY = -2;
            } else {
                offsetY = 0;
                if (tick > 16) {
                    tick = 0;
                }
            }
        }
        if (kind == 1)
            if (timeReady(frameDelay)) {
                ++frame;
            }
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        switch (kind) {
            case 0:
                // This turns the anchor point into the image's top-left corner. Any other anchor,
                // including LEFT|TOP, leaves x and y as given.
                switch (anchor) {
                    // For example, with width 40 and height 20, centring at (100,50) gives a
                    // top-left of (80,40).
                    case Graphics.HCENTER | Graphics.VCENTER:
                        x -= (width >> 1);
                        y -= height >> 1;
                        break;
                    case Graphics.BOTTOM | Graphics.HCENTER:
                        x -= (width >> 1);
                        y -= height;
                        break;
                    case Graphics.BOTTOM | Graphics.RIGHT:
                        x -= width;
                        y -= height;
                        break;
                    case Graphics.BOTTOM | Graphics.LEFT:
                        y -= height;
                        break;
                    case Graphics.TOP | Graphics.HCENTER:
                        x -= (width >> 1);
                        break;
                    case Graphics.TOP | Graphics.RIGHT:
                        x -= width;
                        break;
                }
                // The clip keeps the text inside the frame image and stays set after draw returns.
                g.setClip(x, y + offsetY, width, height);
                g.drawImage(ArpgImages.numFrameImage, x, y + offsetY, Graphics.LEFT | Graphics.TOP);
                // The text starts 8 px right and 6 px down inside the frame and uses the
                // keyNumImage glyphs with the fixed values 9 and 11.
                x += 7;
                y += 6;
                x += 1;
                GameState.drawText(text, ArpgImages.keyNumImage, x, y + offsetY, 9, 11, Graphics.LEFT | Graphics.TOP, g);
                break;
            case 1:
                // Animations ignore the anchor, and only the bob offset is added to y.
                animation.drawFrame(frame, x, y += offsetY, g);
                break;
        }
    }

    /**
     * The elapsed time must strictly exceed the delay. Because lastTime starts at 0, the first
     * call always passes.
     */
    private boolean timeReady(int delay) {
        long now;
        if (((now = System.currentTimeMillis()) - lastTime) > delay) {
            lastTime = now;
            return true;
        }
        return false;
    }

    public final void release() {
        animation = null;
    }
}
