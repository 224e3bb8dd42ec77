/*
 * Draws a translucent colour overlay that fades out over a number of steps and then removes itself
 * from the panel stack. The constructor builds one 80×80 ARGB tile. paint covers the screen with
 * that tile, either once per frame when tiled or stacked fadeSteps times otherwise, so the
 * non-tiled overlay thins as the count drops. handleKey acts as the step counter: each call lowers
 * fadeSteps, and once the count is negative the panel pops itself, clears the fade colour
 * variable, restores the root scene and unpauses the game.
 */
package app.client.gui;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.GameScreen;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import game.client.arpg.QuestScript;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FadeScreen extends Panel {
	boolean tiled;
	Image tile;
	int tileWidth, tileHeight, fadeSteps;

	public FadeScreen(int color, int fadeFactor, boolean tiled) {
		fadeSteps = fadeFactor;
		// fadeFactor must be nonzero because the alpha divides by it. With fadeFactor 10, 255 / 10
		// = 25, which doubles to an alpha of 50 for each layer.
		tile = createTile(80, 80, color, (255 / fadeSteps) << 1);
		tileWidth = tile.getWidth();
		tileHeight = tile.getHeight();
		this.tiled = tiled;
		if (!this.tiled)
			GameScreen.instance.setAlwaysRepaint(true);
	}

	public final void onShow() {

	}

	public final void handleKey(int keyCode) {
		// The test runs before the decrement, so a screen that starts at N steps closes on call N
		// + 2. For N = 2 the calls see 2, 1, 0 and then -1.
		if (fadeSteps < 0) {
			ImageLoader.panelStack.popPanel(false);
			Panel dialog = ImageLoader.panelStack.getRootScene();
			dialog.setAlwaysRepaint(false);
			QuestScript.removeVariable(GameText.fadeColor);
			dialog.setOverlayOnly(true);
			GameState.paused = false;
		}
		fadeSteps--;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		int width = GameState.screenWidth;
		int height = GameState.screenHeight;
		int tileW = tileWidth;
		int tileH = tileHeight;

		if (this.tiled) {
			// In tiled mode, zero remaining steps paints solid black instead of the tile.
			if (fadeSteps == 0) {
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
			} else {
				for (int y = 0; y < height; y += tileH) {
					for (int x = 0; x < width; x += tileW)
						g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			// The layers stack. Ten layers of alpha 50 give a nearly opaque cover, and each
			// decrement removes one layer.
			for (int n = 0; n < fadeSteps; n++) {
				for (int y = 0; y < height; y += tileH) {
					for (int x = 0; x < width; x += tileW)
						g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private static Image createTile(int width, int height, int color, int alpha) {
		int total = width * height;
		int[] pixels = new int[total];
		GameState.fillDoubling(pixels, (alpha << 24) | color);
		Image tile = Image.createRGBImage(pixels, width, height, true);
		return tile;
	}

	public final boolean handlePointer(int px, int py) {
		return false;
	}

	public final void release() {
		tile = null;
	}
}
