/*
 * Drives one scene enemy: builds its stats, sprites and effects from a parsed data row, then runs
 * a per-tick state machine in update. That machine covers idling and wandering near a home tile,
 * chasing and attacking the player, hit reactions, death, item drops and quest kill counting.
 * Sprite sets are shared with any loaded role of the same type. Attacks move from tryAttack into
 * state 3, where tickTimer steps frames, category 30 releases its queued projectile and hitTargets
 * applies the frame's hit box. lastActionTime is shared by the attack cooldown, the path retry and
 * the alignment reset.
 */
package dp.client.arpg.role;

import java.util.Hashtable;
import java.util.Vector;

import game.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.GameScreen;
import game.client.arpg.GameState;
import game.client.arpg.Item;
import game.client.arpg.QuestScript;
import game.client.arpg.SkillData;
import game.client.arpg.TileMap;
import dp.client.arpg.browerPanel.MessageQueue;

/**
 * 场景角色
 * 
 */
public final class RoleActor extends Actor {
	//感应范围
	byte sightRange = 30;
	/**
	 * Time of the last attack start or finished attack animation; gates the 2 s attack and
	 * path-retry waits and the 1 s alignment reset.
	 */
	private long lastActionTime;
	/**
	 * Milliseconds between attack frames as stepped by tickTimer; tryAttack sets it to 120.
	 */
	private long cooldownMillis;
	//闲置计数
	int idleCounter;
	//技能效果 Projectile
	SkillEffect[] projectiles;
	//类型38的叠加动画
	game.client.Frame effect15;
	//技能飞行动画
	game.client.Frame effect16;
	long now;
	//技能
	private SkillData pendingSkill;
	//掉落物品Id
	byte[] dropIds; 
	
	/**
	 * Name of a quest variable, "r" followed by the role id; while it exists, state 0 consumes it
	 * and does nothing else that tick.
	 */
	String effectKey;
	/**
	 * 角色构造
	 * @param id
	 * @param coords
	 * @param tileX
	 * @param tileY
	 * @param direction
	 * @param level
	 * @param cooldown
	 * @param name
	 */
	public RoleActor(byte id, String[] coords, byte tileX, byte tileY, byte direction, byte level, byte cooldown, String name) {
		// The category is parsed from coords[1] here because loadAttributes nulls every entry of
		// coords afterwards.
		super(id, Byte.parseByte(coords[1]), (byte) 3, name);
		this.level = level;
		// Non-zero defaultStep lets state 0 wander; it is also the step size canMoveTo queues.
		defaultStep = 2;
		loadAttributes(coords);
		// Sprites must load before playAction, which sets animation 0.
		think();
		playAction(direction);
		setPosition(tileX, tileY);
		// The spawn tile becomes the home anchor that limits wandering in state 0.
		this.prevTileX = tileX;
		this.prevTileY = tileY;
		this.cooldown = cooldown;
		// textBuffer is shared across the game, so it is emptied before the key is built.
		GameState.textBuffer.delete(0, GameState.textBuffer.length());
		effectKey = GameState.textBuffer.append("r").append(id).toString();
		initEffects();
	}
	
	/**
	 * Category 38 gets ef15 as a shown overlay; category 30 gets ef16 as the frame its projectiles
	 * fly with. Both load only once per instance.
	 */
	private void initEffects() {
		switch (category) {
		case 38:
			if (effect15 == null) {
				Frame.loadSprites("ef15", null);
				effect15 = Frame.getSprite(new StringBuilder("ef15").append("_").append(0).toString(), false);
				super.setOverlay(effect15, 0, 10, 90);
				showOverlay = true;
			}
			break;
		case 30:
			if (effect16 == null) {
				Frame.loadSprites("ef16", null);
				effect16 = Frame.getSprite(new StringBuilder("ef16").append("_").append(0).toString(), false);
			}
			break;
		}
	}

	/**
	 * Expects at least 17 entries: indices 1 to 16 hold category, layer, base HP and energy, five
	 * stats, pending damage, three drop ids and three skill slots.
	 */
	private void loadAttributes(String[] coords) {
		this.category = Byte.parseByte(coords[1]);
		this.layer = Byte.parseByte(coords[2]);
		baseMaxHp = Integer.parseInt(coords[3]);
		baseMaxEnergy = Short.parseShort(coords[4]);
		attackPower = Short.parseShort(coords[5]);
		agility = Short.parseShort(coords[6]);
		defense = Short.parseShort(coords[7]);
		luck = Short.parseShort(coords[8]);
		vitality = Short.parseShort(coords[9]);
		pendingDamage = Short.parseShort(coords[10]);
		dropIds = new byte[3];
		dropIds[0] = Byte.parseByte(coords[11]);
		dropIds[1] = Byte.parseByte(coords[12]);
		dropIds[2] = Byte.parseByte(coords[13]);
		actionSlots = new byte[3];
		actionSlots[0] = Byte.parseByte(coords[14]);
		actionSlots[1] = Byte.parseByte(coords[15]);
		actionSlots[2] = Byte.parseByte(coords[16]);
		int len = coords.length;
		// i advances twice per pass, and the second index is guarded, so every entry of the
		// caller's array ends up null, for odd lengths too.
		for (int i = 0; i < len; i++) {
			coords[i++] = null;
			if (i < len) coords[i] = null; 
		}
		// HP and energy start full, taken from the maxima after the stats above are set.
		hp = super.getMaxHp();
		energy = super.getMaxEnergy();
	}
	
	/**
	 * The lookup uses the absolute category, while the sprite keys below use the stored, possibly
	 * negative, value.
	 */
	public final void think() {
		int category;
		if ((category = this.category) < 0) category = -category;
		Actor actor;
		//同类型角色已加载则共用资源
		if ((actor = GameState.findRoleByType(category)) != null) {
			// Reusing the arrays means roles of one type share frame objects, and the loading
			// below runs only for the first of them.
			sprites = actor.sprites;
			animations = actor.animations;
			return;
		}
		rank = 3;
		// rank limits which attack alignments tryAttack may pick.
		rank = Actor.getRange(this.category);
		animations = new game.client.Frame[14];
		sprites = new Hashtable<>();
		GameState.textBuffer.setLength(0);
		// 加载sprites
		Frame.loadSprites(GameState.textBuffer.append("r").append(this.category).toString(), sprites);
		//偶数帧取自资源，奇数帧为其变换副本并存回sprites
		GameState.textBuffer.setLength(0);
		// Even slots come from the loaded set, for example "r5_0" for category 5; each odd slot is
		// its copyTransformed(…, 2) twin, stored back under the next key, so "r5_1" also exists.
		animations[0] = (game.client.Frame) sprites.get(GameState.textBuffer.append("r").append(this.category).append("_").append(0).toString());
		animations[1] = Frame.copyTransformed(animations[0], 2);
		GameState.textBuffer.setLength(0);
		sprites.put(GameState.textBuffer.append("r").append(this.category).append("_").append(1).toString(), animations[1]);
		GameState.textBuffer.setLength(0);
		animations[2] = (game.client.Frame) sprites.get(GameState.textBuffer.append("r").append(this.category).append("_").append(2).toString());
		animations[3] = Frame.copyTransformed(animations[2], 2);
		GameState.textBuffer.setLength(0);
		sprites.put(GameState.textBuffer.append("r").append(this.category).append("_").append(3).toString(), animations[3]);
		GameState.textBuffer.setLength(0);
		animations[4] = (game.client.Frame) sprites.get(GameState.textBuffer.append("r").append(this.category).append("_").append(4).toString());
		animations[5] = Frame.copyTransformed(animations[4], 2);
		GameState.textBuffer.setLength(0);
		sprites.put(GameState.textBuffer.append("r").append(this.category).append("_").append(5).toString(), animations[5]);
		GameState.textBuffer.setLength(0);
		animations[6] = (game.client.Frame) sprites.get(GameState.textBuffer.append("r").append(this.category).append("_").append(6).toString());
		animations[7] = Frame.copyTransformed(animations[6], 2);
		GameState.textBuffer.setLength(0);
		sprites.put(
			GameState.textBuffer.append("r").append(this.category).append("_").append(7).toString(), 
			animations[7]
		);
		GameState.textBuffer.setLength(0);
		animations[8] = (game.client.Frame) sprites.get(GameState.textBuffer.append("r").append(this.category).append("_").append(8).toString());
		animations[9] = Frame.copyTransformed(animations[8], 2);
		GameState.textBuffer.setLength(0);
		sprites.put(
				GameState.textBuffer.append("r").append(this.category).append("_").append(9).toString(), 
				animations[9]
			);
		GameState.textBuffer.setLength(0);
		animations[10] = (game.client.Frame) sprites.get(GameState.textBuffer.append("r").append(this.category).append("_").append(10).toString());
		animations[11] = Frame.copyTransformed(animations[10], 2);
		GameState.textBuffer.setLength(0);
		sprites.put(GameState.textBuffer.append("r").append(this.category).append("_").append(11).toString(), animations[11]);
		GameState.textBuffer.setLength(0);
		animations[12] = (game.client.Frame) sprites.get(GameState.textBuffer.append("r").append(this.category).append("_").append(12).toString());
		animations[13] = Frame.copyTransformed(animations[12], 2);
		GameState.textBuffer.setLength(0);
		sprites.put(GameState.textBuffer.append("r").append(this.category).append("_").append(13).toString(), animations[13]);
	}

	/**
	 * Direction 2 sets facing 1 and direction 3 sets facing 0; other directions keep the old
	 * facing. Animation 0 restarts and movement stops.
	 */
	public final void playAction(int direction) {
		this.direction = direction;
		if (this.direction == 2) {
			facing = 1;
		} else if (this.direction == 3) {
			facing = 0;
		}
		super.setAnimation((byte) 0, true);
		moving = false;
	}

	/**
	 * Tiles are 12 pixels: x is centred in the tile, y is its top edge, so tile (3, 4) gives pixel
	 * (42, 48).
	 */
	public final void setPosition(byte tx, byte ty) {
		//网格
		this.tileX = tx;
		this.tileY = ty;
		pixelX = tx * 12 + 6;
		pixelY = ty * 12;
	}

	private void startAction(byte action) {
		setAnimation(action, true);
		// Cleared after setAnimation so update does not take its animating path, leaving frame
		// stepping to state 3.
		animating = false;
	}

	/**
	 * One tick of behaviour. Sliding, a running animation and a pending turn are handled before
	 * the state switch; animating returns early once it is done.
	 */
	public final void update(int input) {
		long l;		
		// Alignment, the chosen attack kind, falls back to 0 one second after the last action,
		// except for type 3 roles.
		if (type != 3 && (alignment != 0) && ((l = System.currentTimeMillis() - lastActionTime) > 1000L)) alignment = 0;
		if (sliding) super.updateSlide();
		if (animating) {
			animateAttack();
			if (frameIndex >= currentAnim.frameCount) {
				frameIndex = 0;
				stop();
				alignment = 0;
				lastActionTime = System.currentTimeMillis();
			}
			return;
		}
		// A pending turn starts walking (state 1, animation 2), but not while hit, lifted, dead or
		// knocked back.
		if (turnPending && (state != 12 && state != 28)
				&& (actionTimer != 28 && state != 24 && state != 52)) {
			direction = previousDirection;
			state = 1;
			setAnimation((byte) 2, true);
			turnPending = false;
		}
		switch (state) {
		case 0: // 追击并攻击主角
			if (inRange(GameState.player, sightRange, sightRange, false)) {
				int rangeX = 4;
				// Category 30 strikes from 8 tiles on both axes; others need the player within 4
				// tiles across and 1 tile up or down.
				if (category == 30) rangeX = 8;
				int rangeY = 1;
				if (category == 30) rangeY = 8;
				if (inRange(GameState.player, rangeX, rangeY, false)) {
					direction = GameState.directionTo(this, GameState.player);
					if (direction == 2) {
						facing = 1;
					} else if (direction == 3) {
						facing = 0;
					}
					tryAttack();
					return;
				} else {
					byte[] step;
					//尝试寻路移动
					if (System.currentTimeMillis() - lastActionTime > 2000L) {
						if ((step = findStep((byte) GameState.player.tileX, (byte) GameState.player.tileY))[0] != -1 && !canMoveTo(step[0], step[1])) {
							direction = GameState.directionTo(this, GameState.player);
							if (direction == 2) { facing = 1; } else if (direction == 3) { facing = 0; }
							tryAttack();
							return;
						}
					}
				}
			}
			// Queued commands win over pending ones; each runs through runEvent and ends the tick.
			if (!commands.isEmpty()) {
				super.runEvent(commands);
				return;
			}
			if (!pendingCommands.isEmpty()) {
				super.runEvent(pendingCommands);
				return;
			}
			if (QuestScript.hasVariable(effectKey)) {
				QuestScript.removeVariable(effectKey);
				return;
			}
			if (moving) return;
			if (!frameReset) resetAnimation();
			if (this.type != 3 && (this.defaultStep != 0) && (this.enabled)) {
				//限制活动范围
				if (Math.abs(this.prevTileX - tileX) < 5 && Math.abs(this.prevTileY - tileY) < 5) GameState.wander(this);
				else {
					this.prevTileX = tileX;
					this.prevTileY = tileY;
				}
			} else {
				if (frameReset) {
					super.animateSlow();
				}
			}
			break;
		case 1: // walking
			advanceMove();
			return;
		case 3: // 攻击
			// Only advances when tickTimer steps a frame, so an attack shows a frame every
			// cooldownMillis.
			if (!tickTimer()) return;
			switch (this.category) {
			case 30:
				//第3帧发射弹道
				if (frameIndex == 3 && lastFrame != frameIndex) {
					lastFrame = frameIndex;
					if (projectiles != null) {
						GameState.addEffect(projectiles[0]);
						projectiles[0].finish();
						projectiles[0].setTimedStop(10L);
						projectiles = null;
					}
				}
				break;
			}
			// frameIndex reaching frameCount means the attack is over: back to idle, skill dropped
			// and passive cleared.
			if (frameIndex == currentAnim.frameCount) {
				playAction(direction);
				state = 0;
				pendingSkill = null;
				passive = false;
				lastFrame = -1;
				return;
			}
			hitTargets(false, false, false);
			break;
		case 12:
			animateFast();
			// At the second-to-last hit frame: knockback goes to state 52, actionTimer 28 goes to
			// the lift state 28, otherwise the death wait in state 24 starts.
			if (frameIndex >= currentAnim.frameCount - 1) {
				if (knockback) {
					state = 52;
					actionTimer = 24;
					commands.clear();
					deathTime = System.currentTimeMillis();
					super.updateKnockback();
					return;
				}
				if (actionTimer == 28) {
					state = 28;
					return;
				}
				state = 24;
				deathTime = System.currentTimeMillis();
			}
			break;
		case 16:
			animateFast();
			if (frameIndex >= currentAnim.frameCount) {
				state = 0;
				playAction(direction);
				actionTimer = -1;
			}
			break;
		case 24: // the death animation
			// Waits 1.5 s from deathTime before anything else.
			if (System.currentTimeMillis() - deathTime < 1500L) return;
			if (this.hp == 0) {
				if (System.currentTimeMillis() - deathTime >= 1500L) {
					GameState.removeRole(this);
					actionTimer = -1;
					// Picks one of the three drop slots at random (0 to 2); an id with no item
					// drops nothing.
					byte idx = (byte) (Math.abs(GameState.random.nextInt() % 3));
					Item item;
					if ((item = Item.getItem(this.dropIds[idx])) != null) {
						new RewardRole(100, item.name, item.grade, (byte) tileX, (byte) tileY, item);
					}
					// Roles with cooldown 0 and targetId -1 or above 0 are queued to respawn; all
					// others are disposed.
					if (this.cooldown == 0) {
						if (this.targetId == -1 || this.targetId > 0) {
							GameState.queueRespawn(this);
						} else {
							despawn();
						}
					} else {
						despawn();
					}
					//任务击杀计数：每3字节为 类型、当前数、目标数
					int len = GameState.clipboard[0] * 3;
					for (int i = 1; i < len; i++) {
						if (i % 3 != 1 || GameState.clipboard[i] != this.category) continue;
						// Counts stop rising at 126 so the byte cannot overflow; the shown count
						// is capped at the target, which adds the completion mark.
						if (GameState.clipboard[i + 1] < 126) {
							GameState.clipboard[i + 1] = (byte) (GameState.clipboard[i + 1] + 1);
							byte category = GameState.clipboard[i];
							byte count = GameState.clipboard[i + 1];
							byte maxCount = GameState.clipboard[i + 2];
							if (count > maxCount) count = maxCount;
							MessageQueue.addMessage(
								"[任务]杀死" + GameScreen.labels[category - 31] + ":" + count + 
								"/" + maxCount + (count == maxCount ? "完成" : "")
							);
						}
						// Only the first entry matching this category is counted.
						break;
					}
				} else {
					idleCounter++;
					if (idleCounter > 8) {
						active = false;
						if (idleCounter < 16) return;
						active = true;
						idleCounter = 0;
						return;
					}
				}
			} else {
				// A role that reached state 24 with HP left comes back instead of being removed.
				respawn();
				alignment = 0;
			}
			break;
		case 28:
				// Each time the 30-tick cooldown fires, drawLift drops by 2; at 0 or below it is
				// clamped and the death wait begins.
				if ((GameScreen.instance).tickCooldown(30)) {
					if (drawLift <= 0) {
						drawLift = 0;
						state = 24;
						deathTime = System.currentTimeMillis();
						return;
					}
					drawLift -= 2;
				}
			break;
		case 32:
			super.advanceFrame(120L);
			if (frameIndex >= currentAnim.frameCount - 1) {
				state = 0;
				moving = true;
			}
			break;
		case 46:
			animateSlow();
			if (!hasBubble) state = 0;
			break;
		case 52:
			super.updateKnockback();
			break;
		}
	}

	/**
	 * Returns true and advances frameIndex once cooldownMillis has passed since lastUpdate;
	 * otherwise leaves the frame as it is.
	 */
	private boolean tickTimer() {
		now = System.currentTimeMillis();
		if (now - this.lastUpdate >= cooldownMillis) {
			this.lastUpdate = now;
			frameIndex++;
			return true;
		}
		return false;
	}

	/**
	 * 目标是否在近距范围
	 * @param other
	 * @param rangeX X轴范围
	 * @param rangeY Y轴范围
	 * @param aligned 是否要求同行或同列
	 * @return
	 */
	private boolean inRange(Actor other, int rangeX, int rangeY, boolean aligned) {
		// Always false while a quest script is evaluating, so scripted scenes suppress chasing and
		// attacking.
		if (QuestScript.isEvaluating()) return false;
		int dx = Math.abs(tileX - other.tileX);
		int dy = Math.abs(tileY - other.tileY);
		if (dx <= rangeX && dy <= rangeY) {
			if (aligned) return (other.tileX == tileX || other.tileY == tileY);
			return true;
		}
		return false;
	}

	/**
	 * 找目标两侧最近的可站立格子
	 * @param centerX
	 * @param centerY
	 * @return
	 */
	private byte[] findStep(byte centerX, byte centerY) {
		// Eight candidates: three rows two tiles left and two tiles right of the centre, plus the
		// tiles directly above and below it.
		Actor.tempPositions[0][0] = (byte) (centerX - 2);
		Actor.tempPositions[0][1] = (byte) (centerY - 1);
		Actor.tempPositions[1][0] = (byte) (centerX - 2);
		Actor.tempPositions[1][1] = centerY;
		Actor.tempPositions[2][0] = (byte) (centerX - 2);
		Actor.tempPositions[2][1] = (byte) (centerY + 1);
		Actor.tempPositions[3][0] = (byte) (centerX + 2);
		Actor.tempPositions[3][1] = (byte) (centerY - 1);
		Actor.tempPositions[4][0] = (byte) (centerX + 2);
		Actor.tempPositions[4][1] = centerY;
		Actor.tempPositions[5][0] = (byte) (centerX + 2);
		Actor.tempPositions[5][1] = (byte) (centerY + 1);
		Actor.tempPositions[6][0] = centerX;
		Actor.tempPositions[6][1] = (byte) (centerY - 1);
		Actor.tempPositions[7][0] = centerX;
		Actor.tempPositions[7][1] = (byte) (centerY + 1);
		int bestIndex = -1;
		int bestDist = 10000;
		for (int i = 0, length = Actor.tempPositions.length; i < length; i++) {
			byte px = Actor.tempPositions[i][0];
			byte py = Actor.tempPositions[i][1];
			// The actor grid is twice the tile map's size, so a cell maps to tile (px >> 1, py >>
			// 1); a negative tile id marks it unusable.
			if (px < 0 || px >= (TileMap.mapCols << 1) || py < 0 || py >= (TileMap.mapRows << 1)
					|| TileMap.tileIds
					[(py >> 1)]
					[(px >> 1)] < 0)
				continue;
			// A cell is free if empty, held by this role, or held by a type 6 actor.
			if (GameState.tileGrid[py][px] == null || GameState.tileGrid[py][px] == this
				|| GameState.tileGrid[py][px].type == 6) {
				int dist;
				if ((dist = (px - tileX) * (px - tileX) + (py - tileY) * (py - tileY)) 
						< bestDist) {
					bestDist = dist;
					bestIndex = i;
				}
			}
		}
		if (bestIndex == -1) return Actor.NO_POSITION;
		// Returns a row of the shared tempPositions array, which the next call overwrites; the
		// caller treats a first byte of -1 as no position.
		return Actor.tempPositions[bestIndex];
	}

	/**
	 * 尝试移动到目标地点 
	 * @param toX
	 * @param toY
	 * @return
	 */
	private boolean canMoveTo(byte toX, byte toY) {
		// Returns true when moves were queued or commands were already waiting, and false when
		// already at the target or no path exists.
		if (toX == this.tileX && toY == this.tileY) return false;
		if (commands.isEmpty()) {
			Vector path;
			int size;
			if ((size = (path = TileMap.findPath(tileX, tileY, toX, toY, true)).size()) > 0) {
				int curX = tileX, curY = tileY;
				// Element 0 is skipped; each later step is queued with the direction from the
				// previous point.
				for (int j = 1; j < size; j++) {
					byte[] step = (byte[]) path.elementAt(j);
					byte dir = GameState.directionBetween(curX, curY, step[0], step[1]);
					Actor.queueMove(this.defaultStep, dir, false, false, commands);
					curX = step[0];
					curY = step[1];
				}
				return true;
			} else frameReset = true;
			return false;
		}
		return true;
	}
	
	/**
	 * 尝试攻击目标
	 * @param knockDown
	 * @param pushBack
	 * @param launch
	 */
	private void hitTargets(boolean knockDown, boolean pushBack, boolean launch) {
		int left, right, top, bottom;
		// frameInfo gives per-frame pixel offsets of the hit box; all four zero means the frame
		// does not hit.
		left = currentAnim.frameInfo[frameIndex][0];
		right = currentAnim.frameInfo[frameIndex][1];
		top = currentAnim.frameInfo[frameIndex][2];
		bottom = currentAnim.frameInfo[frameIndex][3];
		if (left == 0 && right == 0 && top == 0 && bottom == 0) return;
		//伤害范围
		int startX = (tileX + ((left < 0 ? left - 6 : left + 6) / 12));
		int endX = (tileX + ((right < 0 ? right - 6 : right + 6) / 12));
		int startY = tileY + ((top < 0 ? top : top + 12) / 12);
		int endY = tileY + ((bottom < 0 ? bottom : bottom + 12) / 12);
		for (int y = startY; y <= endY; y++) {
			// Rows and columns rise, so passing the far edge ends the loop while negative cells
			// are skipped.
			if (y >= (TileMap.mapRows << 1)) break;
			if (y < 0) continue;
			for (int x = startX; x <= endX; x++) {
				if (x >= (TileMap.mapCols << 1)) break;
				if (x < 0) continue;
				Actor target;
				if ((target = GameState.tileGrid[y][x]) != null) {
					// Only type 0 occupants count; the hit goes to GameState.player with
					// pendingSkill and the direction from the player to this role.
					if (target.type == 0) {
						GameState.player.attack(this, GameState.directionTo(GameState.player, this), pendingSkill, knockDown, pushBack, launch);
					}
				}
			}
		}
	}
	

	/**
	 * 尝试攻击
	 */
	private void tryAttack() {
		// Needs 2 s since the last action and the idle state; otherwise only the idle animation
		// plays.
		if (System.currentTimeMillis() - lastActionTime >= 2000L && state == 0) {
			//0-1
			alignment = (byte) (Math.abs(GameState.random.nextInt()) & 1);
			if (alignment >= rank) alignment -= rank;
			SkillData skill = null;
			switch (alignment) {
			case 0:
				startAction((byte) 8);
				break;
			case 1://技能发动
				skill = SkillData.findSkill(actionSlots[0]);
				startAction((byte) 10);
				castSkill(skill);
				break;
			case 2:
				skill = SkillData.findSkill(actionSlots[1]);
				startAction((byte) 12);
				break;
			case 3:
				skill = SkillData.findSkill(actionSlots[2]);
				startAction((byte) 14);
				break;
			}
			// Enters state 3 with 120 ms frames; pendingSkill stays set for hitTargets until the
			// attack animation ends.
			cooldownMillis = 120L;
			lastActionTime = System.currentTimeMillis();
			state = 3;
			passive = true;
			pendingSkill = skill;
			System.gc();
			return;
		}
		if (!frameReset) resetAnimation();
		else animateSlow();
	}

	/**
	 * 发射技能弹道
	 */
	private void castSkill(SkillData skill) {
		switch (this.category) {
		case 30:
			// The projectile starts 102 pixels above the player and finishes with the dash effect
			// for 500 ms just below the player; it stays stored until attack frame 3 adds it to
			// the scene.
			projectiles = new SkillEffect[1];
			projectiles[0] = new SkillEffect(
				GameState.player.pixelX,
				GameState.player.pixelY - 120 + 12 + 6, 2, this, 
				GameState.player, effect16, false, 90, 0,
				skill, true, false, false, false
			);
			projectiles[0].setAimPoint(GameState.player.tileY, GameState.player.tileX);
			projectiles[0].setFinishAnimation(
				RoleData.effectDash,
				500L, GameState.player.pixelX, GameState.player.pixelY + 12
			);
			effect16.frame = 0;
			break;
		}
	}
	
	/**
	 * State 5 with inactive flags, released references and dispose(false) takes the role out of
	 * play.
	 */
	private void despawn() {
		projectiles = null;
		pendingSkill = null;
		dropIds = null;
		turnPending = false;
		active = false;
		state = 5;
		effectKey = null;
		showOverlay = false;
		super.dispose(false);
	}
}
