/*
 * Runs the title screen: a seven-item menu plus an exit prompt and a logo page with link lines,
 * chosen by stage 0, 1 or 2. onShow loads the art and builds the save slot list, flame particles
 * and a looping sprite, then pushes a music question. handleKey takes key codes directly, and
 * onTabEvent and onBackPressed pass codes 25 and 64 for this panel. Child dialogs report back
 * through the same listener methods, which usually pop them. Starting play sets exiting, and the
 * next handleKey call replaces every scene with a GameScreen.
 */
package game.client.arpg;

import game.client.Frame;
import dp.client.ImageLoader;
import dp.client.Panel;
import dp.client.PanelListener;
import dp.client.effect.FlameParticle;
import app.client.gui.MessageBox;
import app.client.gui.ScrollMenu;
import app.client.gui.ScrollingText;
import app.client.gui.TabContainer;
import dp.client.arpg.listItem.RecordListItem;
import dp.client.arpg.listItem.VolumeListItem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen extends Panel implements PanelListener {
	/**
	 * Maps the menu position to the runAction code; because the order is 0 to 6, position and
	 * action match, and selectedIndex also indexes GameText.menuItems.
	 */
	byte[]							menuIndices;
	int								selectedIndex;
	public static TitleScreen 			instance;
	/**
	 * 首次进入时显示, 按键后隐藏
	 */
	static boolean					introShowing;
	TabContainer					aboutPanel;
	ScrollMenu						settingsMenu;
	ScrollMenu						saveMenu;
	RecordListItem					saveSlots[];
	/**
	 * Holds the slot number for each filled save and -1 for each empty one; the load dialog
	 * refuses -1 entries.
	 */
	int								slotIndices[];
	VolumeListItem					volumeItem;
	int								labelWidth;
	MessageBox						musicDialog;
	MessageBox						backDialog;
	MessageBox						slotDialog;
	public MessageBox 						deleteDialog	= null;
	Frame							animation;
	FlameParticle					effects[];
	int								offsetX;
	int								offsetY;
	Image							logoImage;
	/**
	 * 0 shows the menu, 1 the exit prompt and 2 the logo and link page.
	 */
	int								stage;
	String							links[]	= { "更多精彩游戏", "尽在游戏频道",
			"Wap.games.example" };
	/**
	 * Set once play starts; the next handleKey call switches to the game.
	 */
	boolean							exiting;
	int								rotateTick;
	int								titleTick;
	int								blinkTick;

	@Override
	public final void onShow() {
		introShowing = true;
		ArpgImages.loadTitleImages();
		this.setAnchor((byte) 0, (byte) -1);
		this.setSize(GameState.screenWidth, GameState.screenHeight);
		this.menuIndices = (new byte[] { 0, 1, 2, 3, 4, 5, 6 });
		this.logoImage = ImageLoader.loadImage("/logo/last");
		
		String records[][] = GameState.loadAllSlotNames();
		this.saveSlots = new RecordListItem[records.length];
		this.slotIndices = new int[]{-1,-1,-1};
		for (int i = 0; i < records.length; i++) {
			if (records[i] != null) {
				this.saveSlots[i] = new RecordListItem(records[i], i);
				this.slotIndices[i] = i;
				// If any save exists, the menu starts on the load entry.
				this.selectedIndex = 1;
			} else {
				this.saveSlots[i] = new RecordListItem(null, i);
			}
		}
	
		this.effects = new FlameParticle[16];
		
		for (int j = 0, count = this.effects.length; j < count; ++j) {
			this.effects[j] = new FlameParticle();
		}
	
		Frame.loadSprites("ef45", null);
		
		this.animation = Frame.getSprite("ef45_0", false);
		
		System.gc();
		this.volumeItem = new VolumeListItem("音量", GameState.getSaveState());
		this.labelWidth = ImageLoader
				.stringWidth(GameText.menuItems[0]);
		// These offsets center a 240 x 320 layout: a 240 x 320 screen gives 0, 0.
		this.offsetX = width - 240 >> 1;
		this.offsetY = height - 320 >> 1;
		// Shown at once; the sound state is set from its answer in onTabEvent or onBackPressed.
		this.musicDialog = new MessageBox("是否开启音乐?", null, (byte) 0, (byte) 1, (byte) 0, 0, 0);
		this.musicDialog.listener = this;
		ImageLoader.panelStack.pushPanel(this.musicDialog, true);
	}
 

	/**
	 * Handles confirms from this screen and from every dialog it pushed.
	 */
	@Override
	public final void onTabEvent(Panel source) {
		if (source == this.musicDialog) {
			ImageLoader.panelStack.popPanel(false);
			this.volumeItem = new VolumeListItem("音量",
					GameState.getSaveState());
			EventActions.playSound("title", -1);	
		} else if (source == this.backDialog) {
			if (this.backDialog.getSelectedIndex() == 0) {
				ImageLoader.panelStack.stopLoop();
			}
			ImageLoader.panelStack.popPanel(false);
		} else if (source == this.slotDialog) {
			int sel = this.slotDialog.getSelectedIndex();
			// If nothing is selected or the slot is empty, the dialog stays open and a notice is
			// stacked over it.
			if (sel == -1 || this.slotIndices[sel] == -1) {
				Panel messageBox = new MessageBox("记录为空,请重新选择!", null, (byte) 0,
						(byte) -1, (byte) 0, 0, 0);
				ImageLoader.panelStack.pushPanel(messageBox, true);
				messageBox.listener = this;
				return;
			}
			// A filled slot becomes the slot to load, and play then starts as it does for a new
			// game.
			GameState.currentSlot = (byte) sel;
			ImageLoader.panelStack.popPanel(false);
			EventActions.showGuiPanel(0, 8, true);
			exiting = true;
			return;
		} else if (source == this.deleteDialog) {
			// Takes the slot from slotDialog, so that dialog's selection must still point to the
			// slot being deleted.
			int slot = this.slotDialog.getSelectedIndex();
			this.saveSlots[slot].setLines(new String[] { "无存档", "",
					"" });
			this.slotIndices[slot] = -1;
			GameState.clearSlot(slot);
			ImageLoader.panelStack.popPanel(false);
		} else if (source == this) {
			handleKey(25);
		} else if (source.getAnchorX() != -1) {
			ImageLoader.panelStack.popPanel(false);
		}
		System.gc();
	}

	@Override
	public final void onBackPressed(Panel panel) {
		if (panel == this.musicDialog) {
			ImageLoader.panelStack.popPanel(false);
			// Declining music sets the saved sound state to 0 before the volume item is rebuilt
			// from it; the title sound call still runs.
			GameState.setSaveState((byte) 0, true);
			this.volumeItem = new VolumeListItem("音量",
					GameState.getSaveState());
			EventActions.playSound("title", -1);
		} else if (panel == this.backDialog) {
			ImageLoader.panelStack.popPanel(false);
		} else if (panel == this.slotDialog) {
			ImageLoader.panelStack.popPanel(false);
		} else if (panel == this.aboutPanel) {
			ImageLoader.panelStack.popPanel(false);
		} else if (panel == this.settingsMenu) {
			// Settings are written out when that menu is left.
			GameState.saveSlotHeader();
			ImageLoader.panelStack.popPanel(false);
		} else if (panel == this) {
			this.handleKey(64);
		} else if (panel.getAnchorY() != -1) {
			ImageLoader.panelStack.popPanel(false);
		}
		System.gc();
	}

	@Override
	public final void onFire(Panel panel) {
		onTabEvent(panel);
	}

	/**
	 * Runs menu actions 0 to 6: new game, the save list, the link page, settings, about, help, and
	 * exit, which asks first and then shows the link page before quitting.
	 */
	private void runAction(int action) {
		switch (action) {
		case 0: {
			// -1 means no save is loaded, which starts a new game.
			GameState.currentSlot = (byte) (-1);
			this.setAnchor((byte) (-1), (byte) (-1));
			EventActions.showGuiPanel(0, 8, true);
			this.exiting = true;
			return;
		}
		case 1: {
			this.saveMenu = new ScrollMenu(0, 0, GameState.screenWidth,
					GameState.screenHeight, (byte) 0);
			this.saveMenu.setAnchor((byte) 0, (byte) 1);
			this.saveMenu.setText(GameText.menuItems[1]);
			this.saveMenu.addItems(this.saveSlots);
			this.saveMenu.layout(false);
			this.slotDialog = new MessageBox(this.saveMenu);
			this.slotDialog.listener = this;
			ImageLoader.panelStack.pushPanel(this.slotDialog, false);
			return;
		}
		case 2: {
			if (this.stage == 0) {
				this.stage = 2;
				return;
			}
			if (this.stage == 2) {
				TitleScreen.openWebsite();
				ImageLoader.panelStack.popAllScenes();
				ImageLoader.panelStack.stopLoop();
				return;
			}
		}
			break;
		case 3: {
			this.settingsMenu = null;
			this.settingsMenu = new ScrollMenu(0, 0, GameState.screenWidth,
					GameState.screenHeight, (byte) 0);
			this.settingsMenu.setAnchor((byte) (-1), (byte) 1);
			this.settingsMenu.listener = this;
			this.settingsMenu.setText(GameText.menuItems[3]);
			this.settingsMenu.addItem(this.volumeItem);
			this.settingsMenu.layout(false);
			ImageLoader.panelStack.pushPanel(this.settingsMenu, false);
			return;
		}
		case 4: {
			this.aboutPanel = null;
			this.aboutPanel = new TabContainer(0, 0, GameState.screenWidth,
					GameState.screenHeight);
			this.aboutPanel.listener = this;
			this.aboutPanel.setAnchor((byte) -1, (byte) 1);
			ScrollingText scrollPanel = new ScrollingText(0, 0, 0, 0);
			this.aboutPanel.addTab(GameText.menuItems[4],
					scrollPanel);
			scrollPanel.setText("示例游戏独家发行\npublisher.example\n客服电话：000-00000000\n客服信箱：support@publisher.example");
			ImageLoader.panelStack.pushPanel(this.aboutPanel, false);
			return;
		}
		case 5: {
			this.aboutPanel = null;
			this.aboutPanel = new TabContainer(0, 0, GameState.screenWidth,
					GameState.screenHeight);
			this.aboutPanel.listener = this;
			this.aboutPanel.setAnchor((byte) -1, (byte) 1);
			ScrollingText scrollPanel = new ScrollingText(0, 0, 0, 0);
			this.aboutPanel.addTab(GameText.menuItems[5],
					scrollPanel);
			scrollPanel.setText("操作说明：\n方向键、数字键2、4、6、8：\n 光标/人物的上、左、右、下移动\n左功能键、确认键、数字键5：\n 选择/对话互动\n右功能键：取消/返回\n【触摸屏操作】\n非战斗状态时，点击屏幕可进行人物移动，选择NPC，对话等操作\n不同屏幕区域对应不同的数字键值，参照下图：\n1       2       3\n4       5       6\n7       8       9\n星       0        井\n");
			ImageLoader.panelStack.pushPanel(this.aboutPanel, false);
			return;
		}
		case 6: {
			// Exit moves from stage 0 to 1 to 2; a confirm on stage 2 opens the site and stops the
			// loop.
			if (this.stage == 0) {
				this.stage = 1;
				ImageLoader.panelStack.resetSoftKeys();
				return;
			}
			if (this.stage == 1) {
				this.stage = 2;
				return;
			}
			if (this.stage == 2) {
				TitleScreen.openWebsite();
				ImageLoader.panelStack.popAllScenes();
				ImageLoader.panelStack.stopLoop();
				return;
			}
		}
			break;
	}
	}

	/**
	 * Handles one key code and moves the flame particles one step on every call.
	 */
	@Override
	public final void handleKey(int keyCode) {
		// The first nonzero key only clears the prompt, while a zero code passes through so the
		// particles keep moving.
		if ((TitleScreen.introShowing) && (keyCode != 0)) {
			TitleScreen.introShowing = false;
			ImageLoader.clearKeyState();
			return;
		}
		// The game scene is queued first and then all scenes are popped, so the queued scene takes
		// over.
		if (this.exiting) {
			ImageLoader.panelStack.setPendingScene(new GameScreen());
			ImageLoader.panelStack.popAllScenes();
			return;
		}
		if (this.effects != null) {
			for (int i = 0, v2 = this.effects.length; i < v2; ++i) {
				this.effects[i].update();
			}
		}
		if (keyCode == 4) {
			// The selection moves only on stage 0 and wraps: stepping back from 0 goes to 6, and
			// stepping forward from 6 goes to 0.
			if (this.stage == 0 && --this.selectedIndex < 0) {
				this.selectedIndex = this.menuIndices.length - 1;
			}
		} else if (keyCode == 8) {
			if (this.stage == 0 && ++this.selectedIndex >= this.menuIndices.length) {
				this.selectedIndex = 0;
			}
		} else if ((keyCode == 16) || (keyCode == 25)) {
			runAction(this.menuIndices[this.selectedIndex]);
		} else if (keyCode == 64) {
			// Back leaves the exit prompt. On the link page it quits if the page was reached
			// through exit, or returns to the menu if it was reached through item 2.
			if (this.stage == 1) {
				this.stage = 0;
				ImageLoader.panelStack.setSoftKeys((byte) 0, (byte) -1);
			} else if (this.stage == 2) {
				if (this.menuIndices[this.selectedIndex] == 6) {
					ImageLoader.panelStack.popAllScenes();
					ImageLoader.panelStack.stopLoop();
				} else if (this.menuIndices[this.selectedIndex] == 2) {
					this.stage = 0;
				}
			}
		}
		ImageLoader.clearKeyState();
	}

	@Override
	public final void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (this.stage == 1) {
			g.setColor(16777215);
			g.drawString("是否退出游戏?", width >> 1, height >> 1, 17);
			g.drawString("是", 2, height, 36);
			g.drawString("否", width - 2, height, 40);
			return;
		}
		if (this.stage == 2) {
			if (this.logoImage != null) {
				g.drawImage(this.logoImage, width >> 1, height >> 1, 3);
			}
			g.setColor(16777215);
			// Centers the three link lines: a height of 320 with a 16 px font starts at (320 - 48)
			// / 2 = 136.
			int i = height - this.links.length * ImageLoader.fontHeight >> 1;
			for (int j = 0; j < 3; ++j) {
				g.drawString(this.links[j], width >> 1, i, 17);
				i += ImageLoader.fontHeight;
			}
			g.drawString("确认", 2, height - 2, 36);
			g.drawString("退出", width - 2, height - 2, 40);
			return;
		}
		if (ArpgImages.titleImage != null) {
			g.drawImage(ArpgImages.titleImage, width >> 1, height >> 1, 3);
		}
		// The fire overlay shows on 7 frames out of every 17: ticks 1 to 7 draw it, 8 to 16 skip
		// it, and 17 resets to 0.
		if (++this.titleTick < 8) {
			if (ArpgImages.fireChangeImage != null) {
				g.setClip(0, height - 117, width, 117);
				g.drawImage(ArpgImages.fireChangeImage, width >> 1, height, 33);
			}
		} else if (this.titleTick > 16) {
			this.titleTick = 0;
		}
		if (this.effects != null) {
			for (int k = 0, vk = this.effects.length; k < vk; ++k) {
				this.effects[k].paint(g);
			}
		}
		if (this.animation != null) {
			g.setClip(0 + this.offsetX, 50 + this.offsetY, 60, 60);
			// The second copy runs two frames ahead and wraps past frameCount: with 6 frames,
			// frame 5 shows frame 1.
			this.animation.drawFrame(this.animation.frame, 30
					+ this.offsetX, 90 + this.offsetY, g);
			this.animation
					.drawFrame(
							(byte) (this.animation.frame + 2 >= this.animation.frameCount ? this.animation.frame + 2
									- this.animation.frameCount
									: this.animation.frame + 2),
							215 + this.offsetX, 118 + this.offsetY, g);
			this.animation.update(120L);
		}
		// The prompt and menu art are limited to the lower half of the screen.
		g.setClip(0, height >> 1, width, height >> 1);
		if (TitleScreen.introShowing) {
			// blink returns true on ticks 1 to 10 and false on 11 to 20, so the prompt shows
			// during the second half of every 20 frames.
			if (!this.blink(20)) {
				ImageLoader.drawText("按任意键继续", width >> 1, height - (ImageLoader.fontHeight << 1),
						16777215, 0, 33, g);
			}
		} else {
			// One half is anchored TOP|RIGHT at the center and a mirrored 77 x 27 copy is placed
			// TOP|LEFT there, making a symmetric frame.
			if (ArpgImages.selectorImage != null) {
				g.drawImage(ArpgImages.selectorImage, width >> 1, height
						- ImageLoader.fontHeight * 3, 24);
				g.drawRegion(ArpgImages.selectorImage, 0, 0, 77, 27, Sprite.TRANS_MIRROR,
						width >> 1, height - ImageLoader.fontHeight * 3, Graphics.TOP | Graphics.LEFT);
			}
			// The label is centered vertically in the 27 px frame; item 2 is drawn green
			// (0x00FF00) and the others white.
			ImageLoader.drawText(
					GameText.menuItems[this.selectedIndex],
					width >> 1,
					height - ImageLoader.fontHeight * 3
							+ (27 - ImageLoader.fontHeight >> 1),
					this.selectedIndex == 2 ? 65280 : 16777215, 0, 17, g);
			int i = 0;
			// The arrows sit 12 px outside the width of the first menu label and move 4 px further
			// out on ticks 1 to 9 of every 21.
			if (++this.rotateTick < 10) {
				i = 4;
			} else if (this.rotateTick > 20) {
				this.rotateTick = 0;
			}
			g.drawImage(ArpgImages.leftRightImages[0],
					(width - this.labelWidth >> 1) - 12 - i, height
							- ImageLoader.fontHeight * 3 + 5, 24);
			g.drawImage(ArpgImages.leftRightImages[1],
					(width + this.labelWidth >> 1) + 12 + i, height
							- ImageLoader.fontHeight * 3 + 5, 20);
		}
	}

	/**
	 * Counts frames for the intro prompt; the worked timing is at its call in paint.
	 */
	private boolean blink(int interval) {
		if (++this.blinkTick > interval >> 1) {
			if (this.blinkTick >= interval) {
				this.blinkTick = 0;
			}
			return false;
		}
		return true;
	}

	/**
	 * The first tap only clears the prompt. In the bottom 32 px, the left and right 32 px corners
	 * act as confirm and back. In the menu row, the band left of 80 + ImageLoader.offsetX steps
	 * back, the band right of 160 steps forward, and the middle confirms.
	 */
	@Override
	public final boolean handlePointer(int x, int y) {
		if (TitleScreen.introShowing) {
			TitleScreen.introShowing = false;
			return false;
		}
		if (y > GameState.screenHeight - 32) {
			if (x < 32) {
				this.onTabEvent(this);
			} else if (x > GameState.screenWidth - 32) {
				this.onBackPressed(this);
			}
		} else if (y > height - ImageLoader.fontHeight * 3) {
			if (x < 80 + ImageLoader.offsetX) {
				handleKey(4);
			} else if (x > 160 + ImageLoader.offsetX) {
				handleKey(8);
			} else {
				handleKey(16);
			}
		}
		return false;
	}

	/**
	 * Passes a child's touch on to that child.
	 */
	@Override
	public final boolean onPointer(Panel source, int x, int y) {
		source.handlePointer(x, y);
		return false;
	}

	/**
	 * Releases the sub-panels, sprites, particles and title art, and clears the static instance.
	 */
	@Override
	public final void release() {
		this.menuIndices = null;
		instance = null;
		if (this.aboutPanel != null) {
			this.aboutPanel.release();
			this.aboutPanel = null;
		}
		if (this.settingsMenu != null) {
			this.settingsMenu.release();
			this.settingsMenu = null;
		}
		if (this.saveMenu != null) {
			this.saveMenu.release();
			this.saveMenu = null;
		}
		if (this.saveSlots != null) {
			for (int i = 0, v2 = this.saveSlots.length; i < v2; ++i) {
				this.saveSlots[i].release();
				this.saveSlots[i] = null;
			}
			this.saveSlots = null;
		}
		this.slotIndices = null;
		if (this.volumeItem != null) {
			this.volumeItem.release();
			this.volumeItem = null;
		}
		if (this.backDialog != null) {
			this.backDialog.release();
			this.backDialog = null;
		}
		if (this.slotDialog != null) {
			this.slotDialog.release();
			this.slotDialog = null;
		}
		if (this.musicDialog != null) {
			this.musicDialog.release();
			this.musicDialog = null;
		}
		Frame.clearCache(true);
		if (this.animation != null) {
			this.animation.release();
			this.animation = null;
		}
		if (this.effects != null) {
			for (int i = 0, v2 = this.effects.length; i < v2; ++i) {
				this.effects[i] = null;
			}
			this.effects = null;
		}
		FlameParticle.releaseImages();
		ArpgImages.unloadTitleImages();
		GameState.textBuffer.setLength(0);
	}

	/**
	 * Asks the platform to open the web address; any failure is only printed.
	 */
	private static void openWebsite() {
		try {
			ImageLoader.panelStack.midlet.platformRequest(
					"http://games.example/gamecms/go/jpgd");
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores this screen in instance; release clears it again.
	 */
	public TitleScreen() {
		instance = this;
	}
}
