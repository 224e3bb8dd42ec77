package game.client.arpg;

import dp.client.ImageLoader;
import dp.client.Panel;

/**
 * Starts GameMIDlet inside MicroEmulator's headless host in this JVM, the way a phone runs it,
 * and drives it through the canvas's key and pointer callbacks.
 */
public final class GameHarness {
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                    "--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "240", "320", "GameMIDlet" }));
            host.setDaemon(true);
            host.start();
        }
        // Font and Image need the host's device, so game classes are touched only after it exists.
        waitFor(() -> org.microemu.device.DeviceFactory.getDevice() != null, 20000);
        waitFor(() -> ImageLoader.panelStack != null && ImageLoader.panelStack.getRootScene() != null, 20000);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // state not ready yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** The title screen has run onShow (volumeItem is among its last steps). */
    public static TitleScreen waitForTitle() throws Exception {
        waitFor(() -> scene() instanceof TitleScreen && ((TitleScreen) scene()).volumeItem != null, 20000);
        return (TitleScreen) scene();
    }

    /** From the title screen's intro, "新的开始" (menu entry 0), until the first map is shown. */
    public static void startNewGame() throws Exception {
        TitleScreen title = waitForTitle();
        if (TitleScreen.introShowing) {
            press('5');
        }
        while (title.selectedIndex != 0) {
            press('4');
        }
        press('5');
        waitForMap();
    }

    /** GameScreen has run onShow (its last step sets hitRects) and its loading thread has ended. */
    public static void waitForMap() throws Exception {
        waitFor(() -> scene() instanceof GameScreen && ((GameScreen) scene()).hitRects != null
                && GameScreen.loadThread == null, 20000);
    }

    /** Holds a raw key down for the given time. */
    public static void hold(int keyCode, long millis) throws Exception {
        ImageLoader.panelStack.keyPressed(keyCode);
        Thread.sleep(millis);
        ImageLoader.panelStack.keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static Panel scene() {
        return ImageLoader.panelStack.getRootScene();
    }

    /** Presses and releases a raw key code, leaving the loop a few frames to see it. */
    public static void press(int keyCode) throws Exception {
        ImageLoader.panelStack.keyPressed(keyCode);
        Thread.sleep(120);
        ImageLoader.panelStack.keyReleased(keyCode);
        Thread.sleep(60);
    }

    public static void tap(int x, int y) throws Exception {
        ImageLoader.panelStack.pointerPressed(x, y);
        ImageLoader.panelStack.pointerReleased(x, y);
        Thread.sleep(80);
    }

    /** The text of the message box on top, line by line (its text view keeps laid-out lines). */
    public static String dialogText() throws Exception {
        Object view = field(scene(), "textView");
        StringBuilder text = new StringBuilder();
        for (Object line : (java.util.Vector<?>) field(view, "lines")) {
            text.append(field(line, "text"));
        }
        return text.toString();
    }

    /** The lines MessageQueue shows at the top of the map. */
    public static java.util.Vector<?> messages() throws Exception {
        java.lang.reflect.Field f = Class.forName("dp.client.arpg.browerPanel.MessageQueue").getDeclaredField("messages");
        f.setAccessible(true);
        return (java.util.Vector<?>) f.get(null);
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
