/*
 * One piece of floating combat text or icon, chosen by a type code from 0 to 8 and drawn at the
 * position the caller passes. The constructor fixes the type, text and a random sideways drift.
 * paintStep is then called once per frame to draw the label and advance its life counter,
 * returning true once the label is finished, after which release drops its references. The images
 * and digit sizes come from ArpgImages.loadImages.
 */
package game.client.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatingLabel {
	Image			image;
	String			text;
	byte			type;
	/**
	 * Life counter raised by paintStep in shrinking steps; above 70 the label is done.
	 */
	int				ticks;
	int				textWidth;
	String			extraText;
	byte			drift;

	/**
	 * Type 1 measures its digits up front to place the critical word, and type 6 copies its text
	 * for drawing. Types 0, 1 and 6 get a drift, type 7 keeps the given image, and the other types
	 * ignore it.
	 */
	public FloatingLabel(byte t, String text, Image image) {
		this.drift = 0;
		this.type = t;
		this.text = text;
		if (t == 1) {
			this.textWidth = this.text.length() * ArpgImages.injureDigitWidth;
		}
		if (t == 6) {
			this.extraText = this.text;
		}
		switch (t) {
			case 0:
			case 1:
			case 6: {
				int roll;
				// Masking with 17 keeps bits 0 and 4, giving 0, 1, 16 or 17 with equal chance: a
				// quarter of labels drift left, a quarter right, and half stay put.
				if ((roll = GameState.random.nextInt() & 17) == 0) {
					this.drift = -1;
					return;
				}
				if (roll == 1) {
					this.drift = 1;
					return;
				}
				this.drift = 0;
				return;
			}
			case 7: {
				this.image = image;
			}
			default: {
			}
		}
	}

	final boolean paintStep(Graphics g, int x, int y, int z) {
		// A nonzero drift grows by one each frame, so the label speeds up sideways: drifts of -1,
		// -2 and -3 move it 1, 3 and 6 px left in total.
		if (this.drift < 0) {
			this.drift += -1;
		} else if (this.drift > 0) {
			this.drift += 1;
		}
		x += this.drift;
		switch (type) {
		case 0:
			GameState.drawText(text, ArpgImages.injureImage, x, y,
					ArpgImages.injureDigitWidth, ArpgImages.injureDigitHeight,
					z, g);
			break;
		case 1:
			// The critical word is drawn textWidth + 10 px left of the digits and clipped to a 30
			// x 15 box that starts 15 px further left.
			g.setClip(x - textWidth - 10 - 15, y, 30, 15);
			g.drawImage(ArpgImages.criticalWordImage, x - textWidth - 10, y,
					z);
			GameState.drawText(text, ArpgImages.criticalImage, x, y,
					ArpgImages.injureDigitWidth, ArpgImages.injureDigitHeight,
					z, g);
			break;
		case 2:
			g.drawImage(ArpgImages.missImage, x, y, z);
			break;
		case 3:
			g.drawImage(ArpgImages.uplevelImage, x, y, z);
			break;
		case 4:
			GameState.drawText(text, ArpgImages.hpImage, x, y,
					ArpgImages.hpDigitWidth, ArpgImages.hpDigitHeight, z, g);
			break;
		case 5:
			GameState.drawText(text, ArpgImages.mpImage, x, y,
					ArpgImages.hpDigitWidth, ArpgImages.hpDigitHeight, z, g);
			break;
		case 6:
			// Anchor 24 is TOP|RIGHT, so the digits end at x and the hit image, anchored TOP|LEFT,
			// starts there.
			GameState.drawText(extraText, ArpgImages.criticalImage, x, y,
					ArpgImages.injureDigitWidth, ArpgImages.injureDigitHeight,
					24, g);
			g.drawImage(ArpgImages.hitImage, x, y, 20);
			break;
		case 7:
			if (image != null) {
				g.setClip(x - 15, y, 30, 30);
				g.drawImage(image, x, y, z);
			}
			break;
		case 8:
			if (ArpgImages.noMpImage != null) {
				g.setClip(x - 30, y, 60, 20);
				g.drawImage(ArpgImages.noMpImage, x, y, z);
			}
			break;
		default: {
		}
		}
		// Steps of 5, 4, 3, 2 and then 1 slow the counter: starting from 0 it reaches 71 on the
		// 24th call, the first to return true.
		if (ticks < 25) {
			ticks += 5;
		} else if (ticks < 45) {
			ticks += 4;
		} else if (ticks < 57) {
			ticks += 3;
		} else if (ticks < 65) {
			ticks += 2;
		} else if (ticks <= 70) {
			ticks += 1;
		}
		if (ticks > 70) {
			return true;
		}
		return false;
	}

	/**
	 * Type and ticks keep their values.
	 */
	public final void release() {
		text = null;
		extraText = null;
		drift = 0;
		image = null;
	}
}
