/*
 * Shows dialogue at the bottom of the screen two lines at a time, with an optional name tag above
 * its left edge and a face portrait above its right edge. setText lays the string out into the
 * static lines vector, which every instance shares, and sizes the box to two lines. advance
 * requests a one-line scroll that paint then animates. isFinished reports when the last page is
 * showing, and a tap on the last page hides the bubble and pops it from the panel stack.
 */
package app.client.gui;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.ArpgImages;
import game.client.arpg.EventActions;
import game.client.arpg.GameState;
import game.client.arpg.GameText;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpeechBubble extends Panel {
	final int lineHeight = ImageLoader.fontHeight + 2,
			lineStep = lineHeight >> 2;
	boolean scrolling;
	int currentLine, linesPerPage, lineCount, wrapWidth, textX = 6, textY = 6,
			scrollOffset;
	/**
	 * This vector is static, so every bubble shares and overwrites the same layout.
	 */
	static Vector lines;
	String title;
	int titleWidth;
	byte faceIndex = -1;
	public byte lastFace = -1;
	boolean hasFace;
	static String facePrefix = "/face";
	public Image face;
	int faceWidth, faceHeight;

	public SpeechBubble() {
		wrapWidth = GameState.screenWidth;
	}

	public final void onShow() {

	}

	public final void setTitle(String title) {
		this.title = null;
		this.title = title;
		titleWidth = ImageLoader.stringWidth(this.title);
	}

	public final void setFace(byte faceIndex) {
		// -1 clears the portrait and resets lastFace, so the next real index loads again.
		if (faceIndex == -1) {
			hasFace = false;
			face = null;
			lastFace = -1;
			return;
		}
		this.faceIndex = faceIndex;
		hasFace = true;
		// The image loads only when the index changes. The path is the prefix, then the index
		// digits, then the binary extension.
		if (lastFace != this.faceIndex) {
			GameState.textBuffer.setLength(0);
			GameState.textBuffer.append(facePrefix);
			GameState.textBuffer.append(faceIndex);
			GameState.textBuffer.append(GameText.binExt);
			face = null;
			face = ImageLoader.loadImage(GameState.textBuffer.toString());
			lastFace = this.faceIndex;
			faceWidth = face.getWidth();
			faceHeight = face.getHeight();
		}
	}

	public final void setText(String text) {
		int width = wrapWidth;
		if (lines == null)
			lines = new Vector();
		else
			lines.removeAllElements();
		lineCount = TextLayout.layout(text, 0xFFFFFF, textX, width, lines);
		linesPerPage = 2;
		currentLine = 0;
		// The height is two lines plus textY padding above and below. With fontHeight 12 that is 2
		// * 14 + 12 = 40.
		super.setSize(width, linesPerPage * lineHeight + (textY << 1));
		super.setPosition(0, GameState.screenHeight - height);
	}

	public final void handleKey(int keyCode) {
		if (handleBaseKey(keyCode))
			return;
		else if (keyCode == 2)
			advance();
	}

	public final void advance() {
		// A scroll is requested only while lines remain beyond the current two-line page.
		if (currentLine < lineCount - linesPerPage)
			scrolling = true;
	}

	public final boolean isFinished() {
		// With 5 lines, the bubble counts as finished once currentLine reaches 3.
		if (currentLine >= lineCount - linesPerPage)
			return true;
		return false;
	}

	public final void paint(Graphics g) {
		int titleExtraW = 20;
		int titleExtraH = 6;
		int titlePad = 3;
		g.setClip(left, top, width, height);
		drawDefaultFrame(g, left, top, width, height);
		if (hasFace && face != null) {
			// The portrait hangs above the box. It is anchored bottom-right at the box's top-right
			// corner and clipped to its own size.
			g.setClip(left + width - faceWidth, top - faceHeight, faceWidth,
					faceHeight);
			g.drawImage(face, left + width, top, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (title != null) {
			// The name tag is 20 pixels wider and 6 pixels taller than its text.
			int bubbleW = titleWidth + titleExtraW;
			int bubbleH = ImageLoader.fontHeight + titleExtraH;
			int titleX = left;
			int titleY = top - bubbleH;
			g.setClip(titleX, titleY, bubbleW, bubbleH);
			drawFrame(g, ArpgImages.roleNameImages, titleX, titleY, bubbleW,
					bubbleH, ArpgImages.roleNameWidth, ArpgImages.roleNameHeight);
			g.setClip(titleX, titleY, bubbleW, bubbleH);
			g.setColor(16777215);
			g.drawString(title, titleX + (bubbleW >> 1), titleY + titlePad,
					Graphics.HCENTER | Graphics.TOP);
		}
		int x = (left + 1) + textX;
		int y = (top + 1) + textY;
		g.setClip(x, y, width, height - (textY << 1));
		TextLayout.draw(x, y - scrollOffset, currentLine, linesPerPage,
				lineHeight, lines, g);
		if (scrolling) {
			scrollOffset += lineStep;
			if (scrollOffset >= lineHeight) {
				scrollOffset = 0;
				scrolling = false;
				currentLine++;
			}
		}
	}

	public final void release() {
		TextLayout line;
		title = null;
		if (lines != null) {
			int size = lines.size();
			for (int i = 0; i < size; i++) {
				line = (TextLayout) lines.elementAt(i);
				line.text = null;
				if (line.parts != null) {
					int parts = line.parts.length;
					for (int p = 0; p < parts; p++)
						line.parts[p] = null;
				}
				line.parts = null;
			}
			// The shared vector is emptied but kept for the next setText.
			lines.removeAllElements();
		}
	}

	public final boolean handlePointer(int x, int y) {
		if (ImageLoader.inRect(x, y, left + ImageLoader.offsetX,
				top + ImageLoader.offsetY,
				left + width + ImageLoader.offsetX,
				top + height + ImageLoader.offsetY)) {
			advance();
			// currentLine changes only in paint, so this check still sees the page that is on
			// screen. A tap therefore closes the bubble only when the last page is already
			// showing.
			if (isFinished()) {
				EventActions.hideSpeechBubble();
				ImageLoader.panelStack.popPanel(false);
			}
		}
		return false;
	}
}
