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

    /** The title screen has run onShow (volumeItem is among its last steps); its music question is answered with ok. */
    public static TitleScreen waitForTitle() throws Exception {
        waitFor(() -> TitleScreen.instance != null, 20000);
        if (TitleScreen.instance != answered) {
            answerMusicQuestion('5');
        }
        waitFor(() -> scene() instanceof TitleScreen && ((TitleScreen) scene()).volumeItem != null, 20000);
        return (TitleScreen) scene();
    }

    private static TitleScreen answered;

    /** Waits until the title screen shown last asks the music question (the last step of its onShow) and answers it with the key. */
    public static void answerMusicQuestion(int keyCode) throws Exception {
        waitFor(() -> TitleScreen.instance != null && scene() != null && scene() == TitleScreen.instance.musicDialog, 20000);
        answered = TitleScreen.instance;
        press(keyCode);
        // ok starts the title music inside the frame that handles it; keys wait for the next frame.
        long frame = ImageLoader.panelStack.frameStartTime;
        waitFor(() -> ImageLoader.panelStack.frameStartTime != frame, 5000);
    }

    /**
     * Starts the MIDlet again as after a restart of the phone: a new copy of MicroEmulator, the game and
     * the tests in their own class loader, which shares only javax.microedition.rms with this one, so
     * the record stores written here are there. Runs the named static method of the test class there.
     */
    public static void restart(Class<?> test, String method) throws Exception {
        ClassLoader here = GameHarness.class.getClassLoader();
        ClassLoader rms = new ClassLoader(here.getParent()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.startsWith("javax.microedition.rms.")) {
                    return here.loadClass(name);
                }
                throw new ClassNotFoundException(name);
            }
        };
        String[] path = System.getProperty("java.class.path").split(java.io.File.pathSeparator);
        java.net.URL[] urls = new java.net.URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new java.io.File(path[i]).toURI().toURL();
        }
        try {
            new java.net.URLClassLoader(urls, rms).loadClass(test.getName()).getMethod(method).invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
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

    /** Waits for the title screen, leaves its intro and turns the menu carousel to the entry. */
    public static TitleScreen selectTitleEntry(int entry) throws Exception {
        TitleScreen title = waitForTitle();
        if (TitleScreen.introShowing) {
            press('5');
        }
        while (title.selectedIndex != entry) {
            press('6');
        }
        return title;
    }

    /** GameScreen has run onShow (its last step sets hitRects) and its loading thread has ended. */
    public static void waitForMap() throws Exception {
        waitFor(() -> scene() instanceof GameScreen && ((GameScreen) scene()).hitRects != null
                && GameScreen.loadThread == null, 20000);
    }

    /** Confirms each dialog of map 1's opening scene until the map's catalog scripts run. */
    public static void finishIntro() throws Exception {
        waitFor(() -> {
            if (!(scene() instanceof GameScreen)) {
                press('5');
            }
            return QuestScript.mode == 2 && GameState.slotData[1] == 1;
        }, 60000);
    }

    /** Starts the MIDlet and, unless a game already runs, a new game past map 1's opening scene. */
    public static void enterGame() throws Exception {
        start();
        if (!(scene() instanceof GameScreen)) {
            startNewGame();
            finishIntro();
        }
    }

    /** Puts the hero on a half cell, facing a direction (0 up, 1 down, 2 left, 3 right). */
    public static void placeHero(int x, int y, int direction) {
        GameState.moveActor(GameState.player, x, y);
        GameState.player.setPosition((byte) x, (byte) y);
        GameState.player.playAction(direction);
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

    /** Reads a field the game keeps package-private; owner is an object, or a class for a static field. */
    public static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until the loop starts a frame after this call, so the frame running now has ended. */
    public static void nextFrame() throws Exception {
        long now = System.currentTimeMillis();
        waitFor(() -> ImageLoader.panelStack.frameStartTime > now, 5000);
    }

    /** Opens the in-game menu with the left soft key and steps right until the given tab shows. */
    public static dp.client.arpg.tabbedPanel.TabbedMenuPanel openMenu(Class<?> tab) throws Exception {
        press(-6);
        waitFor(() -> scene() instanceof dp.client.arpg.tabbedPanel.TabbedMenuPanel, 5000);
        dp.client.arpg.tabbedPanel.TabbedMenuPanel menu = (dp.client.arpg.tabbedPanel.TabbedMenuPanel) scene();
        while (!tab.isInstance(menu.getSelected())) {
            press('6');
        }
        return menu;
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
        return (java.util.Vector<?>) field(Class.forName("dp.client.arpg.browerPanel.MessageQueue"), "messages");
    }
}
