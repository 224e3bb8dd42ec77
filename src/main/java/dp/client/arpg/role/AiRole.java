/*
 * Drives one computer-controlled role that stays near the player, attacks enemy actors, and plays
 * its spawn, death and removal animations. Each call to update runs one step of a state
 * machine that switches on state. In state 0 it scans the tile grid in rings for a target. It then
 * attacks at once, queues a path to a tile beside the target, or walks back toward the player.
 * State 3 advances attack frames on a timer and applies each frame's hit box to actors on the
 * shared tileGrid. The static lastHitTime and attackCooldown are shared by every instance, so any
 * role's attack delays the next attack of every other role.
 */
package dp.client.arpg.role;

import java.util.Hashtable;
import java.util.Vector;

public final class AiRole extends game.client.arpg.Actor {

	/**
	 * Used as a tile radius in two ways: the player must be this close for target scanning to
	 * happen, and it is also the largest ring scanned and the greatest distance a candidate may be
	 * from the player.
	 */
	byte aggroRange = 12;
	/**
	 * Static, so one role's attack starts the 1000 ms lockout that startAttack checks for all
	 * roles; attackCooldown is the frame interval in ms that tickAnimation uses during an attack.
	 */
	private static long lastHitTime, attackCooldown;
	/**
	 * Only ever set to null here; it is passed to attack as that call's data argument, and case 3
	 * reads the frame box only while it is null.
	 */
	private game.client.arpg.SkillData attackSkill;
	game.client.arpg.Actor target;
	/**
	 * Holds "r" plus the id, for example "r5"; the idle state removes the quest variable with this
	 * name when it finds one.
	 */
	String spriteKey;
	/**
	 * Per-instance timestamp that isCooldownReady advances, used to pace the removal effect's
	 * frames.
	 */
	long lastRefreshTime;
	long currentTime;

	/**
	 * The order matters: think must load animations before startDeath reads animations[facing +
	 * 12], and applyConfig must come last because it nulls every entry of stats.
	 */
	public AiRole(String sprite, byte id, byte startX, byte startY, String stats[], boolean initialSpawn) {
		super(id, /* category */Byte.parseByte(stats[1]), (byte) 4, sprite);

		defaultStep = 2;
		if (initialSpawn) {

			think();
			startDeath();
		}
		setPosition(startX, startY);
		prevTileX = startX;
		prevTileY = startY;
		// textBuffer is a shared buffer, so it is emptied before each use to drop text left by
		// earlier callers.
		game.client.arpg.GameState.textBuffer.delete(0, game.client.arpg.GameState.textBuffer.length());
		spriteKey = game.client.arpg.GameState.textBuffer.append("r").append(id).toString(); 
		applyConfig(stats);
		// The bar starts full; update removes one unit per second while showingBar is true, so
		// a bar of 30 lasts about 30 seconds.
		barValue = maxBarValue;
	}

	/**
	 * Needs at least 17 entries; indices 11 to 13 are skipped and any non-numeric entry throws
	 * NumberFormatException. Afterwards the caller's array holds only nulls.
	 */
	private void applyConfig(String[] stats) {
		category = Byte.parseByte(stats[1]);
		layer = Byte.parseByte(stats[2]);
		baseMaxHp = Integer.parseInt(stats[3]);
		baseMaxEnergy = Short.parseShort(stats[4]);
		attackPower = Short.parseShort(stats[5]);
		agility = Short.parseShort(stats[6]);
		defense = Short.parseShort(stats[7]);
		luck = Short.parseShort(stats[8]);
		vitality = Short.parseShort(stats[9]);
		pendingDamage = Short.parseShort(stats[10]);
		actionSlots = new byte[3];
		actionSlots[0] = Byte.parseByte(stats[14]);
		actionSlots[1] = Byte.parseByte(stats[15]);
		actionSlots[2] = Byte.parseByte(stats[16]);

		final int len = stats.length;
		// Clears two slots per pass; the bounds check handles odd lengths, so with 17 entries the
		// last pass sets index 16 only.
		for (int i = 0; i < len; i += 2) {

			stats[i] = null;

			if (i + 1 < len) {

				stats[i + 1] = null;
			}
		}
		// Runs after the base stats are assigned, so the maximums are computed from this role's
		// values.
		hp = super.getMaxHp();
		energy = super.getMaxEnergy();
	}

	/**
	 * Checks if another actor is within attack range.
	 * 
	 * @param other
	 *            the target actor
	 * @param maxTileDx
	 *            maximum tile distance X
	 * @param maxTileDy
	 *            maximum tile distance Y
	 * @param requireAxisAligned
	 *            must be on the same row or column
	 * @return true if in range
	 */
	private boolean inAttackRange(game.client.arpg.Actor other, int maxTileDx, int maxTileDy, boolean requireAxisAligned) {

		// While a quest script is being evaluated nothing counts as in range, so the idle branch
		// neither attacks nor moves.
		if (game.client.arpg.QuestScript.isEvaluating()) {

			return false;
		}

		// Range is a box, not a circle: each axis is checked separately, so (4,1) passes for a 4x1
		// limit.
		final int dx = Math.abs(tileX - other.tileX);
		final int dy = Math.abs(tileY - other.tileY);

		// Out of range on either axis
		if (dx > maxTileDx || dy > maxTileDy) {

			return false;
		}

		// Must be on same row/column
		if (requireAxisAligned) {

			// No shown caller passes true.
			if (other.tileX != tileX && other.tileY != tileY) {

				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the current target, or else the nearest valid target found in
	 * rings of growing size around this role.
	 * 
	 * @return target actor or null
	 */
	private game.client.arpg.Actor findTarget() {
		// A cached target is returned without rechecking it; case 3 clears it once its hp reaches
		// zero.
		if (target != null) {

			return target;
		}
		game.client.arpg.Actor found;

		// Rings grow outward, so the first match is in the nearest ring; within a ring, rows are
		// visited from top to bottom.
		for (int r = 1; r <= aggroRange; r++) {

			if ((found = findTargetInRing(r)) != null) {

				return found;
			}
		}

		return null;
	}
	/**
	 * Checks only the border of the square of half-width ring around this role. For ring 1 at
	 * (5,5), rows 4 and 6 are scanned from x 4 to 6, and row 5 checks x 4 and 6. Candidates must
	 * be of type 2, 3 or 7 and not in state 12 or 24. Their distance is measured from the player,
	 * not from this role. Corner cells can be checked twice, which changes nothing.
	 */
	private game.client.arpg.Actor findTargetInRing(int ring) {

		if (ring <= 0) {

			return null;
		}
		game.client.arpg.Actor candidate;
		int dx, dy;

		for (int row = tileY - ring; row <= tileY + ring; row++) {

			// tileGrid has two cells per map tile on each axis, hence the shift by one.
			if (row >= 0 && row < game.client.arpg.TileMap.mapRows << 1) {

				// Top and bottom rows of the ring are scanned whole
				if (row == tileY - ring || row == tileY + ring) {

					for (int x = tileX - ring; x <= tileX + ring; x++) {

						if (x >= 0 && x < game.client.arpg.TileMap.mapCols << 1 && 
								(candidate = game.client.arpg.GameState.tileGrid[row][x]) != null &&
								(candidate.type == 2 || candidate.type == 3 || candidate.type == 7) &&
								candidate.state != 24 && 
								candidate.state != 12) {

							dx = Math.abs(game.client.arpg.GameState.player.tileX - candidate.tileX);
							dy = Math.abs(game.client.arpg.GameState.player.tileY - candidate.tileY);
							if (dx <= aggroRange && dy <= aggroRange) {

								return candidate;
							}
						}
					}
				}

				// Left column of ring
				if (tileX - ring >= 0 && (candidate = game.client.arpg.GameState.tileGrid[row][tileX - ring]) != null &&
						(candidate.type == 2 || candidate.type == 3 || candidate.type == 7) &&
						candidate.state != 24 && candidate.state != 12) {

					dx = Math.abs(game.client.arpg.GameState.player.tileX - candidate.tileX);
					dy = Math.abs(game.client.arpg.GameState.player.tileY - candidate.tileY);
					if (dx <= aggroRange && dy <= aggroRange) {

						return candidate;
					}
				}
				// Right column of ring
				if (tileX + ring < game.client.arpg.TileMap.mapCols << 1 &&
						(candidate = game.client.arpg.GameState.tileGrid[row][tileX + ring]) != null &&
						(candidate.type == 2 || candidate.type == 3 || candidate.type == 7) &&
						candidate.state != 24 && candidate.state != 12) {

					dx = Math.abs(game.client.arpg.GameState.player.tileX - candidate.tileX);
					dy = Math.abs(game.client.arpg.GameState.player.tileY - candidate.tileY);
					if (dx <= aggroRange && dy <= aggroRange) {

						return candidate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Picks a free tile two columns left or right of the target that is
	 * closest to this role.
	 */
	private byte[] findBestStep(byte targetX, byte targetY) {

		// Candidate positions on both sides of the target
		game.client.arpg.Actor.tempPositions[0][0] = (byte)(targetX - 2);
		// The six candidates are two columns left or right of the target, each at the target's row
		// or one row above or below.
		game.client.arpg.Actor.tempPositions[0][1] = (byte)(targetY - 1);
		game.client.arpg.Actor.tempPositions[1][0] = (byte)(targetX - 2);
		game.client.arpg.Actor.tempPositions[1][1] = targetY;
		game.client.arpg.Actor.tempPositions[2][0] = (byte)(targetX - 2);
		game.client.arpg.Actor.tempPositions[2][1] = (byte)(targetY + 1);
		game.client.arpg.Actor.tempPositions[3][0] = (byte)(targetX + 2);
		game.client.arpg.Actor.tempPositions[3][1] = (byte)(targetY - 1);
		game.client.arpg.Actor.tempPositions[4][0] = (byte)(targetX + 2);
		game.client.arpg.Actor.tempPositions[4][1] = targetY;
		game.client.arpg.Actor.tempPositions[5][0] = (byte)(targetX + 2);
		game.client.arpg.Actor.tempPositions[5][1] = (byte)(targetY + 1);
		int bestDist = 10000;
		int bestIdx = -1;

		for (int i = 0; i < 6; i++) {
			final byte nx = game.client.arpg.Actor.tempPositions[i][0];
			final byte ny = game.client.arpg.Actor.tempPositions[i][1];
			int dist;

			// Bounds check
			if (nx <= 0 || nx >= (game.client.arpg.TileMap.mapCols << 1) - 1 ||ny <= 0 ||
					ny >= (game.client.arpg.TileMap.mapRows << 1) - 1) continue;

			// Map walkability
			if (game.client.arpg.TileMap.tileIds[ny >> 1][nx >> 1] < 0) continue;

			// Occupation check (type 6 does not block)
			if (game.client.arpg.GameState.tileGrid[ny][nx] != null && game.client.arpg.GameState.tileGrid[ny][nx] != this &&
					game.client.arpg.GameState.tileGrid[ny][nx].type != 6) continue;

			// Squared distance avoids a square root. A strict < keeps the earlier index on ties,
			// so left-side cells win. Example: with the target at (10,8) and the role at (7,8),
			// (8,8) has distance 1 and is picked.
			dist = ((nx - tileX) * (nx - tileX)) + ((ny - tileY) * (ny - tileY));
			if (dist < bestDist) {

				bestDist = dist;
				bestIdx = i;
			}
		}

		if (bestIdx == -1) {

			// Callers test for a first byte of -1 to detect that no cell was free.
			return game.client.arpg.Actor.NO_POSITION;
		}
		// Returns a row of the shared static tempPositions, which the next call overwrites, so
		// callers read it at once.
		return game.client.arpg.Actor.tempPositions[bestIdx];
	}

	/**
	 * Queues a path towards the target tile.
	 * 
	 * @param targetX
	 *            target tile X
	 * @param targetY
	 *            target tile Y
	 * @return false if already there or no path was found
	 */
	private boolean moveTowards(byte targetX, byte targetY) {

		// A false result makes the idle branch attack right away.
		if (targetX == tileX && targetY == tileY) {

			return false;
		}
		// A new path is planned only when the queue is empty; otherwise it returns true so the
		// queued walk continues.
		if (commands.isEmpty()) {
			// Queue one step per path node

			Vector p;
			int len;
			if ((len = (p = game.client.arpg.TileMap.findPath(tileX, tileY, targetX, targetY, true)).size()) > 0) {

				int px = tileX;
				int py = tileY;
				byte[] s;
				byte dir;
				// Starts at 1 because node 0 is the current tile; each direction is taken from the
				// previous node, giving one queued move per step.
				for (int i = 1; i < len; i++) {

					s = (byte[]) p.elementAt(i);
					dir = game.client.arpg.GameState.directionBetween(px, py, s[0], s[1]);
					game.client.arpg.Actor.queueMove(defaultStep, dir, false, false, commands);
					px = s[0];
					py = s[1];
				}
				return true;
			}
			// No route was found; frameReset selects animateSlow instead of resetAnimation when
			// the idle state has nothing else to do.
			frameReset = true;
			return false;
		}
		return true;
	}

	public final void startDeath() {

		state = 48;
		// facing is 0 or 1, so this picks animation 12 or its mirrored copy 13.
		currentAnim = animations[facing + 12];
	}

	public final void playAction(int action) {

		direction = action;
		// Only directions 2 and 3 change facing; any other direction keeps the old facing.
		if (direction == 2) {

			facing = 1;
		}
		else if (direction == 3) {

			facing = 0;
		}
		super.setAnimation((byte) 0, true);
		state = 0;
		moving = false;
	}

	public final void update(int input) {

		long now;
		// The bar counts down only while it is shown and the role is not in its entry state 48; at
		// zero, state 5 plays the removal effect.
		if (!game.client.arpg.QuestScript.isEvaluating() && showingBar && state != 48) {

			if ((now = System.currentTimeMillis()) - timeMark >= 1000L) {

				--barValue;
				if (barValue <= 0) {

					corpseAnim = RoleData.deathEffect;
					state = 5;
				}
				timeMark = now;
			}
		}
		// alignment counts hits in a combo; it resets once 1000 ms pass after the last hit by any
		// role.
		if (alignment != 0 && System.currentTimeMillis() - lastHitTime > 1000L) {

			alignment = 0;
		}
		if (sliding) {

			super.updateSlide();
		}
		switch (state) {
		case 0: {
			// Idle: look for enemies near the player, move toward them or follow the player
			if (!game.client.arpg.QuestScript.isEvaluating() && showingBar) {

				game.client.arpg.Actor target;
				byte[] step;

				// The local target hides the field; the field is written only on the branches that
				// commit to a target.
				final boolean playerInRange = inAttackRange(game.client.arpg.GameState.player, aggroRange, aggroRange, false);
				if (playerInRange) {

					if ((target = findTarget()) != null) {
						// Target found - check if in attack range
						if (inAttackRange(target, 4, 1, false)) {
							// Attack immediately
							direction = game.client.arpg.GameState.directionTo(this, target);
							if (direction == 3) {

								facing = 0;
							}
							else if (direction == 2) {

								facing = 1;
							}
							this.target = target;
							startAttack();
							return;
						}
						// Move towards target
						if ((step = findBestStep((byte) target.tileX, (byte) target.tileY))[0] != -1) {

							this.target = target;
							// The role attacks even when no path exists; startAttack still
							// enforces the shared 1000 ms lockout.
							if (!moveTowards(step[0], step[1])) {
								// Already in position or no path - attack
								direction = game.client.arpg.GameState.directionTo(this, target);
								if (direction == 3) {

									facing = 0;
								}
								else if (direction == 2) {

									facing = 1;
								}
								startAttack();
								return;
							}
						}
					}
					else if (!inAttackRange(game.client.arpg.GameState.player, 4, 4, false)) {
						// No target - move towards player
						this.target = null;
						if ((step = findBestStep((byte) game.client.arpg.GameState.player.tileX, (byte) game.client.arpg.GameState.player.tileY))[0] != -1) {

							moveTowards(step[0], step[1]);
						}
					}
				}
				else {
					// Player out of range - move towards player
					this.target = null;
					if ((step = findBestStep((byte) game.client.arpg.GameState.player.tileX, (byte) game.client.arpg.GameState.player.tileY))[0] != -1) {

						moveTowards(step[0], step[1]);
					}
				}
			}

			// Queued path steps take priority over pendingCommands. After those come
			// quest-variable cleanup, an in-progress move that returns early, and finally the idle
			// animation.
			if (!commands.isEmpty()) {

				super.runEvent(commands);
			}
			else if (!pendingCommands.isEmpty()) {

				super.runEvent(pendingCommands);
			}
			else if (game.client.arpg.QuestScript.hasVariable(spriteKey)) {

				game.client.arpg.QuestScript.removeVariable(spriteKey);
			}
			else if (moving) {

				return;
			}
			else if (!frameReset) {

				resetAnimation();
				commands.clear();
			}
			else {

				super.animateSlow();
			}
			break;
		}
		case 1:
			advanceMove();
			break;
		case 3:
			// Attacking
			if (!tickAnimation()) {

				break;
			}
			// frameIndex has been advanced past the last frame, so the attack ends and the role
			// goes back to idle.
			if (frameIndex == currentAnim.frameCount) {

				playAction(direction);
				state = 0;
				if (alignment > 2) {

					alignment = 0;
				}
				break;
			}

			{

				boolean keepTarget = false;
				int ignoreGroup = 0;

				// Set when alignment > 2 and this frame has a hit area
				if (attackSkill == null) {

					// The four bytes are the frame's hit box offsets; an all-zero box means this
					// frame hits nothing.
					final byte left = currentAnim.frameInfo[frameIndex][0];
					final byte right = currentAnim.frameInfo[frameIndex][1];
					final byte top = currentAnim.frameInfo[frameIndex][2];
					final byte bottom = currentAnim.frameInfo[frameIndex][3];
					if (alignment > 2) {

						if (left != 0 || right != 0 || top != 0 || bottom != 0) {

							keepTarget = true;
						}
					}
				}
				applyHitArea(keepTarget, false, false);
				// Dropping a defeated target makes findTarget scan the rings again on the next
				// idle step.
				if (target != null && target.getHp() <= 0) {

					target = null;
				}
				break;
		}
		case 5:
			// Bar ran out: play the effect, then remove this role
			if (corpseAnim != null && isCooldownReady(90) && ++corpseFrame >= corpseAnim.frameCount) {

				onDespawn();
				game.client.arpg.GameState.removeRole(this);
			}
			break;
		case 12:
			super.animateFast();
			// When the animation ends the role waits in state 24, and deathTime starts the 500 ms
			// delay.
			if (frameIndex >= currentAnim.frameCount - 1) {

				frameIndex = 0;
				state = 24;
				deathTime = System.currentTimeMillis();
				break;
			}
			break;
		case 16:
			super.animateFast();
			if (frameIndex >= currentAnim.frameCount - 1) {

				playAction(direction);
				break;
			}
			break;
		case 24:
			if (System.currentTimeMillis() - deathTime >= 500L) {

				// At exactly 0 hp the role stays in state 24 and does not respawn.
				if (hp == 0) {

					break;
				}
				super.respawn();
				alignment = 0;
			}
			break;
		case 32:
			super.advanceFrame(120L);
			if (frameIndex >= currentAnim.frameCount - 1) {

				state = 0;
				// moving set to true makes the idle state return early once its command queues are
				// empty.
				moving = true;
				break;
			}
			break;
		case 48:
			super.animateFast();
			if (frameIndex >= currentAnim.frameCount - 1) {

				timeMark = System.currentTimeMillis();
				playAction(direction);
				break;
			}
			break;
		default:
			break;
		}
	}

	private boolean isCooldownReady(int cdTime) {

		long now;
		// Strictly more than cdTime must pass; the timestamp moves only when the check succeeds.
		if ((now = System.currentTimeMillis()) - lastRefreshTime > cdTime) {

			lastRefreshTime = now;
			return true;
		}
		return false;
	}

	private void startAttack() {

		// When the lockout is active or the role is busy, it falls back to the idle animation
		// handling instead of attacking.
		if (System.currentTimeMillis() - lastHitTime < 1000L || state != 0) {

			if (!frameReset) {

				resetAnimation();
				commands.clear();
			}
			else {

				super.animateSlow();
			}
		}
		else {

			// alignment is 0 going into the switch, so animation 10 plays and alignment ends at 1.
			alignment = 0;

			switch (alignment) {
			case 0:

				playAnim((byte) 10);
				break;
			case 1:

				playAnim((byte) 10);
				break;
			case 2:

				playAnim((byte) 12);
				break;
			default:
				break;
			}

			++alignment;
			attackCooldown = 120L;
			lastHitTime = System.currentTimeMillis();
			// From here case 3 advances frames every attackCooldown ms.
			state = 3;
		}
	}

	private boolean tickAnimation() {

		currentTime = System.currentTimeMillis();
		// lastUpdate is inherited and shared with other animation steps, so frames advance at most
		// once per interval.
		if (currentTime - lastUpdate >= attackCooldown) {

			lastUpdate = currentTime;
			++frameIndex;
			return true;
		}
		return false;
	}

	private void playAnim(byte anim) {

		setAnimation(anim, true);
		animating = false;
	}

	public final void setPosition(byte tx, byte ty) {

		// 12px per tile, x centred on the tile
		tileX = tx;
		tileY = ty;
		// Each tile is 12 pixels, and x points to the tile's centre: tile (3,4) maps to pixel
		// (42,48).
		pixelX = tx * 12 + 6;
		pixelY = ty * 12;
	}

	private void applyHitArea(boolean knockDown, boolean pushBack, boolean launch) {

		final byte left = currentAnim.frameInfo[frameIndex][0];
		final byte right = currentAnim.frameInfo[frameIndex][1];
		final byte top = currentAnim.frameInfo[frameIndex][2];
		final byte bottom = currentAnim.frameInfo[frameIndex][3];
		if (left == 0 && right == 0 && top == 0 && bottom == 0) {

			return;
		}
		// Pixel offsets become tile offsets by padding and then dividing with truncation toward
		// zero. For example, left -20, right 10, top -5 and bottom 3 give columns tileX-2 to
		// tileX+1 and rows tileY to tileY+1.
		int startCol = left < 0 ? left - 6 : left + 6;
		int endCol = right < 0 ? right - 6 : right + 6;
		int startRow = top < 0 ? top : top + 12;
		int endRow = bottom < 0 ? bottom : bottom + 12;

		startCol /= 12;
		endCol /= 12;
		startRow /= 12;
		endRow /= 12;
		startCol += tileX;
		endCol += tileX;
		startRow += tileY;
		endRow += tileY;

		game.client.arpg.Actor actor;

		for (int row = startRow; row <= endRow; row++) {

			// Rows past the grid end the scan and rows above it are skipped; columns follow the
			// same rule.
			if (row >= game.client.arpg.TileMap.mapRows << 1) break;
			if (row < 0) continue;

			for (int col = startCol; col <= endCol; col++) {

				if (col >= game.client.arpg.TileMap.mapCols << 1) break;
				if (col < 0) continue;

				if ((actor = game.client.arpg.GameState.tileGrid[row][col]) != null &&
						(actor.type == 2 || actor.type == 3 || actor.type == 7)) {

					// Every actor of type 2, 3 or 7 inside the box is hit, with the direction
					// taken from that actor toward this role.
					actor.attack(this, game.client.arpg.GameState.directionTo(actor, this), attackSkill, knockDown, pushBack, launch);
				}
			}
		}
	}

	public final void think() {

		int spriteId;
		game.client.arpg.Actor existing;

		if ((spriteId = category) < 0) {

			spriteId = -spriteId;
		}
		// Roles of the same absolute category share one sprite table and animation array, so
		// sprites are loaded only once.
		if ((existing = game.client.arpg.GameState.findRoleByType(spriteId)) != null) {

			sprites = existing.sprites;
			animations = existing.animations;
		}
		else {

			rank = 3;
			// Overwrites the value 3 set on the previous line.
			rank = game.client.arpg.Actor.getRange(category);
			animations = new game.client.Frame[14];
			sprites = new Hashtable<>();
			game.client.arpg.GameState.textBuffer.setLength(0);
			// Loads the sprite set "r<category>"; frames 0, 2, 10 and 12 are taken from it, and 1,
			// 3, 11 and 13 are their mirrored copies. Indices 4 to 9 stay null.
			game.client.Frame.loadSprites(game.client.arpg.GameState.textBuffer.append("r").append(category).toString(), sprites);
			game.client.arpg.GameState.textBuffer.setLength(0);
			animations[0] = (game.client.Frame) sprites.get(game.client.arpg.GameState.textBuffer.append("r").append(category).append("_").append(0).toString());
			animations[1] = game.client.Frame.copyTransformed(animations[0], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			// Storing each mirrored copy in sprites lets later roles that share this table reuse
			// it.
			sprites.put(game.client.arpg.GameState.textBuffer.append("r").append(category).append("_").append(1).toString(), animations[1]);
			game.client.arpg.GameState.textBuffer.setLength(0);
			animations[2] = (game.client.Frame) sprites.get(game.client.arpg.GameState.textBuffer.append("r").append(category).append("_").append(2).toString());
			animations[3] = game.client.Frame.copyTransformed(animations[2], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			sprites.put(game.client.arpg.GameState.textBuffer.append("r").append(category).append("_").append(3).toString(), animations[3]);

			// Attack animation 10 and its mirrored copy
			game.client.arpg.GameState.textBuffer.setLength(0);
			animations[10] = (game.client.Frame) sprites.get(game.client.arpg.GameState.textBuffer.append("r").append(category).append("_").append(10).toString());
			animations[11] = game.client.Frame.copyTransformed(animations[10], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			sprites.put(game.client.arpg.GameState.textBuffer.append("r").append(category).append("_").append(11).toString(), animations[11]);

			// Animation 12 and its mirrored copy
			game.client.arpg.GameState.textBuffer.setLength(0);
			animations[12] = (game.client.Frame) sprites.get(game.client.arpg.GameState.textBuffer.append("r").append(category).append("_").append(12).toString());
			animations[13] = game.client.Frame.copyTransformed(animations[12], 2);
			game.client.arpg.GameState.textBuffer.setLength(0);
			sprites.put(game.client.arpg.GameState.textBuffer.append("r").append(category).append("_").append(13).toString(), animations[13]);
		}
	}

	private void onDespawn() {

		// Takes this role's group off the role stack before dropping its references and disposing
		// the actor.
		game.client.arpg.EventActions.removeFromRoleStack((byte) group);
		spriteKey = null;
		attackSkill = null;
		dispose(false);
	}
}
