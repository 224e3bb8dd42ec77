/*
 * An AI-driven actor that is built from a record of text fields and then runs a per-tick state
 * machine in update. It takes the sprite set of an existing role with the same category, or loads
 * and mirrors one itself. While idle it watches GameState.player: it walks to a free tile beside
 * the player and then winds up an attack (state 58). It then plays attack frames (state 3) whose
 * hit boxes call GameState.player.attack. The hurt and death states drop items, count quest kills,
 * and then queue a respawn or release the role. initResources must run before readRecord, and
 * releaseResources undoes it.
 */
package dp.client.arpg.role;

import game.client.arpg.Actor;
import game.client.arpg.GameScreen;
import game.client.arpg.GameState;
import game.client.arpg.GameText;
import game.client.arpg.Item;
import game.client.arpg.QuestScript;
import game.client.arpg.SkillData;
import game.client.arpg.TileMap;
import dp.client.arpg.browerPanel.MessageQueue;
import app.client.util.DataFile;
import game.client.Frame;
import java.util.Hashtable;
import java.util.Vector;

final public class Hero extends Actor {

	/**
	 * Tile distance on each axis within which idle state 0 reacts to the player; actual attacks
	 * need the closer 4-column by 1-row box.
	 */
	byte aiRange = 20;

	/**
	 * Three item ids from fields 11 to 13; a death in state 24 picks one of them at random.
	 */
	public byte[] dropIds = null;

	/**
	 * Skill passed to GameState.player.attack during attack frames; set by tryAttack and cleared
	 * when the attack ends.
	 */
	private SkillData linkedSkill;

	/**
	 * Minimum milliseconds between attack frames in state 3; tryAttack sets it to 120.
	 */
	private long skillDelay;

	int blinkCounter;

	public static DataFile dataLoader;

	/**
	 * "r" followed by the role id, used as a QuestScript variable name that idle state 0 consumes.
	 */
	String cacheKey;

	SkillEffect[] skillEffects;

	long lastCheck;

	/**
	 * Timestamp used by isTimeUp to throttle corpse frames.
	 */
	long entryTime;

	/**
	 * fields must hold at least 17 entries, and loadStats nulls them all, so the caller cannot
	 * reuse the array. level takes initSkill and cooldown takes initLevel; a nonzero cooldown
	 * makes death release the role instead of queueing a respawn.
	 */
	public Hero(byte roleId, String[] fields, byte posX, byte posY,
			byte state, boolean legacy, byte initSkill, int initLevel, String name) {
		super(roleId, Byte.parseByte(fields[1]), (byte) 2, name);
		this.level = initSkill;
		this.enabled = legacy;
		this.defaultStep = 2;
		loadStats(fields);
		// think needs category, which loadStats has just set.
		think();
		playAction(state);
		setPosition(posX, posY);
		// The spawn tile becomes the wander anchor checked in idle state 0.
		this.prevTileX = posX;
		this.prevTileY = posY;
		this.cooldown = initLevel;
		// textBuffer is shared scratch space, so it is emptied first; role id 7 gives the key
		// "r7".
		GameState.textBuffer.delete(0, GameState.textBuffer.length());
		GameState.textBuffer.append("r");
		GameState.textBuffer.append(roleId);
		cacheKey = GameState.textBuffer.toString();
		System.gc();
	}

	/**
	 * Fixed layout: 1 category, 2 layer, 3 max hp, 4 to 10 short stats, 11 to 13 drop ids, 14 to
	 * 16 action slots. A malformed number throws NumberFormatException.
	 */
	private void loadStats(String[] fields) {
		this.category = Byte.parseByte(fields[1]);
		this.layer = Byte.parseByte(fields[2]);
		this.baseMaxHp = Integer.parseInt(fields[3]);
		this.baseMaxEnergy = Short.parseShort(fields[4]);
		this.attackPower = Short.parseShort(fields[5]);
		this.agility = Short.parseShort(fields[6]);
		this.defense = Short.parseShort(fields[7]);
		this.luck = Short.parseShort(fields[8]);
		this.vitality = Short.parseShort(fields[9]);
		this.pendingDamage = Short.parseShort(fields[10]);
		this.dropIds = new byte[3];
		this.dropIds[0] = Byte.parseByte(fields[11]);
		this.dropIds[1] = Byte.parseByte(fields[12]);
		this.dropIds[2] = Byte.parseByte(fields[13]);
		this.actionSlots = new byte[3];
		this.actionSlots[0] = Byte.parseByte(fields[14]);
		this.actionSlots[1] = Byte.parseByte(fields[15]);
		this.actionSlots[2] = Byte.parseByte(fields[16]);
		// Nulls every entry, two per pass, so the record strings are released.
		for (int i = 0, len = fields.length; i < len; i += 2) {
			fields[i] = null;
			if (i + 1 < len) {
				fields[i + 1] = null;
			}
		}
		// hp and energy are filled to the maxima that Actor computes, which is why this comes
		// after the base values are set.
		this.hp = super.getMaxHp();
		this.energy = super.getMaxEnergy();
	}

	/**
	 * Any role of the same absolute category shares its sprite table and animation array, so
	 * nothing is reloaded. Otherwise the frames are loaded under the prefix "r" plus the signed
	 * category.
	 */
	public void think() {
		int index = this.category;
		if (index < 0) {
			index = -index;
		}
		Actor cachedRole = GameState.findRoleByType(index);
		if (cachedRole != null) {
			this.sprites = cachedRole.sprites;
			this.animations = cachedRole.animations;
		} else {
			rank = 1;
			// rank bounds the random alignment picked in tryAttack.
			rank = getRange(this.category);
			this.animations = new Frame[10];
			this.sprites = new Hashtable<String, Frame>();
			GameState.textBuffer.setLength(0);
			// Each even slot 0, 2, 4, 6, 8 comes from the key "r<category>_<slot>". The next odd
			// slot is copyTransformed(frame, 2) of it and is stored back under its own key. For
			// category 12, "r12_0" is loaded and "r12_1" is created.
			Frame.loadSprites(
					GameState.textBuffer.append("r").append(this.category)
							.toString(), sprites);
			GameState.textBuffer.setLength(0);
			this.animations[0] = (Frame) sprites
					.get(GameState.textBuffer.append("r").append(this.category)
							.append("_").append(0).toString());
			this.animations[1] = Frame.copyTransformed(
					this.animations[0], 2);
			GameState.textBuffer.setLength(0);
			sprites.put(GameState.textBuffer.append("r").append(this.category)
					.append("_").append(1).toString(),
					this.animations[1]);

			GameState.textBuffer.setLength(0);
			this.animations[2] = (Frame) sprites
					.get(GameState.textBuffer.append("r").append(this.category)
							.append("_").append(2).toString());
			this.animations[3] = Frame.copyTransformed(
					this.animations[2], 2);
			GameState.textBuffer.setLength(0);
			sprites.put(GameState.textBuffer.append("r").append(this.category)
					.append("_").append(3).toString(),
					this.animations[3]);

			GameState.textBuffer.setLength(0);
			this.animations[4] = (Frame) sprites
					.get(GameState.textBuffer.append("r").append(this.category)
							.append("_").append(4).toString());
			this.animations[5] = Frame.copyTransformed(
					this.animations[4], 2);
			GameState.textBuffer.setLength(0);
			sprites.put(GameState.textBuffer.append("r").append(this.category)
					.append("_").append(5).toString(),
					this.animations[5]);

			GameState.textBuffer.setLength(0);
			this.animations[6] = (Frame) sprites
					.get(GameState.textBuffer.append("r").append(this.category)
							.append("_").append(6).toString());
			this.animations[7] = Frame
					.copyTransformed(
							this.animations[6], 2);
			GameState.textBuffer.setLength(0);
			sprites.put(GameState.textBuffer.append("r").append(this.category)
					.append("_").append(7).toString(),
					this.animations[7]);

			GameState.textBuffer.setLength(0);
			this.animations[8] = (Frame) sprites
					.get(GameState.textBuffer.append("r").append(this.category)
							.append("_").append(8).toString());
			this.animations[9] = Frame.copyTransformed(
					this.animations[8], 2);
			GameState.textBuffer.setLength(0);
			sprites.put(GameState.textBuffer.append("r").append(this.category)
					.append("_").append(9).toString(),
					this.animations[9]);

		}
	}

	/**
	 * Creates the loader only once. On an exception the trace is printed and dataLoader stays null
	 * until a later call succeeds.
	 */
	public static void initResources() {
		try {
			if (dataLoader == null) {
				dataLoader = new DataFile(GameText.monsterFile);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static String[] readRecord(int roleId) {
		// Records are keyed by the decimal id, so 31 looks up "31".
		return dataLoader.loadFields("" + roleId);
	}

	/**
	 * Empties and drops the loader; initResources must run again before readRecord.
	 */
	public static void releaseResources() {
		if (dataLoader != null) {
			dataLoader.entries.clear();
			dataLoader.entries = null;
			dataLoader = null;
		}
	}

	/**
	 * Direction 2 sets facing 1 and direction 3 sets facing 0; other directions keep the old
	 * facing. Also restarts looping animation 0 and clears moving, which lets idle state 0 act
	 * again.
	 */
	public final void playAction(int direction) {
		this.direction = direction;

		if (this.direction == 2) {
			this.facing = 1;
		} else if (this.direction == 3) {
			this.facing = 0;
		}
		super.setAnimation((byte) 0, true);
		moving = false;
	}

	public final void update(int input) {
		long elapsed;
		// Outside type 3, a nonzero alignment falls back to 0 one second after lastIdleTime.
		if (this.type == 3 || this.alignment == 0) {

		} else {
			elapsed = System.currentTimeMillis() - lastIdleTime;
			if (elapsed > 1000) {
				this.alignment = 0;
			}
		}
		if (sliding) {
			super.updateSlide();
		}
		// When an attack animation finishes, lastIdleTime is stamped; this gates the next attack
		// by 2 s and the next approach by 3 s.
		if (animating) {
			super.animateAttack();
			if (frameIndex >= currentAnim.frameCount) {
				frameIndex = 0;
				stop();

				this.alignment = 0;
				lastIdleTime = System.currentTimeMillis();
			}
		} else {
			// A pending turn restores previousDirection and walking state 1, but not while hurt,
			// dying or knocked back.
			if (turnPending && state != 12 && state != 28
					&& actionTimer != 28 && state != 24 && state != 52) {
				this.direction = previousDirection;
				state = 1;
				setAnimation((byte) 2, true);
				turnPending = false;
			}

			switch (state) {
				case 0:
					// Inside the 4-by-1 box the actor faces the player and attacks. Farther away,
					// and at least 3 s after lastIdleTime, it paths to a free tile beside the
					// player. It also attacks when moveTo reports no move, meaning it is already
					// there or no path exists.
					if (isInRange(GameState.player, this.aiRange, this.aiRange,
							false)) {

						if (isInRange(GameState.player, 4, 1, false)) {
							this.direction = GameState.directionTo(
									this, GameState.player);

							if (this.direction == 2) {
								this.facing = 1;
							} else if (this.direction == 3) {
								this.facing = 0;
							}

							tryAttack();
							return;

						} else if (System.currentTimeMillis() - lastIdleTime > 3000) {
							byte range[] = findNearestNeighbor(
									(byte) GameState.player.tileX,
									(byte) GameState.player.tileY);
							if (range[0] != -1) {
								boolean b = moveTo(range[0], range[1]);
								if (!b) {
									this.direction = GameState
											.directionTo(this,
													GameState.player);

									if (this.direction == 2) {
										this.facing = 1;
									} else if (this.direction == 3) {
										this.facing = 0;
									}

									tryAttack();
									return;
								}

							}
						}
					}
					// Queued commands run before pendingCommands, and both run before free
					// behaviour.
					if (!commands.isEmpty()) {
						super.runEvent(commands);
					} else if (!pendingCommands.isEmpty()) {
						super.runEvent(pendingCommands);

					} else {

						// The quest variable is consumed and this tick is skipped.
						if (QuestScript.hasVariable(cacheKey)) {
							QuestScript.removeVariable(cacheKey);
							return;
						}
						if (moving) {
							return;
						}

						if (!frameReset) {
							resetAnimation();
						}
						if (this.type != 3 && this.defaultStep != 0
								&& this.enabled) {
							// Wandering continues only within 4 tiles of the anchor on both axes.
							// From anchor (10,10) at tile (15,10), dx is 5, so the anchor moves to
							// (15,10) and wandering resumes next tick.
							if (Math.abs(prevTileX - tileX) < 5
									&& Math.abs(prevTileY - tileY) < 5) {
								GameState.wander(this);

							} else {
								prevTileX = tileX;
								prevTileY = tileY;
							}

						} else if (frameReset) {
							super.animateSlow();
						}
					}
					break;
				case 1:
					advanceMove();
					break;
				case 3:
					// checkCooldown advances one frame per skillDelay. Frames before the end run
					// the hit box. At the end, category 43 at alignment 0 holds the last frame
					// until skillEffects[0] finishes; otherwise the actor returns to idle.
					if (checkCooldown()) {

						if (frameIndex == currentAnim.frameCount) {
							if (this.category == 43 && this.alignment == 0
									&& skillEffects[0].frameIndex <= skillEffects[0].animation.frameCount - 1) {
								frameIndex = (byte) (currentAnim.frameCount - 1);
							} else {
								if (skillEffects != null) {
									int effectCount = skillEffects.length;
									for (int i = 0; i < effectCount; i++) {
										skillEffects[0] = null;
									}
									skillEffects = null;
								}
								frameIndex = 0;
								playAction(this.direction);
								state = 0;
								linkedSkill = null;
								passive = false;
							}
						} else {
							applyAreaEffect(false, false, false);
						}

					}
					break;
				case 5:
					// Corpse frames advance at most every 90 ms. After the last frame, 2 +
					// dropBonus[0] copies of item 1 are placed on free tiles beside the body.
					if (corpseAnim != null) {
						if (isTimeUp(90)) {
							corpseFrame++;
							if (corpseFrame >= corpseAnim.frameCount) {
								GameState.removeRole(this);
								for (int i = 0; i < 2 + RoleData.dropBonus[0]; i++) {
									Item item = Item
											.getItem((byte) 1);
									if (item != null) {
										byte index[] = findNearestNeighbor(
												(byte) tileX, (byte) tileY);
										new RewardRole(100, item.name,
												item.grade, index[0],
												index[1], item);
									}
								}

								// With cooldown 0, a targetId of 0 or below (other than -1)
								// releases the role. A targetId of -1 or above 0 queues a respawn,
								// so 0 releases while -1 and 5 respawn.
								if (this.cooldown == 0) {
									if (this.targetId != -1
											&& this.targetId <= 0) {
										releaseRole();
									} else {
										GameState.queueRespawn(this);
									}
								} else {
									releaseRole();
								}
							}
						}
					}

					break;
				case 12:
					super.animateFast();
					// At the second-to-last hurt frame: knockback goes to state 52 and clears
					// commands, actionTimer 28 goes to lift state 28, and anything else starts the
					// 1.5 s death wait.
					if (frameIndex >= currentAnim.frameCount - 1) {
						if (knockback) {
							state = 52;
							actionTimer = 24;
							commands.clear();
						} else if (actionTimer == 28) {
							state = 28;
						} else {

							state = 24;
							deathTime = System.currentTimeMillis();
						}
					}
					break;

				case 16:
					super.animateFast();
					// Plays once, then idles and resets actionTimer.
					if (frameIndex >= currentAnim.frameCount) {
						state = 0;
						playAction(this.direction);
						actionTimer = -1;
					}
					break;
				case 32:
					// Frames advance every 90 ms; ending with moving true makes idle state 0
					// return early until playAction clears it.
					super.advanceFrame(90);
					if (frameIndex >= currentAnim.frameCount - 1) {
						state = 0;
						moving = true;
					}
					break;
				case 24:

					// Waits 1500 ms from deathTime; the inner check below therefore always holds
					// when reached.
					if (System.currentTimeMillis() - deathTime < 1500) {
						return;
					}

					if (hp == 0) {

						if (System.currentTimeMillis() - deathTime >= 1500) {
							GameState.removeRole(this);

							actionTimer = -1;

							// The remainder is -2 to 2, so its absolute value indexes dropIds 0 to
							// 2; -7 gives -1, which becomes 1.
							int j = Math.abs(GameState.random.nextInt() % 3);

							Item item = Item.getItem(this.dropIds[j]);

							if (item != null) {
								new RewardRole(100, item.name, item.grade,
										(byte) tileX, (byte) tileY, item);
							}

							if (this.cooldown == 0) {
								if (this.targetId != -1 && this.targetId <= 0) {
									releaseRole();
								} else {
									GameState.queueRespawn(this);
								}
							} else {
								releaseRole();
							}

							// quest entries are stored as triples: type, killed, required
							int index = GameState.clipboard[0] * 3;

							for (int i = 1; i < index; i++) {
								if (i % 3 == 1
										&& GameState.clipboard[i] == this.category) {
									if (GameState.clipboard[i + 1] < 126) {
										GameState.clipboard[i + 1]++;

										byte kill = GameState.clipboard[i];
										byte current = GameState.clipboard[i
												+ 1];
										byte total = GameState.clipboard[i
												+ 2];

										if (current > total) {
											current = total;
										}

										MessageQueue.addMessage("[任务]杀死"
												+ GameScreen.labels[kill - 31]
												+ ":" + current + "/" + total
												+ (current == total ? "完成" : ""));

									}
									break;
								}
							}

							return;
						}

						// toggles visibility while the corpse lingers
						if (++blinkCounter > 8) {
							active = false;
							if (blinkCounter >= 16) {
								active = true;
								blinkCounter = 0;
							}
						}

						return;

					} else {
						// A nonzero hp revives the actor instead of removing it.
						respawn();
						this.alignment = 0;
					}
					break;
				case 28:

					// Each time tickCooldown(30) reports true, drawLift drops by one; at 0 the
					// death wait begins.
					if (GameScreen.instance.tickCooldown(30)) {
						if (drawLift <= 0) {
							drawLift = 0;

							state = 24;
							deathTime = System.currentTimeMillis();

						} else {

							drawLift--;

						}
					}
					break;
				case 46:
					animateSlow();
					// Stays in this slow animation until hasBubble is cleared.
					if (!hasBubble) {
						state = 0;
					}
					break;
				case 52:
					super.updateKnockback();
					break;
				case 58:
					long time = System.currentTimeMillis();
					// Wind-up set by tryAttack: one second after lastActionTime the attack frames
					// start in state 3.
					if (time - lastActionTime > 1000) {
						lastIdleTime = System.currentTimeMillis();
						state = 3;
					}
					break;
				default:
					break;

			}

		}
	}

	/**
	 * Acts only in state 0 and at least 2 s after lastIdleTime. alignment always ends at 0, so
	 * animation 8 is cast with no linked skill. Otherwise the idle animation continues.
	 */
	private void tryAttack() {
		SkillData linked = null;
		long step = System.currentTimeMillis();
		if (step - lastIdleTime >= 2000 && state == 0) {

			this.alignment = (byte) (Math.abs(GameState.random
					.nextInt()) & 3);

			if (this.alignment >= this.rank) {
				this.alignment = 0;
			}
			this.alignment = 0;

			switch (this.alignment) {
				case 0:
					castSkill((byte) 8);

					break;

				case 1:
					linked = SkillData.findSkill(actionSlots[0]);
					castSkill((byte) 10);

					break;
				case 2:
					linked = SkillData.findSkill(actionSlots[1]);
					castSkill((byte) 12);

					break;
				case 3:
					linked = SkillData.findSkill(actionSlots[2]);
					castSkill((byte) 14);

					break;
				default:
					break;
			}

			skillDelay = 120;
			state = 58;
			lastActionTime = step;
			passive = true;
			linkedSkill = linked;

			return;

		}

		if (!frameReset) {
			resetAnimation();
		} else {
			super.animateSlow();
		}

	}

	private void castSkill(byte index) {

		// animating is cleared, so the frames are driven by state 3 through checkCooldown rather
		// than animateAttack.
		setAnimation(index, true);

		animating = false;
		return;

	}

	public final void setPosition(byte tileX, byte tileY) {
		this.tileX = tileX;
		this.tileY = tileY;
		// Tiles are 12 px: x is centred in the tile and y is its top edge, so tile (3,4) maps to
		// pixel (42,48).
		this.pixelX = tileX * 12 + 6;
		this.pixelY = tileY * 12;
	}

	private boolean checkCooldown() {
		this.lastCheck = System.currentTimeMillis();

		// Uses lastUpdate as the previous frame time; the caller compares frameIndex after the
		// increment.
		if (this.lastCheck - this.lastUpdate >= this.skillDelay) {
			this.lastUpdate = this.lastCheck;
			frameIndex++;
			return true;
		}
		return false;
	}

	private boolean isInRange(Actor target, int rangeX, int rangeY,
			boolean linear) {
		// Always false while a quest script is evaluating. linear further requires a shared row or
		// column.
		if (QuestScript.isEvaluating()) {
			return false;
		}
		int dx = Math.abs(tileX - target.tileX);
		int dy = Math.abs(tileY - target.tileY);
		if (dx <= rangeX && dy <= rangeY) {
			if (linear) {
				if (target.tileX == tileX || target.tileY == tileY) {
					return true;
				}
				return false;
			}
			return true;

		}
		return false;
	}

	/**
	 * The candidates are three tiles two columns to each side, plus the tiles directly above and
	 * below. Off-grid cells, cells over a negative map tile (the grid is twice the map size), and
	 * cells held by other actors (except type 6) are skipped. The nearest by squared distance to
	 * this actor wins, and ties keep the earlier candidate. The returned row belongs to
	 * tempPositions and is overwritten by the next call. For player (10,5) and self (14,5), tile
	 * (12,5) wins with distance 4.
	 */
	private byte[] findNearestNeighbor(byte tileX, byte tileY) {

		tempPositions[0][0] = (byte) (tileX - 2);
		tempPositions[0][1] = (byte) (tileY - 1);
		tempPositions[1][0] = (byte) (tileX - 2);
		tempPositions[1][1] = tileY;
		tempPositions[2][0] = (byte) (tileX - 2);
		tempPositions[2][1] = (byte) (tileY + 1);

		tempPositions[3][0] = (byte) (tileX + 2);
		tempPositions[3][1] = (byte) (tileY - 1);
		tempPositions[4][0] = (byte) (tileX + 2);
		tempPositions[4][1] = tileY;
		tempPositions[5][0] = (byte) (tileX + 2);
		tempPositions[5][1] = (byte) (tileY + 1);

		tempPositions[6][0] = tileX;
		tempPositions[6][1] = (byte) (tileY - 1);
		tempPositions[7][0] = tileX;
		tempPositions[7][1] = (byte) (tileY + 1);

		int closestNeighbor = -1;
		int value = 10000;

		for (int i = 0, len = tempPositions.length; i < len; i++) {

			final byte x = tempPositions[i][0];
			final byte y = tempPositions[i][1];

			if (x < 0 || x >= (TileMap.mapCols << 1)
					|| y < 0 || y >= (TileMap.mapRows << 1)) {
				continue;
			} else if (TileMap.tileIds[y >> 1][x >> 1] < 0) {
				continue;
			}

			if (GameState.tileGrid[y][x] == null

			|| GameState.tileGrid[y][x] == this
					|| GameState.tileGrid[y][x].type == 6) {
				int currentValue = (x - this.tileX) * (x - this.tileX) + (y - this.tileY) * (y - this.tileY);

				if (currentValue < value) {
					value = currentValue;
					closestNeighbor = i;
				}

			}
		}
		if (closestNeighbor == -1) {
			return NO_POSITION;
		}

		return tempPositions[closestNeighbor];

	}

	private boolean moveTo(byte tileX, byte tileY) {
		// Returns false when already on the target or when no path exists; the no-path case also
		// sets frameReset. Pending commands count as moving, so no new path is planned.
		if (tileX == this.tileX && tileY == this.tileY) {
			return false;
		}

		if (commands.isEmpty()) {

			Vector path = TileMap.findPath(this.tileX,
					this.tileY, tileX, tileY, true);
			int pathLength = path.size();

			if (pathLength > 0) {

				int startX = this.tileX;
				int startY = this.tileY;

				// Only path points 1 and 2 are queued as steps, so a long path is replanned on
				// later ticks.
				for (int j = 1; j < pathLength; j++) {
					if (j <= 2) {
						byte[] point = (byte[]) path.elementAt(j);
						byte actionState = GameState.directionBetween(startX,
								startY, point[0], point[1]);

						queueMove(this.defaultStep, actionState, false, false,
								commands);

						startX = point[0];
						startY = point[1];
					} else {
						break;
					}
				}
				return true;

			} else {
				frameReset = true;
			}

		} else {

			return true;
		}
		return false;
	}

	private void applyAreaEffect(boolean knockDown, boolean pushBack,
			boolean launch) {
		// The frame's hit box, given in pixels relative to the actor; an all-zero box means this
		// frame hits nothing.
		byte xa = this.currentAnim.frameInfo[this.frameIndex][0];
		byte xb = this.currentAnim.frameInfo[this.frameIndex][1];
		byte ya = this.currentAnim.frameInfo[this.frameIndex][2];
		byte yb = this.currentAnim.frameInfo[this.frameIndex][3];

		int i;
		if (xa == 0 && xb == 0 && ya == 0 && yb == 0) {

		} else {

			// x offsets are rounded half a tile away from zero, then truncated by /12. xa=-20
			// gives -2 and xb=30 gives 3, so tileX 10 spans columns 8 to 13. Positive y offsets
			// add a whole tile before dividing.
			i = (xa < 0 ? xa - 6
					: xa + 6) / 12
					+ this.tileX;

			final int right = (xb < 0 ? xb - 6
					: xb + 6) / 12
					+ this.tileX;

			final int top = (ya < 0 ? ya : ya + 12)
					/ 12 + this.tileY;

			final int bottom = (yb < 0 ? yb : yb + 12)
					/ 12 + this.tileY;

			for (int a = top; a <= bottom; a++) {

				if (a >= (TileMap.mapRows << 1)) {
					break;
				} else if (a < 0) {
					continue;
				}
				for (int b = i; b <= right; b++) {
					if (b >= (TileMap.mapCols << 1)) {
						break;
					} else if (b < 0) {
						continue;
					}
					Actor role = GameState.tileGrid[a][b];
					// Each covered cell holding a type-0 actor triggers GameState.player.attack
					// with this actor and linkedSkill.
					if (role == null || role.type != 0) {
						continue;
					}

					GameState.player.attack(this,
							GameState.directionTo(GameState.player, this),

							this.linkedSkill,
							knockDown, pushBack, launch);

				}
			}

		}

	}

	private boolean isTimeUp(int milliseconds) {
		long currentTime = System.currentTimeMillis();
		// Returns true at most once per interval, and only when strictly more than milliseconds
		// have passed.
		if (currentTime - entryTime > milliseconds) {
			entryTime = currentTime;
			return true;
		}
		return false;
	}

	/**
	 * Drops references and sets state 5, so update's later ticks find no corpse work, then
	 * disposes through Actor.
	 */
	private void releaseRole() {
		skillEffects = null;

		linkedSkill = null;
		dropIds = null;

		cacheKey = null;
		turnPending=false;
		active = false;

		state = 5;

		super.dispose(false);

	}

}
