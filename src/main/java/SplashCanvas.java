/*
 * Shows two logo images in turn, centered on a full-screen white canvas, blocking the calling
 * thread for about one second each, then drops the images so they can be collected.
 */
import game.client.arpg.GameState;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    Image[] logos;
    int logoIndex;
    int screenWidth;
    int screenHeight;

    public SplashCanvas() {
        try {
            this.logos = new Image[2];
            this.logos[0] = Image.createImage("/logo/splogo.png");
            this.logos[1] = Image.createImage("/logo/logo.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setFullScreenMode(true);
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
    }

    public static void show(Display display) {
        SplashCanvas canvas = new SplashCanvas();
        long duration = 1000L;
        long startTime = System.currentTimeMillis();
        display.setCurrent(canvas);
        canvas.logoIndex = 0;
        // The clock is polled in 100 ms steps, so each logo stays up at least one second and up to
        // about 100 ms longer.
        while (System.currentTimeMillis() - startTime < duration) {
            canvas.repaint();
            GameState.sleep(100L);
        }
        canvas.logoIndex = 1;
        long secondStart = System.currentTimeMillis();
        while (System.currentTimeMillis() - secondStart < duration) {
            canvas.repaint();
            GameState.sleep(100L);
        }
        canvas.releaseLogos();
        System.gc();
    }

    private void releaseLogos() {
        this.logos[0] = null;
        this.logos[1] = null;
        this.logos = null;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.logos != null && this.logos[this.logoIndex] != null) {
            // Anchor 3 is HCENTER|VCENTER, so the logo's center sits at the screen center.
            graphics.drawImage(this.logos[this.logoIndex], this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
    }
}
