/*
 * Animates one flame particle that enters from the right edge or near the bottom and drifts up and
 * to the left. update moves a live particle and kills it once it is more than 10 pixels off
 * screen. A dead particle tries respawn on each update, which succeeds only when four masked
 * random bits are all zero. The two sprite images are static: the first constructor loads them,
 * every particle shares them, and releaseImages drops them.
 */
package dp.client.effect;

import game.client.arpg.GameState;

import dp.client.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FlameParticle {
	int kind, edge, x, y, dx, dy;
	boolean alive;
	static Image bigImage, smallImage;

	public FlameParticle() {
		if (bigImage == null)
			bigImage = ImageLoader.loadImage("/flame_big");
		if (smallImage == null)
			smallImage = ImageLoader.loadImage("/flame_small");
	}

	private void respawn() {
		int spawnRadius = 50;
		int speedBase = 1;
		int speedRand = 3;
		int yRespawnRand = 255;
		// spawn only when all masked random bits are zero
		if ((GameState.random.nextInt() & 0x1111) != 0) {
			alive = false;
		} else {
			// nextInt() % 3 can be negative, so abs maps the result into 0–2.
			kind = Math.abs(GameState.random.nextInt() % 3);
			edge = GameState.random.nextInt() & 1;
			switch (edge) {
			case EDGE_RIGHT:
				x = GameState.screenWidth;
				// The masks keep values non-negative even when abs returns a negative number. y
				// lands in 0–255, and each speed is its base plus 0–3.
				y = Math.abs(GameState.random.nextInt()) & yRespawnRand;
				dx = -((Math.abs(GameState.random.nextInt()) & speedRand) + speedBase);
				break;
			// Particles from both edges move left. Here dx ends up between -1 and -4.
			case EDGE_BOTTOM:
				x = Math.abs(GameState.random.nextInt()) & yRespawnRand;
				y = GameState.screenHeight - spawnRadius;
				dx = (Math.abs(GameState.random.nextInt()) & speedRand) + speedBase;
				dx = -dx;
				break;
			}
			switch (kind) {
			case TYPE_FIRE:
				// Vertical speed is always upward: fire moves -2 to -5, spark -1 to -4 and ember
				// -1 to -2.
				dy = -((Math.abs(GameState.random.nextInt()) & speedRand) + 2);
				break;
			case TYPE_SPARK:
				dy = -((Math.abs(GameState.random.nextInt()) & speedRand) + speedBase);
				break;
			case TYPE_EMBER:
				dy = -((Math.abs(GameState.random.nextInt()) & 1) + speedBase);
				break;
			}
			alive = true;
		}
	}

	public final void update() {
		int cullMargin = 10;
		if (alive) {
			x += dx;
			y += dy;
			// No bottom check is needed because dy is always negative.
			if (x < -cullMargin || y < -cullMargin || x > GameState.screenWidth + cullMargin)
				alive = false;
			else
				return;
		}
		respawn();
	}

	public final void paint(Graphics targetGraphics) {
		if (!alive)
			return;
		switch (kind) {
		case TYPE_FIRE:
			// The images are null after releaseImages, and these kinds are then skipped.
			if (bigImage != null) {
				targetGraphics.setClip(x, y, 12, 12);
				targetGraphics.drawImage(bigImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case TYPE_SPARK:
			if (smallImage != null) {
				targetGraphics.setClip(x, y, 8, 8);
				targetGraphics.drawImage(smallImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case TYPE_EMBER:
			// Embers use no image: they are a filled 3×3 square with a yellow centre pixel.
			targetGraphics.setClip(x, y, 3, 3);
			targetGraphics.setColor(14236941);
			targetGraphics.fillRect(x, y, 3, 3);
			targetGraphics.setColor(0xFFFF00);
			targetGraphics.drawLine(x + 1, y + 1, x + 1, y + 1);
			break;
		}
	}

	public static void releaseImages() {
		bigImage = null;
		smallImage = null;
	}

	static final byte TYPE_FIRE = 0, TYPE_SPARK = 1, TYPE_EMBER = 2, EDGE_RIGHT = 0, EDGE_BOTTOM = 1;
}
