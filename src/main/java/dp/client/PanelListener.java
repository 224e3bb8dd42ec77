/*
 * Receives the soft keys, fire and taps of the deepest panel in place of the panel's own
 * handleKey and handlePointer.
 */
package dp.client;

public interface PanelListener {
    /** Left soft key (25). */
    void onTabEvent(Panel source);

    /** Right soft key (64). */
    void onBackPressed(Panel source);

    /** Fire (16), unless the panel set noBackKey. */
    void onFire(Panel source);

    boolean onPointer(Panel source, int x, int y);
}
