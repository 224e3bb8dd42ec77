/*
 * Builds the full-screen menu with five tabs, one each of StatusPanel, UpgradePanel, RoomPanel,
 * AchievementPanel and SaveMenuPanel. The tabs appear as image icons inside a frame below the sign
 * image. The panel listens to itself and its tabs. Corner taps and fire events reach onTabEvent,
 * which acts only on events from this panel and then passes them to the upgrade or save tab if
 * that tab is selected. Back pops the menu. The tabs are created in onShow, so it must run before
 * paint or input touch children[selected].
 */
package dp.client.arpg.tabbedPanel;

import dp.client.ImageLoader;
import dp.client.Panel;
import dp.client.PanelListener;
import game.client.arpg.ArpgImages;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import dp.client.arpg.browerPanel.AchievementPanel;
import dp.client.arpg.browerPanel.RoomPanel;
import dp.client.arpg.browerPanel.SaveMenuPanel;
import dp.client.arpg.browerPanel.StatusPanel;
import dp.client.arpg.browerPanel.UpgradePanel;
import app.client.gui.TabContainer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabbedMenuPanel extends TabContainer implements PanelListener {
	public StatusPanel firstTab;
	UpgradePanel secondTab;
	RoomPanel thirdTab;
	AchievementPanel fourthTab;
	public SaveMenuPanel fifthTab;
	Image[] tabIcons;

	public TabbedMenuPanel() {
		super();
		setAnchor((byte) 0, (byte) 1);
		// Sending its own events to itself lets the corner-tap handling reach onTabEvent and
		// onBackPressed here.
		listener = this;
		if (tabIcons == null)
			tabIcons = ImageLoader.loadImages("/system_menu", 41, 19);
		if (ArpgImages.backgroundImage == null)
			ArpgImages.backgroundImage = ImageLoader.loadImage("/background");
	}

	public final void onShow() {
		// Each call appends five more tabs, and the inherited arrays hold six.
		firstTab = new StatusPanel();
		addTab(GameText.tabNames[0], firstTab);
		firstTab.onShow();
		firstTab.listener = this;
		secondTab = new UpgradePanel();
		addTab(GameText.tabNames[1], secondTab);
		secondTab.onShow();
		secondTab.listener = this;
		thirdTab = new RoomPanel();
		addTab(GameText.tabNames[2], thirdTab);
		thirdTab.onShow();
		thirdTab.listener = this;
		fourthTab = new AchievementPanel();
		addTab(GameText.tabNames[3], fourthTab);
		fourthTab.onShow();
		fourthTab.listener = this;
		fifthTab = new SaveMenuPanel();
		addTab(GameText.tabNames[4], fifthTab);
		fifthTab.onShow();
		fifthTab.listener = this;
	}

	public final void addTab(String label, Panel tab) {
		int frameWidth = 205;
		// This centres a 205-pixel body. Tab panels start below the sign image, a 6-pixel gap and
		// the 19-pixel icon row.
		int x = (width - frameWidth) >> 1;
		int tabTop = ArpgImages.signImage.getHeight() + 6;
		int tabHeight = 19;
		int bodyY = tabTop + tabHeight;
		int outerBorder = 6;
		int bottomPad = 10;
		// The height leaves room for the border, one more icon-row height and the bottom padding.
		// With height 320 and a 40-pixel sign, bodyY is 65 and the panel is 320 - 65 - 6 - 19 - 10
		// = 220 pixels high.
		int panelHeight = (height - bodyY) - outerBorder - tabHeight - bottomPad;
		tab.setPosition(x, bodyY);
		tab.setSize(frameWidth, panelHeight);

		labels[count] = label;
		children[count] = tab;
		count++;
	}

	public final void onTabEvent(Panel source) {
		// The child tabs also report here, but their events are ignored. Only this panel's own
		// events act, and only the upgrade and save tabs respond to them.
		if (source != this)
			return;
		Panel active = super.getSelected();
		if (active instanceof StatusPanel) {
			// no-op
		} else if (active instanceof UpgradePanel) {
			secondTab.openSelectedList();
		} else if (active instanceof RoomPanel) {
			// no-op
		} else if (active instanceof AchievementPanel) {
			// no-op
		} else if (active instanceof SaveMenuPanel) {
			fifthTab.onMenuSelect();
		}
	}

	public final void onBackPressed(Panel source) {
		if (source != this)
			return;
		ImageLoader.panelStack.popPanel(false);
	}

	public final void onFire(Panel source) {
		onTabEvent(source);
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

		int tile = 114;
		// Tiles the 114-pixel background image. Anchor 20 is TOP | LEFT, and the 17 below is
		// HCENTER | TOP.
		for (int y = top; y < height; y += tile) {
			for (int x = left; x < width; x += tile)
				g.drawImage(ArpgImages.backgroundImage, x, y, 20);
		}

		g.drawImage(ArpgImages.signImage, left + (width >> 1), top, 17);

		int tabHeight = 19;
		int bottomPad = 10;
		int frameWidth = 205;
		int sideMargin = 12;
		// The frame is 12 pixels wider than the tab bodies and centred.
		int frameX = (width - frameWidth - sideMargin) >> 1;
		int topOffset = ArpgImages.signImage.getHeight();
		int frameHeight = (height - topOffset - tabHeight) - bottomPad;
		Panel.drawFrame(g, ArpgImages.outsideImages, frameX, topOffset, frameWidth + sideMargin, frameHeight,
				ArpgImages.outsideWidth, ArpgImages.outsideHeight);
		// clip to framed area and draw tab icons
		g.setClip(frameX, topOffset, frameWidth + sideMargin, frameHeight);
		
		int x = frameX + 6;
		int y = topOffset + 6;
		// The icons step 41 pixels, which matches the 41-pixel hit columns in handlePointer.
		for (int i = 0; i < count; i++) {
			if (i == selected)
				g.drawImage(tabIcons[i], x, y, 20);
			else
				g.drawImage(tabIcons[i + 5], x, y, 20);
			x += 41;
		}
		children[selected].paint(g);
	}

	public final boolean handlePointer(int x, int y) {
		if (y > GameState.screenHeight - 32) {
			if (x < 32) {
				if (listener != null)
					listener.onTabEvent(this);
			} else if (x > GameState.screenWidth - 32) {
				if (listener != null)
					listener.onBackPressed(this);
			}
			// A tap in the bottom strip is consumed and returns true. Every other path returns
			// false.
			return true;
		}
		// Five 41-pixel columns in the row from y 65 to 84 select tabs 0–4. A tap anywhere else
		// goes to the selected tab.
		if (!ImageLoader.inRect(x, y, 15 + ImageLoader.offsetX, 65 + ImageLoader.offsetY,
				ImageLoader.offsetX + 56, ImageLoader.offsetY + 84)) {
			if (ImageLoader.inRect(x, y, ImageLoader.offsetX + 56, 65 + ImageLoader.offsetY,
					ImageLoader.offsetX + 97, ImageLoader.offsetY + 84)) {
				selected = 1;
			} else if (ImageLoader.inRect(x, y, ImageLoader.offsetX + 97, 65 + ImageLoader.offsetY,
					ImageLoader.offsetX + 138, ImageLoader.offsetY + 84)) {
				selected = 2;
			} else if (ImageLoader.inRect(x, y, ImageLoader.offsetX + 138, 65 + ImageLoader.offsetY,
					ImageLoader.offsetX + 179, ImageLoader.offsetY + 84)) {
				selected = 3;
			} else if (ImageLoader.inRect(x, y, ImageLoader.offsetX + 179, 65 + ImageLoader.offsetY,
					ImageLoader.offsetX + 220, ImageLoader.offsetY + 84)) {
				selected = 4;
			} else {
				children[selected].handlePointer(x, y);
			}
		} else {
			selected = 0;
		}
		return false;
	}

	public final boolean onPointer(Panel target, int x, int y) {
		target.handlePointer(x, y);
		return false;
	}
}
