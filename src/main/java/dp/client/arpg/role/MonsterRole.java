/*
 * Drives an enemy actor whose behaviour splits on its type. Type 7 actors stay in place, pick
 * idle, attack and hit animations by remaining health, and fire summoned skill effects at the
 * player on a timer. Every other type wanders, paths to a tile attackRange away from the player,
 * launches projectiles, and runs a longer hurt, death, drop and respawn state machine. Stats come
 * from a string record through parseStats, and think shares animation tables between actors of the
 * same category through GameState. update is the per-tick entry point, driven by the state field;
 * a non-type-7 kill also raises the matching quest counter in GameState.clipboard.
 */
package dp.client.arpg.role;

import game.client.Frame;
import game.client.arpg.Actor;
import game.client.arpg.GameState;
import game.client.arpg.Item;
import game.client.arpg.QuestScript;
import game.client.arpg.SkillData;
import game.client.arpg.TileMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Enemy character powered by combat data records.
 * Will attack the player when close enough.
 */
public final class MonsterRole extends Actor {
    // Minimum delay between attacks in milliseconds.
    long attackInterval = 5000L;


    // Cached half of max health for phase checks.
    int halfMaxHp;

    // Active projectiles or area effects summoned by this unit.
    SkillEffect[] summonedEffects;

    // Shared VFX sprites for common attack types.
    Frame effectEnergyBolt;
    Frame effectLaser;

    // Set while an attack is running
    boolean attackStarted;

    // Item ids of the possible drops.
	public byte[] dropIds = null;
	/**
	 * Half-width of the square around this monster in which the player counts as near, and the
	 * distance findFreePosition keeps from the player.
	 */
	byte attackRange = 8;
	/**
	 * Initialised after attackRange, so it reads 8 and becomes 12; changing attackRange later does
	 * not change it.
	 */
	byte sightRange = (byte) (this.attackRange + 4);
	/**
	 * Tick counter for the blink in state 24.
	 */
	int idleTicks;
	/**
	 * Start of the last attack. Non-type-7 monsters wait 2 s after it before chasing and 5 s
	 * before attacking again; type 7 waits attackInterval.
	 */
	private long lastAttackTime;
	/**
	 * Frame step in milliseconds for state 3 of non-type-7 monsters, set to 120 by tryStartAttack.
	 */
	private long actionInterval;
	/**
	 * "r" followed by the id; a quest variable under this name is removed when the idle logic
	 * finds it.
	 */
	String resourceKey;
	/**
	 * Built by tryStartAttack and handed to GameState when the attack reaches frame 3.
	 */
	SkillEffect projectile;
	Frame currentEffect;
	long currentTime;
	/**
	 * Timestamp for isCheckDue, which paces the corpse animation.
	 */
	long lastCheckTime;

    /**
     * Creates a world monster actor.
     *
     * @param type the actor type used for rendering and AI
     * @param def the stat and skill definition record id
     * @param x the initial tile x coordinate
     * @param y the initial tile y coordinate
     * @param s the monster name component
     */
    public MonsterRole(byte type, byte def, byte x, byte y, String s) {
        // The record is read through Hero.readRecord between initResources and releaseResources.
        super(type, def, (byte) 7, s);
        Hero.initResources();
        // Stats must be parsed before think, which picks sprites by the category that parseStats
        // sets.
        parseStats(Hero.readRecord(def));
        think();
        setPosition(x, y);
        // The wander anchor starts at the spawn tile.
        prevTileX = x;
        prevTileY = y;
        Hero.releaseResources();
        // load attack effects
        loadEffects();
    }

	public MonsterRole(final byte id, final String[] fields, final byte spawnX, final byte spawnY,
			final byte startDirection, final boolean enabled, final byte level, final int cooldown,
			final String container) {
		// fields[1] is read here, before parseStats clears the array.
		super(id, Byte.parseByte(fields[1]), (byte) 2, container);
		this.level = level;
		this.enabled = enabled;
		// A nonzero default step lets the idle logic wander and is the step size of each queued
		// path move.
		this.defaultStep = 2;
		this.parseStats(fields);
		this.think();
		// playAction needs the animation table that think has just filled.
		this.playAction(startDirection);
		this.setPosition(spawnX, spawnY);
		this.prevTileX = spawnX;
		this.prevTileY = spawnY;
		this.cooldown = cooldown;
		// textBuffer is shared, so it is emptied before the key is built; id 5 gives "r5".
		game.client.arpg.GameState.textBuffer.delete(0, game.client.arpg.GameState.textBuffer.length());
		game.client.arpg.GameState.textBuffer.append("r");
		game.client.arpg.GameState.textBuffer.append(id);
		this.resourceKey = game.client.arpg.GameState.textBuffer.toString();
		this.loadEffects();
	}

    /**
     * Loads the sprite sheet for the category's attack effect; categories not listed load nothing.
     */
    private void loadEffects() {
        switch (category) {
            case 21:
            case 22:
                Frame.loadSprites("ef20", null);
                effectEnergyBolt = Frame.getSprite("ef20_0", false);
                break;
            case 23:
                Frame.loadSprites("ef18", null);
                effectEnergyBolt = Frame.getSprite("ef18_0", false);
                effectLaser = Frame.getSprite("ef18_1", false);
                break;
            case 24:
                Frame.loadSprites("ef19", null);
                effectEnergyBolt = Frame.getSprite("ef19_0", false);
                effectLaser = Frame.getSprite("ef19_1", false);
                break;
			case 7:
				Frame.loadSprites("ef22", null);
				this.effectEnergyBolt = Frame.getSprite("ef22_0", false);
				break;
			case 8:
				Frame.loadSprites("ef23", null);
				this.effectEnergyBolt = Frame.getSprite("ef23_0", false);
				break;
			case 13:
				Frame.loadSprites("ef24", null);
				this.effectEnergyBolt = Frame.getSprite("ef24_0", false);
        }
    }

    /**
     * Undoes loadEffects for categories 21 to 24 by dropping the sheet from Frame.spriteCache,
     * then requests a collection.
     */
    private void releaseEffects() {
        switch (category) {
            case 21:
            case 22:
                effectEnergyBolt = null;
                Frame.spriteCache.remove("ef20");
                break;
            case 23:
                effectEnergyBolt = null;
                effectLaser = null;
                Frame.spriteCache.remove("ef18");
                break;
            case 24:
                effectEnergyBolt = null;
                effectLaser = null;
                Frame.spriteCache.remove("ef19");
                break;
        }
        System.gc();
    }

    /*
     * First time loads the animations,
     * later actors of the same type share them.
     */
    public final void think() {
        // Non-type-7 actors use a ten-entry table: even entries come from the sheet, and each odd
        // entry is a transformed copy of the entry before it.
        if (type != 7) {
		int type;
		// The search for an already loaded actor uses the absolute category.
		if ((type = this.category) < 0) {
			type = -type;
		}

		// Reuse the sprites of an already loaded role of the same type
		Actor cached;
		if ((cached = game.client.arpg.GameState.findRoleByType(type)) != null) {
			this.sprites = cached.sprites;
			this.animations = cached.animations;
			this.rank = cached.rank;
		} else {
			this.rank = 1;
			// rank comes from Actor.getRange for the category; sharing actors copy it instead.
			this.rank = Actor.getRange(this.category);
			this.animations = new Frame[10];
			this.sprites = new Hashtable<>();
			// The shared textBuffer is reset before each key is built; without that, keys would
			// run together, such as "r12r12_0".
			game.client.arpg.GameState.textBuffer.setLength(0);
			Frame.loadSprites(game.client.arpg.GameState.textBuffer.append("r").append(this.category).toString(),
					this.sprites);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.animations[0] = (Frame) this.sprites
					.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(0)
							.toString());
			// The copy is also put back into sprites under the odd key, so the shared table holds
			// all ten entries for later actors.
			this.animations[1] = Frame.copyTransformed(this.animations[0], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.sprites.put(
					game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(1)
							.toString(),
					this.animations[1]);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.animations[2] = (Frame) this.sprites
					.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(2)
							.toString());
			this.animations[3] = Frame.copyTransformed(this.animations[2], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.sprites.put(
					game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(3)
							.toString(),
					this.animations[3]);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.animations[4] = (Frame) this.sprites
					.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(4)
							.toString());
			this.animations[5] = Frame.copyTransformed(this.animations[4], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.sprites.put(
					game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(5)
							.toString(),
					this.animations[5]);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.animations[6] = (Frame) this.sprites
					.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(6)
							.toString());
			this.animations[7] = Frame.copyTransformed(this.animations[6], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.sprites.put(
					game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(7)
							.toString(),
					this.animations[7]);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.animations[8] = (Frame) this.sprites
					.get(game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(8)
							.toString());
			this.animations[9] = Frame.copyTransformed(this.animations[8], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			this.sprites.put(
					game.client.arpg.GameState.textBuffer.append("r").append(this.category).append("_").append(9)
							.toString(),
					this.animations[9]);
		}
            // Type 7 continues below with a seven-entry table loaded straight from the sheet.
            return;
        }
        Actor monster;
        // Share animations across actors with same type.
        if ((monster = GameState.findRoleByType(category)) != null) {
            animations = monster.animations;
            sprites = monster.sprites;
            rank = monster.rank;
        } else {// load animations the first time
            // Entries follow the health state s (0, 1 or 2 from pickAnimationState): idle s,
            // attack 2+s, hit 4+s, and 6 for death; below half health that gives 1, 3 and 5.
            animations = new Frame[7];
            sprites = new Hashtable();
            GameState.textBuffer.setLength(0);
            Frame.loadSprites(GameState.textBuffer.append("r").append(category).toString(), sprites);
            GameState.textBuffer.setLength(0);
            animations[0] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(0).toString());
            GameState.textBuffer.setLength(0);
            animations[1] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(1).toString());
            GameState.textBuffer.setLength(0);
            animations[2] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(2).toString());
            GameState.textBuffer.setLength(0);
            animations[3] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(3).toString());
            GameState.textBuffer.setLength(0);
            animations[4] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(4).toString());
            GameState.textBuffer.setLength(0);
            animations[5] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(5).toString());
            GameState.textBuffer.setLength(0);
            animations[6] = (Frame) sprites
                .get(GameState.textBuffer.append("r").append(category).append("_").append(6).toString());
        }
    }

    // Load role parameters from data
    private void parseStats(String[] strings) {
        // Basic Stats
        category = Byte.parseByte(strings[1]);
        // Field 0 is not read. Fields 1 to 16 are all parsed as numbers, so a shorter or
        // non-numeric record throws.
        layer = Byte.parseByte(strings[2]);
        baseMaxHp = Integer.parseInt(strings[3]);
        baseMaxEnergy = Short.parseShort(strings[4]);
        attackPower = Short.parseShort(strings[5]);
        agility = Short.parseShort(strings[6]);
        defense = Short.parseShort(strings[7]);
        luck = Short.parseShort(strings[8]);
        vitality = Short.parseShort(strings[9]);
        pendingDamage = Short.parseShort(strings[10]);
        // drop item ids 11~13
        dropIds =
            new byte[] {
                Byte.parseByte(strings[11]), Byte.parseByte(strings[12]), Byte.parseByte(strings[13])};
        // action slots 14~16
        actionSlots =
            new byte[] {
                Byte.parseByte(strings[14]), Byte.parseByte(strings[15]), Byte.parseByte(strings[16])};
        // half hp
        halfMaxHp = baseMaxHp >> 1;
        // clear memory used strings..
        int n = strings.length;
        // The caller's array is emptied two entries per pass and cannot be read again afterwards.
        for (int i = 0; i < n; i += 2) {
            strings[i] = null;
            if (i + 1 < n) {
                strings[i + 1] = null;
            }
        }
        // set hp and energy as maximum
        hp = getMaxHp();
        energy = getMaxEnergy();
    }

    public final void chooseAnimation() {
        // Restarts the idle animation for the current health, which may also lower attackInterval.
        setAnimation(pickAnimationState());
    }

    private void setAnimation(byte index) {
        currentAnim = animations[index];
        frameIndex = 0;
    }

    // Picks the animation set for the current health
    private byte pickAnimationState() {
        // Above 50% of life
        if (hp > halfMaxHp) {
            // With baseMaxHp 200, halfMaxHp is 100: hp 150 gives 0, hp 100 gives 1 and hp 0 gives
            // 2.
            return 0;
        }
        // Attack faster under 50% of hp
        attackInterval = 3000L;
        // If has run out of life, use the last set
        if (hp <= 0) {
            return 2;
        }
        return 1;
    }

	public final void playAction(final int direction) {
        // Type 7 ignores direction and only restarts animation 0.
        if (type == 7) {
        currentAnim = animations[0];
        frameIndex = 0;
            return;
        }
		this.direction = direction;
		// Directions 2 and 3 set facing; other directions keep the previous facing.
		if (this.direction == 2) {
			this.facing = 1;
		} else if (this.direction == 3) {
			this.facing = 0;
		}

		// Returns to state 0, not moving, with the actor's animation 0.
		super.setAnimation((byte) 0, true);
		this.state = 0;
		this.moving = false;
	}

    // set exact position (center of tile)
    public final void setPosition(byte x, byte y) {
        tileX = x;
        tileY = y;
        // Tile (4, 5) gives pixel (54, 60): the horizontal centre and top edge of the cell.
        pixelX = tileX * 12 + 6;
        pixelY = tileY * 12;
    }

    // update actor
	private void beginAnimation(final byte animId) {
		// Uses the two-argument setter inherited from Actor, then clears animating so update runs
		// the state machine instead of animateAttack.
		this.setAnimation(animId, true);
		this.animating = false;
	}

    public final void update(int input) {
        // Non-type-7 actors run the branch below; type 7 uses the switch after it.
        if (type != 7) {
		if (this.sliding) {
			// Sliding advances before, and apart from, the state logic.
			super.updateSlide();
		}

		// While animating, only the attack animation plays; when it passes its last frame, stop
		// ends it.
		if (this.animating) {
			this.animateAttack();
			if (this.frameIndex >= super.currentAnim.frameCount) {
				this.frameIndex = 0;
				this.stop();
			}

		} else {
			// A pending turn restores the previous direction and starts a move, except in states
			// 12, 24, 28 and 52 or when actionTimer is 28.
			if (this.turnPending && this.state != 12 && this.state != 28 && this.actionTimer != 28
					&& this.state != 24 && this.state != 52) {
				this.direction = this.previousDirection;
				this.state = 1;
				super.setAnimation((byte) 2, true);
				this.turnPending = false;
			}

			byte[] target;
			switch (this.state) {
				case 0:
					// isNearby is false while a quest script is evaluating, so the chase, command
					// and wander logic below runs then; the attack branch runs only when the
					// player is within attackRange.
					if (game.client.arpg.QuestScript.isEvaluating()
							|| !this.isNearby(game.client.arpg.GameState.player)) {
						// Chases when 2 s have passed since the last attack, the player is within
						// sightRange, and a free tile attackRange from the player exists. If
						// pathTo queues a path, this test fails and the next branch runs the
						// commands in the same tick; if pathTo cannot move, the monster only turns
						// toward the player.
						if (!game.client.arpg.QuestScript.isEvaluating()
								&& System.currentTimeMillis() - this.lastAttackTime > 2000L
								&& this.isInRange(game.client.arpg.GameState.player, this.sightRange)
								&& this.isInRange(game.client.arpg.GameState.player, this.sightRange)
								&& (target = this.findFreePosition(
										(byte) game.client.arpg.GameState.player.tileX,
										(byte) game.client.arpg.GameState.player.tileY))[0] != -1
								&& !this.pathTo(target[0], target[1])) {
							this.direction = game.client.arpg.GameState.directionTo(this,
									game.client.arpg.GameState.player);
						} else if (!this.commands.isEmpty()) {
							super.runEvent(this.commands);
						} else if (!this.pendingCommands.isEmpty()) {
							super.runEvent(this.pendingCommands);
						} else if (game.client.arpg.QuestScript.hasVariable(this.resourceKey)) {
							game.client.arpg.QuestScript.removeVariable(this.resourceKey);
						} else if (!this.moving) {
							// Wandering or slow animation happens only once frameReset is set;
							// until then each idle tick calls resetAnimation.
							if (!this.frameReset) {
								this.resetAnimation();
							} else if (this.defaultStep != 0 && this.enabled) {
								// Barely moved since the last check: pick a new wander target
								if (Math.abs(this.prevTileX - this.tileX) < 5
										&& Math.abs(this.prevTileY - this.tileY) < 5) {
									game.client.arpg.GameState.wander(this);
								} else {
									// Far from the anchor: the anchor moves here, so the next idle
									// tick wanders from the new spot.
									this.prevTileX = this.tileX;
									this.prevTileY = this.tileY;
								}
							} else if (this.frameReset) {
								this.animateSlow();
							}
						}
					} else if (!this.tryStartAttack()) {
						if (this.frameReset) {
							this.animateSlow();
						} else {
							this.resetAnimation();
							this.commands.clear();
						}
					}
					break;
				case 1:
					this.advanceMove();
					break;
				case 3:
					// tickAttackTimer steps frameIndex once per actionInterval and update returns
					// until then, so frame 3 is seen on exactly one tick and the projectile is
					// added once per attack.
					if (!this.tickAttackTimer()) {
						return;
					}

					if (this.projectile != null) {
						switch (this.category) {
							case 7:
							case 8:
							case 13:
								if (this.frameIndex == 3) {
									game.client.arpg.GameState.addEffect(this.projectile);
								}
							default:
						}
					}

					if (this.frameIndex == super.currentAnim.frameCount) {
						this.frameIndex = 0;
						this.playAction(this.direction);
						this.state = 0;
					}
					break;
				case 5:
					// The corpse animation advances one frame every 90 ms; when it passes its last
					// frame, the monster is removed and drops rewards.
					if (this.corpseAnim != null && this.isCheckDue(90)
							&& ++this.corpseFrame >= this.corpseAnim.frameCount) {
						game.client.arpg.GameState.removeRole(this);

						Item item;
						// 2 + dropBonus[0] attempts, each placing item 1 on a free neighbouring
						// tile when Item.getItem returns one; a bonus of 1 makes three drops.
						for (int drop = 0; drop < 2 + RoleData.dropBonus[0]; ++drop) {
							if ((item = Item.getItem((byte) 1)) != null) {
								target = pickFreeNeighbor((byte) this.tileX, (byte) this.tileY);
								new RewardRole(100, item.name, item.grade, target[0], target[1], item);
							}
						}

						// A nonzero cooldown, or a targetId of 0 or below other than -1, ends in
						// the corpse state; otherwise the monster is queued for respawn.
						if (this.cooldown != 0) {
							this.enterCorpse();
						} else if (this.targetId == -1 || this.targetId > 0) {
							game.client.arpg.GameState.queueRespawn(this);
						} else {
							this.enterCorpse();
						}
					}
					break;
				case 12:
					super.animateFast();
					// At the second-to-last frame the sequence branches. Knockback goes to state
					// 52 with actionTimer 24, an actionTimer of 28 goes to state 28, and anything
					// else goes to state 24 stamped with deathTime.
					if (this.frameIndex >= super.currentAnim.frameCount - 1) {
						if (this.knockback) {
							this.state = 52;
							this.actionTimer = 24;
							this.commands.clear();
							this.deathTime = System.currentTimeMillis();
							super.updateKnockback();
						} else if (this.actionTimer == 28) {
							this.state = 28;
						} else {
							this.state = 24;
							this.commands.clear();
							this.deathTime = System.currentTimeMillis();
						}
					}
					break;
				case 16:
					super.animateFast();
					// Returns to idle after the last frame and clears drawLift and actionTimer.
					if (this.frameIndex >= super.currentAnim.frameCount) {
						this.state = 0;
						this.drawLift = 0;
						this.playAction(this.direction);
						this.actionTimer = -1;
					}
					break;
				case 24:
					// The first 800 ms after deathTime do nothing.
					if (System.currentTimeMillis() - this.deathTime < 800L) {
						return;
					}

					if (this.hp == 0) {
						if (System.currentTimeMillis() - this.deathTime < 2000L) {
							// Blink before the body disappears
							if (++this.idleTicks > 8) {
								this.active = false;
								if (this.idleTicks >= 16) {
									this.active = true;
									this.idleTicks = 0;
								}
							}
							break;
						}

						game.client.arpg.GameState.removeRole(this);
						this.actionTimer = -1;
						// Math.abs of a remainder by 3 gives 0, 1 or 2, picking one of the three
						// dropIds.
						int dropIndex = Math.abs(game.client.arpg.GameState.random.nextInt() % 3);
						Item item;
						if ((item = Item.getItem(this.dropIds[dropIndex])) != null) {
							// Dropped on the monster's own tile, unlike the state-5 drops, which
							// look for a free neighbour.
							new RewardRole(100, item.name, item.grade, (byte) this.tileX, (byte) this.tileY, item);
						}

						if (this.cooldown != 0) {
							this.enterCorpse();
						} else if (this.targetId == -1 || this.targetId > 0) {
							game.client.arpg.GameState.queueRespawn(this);
						} else {
							this.enterCorpse();
						}

						// Quest counters are stored as triples: monster type, kills, required kills
						int questEnd = game.client.arpg.GameState.clipboard[0] * 3;

						for (int slot = 1; slot < questEnd; ++slot) {
							// Because of the break, only the first quest whose type matches is
							// updated.
							if (slot % 3 == 1 && game.client.arpg.GameState.clipboard[slot] == this.category) {
								// Counting stops at 126, keeping the byte below its maximum of
								// 127.
								if (game.client.arpg.GameState.clipboard[slot + 1] < 126) {
									++game.client.arpg.GameState.clipboard[slot + 1];

									byte monsterType = game.client.arpg.GameState.clipboard[slot];
									byte killed = game.client.arpg.GameState.clipboard[slot + 1];
									byte required = game.client.arpg.GameState.clipboard[slot + 2];
									// The message never shows more kills than required, marks
									// completion when they are equal, and takes its label from
									// labels at the monster type minus 31.
									if (killed > required) {
										killed = required;
									}

									dp.client.arpg.browerPanel.MessageQueue.addMessage(new StringBuffer()
											.append("[任务]杀死").append(game.client.arpg.GameScreen.labels[monsterType - 31])
											.append(":").append(killed).append("/").append(required)
											.append(killed == required ? "完成" : "").toString());
								}
								break;
							}
						}
					} else {
						// A state-24 actor with hp left respawns instead of dying.
						this.respawn();
					}
				default:
					break;
				case 28:
					// Each time tickCooldown(30) returns true, drawLift drops by 2; once it
					// reaches 0 the actor moves to state 24 with deathTime set.
					if (game.client.arpg.GameScreen.instance.tickCooldown(30)) {
						if (this.drawLift <= 0) {
							this.drawLift = 0;
							this.state = 24;
							this.commands.clear();
							this.deathTime = System.currentTimeMillis();
						} else {
							this.drawLift -= 2;
						}
					}
					break;
				case 32:
					// Plays at 120 ms per frame, then resumes idle with moving set.
					super.advanceFrame(120L);
					if (this.frameIndex >= super.currentAnim.frameCount - 1) {
						this.state = 0;
						this.moving = true;
					}
					break;
				case 46:
					super.animateSlow();
					// Animates until the bubble is gone.
					if (!this.hasBubble) {
						this.state = 0;
					}
					break;
				case 52:
					super.updateKnockback();
			}

		}
            return;
        }
        switch (state) {
            case 0: {
                // this type never attacks
                if (category == 25) {
                    super.animateIdle(120L);
                    return;
                }
                // attack when the delay has passed and the player is close
                long currentTime;
                // Fires when attackInterval (5 s, or 3 s at half health or below) has passed and
                // the player is within 12 tiles on both axes. The timer restarts only when it
                // fires, so an out-of-range player is checked again every tick.
                if ((currentTime = System.currentTimeMillis()) - lastAttackTime > attackInterval) {
                    if (isInRange(GameState.player, 12, 12, false)) {
                        spawnEffect();
                        lastAttackTime = currentTime;
                        return;
                    }
                }
                super.animateIdle(120L);
                return;
            }

            case 8:
                // update frame animation
                super.animateAttack();
                // The animation that attack starts on a hit ends with a return to the idle
                // animation for the current health.
                if (frameIndex >= currentAnim.frameCount) {
                    frameIndex = 0;
                    state = 0;
                    setAnimation(pickAnimationState());
                    return;
                }
                break;

            case 12:
                // update frame animation at fast rate
                super.animateFast();
                if (frameIndex >= currentAnim.frameCount) {
                    // mark the time of death
                    state = 24;
                    deathTime = System.currentTimeMillis();
                    // frameIndex stays on the last frame, so the body keeps showing it until
                    // removal.
                    frameIndex = (byte) (currentAnim.frameCount - 1);
                    return;
                }
                break;

            case 3:
                // update frame animation
                super.advanceFrame(120L);
                // attack finished, release the effect
                if (frameIndex >= currentAnim.frameCount) {
                    // Categories without a summoned effect (outside 21 to 24) only finish the
                    // animation here.
                    if (summonedEffects != null) {
                        if (category == 21 || category == 22) {
                            // For 21 and 22 the effect switches to the finish animation set in
                            // spawnEffect, with setTimedStop(10), before it is handed to
                            // GameState.
                            summonedEffects[0].finish();
                            summonedEffects[0].setTimedStop(10L);
                        }
                        GameState.addEffect(summonedEffects[0]);
                        summonedEffects[0] = null;
                        summonedEffects = null;
                    }
                    frameIndex = 0;
                    state = 0;
                    setAnimation(pickAnimationState());
                    // Clearing targetFrame lets damageTiles hit again on the next attack.
                    lastFrame = -1;
                    targetFrame = -1;
                    attackStarted = false;
                }
                // damageTiles runs on every tick of state 3, including the tick that ends it.
                damageTiles(false, false, false);
                return;

            case 24: {
                long currentTime;
                // Two seconds after deathTime the body is removed, its effects and resources are
                // released, and one of the three dropIds is rolled.
                if ((currentTime = System.currentTimeMillis()) - deathTime > 2000L) {
                    // remove from map
                    GameState.removeRole(this);
                    // Release effects and resources
                    stopAttack();
                    // roll random loot
                    int i = Math.abs(GameState.random.nextInt() % 3);
                    Item item;
                    if ((item = Item.getItem(dropIds[i])) != null) {
                        // drop on screen
                        new RewardRole(100, item.name, item.grade, (byte) tileX, (byte) tileY, item);
                    }
                }
                break;
            }
        }
    }

    /**
     * Tells if the specified actor is within the given tile distance of this actor.
     *
     * @param actor the actor to check
     * @param radiusX maximum horizontal tile distance
     * @param radiusY maximum vertical tile distance
     * @param directional whether the actor must also share a row or column
     * @return if they are close or not
     */
    private boolean isInRange(Actor actor, int radiusX, int radiusY, boolean directional) {
        // Always false while a quest script is evaluating.
        if (QuestScript.isEvaluating()) {
            return false;
        }
        int offsetX = Math.abs(tileX - actor.tileX);
        int offsetY = Math.abs(tileY - actor.tileY);
        // Box test on tile distance: a monster at (10, 10) and an actor at (13, 12) match with
        // radius 12, but with directional set they fail because they share neither row nor column.
        if (offsetX <= radiusX && offsetY <= radiusY) {
            // take direction into account only when is required
            if (directional) {
                return (actor.tileX == tileX) || (actor.tileY == tileY);
            }
            // otherwise we are good, return we have matched
            return true;
        }
        return false;
    }

    private void spawnEffect() {
        switch (category) {
            case 21:
            case 22:
                // Only one summoned effect exists at a time; a new attack replaces the reference.
                summonedEffects = null;
                summonedEffects = new SkillEffect[1];
                // For 21 and 22 the effect starts at the player's pixel position and aims at the
                // player's tile; its finish animation is drawn one cell below the player for 500
                // ms.
                summonedEffects[0] = new SkillEffect(
                    GameState.player.pixelX,
                    GameState.player.pixelY,
                    2,
                    this,
                    GameState.player,
                    effectEnergyBolt,
                    false,
                    60,
                    GameState.directionTo(this, GameState.player),
                    null,
                    true,
                    false,
                    false,
                    false);
                // Row is passed before column.
                summonedEffects[0].setAimPoint(GameState.player.tileY, GameState.player.tileX);
                summonedEffects[0].setFinishAnimation(
                    RoleData.effectDash,
                    500L,
                    GameState.player.pixelX,
                    GameState.player.pixelY + 12);
                break;

            case 23:
            case 24:
                summonedEffects = null;
                summonedEffects = new SkillEffect[1];
                byte direction = GameState.directionTo(this, GameState.player);
                // For 23 and 24 the effect starts five cells (60 pixels) above the monster and
                // carries the direction toward the player at launch.
                summonedEffects[0] = new SkillEffect(
                    pixelX,
                    pixelY - 12 * 5,
                    2,
                    this,
                    GameState.player,
                    effectEnergyBolt,
                    false,
                    4,
                    10,
                    90,
                    direction,
                    null,
                    false,
                    true,
                    false);
                break;
        }
        // Every category enters state 3 with the attack animation for its health, such as 3 below
        // half health; attackStarted keeps attack from switching to the hit animation until the
        // attack ends.
        attackStarted = true;
        setAnimation((byte) (2 + pickAnimationState()));
        state = 3;
    }

    public final boolean attack(
        Actor    attacker,
        int      dir,
        SkillData    skill,
        boolean  knockDown,
        boolean  pushBack,
        boolean  launch) {
        // When the base attack does not land, no state changes.
        if (!super.attack(attacker, dir, skill, knockDown, pushBack, launch)) {
            return false;
        }
        // Non-type-7 actors get no extra handling here.
        if (type != 7) return true;
        // hp at or below 0 starts the death animation; otherwise the hit animation plays only when
        // no attack is in progress.
        if (hp <= 0) {
            state = 12;
            setAnimation((byte) 6);
        } else if (!attackStarted) {
            state = 8;
            setAnimation((byte) (4 + pickAnimationState()));
        }
        return true;
    }

    // Hit the player when an actor of type 0 stands in the frame's hit box
    private void damageTiles(boolean knockDown, boolean pushBack, boolean launch) {
        // frameInfo gives the frame's hit box as pixel offsets; each edge is turned into a tile
        // offset from the monster's tile.
        byte xStart = currentAnim.frameInfo[frameIndex][0];
        byte xEnd = currentAnim.frameInfo[frameIndex][1];
        byte yStart = currentAnim.frameInfo[frameIndex][2];
        byte yEnd = currentAnim.frameInfo[frameIndex][3];
        // Frame without attack area
        if (xStart == 0 && xEnd == 0 && yStart == 0 && yEnd == 0) {
            return;
        }
        // Return as we hit this frame before
        if (targetFrame == frameIndex) {
            return;
        }
        // Mark current frame as checked
        targetFrame = frameIndex;
        // Determine which tiles are touched by the hit box
        int startTileX = (xStart < 0 ? xStart - 6 : xStart + 6) / 12 + tileX;
        int endTileX = (xEnd < 0 ? xEnd - 6 : xEnd + 6) / 12 + tileX;
        int startTileY = (yStart < 0 ? yStart : yStart + 12) / 12 + tileY;
        int endTileY = (yEnd < 0 ? yEnd : yEnd + 12) / 12 + tileY;
        // Rows and columns run over the double-resolution occupancy grid and skip negative
        // indices.
        for (int y = startTileY; y <= endTileY && y < TileMap.mapRows << 1; y++) {
            if (y >= 0) {
                for (int x = startTileX; x <= endTileX && x < TileMap.mapCols << 1; x++) {
                    Actor movingActor;
                    // Any type-0 occupant in the box triggers an attack on GameState.player, with
                    // the direction from the player toward this monster.
                    if (x >= 0 && (movingActor = GameState.tileGrid[y][x]) != null && movingActor.type == 0) {
                        GameState.player.attack(
                            this,
                            GameState.directionTo(GameState.player, this),
                            null,
                            knockDown,
                            pushBack,
                            launch);
                    }
                }
            }
        }
    }

    /**
     * Releases the effects and resources of this monster after its death.
     */
    private void stopAttack() {
        // Called from state 24 after removal; releaseEffects frees the shared sheet for categories
        // 21 to 24.
        summonedEffects = null;
        releaseEffects();
        super.dispose(false);
    }


	private boolean isNearby(final Actor other) {
		// False while a quest script is evaluating. Otherwise the check is a square of half-width
		// attackRange: with range 8 and the monster at (20, 20), tiles 12 to 28 on both axes
		// count.
		if (game.client.arpg.QuestScript.isEvaluating()) {
			return false;
		} else if (other.tileX >= this.tileX - this.attackRange && other.tileX <= this.tileX + this.attackRange
				&& other.tileY >= this.tileY - this.attackRange && other.tileY <= this.tileY + this.attackRange) {
			return true;
		} else {
			return false;
		}
	}

	private boolean tryStartAttack() {
		// Uses a fixed 5 s cooldown, separate from attackInterval.
		if (this.state == 0 && System.currentTimeMillis() - this.lastAttackTime >= 5000L) {
			int dir = SkillEffect.getDirection(this.pixelX, this.pixelY,
					game.client.arpg.GameState.player.pixelX,
					game.client.arpg.GameState.player.pixelY);
			// lastAttackTime also gates the 2 s chase delay in state 0.
			this.lastAttackTime = System.currentTimeMillis();
			// Attack frames in state 3 step every 120 ms through tickAttackTimer.
			this.actionInterval = 120L;
			// playAction sets the direction toward the player and state 0, which is replaced by
			// state 3 below.
			this.playAction(dir);
			int i = 0;
			int offsetX;
			// The projectile starts 30 pixels toward the player's side; facing 0 means the player
			// is to the right.
			if (this.pixelX < game.client.arpg.GameState.player.pixelX) {
				this.facing = 0;
				offsetX = 30;
			} else {
				this.facing = 1;
				offsetX = -30;
			}

			this.projectile = null;
			this.alignment = (byte) (Math.abs(game.client.arpg.GameState.random.nextInt()) & 3);
			if (this.alignment >= this.rank) {
				this.alignment = 0;
			}
			this.alignment = 0;
			SkillData skill = null;
			if (this.alignment != 0) {
				skill = SkillData.findSkill(this.alignment);
			}

			// Only categories 7, 8 and 13 build a projectile and switch to animation 8; the others
			// still enter state 3 with animation 0.
			switch (this.category) {
				case 7:
				case 8:
				case 13:
					boolean flip = this.facing == 1;
					this.currentEffect = this.effectEnergyBolt;
					// Starts 4 pixels above the monster, flipped when the player is to the left,
					// along the direction set by playAction.
					this.projectile = new SkillEffect(this.pixelX + offsetX, this.pixelY - 4, 2, this,
							game.client.arpg.GameState.player, this.currentEffect, flip, 4, 12, 90, this.direction, skill,
							false, true, false);
					this.beginAnimation((byte) 8);
			}

			this.frameIndex = 0;
			this.state = 3;
			return true;
		} else {
			return false;
		}
	}

	private boolean tickAttackTimer() {
		// lastUpdate is shared with Actor; each accepted tick advances frameIndex by one.
		this.currentTime = System.currentTimeMillis();
		if (this.currentTime - this.lastUpdate >= this.actionInterval) {
			this.lastUpdate = this.currentTime;
			++this.frameIndex;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Square tile test on the larger axis distance; false while a quest script is evaluating.
	 */
	private boolean isInRange(final Actor other, final int range) {
		if (game.client.arpg.QuestScript.isEvaluating()) {
			return false;
		} else {
			int dx = Math.abs(this.tileX - other.tileX);
			int dy = Math.abs(this.tileY - other.tileY);
			if (dx <= range && dy <= range) {
				return true;
			} else {
				return false;
			}
		}
	}

	// Picks the closest free, walkable tile at attackRange distance around the given tile
	private byte[] findFreePosition(final byte x, final byte y) {
		// Candidates are the tiles attackRange above, right of, below and left of the given tile,
		// in that order.
		tempPositions[0][0] = x;
		tempPositions[0][1] = (byte) (y - this.attackRange);
		tempPositions[1][0] = (byte) (x + this.attackRange);
		tempPositions[1][1] = y;
		tempPositions[2][0] = x;
		tempPositions[2][1] = (byte) (y + this.attackRange);
		tempPositions[3][0] = (byte) (x - this.attackRange);
		tempPositions[3][1] = y;
		int best = -1;
		int bestDistance = 10000;

		for (int candidate = 0; candidate < 4; ++candidate) {
			byte cx = tempPositions[candidate][0];
			byte cy = tempPositions[candidate][1];
			// A candidate must lie on the occupancy grid and sit on a map tile with a non-negative
			// id, each map tile covering 2 by 2 grid cells. The cell must be empty or held by this
			// monster or by a type-6 actor.
			if (cx >= 0 && cx < game.client.arpg.TileMap.mapCols << 1 && cy >= 0
					&& cy < game.client.arpg.TileMap.mapRows << 1
					&& game.client.arpg.TileMap.tileIds[cy >> 1][cx >> 1] >= 0
					&& (game.client.arpg.GameState.tileGrid[cy][cx] == null
					|| game.client.arpg.GameState.tileGrid[cy][cx] == this
					|| game.client.arpg.GameState.tileGrid[cy][cx].type == 6)) {
				// Squared distance to the monster, with ties keeping the earlier candidate. With
				// attackRange 8, target (30, 10) and the monster at (20, 12), all four free, (22,
				// 10) wins with 8.
				int distance = (cx - this.tileX) * (cx - this.tileX)
						+ (cy - this.tileY) * (cy - this.tileY);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = candidate;
				}
			}
		}

		if (best == -1) {
			return NO_POSITION;
		} else {
			// Returns a row of tempPositions itself, so the values must be read before the next
			// call; the caller treats -1 in the first element as no position.
			return tempPositions[best];
		}
	}

	private boolean pathTo(final byte x, final byte y) {
		// Already on the target: returns false, so the caller turns toward the player instead.
		if (x == this.tileX && y == this.tileY) {
			return false;
		} else if (this.commands.isEmpty()) {
			Vector path;
			int size;
			if ((size = (path = game.client.arpg.TileMap.findPath(this.tileX, this.tileY, x, y, true))
					.size()) > 0) {
				int fromX = this.tileX;
				int fromY = this.tileY;

				// Element 0 is skipped; each later node adds one move from the previous node,
				// using defaultStep.
				for (int step = 1; step < size; ++step) {
					byte[] node = (byte[]) path.elementAt(step);
					byte dir = game.client.arpg.GameState.directionBetween(fromX, fromY, node[0], node[1]);
					queueMove(this.defaultStep, dir, false, false, this.commands);
					fromX = node[0];
					fromY = node[1];
				}

				return true;
			} else {
				// An empty path sets frameReset and reports failure.
				this.frameReset = true;
				return false;
			}
		} else {
			return true;
		}
	}

	private boolean isCheckDue(final int interval) {
		long now;
		// Throttle on its own timestamp: true at most once per interval, and only strictly after
		// it.
		if ((now = System.currentTimeMillis()) - this.lastCheckTime > interval) {
			this.lastCheckTime = now;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears per-life references and leaves the actor inactive in state 5 before disposing it.
	 */
	private void enterCorpse() {
		this.projectile = null;
		this.currentEffect = null;
		this.dropIds = null;
		this.resourceKey = null;
		this.turnPending = false;
		this.active = false;
		this.state = 5;
		super.dispose(false);
	}
}
