package dp.client.arpg.browerPanel;

import dp.client.ImageLoader;
import dp.client.Panel;
import game.client.arpg.ArpgImages;
import game.client.arpg.GameState;
import dp.client.arpg.role.RoleData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Status panel displaying player character attributes and progression:
 * 
 *   HP (health points) - Current / Maximum
 *   MP (energy/mana) - Current / Maximum
 *   Defense stat
 *   Speed stat
 *   Two role levels out of 5
 *   Character sprite animation
 * 
 * Shows 6 attribute lines with labeled icons and current values.
 * Animates the player character portrait.
 * 
 * @see GameState
 */
public final class StatusPanel extends Panel {

	/** Text lines for 6 attribute rows */
	String[] lines;

	/** X/Y draw position for text */
	int drawX;
	int drawY;
	
	/** Panel title image */
	Image titleImage;

	/** Icon images for each attribute label */
	Image[] iconImages;

	/** Animation frame counter for player portrait */
	byte frameIndex = 0;
	
	/** Last animation frame timestamp */
	long lastFrameTime;

	/**
	 * Constructs the Status panel.
	 * 
	 * Loads UI graphics and initializes String array for 6 attribute lines.
	 */
	public StatusPanel() {
		if (titleImage == null) {
			titleImage = ImageLoader.loadImage("/ui_10");
		}
		if (iconImages == null) {
			iconImages = ImageLoader.loadImages("/ui_11", 25, 13); // Attribute icons
		}
		if (lines == null) {
			lines = new String[6]; // 6 attribute rows
		}
		if (ArpgImages.num2Image == null) {
			ArpgImages.num2Image = ImageLoader.loadImage("/num_2"); // Number font
		}
	}

	/**
	 * Refreshes all attribute text lines.
	 */
	public final void onShow() {
		refreshLines();
	}

	/**
	 * Refreshes all 6 attribute text lines with current player stats.
	 * 
	 * Lines:
	 *   [0] HP: player.hp / player.maxHp
	 *   [1] MP: player.energy / player.maxEnergy
	 *   [2] Attack: player.attackPower
	 *   [3] Defense: player.defense
	 *   [4] roleLevels[0] / 5
	 *   [5] roleLevels[1] / 5
	 */
	public final void refreshLines() {
		final int MAX_LEVEL = 5;
		
		lines[0] = null;
		lines[0] = GameState.player.getHp() + "/" + GameState.player.getMaxHp();

		lines[1] = null;
		lines[1] = GameState.player.getEnergy() + "/" + GameState.player.getMaxEnergy();

		lines[2] = null;
		lines[2] = "" + GameState.player.getAttackPower();

		lines[3] = null;
		lines[3] = "" + GameState.player.getDefense();

		lines[4] = null;
		lines[4] = RoleData.equipLevels[0] + "/" + MAX_LEVEL;

		lines[5] = null;
		lines[5] = RoleData.equipLevels[1] + "/" + MAX_LEVEL;
	}

	/**
	 * Handles keyboard input.
	 * 
	 * No actions in this panel.
	 */
	public final void handleKey(int keyCode) {}

	/**
	 * Renders the Status panel content.
	 * 
	 * Layout:
	 *   - Title image and HP/MP values (top right)
	 *   - Player character portrait with animation
	 *   - Attribute value list (lower part)
	 */
	public final void paint(Graphics g) {
		// Title and HP value (top)
		drawX = left + width - 15;
		drawY = top + 10;
		g.drawImage(titleImage, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
		drawY += 22;
		g.drawImage(iconImages[0], drawX - 96, drawY, Graphics.TOP | Graphics.LEFT);
		GameState.drawText(lines[0], ArpgImages.num2Image, drawX, drawY + 3, 7, 10, Graphics.TOP | Graphics.RIGHT, g);

		// MP label and value
		drawY += 15;
		g.drawImage(iconImages[1], drawX - 96, drawY, Graphics.TOP | Graphics.LEFT);
		GameState.drawText(lines[1], ArpgImages.num2Image, drawX, drawY + 3, 7, 10, Graphics.TOP | Graphics.RIGHT, g);

		// Character portrait animation
		drawX = left + 15;
		drawY = top + 60 + 19;
		GameState.player.animations[0].drawFrame(frameIndex, drawX + 15, drawY, g);
		if (shouldAdvanceFrame(220)) {
			frameIndex++;
			if (frameIndex == GameState.player.animations[0].frameCount) {
				frameIndex = 0;
			}
		}

		// Attribute list background
		drawY += 10;
		final int width = this.width - 30;
		final int height = this.height - (drawY - top) - 10;
		Panel.drawFrame(g, ArpgImages.listItemImages, drawX, drawY, width, height, ArpgImages.listItemWidth, ArpgImages.listItemHeight);

		// Draw attribute rows
		g.setClip(left, top, this.width, this.height);
		drawY += (height - 72) >> 1; // Center 4 rows
		for (int i = 0; i < 4; i++) {
			g.drawImage(iconImages[i + 2], drawX + 20, drawY, Graphics.TOP | Graphics.LEFT);
			GameState.drawText(lines[i + 2], ArpgImages.num2Image, left + this.width - 40, drawY + 3, 7, 10, Graphics.TOP | Graphics.RIGHT, g);
			drawY += 18;
		}
	}

	/**
	 * Releases UI resources when panel is closed.
	 */
	public final void release() {
		titleImage = null;
		if (iconImages != null) {
			int len = iconImages.length;
			for (int i = 0; i < len; i++) {
				iconImages[i] = null;
			}
			iconImages = null;
		}
		if (lines != null) {
			int len = lines.length;
			for (int i = 0; i < len; i++) {
				lines[i] = null;
			}
			lines = null;
		}
	}

	/**
	 * Handles pointer/touch press events.
	 * 
	 * @return always false (not used in this panel)
	 */
	public final boolean handlePointer(int x, int y) {
		return false;
	}

	/**
	 * Checks if enough time has elapsed to advance the animation frame.
	 * 
	 * @param delay minimum milliseconds between frames
	 * @return true if frame should advance, false otherwise
	 */
	private boolean shouldAdvanceFrame(long delay) {
		long time;
		if ((time = System.currentTimeMillis()) - lastFrameTime > delay) {
			lastFrameTime = time;
			return true;
		}
		return false;
	}
}
