/*
 * Wraps either a ScrollingText built from a string or a ScrollMenu supplied by the caller.
 * usesPanel picks which one receives keys, painting, pointer input and release. The text
 * constructor sizes and places the text view from align, while the menu constructor copies the
 * menu's anchor. Taps in the corners of the bottom 32-pixel strip go to the listener as tab or
 * back events. Other taps go to the wrapped view, and a tap it accepts is reported as a tab event.
 */
package app.client.gui;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.GameState;

import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Panel {
	boolean usesPanel;
	ScrollingText textView;
	ScrollMenu customPanel;

	public MessageBox(String text, String title, byte kind, byte style, byte align, int x, int y) {
		int defaultWidth = GameState.screenWidth;
		// The box is tall enough for four lines. With fontHeight 12 the height is 14 << 2 = 56.
		int h = (ImageLoader.fontHeight + 2) << 2;
		// align must be 0–4, because any other value leaves textView null for the calls below. For
		// 0–2 the x and y arguments are replaced, while 3 and 4 keep them.
		switch (align) {
		case 0:
		case 1:
		case 2:
			if (align == ALIGN_CENTER) {
				x = 0;
				// Subtraction binds tighter than the shift, so this centres the box vertically. On
				// a 320-pixel-high screen with h 56, y = 264 >> 1 = 132.
				y = GameState.screenHeight - h >> 1;
			} else if (align == ALIGN_TOP) {
				x = 0;
				y = 0;
			} else if (align == ALIGN_BOTTOM) {
				x = 0;
				y = GameState.screenHeight - h;
			}
			textView = new ScrollingText(x, y, defaultWidth, h);
			break;
		case 3:
			textView = new ScrollingText(x, y, GameState.screenWidth, GameState.screenHeight);
			break;
		case 4:
			textView = new ScrollingText(x, y, GameState.screenWidth, h);
			break;
		}
		textView.setText(text);
		if (title != null)
			textView.setTitle(title);
		// Align 1 makes the text view draw its list-item frame.
		textView.setAlign((byte) 1);
		setAnchor(kind, style);
		usesPanel = false;
		return;
	}

	public MessageBox(ScrollMenu customPanel) {
		this.customPanel = customPanel;
		setAnchor(customPanel.getAnchorX(), customPanel.getAnchorY());
		usesPanel = true;
	}

	public final void onShow() {

	}

	public final void handleKey(int keyCode) {
		if (usesPanel)
			customPanel.handleKey(keyCode);
		else
			textView.handleKey(keyCode);
	}

	/**
	 * Returns -1 when the box was built from text.
	 */
	public final int getSelectedIndex() {
		if (customPanel != null)
			return customPanel.getSelection();
		else
			return -1;
	}

	public final void paint(Graphics g) {
		if (usesPanel)
			customPanel.paint(g);
		else
			textView.paint(g);
	}

	public final boolean handlePointer(int x, int y) {
		// The middle of the bottom strip does nothing. Every path returns false.
		if (y > GameState.screenHeight - 32) {
			if (x < 32) {
				if (listener != null)
					listener.onTabEvent(this);
			} else if (x > GameState.screenWidth - 32) {
				if (listener != null)
					listener.onBackPressed(this);
			}
		} else if (usesPanel) {
			if (customPanel.handlePointer(x, y) && listener != null)
				listener.onTabEvent(this);
		} else {
			if (textView.handlePointer(x, y) && listener != null)
				listener.onTabEvent(this);
		}
		return false;
	}

	public final void release() {
		if (usesPanel) {
			if (customPanel != null) {
				customPanel.release();
				customPanel = null;
			}
		} else {
			if (textView != null) {
				textView.release();
				textView = null;
			}
		}
	}

	static final byte ALIGN_CENTER = 0, ALIGN_TOP = 1, ALIGN_BOTTOM = 2;
}
