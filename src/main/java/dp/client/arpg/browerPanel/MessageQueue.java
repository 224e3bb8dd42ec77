/*
 * Keeps a short on-screen message log in two parallel static Vectors: one holds wrapped text lines
 * and the other holds the time each line was added. addMessage splits text to the screen width and
 * stamps each piece. drawMessages, run each frame, drops lines older than five seconds from the
 * front, then paints at most the newest four. Every add or remove touches both Vectors, so index i
 * always pairs a line with its time.
 */
package dp.client.arpg.browerPanel;

import dp.client.ImageLoader;
import game.client.arpg.GameState;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageQueue {
    static Vector messages = new Vector();
    static Vector timestamps = new Vector();

    public MessageQueue() {
        final String[] MESSAGE_PREFIXES = new String[]{"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
    final int[] MESSAGE_COLORS = new int[]{0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF};
    }

    public static void addMessage(String s) {
        Vector v = new Vector();
        // The wrap width leaves 2 px on each side, and each wrapped piece gets its own timestamp
        // entry.
        ImageLoader.wrapText(v,s, GameState.screenWidth - 4);
        int count = v.size();
        for (int i = 0; i < count; ++i) {
            messages.addElement(v.elementAt(i));
            timestamps.addElement(new Long(System.currentTimeMillis()));
        }
    }

    public static boolean hasMessages() {
        if (messages.size() > 0) {
            return true;
        }
        return false;
    }

    public static void drawMessages(Graphics g) {
        long time;
        int count = messages.size();
        boolean needRefresh = true;
        int i = 0;
        while (i < count) {
            // drop expired lines from the front until the oldest one is still fresh
            if (needRefresh) {
                time = System.currentTimeMillis();
                if (time - (Long)timestamps.elementAt(i) >= 5000L) {
                    messages.removeElementAt(i);
                    timestamps.removeElementAt(i);
                    --count;
                    continue;
                }
                needRefresh = false;
            }
            if (i > count - 5) {
                MessageQueue.drawMessage(g, i, count);
            }
            ++i;
        }
    }

    private static void drawMessage(Graphics g, int idx, int count) {
        String msg = (String)messages.elementAt(idx);
        // Lines stack upward from 32 px above the bottom edge; with fontHeight 12, the newest line
        // (count - idx = 1) is at screenHeight - 46.
        int y = GameState.screenHeight - (ImageLoader.fontHeight + 2) * (count - idx) - 32;
        g.setClip(1, y, GameState.screenWidth, ImageLoader.fontHeight + 2);
        ImageLoader.drawText(msg,1, y, 0xFFFFFF,0,20, g);
    }

    public static void clearMessages() {
        if (messages != null) {
            messages.removeAllElements();
        }
        if (timestamps != null) {
            timestamps.removeAllElements();
        }
    }
}
