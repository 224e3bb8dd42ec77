/*
 * Static condition checks and script actions that read and change the shared GameState, TileMap
 * and panel stack. The checks (role position, state slots, stats, key presses, countdown) return a
 * plain boolean. Most actions return false after an immediate change; those that start something
 * that plays out over time, such as a queued move, a camera pan, a fade or a dialog, return true,
 * and several of those also set a QuestScript variable tied to that activity. Nearly every role
 * action first finds its role with GameState.getRoleById and does nothing when no role has that
 * id. The follower chain kept in GameState.spawnList and spawnCount is shared by pushRole,
 * updateRoleStack and removeFromRoleStack, and GameState.textBuffer is reused as scratch space for
 * building variable and sprite names.
 */
package game.client.arpg;

import game.client.Frame;
import dp.client.ImageLoader;
import dp.client.Panel;
import dp.client.MidiPlayer;
import dp.client.arpg.browerPanel.MessageQueue;
import dp.client.arpg.role.CountdownEffect;
import dp.client.arpg.role.HeadTag;
import dp.client.arpg.role.Hero;
import dp.client.arpg.role.HuntingRole;
import dp.client.arpg.role.MonsterRole;
import dp.client.arpg.role.RewardRole;
import dp.client.arpg.role.Role;
import dp.client.arpg.role.RoleActor;
import dp.client.arpg.role.RoleData;
import dp.client.arpg.role.ScrollingRole;

import dp.client.arpg.role.Monster;
import dp.client.arpg.role.AiRole;
import dp.client.arpg.role.TextRole;
import dp.client.arpg.role.TimerRole;
import dp.client.arpg.tabbedPanel.TabbedMenuPanel;
import app.client.gui.FadeScreen;
import app.client.gui.MessageBox;
import app.client.gui.MessageBox2;
import app.client.gui.ScrollMenu;
import app.client.gui.SpeechBubble;

import java.util.Vector;

public final class EventActions {
    /**
     * True only when the role exists and stands exactly on tile (x, y); a missing role gives
     * false.
     */
    static boolean isRoleAt(byte roleId, byte x, byte y) {
        Actor roleActor;
        if ((roleActor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (roleActor.tileX == x && roleActor.tileY == y) {
            return true;
        }
        return false;
    }

    /**
     * Strict tile comparison, so a role at x equal to the bound fails both this test and
     * isRoleXGreaterThan; a missing role also fails both.
     */
    static boolean isRoleXLessThan(byte roleId, byte x) {
        Actor roleActor;
        if ((roleActor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (roleActor.tileX < x) {
            return true;
        }
        return false;
    }

    static boolean isRoleXGreaterThan(byte roleId, byte x) {
        Actor roleActor;
        if ((roleActor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (roleActor.tileX > x) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern on the Y axis: strict comparison, and false when the role is absent.
     */
    static boolean isRoleYLessThan(byte roleId, byte y) {
        Actor roleActor;
        if ((roleActor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (roleActor.tileY < y) {
            return true;
        }
        return false;
    }

    static boolean isRoleYGreaterThan(byte roleId, byte y) {
        Actor roleActor;
        if ((roleActor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (roleActor.tileY > y) {
            return true;
        }
        return false;
    }

    /**
     * Succeeds only when the role stands on the tile returned by GameState.frontTiles for the
     * player. For example, if frontTiles gives (4, 6) and the role is at (4, 6), it becomes the
     * locked target.
     */
    static boolean selectRole(byte roleId) {
        Actor target;
        if ((target = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        byte[] cursor;
        if ((cursor = GameState.frontTiles(GameState.player))[0] == target.tileX && cursor[1] == target.tileY) {
            // The new target is cast to Role and told to hold facing the direction from it to the
            // player, so this expects the looked-up actor to be a Role.
            GameState.lockedTarget = target;
            ((Role)GameState.lockedTarget).beginHold(GameState.directionTo(GameState.lockedTarget, GameState.player));
            return true;
        }
        return false;
    }

    /**
     * The slot is read straight from slotData by index, so an id outside the array throws rather
     * than returning false; values are signed bytes, -128 to 127.
     */
    static boolean isStateEqual(byte stateId, byte expected) {
        if (GameState.slotData[stateId] == expected) {
            return true;
        }
        return false;
    }

    static boolean isStateLessThan(byte stateId, byte threshold) {
        if (GameState.slotData[stateId] < threshold) {
            return true;
        }
        return false;
    }

    static boolean isStateGreaterThan(byte stateId, byte threshold) {
        if (GameState.slotData[stateId] > threshold) {
            return true;
        }
        return false;
    }

    /**
     * Besides writing the slot, an existing speech bubble loses its cached face and lastFace goes
     * back to -1, so the next portrait is not matched against the one shown before the change.
     * Always returns false.
     */
    static boolean setState(byte stateId, byte value) {
        GameState.slotData[stateId] = value;
        if (GameState.dialog != null) {
            GameState.dialog.face = null;
            GameState.dialog.lastFace = -1;
        }
        return false;
    }

    /**
     * Compares the stat as an int with >=, so a stat equal to value passes.
     */
    static boolean isStatAtLeast(byte statId, int value) {
        if (GameState.playerStats[statId] >= value) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan of the role's actionSlots for an equal byte; false for a missing role or an
     * empty array.
     */
    static boolean roleHasActionSlot(byte roleId, byte value) {
        Actor roleActor;
        if ((roleActor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        byte[] actionSlots;
        int length = (actionSlots = roleActor.actionSlots).length;
        for (int i = 0; i < length; ++i) {
            if (actionSlots[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result is false whenever a role with this id already exists. Otherwise actorList is
     * scanned in order, and the first actor whose group equals the id decides. If its cooldown is
     * 1, the result depends on whether the player's state is 0. If it has a targetId other than
     * -1, the result is false. If no actor matches, the result again depends on the player's state
     * being 0.
     */
    static boolean isTileFree(byte tileId) {
        Actor actor;
        if ((actor = GameState.getRoleById(tileId)) == null) {
            int size = GameState.actorList.size();
            for (int i = 0; i < size; ++i) {
                Actor other;
                // Within each actor the cooldown test comes before the targetId test, so an actor
                // with cooldown 1 and a target still follows the player-state rule.
                if ((other = (Actor)GameState.actorList.elementAt(i)).cooldown == 1 && other.group == tileId) {
                    if (GameState.player.state == 0) {
                        return true;
                    }
                    return false;
                }
                else if (other.targetId != -1 && other.group == tileId) {
                    return false;
                }
            }
            if (GameState.player.state == 0) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Passes for any tile in the 3x3 square centred on the player, including diagonals and the
     * player's own tile, but only while the player's state is 0. Example: with the player at (5,
     * 5), a role at (6, 4) passes and one at (7, 5) fails.
     */
    static boolean isRoleAdjacentToPlayer(byte roleId) {
        Actor neighbor;
        if ((neighbor = GameState.getRoleById(roleId)) != null && GameState.player.state == 0 && neighbor.tileX >= GameState.player.tileX - 1 && neighbor.tileX <= GameState.player.tileX + 1 && neighbor.tileY >= GameState.player.tileY - 1 && neighbor.tileY <= GameState.player.tileY + 1) {
            return true;
        }
        return false;
    }

    /**
     * Only the first character of keyChar is read, so an empty string throws
     * StringIndexOutOfBoundsException. Each recognised character matches exactly one
     * ImageLoader.keyState value, checked by equality, and any other character gives false.
     */
    static boolean isKeyDown(String keyChar) {
        // No key counts as pressed unless the player's state is 0.
        if (GameState.player.state != 0) {
            return false;
        }
        switch (keyChar.charAt(0)) {
            case '0': {
                if (ImageLoader.keyState == 85) {
                    return true;
                }
                return false;
            }
            case '1': {
                if (ImageLoader.keyState == 80) {
                    return true;
                }
                return false;
            }
            case '2': {
                if (ImageLoader.keyState == 1) {
                    return true;
                }
                return false;
            }
            case '3': {
                if (ImageLoader.keyState == 81) {
                    return true;
                }
                return false;
            }
            case '4': {
                if (ImageLoader.keyState == 4) {
                    return true;
                }
                return false;
            }
            case '5': {
                if (ImageLoader.keyState == 16) {
                    return true;
                }
                return false;
            }
            case '6': {
                if (ImageLoader.keyState == 8) {
                    return true;
                }
                return false;
            }
            case '7': {
                if (ImageLoader.keyState == 83) {
                    return true;
                }
                return false;
            }
            case '8': {
                if (ImageLoader.keyState == 2) {
                    return true;
                }
                return false;
            }
            case '9': {
                if (ImageLoader.keyState == 84) {
                    return true;
                }
                return false;
            }
            case '*': {
                if (ImageLoader.keyState == 86) {
                    return true;
                }
                return false;
            }
            case '#': {
                if (ImageLoader.keyState == 87) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * The first call after a countdown starts only records the start time and returns false. Later
     * calls advance the countdown, and the call on which tickCountdown clears countdownActive
     * removes the countdown variable and returns true. When no countdown is active the result is
     * false.
     */
    static boolean checkTimeout() {
        if (GameState.countdownActive) {
            if (GameState.countdownTime == -1L) {
                GameState.countdownTime = System.currentTimeMillis();
                return false;
            }
            GameState.tickCountdown();
            if (!GameState.countdownActive) {
                QuestScript.removeVariable(GameText.countdown);
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards the text to MessageQueue and always returns false.
     */
    static boolean addMessage(String text) {
        MessageQueue.addMessage(text);
        return false;
    }

    /**
     * Does nothing when the id is already in use. Hero.initResources and releaseResources bracket
     * the record read. Field 2 of the record is parsed as a byte and picks the class: 0 makes an
     * AiRole and 1 a Monster. A non-numeric field throws NumberFormatException.
     */
    public static boolean spawnTemplateRole(final String name, final byte group, final byte typeId, final byte x, final byte y, final byte state) {
        if (GameState.getRoleById(group) != null) {
            return false;
        }
        Hero.initResources();
        final String[] record = Hero.readRecord(typeId);
        Actor actor = null;
        final byte kind;
        if ((kind = Byte.parseByte(record[2])) == 0) {
            actor = new AiRole(name, group, x, y, record, true);
        }
        else if (kind == 1) {
            actor = new Monster(name, group, x, y, record, true);
        }
        // The record's typeId is kept on the actor as sizeClass before the actor is added.
        actor.sizeClass = typeId;
        GameState.addActor(actor);
        Hero.releaseResources();
        return false;
    }

    /**
     * Adds a plain Role unless one with this group id already exists; the existing role is left
     * untouched.
     */
    static boolean addRole(final String name, final byte group, final byte category, final byte x, final byte y, final byte direction, final boolean stand, final byte level) {
        if (GameState.getRoleById(group) != null) {
            return false;
        }
        GameState.addActor(new Role(name, group, category, x, y, direction, stand, level));
        return false;
    }

    /**
     * Uses the same record lookup as spawnTemplateRole, but kind 0 builds a Hero and kind 1 a
     * MonsterRole, each given targetId.
     */
    public static boolean spawnSpecialRole(final String name, final byte group, final byte typeId, final byte level, final byte race, final byte attack, final boolean isMonster, final byte attr, final byte targetId) {
        if (GameState.getRoleById(group) != null) {
            return false;
        }
        Hero.initResources();
        final String[] record;
        final byte kind = Byte.parseByte((record = Hero.readRecord(typeId))[2]);
        Actor actor = null;
        if (kind == 0) {
            (actor = new Hero(group, record, level, race, attack, isMonster, (byte)0, attr, name)).targetId = targetId;
        }
        else if (kind == 1) {
            (actor = new MonsterRole(group, record, level, race, attack, isMonster, (byte)0, attr, name)).targetId = targetId;
        }
        // A newly built actor is added first, then given the effectSlash bubble at its current
        // pixel position and state 46.
        if (actor != null) {
            GameState.addActor(actor);
            actor.setBubble(RoleData.effectSlash, actor.pixelX, actor.pixelY, 90, false);
            actor.hasBubble = true;
            actor.state = 46;
        }

        // The role's category icon is loaded before the record resources are released.
        GameState.loadIcon(actor.category);
        Hero.releaseResources();
        return false;
    }

    /**
     * Hands the delay straight to GameState.sleep.
     */
    static boolean setDelay(final long time) {
        GameState.sleep(time);
        return false;
    }

    /**
     * The name is made into a resource path by prefixing "/", so "theme" becomes "/theme"; the
     * current save state is passed with the loop count.
     */
    public static boolean playSound(final String name, final int loopCount) {
        MidiPlayer.play("/" + name, loopCount, GameState.getSaveState());
        return false;
    }

    public static boolean stopSound() {
        MidiPlayer.stop();
        return false;
    }

    /**
     * Resets the banner animation (counter 0, expanding) and sets the mapNameKey variable, then
     * returns true.
     */
    static boolean showMapName(final String message) {
        GameState.message = message;
        GameState.messageShowing = true;
        GameState.messageExpanding = true;
        GameState.messageAnim = 0;
        // The message text itself is used as the image name; when loadImage returns null the
        // "/selector" image is used instead.
        GameState.messageImage = ImageLoader.loadImage(message);
        QuestScript.setVariable(GameText.mapNameKey, GameText.mapNameKey);
        if (GameState.messageImage == null) {
            GameState.messageImage = ImageLoader.loadImage("/selector");
        }
        return true;
    }

    // Adds the actor to the follower chain, linked to the previous follower or to the player.
    public static boolean pushRole(final Actor actor) {
        // The first follower gets a one-element array and links to the player's group, or keeps
        // its old score when there is no player.
        if (GameState.spawnCount == 0) {
            GameState.spawnList = new Actor[GameState.spawnCount + 1];
            if (GameState.player != null) {
                actor.score = GameState.player.group;
            }
        }
        else {
            // A later follower links to the group of the current last follower, and the array
            // grows by exactly one with a copy. Example: with chain [A] where A has group 3,
            // pushing B sets B.score to 3 and spawnList to [A, B].
            actor.score = GameState.spawnList[GameState.spawnCount - 1].group;
            final Actor[] spawnList = new Actor[GameState.spawnCount + 1];
            System.arraycopy(GameState.spawnList, 0, spawnList, 0, GameState.spawnCount);
            GameState.spawnList = null;
            GameState.spawnList = spawnList;
        }
        actor.showingBar = true;
        // An actor in state 48 keeps its previous timeMark; every other pushed actor gets the
        // current time.
        if (actor.state != 48) {
            actor.timeMark = System.currentTimeMillis();
        }
        // The actor is stored at the old count and spawnCount is incremented afterward, which
        // keeps spawnCount equal to the number of filled entries.
        GameState.spawnList[GameState.spawnCount++] = actor;
        return false;
    }

    // Places the followers on the cells around the player, depending on the player's facing.
    public static void updateRoleStack(final boolean think) {
        // With no followers pushed there is nothing to place.
        if (GameState.spawnList == null) {
            return;
        }
        byte[][] cells = null;
        // Three candidate cells are built from the player's direction. Direction 0 starts with the
        // cell below (y + 1) and 1 with the cell above, each followed by the left and right
        // neighbours. Direction 2 starts with the cell to the right and 3 with the cell to the
        // left, each followed by the cells above and below. Followers take these cells in chain
        // order.
        switch (GameState.player.direction) {
            case 0: {
                cells = new byte[][] { { (byte)GameState.player.tileX, (byte)(GameState.player.tileY + 1) }, { (byte)(GameState.player.tileX - 1), (byte)GameState.player.tileY }, { (byte)(GameState.player.tileX + 1), (byte)GameState.player.tileY } };
                break;
            }
            case 1: {
                cells = new byte[][] { { (byte)GameState.player.tileX, (byte)(GameState.player.tileY - 1) }, { (byte)(GameState.player.tileX - 1), (byte)GameState.player.tileY }, { (byte)(GameState.player.tileX + 1), (byte)GameState.player.tileY } };
                break;
            }
            case 2: {
                cells = new byte[][] { { (byte)(GameState.player.tileX + 1), (byte)GameState.player.tileY }, { (byte)GameState.player.tileX, (byte)(GameState.player.tileY - 1) }, { (byte)GameState.player.tileX, (byte)(GameState.player.tileY + 1) } };
                break;
            }
            case 3: {
                cells = new byte[][] { { (byte)(GameState.player.tileX - 1), (byte)GameState.player.tileY }, { (byte)GameState.player.tileX, (byte)(GameState.player.tileY - 1) }, { (byte)GameState.player.tileX, (byte)(GameState.player.tileY + 1) } };
                break;
            }
        }
        for (int i = 0; i < GameState.spawnCount; ++i) {
            final byte cellX = cells[i][0];
            final byte cellY = cells[i][1];
            // Bounds are doubled map sizes, so with mapCols 10 the valid x range is 0 to 19; a
            // follower whose cell falls outside is put on the player's own tile.
            if (cellX < 0 || cellX >= TileMap.mapCols << 1 || cellY < 0 || cellY >= TileMap.mapRows << 1) {
                final Actor[] spawnList = GameState.spawnList;
                final int index = i;
                spawnList[index].tileX = GameState.player.tileX;
                spawnList[index].tileY = GameState.player.tileY;
            }
            else {
                final Actor[] spawnList2 = GameState.spawnList;
                final int index2 = i;
                spawnList2[index2].tileX = cellX;
                spawnList2[index2].tileY = cellY;
            }
            // setPosition brings the actor in line with its new tile before it optionally thinks.
            GameState.spawnList[i].setPosition((byte)GameState.spawnList[i].tileX, (byte)GameState.spawnList[i].tileY);
            if (think) {
                GameState.spawnList[i].think();
            }
            // Each follower then faces the player's direction and is reset to state 0 with a zero
            // step counter, and it is added to the actors again through addActor.
            GameState.spawnList[i].playAction(GameState.player.direction);
            GameState.spawnList[i].state = 0;
            GameState.spawnList[i].reset();
            GameState.spawnList[i].stepCounter = 0;
            GameState.addActor(GameState.spawnList[i]);
        }
    }

    /**
     * Finds the follower by group. It returns false when no role has the id or when the role is
     * not in the chain.
     */
    public static boolean removeFromRoleStack(final byte roleId) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        int i = 0;
        while (i < GameState.spawnCount && GameState.spawnList[i].group != roleId) {
            if (i < GameState.spawnCount) {
                ++i;
            }
        }
        if (i == GameState.spawnCount) {
            return false;
        }
        // The removed role's bar is hidden and its score set to -1. The follower after it inherits
        // its score, so the chain skips over it. Example: with A linked to the player, B to A and
        // C to B, removing B makes C link to A.
        actor.showingBar = false;
        if (i < GameState.spawnCount) {
            final Actor[] spawnList = new Actor[GameState.spawnCount - 1];
            for (int j = 0; j < i; ++j) {
                spawnList[j] = GameState.spawnList[j];
            }
            for (int k = i; k < GameState.spawnCount - 1; ++k) {
                spawnList[k] = GameState.spawnList[k + 1];
            }
            final int score = GameState.spawnList[i].score;
            if (spawnList.length != 0 && i < spawnList.length) {
                spawnList[i].score = score;
            }
            actor.score = -1;
            GameState.spawnList = null;
            GameState.spawnList = spawnList;
        }
        // When the count reaches zero the array is dropped, so pushRole starts a fresh chain and
        // updateRoleStack returns at once.
        if (--GameState.spawnCount <= 0) {
            GameState.spawnCount = 0;
            GameState.spawnList = null;
        }
        return false;
    }

    /**
     * Rejects a missing role or a non-positive count, then appends the slide to the role's
     * pendingCommands.
     */
    static boolean queueRoleMoves(final byte roleId, final boolean follow, final byte dir, final byte count, final byte step) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null || count <= 0) {
            return false;
        }
        Actor.queueSlide(dir, count, step, follow, actor.pendingCommands);
        // The shared textBuffer is emptied before the key is built; for role 5 the variable "r5"
        // is set to an empty string.
        GameState.textBuffer.delete(0, GameState.textBuffer.length());
        QuestScript.setVariable(GameState.textBuffer.append("r").append(roleId).toString(), "");
        return true;
    }

    /**
     * Same flow as queueRoleMoves, but queues a walk toward a target tile; the count check does
     * not apply here.
     */
    static boolean queueRoleWalk(final byte roleId, final boolean follow, final byte targetX, final byte targetY, final byte step) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        Actor.queueWalk(targetX, targetY, step, follow, actor.pendingCommands);
        GameState.textBuffer.delete(0, GameState.textBuffer.length());
        QuestScript.setVariable(GameState.textBuffer.append("r").append(roleId).toString(), "");
        return true;
    }

    /**
     * Speed 0 centres the map on the role immediately and returns false. Any other speed sets a
     * scroll target and starts a pan.
     */
    static boolean moveCameraToRole(final byte roleId, final int speed) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (speed == 0) {
            TileMap.centerOn(actor);
            return false;
        }
        int pixelX;
        // The target keeps the role at mid-screen, clamped to the range from 0 to mapPixelWidth
        // minus screenWidth. Example: with screenWidth 240 and pixelX 100, the target is -20,
        // which is raised to 0.
        if ((pixelX = actor.pixelX - (GameState.screenWidth >> 1)) < 0) {
            pixelX = 0;
        }
        else if (pixelX > TileMap.mapPixelWidth - GameState.screenWidth) {
            pixelX = TileMap.mapPixelWidth - GameState.screenWidth;
        }
        int pixelY;
        if ((pixelY = actor.pixelY - (GameState.screenHeight >> 1)) < 0) {
            pixelY = 0;
        }
        else if (pixelY > TileMap.mapPixelHeight - GameState.screenHeight) {
            pixelY = TileMap.mapPixelHeight - GameState.screenHeight;
        }
        // This second check matters when the map is smaller than the screen. For example, with
        // mapPixelWidth 200, screenWidth 240 and pixelX 190, the upper clamp gives -40, which is
        // then raised to 0.
        if (pixelX < 0) {
            pixelX = 0;
        }
        if (pixelY < 0) {
            pixelY = 0;
        }
        TileMap.targetX = pixelX;
        TileMap.targetY = pixelY;
        TileMap.moveSpeed = speed;
        // pendingEvent 1 and the moveScreenKey variable are set only for the animated pan.
        GameState.pendingEvent = 1;
        QuestScript.setVariable(GameText.moveScreenKey, GameText.moveScreenKey);
        return true;
    }

    /**
     * Cells beyond the doubled map size are rejected; the test uses >, so a cell exactly equal to
     * the size still passes.
     */
    static boolean moveCameraToCell(final byte cellX, final byte cellY, final byte speed) {
        if (cellX > TileMap.mapCols << 1 || cellY > TileMap.mapRows << 1) {
            return false;
        }
        int pixelX;
        // Tile position minus half the screen, plus 12 pixels. For example, with tileWidth 16,
        // screenWidth 240 and cellX 20, the result is 320 - 120 + 12 = 212 before clamping.
        if ((pixelX = cellX * TileMap.tileWidth - (GameState.screenWidth >> 1) + 12) < 0) {
            pixelX = 0;
        }
        else if (pixelX > TileMap.mapPixelWidth - GameState.screenWidth) {
            pixelX = TileMap.mapPixelWidth - GameState.screenWidth;
        }
        int pixelY;
        if ((pixelY = cellY * TileMap.tileHeight - (GameState.screenHeight >> 1) + 12) < 0) {
            pixelY = 0;
        }
        else if (pixelY > TileMap.mapPixelHeight - GameState.screenHeight) {
            pixelY = TileMap.mapPixelHeight - GameState.screenHeight;
        }
        if (pixelX < 0) {
            pixelX = 0;
        }
        if (pixelY < 0) {
            pixelY = 0;
        }
        // Unlike moveCameraToRole, the zero-speed path here still uses the clamped values and
        // places the camera with setCamera.
        if (speed == 0) {
            TileMap.setCamera(pixelX, pixelY);
            return false;
        }
        TileMap.targetX = pixelX;
        TileMap.targetY = pixelY;
        TileMap.moveSpeed = speed;
        GameState.pendingEvent = 1;
        QuestScript.setVariable(GameText.moveScreenKey, GameText.moveScreenKey);
        return true;
    }

    /**
     * Updates GameState's record of the role's position, then the role's own position, then plays
     * the given action; a missing role is ignored.
     */
    static boolean placeRole(final byte roleId, final byte x, final byte y, final byte action) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) != null) {
            GameState.moveActor(actor, x, y);
            actor.setPosition(x, y);
            actor.playAction(action);
        }
        return false;
    }

    /**
     * The offset is changed only while the role's cooldown is 0.
     */
    static boolean setRoleOffset(final byte roleId, final byte offsetX, final byte offsetY) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null || actor.cooldown != 0) {
            return false;
        }
        actor.offsetX = offsetX;
        actor.offsetY = offsetY;
        return false;
    }

    /**
     * When getRoleById finds the role only that one actor changes. Otherwise every actor in
     * actorList with a matching group gets the new cooldown.
     */
    static boolean setRoleAttribute(final byte roleId, final byte cooldown) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) != null) {
            actor.cooldown = cooldown;
        }
        else {
            for (int size = GameState.actorList.size(), i = 0; i < size; ++i) {
                final Actor other;
                if ((other = (Actor)GameState.actorList.elementAt(i)).group == roleId) {
                    other.cooldown = cooldown;
                }
            }
        }
        return false;
    }

    public static boolean setRoleVisible(final byte roleId, final boolean active) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) != null) {
            actor.active = active;
        }
        return false;
    }

    /**
     * Mode 0 shows an effect over the role and mode 1 removes it. Any other mode changes nothing.
     * Effect id 34 uses the built-in shield animation, while other ids load the sprite set "ef"+id
     * and take the frame "ef"+id+"_"+frameIndex; for example, effectId 7 with frameIndex 2 gives
     * "ef7" and "ef7_2".
     */
    public static boolean setRoleEffect(final byte roleId, final byte mode, final byte effectId, final byte frameIndex, final boolean loop, final boolean follow) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (mode == 0) {
            actor.hudPlaying = true;
            // An existing tag of kind 0 is released and rebuilt. A tag of any other kind is kept
            // and only given the new animation.
            if (actor.hudEffect != null && actor.hudEffect.kind == 0) {
                actor.hudEffect.release();
                actor.hudEffect = null;
            }
            if (actor.hudEffect == null) {
                if (effectId == 34) {
                    actor.hudEffect = new HeadTag(RoleData.effectShield, loop, follow, 90);
                }
                else {
                    // The shared textBuffer is cleared before each name is built, because sprite
                    // loading and frame lookup need two different strings.
                    GameState.textBuffer.setLength(0);
                    Frame.loadSprites(GameState.textBuffer.append("ef").append(effectId).toString(), null);
                    GameState.textBuffer.setLength(0);
                    final Frame frame = Frame.getSprite(GameState.textBuffer.append("ef").append(effectId).append("_").append(frameIndex).toString(), false);
                    actor.hudEffect = new HeadTag(frame, loop, follow, 90);
                }
            }
            else if (effectId == 34) {
                actor.hudEffect.setAnimation(RoleData.effectShield, loop, follow, 90);
            }
            else {
                GameState.textBuffer.setLength(0);
                Frame.loadSprites(GameState.textBuffer.append("ef").append(effectId).toString(), null);
                GameState.textBuffer.setLength(0);
                final Frame frame = Frame.getSprite(GameState.textBuffer.append("ef").append(effectId).append("_").append(frameIndex).toString(), false);
                actor.hudEffect.setAnimation(frame, loop, follow, 90);
            }
        }
        else if (mode == 1) {
            actor.hudPlaying = false;
            actor.hudEffect.release();
            actor.hudEffect = null;
        }
        return false;
    }

    /**
     * The vector is created the first time a value is added, and each value is boxed as a Short in
     * arrival order.
     */
    static boolean addPendingShort(final short value) {
        if (GameState.pendingShorts == null) {
            GameState.pendingShorts = new Vector();
        }
        GameState.pendingShorts.addElement(new Short(value));
        return false;
    }

    /**
     * The new panel is kept as GameScreen's menuPanel, and onShow runs while pendingShorts is
     * still set. The list is cleared only after that, before the panel is pushed.
     */
    static boolean openTabbedPanel() {
        final TabbedMenuPanel tabbedPanel = GameScreen.instance.menuPanel = new TabbedMenuPanel();
        tabbedPanel.onShow();
        GameState.pendingShorts = null;
        ImageLoader.panelStack.pushPanel(tabbedPanel, false);
        return false;
    }

    /**
     * Removes the role through GameState when it exists; a missing id does nothing.
     */
    public static boolean removeRole(final byte roleId) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) != null) {
            GameState.removeRole(actor);
        }
        return false;
    }

    /**
     * Queues a facing change in pendingCommands and marks the role's "r"+id variable, in the same
     * way as the move commands.
     */
    static boolean queueRoleAction(final byte roleId, final byte action) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        Actor.queueDirection(action, actor.pendingCommands);
        GameState.textBuffer.delete(0, GameState.textBuffer.length());
        QuestScript.setVariable(GameState.textBuffer.append("r").append(roleId).toString(), "");
        return true;
    }

    /**
     * Queues a sprite change for the role and marks its "r"+id variable.
     */
    public static boolean queueRoleSpriteChange(final byte roleId, final String text, final byte type) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        Actor.queueSpriteChange(text, type, actor.pendingCommands);
        GameState.textBuffer.delete(0, GameState.textBuffer.length());
        QuestScript.setVariable(GameState.textBuffer.append("r").append(roleId).toString(), "");
        return true;
    }

    /**
     * Passes the amount to heal with the flag set to true; a missing role does nothing.
     */
    static boolean healRole(final byte roleId, final short amount) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        actor.heal(amount, true);
        return false;
    }

    /**
     * Mirrors healRole for energy.
     */
    static boolean restoreRoleEnergy(final byte roleId, final short amount) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        actor.restoreEnergy(amount, true);
        return false;
    }

    /**
     * Shows a message box with a face icon and sets playCgKey, returning true while the box is
     * open.
     */
    public static boolean showDialog(final String message, final byte face) {
        MessageBox2.showWithIcon(message, 40L, face);
        QuestScript.setVariable(GameText.playCgKey, GameText.playCgKey);
        return true;
    }

    /**
     * Same as showDialog without a face, and it sets scenaMsgKey instead.
     */
    static boolean showDialogPrompt(final String message) {
        MessageBox2.show(message, 40L);
        QuestScript.setVariable(GameText.scenaMsgKey, GameText.scenaMsgKey);
        return true;
    }

    /**
     * The destination is stored and switchPending raised before the fade is pushed, so the map
     * switch has its target ready while the screen fades.
     */
    static boolean jumpToMap(final byte mapId, final byte x, final byte y, final byte direction) {
        GameState.jumpMapId = mapId;
        GameState.jumpX = x;
        GameState.jumpY = y;
        GameState.jumpDirection = direction;
        GameState.switchPending = true;
        QuestScript.setVariable(GameText.fadeColor, GameText.fadeColor);
        showGuiPanel(0, 8, true);
        return true;
    }

    /**
     * A single SpeechBubble is created lazily and reused across calls; each call refreshes its
     * listener, face, title (the role's label) and text. Continuous repainting stays on until
     * hideSpeechBubble turns it off.
     */
    static boolean showSpeech(final byte roleId, final byte face, final String message) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (GameState.dialog == null) {
            GameState.dialog = new SpeechBubble();
        }
        GameState.dialog.listener = GameScreen.instance;
        GameState.dialog.setFace(face);
        GameState.dialog.setTitle(actor.label);
        GameState.dialog.setText(message);
        QuestScript.setVariable(GameText.talkKey, GameText.talkKey);
        ImageLoader.panelStack.pushPanel(GameState.dialog, true);
        GameScreen.instance.setAlwaysRepaint(true);
        return true;
    }

    /**
     * The counterpart to showSpeech: it clears talkKey and stops the forced repaint.
     */
    public static void hideSpeechBubble() {
        QuestScript.removeVariable(GameText.talkKey);
        GameScreen.instance.setAlwaysRepaint(false);
    }

    /**
     * Zero and negative amounts go to subtractStat unchanged, without flipping the sign; positive
     * amounts go to addStat.
     */
    static boolean changeStat(final int statId, final int amount) {
        if (amount <= 0) {
            GameState.subtractStat(statId, amount);
        }
        else {
            GameState.addStat(statId, amount);
        }
        return false;
    }

    /**
     * Passes the label on; the two-argument overload below uses an empty label.
     */
    public static boolean startCountdown(final byte minutes, final byte seconds, final String label) {
        GameState.startCountdown(minutes, seconds, label);
        return false;
    }

    /**
     * Hands the action and frame name to the role; a missing role does nothing.
     */
    public static boolean changeRoleSpriteFrame(final byte roleId, final byte action, final String frameName) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        actor.changeSpriteFrame(action, frameName);
        return false;
    }

    /**
     * The text version of setRoleEffect. In mode 0 an existing tag of kind 1 is released and
     * rebuilt, and any other existing tag just receives the new text. Mode 1 removes the tag.
     */
    public static boolean setRoleBubble(final byte roleId, final byte mode, final String text, final boolean persistent) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (mode == 0) {
            actor.hudPlaying = true;
            if (actor.hudEffect != null && actor.hudEffect.kind == 1) {
                actor.hudEffect.release();
                actor.hudEffect = null;
            }
            if (actor.hudEffect == null) {
                actor.hudEffect = new HeadTag(text, persistent);
            }
            else {
                actor.hudEffect.setText(text, persistent);
            }
        }
        else if (mode == 1) {
            actor.hudPlaying = false;
            actor.hudEffect.release();
            actor.hudEffect = null;
        }
        return false;
    }

    /**
     * Sets the death animation and state 5 on the role; a missing role does nothing.
     */
    public static boolean startRoleDeath(final byte roleId) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        actor.corpseAnim = RoleData.deathEffect;
        actor.state = 5;
        return false;
    }

    /**
     * Mode 1 adds the slot and mode -1 removes it. Any other mode changes nothing.
     */
    static boolean changeRoleActionSlot(final byte roleId, final byte mode, final byte slot) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) == null) {
            return false;
        }
        if (mode == 1) {
            actor.addActionSlot(slot);
        }
        else if (mode == -1) {
            actor.removeActionSlot(slot);
        }
        return false;
    }

    public static boolean startCountdown(final byte minutes, final byte seconds) {
        GameState.startCountdown(minutes, seconds, "");
        return false;
    }

    /**
     * Options are separated by '#'. For example, "Yes#No#Later" gives three labels, and a trailing
     * '#' adds an empty last label.
     */
    static boolean showOptionMenu(final byte stateId, final byte firstValue, final String title, final String options) {
        int length = 1;
        final Vector vector = new Vector();
        int start = 0;
        int tailStart = 0;
        for (int length2 = options.length(), j = 0; j < length2; ++j) {
            if (options.charAt(j) == '#') {
                ++length;
                vector.addElement(options.substring(start, j));
                tailStart = (start = j + 1);
            }
        }
        // With no separator the whole string is the single option; otherwise the text after the
        // last '#' is added as the final label.
        if (length == 1) {
            vector.addElement(options);
        }
        else {
            vector.addElement(options.substring(tailStart, options.length()));
        }
        final String[] labels = new String[length];
        final byte[] values = new byte[length];
        for (int k = 0; k < length; ++k) {
            labels[k] = (String)vector.elementAt(k);
            values[k] = (byte)(firstValue + 1 + k);
        }
        int shown = length;
        if (shown > 5) {
            shown = 5;
        }
        final ScrollMenu menu;
        (menu = new ScrollMenu(0, 0, GameState.screenWidth, GameState.screenHeight, (byte)0)).setAnchor((byte)0, (byte)1);
        menu.setText(title);
        menu.addTexts(labels);
        // The chosen index is stored as firstValue + index + 1. For example, with firstValue 10,
        // picking the second option (index 1) writes 12 into the state slot.
        final int runSelect = ScrollMenu.runSelect(menu);
        GameState.slotData[stateId] = (byte)(firstValue + runSelect + 1);
        vector.removeAllElements();
        for (int l = 0; l < shown; ++l) {
            labels[l] = null;
        }
        return false;
    }

    /**
     * Starts the GameState timer, passing reset along.
     */
    public static boolean startClock(final boolean reset) {
        GameState.startTimer(reset);
        return false;
    }

    /**
     * Slot numbers start at 1, so slot 1 maps to index 0. The slot changes only when it is in
     * range and its flag is -1; the flag becomes 0, and its index becomes the reward index for the
     * effect. Returns true even when nothing changed.
     */
    public static boolean enableSlot(final byte slot, final boolean refresh) {
        final byte index;
        if ((index = (byte)(slot - 1)) >= 0 && index < GameState.slotFlags.length && GameState.slotFlags[index] == -1) {
            GameState.slotFlags[index] = 0;
            GameState.rewardIndex = index;
            GameState.setRewardEffect(refresh);
        }
        return true;
    }

    /**
     * Passes the tile change straight through to TileMap.
     */
    public static boolean triggerMapEvent(final byte x, final byte y, final boolean enabled, final byte layer, final byte tile, final byte frame) {
        TileMap.setTileState(x, y, enabled, layer, tile, frame);
        return false;
    }

    /**
     * Pushes a fade screen, pauses the game and sets fadeColor, returning true.
     */
    public static boolean showGuiPanel(final int start, final int step, final boolean fadeIn) {
        ImageLoader.panelStack.pushPanel(new FadeScreen(start, step, fadeIn), false);
        GameState.paused = true;
        QuestScript.setVariable(GameText.fadeColor, GameText.fadeColor);
        return true;
    }

    /**
     * Like spawnSpecialRole, but it always builds a RoleActor regardless of the record's kind
     * field, and the slash bubble uses 120 instead of 90.
     */
    public static boolean addRoleActor(final String name, final byte roleId, final byte typeId, final byte race, final byte attack, final byte level, final boolean flag, final byte level2, final byte targetId) {
        if (GameState.getRoleById(roleId) != null) {
            return false;
        }
        Hero.initResources();
        final String[] record = Hero.readRecord(typeId);
        final RoleActor roleActor;
        (roleActor = new RoleActor(roleId, record, race, attack, level, (byte)0, level2, name)).targetId = targetId;
        GameState.addActor(roleActor);
        roleActor.setBubble(RoleData.effectSlash, roleActor.pixelX, roleActor.pixelY, 120, false);
        roleActor.hasBubble = true;
        roleActor.state = 46;
        GameState.loadIcon(roleActor.category);
        Hero.releaseResources();
        return false;
    }

    /**
     * Adds a text actor unless the id is already in use.
     */
    public static boolean addTextRole(final byte roleId, final byte x, final byte y, final byte width, final byte color, final String text) {
        if (GameState.getRoleById(roleId) != null) {
            return false;
        }
        GameState.addActor(new TextRole(roleId, x, y, width, color, text));
        return false;
    }

    /**
     * The animation is chosen before the cooldown is set and the role is added; the category icon
     * is loaded afterward.
     */
    public static boolean addMonsterRole(final byte roleId, final byte x, final byte y, final byte direction, final byte cooldown, final String name) {
        if (GameState.getRoleById(roleId) != null) {
            return false;
        }
        final MonsterRole monsterRole = new MonsterRole(roleId, x, y, direction, name);
        final Actor actor = monsterRole;
        monsterRole.chooseAnimation();
        actor.cooldown = cooldown;
        GameState.addActor(actor);
        GameState.loadIcon(actor.category);
        return false;
    }

    /**
     * Goes to the overlay list through addOverlay rather than to the actors, but the id is still
     * checked with getRoleById first.
     */
    public static boolean addScrollingRole(final byte roleId, final byte x, final byte y, final byte width, final byte height, final byte speed, final boolean visible, final String text) {
        if (GameState.getRoleById(roleId) != null) {
            return false;
        }
        GameState.addOverlay(new ScrollingRole(roleId, x, y, width, height, speed, text));
        return false;
    }

    /**
     * Adds a timer actor with the given seconds unless the id is in use.
     */
    public static boolean addTimerRole(final byte roleId, final byte x, final byte y, final byte seconds) {
        if (GameState.getRoleById(roleId) != null) {
            return false;
        }
        GameState.addActor(new TimerRole(roleId, x, y, seconds));
        return false;
    }

    /**
     * Adds a hunting role and loads its category icon, unless the id is in use.
     */
    public static boolean addHuntingRole(final byte roleId, final byte x, final byte y, final byte direction, final String name) {
        if (GameState.getRoleById(roleId) != null) {
            return false;
        }
        final HuntingRole huntingRole = new HuntingRole(roleId, x, y, direction, name);
        final Actor actor = huntingRole;
        GameState.addActor(actor);
        GameState.loadIcon(actor.category);
        return false;
    }

    /**
     * Returns false for an unknown item id. The new RewardRole is not stored or added to any list
     * in this method.
     */
    public static boolean createRewardRole(final byte group, final byte itemId, final byte x, final byte y) {
        final Item item = Item.getItem(itemId);
        if (item == null) {
            return false;
        }
        new RewardRole(group, item.name, item.grade, x, y, item);
        return false;
    }

    /**
     * Only raises GameScreen's flag; the return to the title screen happens elsewhere.
     */
    public static boolean returnToTitle() {
        GameScreen.instance.returnToTitle = true;
        return false;
    }

    /**
     * The listener is assigned after the box is pushed, and the root scene has setNoBackKey set to
     * false; returns true.
     */
    public static boolean showGuiDialog(final String message) {
        Panel panel;
        panel = new MessageBox(message, null, (byte)0, (byte)(-1), (byte)0, 0, 0);
        ImageLoader.panelStack.pushPanel(panel, true);
        panel.listener = GameScreen.instance;
        ImageLoader.panelStack.getRootScene().setNoBackKey(false);
        return true;
    }

    /**
     * Keeps the prompt in GameScreen's saveMenuScreen with GameScreen as its listener. Unlike
     * showGuiDialog, it returns false.
     */
    public static boolean showSaveProgressPrompt() {
        GameScreen.instance.saveMenuScreen = new MessageBox("需要保存进度吗?", null, (byte)0, (byte)1, (byte)0, 0, 0);
        GameScreen.instance.saveMenuScreen.listener = GameScreen.instance;
        ImageLoader.panelStack.pushPanel(GameScreen.instance.saveMenuScreen, false);
        return false;
    }

    /**
     * Adds an existing role to the follower chain through pushRole.
     */
    public static boolean activateRole(final byte roleId) {
        Actor actor;
        if ((actor = GameState.getRoleById(roleId)) != null) {
            pushRole(actor);
        }
        return false;
    }

    /**
     * Starts a screen shake in the given direction and returns true.
     */
    public static boolean shakeScreen(final byte direction) {
        GameState.startQuake(direction);
        return true;
    }

    /**
     * Starts a screen flash with the given palette and returns true.
     */
    public static boolean flashScreen(final byte palette, final boolean showActors) {
        GameState.startFlash(palette, showActors);
        return true;
    }

    /**
     * Besides starting the curtain, it sets zoomKey and asks GameScreen to repaint.
     */
    public static boolean moveCurtain(final byte mode) {
        GameState.startCurtain(mode);
        QuestScript.setVariable(GameText.zoomKey, GameText.zoomKey);
        GameScreen.instance.setNeedsRepaint(true);
        return true;
    }

    /**
     * Starts the flash effect and returns true.
     */
    public static boolean showStageClear() {
        GameState.startFlashEffect();
        return true;
    }

    /**
     * The effect goes to the projectile list at the given position, not to the actors.
     */
    public static boolean addCountdownEffect(final byte x, final byte y, final boolean loop, final boolean follow, final byte count) {
        GameState.addProjectile(new CountdownEffect(null, RoleData.effectBurst, x, y, 120, loop, follow, count));
        return false;
    }

    /**
     * Only resets GameState.lockFlag.
     */
    public static boolean clearLockFlag() {
        GameState.lockFlag = false;
        return false;
    }

    /**
     * Passes the text and position to GameState.showBanner.
     */
    public static boolean showNotice(final String text, final byte x, final byte y) {
        GameState.showBanner(text, x, y);
        return false;
    }

    /**
     * Writes the event id and its slot value to standard output; the slot is read by index, like
     * the state checks above.
     */
    public static boolean printEventState(final byte eventId) {
        System.out.println("\u4e8b\u4ef6ID\uff1a " + eventId + " \u4e8b\u4ef6state: " + GameState.slotData[eventId]);
        return false;
    }
}
