/*
 * Holds up to six child panels behind a row of text tabs and shows one of them at a time. addTab
 * places each child in the content area under the label row. paint draws the labels, with the
 * selected one in white, and then paints the selected child. Keys 4 and 8 cycle the selection.
 * Other keys, and taps outside the corner strip, go to the selected child.
 */
package app.client.gui;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.GameState;

import javax.microedition.lcdui.Graphics;

public class TabContainer extends Panel {
	protected Panel[] children;
	protected String[] labels;
	protected int count, selected, contentX, contentY;
	protected int padding = 3;

	public TabContainer() {
		// Capacity is fixed at six, so a seventh addTab would run past these arrays.
		children = new Panel[6];
		labels = new String[6];
		super.setSize(GameState.screenWidth, GameState.screenHeight);
		super.setPosition(0, 0);
		contentX = left + padding;
		// The content area starts below one font-height label row plus padding.
		contentY = top + ImageLoader.fontHeight + padding;
	}

	public TabContainer(int x, int y, int width, int height) {
		children = new Panel[6];
		labels = new String[6];
		super.setSize(width, height);
		super.setPosition(x, y);
		contentX = left + padding;
		contentY = top + ImageLoader.fontHeight + padding;
	}

	public void addTab(String label, Panel panel) {
		panel.setPosition(contentX, contentY);
		panel.setSize(width - (padding << 1), height - (padding << 1) - ImageLoader.fontHeight);
		labels[count] = label;
		children[count] = panel;
		count++;
	}

	public final Panel getSelected() {
		// With no tabs added, this returns null.
		return children[selected];
	}

	public void paint(Graphics g) {
		int textYOffset = 2;
		g.setClip(left, top, width, height);
		g.setColor(0x000000);
		g.fillRect(left, top, width, height);
		// With no tabs, only the black background is drawn.
		if (count == 0)
			return;
		int tabPadX = 12;
		int tabMargin = 10;
		int barColor = 0x336600;
		int selTabColor = 0xFFFFFF;
		int normTabColor = 0x666666;
		int tabAlign = Graphics.TOP | Graphics.LEFT;
		int tabX = left + tabPadX;
		int tabY = top + textYOffset;
		g.setColor(barColor);
		g.fillRect(left, tabY, width, ImageLoader.fontHeight);
		for (int i = 0; i < count; i++) {
			int w = ImageLoader.stringWidth(labels[i]);
			if (i == selected)
				ImageLoader.drawText(labels[i], tabX, tabY, selTabColor, 0, tabAlign, g);
			else
				ImageLoader.drawText(labels[i], tabX, tabY, normTabColor, 0, tabAlign, g);
			// Each label starts 10 pixels after the end of the previous label.
			tabX += w + tabMargin;
		}
		children[selected].paint(g);
	}

	public final void handleKey(int keyCode) {
		if (super.handleBaseKey(keyCode))
			return;
		if (count == 0)
			return;
		if (keyCode == 4) {
			selected--;
			// The selection wraps around. With three tabs, moving left from 0 goes to 2.
			if (selected < 0)
				selected = count - 1;
		} else if (keyCode == 8) {
			selected++;
			if (selected >= count)
				selected = 0;
		} else {
			children[selected].handleKey(keyCode);
		}
	}

	public boolean handlePointer(int x, int y) {
		if (y > GameState.screenHeight - 32) {
			if (x < 32) {
				if (listener != null)
					listener.onTabEvent(this);
			} else if (x > GameState.screenWidth - 32) {
				if (listener != null)
					listener.onBackPressed(this);
			}
		} else {
			children[selected].handlePointer(x, y);
		}
		return false;
	}

	public void onShow() {
	}

	public void release() {
		for (int i = 0; i < count; i++) {
			if (children != null)
				children[i].release();
			if (labels != null)
				labels[i] = null;
		}
		children = null;
		labels = null;
	}
}
