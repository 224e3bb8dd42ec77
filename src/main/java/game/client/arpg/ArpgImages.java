/*
 * Holds the game's shared images and digit cell sizes as static fields, loaded in three groups.
 * The static initializer loads a small set as soon as the class is first used. loadTitleImages and
 * unloadTitleImages bring the title screen's art in and out around that screen's life. loadImages
 * fills the larger in-game set and derives the digit cell sizes that FloatingLabel reads along
 * with these images. System.gc is called after several batches to free memory between loads.
 */
package game.client.arpg;

import dp.client.ImageLoader;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ArpgImages {
	public static Image			numFrameImage;
	public static Image			num2Image;
	static Image				hpImage;
	static Image				mpImage;
	static Image				uplevelImage;
	static Image				missImage;
	static Image				injureImage;
	public static Image			ui1Images[];
	public static Image			ui5Image;
	public static Image			ui6TopImage;
	public static Image			ui6BottomImage;
	public static Image			itemIcon;
	public static Image			targetFrame;
	public static Image			ui9Image;
	public static Image			backIcon;
	static Image				criticalImage;
	public static Image			menuImage;
	public static Image			itemImages[];
	public static Image			cancelImage;
	public static Image			okImage;
	public static Image			backgroundImage;
	public static Image			roleNameImages[];
	public static Image			borderTiles[];
	public static Image			outsideImages[];
	public static Image			listItemImages[];
	public static Image			signImage;
	public static Image			hitWhiteImage;
	static Image				hitImage;
	public static Image			keyNumImage;
	/**
	 * Cell sizes passed with the sheet loads in the static initializer, so changing one changes
	 * how the matching sheet is loaded.
	 */
	public static int			outsideWidth			= 43;
	public static int			outsideHeight			= 41;
	public static int			listItemWidth			= 18;
	public static int			listItemHeight			= 18;
	public static int			roleNameWidth			= 16;
	public static int			roleNameHeight			= 9;
	static Image				ui13Images[];
	static Image				ui14Images[];
	public static Image			criticalEffectImage;
	public static Image			num00Image;
	public static Image			num0Image;
	static Image				criticalWordImage;
	/**
	 * Set by loadImages from the strip sizes and zero until it runs, so a type 1 FloatingLabel
	 * built earlier gets a textWidth of zero.
	 */
	static int					injureDigitWidth;
	static int					injureDigitHeight;
	static int					hpDigitWidth;
	static int					hpDigitHeight;
	static Image				titleImage;
	public static Image			numStoneImage;
	public static Image			noMpImage;
	/**
	 * Guard for loadImages; false by default.
	 */
	static boolean				needsReload;

	static {
		// Runs once when the class is first touched, so these images exist even if loadImages is
		// never called.
		okImage = ImageLoader.loadImage("/ok");
		cancelImage = ImageLoader.loadImage("/cancel");
		outsideImages = ImageLoader.loadImages("/outside", outsideWidth, outsideHeight);
		listItemImages = ImageLoader.loadImages("/list_item", listItemWidth, listItemHeight);
		roleNameImages = ImageLoader.loadImages("/role_name", roleNameWidth, roleNameHeight);
		signImage = ImageLoader.loadImage("/sign");
		ui1Images = ImageLoader.loadImages("/ui_1", 9, 9);
	}

	/**
	 * Loads only while needsReload is true and clears it at the end, so a repeat call returns at
	 * once; if a step throws partway, the flag stays true and the next call starts over.
	 */
	static void loadImages() {
		if (!needsReload) {
			return;
		}
		needsReload = true;
		missImage = ImageLoader.loadImage("/miss");
		uplevelImage = ImageLoader.loadImage("/uplevel");
		injureImage = ImageLoader.loadImage("/injure");
		criticalImage = ImageLoader.loadImage("/critical");
		hpImage = ImageLoader.loadImage("/hp");
		mpImage = ImageLoader.loadImage("/mp");
		criticalWordImage = ImageLoader.loadImage("/critical_word");
		// The injure strip holds ten equal digit cells side by side, so one cell is a tenth of its
		// width: a 100 px strip gives 10 px cells. criticalImage is drawn with these same sizes.
		injureDigitWidth = injureImage.getWidth() / 10;
		injureDigitHeight = injureImage.getHeight();
		// The hp strip is cut into twelve cells, so a 96 px strip gives 8 px each; mpImage is
		// drawn with these sizes too.
		hpDigitWidth = hpImage.getWidth() / 12;
		hpDigitHeight = hpImage.getHeight();
		ui13Images = ImageLoader.loadImages("/ui_13", 107, 23);
		ui14Images = ImageLoader.loadImages("/ui_14", 22, 23);
		// Frees memory between the first batch and the remaining loads.
		System.gc();
		hitImage = ImageLoader.loadImage("/hit");
		ui5Image = ImageLoader.loadImage("/ui_5");
		Image ui6Image = ImageLoader.loadImage("/ui_6");
		// The ui_6 sheet is split into a 105 x 6 band from row 0 and a 105 x 4 band starting at
		// row 6.
		ui6TopImage = Image.createImage(ui6Image, 0, 0, 105, 6, Sprite.TRANS_NONE);
		ui6BottomImage = Image.createImage(ui6Image, 0, 6, 105, 4, Sprite.TRANS_NONE);
		itemIcon = ImageLoader.loadImage("/ui_7");
		targetFrame = ImageLoader.loadImage("/ui_8");
		ui9Image = ImageLoader.loadImage("/ui_9");
		ImageLoader.loadImage("/ui_10");
		numStoneImage = ImageLoader.loadImage("/num_stone");
		// Nine item icons named "/item0" through "/item8" plus GameText.binExt, built in the
		// shared text buffer, which is emptied before each name.
		itemImages = new Image[9];
		for (int i = 0, count = itemImages.length; i < count; ++i) {
			GameState.textBuffer.delete(0, GameState.textBuffer.length());
			GameState.textBuffer.append("/item").append(i)
					.append(GameText.binExt);
			itemImages[i] = ImageLoader.loadImage(GameState.textBuffer
					.toString());
		}
		menuImage = ImageLoader.loadImage("/menu");
		backIcon = ImageLoader.loadImage("/system");
		borderTiles = ImageLoader.loadImages("/screen_injure", 8, 8);
		criticalEffectImage = ImageLoader.loadImage("/critical_effect");
		num00Image = ImageLoader.loadImage("/num_0_0");
		num0Image = ImageLoader.loadImage("/num_0");
		hitWhiteImage = ImageLoader.loadImage("/hit_white");
		numFrameImage = ImageLoader.loadImage("/numframe");
		keyNumImage = ImageLoader.loadImage("/keynum");
		// Loaded only once; later reloads keep the existing image.
		if (num2Image == null) {
			num2Image = ImageLoader.loadImage("/num_2");
		}
		noMpImage = ImageLoader.loadImage("/no_mp");
		needsReload = false;
		System.gc();
	}

	static Image leftRightImages[];
	static Image fireChangeImage;
	static Image selectorImage;

	/**
	 * Paired with unloadTitleImages; TitleScreen calls the first when shown and the second when
	 * released.
	 */
	static void loadTitleImages() {
		titleImage = ImageLoader.loadImage("/title");
		leftRightImages = ImageLoader.loadImages("/leftright", 12, 17);
		fireChangeImage = ImageLoader.loadImage("/fire_change");
		selectorImage = ImageLoader.loadImage("/selector");
		System.gc();
	}

	/**
	 * Drops each reference, including every arrow entry, so the images can be collected; the null
	 * check allows a call without a prior load.
	 */
	static void unloadTitleImages() {
		titleImage = null;
		if (leftRightImages != null) {
			for (int i = 0, count = leftRightImages.length; i < count; ++i) {
				leftRightImages[i] = null;
			}
			leftRightImages = null;
		}
		fireChangeImage = null;
		selectorImage = null;
	}
}
