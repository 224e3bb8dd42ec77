/*
 * Shows word-wrapped text in a framed box, one page of visibleLines lines at a time, with smooth
 * scrolling and an optional scroll bar. setText or setTextWithMargin lays the string out into
 * lines through TextLayout and resets the position. Keys and taps only set scrollDownPending or
 * scrollUpPending. paint draws the page shifted by scrollOffset and moves that offset each frame,
 * changing currentLine once a full step completes. After startDelay, keys act as timed ticks that
 * page down or wrap back to the top.
 */
package app.client.gui;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.ArpgImages;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends Panel {
	final int lineHeight;
	public int visibleLines, currentLine, lineCount;
	Vector lines = null;
	int margin = 3;
	static int color = 0xFFFFFF;
	String title;
	byte align;
	boolean delayActive, autoScroll, scrollDownPending, scrollUpPending;

	long lastTickTime;
	int delay, scrollStep, scrollOffset;

	public ScrollingText(int px, int py, int width, int height) {
		delay = 2000;
		autoScroll = true;
		// Scrolling moves a quarter of the font height per paint. With fontHeight 12 each step is
		// 3 pixels, so one line takes four paints.
		scrollStep = ImageLoader.fontHeight >> 2;
		lineHeight = ImageLoader.fontHeight + 2;
		setSize(width, height);
		setPosition(px, py);
	}

	public final void onShow() {

	}

	public final void setText(String text) {
		if (lines == null) {
			lines = new Vector();
		} else {
			lines.removeAllElements();
		}
		// Eight pixels are held back for padding. A 64-pixel box with lineHeight 14 shows (64 - 8)
		// / 14 = 4 lines.
		visibleLines = (height - 8) / lineHeight;
		currentLine = scrollOffset = 0;
		// The wrap width leaves the margin on both sides plus 2 more pixels.
		lineCount = TextLayout.layout(text, color, margin, width - (margin << 1) - 2, lines);
	}

	public final void setTextWithMargin(String text, int lineMargin) {
		if (lines == null) {
			lines = new Vector();
		} else {
			lines.removeAllElements();
		}
		int minMargin = 3;
		// Margins under 3 are raised to 3.
		if (lineMargin < minMargin)
			lineMargin = minMargin;
		margin = lineMargin;
		visibleLines = (height - 8) / lineHeight;
		currentLine = scrollOffset = 0;
		lineCount = TextLayout.layout(text, color, margin, width - (margin << 1) - 2, lines);
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setAlign(byte alignMode) {
		this.align = alignMode;
	}

	public final void startDelay(int ms) {
		delayActive = true;
		lastTickTime = System.currentTimeMillis();
		delay = ms;
	}

	public final void stopAutoScroll() {
		autoScroll = false;
	}

	public final void handleKey(int keyCode) {
		if (delayActive && !scrollDownPending) {
			long now = System.currentTimeMillis();
			if (now - lastTickTime > delay) {
				if (currentLine < lineCount - visibleLines)
					scrollDownPending = true;
				else
					currentLine = 0;

				lastTickTime = now;
			}
			return;
		}
		if (handleBaseKey(keyCode))
			return;
		// Codes 2, 16 and 25 scroll down and code 1 scrolls up, each only if a line remains in
		// that direction.
		if (keyCode != 2 && keyCode != 16 && keyCode != 25) {
			if (keyCode == 1) {
				if (currentLine > 0)
					scrollUpPending = true;
			}
		} else if (currentLine < lineCount - visibleLines) {
			scrollDownPending = true;
			return;
		}
	}

	public final void release() {
		title = null;
		if (lines != null) {
			for (int i = 0; i < lines.size(); i++) {
				TextLayout line = (TextLayout) lines.elementAt(i);
				int parts = line.parts.length;
				for (int p = 0; p < parts; p++)
					line.parts[p] = null;
				line.parts = null;
				line.text = null;
			}
			lines.removeAllElements();
			lines = null;
		}
	}

	public final boolean handlePointer(int x, int y) {
		// The offsets map panel coordinates to screen coordinates. A tap in the lower half scrolls
		// down and a tap in the upper half scrolls up.
		if (ImageLoader.inRect(x, y, left + ImageLoader.offsetX, top + ImageLoader.offsetY,
				left + width + ImageLoader.offsetX, top + height + ImageLoader.offsetY)) {
			if (y > top + (height >> 1) + ImageLoader.offsetY) {
				if (currentLine < lineCount - visibleLines)
					scrollDownPending = true;
			} else if (currentLine > 0)
				scrollUpPending = true;
		}
		return false;
	}

	public final void paint(Graphics g) {
		int lineSpacing = 4;
		g.setClip(left, top, width, height);
		if (align == 1) {
			drawFrame(g, ArpgImages.listItemImages, left, top, width, height, ArpgImages.listItemWidth,
					ArpgImages.listItemHeight);
		}
		int x = left + margin;
		int padding = 1;
		int y = top + padding + lineSpacing;
		int drawY = y - scrollOffset;
		if (title != null) {
			g.setColor(0xFFFFFF);
			g.drawString(title, x + (width >> 1), drawY, Graphics.HCENTER | Graphics.TOP);
			drawY += lineHeight;
		}
		TextLayout.draw(x, drawY, currentLine, visibleLines, lineHeight, lines, g);
		// The bar shows only when the lines overflow, which also keeps lineCount - visibleLines
		// above zero for the division below.
		if (autoScroll && visibleLines < lineCount) {
			int scrollBarWidth = 7;
			int borderOffset = 1;
			int borderAdj = 2;
			int thumbMin = 2;
			int thumbShift = 10;

			int barH = height - borderAdj - 8;
			int barX = x + width - margin - 6 - 4;
			int barY = y;
			g.setColor(0);
			g.fillRect(barX, barY, scrollBarWidth, barH);
			g.setColor(0x666666);
			g.drawRect(barX - borderOffset, barY - borderOffset, scrollBarWidth, barH + borderOffset);
			// The shift of 10 gives fixed-point fractions. With 4 of 10 lines visible and barH
			// 100, the thumb is (409 * 98) >> 10 = 39 pixels.
			int thumbH = ((visibleLines << thumbShift) / lineCount * (barH - borderAdj)) >> thumbShift;
			if (thumbH < ImageLoader.fontHeight)
				thumbH = ImageLoader.fontHeight;
			int dividerColor = 16290820;
			int thumbY = barY + (((currentLine << thumbShift) / (lineCount - visibleLines)
					* ((barH - borderAdj + thumbMin) - thumbH)) >> thumbShift);
			g.setColor(dividerColor);
			g.fillRect(barX, thumbY, scrollBarWidth - 1, thumbH);
		}
		// The offset moves one step per paint, so scroll speed follows the frame rate. After
		// fontHeight pixels the offset resets and the line index moves by one.
		if (scrollDownPending) {
			scrollOffset += scrollStep;
			if (scrollOffset >= ImageLoader.fontHeight) {
				scrollOffset = 0;
				scrollDownPending = false;
				currentLine++;
			}
		} else if (scrollUpPending) {
			scrollOffset -= scrollStep;
			if (scrollOffset <= -ImageLoader.fontHeight) {
				scrollOffset = 0;
				scrollUpPending = false;
				currentLine--;
			}
		}
	}
}
