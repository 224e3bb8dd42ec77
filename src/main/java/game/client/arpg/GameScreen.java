package game.client.arpg;

import game.client.Frame;
import dp.client.ImageLoader;
import dp.client.Panel;
import dp.client.PanelListener;
import dp.client.arpg.browerPanel.MessageQueue;
import dp.client.arpg.browerPanel.RoomPanel;
import dp.client.arpg.listItem.RecordListItem;
import dp.client.arpg.role.RoleData;
import dp.client.arpg.tabbedPanel.TabbedMenuPanel;
import app.client.gui.MessageBox;
import app.client.gui.ScrollMenu;
import app.client.util.DataFile;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Panel implements PanelListener, Runnable {

    public TabbedMenuPanel menuPanel;

    // slot state while its cooldown runs
    public static byte slotCooling = 0;

    // slot state when it can be used again
    public static byte slotReady = 1;

    public long[] slotTimes;
    public byte[] slotStates;

    public static GameScreen instance;

    public static String[] labels;
    boolean returnToTitle;
    int[] savedSlots;
    MessageBox saveMenuScreen;
    public MessageBox saveSlotDialog;
    MessageBox overwriteDialog;
    public MessageBox deleteDialog;
    RecordListItem[] slotItems;
    boolean loadTiles;
    static int comboCount;
    static int maxComboCount;
    static long lastComboTime;
    static boolean comboVisible;
    static String comboText;
    static boolean comboFlash;
    static int comboFrame;
    static int[] comboOffsets = new int[]{-4, 4, 0};
    String loadingText;
    Image mapImage;
    int mapX;
    int mapY;
    int loadProgress;
    RoomPanel browsePanel;
    boolean browseShown;
    static int hitCount;
    public static Image slideImage;
    public static boolean sliding;
    public static boolean slideDone;
    public static int slideX;
    public static int slideStep;
    int[][] hitRects;
    byte[] hitTargets;
    public static byte viewMode = 0;
    static boolean hurtFlash;
    byte hurtFlashFrame = 0;
    static Thread loadThread;
    boolean loading;
    String[] loadTips;
    public static boolean building;
    long lastTick;

    public GameScreen() {
        super.setAnchor((byte)3, (byte)-1);
        instance = this;
        setNoBackKey(true);
    }

    public final void onShow() {
        listener = this;
        GameState.resetState();
        GameState.resetFlags();
        ArpgImages.needsReload = true;
        QuestScript.loadPending = true;
        boolean loaded = false;
        if(GameState.currentSlot == -1) {
            GameState.lastCoins = comboCount = maxComboCount = hitCount = 0;
            try {
                DataFile loader = new DataFile("/game.dat");
                String key = "mainrole";
                GameText.heroName = loader.getValue(key, 0);
                GameState.mapId = Integer.parseInt(loader.getValue(key, 1));
                byte tileX = Byte.parseByte(loader.getValue(key, 2));
                byte tileY = Byte.parseByte(loader.getValue(key, 3));
                byte direction = Byte.parseByte(loader.getValue(key, 4));
                EventActions.setState(Byte.parseByte(loader.getValue(key, 5)),
                        Byte.parseByte(loader.getValue(key, 6)));
                loader.entries.clear();
                loader.entries = null;
                System.gc();
                TileMap.setTileState((byte)100, (byte)4, true, (byte)1, (byte)-1, (byte)11);
                this.loadingText = "\u8f7d\u5165\u5730\u56fe\u6570\u636e...";
                this.loadProgress = 10;
                TileMap.loadMap(GameState.mapId, true);
                this.loadingText = "\u8f7d\u5165\u89d2\u8272\u6570\u636e...";
                this.loadProgress = GameState.screenWidth >> 2;
                GameState.initGrid();
                createRole(tileX, tileY, direction, GameText.heroName);
                loaded = true;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else {
            GameState.loadSlot(GameState.currentSlot);
            this.loadingText = "\u8f7d\u5165\u5730\u56fe\u6570\u636e...";
            this.loadProgress = 10;
            TileMap.loadMap(GameState.mapId, true);
            this.loadingText = "\u8f7d\u5165\u89d2\u8272\u6570\u636e...";
            this.loadProgress = GameState.screenWidth >> 2;
            GameState.initGrid();
            createRole((byte)GameState.player.tileX, (byte)GameState.player.tileY, (byte)GameState.player.direction, GameText.heroName);
            EventActions.updateRoleStack(true);
            loaded = false;
        }
        SkillData.loadSkills();
        ArpgImages.loadImages();
        GameState.updatePlayerSpeed();
        TileMap.resize();
        TileMap.centerOn(GameState.player);
        this.loadingText = "\u8f7d\u5165\u811a\u672c\u6570\u636e...";
        this.loadProgress = GameState.screenWidth - (GameState.screenWidth >> 2);
        QuestScript.resetMode((byte)0);
        QuestScript.loadQuests("/map/" + GameState.mapId + ".i");
        QuestScript.advance((byte)0);
        this.slotStates = new byte[7];
        this.slotStates[0] = slotReady;
        this.slotStates[1] = slotReady;
        this.slotStates[2] = slotReady;
        this.slotStates[3] = slotReady;
        this.slotTimes = new long[7];
        GameState.bannerActive = false;
        GameState.bannerText = null;
        viewMode = 0;
        this.setAnchor((byte)3, (byte)2);
        System.gc();
        GameState.startTimer(loaded);
        this.initHitRects();
    }

    private void initHitRects() {
        this.hitRects = new int[12][2];
        int cellW = GameState.screenWidth / 3;
        int cellH = GameState.screenHeight - 32 >> 2;
        int index = 0;
        for(int row = 1; row <= 4; ++row) {
            for(int col = 1; col <= 3; ++col) {
                this.hitRects[index][0] = col * cellW;
                this.hitRects[index][1] = row * cellH;
                ++index;
            }
        }
        this.hitTargets = new byte[] {80, 1, 81, 4, 16, 8, 83, 2, 84, 86, 85, 87};
    }

    private static void createRole(byte tileX, byte tileY, byte direction, String name) {
        if(GameState.player == null) {
            byte[] data = buildRoleData(0, 1);
            GameState.player = new RoleData((byte)0, name, (byte)0, data);
        }

        GameState.player.addActionSlot((byte)40);
        GameState.player.addActionSlot((byte)45);
        GameState.player.addActionSlot((byte)50);
        GameState.player.addActionSlot((byte)55);
        GameState.player.playAction(direction);
        GameState.player.setPosition(tileX, tileY);
        GameState.addActor(GameState.player);
        System.gc();
    }

    private static byte[] buildRoleData(int roleType, int level) {
        byte[] data = new byte[6];
        data[0] = (byte)level;
        data[1] = (byte)(Actor.BASE_STATS[roleType][0] + data[0] - 1);
        data[2] = (byte)(Actor.BASE_STATS[roleType][1] + data[0] - 1);
        data[3] = (byte)(Actor.BASE_STATS[roleType][2] + data[0] - 1);
        data[4] = (byte)(Actor.BASE_STATS[roleType][3] + data[0] / 5);
        if(data[0] == 1) {
            data[5] = 1;
        }

        return data;
    }

    public final void onTabEvent(Panel panel) {
        if(panel == this.saveMenuScreen) {
            String[][] names;
            RecordListItem[] items = this.slotItems = new RecordListItem[(names = GameState.loadAllSlotNames()).length];
            this.savedSlots = null;
            this.savedSlots = new int[]{-1, -1, -1};

            for(int i = 0; i < names.length; ++i) {
                if(names[i] != null) {
                    items[i] = new RecordListItem(names[i], i);
                    this.savedSlots[i] = i;
                } else {
                    items[i] = new RecordListItem(null, i);
                }
            }

            ScrollMenu menu;
            (menu = new ScrollMenu(0, 0,
                    GameState.screenWidth, GameState.screenHeight, (byte)0)).setAnchor((byte)0, (byte)1);
            menu.setText("\u4fdd\u5b58\u6e38\u620f");
            menu.addItems(items);
            menu.layout(false);
            ImageLoader.panelStack.popPanel(false);
            this.saveSlotDialog = new MessageBox(menu);
            this.saveSlotDialog.listener = this;
            ImageLoader.panelStack.pushPanel(this.saveSlotDialog, false);
        } else {
            int slot;
            MessageBox doneBox;
            if(panel == this.saveSlotDialog) {
                if((slot = this.saveSlotDialog.getSelectedIndex()) != -1) {
                    if(this.savedSlots[slot] != -1) {
                        this.overwriteDialog = new MessageBox("\u4f60\u8981\u8986\u76d6\u5f53\u524d\u8fdb\u5ea6\u5417?", null, (byte)0, (byte)1, (byte)0, left, top);
                        this.overwriteDialog.listener = this;
                        ImageLoader.panelStack.pushPanel(this.overwriteDialog, false);
                        return;
                    }

                    GameState.saveSlot(slot);
                }

                ImageLoader.panelStack.popPanel(false);
                doneBox = new MessageBox("\u4fdd\u5b58\u5b8c\u6bd5!", null, (byte)0, (byte)-1, (byte)0, left, top);
                doneBox.listener = this;
                ImageLoader.panelStack.pushPanel(doneBox, false);
            } else {
                if(panel == this.overwriteDialog) {
                    GameState.saveSlot(slot = this.saveSlotDialog.getSelectedIndex());
                    ImageLoader.panelStack.popPanel(false);
                    ImageLoader.panelStack.popPanel(false);
                    doneBox = new MessageBox("\u4fdd\u5b58\u5b8c\u6bd5!", null, (byte)0, (byte)-1, (byte)0, left, top);
                    doneBox.listener = this;
                    ImageLoader.panelStack.pushPanel(doneBox, false);
                } else if(panel == this.deleteDialog) {
                    slot = this.saveSlotDialog.getSelectedIndex();
                    this.slotItems[slot].setLines(new String[]{"\u65e0\u5b58\u6863", "", ""});
                    this.savedSlots[slot] = -1;
                    GameState.clearSlot(slot);
                    ImageLoader.panelStack.popPanel(false);
                } else if(panel == GameState.dialog) {
                    GameState.dialog.advance();
                    if(GameState.dialog.isFinished()) {
                        EventActions.hideSpeechBubble();
                        ImageLoader.panelStack.popPanel(false);
                    }
                } else if(panel == this) {
                    if(!QuestScript.isEvaluating()) {
                        if(this.browseShown) {
                            this.browseShown = false;
                            this.browsePanel.release();
                            this.browsePanel = null;
                            System.gc();
                        } else {
                            this.menuPanel = new TabbedMenuPanel();
                            this.menuPanel.onShow();
                            ImageLoader.panelStack.pushPanel(this.menuPanel, false);
                        }
                    }
                } else if(panel == GameState.resultDialog) {
                    ImageLoader.panelStack.popPanel(false);
                    if(GameState.ratingText.endsWith("S")) {
                        if(GameState.perfectCount == 1 && GameState.slotFlags[12] == -1) {
                            EventActions.enableSlot((byte)'\r', true);
                        } else if(GameState.perfectCount == 3 && GameState.slotFlags[13] == -1) {
                            EventActions.enableSlot((byte)'\u000e', true);
                        } else if(GameState.perfectCount == 6 && GameState.slotFlags[14] == -1) {
                            EventActions.enableSlot((byte)'\u000f', true);
                        }
                    }
                } else if(panel != this && panel.getAnchorX() != -1) {
                    ImageLoader.panelStack.popPanel(false);
                    QuestScript.removeVariable(GameText.achievementDone);
                    if(GameState.resultActive && GameState.resultDismissed) {
                        GameState.resultDismissed = false;
                        GameState.resultActive = false;
                        ImageLoader.panelStack.popAllScenes();
                        ImageLoader.panelStack.setPendingScene(new TitleScreen());
                    }
                }

            }
        }
    }

    public final void onBackPressed(Panel panel) {
        if(panel == this.saveMenuScreen) {
            ImageLoader.panelStack.popPanel(false);
        } else if(panel == this.saveSlotDialog) {
            ImageLoader.panelStack.popPanel(false);
        } else if(panel != this && panel.getAnchorY() != -1) {
            ImageLoader.panelStack.popPanel(false);
        }

    }

    public final void onFire(Panel panel) {
        this.onTabEvent(panel);
    }

    public final void release() {
        instance = null;
        GameState.player = null;
        GameState.clearRoles();
        GameState.resetRoles();
        TileMap.unload();
        TileMap.reset();
        Frame.clearCache(true);
        if(GameState.savedSlots != null) {
            int length = GameState.savedSlots.length;

            for(int i = 0; i < length; ++i) {
                GameState.savedSlots[i] = null;
            }

            GameState.savedSlots = null;
        }

    }

    public final boolean handlePointer(int x, int y) {
        for(int i = 0; i < 12; ++i) {
            if(x < this.hitRects[i][0] && y < this.hitRects[i][1]) {
                ImageLoader.keyState = this.hitTargets[i];
                return true;
            }
        }

        if(y > GameState.screenHeight - 32) {
            if(x < 32) {
                this.onTabEvent(this);
            } else if(x > GameState.screenWidth - 32) {
                this.onBackPressed(this);
            }

            return true;
        } else {
            return false;
        }
    }

    private void drawHud(Graphics graphics) {
        int hudX = 0;
        int hudY = 0;
        graphics.setClip(hudX, hudY, 154, 60);
        graphics.drawImage(ArpgImages.ui5Image, hudX, hudY, 20);
        graphics.setClip(hudX + 39, hudY + 8, GameState.hpBarWidth, 6);
        graphics.drawImage(ArpgImages.ui6TopImage, hudX + 38, hudY + 8, 20);
        graphics.setClip(hudX + 39, hudY + 15, GameState.energyBarWidth, 4);
        graphics.drawImage(ArpgImages.ui6BottomImage, hudX + 38, hudY + 15, 20);
        int slotX = hudX + 38;
        graphics.setClip(slotX, hudY + 21, 107, 23);
        if(viewMode == 0) {
            // a cooling slot is masked by the share of its cooldown that is left
            graphics.drawImage(ArpgImages.ui13Images[0], hudX + 38, hudY + 21, 20);
            for(int i = 0; i < 4; ++i) {
                byte slot;
                if((slot = GameState.player.actionSlots[i]) == 0) {
                    drawSlot(graphics, slotX, hudY + 21, 22, 23, i);
                } else {
                    SkillData skill = SkillData.findSkill(slot);
                    if(GameState.player.getEnergy() < skill.power) {
                        drawSlot(graphics, slotX, hudY + 21, 22, 23, i);
                    } else if(this.slotStates[i] == slotCooling) {
                        long elapsed;
                        drawSlot(graphics, slotX, hudY + 21, (int)(((elapsed = skill.duration - (System.currentTimeMillis() - this.slotTimes[i])) << 7) * 22 / skill.duration >> 7), 23, i);
                    }
                }
                slotX += 21;
            }
        } else if(viewMode == 1) {
            graphics.drawImage(ArpgImages.ui13Images[1], hudX + 38, hudY + 21, 20);
            int slot = 4;
            for(int i = 0; i < 3; ++i) {
                int count;
                if((count = GameState.playerStats[slot + 3]) != 0 && GameState.spawnCount <= 0) {
                    if(this.slotStates[slot] == slotCooling) {
                        long elapsed;
                        drawSlot(graphics, slotX, hudY + 21, (int)(((elapsed = 3000L - (System.currentTimeMillis() - this.slotTimes[slot]))
                                << 7) * 22 / 3000L >> 7), 23, slot);
                    }
                } else {
                    drawSlot(graphics, slotX, hudY + 21, 22, 23, slot);
                }

                GameState.drawText(new StringBuffer().append("x").append(GameState.playerStats[7 + i]).toString(),
                        ArpgImages.num2Image, slotX + 12, hudY + 21 + 22, 7, 11, 17, graphics);
                slotX += 21;
                ++slot;
            }
        }

        graphics.setClip(hudX + 10, hudY + 64, 50, 16);
        graphics.drawImage(ArpgImages.itemIcon, hudX + 10, hudY + 64, 20);
        GameState.drawText(GameText.flag, ArpgImages.numStoneImage, hudX + 28, hudY + 80, 6, 7, 36, graphics);
        drawCombo(graphics);
        if(GameState.countdownActive) {
            drawCountdown(graphics);
        }

        if(GameState.hoverRole != null) {
            graphics.setClip(38, GameState.screenHeight - 31, 85, 31);
            graphics.drawRegion(ArpgImages.targetFrame, 0, 0, 85, 31, Sprite.TRANS_MIRROR, 38, GameState.screenHeight - 31, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(GameState.screenWidth - 38 - 85, GameState.screenHeight - 31, 85, 31);
            graphics.drawImage(ArpgImages.targetFrame, GameState.screenWidth - 38, GameState.screenHeight, 40);
            if(GameState.screenWidth > 240) {
                int repeat;
                int reps = ((repeat = GameState.screenWidth - 38 - 85 - 38 - 85) >> 4) + 1;
                int repX = 123;

                for(int r = 0; r < reps; ++r) {
                    graphics.setClip(repX, GameState.screenHeight - 31, 16, 31);
                    graphics.drawImage(ArpgImages.targetFrame, repX, GameState.screenHeight - 31, 20);
                    repX += 16;
                }
            }

            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            int barW = GameState.screenWidth - 86 - 10;
            int barX = GameState.screenWidth - barW >> 1;
            int barY = GameState.screenHeight - 13;
            drawBar(barX, barY, barW, 8,
                    GameState.hoverRole.barWidth, 9504261, 4339507, 0, graphics,
                    GameState.hoverRole.displayBar, 9915211);
            if(GameState.hoverRole.label != null) {
                ImageLoader.drawText(GameState.hoverRole.label, barX + barW - 5,
                        barY - ImageLoader.fontHeight + 2, 16777215, 4339507, 24, graphics);
                if(GameState.imageCache[GameState.hoverRole.category] != null) {
                    graphics.drawImage(GameState.imageCache[GameState.hoverRole.category], barX + 5, barY, 36);
                }
            } else {
                GameState.hoverRole = null;
            }

            if(System.currentTimeMillis() - GameState.hoverTime >= 5000L) {
                GameState.hoverRole = null;
            }
        }

        graphics.setClip(0, GameState.screenHeight - 70, 43, 70);
        graphics.drawImage(ArpgImages.ui9Image, 0, GameState.screenHeight + 18, 36);
        graphics.drawImage(ArpgImages.menuImage, 0, GameState.screenHeight, 36);
        graphics.setClip(GameState.screenWidth - 43, GameState.screenHeight - 70, 43, 70);
        ImageLoader.drawRegion(ArpgImages.ui9Image, 0, 0, 43, 70, -1, true,
                GameState.screenWidth - 43, GameState.screenHeight - 70 + 18, graphics);
        if(MessageQueue.hasMessages()) {
            MessageQueue.drawMessages(graphics);
        }

        if(GameState.cornerBlink) {
            GameState.drawCorners(graphics);
        }

        if(hurtFlash) {
            this.drawHurtBorder(graphics);
        }

    }

    private static void drawSlideBanner(Graphics graphics) {
        int bannerY = GameState.screenHeight - 28 >> 1;
        int screenW = GameState.screenWidth;
        graphics.setClip(0, bannerY, screenW, 28);
        graphics.setColor(2809599);
        graphics.fillRect(0, bannerY, screenW, 28);
        if(viewMode == 0) {
            slideStep <<= 1;
            slideX = slideStep;
            if(slideX >= GameState.screenWidth >> 1) {
                sliding = false;
                slideDone = true;
                slideX = GameState.screenWidth >> 1;
            }

            if(slideImage != null) {
                graphics.drawImage(slideImage, slideX, bannerY, 17);
                return;
            }
        } else if(viewMode == 1) {
            slideStep <<= 1;
            slideX = slideStep;
            if(slideX >= GameState.screenWidth >> 1) {
                sliding = false;
                slideDone = true;
                slideX = GameState.screenWidth >> 1;
            }

            if(slideImage != null) {
                graphics.drawImage(slideImage, GameState.screenWidth - slideX, bannerY, 17);
                return;
            }
        }

    }

    private void drawHurtBorder(Graphics graphics) {
        ++this.hurtFlashFrame;
        if(this.hurtFlashFrame == 8) {
            this.hurtFlashFrame = 0;
            hurtFlash = false;
        } else {
            graphics.setClip(0, 0, 8, 8);
            graphics.drawImage(ArpgImages.borderTiles[0], 0, 0, 20);
            graphics.setClip(GameState.screenWidth - 8, 0, 8, 8);
            graphics.drawImage(ArpgImages.borderTiles[2], GameState.screenWidth, 0, 24);
            graphics.setClip(0, GameState.screenHeight - 8, 8, 8);
            graphics.drawImage(ArpgImages.borderTiles[6], 0, GameState.screenHeight, 36);
            graphics.setClip(GameState.screenWidth - 8, GameState.screenHeight - 8, 8, 8);
            graphics.drawImage(ArpgImages.borderTiles[8], GameState.screenWidth, GameState.screenHeight, 40);
            graphics.setClip(8, 0, GameState.screenWidth - 16, 8);

            int i;
            for(i = 8; i < GameState.screenWidth - 8; i += 8) {
                graphics.drawImage(ArpgImages.borderTiles[1], i, 0, 20);
            }

            graphics.setClip(8, GameState.screenHeight - 8,
                    GameState.screenWidth - 16, 8);

            for(i = 8; i < GameState.screenWidth - 8; i += 8) {
                graphics.drawImage(ArpgImages.borderTiles[7], i, GameState.screenHeight - 8, 20);
            }

            graphics.setClip(0, 8, 8, GameState.screenHeight - 16);

            for(i = 8; i < GameState.screenHeight - 8; i += 8) {
                graphics.drawImage(ArpgImages.borderTiles[3], 0, i, 20);
            }

            graphics.setClip(GameState.screenWidth - 8, 8, 8, GameState.screenHeight - 16);

            for(i = 8; i < GameState.screenHeight - 8; i += 8) {
                graphics.drawImage(ArpgImages.borderTiles[5], GameState.screenWidth - 8, i, 20);
            }

        }
    }

    private static void drawSlot(Graphics graphics, int x, int y, int w, int h, int slot) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(ArpgImages.ui14Images[slot], x, y, 20);
    }

    private static void drawBar(int x, int y, int w, int h, int amount, int fillColor, int borderColor, int innerColor, Graphics graphics, int trailWidth, int trailColor) {
        graphics.setColor(borderColor);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(innerColor);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        if(amount <= 0) {
            return;
        }

        graphics.setColor(trailColor);
        graphics.fillRect(x + 1, y + 1, trailWidth, h - 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, amount, h - 2);
    }

    private void switchMap() {
        this.loadTiles = false;
        GameState.switchPending = false;
        QuestScript.loadPending = true;
        GameState.mapId = GameState.jumpMapId;
        switch (GameState.mapId){
            case 1: case 7: case 13: case 19: case 25:
                this.loadTiles = true;
                break;
        }
        this.slotStates = null;
        this.slotStates = new byte[7];
        this.slotTimes = null;
        this.slotTimes = new long[7];
        viewMode = 0;
        GameState.player.reset();
        System.gc();
        GameState.resetRoles();
        TileMap.reset();
        System.gc();
        this.loadingText = "\u8f7d\u5165\u5730\u56fe\u6570\u636e...";
        this.loadProgress = 10;
        TileMap.loadMap(GameState.mapId, this.loadTiles);
        this.loadingText = "\u8f7d\u5165\u89d2\u8272\u6570\u636e...";
        this.loadProgress = GameState.screenWidth >> 2;
        GameState.initGrid();
        GameState.player.playAction(GameState.jumpDirection);
        GameState.player.setPosition(GameState.jumpX, GameState.jumpY);
        GameState.player.state = 0;
        GameState.player.reset();
        GameState.addActor(GameState.player);
        EventActions.updateRoleStack(false);
        TileMap.resize();
        TileMap.centerOn(GameState.player);
        this.loadingText = "\u8f7d\u5165\u811a\u672c\u6570\u636e...";
        this.loadProgress = GameState.screenWidth - (GameState.screenWidth >> 2);
        QuestScript.resetMode((byte)0);
        QuestScript.loadQuests("/map/" + GameState.mapId + ".i");
        QuestScript.advance((byte)0);
        GameState.offsetA = GameState.offsetB = 0;
        GameState.pendingEvent = 0;
        GameState.countdownActive = false;
        System.gc();
        GameState.bannerActive = false;
        GameState.bannerText = null;
        GameState.startTimer(true);
    }

    public final void run() {
        this.buildMinimap();
        this.loading = true;
        this.setAnchor((byte)-1, (byte)-1);

        try {
            while(true) {
                if(TileMap.mapReader == null && !QuestScript.loadPending && !ArpgImages.needsReload) {
                    this.loadProgress = GameState.screenWidth;
                    ImageLoader.panelStack.repaint();
                    GameState.sleep(30L);
                    break;
                }

                ImageLoader.panelStack.repaint();
                GameState.sleep(30L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.clearLoadingState();
        System.gc();
        this.setAnchor((byte)3, (byte)2);
    }

    private void buildMinimap() {
        building = true;
        int idx = Math.abs(GameState.random.nextInt() % GameText.tips.length);
        Vector lines;
        ImageLoader.wrapText(lines = new Vector(), GameText.tips[idx], GameState.screenWidth - 4);
        this.loadTips = new String[lines.size()];
        int length = this.loadTips.length;

        for(int i = 0; i < length; ++i) {
            this.loadTips[i] = (String)lines.elementAt(i);
        }

        lines.removeAllElements();
        Image[] roomIcons = ImageLoader.loadImages("/ui_15", 24, 24);
        Image[] markerIcons = ImageLoader.loadImages("/ui_16", 25, 20);
        int cols = TileMap.shapeH;
        int rows = TileMap.shapeW;
        this.mapImage = Image.createImage(cols * 24, rows * 24);
        Graphics graphics;
        (graphics = this.mapImage.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
        this.mapX = GameState.screenWidth - this.mapImage.getWidth() >> 1;
        this.mapY = GameState.screenHeight >> 2;
        int cell = 0;
        int y = 0;
        byte playerCell = GameState.slotData[100];

        for(int row = 0; row < rows; ++row) {
            int x = 0;
            for(int col = 0; col < cols; ++col) {
                int tile;
                if((tile = TileMap.tileStates[cell]) != 0 && tile != 50) {
                    if(tile > 50) {
                        tile -= 50;
                        graphics.drawImage(roomIcons[tile + 15], x, y, 20);
                    } else {
                        graphics.drawImage(roomIcons[tile], x, y, 20);
                    }
                }

                if(cell == TileMap.stateB) {
                    graphics.drawImage(markerIcons[2], x, y, 20);
                }

                if(cell == TileMap.stateA) {
                    graphics.drawImage(markerIcons[1], x, y, 20);
                }

                if(cell == playerCell) {
                    graphics.drawImage(markerIcons[0], x, y - 4, 20);
                }

                ++cell;
                x += 24;
            }

            y += 24;
        }

        if(markerIcons == null) {
            length = markerIcons.length;

            for(int i = 0; i < length; ++i) {
                markerIcons[i] = null;
            }
        }

        if(roomIcons == null) {
            length = roomIcons.length;

            for(int i = 0; i < length; ++i) {
                roomIcons[i] = null;
            }
        }

        building = false;
    }

    private void clearLoadingState() {
        this.loading = false;
        this.loadingText = null;

        for(int i = 0; i < this.loadTips.length; ++i) {
            this.loadTips[i] = null;
        }

        this.loadTips = null;
        loadThread = null;
        this.mapImage = null;
    }

    static boolean registerComboHit() {
        long now;
        if((now = System.currentTimeMillis()) - lastComboTime <= 1500L) {
            lastComboTime = now;
            if(maxComboCount < ++comboCount) {
                maxComboCount = comboCount;
            }

            if(comboCount == 50 && GameState.slotFlags[9] == -1) {
                EventActions.enableSlot((byte)10, true);
            } else if(comboCount == 150 && GameState.slotFlags[10] == -1) {
                EventActions.enableSlot((byte)11, true);
            } else if(comboCount == 200 && GameState.slotFlags[11] == -1) {
                EventActions.enableSlot((byte)12, true);
            }

            comboText = Integer.toString(comboCount);
            comboFlash = true;
            comboFrame = 0;
            return true;
        } else {
            comboCount = 1;
            comboText = Integer.toString(comboCount);
            comboFlash = true;
            comboFrame = 0;
            lastComboTime = now;
            return false;
        }
    }

    private static void drawCombo(Graphics graphics) {
        if(comboVisible) {
            if(System.currentTimeMillis() - lastComboTime > 2000L) {
                comboCount = 0;
                comboVisible = false;
            }

            graphics.setClip(GameState.screenWidth >> 1,
                    (GameState.screenHeight >> 2) - 20,
                    GameState.screenWidth >> 1,
                    GameState.screenHeight - (GameState.screenHeight >> 2));
            if(comboFlash) {
                graphics.drawImage(ArpgImages.hitWhiteImage, GameState.screenWidth - 50, (GameState.screenHeight >> 2) + comboOffsets[comboFrame], 20);
                GameState.drawText(comboText, ArpgImages.num00Image,
                        GameState.screenWidth - 44 + comboOffsets[comboFrame],
                        (GameState.screenHeight >> 2) - 20, 30, 36, 24, graphics);
                ++comboFrame;
                if(comboFrame >= comboOffsets.length) {
                    comboFlash = false;
                }
            } else {
                graphics.drawImage(ArpgImages.hitImage, GameState.screenWidth - 50 + 3, (GameState.screenHeight >> 2) + 3, 20);
                GameState.drawText(comboText, ArpgImages.num0Image, GameState.screenWidth - 44,
                        (GameState.screenHeight >> 2) - 20, 30, 36, 24, graphics);
            }
        }
    }

    private static boolean drawCountdown(Graphics graphics) {
        if(!GameState.countdownActive) {
            return false;
        } else {
            if(GameState.countdownText != null) {
                int y = GameState.screenHeight >> 2;
                graphics.setClip(0, y, GameState.screenWidth, ImageLoader.fontHeight);
                ImageLoader.drawText(GameState.countdownText, ImageLoader.screenWidth >> 1, y, 16777215, 0, 17, graphics);
            }

            return false;
        }
    }

    public final void reloadFromSlot(int slot) {
        QuestScript.loadPending = true;
        GameState.currentSlot = (byte)slot;
        viewMode = 0;
        GameState.clearRoles();
        GameState.resetRoles();
        TileMap.unload();
        TileMap.reset();
        GameState.resetState();
        GameState.resetFlags();
        GameState.loadSlot(GameState.currentSlot);
        this.loadingText = "\u8f7d\u5165\u5730\u56fe\u6570\u636e...";
        this.loadProgress = 10;
        TileMap.loadMap(GameState.mapId, true);
        this.loadingText = "\u8f7d\u5165\u89d2\u8272\u6570\u636e...";
        this.loadProgress = GameState.screenWidth >> 2;
        GameState.initGrid();
        createRole(
                (byte)GameState.player.tileX,
                (byte)GameState.player.tileY,
                (byte)GameState.player.direction,
                GameText.heroName
        );
        GameState.player.reset();
        EventActions.updateRoleStack(true);
        SkillData.loadSkills();
        GameState.slotFlags[0] = 0;
        GameState.player.reset();
        GameState.updatePlayerSpeed();
        TileMap.resize();
        TileMap.centerOn(GameState.player);
        this.loadingText = "\u8f7d\u5165\u811a\u672c\u6570\u636e...";
        this.loadProgress = GameState.screenWidth - (GameState.screenWidth >> 2);
        System.gc();
        QuestScript.loadQuests("/map/" + GameState.mapId + ".i");
        QuestScript.resetMode((byte)0);
        QuestScript.advance((byte)0);
        GameState.startTimer(false);
        GameState.bannerActive = false;
        GameState.bannerText = null;
    }

    public final boolean canUseSkill(SkillData skill, int slot) {
        if(this.slotStates[slot] == slotReady &&
                GameState.player.energy >= skill.power &&
                !QuestScript.isEvaluating()) {
            return true;
        }
        return false;
    }

    public final boolean tickCooldown(int interval) {
        long now;
        if((now = System.currentTimeMillis()) - this.lastTick >= interval) {
            this.lastTick = now;
            return true;
        }
        return false;
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        if(this.mapImage != null) {
            graphics.drawImage(this.mapImage, this.mapX, this.mapY, 20);
        }

        int baseY = GameState.screenHeight - 20 - (ImageLoader.fontHeight << 1);
        graphics.setColor(16777215);
        int textY = baseY - 4;
        if(this.loadTips != null) {
            for(int i = this.loadTips.length - 1; i >= 0; --i) {
                if(this.loadTips[i] != null) {
                    graphics.drawString(this.loadTips[i], 4, textY, 36);
                    textY -= ImageLoader.fontHeight + 1;
                }
            }
        }

        if(this.loadingText != null) {
            graphics.drawString(this.loadingText, GameState.screenWidth, GameState.screenHeight - 16, 40);
        }

        graphics.setColor(16290820);
        graphics.fillRect(0, GameState.screenHeight - 8, this.loadProgress, 6);
    }

    public final void handleKey(int delta) {
        if(GameState.switchPending && !GameState.paused) {
            this.switchMap();
            super.setNeedsRepaint(true);
        } else {
            SkillData skill;
            long elapsed;
            byte slot;
            for(int i = 0; i < 4; ++i) {
                if((slot = GameState.player.actionSlots[i]) != 0
                        && this.slotStates[i] == slotCooling
                        && (skill = SkillData.findSkill(slot)).duration <
                        (elapsed = System.currentTimeMillis() - this.slotTimes[i])) {
                    this.slotStates[i] = slotReady;
                }
            }

            int itemSlot = 4;

            for(int i = 0; i < 3; ++i) {
                int count;
                if((count = GameState.playerStats[itemSlot + 3]) != 0
                        && this.slotStates[itemSlot] == slotCooling
                        && 3000L < (elapsed = System.currentTimeMillis() - this.slotTimes[itemSlot])) {
                    this.slotStates[itemSlot] = slotReady;
                }

                ++itemSlot;
            }

            if(!QuestScript.hasNoVariables()) {
                delta = 0;
            } else if(QuestScript.mode == 0) {
                QuestScript.advance((byte)0);
                delta = 0;
            } else if(QuestScript.mode != 1) {
                QuestScript.advance((byte)2);
            } else {
                QuestScript.runCurrent();
                delta = 0;
            }

            if(!sliding) {
                if(slideDone) {
                    GameState.player.useSkill((byte)3, false);
                    slideDone = false;
                }

                GameState.triggerPendingEvent();
                GameState.updateNpcs();
                GameState.tickRoles(delta);
                GameState.updateActors();
                GameState.updateEffectsLayer();
                GameState.updateProjectiles();
                TileMap.updateAnimation();
                if(!QuestScript.isEvaluating() && GameState.clockRunning) {
                    GameState.tickElapsedTime();
                }

                if(!GameState.resultActive || !GameState.resultDismissed) {
                    if(this.returnToTitle) {
                        ImageLoader.panelStack.popAllScenes();
                        ImageLoader.panelStack.setPendingScene(new TitleScreen());
                    }
                } else {
                    GameState.handleDeath(delta);
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        if(this.loading) {
            this.drawLoading(graphics);
        } else if(sliding) {
            drawSlideBanner(graphics);
        } else {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            if(this.browseShown && this.browsePanel != null) {
                Panel.drawDefaultFrame(graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                this.browsePanel.paint(graphics);
                graphics.drawImage(ArpgImages.backIcon, 5, GameState.screenHeight - 3, 36);
            } else {
                TileMap.render(graphics);
                GameState.drawProjectiles(graphics);
                drawHud(graphics);
                if(GameState.fadeActive) {
                    GameState.drawFade(graphics);
                }

                if(GameState.messageShowing) {
                    GameState.drawBanner(graphics);
                } else if(GameState.flashActive) {
                    GameState.drawFlash(graphics);
                } else if(GameState.rewardActive) {
                    GameState.drawRewardEffect(graphics);
                } else if(GameState.resultActive) {
                    GameState.drawResultScroll(graphics);
                }

                if(GameState.bannerActive) {
                    GameState.drawTimedMessage(graphics);
                }

                if(Actor.paused) {
                    graphics.setClip(0, (GameState.screenHeight >> 1) - 1, GameState.screenWidth, 3);
                    graphics.setColor(6737151);
                    graphics.fillRect(0, (GameState.screenHeight >> 1) - 1, GameState.screenWidth, 3);
                }

            }
        }
    }

    public final void showBrowsePanel() {
        if(!this.browseShown) {
            this.browseShown = true;
            if(this.browsePanel == null) {
                this.browsePanel = new RoomPanel();
                this.browsePanel.setSize(GameState.screenWidth, GameState.screenHeight);
                this.browsePanel.setPosition(0, GameState.screenHeight >> 3);
                this.browsePanel.onShow();
            }

        }
    }

    public final boolean onPointer(Panel panel, int x, int y) {
        panel.handlePointer(x, y);
        return false;
    }
}
