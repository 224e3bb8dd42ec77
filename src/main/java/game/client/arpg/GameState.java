/*
 * Keeps the client's shared game state in static fields and supplies the routines that save it,
 * place actors on the map and advance timed effects each frame. Saves go to a record store in
 * which record 1 holds a small header and records 2 to 4 hold three slots, written and read field
 * by field in the same order. Actors live in roleMap keyed by their group byte, in the ordered key
 * list roleSlotIds, and in tileGrid, a grid at twice the map's tile resolution whose cells hold
 * chains linked through linkedActor. Respawns, skill effects, overlays and countdown effects sit
 * in Vectors with separate counters that the update methods resync after each pass. Screen effects
 * are armed by start or show methods and advanced one step per draw call, and several set a
 * QuestScript variable while running and remove it when done. initGrid must run before actors are
 * added, and resetState and resetFlags must run before a slot is loaded.
 */
package game.client.arpg;

import game.client.Frame;
import dp.client.ImageLoader;
import dp.client.MidiPlayer;
import dp.client.arpg.browerPanel.AchievementPanel;
import dp.client.arpg.browerPanel.MessageQueue;
import dp.client.arpg.role.CountdownEffect;
import dp.client.arpg.role.Hero;
import dp.client.arpg.role.AiRole;
import dp.client.arpg.role.Monster;
import dp.client.arpg.role.RewardRole;
import dp.client.arpg.role.Role;
import dp.client.arpg.role.RoleData;
import dp.client.arpg.role.ScrollingRole;
import dp.client.arpg.role.SkillEffect;
import app.client.gui.MessageBox;
import app.client.gui.SpeechBubble;
import app.client.util.RecordStorage;
import app.client.util.SlotInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameState {
    public static int screenWidth, screenHeight;                     // 屏幕宽和高
	/**
	 * Maps a group id to the Actor on the map. The id is boxed through byteCache, so equal ids
	 * share one key object. Created by initGrid and dropped by releaseGrid.
	 */
	static Hashtable roleMap = null;             
	public static Actor[][] tileGrid = null;   
			// 地图上的当前角色值对象二维数组(角色key对应他所占的块)
												
	static Vector actorList;						// 等待复活的角色
	static int actorCount;						// 等待复活的角色数
	static Vector npcList;							// 地图上的技能效果
	static int npcCount;						// 地图上的技能效果数
	 
	static Vector effectList;						// 地图上的滚动效果
	static int effectCount;						// 地图上的滚动效果数
	
	static Vector projectileList;						// 地图上的计时效果
	static int projectileCount;						// 地图上的计时效果数

	public static StringBuffer textBuffer = new StringBuffer();
	public static String playerName;                      //玩家名称(主角色名)   

	static byte maxRoleSlots = 60;
	/**
	 * Index 0 holds the number of actors on the map. Indexes 1 to that count hold their group ids
	 * in the order they were added, which is the order tickRoles updates them in.
	 */
	static Byte[] roleSlotIds = new Byte[maxRoleSlots];	
	public static Byte[] byteCache = new Byte[127];				// 0~126 的 Byte 对象缓存

	/**
	 * Contents of record 1; setSaveState overwrites byte 0 with the sound state it passes to
	 * MidiPlayer.setVolume.
	 */
	public final static byte[] saveHeader	= new byte[]{80,0,0,0};
	public static byte currentSlot = -1;
			
	static int mapId;
	static byte stageB;
	
	/**
	 * Allocated with 128 entries by resetFlags; index 1 is the diamond total that the result and
	 * reward dialogs report.
	 */
	public static int[] playerStats;  					
	static byte[] playerFlags;
	static Vector pendingShorts;
	public static RoleData player;							//主角本人
	static Actor lockedTarget;							//跟随的角色
	
	/**
	 * All 128 bytes are written to and read from every save slot, and entry 100 is handed to the
	 * map event on load.
	 */
	public static byte[] slotData;
	static byte[] slotBuffer;
	public static byte[] clipboard = new byte[64];
	public static int spareCount;
	public static int currentEffect;
	
	static Actor[] spawnList;						//召唤出来的怪兽
	public static int spawnCount;					//召唤出来的怪兽数
	// 现在选取的对象
	static Actor hoverRole;							// 当前选定的 对方成员
	static long hoverTime;						// 选定的 对方成员的时间
	
	static int hpBarWidth;                         //当前显示的HP条的宽度
	static int energyBarWidth;                         //当前显示的能量条的宽度
	static int lastHp;
	static int lastEnergy;
	public static Random random = new Random();
	
	static byte stateFlagA, stateFlagB, stateFlagC, stateFlagD;
	static boolean pauseFlag;
	static SpeechBubble dialog;
	public static MessageBox resultDialog;
	/**
	 * Diamond total at the last result dialog, so the next dialog can report only what was gained
	 * since then.
	 */
	static int lastCoins = 0;
	static byte countdownMinutes = 0, countdownSeconds = 0;
	static long countdownTime;
	static boolean countdownActive;
	static String countdownLabel;
	static String countdownText;
	static String clockText;
	/**
	 * -1 for both means the clock has not started, which lets startTimer tell a fresh run from one
	 * resumed after loading.
	 */
	static int elapsedMinutes = -1, elapsedSeconds = -1;
	static long lastClockTick;
	static boolean clockRunning;
	
	static String message;
	static boolean messageShowing;
	static boolean messageExpanding;
	static int messageAnim;
	static int messageWidth = 0;
	static Image messageImage;
	
	/**
	 * One image per icon type, filled lazily by loadIcon and emptied by resetRoles.
	 */
	static Image[] imageCache= new Image[41];
	
	static byte pendingEvent;
	
	// 过关效果
	static boolean flashActive;
	static Frame effectA;
	static long flashFinishTime;
	
	static Frame effectB;
	static boolean rewardActive;
	static long rewardFinishTime;
	public static boolean autoPlay;
	public static byte rewardIndex;
	
	/**
	 * 16 bytes written and read as a raw block in each save slot.
	 */
	public static byte[] slotFlags = {-1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, -1};
	static String iconPrefix = "/icon";
	
	public static String resourcePath;
	public static int cameraX, cameraY;
	static byte jumpMapId, jumpX, jumpY, jumpDirection;		// 切换地图: 地图、x、y、方向
	static boolean switchPending;
	public static boolean paused;								// 淡出进行中
	static boolean lockFlag;
	static int offsetA, offsetB;
	static String[][] savedSlots;
	static boolean fadeActive;									//变黑
	static int fadeR, fadeG, fadeB;	
	static int fadeX1, fadeY1, fadeX2, fadeY2;
	static int fadeSteps, fadeStepR, fadeStepG,fadeStepB;
	static int fadeDecay;
	
	static boolean cornerBlink;									//启动四个角小怪兽闪动
	static int cornerFrame;
	static boolean resultActive;
	static String[] resultLines;
	static int scrollLine;
	static int scrollChar;
	static int scrollOffset;
	static boolean resultDismissed;
	static String ratingText;
	static byte perfectCount;
	public static boolean bannerActive;
	static String bannerText;
	static byte bannerMode;
	static byte bannerLoops;
	static int bannerX;
	static int bannerY;
    static int bannerWidth;

	static {
		// Fills byteCache with Byte objects for 0 to 126 so map keys and queued commands reuse the
		// same instances.
		int indexForByteCache = byteCache.length;
		for(byte i = 0; i < indexForByteCache; i++ ) {
	    	byteCache[i] = new Byte(i);
	    }
		Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
	}

	
	/**
	 * Hands RecordStorage.create the header followed by three one-byte zero arrays;
	 * loadAllSlotNames and loadSlot read a slot whose first byte is zero as empty.
	 */
	public static void saveAllSlots() {
		byte[][] slotHeaders = new byte[4][];
		slotHeaders[0] = (saveHeader);
		int i = 1;
		for (; i < 4; i++)	slotHeaders[i] = new byte[1];
		RecordStorage.create("DarkBlood", 4, slotHeaders);
		RecordStorage.close();
	}
	
	//读取3个存档的摘要
	public static String[][] loadAllSlotNames() {
		// Each of records 2 to 4 yields a three-string summary when its first byte is non-zero:
		// the title, the mode byte saveSlot writes shown as a level, and the map name. Empty slots
		// leave a null entry. Any exception is printed and the summaries gathered so far are
		// returned.
		String[][] summaries = new String[3][];
		try {
			RecordStorage.open("DarkBlood");
			int i= 0;
			for (; i < 3; i++) {
				DataInputStream is = RecordStorage.read(2 + i);
				if(is != null && is.readByte() != 0) {	//非空档
					summaries[i] = new String[3];
					summaries[i][0] = is.readUTF();
					summaries[i][1] = "等级：" + is.readByte();
					summaries[i][2] = is.readUTF();
				}
				if(is != null)	is.close();
			}
			RecordStorage.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return summaries;
	}
	
	/**
	 * Stores the state in header byte 0, optionally persists the header at once, and applies the
	 * state to MidiPlayer as the volume; a state of 0 also stops playback.
	 */
	public static void setSaveState(byte state, boolean fg) {
		saveHeader[0] = state;
		if(fg)	saveSlotHeader();
		MidiPlayer.setVolume(state);	
		if(state == 0)	MidiPlayer.stop();
	}
	
	public static byte getSaveState() {	return saveHeader[0]; }
	//保存存档头
	public static  void saveSlotHeader() {
		// Overwrites record 1 with the four header bytes.
		RecordStorage.open("DarkBlood");
		RecordStorage.write(saveHeader, 1);
		RecordStorage.close();
	}
	
	//保存到指定存档位
	public static void saveSlot(int saveSlotIndex)	{
		// Slot indexes 0 to 2 map to records 2 to 4; any other index is ignored. The stream must
		// match loadSlot's read order field for field, so a new field needs the same position in
		// both methods.
		if(saveSlotIndex < 0 || saveSlotIndex >= 3)
			return;
		try	{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(1);					//1:表明此存档不是空档	
			dos.writeUTF(SlotInfo.getTitle());

			// Read back only by loadAllSlotNames, which shows it as the level; loadSlot skips it.
			dos.writeByte(player.getMode());
			
			dos.writeUTF(message);
			dos.writeByte(mapId);
			dos.writeByte(stageB);
			
			dos.writeByte(TileMap.stateA);
			dos.writeByte(TileMap.stateB);
			
			// The length goes out as one byte, and loadSlot reads it back as a signed byte to size
			// the array.
			dos.writeByte(TileMap.tileStates.length);
			dos.write(TileMap.tileStates);
			dos.write(slotData, 0, slotData.length);
			
			// One int per entry, so the save format depends on playerStats keeping the length
			// resetFlags gives it.
			int statCount = playerStats.length;
			for(int i = 0; i < statCount; i ++)
				dos.writeInt(playerStats[i]);
			dos.write(playerFlags);
			
			player.writeState(dos);
			// Each follower is stored by group, size class, type, label and bar value, and
			// loadSlot recreates it from these fields.
			int followerCount = spawnCount;
			dos.writeByte(followerCount);
			for(int i = 0;i < followerCount;i++) {
				dos.writeByte(spawnList[i].group);
				dos.writeByte(spawnList[i].sizeClass);
				dos.writeByte(spawnList[i].type);
				dos.writeUTF(spawnList[i].label);
				dos.writeInt(spawnList[i].barValue);
			}
			
			// Result-screen counters and the clock are saved so the next stage result continues
			// from them after loading.
			dos.writeInt(lastCoins);
			dos.writeInt(GameScreen.maxComboCount);
			dos.writeInt(GameScreen.hitCount);
			dos.writeInt(elapsedMinutes);
			dos.writeInt(elapsedSeconds);
			dos.write(slotFlags);
			dos.write(perfectCount);
			
			//写个存档
			RecordStorage.open("DarkBlood");
			// The whole buffer goes to the slot's record in one write; an exception earlier in the
			// method is printed and nothing is written.
			RecordStorage.write(baos.toByteArray(), (saveSlotIndex + 2));
           
			dos.close();
			baos.close();
			RecordStorage.close();
		}  catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	//从指定存档位加载
	public static void loadSlot(int saveSlotIndex) {
		// Reads a slot written by saveSlot. slotData, playerStats and playerFlags must already be
		// allocated by resetState and resetFlags, because the reads fill them by their current
		// lengths. A first byte of zero marks an empty slot and leaves the state untouched.
		if(saveSlotIndex < 0 || saveSlotIndex >= 3)	return;
		RecordStorage.open("DarkBlood");
		DataInputStream dis = RecordStorage.read(saveSlotIndex + 2);
		try {
			if(dis.readByte() == 0)	{
				//是空档
				dis.close();
				RecordStorage.close();
				return;
			}

			// The title and mode are only needed for the slot list.
			dis.readUTF();
			dis.readByte();
			message = dis.readUTF();		// 当前 地图名字
			
			mapId = dis.readByte();
			stageB = dis.readByte();
			TileMap.stateA = dis.readByte();
			TileMap.stateB = dis.readByte();
			
			TileMap.tileStates = new byte[dis.readByte()];
			
			dis.read(TileMap.tileStates, 0, TileMap.tileStates.length);
			
			// Fills the existing 128-byte buffer in place.
			dis.read(slotData, 0, slotData.length);	

			byte[] visitedRooms = TileMap.tileStates;	// the call below rebuilds the room grid from its shape
			EventActions.triggerMapEvent((byte)100, slotData[100], true, stageB, TileMap.stateB, TileMap.stateA);//加载 关卡数据
			// Puts back the array read from the slot so the saved values survive the map load.
			TileMap.tileStates = visitedRooms;
			
			int statCount = playerStats.length;
			for(int i	= 0; i < statCount; i++)
				playerStats[i] = dis.readInt();

			dis.read(playerFlags);

			//玩家
			if(player != null)	player=null;
			player = new RoleData(dis);
			
			// 跟随我的角色个数
			byte followerCount = dis.readByte();
			for(int i = 0;i < followerCount;i++) {
				byte group = dis.readByte();
				byte clsId = dis.readByte();
				byte type = dis.readByte();
				String name = dis.readUTF();
				int barValue =dis.readInt();
				Actor targetRole = null;
				Hero.initResources();
				String[] info = Hero.readRecord(clsId);
				if(type == 4)targetRole = new AiRole(name, group, (byte)0, (byte)0, info, false);
				else if(type == 5)targetRole = new Monster(name, group, (byte)0, (byte)0, info, false);
				targetRole.sizeClass = clsId;
				targetRole.barValue = barValue;
				EventActions.pushRole(targetRole);
			}
			
			lastCoins = dis.readInt();
			GameScreen.maxComboCount = dis.readInt();
			GameScreen.hitCount = dis.readInt();
			elapsedMinutes = dis.readInt();
			elapsedSeconds = dis.readInt();
			dis.read(slotFlags);
			perfectCount = dis.readByte();
			
			// Keeps the displayed diamond text in step with the loaded stat.
			GameText.flag = new StringBuffer().append(playerStats[1]).toString();
			
			dis.close();
			RecordStorage.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the slot's record with a single zero byte, the marker every reader treats as empty.
	 */
	public static void clearSlot(int saveSlotIndex) {
		if(saveSlotIndex < 0 || saveSlotIndex >= 3)	return;
		RecordStorage.open("DarkBlood");
		RecordStorage.write(new byte[1], saveSlotIndex + 2 );
		RecordStorage.close();
	}
	
	/**
	 * Gives the per-run byte buffers fresh zeroed arrays of 128, 128 and 64 bytes; loadSlot relies
	 * on slotData being allocated.
	 */
	static void resetState()
	{
		slotData = null;
		slotData = new byte[128];
		
		slotBuffer = null;
		slotBuffer = new byte[128];
		
		clipboard = null;
		clipboard = new byte[64];
		
	}
	/**
	 * Gives the stats and flags fresh zeroed arrays, which fixes the 128-int length that saves
	 * depend on.
	 */
	static void resetFlags()
	{	
		playerStats = null;
		playerStats = new int[128];

		playerFlags = null;
		playerFlags = new byte[2];
		
		// Item data is loaded only once, while the item list is still empty.
		if(Item.getCount() == 0) {
			Item.loadItems();
			System.gc();
		}
	}
	
	//+指定属性
	public static void addStat(int index, int value) {
		playerStats[index] += value;
	}
	
	/**
	 * A value of 0 clears the stat. Any other value is subtracted with the result floored at 0, so
	 * a stat of 5 minus 8 becomes 0.
	 */
	static void subtractStat(int index, int value)
	{
		if (value==0) playerStats[index]=0;
		else
		{
			playerStats[index] -= value;
			if (playerStats[index] < 0) playerStats[index]=0;
		}
	}
	
	/**
	 * The lookup goes through byteCache, so id must be 0 to 126.
	 */
	public static Actor getRoleById(byte id) {
		return (Actor)roleMap.get(byteCache[id]);
	}
	//找类型相符的角色
	public static Actor findRoleByType(int type) {
		// Walks the actors in insertion order, skipping type 6, and returns the first whose
		// category equals type. Returns null when the map has no actors yet or none match.
		if(roleSlotIds[0] == null)	return null;
		byte key = roleSlotIds[0];
		Actor role = null;
		for(int indexForActor = 1 ; indexForActor <= key ; indexForActor ++) {
			role = (Actor)roleMap.get(roleSlotIds[indexForActor]);
			if(role == null	|| role.type == 6) continue;
			if(role.category == type)
				return role;
		}
		return null;
	}
	
	/**
	 * Allocates empty containers and a grid at twice the map's rows and columns, one cell per half
	 * tile. Every method that places or looks up actors needs this to have run.
	 */
	static void initGrid() {
		tileGrid = new Actor[(TileMap.mapRows << 1)][(TileMap.mapCols << 1)];
		roleMap = new Hashtable();
		actorList = (new Vector());		
		npcList = (new Vector());
		effectList = (new Vector()); 
		projectileList = (new Vector());
	}
	
	//释放场景资源
	static void resetRoles() {
		// Frees the current scene: scripts, sprite cache, grid and lists, queued messages, hero
		// resources, the hovered target and every cached icon.
		QuestScript.unload();
		Frame.clearCache(false);
		releaseGrid();
		MessageQueue.clearMessages();
		Hero.releaseResources();
		if(hoverRole != null)	hoverRole = null;
		for(int i = 0,len = imageCache.length;i<len;i++)		//清空缓存
			imageCache[i] = null;
	}

	//释放棋盘
	private static void releaseGrid() {
		// Each structure is cleared before it is dropped and its counter goes to 0. queueRespawn,
		// addOverlay and addProjectile then do nothing until initGrid runs again.
		if(tileGrid != null) {
			for(int i = 0,len = tileGrid.length;i<len;i++) {
				for(int j = 0,len1 = tileGrid[i].length;j<len1;j++) {
					tileGrid[i][j] = null;
				}
				tileGrid[i] = null;
			}
			tileGrid =null;
		}
		if(roleMap != null) {
			roleMap.clear();
			roleMap = null;
		}
		if(actorList != null) {
			actorCount = 0;
			actorList.removeAllElements();
			actorList = null;
		}
		if(npcList != null) {
			npcCount = 0;
			npcList.removeAllElements();
			npcList = null;
		}
		if(effectList != null) {
			effectCount = 0;
			effectList.removeAllElements();
			effectList = null;
		}
		if(projectileList != null) {
			projectileCount =0;
			projectileList.removeAllElements();
			projectileList = null;
		}
	}

	/**
	 * Loads an icon once per type from iconPrefix plus the type number plus GameText.binExt, so
	 * type 3 reads "/icon3" followed by that extension. Later calls reuse the cached image.
	 */
	static void loadIcon(byte type) {
		if(imageCache[type] == null) {
			textBuffer.delete(0,textBuffer.length());
		 	imageCache[type] = ImageLoader.loadImage((textBuffer.append(iconPrefix)).append(type).append(GameText.binExt).toString());
		}
	}
	
	/**
	 * Draws stat from a digit strip image, one charWidth-wide cell per character, and returns the
	 * x just right of the last character. The format value is an anchor combination that shifts
	 * the start point first: for "12" with charWidth 7 and format 17 at x 50, x becomes 43 and the
	 * return value is 57.
	 */
	public static  int drawText(String stat, Image icon, int x, int y, int charWidth, int charHeight, int format, Graphics g) {
		int statLength = stat.length();
		int charOffset = 0;
		switch(format) {
	    	case 3:						// VCENTER | HCENTER
	    		x -= (statLength * charWidth) >> 1;
	    		y -= charHeight >> 1;
	    		break;
	    	case 17:					// TOP | HCENTER
	    		x -= (statLength * charWidth) >> 1;
	    		break;
	    	case 24:					// TOP | RIGHT
	    		x -= statLength * charWidth;
	    		break;
	    	case 33:					// BOTTOM | HCENTER
	    		x -= (statLength * charWidth) >> 1;
	    		y -= charHeight;
	    		break;
	    	case 36:					// BOTTOM | LEFT
	    		y -= charHeight;
	    		break;
	    	case 40:					// BOTTOM | RIGHT
	    		x -= statLength * charWidth;
	    		y -= charHeight;
	    		break;
		}

		// Each character is shown by clipping to its box and drawing the strip shifted left by
		// that character's offset.
		for(int i = 0; i < statLength; ++i)	{
			char ch;
			// Digit d is taken from cell d of the strip.
			if((ch = stat.charAt(i)) >= 0x30	&& ch <= 0x39	) {
				charOffset = (ch -'0') * charWidth;
			} else switch(ch) {
		    	case 0x3A: 	//	:
		    	case 0x2f: 	//	/
		    	case 0x23: 	//	#
					charOffset = 8 * charWidth + 2 * charWidth;
					break;
		    	case 0x2A		: //*
		    	case 0x2b		: //+
		    	case 0x25		: //%
		    	case 0x78		: //x
		    		charOffset = 8 * charWidth + 4 * charWidth - charWidth;
					break;
			}
			g.setClip(x, y, charWidth, charHeight);
			g.drawImage(icon, x - charOffset, y, 20);
			x += charWidth;
		}
		// Restores a full-screen clip for later drawing.
		g.setClip(0,0, screenWidth, screenHeight);
		return x;
	}
	
	/**
	 * Returns the direction from a toward b as 0 for smaller y, 1 for larger y, 2 for smaller x
	 * and 3 for larger x. A shared column gives 1 or 0, any other pair gives 3 or 2, and equal
	 * tiles give 1.
	 */
	public static byte directionTo(Actor a, Actor b) {
		if(a.tileX == b.tileX)
			return a.tileY <= b.tileY ? (byte) 1 : (byte) 0;
		return a.tileX <= b.tileX ? (byte) 3 : (byte) 2;
	}
	
	/**
	 * Uses the same codes as directionTo for points in one row or column; equal points give 1 and
	 * diagonal pairs give 0.
	 */
	public static byte directionBetween(int x1, int y1, int x2, int y2) {
		if(x1 == x2)
			return y1 > y2 ? (byte)0 : (byte)1;
		if(y1 == y2)
			return x1 > x2 ? (byte)2 : (byte)3;
		return 0;
	}
	
	// 对称方向 0 1 2 3
	public static byte oppositeDir(int direction) {
		// Swaps 0 with 1 and 2 with 3; any value other than 0, 1 and 2 yields 2.
		switch (direction) {
	    	case 0:
	    		return 1;
	    	case 1:
	    		return 0;
	    	case 2:
	    		return 3;
		}
		return 2;
	}
	
	
	/**
	 * Queues a random move for an actor that keeps it within speedLevel cells of its prevTileX and
	 * prevTileY on each axis. Nothing is queued while QuestScript is evaluating.
	 */
	public static void wander(Actor targetRole)
	{
		if(random == null)
			random = new Random();
		if(QuestScript.evaluating)
			return;
		int moveDirection;
		byte nextDirection;
		int moveSteps;

		// nextInt() & 7 is already 0 to 7. The values 4 to 7, half of all rolls, queue command 0
		// and end the call instead of moving.
		if((moveDirection = Math.abs(random.nextInt() & 7)) > 3) {
			targetRole.commands.enqueue(byteCache[0]);
			return;
		}
		nextDirection = (byte) moveDirection;
		int nextX;
		int nextY;
		// Retries random directions until a single step keeps the actor within speedLevel of its
		// home cell.
		for( ; ; ) { 		//朝当前指向探测
			nextX = targetRole.tileX;
			nextY = targetRole.tileY;
			if(nextDirection == 0)			nextY--;
			else if(nextDirection == 1)		nextY++;
			else if(nextDirection == 2)		nextX--;
			else if(nextDirection == 3)		nextX++;
			if(Math.abs(nextX - targetRole.prevTileX) <= targetRole.speedLevel && Math.abs(nextY - targetRole.prevTileY) <= targetRole.speedLevel) {
				break;
			}
			nextDirection = (byte)Math.abs(random.nextInt() & 3);
		}
		//根据当前路径，随即选择步数
		if((moveSteps = Math.abs(random.nextInt() & 7)) > targetRole.speedLevel) {	
			moveSteps -= targetRole.speedLevel;
		}
		// The step count is rolled from 0 to 7, reduced by speedLevel when larger, and raised to 1
		// when zero. With speedLevel 3, a roll of 6 gives 3 and a roll of 2 stays 2.
		if (moveSteps == 0)	moveSteps = 1;
		// Re-rolls the step count below speedLevel until the destination is both within range of
		// home and on the grid. A roll of 0 keeps the current cell and queues no steps.
		while(true){
			nextX = targetRole.tileX;
			nextY = targetRole.tileY;
			if(nextDirection == 0)			nextY -= moveSteps;
			else if(nextDirection == 1)		nextY += moveSteps;
			else if(nextDirection == 2)		nextX -= moveSteps;
			else if(nextDirection == 3)		nextX += moveSteps;
			if(Math.abs(nextX - targetRole.prevTileX) <= targetRole.speedLevel		&& Math.abs(nextY - targetRole.prevTileY) <= targetRole.speedLevel 
			&& nextX >= 0 && nextX < (TileMap.mapCols<<1)
			&& nextY >= 0 && nextY < (TileMap.mapRows<<1)) {
				break;
			}
			moveSteps = Math.abs(random.nextInt() % targetRole.speedLevel);
		}
		// One queued move per step, all in the chosen direction.
		for(int step = 0; step < moveSteps; ++ step) {
			Actor.queueMove(targetRole.defaultStep, nextDirection,false, false, targetRole.commands);
		}
	}
	
	/**
	 * Reports whether an actor at the given cell may move one cell in direction. Up may reach row
	 * 0, while down and right stop one cell short of the grid's far edges and left never reaches
	 * column 0. After that, a blocking map tile stops the step unless ignorePosition is set, and
	 * an occupant stops it unless ignoreCollision is set or the occupant is one of the
	 * pass-through cases.
	 */
	public static boolean canStep(int tileX, int tileY, int direction, boolean ignoreCollision, boolean ignorePosition)
	{
		switch (direction) {	
		    case 0:
		    	--tileY;
				if(tileY < 0)	return false;
				break;
		    case 1:
		    	++tileY;
				if(tileY >= ((TileMap.mapRows << 1) - 1))	return false;
				break;
		    case 2:
		    	--tileX;
				if(tileX <= 0)	return false;
				break;
		    case 3:
		    	++tileX;
				if(tileX >= ((TileMap.mapCols << 1) - 1))	return false;
				break;
		}
		if(ignoreCollision && ignorePosition) //无条件走(忽略碰撞和位置)
			return true;
		
		// Grid cells are half tiles, so the map tile is found by halving both coordinates; a
		// negative tile id blocks.
		Actor checkPos = tileGrid[tileY][tileX];
		if(!ignorePosition && TileMap.tileIds[tileY >> 1][tileX >> 1] < 0) //有 阻挡
			return false;
		// Only the head of the cell's chain is checked. A type 1 actor with level -3, or an actor
		// in state 24 or 5, or one of type 6 or 8, lets the step through.
		if(checkPos != null && !ignoreCollision) {
			if(checkPos.type == 1	&& checkPos.level == -3)	return true;
			if(checkPos.state == 24		|| checkPos.state == 5 || checkPos.type == 6	|| checkPos.type == 8)
				return true;
			return false;
		}
		return true;
	}
	
	/**
	 * Returns {x, y} of the cell the actor faces, or {-1, -1} when that cell would leave the grid;
	 * a direction outside 0 to 3 leaves {0, 0}.
	 */
	static byte[] frontTiles(Actor targetRole)
	{
		byte[] frontTiles = new byte[2];
		switch (targetRole.direction) {
			case 0:
				frontTiles[0] = (byte) targetRole.tileX;
				if (targetRole.tileY > 0)
					frontTiles[1] = (byte) (targetRole.tileY - 1);
                else {
                    frontTiles[0] = -1;
                    frontTiles[1] = -1;
					}
				break;
			case 1:
				frontTiles[0] = (byte) targetRole.tileX;
                if(targetRole.tileY < (TileMap.mapRows << 1) - 1) {
                    frontTiles[1] = (byte)(targetRole.tileY + 1);
                } else {
                    frontTiles[0] = -1;
                    frontTiles[1] = -1;
                }
				break;
			case 2:
				frontTiles[1] = (byte) targetRole.tileY;
				if (targetRole.tileX > 0)
					frontTiles[0] = (byte) (targetRole.tileX - 1);
	            else {
                    frontTiles[0] = -1;
                    frontTiles[1] = -1;
					}
				break;
			case 3:
				frontTiles[1] = (byte) targetRole.tileY;
				if (targetRole.tileX < (TileMap.mapCols << 1) - 1)
					frontTiles[0] = (byte) (targetRole.tileX + 1);
	            else {
                    frontTiles[0] = -1;
                    frontTiles[1] = -1;
					}
				break;
		}
		return frontTiles;
	}
	
	/**
	 * Blocks the calling thread; an interruption is printed and the call returns early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * While pendingEvent is 1, each call advances the camera one step. When TileMap.stepCamera
	 * reports completion, the event clears and moveScreenKey is removed from QuestScript.
	 */
	public static void triggerPendingEvent() {
		switch (pendingEvent) {
        	case 1:
        		if(TileMap.stepCamera()) {
					pendingEvent = 0;
					//播放下个脚本
					QuestScript.removeVariable(GameText.moveScreenKey);
	        	}
		}
	}
	
	/**
	 * Updates each actor once with the same input, in roleSlotIds order, skipping empty slots and
	 * ids no longer in roleMap. roleSlotIds[0] must already hold a count.
	 */
	public static void tickRoles(int input) {
		int roleCount = roleSlotIds[0];
		for(int i = 1 ; i <= roleCount; ++ i) {
			if(roleSlotIds[i] == null)	continue;
			Actor targetRole = (Actor)roleMap.get(roleSlotIds[i]);
			if(targetRole == null) continue;
			targetRole.update(input);
		}
	}
	
	/**
	 * Moves an actor between grid cells without touching its map entry. The old cell's head
	 * becomes whatever relinkChain returns once the actor is taken out, and the actor's own link
	 * is cleared before it joins the destination.
	 */
	static void moveActor(Actor targetRole, int destTileX, int destTileY) {
		if(targetRole.tileX == destTileX && targetRole.tileY == destTileY)
			return;
		int originX = targetRole.tileX;
		int originY = targetRole.tileY;
		Actor oldPosRole = tileGrid[originY][originX];
		tileGrid[originY][originX] = oldPosRole.relinkChain(oldPosRole, targetRole);
		targetRole.linkedActor = null;
		// An occupied destination takes the actor through its head's applyCommand instead of being
		// overwritten.
		if (tileGrid[destTileY][destTileX] != null)
			tileGrid[destTileY][destTileX].applyCommand(targetRole);
		else
			tileGrid[destTileY][destTileX] = targetRole;
		targetRole.tileX = destTileX;
		targetRole.tileY = destTileY;
	}
	
	/**
	 * Registers an actor in roleMap, appends its group to roleSlotIds and places it in the cell at
	 * its tileX and tileY. The count in slot 0 comes from the map size after the put, so a group
	 * already on the map keeps the same count and rewrites the last slot.
	 */
	public static void addActor(Actor targetRole) {
		roleMap.put(byteCache[targetRole.group], targetRole);
		roleSlotIds[0] = null;
		roleSlotIds[0] = GameState.byteCache[roleMap.size()];		//当前角色总个数
		roleSlotIds[roleMap.size()] = null;
		roleSlotIds[roleMap.size()] = GameState.byteCache[targetRole.group];
		int tileX = targetRole.tileX;
		int tileY = targetRole.tileY;
		// Same rule as moveActor: an occupied cell receives the newcomer through its head's
		// applyCommand.
		if(tileGrid[tileY][tileX] != null) {
			tileGrid[tileY][tileX].applyCommand(targetRole);
		} else {
			tileGrid[tileY][tileX] = targetRole;
		
		}
	}
	
	/**
	 * Undoes addActor: removes the map entry, closes the gap in roleSlotIds and takes the actor
	 * out of its cell's chain.
	 */
	public static void removeRole(Actor targetRole) {
		roleMap.remove(byteCache[targetRole.group]);
		// Groups from 110 up give one slot back to RewardRole.remainingSlots, capped at 16.
		if(targetRole.group >= 110 && (++RewardRole.remainingSlots) > 16)
		{
			RewardRole.remainingSlots = 16;
		}
		
		int slotCount = roleSlotIds[0] ;
		// Shifts the later ids down one place, clears the old last position (read from the count
		// before it changes), then resets the count to the map size. For ids [3, 7, 9], removing 7
		// leaves [3, 9].
		for(int slotIndex = 1 ; slotIndex <= slotCount; ++ slotIndex) {
			if(roleSlotIds[slotIndex].byteValue() == targetRole.group) {
				for(int indexForActor = slotIndex; indexForActor <= slotCount ; indexForActor ++) {
					roleSlotIds[indexForActor] = roleSlotIds[indexForActor + 1];
				}
				roleSlotIds[roleSlotIds[0].byteValue()] = null;
				roleSlotIds[0] = null;
				roleSlotIds[0] = byteCache[roleMap.size()];		//当前角色总个数
				break;
			}
		}
		
		int tileX = targetRole.tileX;
		int tileY = targetRole.tileY;
		
		//棋盘索引信息
		Actor sprite = tileGrid[tileY][tileX];
		tileGrid[tileY][tileX] = sprite.relinkChain(sprite, targetRole);			//被去除， 按指定位置加链
		targetRole.linkedActor = null;

		//被去除后，gc 
		System.gc();
	}
	// 将原来的地图数据 tileIds 扩展为 块成员数据
	static void expandGrid(byte[][] src, byte[][] dest)
	{
		// Copies each source cell into a 2x2 block of dest, so dest needs twice the rows and
		// columns of src. With src[0][0] = 5, dest[0][0], dest[0][1], dest[1][0] and dest[1][1]
		// all become 5.
		int rows = dest.length;
		int cols = dest[0].length;
		for(int i = 0; i < rows; ++i) {
			for(int j = 0; j < cols; ++j) {
				dest[i][j] = src[i >> 1][j >> 1];
				// The inner loop fills two columns per pass by pre-incrementing j.
				dest[i][++j] = src[i >> 1][j >> 1];
			}
			// Each finished even row is copied whole into the odd row below it, and the
			// pre-increment makes the outer loop skip that row.
			System.arraycopy(dest[i], 0, dest[++i], 0, dest[i].length);
		}
	}
	
	/**
	 * Makes an actor the hover target and stamps the time; dead actors and group 0 are ignored.
	 * With fixed set and a target already held, nothing changes, so a held target is neither
	 * replaced nor refreshed.
	 */
	public static void setHover(Actor targetRole, boolean fixed) {
		if(targetRole.hp <= 0 || targetRole.group == 0 ) return;
		if(!fixed || hoverRole == null) //已锁定不再锁定
		{
			// The bar is refreshed only when the target changes, while the time is refreshed on
			// every accepted call.
			if(hoverRole != targetRole) {
				hoverRole = targetRole;
				hoverRole.updateBar();
			}
			hoverTime = System.currentTimeMillis();
		}
	}
	//查找区域内的角色
	public static	Actor findRoleInArea(int tx, int ty, int width, int height) {
		// width and height are distances from the centre cell with signs ignored, so 1 and 1
		// search a 3x3 box. Returns the first type 6 actor found, scanning rows top to bottom and
		// columns left to right and skipping cells off the grid, or null when there is none.
		if(width < 0)	width = -width;
		if(height < 0)	height = -height;
		Actor a = null;
		if(width == 0 && height == 0) {
			// With zero extents only the given cell's chain is walked, with no bounds check on tx
			// and ty.
			for(a = tileGrid[ty][tx]; a != null && a.type != 6; a = a.linkedActor ) ;
		} else {
			int row = ty - height;
			for(int rowEnd = ty + height; row <= rowEnd; row++) {
				if(row < 0 || row >= (TileMap.mapRows<< 1) )	continue;
				int column = tx - width;
				for(int columnEnd = tx + width; column <= columnEnd; column++) {
					if(column < 0 || column >= (TileMap.mapCols<< 1) ) continue;
					// Walks the chain until it ends or reaches a type 6 actor.
					for(a = tileGrid[row][column]; a != null && a.type != 6; a = a.linkedActor) ;
					if(a != null && a.type == 6)
						return a;
				}
			}
		}
		return a;
	}
	
	//加入复活队列
	public static void queueRespawn(Actor targetRole) {
		// Queues a dead actor for revival and stamps its death time; the call is ignored when no
		// scene lists exist.
		if(actorList != null) {
			actorList.addElement(targetRole);
			++ actorCount;
			targetRole.deathTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Each actor whose respawnDelay has passed since deathTime leaves the queue. It returns to the
	 * map only if its cooldown is 0, its group is not already on the map, and targetId is positive
	 * or -1; otherwise it is dropped for good.
	 */
	static void updateActors() {
		if(actorCount	==	0) return;
		int size = actorList.size();
		for(int i = 0 ; i < size ; ) {
			Actor targetRole = (Actor) actorList.elementAt(i);
			//已到达复活时间
			if((System.currentTimeMillis() - targetRole.deathTime) >= targetRole.respawnDelay) {
				if(targetRole.cooldown == 0 && getRoleById((byte)targetRole.group) == null && (targetRole.targetId > 0 || targetRole.targetId == -1)) {
					targetRole.reset();
					targetRole.setPosition((byte)targetRole.prevTileX, (byte)targetRole.prevTileY);
					targetRole.hp = targetRole.getMaxHp();
					targetRole.energy = targetRole.getMaxEnergy();
					// State is 0 while the pose and placement are set, then becomes 46 once the
					// actor is on the map.
					targetRole.state = 0;
					targetRole.playAction(targetRole.direction);				//朝向角色
					targetRole.active = true;
					addActor(targetRole);			//挂在地图上
					targetRole.setBubble(RoleData.effectSlash, targetRole.pixelX, targetRole.pixelY, 120, false);
					targetRole.hasBubble = true;
					targetRole.state = 46;				//复活状态
					
					// A positive targetId counts the revivals left: 2 allows this one and the
					// next, after which the actor is dropped. -1 is never decremented, so that
					// actor revives every time.
					if (targetRole.targetId!=-1) targetRole.targetId--;
				}
				// Removal keeps i in place and shrinks size, so the next element, now at i, is not
				// skipped.
				actorList.removeElementAt(i);
				-- size;
			} else ++i;
		}
		actorCount = actorList.size();
	}
	
	/**
	 * Null effects are ignored.
	 */
	public static void addEffect(SkillEffect skillEffect) {
		if (skillEffect != null) {
			npcList.addElement(skillEffect);
			++ npcCount;
		}
	}
	
	/**
	 * Advances every skill effect once per frame unless it is inside a timed stop. An effect
	 * leaves the list when it finishes or when checkHit succeeds; either way its owner is set
	 * active again and the effect is released.
	 */
	static void updateNpcs() {
		if(npcCount == 0) return;
		long currentTime = System.currentTimeMillis();
		SkillEffect skillEffect = null;
		int size = npcList.size();
		for(int indexForNpc = 0; indexForNpc < size; ) {
			skillEffect = (SkillEffect)npcList.elementAt(indexForNpc);
			if(skillEffect.timedStop && (currentTime - skillEffect.stopStart) < skillEffect.stopDuration) {
				// 暂停中，本帧不处理
			} else {
				skillEffect.update();        //刷新该精灵的外观帧
				if(skillEffect.isFinished()) {
					if(skillEffect.owner != null)
						skillEffect.owner.active = true;
					skillEffect.release();
					npcList.removeElementAt(indexForNpc);
					-- size;
					continue;
				} else if(skillEffect.checkHit()) {
					switch(skillEffect.type) {
						// Type 0 attacks the target along the target's own facing, and type 3
						// along the direction from target toward owner. Other types hit nothing
						// before removal.
						case 0:
							skillEffect.target.attack(skillEffect.owner, skillEffect.target.direction, null, false, false, false);
							break;
						case 3:
							skillEffect.target.attack(skillEffect.owner, GameState.directionTo(skillEffect.target, skillEffect.owner), null, false, false, false);
							break;	
	                    default:
	                        break;
					}
					if(skillEffect.owner != null)
						skillEffect.owner.active = true;
					skillEffect.release();
					npcList.removeElementAt(indexForNpc);
					-- size;
					continue;	
				}
			}
			++ indexForNpc;

		}
		// Resyncs the counter, which only serves to skip empty passes.
		npcCount = npcList.size();
	}
	
	static void addOverlay(ScrollingRole spellEffect)
	{
		if(effectList != null)
		{
			effectList.addElement(spellEffect);
			++ effectCount;
		}
	}
	
	/**
	 * Draws every scrolling effect held in effectList; this loop never removes entries.
	 */
	static void drawProjectiles(Graphics g) {
		if(effectCount	==	0) return;
		int size = effectList.size();
		for(int indexForProjectile = 0; indexForProjectile < size; ++ indexForProjectile) {
			ScrollingRole effect = (ScrollingRole)effectList.elementAt(indexForProjectile);
			effect.draw(g);
		}
		effectCount = effectList.size();
	}
	
	/**
	 * Updates every scrolling effect with input 0; this loop never removes entries.
	 */
	static void updateEffectsLayer() {
		if(effectCount == 0)	return;
		int size = effectList.size();
		for(int indexForProjectile = 0; indexForProjectile < size; ++ indexForProjectile) {
			ScrollingRole effect = (ScrollingRole)effectList.elementAt(indexForProjectile);
			effect.update(0);
		}
		effectCount = effectList.size();
	}


	/**
	 * Ignored when the scene lists are gone; otherwise the effect's startTime is stamped as it is
	 * queued.
	 */
	public static void addProjectile(CountdownEffect projectile) {
		if(projectileList != null) {
			projectileList.addElement(projectile);
			++ projectileCount;
			projectile.startTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Updates each countdown effect and removes finished ones after clearReferences, holding the
	 * index still after a removal.
	 */
	static void updateProjectiles() {
		if(projectileCount	==  0)	return;
		int size = projectileList.size();
		for(int indexForProjectile = 0; indexForProjectile < size; ) {
			CountdownEffect projectile = (CountdownEffect)projectileList.elementAt(indexForProjectile);
			projectile.update();
			if (projectile.isFinished()) {
				projectile.clearReferences();
				projectileList.removeElementAt(indexForProjectile);
				-- size;
			} else {
				++ indexForProjectile;
			}
		}
		projectileCount = projectileList.size();
	}
	
	/**
	 * Adds the target's pendingDamage to the player's running total and leaves the target's own
	 * value as it is.
	 */
	static void accumulateDamage(Actor targetRole)
	{	
		int addValue = targetRole.pendingDamage;
		player.pendingDamage += addValue;
	}
	/**
	 * Recomputes the HP and energy bar widths, 0 to 105 pixels, only when a value changed since
	 * the last call. With hp 50 of 200, 105 * 50 = 5250, shifted up 10 bits, divided by 200 and
	 * shifted back gives 26.
	 */
	public static void updatePlayerSpeed() {
		if(player == null)	return;
		int maxHp = player.getMaxHp() ;
		short maxEnergy = player.getMaxEnergy();
		// 条的最大宽度为105
		if (player.hp != lastHp) {
			hpBarWidth = (( (105 * player.hp) << 10) / maxHp) >> 10;
			lastHp = player.hp;
		}
		
		if (player.energy != lastEnergy) {
			energyBarWidth = (short) ((((105 * player.energy) << 10) / maxEnergy) >> 10);
			lastEnergy = player.energy;
		}
	}
	
	/**
	 * Drops the summoned list and its count, so saveSlot then writes no followers.
	 */
	static void clearRoles() {
		spawnList = null;
		spawnCount = 0;
	}
	
	//去除已锁定角色
	static void releaseLockedTarget() {
		// Releases the followed actor as a Role and forgets it.
		if(lockedTarget != null) {
			((Role)lockedTarget).release();
			lockedTarget = null;
		}
	}

	/**
	 * Starts a screen shake in the given direction unless one is already running, sets shakeKey in
	 * QuestScript and requests a repaint.
	 */
	static void startQuake(byte direction){
		if(TileMap.scrolling)	return;
    	TileMap.scrolling = true;
	    TileMap.quakeDir = direction;
	    TileMap.scrollStep = 0;
	    QuestScript.setVariable(GameText.shakeKey, GameText.shakeKey);
	    GameScreen.instance.setNeedsRepaint(true);
	}
	
	/**
	 * Starts a screen flash unless one is already running. Palettes 0 to 3 pick one of TileMap's
	 * colour tables, and any other value keeps the previous table. showActors goes to
	 * TileMap.showOverlay, the step index restarts at 0, flashKey is set in QuestScript and a
	 * repaint is requested.
	 */
	static void startFlash(byte palette, boolean showActors){
		if(TileMap.flashing)	return;
		TileMap.quakeState = palette;
		if(TileMap.quakeState == 0){
			TileMap.flashPalette = TileMap.flashColorA;
		}else if(TileMap.quakeState == 1){
			TileMap.flashPalette = TileMap.flashColorB;
		}else if(TileMap.quakeState == 2){
			TileMap.flashPalette = TileMap.flashColorC;
		}else if(TileMap.quakeState == 3){
			TileMap.flashPalette = TileMap.blankColors;
		}
		TileMap.flashing = true;
		TileMap.flashIndex = 0;
		TileMap.showOverlay = showActors;

		QuestScript.setVariable(GameText.flashKey, GameText.flashKey);
	    GameScreen.instance.setNeedsRepaint(true);
	}
	
	/**
	 * Opens the curtain effect in the given mode; the call is ignored while one is open.
	 */
	static void startCurtain(byte mode) {
		if(TileMap.curtainOpen)	return;
        TileMap.curtainMode = mode;
        TileMap.curtainOpen = true;
	}
	
	/**
	 * Starts or resumes the stage clock. A forced call, or a clock never started (both fields -1),
	 * resets it to 0:00; otherwise counting continues from the current values, such as those
	 * loaded from a save.
	 */
	static void startTimer(boolean force) {
		if(force || (elapsedMinutes == -1 && elapsedSeconds == -1)){
			elapsedMinutes = 0;
			elapsedSeconds = 0;
		}
		lastClockTick = System.currentTimeMillis();
		clockRunning = true;
		if(clockText == null){
			clockText = "00:00";
		}
	}

	/**
	 * Arms a countdown and builds its text from the non-zero parts only: 2 minutes 30 seconds with
	 * label L gives "2分30秒后L", while 0 and 0 give no text. countdownTime of -1 makes the first
	 * tickCountdown count down at once.
	 */
	static void startCountdown(byte minutes, byte seconds, String label) {
		countdownMinutes = minutes;
		countdownSeconds = seconds;
		countdownActive = true;
		countdownTime = -1;
		countdownLabel = label;

		textBuffer.delete(0,textBuffer.length());
		countdownText = null;
		if(countdownMinutes > 0)
			textBuffer.append(countdownMinutes).append("分");
		if(countdownSeconds > 0)
			textBuffer.append(countdownSeconds).append("秒");
		if(textBuffer.length() > 0)
			countdownText = textBuffer.append("后").append(countdownLabel).toString();
	}
	
	/**
	 * Adds at most one second per call, once 1000 ms have passed since the last tick, then
	 * restarts the interval from now. Minutes wrap to 0 after 59.
	 */
	static void tickElapsedTime() {
		long currentTime = System.currentTimeMillis();
		if(currentTime - lastClockTick >= 1000L){
			++elapsedSeconds;
			if(elapsedSeconds >= 60){
				elapsedSeconds = 0;
				++elapsedMinutes;
				if(elapsedMinutes >= 60){
					elapsedMinutes = 0;
				}
			}
			lastClockTick = currentTime;
		}
	}
	/**
	 * Returns the final clock text and resets the clock to its not-started state, so the next
	 * startTimer begins at 0:00.
	 */
	private static String formatElapsedTime() {
		String s = buildElapsedText();
		elapsedMinutes = -1;
		elapsedSeconds = -1;
		clockRunning = false;
		return s;
	}
	
	/**
	 * Builds the minutes:seconds text, prefixing each part with GameText.defaultKey when it is
	 * below 10, and keeps the result in clockText.
	 */
	private static String buildElapsedText() {
		textBuffer.setLength(0);
		clockText = null;
		if(elapsedMinutes < 10){
			textBuffer.append(GameText.defaultKey);
		}
		textBuffer.append(Integer.toString(elapsedMinutes));
		textBuffer.append(":");
		if(elapsedSeconds < 10){
			textBuffer.append(GameText.defaultKey);
		}
		textBuffer.append(Integer.toString(elapsedSeconds));
		clockText = textBuffer.toString();
		return clockText;
	}

	
	/**
	 * Once a second, takes one second off the countdown, borrowing a minute when seconds drop
	 * below 0. When minutes drop below 0 the countdown ends with both fields at -1 and its texts
	 * cleared. From 1:00 the next tick gives 0:59 and the text "59秒后" plus the label; at 0:00 the
	 * text is null until the following tick ends the countdown.
	 */
	static void tickCountdown() {
		long time = System.currentTimeMillis();
		if(time - countdownTime >= 1000L){
			--countdownSeconds;
			if(countdownSeconds < 0){
				--countdownMinutes;
				if(countdownMinutes < 0){
					countdownActive = false;
					countdownText = null;
					countdownLabel = null;
					countdownMinutes = countdownSeconds = -1;
					return;
				}
				countdownSeconds = 59;
			}
			countdownTime = time;
			
			textBuffer.delete(0, textBuffer.length());
			countdownText = null;
			if(countdownMinutes > 0)
				textBuffer.append(countdownMinutes).append("分");
			if(countdownSeconds > 0)
				textBuffer.append(countdownSeconds).append("秒");
			if(textBuffer.length() > 0)
				countdownText = textBuffer.append("后").append(countdownLabel).toString();
		}
	}

	/**
	 * Animates the map-name banner in two phases. An opening phase widens the clip outward from
	 * the screen centre; a closing phase then narrows it from top and bottom until it vanishes, at
	 * which point messageShowing clears and mapNameKey is removed from QuestScript.
	 */
	static void drawBanner(Graphics g) {
		int x, y, width, height;
		x = width = height = 0;
		// With a frame image the banner is 154x27 pixels and opens 4 pixels per side per frame.
		if(messageImage != null){
			width = 154;
			height = 27;
			x = (screenWidth - width) >> 1;
			y = screenHeight / 4 - ImageLoader.fontHeight - 4;
			if(messageExpanding){
				messageAnim += 4;
				g.setClip(screenWidth / 2 - messageAnim, y, messageAnim
						<< 1, height);
				if(messageAnim >= width){
					messageExpanding = false;
					messageAnim = 0;
				}
			}else{
				// The closing phase trims 2 pixels from each edge per frame, so the 27-pixel
				// banner is gone after 7 frames.
				messageAnim += 2;
				g.setClip(x, y + messageAnim, width, height
						- (messageAnim << 1));
				if(messageAnim << 1 >= height){
					messageShowing = false;
					QuestScript.removeVariable(GameText.mapNameKey);
				}
			}
			// The image is drawn right-aligned to the centre line, and a mirrored 77x27 region
			// from its left edge is drawn from the centre onward, so the two halves meet in the
			// middle.
			g.drawImage(messageImage, screenWidth / 2, y, 24);
			g.drawRegion(messageImage, 0, 0, 77, 27, Sprite.TRANS_MIRROR, screenWidth / 2, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0);
			//偏移1个点描边
			g.drawString(message, screenWidth / 2 + 1, y + (height - ImageLoader.fontHeight >> 1) + 1, 17);
			g.setColor(0xffffff);
			g.drawString(message, screenWidth / 2, y + (height - ImageLoader.fontHeight >> 1), 17);
		}else{
			// Without an image the box is the text width plus 16 pixels, drawn as a white border
			// around a black fill. It opens 2 pixels per side per frame and closes 1 pixel per
			// edge per frame.
			width = messageWidth + 16;
			x = (screenWidth - width) >> 1;
			y = (screenHeight / 4) - ImageLoader.fontHeight - 4;
			if(messageExpanding){
				messageAnim += 2;
				g.setClip(screenWidth / 2 - messageAnim, y, messageAnim << 1, ImageLoader.fontHeight + 8);
				if(messageAnim >= width){
					messageExpanding = false;
					messageAnim = 0;
				}
			}else{
				++messageAnim;
				g.setClip((screenWidth - width) >> 1, y + messageAnim, width,
						ImageLoader.fontHeight + 8	- (messageAnim <<	1));
				if(messageAnim << 1 >= ImageLoader.fontHeight + 8){
					messageShowing = false;
					QuestScript.removeVariable(GameText.mapNameKey);
				}
			}
			g.setColor(0xffffff);
			g.fillRect(x, y, width, ImageLoader.fontHeight + 8);
			g.setColor(0);
			g.fillRect(x + 1, y + 1, width - 2, ImageLoader.fontHeight + 8 - 2);
			g.setColor(0xffffff);
			g.drawString(message, screenWidth / 2, y + 4, 17);
		}
	}
	
	
	//过关特效 ef9_0
	public static void startFlashEffect()
	{
		// Starts the stage-clear effect, loading the ef9 sprites once. questDone stays set in
		// QuestScript until drawFlash finishes. If the sprite cannot be had, a dialog with the
		// questDone text is shown at once and the flag is dropped.
		flashActive = true;

		if (effectA == null)
		{
			Frame.loadSprites("ef9", null);
			effectA = Frame.getSprite("ef9_0", false);
			if (effectA != null)
				effectA.frame = 0;
		}
		
		QuestScript.setVariable(GameText.questDone, GameText.questDone);
		
		if (effectA == null)
        {
			EventActions.showGuiDialog(GameText.questDone);
        	flashActive = false;
        }
	}
	
	/**
	 * Plays the sprite at screen centre, advancing it 60 ms per call, and notes the time when the
	 * last frame is reached. It holds that frame for 500 ms, then frees the sprite, clears
	 * questDone and opens the result dialog.
	 */
	public static void drawFlash(Graphics g) {
		if(effectA != null) {
			if(effectA.frame < effectA.frameCount) {
				effectA.draw(screenWidth >> 1, screenHeight >> 1, g);
				effectA.advance(60L);
				if(effectA.frame == effectA.frameCount) {
					flashFinishTime = System.currentTimeMillis();
				}
			} else {
				effectA.drawFrame((byte)(effectA.frameCount - 1), screenWidth >> 1, screenHeight >> 1, g);
				long _timer = System.currentTimeMillis();
				if(_timer - flashFinishTime > 500L) {
					Frame.spriteCache.remove("ef9_0");
					effectA = null;
					flashActive = false;
					QuestScript.removeVariable(GameText.questDone);
					showResultDialog();
					System.gc();
				}
			}
		}
	}
	
	/**
	 * With show set, arms the reward animation and loads ef8 once; drawRewardEffect later grants
	 * the reward. With show clear and no sprite loaded, the reward is granted and announced at
	 * once. achievementDone is set in QuestScript in every case.
	 */
	public static void setRewardEffect(boolean show)
	{
		if (show)
		{
			rewardActive = true;
			if (effectB == null) {
				Frame.loadSprites("ef8", null);
				effectB = Frame.getSprite("ef8_0", false);
				if (effectB != null)
					effectB.frame = 0;
			}
		}else
		{
			if (effectB == null) {
	            // Adds the diamond reward for rewardIndex to stat 1 and refreshes its displayed
	            // text.
	            playerStats[1] += AchievementPanel.taskRewardCounts[rewardIndex];
	            GameText.flag =(new StringBuffer()).append(playerStats[1]).toString();
	            EventActions.showGuiDialog((new StringBuffer()).append("#r").append(GameText.achievementDone).append("#!获得#r").append(GameText.titleNames[rewardIndex])
		            .append("#称号!奖励钻石#r").append(AchievementPanel.taskRewardCounts[rewardIndex]).append("#颗,请在#r成就菜单#中查询").toString());
	            rewardActive = false;
			}
		}
		
		QuestScript.setVariable(GameText.achievementDone, GameText.achievementDone);
	}

	/**
	 * Follows the same sequence as drawFlash, drawn an eighth of the screen above centre and held
	 * for 800 ms. After the hold, the reward is added to stat 1 and announced in a dialog.
	 */
	public static void drawRewardEffect(Graphics g) {
		if(effectB != null) {
			if (effectB.frame < effectB.frameCount) {
				effectB.draw(screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 3), g);
				effectB.advance(60L);
				
				if (effectB.frame == effectB.frameCount)
					rewardFinishTime = System.currentTimeMillis();
			}else {
				effectB.drawFrame((byte) (effectB.frameCount - 1), screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 3), g);
				long _timer = System.currentTimeMillis();
				if (_timer - rewardFinishTime > 800L) {
					Frame.spriteCache.remove("ef8_0");
					effectB = null;
					rewardActive = false;
					QuestScript.removeVariable(GameText.achievementDone);
					playerStats[1] += AchievementPanel.taskRewardCounts[rewardIndex];
		            GameText.flag =(new StringBuffer()).append(playerStats[1]).toString();
					 EventActions.showGuiDialog((new StringBuffer()).append("#r").append(GameText.achievementDone).append("#!获得#r").append(GameText.titleNames[rewardIndex])
				            .append("#称号!奖励钻石#r").append(AchievementPanel.taskRewardCounts[rewardIndex]).append("#颗,请在#r成就菜单#中查询").toString());
					System.gc();
				}
			}
		}
	}
	 /**
	  * Arms a band fade. The start and end colours are split into RGB, each channel moving by an
	  * integer step per frame, and the band runs between the given edges shifted up by half of
	  * nSteps. Integer steps can fall short of the end colour: 0 to 255 over 10 steps moves 25 per
	  * frame and reaches 250.
	  */
	 public static void startFade(int stColor, int endColor, int bLeft, int bTop, int bRight, int bBottom, int nSteps, int decayRate) {
		fadeActive = true;
		fadeSteps = nSteps;
		fadeR = stColor >> 16 & 0xff;
		fadeG = stColor >> 8 & 0xff;
		fadeB = stColor & 0xff;
		int endR = endColor >> 16 & 0xff;
		int endG = endColor >> 8 & 0xff;
		int endB = endColor & 0xff;
		fadeStepR = (endR - fadeR) / fadeSteps;
		fadeStepG = (endG - fadeG) / fadeSteps;
		fadeStepB = (endB - fadeB) / fadeSteps;

		fadeDecay = decayRate;
		fadeX1 = bLeft;
		fadeY1 = bTop - (nSteps >> 1);
		fadeX2 = bRight;
		fadeY2 = bBottom - (nSteps >> 1);
	}
	/**
	 * Draws fadeSteps + 1 one-pixel lines from the current top, then moves the colour one step and
	 * thins the band by fadeDecay. Whenever the remaining count is even the top moves down one
	 * pixel, which keeps the band centred: nSteps 10, decay 2 and top 100 draw rows 95 to 105,
	 * then 96 to 104, and so on.
	 */
	public static void drawFade(Graphics g) {
		g.setColor(fadeR, fadeG, fadeB);
		g.setClip(0, 0,	screenWidth, screenHeight);
		for(int step = fadeSteps; step >= 0; step--) {
			g.drawLine(fadeX1, fadeY1 + step, fadeX2, fadeY2 + step);
		}
		fadeR += fadeStepR;
		fadeG += fadeStepG;
		fadeB += fadeStepB;
		fadeSteps -= fadeDecay;
		// The fade ends once the count drops below 0, right after the single-line frame.
		if(fadeSteps < 0) fadeActive = false;
		else if((fadeSteps & 1) == 0) {
			fadeY1++;
			fadeY2++;
		}
	}
	
    /**
     * Draws the 82x113 corner image at each of the four screen corners, the top-left one directly
     * and the rest through ImageLoader.drawRegion.
     */
    public static void drawCorners(Graphics g) {
		if(ArpgImages.criticalEffectImage != null) {
    		//刷4个角图
    	    g.setClip(0, 0, 82, 113);
    	    g.drawImage(ArpgImages.criticalEffectImage, 0, 0, 20);
			ImageLoader.drawRegion(ArpgImages.criticalEffectImage, 0, 0,	82,	113, -1, true,	screenWidth - 82, 0, g);
			ImageLoader.drawRegion(ArpgImages.criticalEffectImage, 0, 0,	82,	113, -5, true,	0, screenHeight - 113, g);
			ImageLoader.drawRegion(ArpgImages.criticalEffectImage, 0, 0,	82,	113, -5, false,	screenWidth - 82, screenHeight - 113, g);
	    }
	    // The counter resets to 0 on the seventh call and turns cornerBlink off.
	    if(++cornerFrame > 6) {
	        cornerFrame = 0;
	        cornerBlink = false;
	    }
    }

    // 以倍增复制的方式把整个数组填为 n
    public static final void fillDoubling(int aInt[], int n) {
        // Fills the array by copying its filled prefix onto itself, doubling the filled part each
        // pass. For length 5: slot 0 is set, then 1 element is copied to slot 1, then 2 elements
        // to slots 2 and 3, and the last pass is cut to 1 element for slot 4. The array must hold
        // at least one element.
        aInt[0] = n;
        if (aInt.length < 2)
            return;
        int len = 1;
        int pos = 1;
        while (pos < aInt.length) {
			System.arraycopy(aInt, 0, aInt, pos, len);
            len = pos += len;
            if (pos + len > aInt.length)
                len = aInt.length - pos;
        }
    }

	/**
	 * Places a summoned actor next to the player. It tries the cell behind the player first, then
	 * the two sides, then the cell in front, and takes the first that is on the grid and empty.
	 * The actor then gets its position, an optional think, the player's facing, state 0 and a
	 * cleared step counter before addActor; a type 4 actor then starts its death sequence.
	 */
	public static void registerActor(Actor targetRole, boolean override) {
		byte spawnX = 0;
		byte spawnY = 0;
		byte[][] offsets = null;
		switch (player.direction) {
        	case 0:
        		offsets = new byte[][]{{(byte)player.tileX, (byte)(player.tileY + 1)},
				{(byte)(player.tileX - 1), (byte)player.tileY},
				{(byte)(player.tileX + 1), (byte)player.tileY},
				{(byte)player.tileX, (byte)(player.tileY - 1)}};
				break;
        	case 1:
        		offsets = new byte[][]{{(byte)player.tileX, (byte)(player.tileY - 1)},
				{(byte)(player.tileX - 1), (byte)player.tileY},
				{(byte)(player.tileX + 1), (byte)player.tileY},
				{(byte)player.tileX, (byte)(player.tileY + 1)}};
				break;
        	case 2:
        		offsets = new byte[][]{{(byte)(player.tileX + 1), (byte)player.tileY},
				{(byte)player.tileX, (byte)(player.tileY - 1)},
				{(byte)player.tileX, (byte)(player.tileY + 1)},
				{(byte)(player.tileX - 1), (byte)player.tileY}};
				break;
        	case 3:
        		offsets = new byte[][]{{(byte)(player.tileX - 1), (byte)player.tileY},
				{(byte)player.tileX, (byte)(player.tileY - 1)},
				{(byte)player.tileX, (byte)(player.tileY + 1)},
				{(byte)(player.tileX + 1), (byte)player.tileY}};
				break;
		}
		// Off-grid candidates are skipped, and a cell holding any actor counts as taken.
		for (int index = 0, len = offsets.length; index < len; index++) {
			spawnX = offsets[index][0];
			spawnY = offsets[index][1];
			if (spawnX < 0 || spawnX >= (TileMap.mapCols<<1) ||
					spawnY < 0 || spawnY >= (TileMap.mapRows<<1) )
				continue;
			if (tileGrid[spawnY][spawnX] == null) {
				targetRole.tileX = spawnX;
				targetRole.tileY = spawnY;
				targetRole.setPosition((byte)targetRole.tileX, (byte)targetRole.tileY);
				if (override) 
					targetRole.think();
				targetRole.playAction(player.direction);
				targetRole.state = 0;
				targetRole.stepCounter = 0;
				addActor(targetRole);
				if (targetRole.type == 4)
					((AiRole)targetRole).startDeath();
				return;
			}
		}
		// With no free cell, the last candidate read (the cell in front) is used anyway, and
		// addActor hands the actor to that cell's occupant.
		targetRole.tileX = spawnX;
		targetRole.tileY = spawnY;
		targetRole.setPosition((byte)targetRole.tileX, (byte)targetRole.tileY);
		if (override) 
			targetRole.think();
		targetRole.playAction(player.direction);
		targetRole.state = 0;
		targetRole.stepCounter = 0;
		addActor(targetRole);
		if (targetRole.type == 4)
			((AiRole)targetRole).startDeath();
	}
	
	/**
	 * Starts the defeat screen. It picks a random entry of GameText.swordQuotes (the absolute
	 * remainder gives 0 to length - 1), wraps it to the screen width less 8 pixels, plays the lose
	 * sound and restarts the typing counters.
	 */
	public static void startResultScroll() {
		resultActive = true;
		int quoteIdx = Math.abs(GameState.random.nextInt() % GameText.swordQuotes.length);
		Vector lines = new Vector();
		ImageLoader.wrapText(lines, GameText.swordQuotes[quoteIdx], screenWidth - 8);		//按屏宽拆分成多行
		resultLines = null;
		resultLines = new String[lines.size()];
		lines.copyInto(resultLines);
		EventActions.playSound("lose",1);
		scrollLine = scrollChar = scrollOffset = 0;
	}

	/**
	 * Each call darkens the screen a little more and types one more character of the quote.
	 * resultDismissed is set once the last line is complete and stays set on later calls.
	 */
	public static void drawResultScroll(Graphics g) {
		int lastLine = resultLines.length - 1;
		// The text block starts at half of the height left after four font heights plus 24 pixels
		// for each line after the first.
		int lineY = (screenHeight - ((ImageLoader.fontHeight << 2) + 24 * lastLine) >> 1);
		g.setClip(0, 0,	screenWidth, screenHeight);
		g.setColor(0);
		// Blackens every second row from the top down to scrollOffset, which grows 10 pixels per
		// call until it passes the screen height plus 10.
		for (int i=0; i<scrollOffset; i+=2) g.drawLine(0, i, screenWidth, i);
		if (scrollOffset > screenHeight+10) ;
		else scrollOffset += 10;
		for (int i = 0 ; i <= scrollLine; i ++ ) {
			if(i == scrollLine)	{
				g.setColor(0);
				g.fillRect(0, lineY, screenWidth,ImageLoader.fontHeight );
				g.setColor(0xffffff);
				// A line is centred on its full width, so it does not shift while it is being
				// typed.
				g.drawString(resultLines[i].substring(0, scrollChar), screenWidth - ImageLoader.smallFont
						.stringWidth(resultLines[i]) >> 1, lineY, 20);
			}
			else {
				g.setColor(0);
				g.fillRect(0, lineY, screenWidth,ImageLoader.fontHeight );
				g.setColor(0xffffff);
				g.drawString(resultLines[i], screenWidth - ImageLoader.smallFont
						.stringWidth(resultLines[i]) >> 1, lineY, 20);
			}
			lineY += 24;
		}
		
		// Before the last line, finishing a line moves straight on to the next one with no
		// characters shown.
		if(scrollLine < lastLine) {
		    if(++scrollChar >= resultLines[scrollLine].length())
		    {
				scrollLine++;
		        scrollChar = 0;
		    }
		} else {
		    if(scrollChar < resultLines[scrollLine].length()) {
		    	scrollChar++;
		    }
		    else { //打印完毕 
		    	resultDismissed = true;
		    }
		}
	}

	/**
	 * A non-zero count shows a reload prompt and clears pending key input; zero does nothing.
	 */
	public static void handleDeath(int roleCount) {	
        if (roleCount != 0) {
    		EventActions.showGuiDialog("角色已死亡，请读取进度");
    		ImageLoader.clearKeyState();
    	}
	}

	/**
	 * Builds and pushes the stage result dialog from the counters gathered since the previous one.
	 */
	private static void showResultDialog()
    {
        String c1 = "最高连击: " + GameScreen.maxComboCount;
        String c2 = "受伤次数: " + GameScreen.hitCount;
        String c3 = "获得钻石: " + (playerStats[1] - lastCoins);
		ratingText = null;
        // The rating must be computed before formatElapsedTime, which resets the clock fields to
        // -1.
        ratingText = ("综合评价: " + rateResult(GameScreen.maxComboCount, GameScreen.hitCount, playerStats[1] - lastCoins, elapsedMinutes));
        String c4 = "通关时间: " + formatElapsedTime();

        // Makes the current diamonds the baseline and zeroes the combo and hit counters for the
        // next stage.
        lastCoins = playerStats[1];
        GameScreen.maxComboCount = GameScreen.hitCount = 0;
        
        String title = "过关统计";
        String context = c1 + "\n" + c2 + "\n" + c3 + "\n" + c4 + "\n" + ratingText;
        resultDialog = new MessageBox(context, title, (byte)0, (byte)-1, (byte)3, 0, 0);
        resultDialog.listener = GameScreen.instance;
        ImageLoader.panelStack.pushPanel(resultDialog, true);
		
	}
    /**
     * Adds four partial scores and maps the total to a grade: S at exactly 100, A from 75, B from
     * 50, C from 25 and D below. Combos and diamonds score from 5 up to 25 as they rise, hits
     * score from 25 down to 5 as they rise, and minutes score 25 for 6 to 10, falling to 10 above
     * 20.
     */
    private static String rateResult(int maxComboCount, int hitCount, int coins, int eMinutes)
    {
        int totalScore = 0;
        int comboScore =  0;
        int damageScore =  0;
        int coinScore =  0;
        int timeScore =  0;
        if(maxComboCount > 200)
        	comboScore = 25;
        else if(maxComboCount > 150)
        	comboScore = 20;
        else if(maxComboCount > 100)
        	comboScore = 15;
        else if(maxComboCount > 50)
        	comboScore = 10;
        else
        	comboScore = 5;
        
        if(hitCount > 50)
        	damageScore = 5;
        else if(hitCount > 30)
        	damageScore = 10;
        else if(hitCount > 20)
        	damageScore = 15;
        else if(hitCount > 5)
        	damageScore = 20;
        else
        	damageScore = 25;
        
        if(coins > 200)
			coinScore = 25;
        else if(coins > 150)
        	coinScore = 20;
        else if(coins > 100)
        	coinScore = 15;
        else if(coins > 50)
        	coinScore = 10;
        else
        	coinScore = 5;
        
        // Only this score can be 0, which happens at 5 minutes or fewer. An S therefore needs more
        // than 200 combos, at most 5 hits, more than 200 diamonds and 6 to 10 minutes.
        if(eMinutes > 20)
        	timeScore = 10;
        else if(eMinutes > 15)
        	timeScore = 15;
        else if(eMinutes > 10)
        	timeScore = 20;
        else if(eMinutes > 5)
        	timeScore = 25;
        else
        	timeScore = 0;
        
        // For example 120 combos (15), 12 hits (20), 60 diamonds (10) and 8 minutes (25) total 70,
        // a B.
        totalScore = comboScore + damageScore + coinScore + timeScore;        

        if(totalScore == 100)
    	{
        	// Each S adds to perfectCount, which every save keeps.
        	perfectCount++;
    		return "S";
    	}
        else if(totalScore >= 75)
        	return "A";
        else if(totalScore >= 50)
        	return "B";
        else if(totalScore >= 25)
        	return "C";
        else
        	return "D";
    }

    /**
     * Starts a scrolling banner just off the right edge of the screen; loops is the number of
     * passes.
     */
    public static void showBanner(String text, byte mode, byte loops) {
    	bannerActive = true;
    	bannerText = text;
    	bannerMode = mode;
    	bannerLoops = loops;
    	bannerWidth = ImageLoader.stringWidth(text);

    	bannerX = screenWidth + 20;

		// Mode 0 places the banner an eighth of the way down, mode 1 centres it vertically, and
		// mode 2 puts it 50 pixels above the bottom. Other modes keep the last y.
		switch (bannerMode) {
	    	case 0:
	    		bannerY = screenHeight >> 3;
				break;
	    	case 1: 
	    		bannerY = screenHeight - ImageLoader.fontHeight >> 1;
				break;
	    	case 2:
	    		bannerY = screenHeight - 50 - ImageLoader.fontHeight;
				break;
		}
	}

	/**
	 * Draws the banner on a black strip and moves it 3 pixels left per call. Once its right end is
	 * 20 pixels past the left edge, a pass ends and the banner either restarts at the right or
	 * stops when no passes remain. On a 240-pixel screen, a 100-pixel text runs from 260 to below
	 * -120, which takes 127 calls per pass.
	 */
	public static void drawTimedMessage(Graphics g) {
		g.setClip(0, bannerY, screenWidth, ImageLoader.fontHeight);
		g.setColor(0);
		g.fillRect(0, bannerY, screenWidth, ImageLoader.fontHeight);
		g.setColor(0x00f89404);
		g.drawString(bannerText, bannerX , bannerY, 20);
		bannerX -= 3;
		if (bannerX < -(bannerWidth + 20)) {
			bannerLoops--;
			if (bannerLoops <= 0) {
				bannerActive = false;
				return;
			}
			bannerX = screenWidth + 20;
		}
	}	

    /**
     * Opens a bundled resource by absolute path through the class. An exception is printed and
     * null is returned, as it is for a missing resource.
     */
    public static InputStream openResourceStream(String path)
    {
        InputStream is = null;
        try {
            is = GameState.class.getResourceAsStream(path);
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
        return is;
    }
}
