/*
 * Boots the game the first time the platform starts the MIDlet, then maps later start and pause
 * calls onto the shared canvas's show and hide handlers.
 */
import game.client.GameBootstrap;
import dp.client.ImageLoader;
import game.client.arpg.GameState;
import game.client.arpg.TitleScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    Display display;
    static ImageLoader game;

    protected void startApp() {
        try {
            // game is static, so only the first startApp runs setup; SplashCanvas.show blocks
            // about two seconds before the canvas and its loop thread are created.
            if (game == null) {
                GameState.saveAllSlots();
                GameBootstrap.init(this);
                if (!GameBootstrap.hasSave) {
                    GameState.setSaveState((byte) 0, true);
                }
                display = Display.getDisplay(this);
                SplashCanvas.show(display);
                game = ImageLoader.getInstance(this);
                game.setPendingScene(new TitleScreen());
                display.setCurrent(game);
            } else {
                game.showNotify();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void pauseApp() {
        game.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
