/*
 * Drives one scene entity on top of Sprite. loadFromData reads its record from Game.sceneData, or
 * spawn builds one without a record; then onEnter and applyTier do per-kind setup. Each update()
 * call steps the animation and dispatches on kind to player control, enemy, platform, follower or
 * trigger logic. Trigger kinds 0, 1 and 2 chain through linkIds: activate() clears the halt bits
 * in flags and starts a script, a cutscene or a state machine, and finishing usually sets
 * FLAG_SIDE here and activates a linked actor. Movement goes through moveAndCollide, which checks
 * clampBox, overlapping visible sprites and tile codes, then hands vertical motion to
 * resolveGround or resolveFall, with shared state kept in Game's static fields and the static
 * player.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends Sprite {
	/**
	 * Set by onEnter to the first kind-17 actor that enters and not changed afterwards. Routines
	 * such as updateBehavior, followPlayer and carryPlayer dereference it without a null check, so
	 * it has to be set before they run.
	 */
	public static Actor player;

	/**
	 * These bit values do double duty: facing holds FLAG_NONE, FLAG_FACE_RIGHT or FLAG_SIDE as a
	 * direction, while flags is a bit set that also uses raw bits 16, 32, 0x40 and 0x80 inline.
	 * The fields are static but not final, so assigning one changes every test that reads it.
	 */
	public static int FLAG_NONE = 0;
	public static int FLAG_MIRROR = 1;
	public static int FLAG_FACE_LEFT = 2;
	public static int FLAG_FACE_RIGHT = 4;
	public static int FLAG_SIDE = 8;

	/**
	 * When setFlag changes bit 0x10 or 0x40 on this actor, the same bits are set on the mount, and
	 * a 0x40 change detaches it.
	 */
	public Actor mount;
	/**
	 * Index into Game.anims and the key for the per-kind switches in update, onEnter, applyTier
	 * and activate; statsOf(kind) reads the shared stats of the same number.
	 */
	public int kind;
	public Actor target;
	public int velocityX;
	public int flags = 0;
	/**
	 * Indices into Game.sprites read by linkedActor; a negative entry means an empty slot. Slot 0
	 * is the watched or lead actor, slots 1 to 3 are fired by activateLinked calls, and
	 * state-machine case 3 also uses slot 3 as a bit number.
	 */
	public short[] linkIds;
	/**
	 * Starting position from the scene record; moveAndCollide measures the clampBox x limits from
	 * anchorX, not from the current posX.
	 */
	public int anchorX;
	public int anchorY;
	public int index;
	/**
	 * Direction used by setState mirroring and by updateCombat movement, where FLAG_SIDE gives
	 * positive velocityX and FLAG_FACE_RIGHT negative.
	 */
	public int facing;
	public int priority = 1;
	/**
	 * -1 means a trigger is armed. updateStateMachine stores the fired actor's index, or for case
	 * 3 the state number, so the same trigger does not fire again until it goes back to -1.
	 */
	public int targetIndex = -1;

	/**
	 * Each box holds left, top, right and bottom in the order overlaps passes them on. rangeBox is
	 * relative to posX and posY, clampBox gives x limits relative to anchorX and the extents for
	 * initOscillation, and tempBox and frameBox are scratch buffers overwritten by every
	 * buildRangeBox and buildFrameBox call.
	 */
	public short[] hitBox = new short[4];
	public short[] frameBox = new short[4];
	public short[] rangeBox = new short[4];
	public short[] clampBox = new short[4];
	public short[] tempBox = new short[4];

	public int velocityZ;
	public int velocityY;
	public int accelX;
	public int accelY;
	public int accelZ;

	public boolean canAttack = true;
	public boolean attacking;
	/**
	 * Position in the ground combo: 1, 2 and 3 select states 8, 9 and 10. It reaches 4 after state
	 * 10, and then no combo branch fires until the tick-based reset in state 0 or 1.
	 */
	public int comboStep;

	/**
	 * carryPlayer sets and clears this on the player and the platform together; while the player's
	 * copy is set, resolveGround skips falling on an empty tile, and a grabbed oscillating
	 * platform drags the player in x.
	 */
	public boolean grabbed;
	public int tick;
	/**
	 * Current keyframe in this actor's cutscene track; advanceFrames only increments it and
	 * beginCutscene resets it to 0.
	 */
	public int keyframeIndex = 0;
	/**
	 * findTarget sets hasTarget and target together on the first overlap, and each caller clears
	 * both after reacting so the next findTarget can pick again.
	 */
	public boolean hasTarget;
	public boolean critical;
	/**
	 * Per-instance copy made by initProjectile for kinds 3, 5, 22, 26 and 27. rollDamage changes
	 * this copy, while applyHitDamage and die work on the shared object from statsOf.
	 */
	public Player stats;
	/**
	 * Set by updateBoss after a survived hit; while set, the boss charges at random intervals, and
	 * states 18 and 19 clear it.
	 */
	public boolean enraged;
	/**
	 * Horizontal offsets from the player used by tryAttackPlayer when the boss reappears;
	 * nearRange is also the reach test in chooseAttackStyle.
	 */
	public int nearRange = 70;
	public int farRange = 88;
	public int boundWidth;
	public int boundHeight;
	public int boundLeft;
	public int boundRight;

	public int boundTop;
	public int boundBottom;
	public boolean turnedBack;
	/**
	 * Selects which of states 1 to 3 updateItem enters and where it places the actor; rollDamage
	 * sets 1 on the critical-hit effect.
	 */
	public int mode;
	/**
	 * Actor excluded from this one's body collisions and targeting; findTarget also tests
	 * animation flag 4 through the owner.
	 */
	public Actor owner;

	/**
	 * Reads the record at Game.entityOffsets[actorIndex]: two skipped bytes, kind, initial state,
	 * a 4-byte flags value, one skipped byte, a link-count byte, 2-byte posX and posZ, sixteen
	 * more skipped bytes, then one 2-byte id per link. The animation and its frame images come
	 * from kind before the state is set.
	 */
	public void loadFromData(int actorIndex) {
		this.index = actorIndex;

		final byte[] data = Game.sceneData;
		int offset = Game.entityOffsets[actorIndex];

		offset += 2;
		kind = data[offset++];
		animation = Game.anims[kind];
		frames = new Image[animation.imageIds.length];

		for (int i = 0; i < animation.imageIds.length; i++) {
			frames[i] = Game.animImages[animation.imageIds[i]];
		}

		byte initialState = data[offset++];
		flags = Game.readInt(data, offset, 4);
		offset += 4;
		offset++;
		// The shift halves the count byte: a stored 8 yields 4 link ids of 2 bytes each.
		int linkCount = data[offset++] >> 1;
		posX = Game.readInt(data, offset, 2);
		anchorX = posX;
		offset += 2;
		posZ = Game.readInt(data, offset, 2);
		// posY and anchorY start from the stored posZ, so the actor begins on its own ground line.
		posY = posZ;
		anchorY = posY;
		offset += 2;
		offset += 8;
		offset += 8;

		linkIds = new short[linkCount];

		for (int i = 0; i < linkCount; i++) {
			linkIds[i] = (short) Game.readInt(data, offset, 2);
			offset += 2;
		}

		// The boxes are copied out of the tables at actorIndex * 4, so later writes to rangeBox or
		// clampBox leave Game.entityRanges and Game.entityAreas unchanged.
		System.arraycopy(Game.entityRanges, actorIndex * 4, rangeBox, 0, 4);
		System.arraycopy(Game.entityAreas, actorIndex * 4, clampBox, 0, 4);
		targetIndex = -1;

		// Calls Sprite's three-argument setState directly, so the facing-based mirroring and
		// applyFrameData of this class's two-argument override do not run at load.
		super.setState(initialState, true, true);

		// Bit 2 of animation.flags gives a 1 by 1 box at the origin.
		if ((animation.flags & 2) != 0) {
			hitBox[0] = 0;
			hitBox[1] = 0;
			hitBox[2] = 1;
			hitBox[3] = 1;
		}
	}

	/**
	 * Builds an actor with no scene record from a caller-supplied index, kind and start state;
	 * returning this lets the result be used in one expression.
	 */
	public Actor spawn(int actorIndex, int actorType, int initialState) {
		this.index = actorIndex;
		kind = actorType;
		animation = Game.anims[actorType];
		frames = new Image[animation.imageIds.length];

		for (int i = 0; i < animation.imageIds.length; i++) {
			frames[i] = Game.animImages[animation.imageIds[i]];
		}

		// Four -1 link entries make linkedActor return null for every slot from 0 to 3.
		linkIds = new short[] { -1, -1, -1, -1 };
		rangeBox = new short[] { -1, -1, -1, -1 };
		clampBox = new short[] { -1, -1, -1, -1 };
		targetIndex = -1;
		super.setState(initialState, true, true);

		if ((animation.flags & 2) != 0) {
			hitBox[0] = 0;
			hitBox[1] = 0;
			hitBox[2] = 1;
			hitBox[3] = 1;
		}

		return this;
	}

	/**
	 * Returns the actor to an empty state for reuse; loadFromData or spawn has to run again before
	 * update or render, because animation and linkIds are left null.
	 */
	public void clear() {
		mount = null;

		// One loop clears all five boxes by rangeBox.length, which relies on equal lengths; both
		// loaders leave four entries in each.
		for (int i = 0; i < rangeBox.length; i++) {
			rangeBox[i] = 0;
			clampBox[i] = 0;
			tempBox[i] = 0;
			hitBox[i] = 0;
			frameBox[i] = 0;
		}

		index = 0;
		kind = 0;
		accelX = 0;
		accelY = 0;
		accelZ = 0;
		keyframeIndex = 0;
		facing = FLAG_NONE;
		flags = 0;
		owner = null;
		priority = 1;
		anchorX = 0;
		anchorY = 0;
		linkIds = null;
		targetIndex = 0;
		animationDone = false;
		resetAnimation();
		animation = null;
		frames = null;
		loop = true;
		paused = false;
		posX = 0;
		posZ = 0;
		posY = 0;
		velocityX = 0;
		velocityY = 0;
		velocityZ = 0;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	/**
	 * Sets or clears the given bits. A change touching bit 0x10 or 0x40 also sets those bits on
	 * the mount, even when they are being cleared here, then rebuilds the visible list with
	 * Game.collectAllVisible. setFlag(0x40, true) with a mount sets 0x40 on the mount and drops
	 * the link, while setFlag(FLAG_SIDE, true) only changes flags.
	 */
	public void setFlag(int flag, boolean enable) {
		if (enable) {
			flags = flags | flag;
		} else {
			flags = flags & ~flag;
		}

		if (((flag & 0x10) != 0) || ((flag & 0x40) != 0)) {
			if (mount != null) {
				mount.setFlag(flag, true);

				if ((flag & 0x40) != 0) {
					mount = null;
				}
			}

			Game.collectAllVisible();
		}
	}

	/**
	 * Runs the state machine at activation time unless the player's flags carry the
	 * FLAG_FACE_RIGHT bit.
	 */
	private void updateBehavior() {
		if (player.hasFlag(FLAG_FACE_RIGHT)) {
			return;
		}

		updateStateMachine();
	}

	/**
	 * Kind-2 trigger logic chosen by state: state 0 fires on range overlap, states 1 and 4 on
	 * overlap plus a key press, state 2 as soon as it runs, and state 3 when a chosen flag bit
	 * appears on the link-0 actor. Firing activates link 1 and records targetIndex so it does not
	 * repeat; flag 32 rearms it.
	 */
	private void updateStateMachine() {
		switch (getState()) {
			case 0:
				Actor watched;
				Actor linked;

				// Link 0 names the actor whose range box is watched; an empty slot falls back to
				// the player.
				if ((watched = linkedActor(0)) == null) {
					watched = player;
				}

				if (targetIndex == -1) {
					// buildRangeBox writes into each actor's own tempBox, so both boxes stay
					// intact for the comparison as long as watched is a different actor.
					if (overlaps(buildRangeBox(), watched.buildRangeBox())) {
						// Link 1 is fired only while it still has FLAG_SIDE set, which is the bit
						// that makes update() skip its per-kind logic.
						if ((linked = linkedActor(1)).hasFlag(FLAG_SIDE) && (targetIndex == -1)) {
							// Moves the linked actor onto this actor's posZ and stops its horizontal
							// motion before it starts.
							if (linked.posY != linked.posZ) {
								linked.posY = posZ;
								linked.velocityX = 0;
							}

							linked.activate();
							targetIndex = linked.index;

							return;
						}
					}
				} else {
					// With flag 32, leaving the watched box rearms the trigger; without it
					// targetIndex keeps the fired index and the trigger stays spent.
					if (hasFlag(32) && !overlaps(buildRangeBox(), watched.buildRangeBox())) {
						targetIndex = -1;

						return;
					}
				}

				break;
			case 1:
				if ((watched = linkedActor(0)) == null) {
					watched = player;
				}

				if (overlaps(buildRangeBox(), watched.buildRangeBox())) {
					// Same test as state 0, gated by Game.isKeyPressed(144); when link 1 is not
					// ready, flag 32 rearms the trigger instead.
					if (Game.isKeyPressed(144)) {
						if ((linked = linkedActor(1)).hasFlag(FLAG_SIDE) && (targetIndex == -1)) {
							linked.activate();

							if (linked.posY != linked.posZ) {
								linked.posY = posZ;
								linked.velocityX = 0;
							}

							targetIndex = linked.index;
							Game.resetKeys();

							return;
						} else if (hasFlag(32)) {
							targetIndex = -1;

							return;
						}
					}
				}

				break;
			case 2:
				linked = null;

				// Unless targetIndex happens to equal 2, this fires on the first call in state 2.
				// Setting FLAG_SIDE first makes update() skip this actor until an activation
				// clears that bit.
				if (targetIndex != getState()) {
					setFlag(FLAG_SIDE, true);
					(linked = linkedActor(1)).activate();
					targetIndex = -1;

					return;
				}

				break;
			case 3:
				if ((watched = linkedActor(0)) != null) {
					if (targetIndex != getState()) {
						// 1 << linkIds[3] picks one bit of the watched actor's flags; with
						// linkIds[3] at 4 the mask is 16, the 0x10 bit.
						if ((watched.flags & (1 << linkIds[3])) != 0) {
							if ((linked = linkedActor(1)) != null) {
								if (linked.posY != linked.posZ) {
									linked.posY = posZ;
									linked.velocityX = 0;
								}

								linked.activate();
								// Storing the state number 3 instead of an actor index marks this
								// trigger as fired; flag 32 clears it on a later call.
								targetIndex = getState();

								return;
							}
						}
					} else if (hasFlag(32)) {
						targetIndex = -1;
					}
				}

				break;
			case 4:
				if ((watched = linkedActor(0)) == null) {
					watched = player;
				}

				if (overlaps(buildRangeBox(), watched.buildRangeBox())) {
					// Same as state 1, gated by Game.isKeyPressed(65536) instead of 144.
					if (Game.isKeyPressed(65536)) {
						if ((linked = linkedActor(1)).hasFlag(FLAG_SIDE) && (targetIndex == -1)) {
							linked.activate();

							if (linked.posY != linked.posZ) {
								linked.posY = posZ;
								linked.velocityX = 0;
							}

							targetIndex = linked.index;
							Game.resetKeys();

							return;
						} else if (hasFlag(32)) {
							targetIndex = -1;

							return;
						}
					}
				}
		}
	}

	/**
	 * Kind 19: keeps the player's x within this actor's rangeBox when the player is within 30
	 * pixels outside either edge; y is not checked.
	 */
	private void clampPlayerX() {
		// With rangeBox[0] at -20 and posX at 100, the left edge is 80. A player at 60 is pulled to
		// 80, and one at 40 is left alone.
		if ((player.posX > ((rangeBox[0] + posX) - 30)) && (player.posX < ((rangeBox[2] + posX) + 30))) {
			if (player.posX < rangeBox[0] + posX) {
				player.posX = (rangeBox[0] + posX);
			} else if (player.posX > rangeBox[2] + posX) {
				player.posX = (rangeBox[2] + posX);
			}
		}
	}

	/**
	 * Kind 18: when the player is strictly inside the range box on both axes, moves the player to
	 * the nearer x edge. With the box spanning 100 to 140 in world x, a player at 110 goes to 100,
	 * one at 130 goes to 140, and one at exactly 120 matches neither half and stays.
	 */
	private void pushPlayerOut() {
		if ((player.posY > (rangeBox[1] + posY)) && (player.posY < (rangeBox[3] + posY)) && (player.posX > (rangeBox[0] + posX))
				&& (player.posX < (rangeBox[2] + posX))) {
			if (player.posX > (rangeBox[0] + posX) && player.posX < (rangeBox[0] + posX) + (rangeBox[2] - rangeBox[0]) / 2) {
				player.posX = (rangeBox[0] + posX);
			} else if (player.posX < (rangeBox[2] + posX) && player.posX > (rangeBox[2] + posX) - (rangeBox[2] - rangeBox[0]) / 2) {
				player.posX = (rangeBox[2] + posX);
			}
		}
	}

	/**
	 * Starts this kind-1 actor's cutscene. Clearing FLAG_SIDE lets update() dispatch
	 * updateCutscene, and Game.inEvent makes update() return early for actors of other kinds;
	 * playback starts at frame 0 with pause and skip off.
	 */
	private void beginCutscene() {
		setFlag(FLAG_SIDE, false);
		Game.inEvent = true;
		Game.cutscenePaused = false;
		Game.cutsceneSkip = false;
		Game.cutsceneFrame = 0;

		// Every member of every group is reset, not only the group holding this actor.
		// Game.cutsceneIndex ends at the group whose list contains this index.
		for (int i = 0; i < Game.cutsceneCount; i++) {
			for (int j = 0; j < Game.cutsceneActorCounts[i]; j++) {
				if ((Game.cutsceneActors[i][j] == index) && (Game.cutsceneIndex != i)) {
					Game.cutsceneIndex = i;
				}

				// These reset this actor's own velocities and are repeated for every member
				// visited.
				accelY = 0;
				velocityY = 0;
				velocityZ = 0;
				velocityX = 0;

				Actor member;

				member = Game.getSprite(Game.cutsceneActors[i][j]);
				// keyframeIndex goes back to 0 so advanceFrames searches each track from its first
				// keyframe.
				member.keyframeIndex = 0;
				member.accelY = 0;
				member.velocityY = 0;
				member.velocityZ = 0;
				member.velocityX = 0;
			}
		}

		Actor leader;

		// Link 0, if set, receives Game.setFocus at the start; updateCutscene hands focus back to
		// this actor only on the skip path.
		if ((leader = linkedActor(0)) != null) {
			Game.setFocus(leader, true);
		}
	}

	/**
	 * Advances the active cutscene one frame per call, or to its end in one call when
	 * Game.cutsceneSkip is set. Skipping a cutscene of length 30 at frame 10 applies frames 10 to
	 * 29 at once, leaves cutsceneFrame at 30 and runs the end branch in the same call.
	 */
	private void updateCutscene() {
		if (Game.cutscenePaused) {
			return;
		}

		if (Game.cutsceneSkip) {
			while (Game.cutsceneFrame < Game.cutsceneLengths[Game.cutsceneIndex]) {
				advanceFrames(Game.cutsceneFrame);
				Game.cutsceneFrame++;
			}

			Game.setFocus(this, true);
		} else {
			advanceFrames(Game.cutsceneFrame);
			Game.cutsceneFrame++;
		}

		// At the end FLAG_SIDE halts this actor, Game.inEvent clears so other actors update again,
		// and link 1 is activated if present.
		if (Game.cutsceneFrame >= Game.cutsceneLengths[Game.cutsceneIndex]) {
			setFlag(FLAG_SIDE, true);
			Game.inEvent = false;
			Game.cutsceneSkip = false;
			velocityZ = 0;
			velocityX = 0;

			Actor next;

			if ((next = linkedActor(1)) != null) {
				next.activate();
				setFlag(FLAG_SIDE, true);
			}
		}

		// The key check comes after the frame advance, so a skip requested now takes effect on the
		// next call.
		if (Game.isKeyPressed(64)) {
			Game.cutsceneSkip = true;
		}
	}

	/**
	 * Each track is a run of 10-byte keyframes: frame number at +0, state at +2, posX at +5, posY
	 * at +7 and a flag byte at +9. Bit 0 of that byte sets flag 1 and bit 1 sets flag 16.
	 * actor.frameIndex is the keyframe the actor is on, and it only moves forward.
	 */
	private void advanceFrames(int frame) {
		for (int i = 0; i < Game.cutsceneActorCounts[Game.cutsceneIndex]; i++) {
			Actor actor;

			if ((actor = Game.getSprite(Game.cutsceneActors[Game.cutsceneIndex][i])) != null) {
				// Members are stepped here because update() returns early for actors other than
				// kind 1 while Game.inEvent is set.
				actor.step();

				final byte[] data = Game.cutsceneTracks[Game.cutsceneIndex][i];
				// Each 10-byte record is one keyframe, so a 40-byte track holds 4.
				final int keyframeCount = data.length / 0xa;

				// On a frame that matches the current keyframe, the actor snaps to that keyframe's
				// state and position. Once the frame reaches the next keyframe's number, the loop
				// steps actor.frameIndex on and checks again. Before the first keyframe and past the
				// last one nothing moves.
				while (true) {
					// keyframeIndex persists between calls, so the search resumes from the
					// keyframe reached last time instead of rescanning the track.
					final int position = actor.keyframeIndex * 0xa;

					// A matching frame falls through to the interpolation below, so the snap and
					// the first step toward the next keyframe happen in the same call.
					if (frame == Game.readShort(data, position + 0)) {
						final byte keyFlags = Game.readByte(data, position + 9);

						actor.setFlag(FLAG_MIRROR, (keyFlags & 1) != 0);
						actor.setFlag(16, (keyFlags & 2) != 0);
						actor.setState(Game.readShort(data, position + 2), true, true);
						actor.posX = Game.readShort(data, position + 5);
						actor.posY = Game.readShort(data, position + 7);
						actor.posZ = actor.posY;
					} else if ((frame <= Game.readShort(data, data.length - 0xa + 0))
							&& ((frame <= Game.readShort(data, position + 0))
									|| (frame >= Game.readShort(data, position + 0 + 0xa)))) {
						if (frame < Game.readShort(data, position + 0)) {
							break;
						}

						if (frame >= Game.readShort(data, position + 0 + 0xa)) {
							actor.keyframeIndex++;
						}

						continue;
					}

					if (actor.keyframeIndex < (keyframeCount - 1)) {
						final short nextX = Game.readShort(data, (position + 5 + 0xa));
						final short nextY = Game.readShort(data, (position + 7 + 0xa));
						final int duration = Game.readShort(data, position + 0 + 0xa) - Game.readShort(data, position + 0);
						final short currentX = Game.readShort(data, position + 5);
						final short currentY = Game.readShort(data, position + 7);
						// Per-frame steps use integer division, so they can undershoot. For posX
						// going from 100 to 130 over frames 0 to 4, the step is 30 / 4 = 7: posX
						// reads 107, 114, 121 and 128, then snaps to 130 on frame 4. Two keyframes
						// with the same frame number give a zero duration, and this division
						// throws.
						final int stepX = (nextX - currentX) / duration;
						final int stepY = (nextY - currentY) / duration;

						actor.posX += stepX;
						actor.posY += stepY;
						// posZ takes the keyframe's posY, not the interpolated one.
						actor.posZ = currentY;

						// Only the cutscene owner copies the step into velocityX and velocityZ;
						// other members' velocities are not touched here.
						if (actor == this) {
							this.velocityX = stepX;
							this.velocityZ = stepY;
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * Kind-0 activation: clears FLAG_SIDE so update() calls updateScript, marks a script as
	 * running from position 0, and starts the script whose header equals this actor's index.
	 */
	private void beginScript() {
		// Runs only once while Game.scriptRunning is set. If no entry matches, Game.scriptId keeps
		// whatever value it had.
		if (Game.scriptRunning) {
			return;
		}

		setFlag(FLAG_SIDE, false);
		Game.scriptRunning = true;
		Game.scriptPos = 0;

		// Game.scriptHeaders maps script ids to actor indices; the first entry equal to this index
		// wins.
		for (int i = 0; i < Game.scriptHeaders.length; i++) {
			if (Game.scriptHeaders[i] == index) {
				Game.scriptId = i;

				break;
			}
		}

		if (Game.scriptId >= 0) {
			Game.startScript(Game.scriptId);
		}
	}

	/**
	 * Kind 0: runs the script interpreter once per update until Game.scriptRunning clears.
	 */
	private void updateScript() {
		Game.runScript();

		// When Game.scriptRunning clears, link 0 fires, unless it is the player, and this actor sets
		// FLAG_SIDE.
		if (!Game.scriptRunning) {
			Actor next;

			if ((next = linkedActor(0)) == null) {
				next = player;
			}

			if (next != player) {
				next.activate();
			}

			// Resetting targetIndex and setting FLAG_SIDE halt this actor until its next
			// activation.
			targetIndex = -1;
			setFlag(FLAG_SIDE, true);
		}
	}

	/**
	 * Passes the running script to the actor at targetIndex: this actor halts with FLAG_SIDE, the
	 * script registered for that index is looked up, the target is activated, and the script
	 * restarts from position 0. The parameter shadows the field, which ends up holding the
	 * target's own index.
	 */
	public void handOverScript(int targetIndex) {
		setFlag(FLAG_SIDE, true);

		for (int i = 0; i < Game.scriptHeaders.length; i++) {
			if (Game.scriptHeaders[i] == targetIndex) {
				Game.scriptId = i;

				break;
			}
		}

		Actor targetActor;

		(targetActor = Game.getSprite(targetIndex)).activate();
		Game.scriptRunning = true;
		Game.scriptPos = 0;
		this.targetIndex = targetActor.index;

		// If no header matched, Game.scriptId keeps its earlier value, and the script starts only
		// when that value is non-negative.
		if (Game.scriptId >= 0) {
			Game.startScript(Game.scriptId);
		}
	}

	/**
	 * Shifts rangeBox by the current position into tempBox: rangeBox {-10, -40, 10, 0} at posX 100
	 * and posY 200 gives {90, 160, 110, 200}. Sums are cast to short, so coordinates outside the
	 * short range wrap.
	 */
	private short[] buildRangeBox() {
		tempBox[0] = (short) (rangeBox[0] + posX);
		tempBox[1] = (short) (rangeBox[1] + posY);
		tempBox[2] = (short) (rangeBox[2] + posX);
		tempBox[3] = (short) (rangeBox[3] + posY);

		return tempBox;
	}

	/**
	 * World-space body box for the current frame from animation.getBodyEdge, written into
	 * frameBox. With FLAG_MIRROR set, edges 3 and 2 fill slots 2 and 3 in swapped order; slots 0
	 * and 1 are filled the same way either way.
	 */
	private short[] buildFrameBox() {
		frameBox[0] = (short) (animation.getBodyEdge(getFrame(), 0, false) + posX);
		frameBox[1] = (short) (animation.getBodyEdge(getFrame(), 1, false) + posY);

		if (hasFlag(FLAG_MIRROR)) {
			frameBox[2] = (short) (animation.getBodyEdge(getFrame(), 3, false) + posX);
			frameBox[3] = (short) (animation.getBodyEdge(getFrame(), 2, false) + posY);
		} else {
			frameBox[2] = (short) (animation.getBodyEdge(getFrame(), 2, false) + posX);
			frameBox[3] = (short) (animation.getBodyEdge(getFrame(), 3, false) + posY);
		}

		return frameBox;
	}

	public boolean overlaps(short[] a, short[] b) {
		return intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
	}

	/**
	 * Both limits are inclusive: with maxDx 88 and maxDy 10, an actor 88 to the side and 10 above
	 * still counts as nearby.
	 */
	private boolean isNearby(Sprite other, int maxDx, int maxDy) {
		int dy = Math.abs(other.posY - posY);

		if ((dy <= maxDy) && (Math.abs(other.posX - posX) <= maxDx)) {
			return true;
		}

		return false;
	}

	/**
	 * Tile code at a world point from layer 3; Game.isLayered only changes the fourth argument
	 * passed to Game.getTileCode.
	 */
	private static int tileAt(int worldX, int worldY) {
		if (Game.isLayered) {
			return Game.getTileCode(worldX, worldY, 3, true, false);
		}

		return Game.getTileCode(worldX, worldY, 3, false, false);
	}

	/**
	 * In layered mode a facing with the FLAG_FACE_LEFT bit forces an odd state, so asking for 4
	 * gives 5, and mirroring follows the FLAG_SIDE bit of facing; otherwise mirroring follows the
	 * FLAG_FACE_RIGHT bit. applyFrameData then loads the new state's motion values.
	 */
	public void setState(int state, boolean force) {
		if (Game.isLayered) {
			if ((facing & FLAG_FACE_LEFT) != 0) {
				state |= 1;
			}

			super.setState(state, force, true);

			// Mirroring and motion data are applied only when force is set or getState() differs from
			// the requested state.
			if (force || (getState() != state)) {
				if (facing != FLAG_NONE) {
					setFlag(FLAG_MIRROR, (facing & FLAG_SIDE) != 0);
				}

				applyFrameData();

				return;
			}
		} else {
			super.setState(state, force, true);

			if (force || (getState() != state)) {
				setFlag(FLAG_MIRROR, (facing & FLAG_FACE_RIGHT) != 0);
				applyFrameData();

				return;
			}
		}
	}

	/**
	 * Reads five bytes per state from animation.extras: a control byte, then velocityX, velocityZ,
	 * velocityY and accelY as signed bytes; control bits 1, 2, 4 and 8 each load one, and unset
	 * bits keep the old value. For state 3 with control 0x05, a stored 6 and FLAG_MIRROR set,
	 * bytes 15 to 19 are read, velocityX becomes -6 and velocityY takes byte 18.
	 */
	private void applyFrameData() {
		final int base = getState() * 5;
		final byte[] data = animation.extras;
		final byte control;

		if (((control = data[base + 0]) & 1) != 0) {
			velocityX = data[base + 1];

			if (hasFlag(FLAG_MIRROR)) {
				velocityX = -velocityX;
			}
		}

		if ((control & 2) != 0) {
			velocityZ = data[base + 2];
		}

		if ((control & 4) != 0) {
			velocityY = data[base + 3];
		}

		if ((control & 8) != 0) {
			accelY = data[base + 4];
		}

		// Outside layered mode, a facing with the FLAG_MIRROR bit negates velocityZ and accelY,
		// but only when this call loaded them.
		if (!Game.isLayered) {
			if ((facing & FLAG_MIRROR) != 0) {
				if ((control & 2) != 0) {
					velocityZ = -velocityZ;
				}

				if ((control & 8) != 0) {
					accelY = -accelY;
				}
			}
		}
	}

	private Actor linkedActor(int slot) {
		short id;

		if ((id = linkIds[slot]) >= 0) {
			return Game.sprites[id];
		}

		return null;
	}

	/**
	 * Horizontal movement with blocking, plus per-kind vertical resolution. Clamp limits, body
	 * overlaps and blocking tiles can cancel this frame's x step, while posY is changed by
	 * resolveGround or resolveFall and posZ is not advanced here.
	 */
	private void moveAndCollide() {
		int currentX = posX;
		int currentZ = posZ;
		int velocityX = this.velocityX;
		int velocityZ = this.velocityZ;
		int accelX = this.accelX;
		int accelZ = this.accelZ;
		// posX 100 with velocityX 6 and accelX 2 aims for 108.
		int intendedX = posX + velocityX + accelX;
		int intendedY = posY + velocityY + accelY;
		int intendedZ = posZ + velocityZ + accelZ;
		// With Game.cellH at 16, an intendedY of 37 gives a groundY of 32; integer division
		// truncates toward zero, so -15 to -1 give 0.
		int tileHeight = Game.cellH;
		// ground level snapped to the tile grid
		int groundY = intendedY / tileHeight * tileHeight;

		// The clamp applies unless clampBox is all zeros, and not to kind 17. With clampBox {-50,
		// 0, 50, 0} and anchorX 200, an intendedX of 140 is below 150, so this frame's x step is
		// cancelled.
		if (((clampBox[0] != clampBox[1]) || (clampBox[2] != clampBox[3]) || (clampBox[1] != clampBox[2]) || (clampBox[0] != 0))
				&& (kind != 17)) {
			if (intendedX < (clampBox[0] + anchorX)) {
				velocityX = accelX = 0;
			} else if (intendedX > (clampBox[2] + anchorX)) {
				velocityX = accelX = 0;
			}
		}

		// posX and posZ are moved to the intended spot only so buildFrameBox sees the new posX. They
		// are put back before the tile checks.
		if ((animation.flags & 2) != 0) {
			posX = intendedX;
			posZ = intendedZ;

			for (int i = 0; i < Game.visibleCount; i++) {
				Actor other;

				// The other actor's frame box uses its unmoved position; pairs are skipped when
				// both animations carry flag 4, and the check is off while this actor has
				// FLAG_SIDE, 16 or 4 set.
				if (((other = Game.visibleSprites[i]) != this) && (other.index > -1) && (owner != other)
						&& !hasFlag(FLAG_SIDE)
						&& (((animation.flags & 4) == 0) || ((other.animation.flags & 4) == 0))
						&& overlaps(buildFrameBox(), other.buildFrameBox())
						&& !hasFlag(16) && !hasFlag(4)) {
					velocityX = accelX = 0;
				}
			}

			posX = currentX;
			posZ = currentZ;
		}

		// Animation flag 32 makes this actor a platform for the player: pushPlayerAside and
		// carryPlayer run before the tile checks.
		if ((animation.flags & 32) != 0) {
			pushPlayerAside();
			carryPlayer();
		}

		// Four probes at the intended spot: the tile at the feet, the tile four cells higher, and
		// one cell to either side.
		final int tileAtFeet = tileAt(intendedX, intendedY);
		final int tileAbove = tileAt(intendedX, intendedY - (tileHeight * 4));
		final int tileRight = tileAt(intendedX + Game.cellW, intendedY);
		final int tileLeft = tileAt(intendedX - Game.cellW, intendedY);

		// Kind 17 can run resolveGround twice in one frame. Each run that reaches the end adds
		// velocityY + velocityZ to posY again.
		if (kind == 17) {
			// In states 0 and 1 the tile one cell ahead in the facing direction is resolved first
			// with falling off; in states 2 and 3 the tile above, with only allowStep enabled.
			if ((getState() == 0) || (getState() == 1)) {
				if (facing == FLAG_FACE_RIGHT) {
					resolveGround(tileRight, groundY, false, true, true, true);
				} else if (facing == FLAG_SIDE) {
					resolveGround(tileLeft, groundY, false, true, true, true);
				}
			} else if ((getState() == 2) || (getState() == 3)) {
				resolveGround(tileAbove, groundY, false, false, false, true);
			}

			resolveGround(tileAtFeet, groundY, true, true, true, true);
		}

		// These kinds use the simpler resolveFall; kinds in neither list get no vertical
		// resolution from this method.
		if ((kind == 3) || (kind == 22) || (kind == 5) || (kind == 10) || (kind == 9) || (kind == 8) || (kind == 16)
				|| (kind == 25) || (kind == 27)) {
			resolveFall(tileAtFeet, groundY);
		}

		// A -1, 3 or 8 tile at the feet, or a 3 or 8 tile four cells up, cancels horizontal motion
		// for this frame.
		if (((tileAtFeet == -1) || (tileAtFeet == 3) || (tileAbove == 3) || (tileAtFeet == 8) || (tileAbove == 8))
				&& ((velocityX != 0) || (accelX != 0))) {
			velocityX = accelX = 0;
		}

		// Blocking zeroes only the local copies. The field velocityX keeps its value, so only this
		// frame's step on posX is cancelled.
		this.velocityX += accelX;
		// velocityX 5 with accelX 1, unblocked, moves posX by 5 and leaves the field at 6;
		// blocked, both locals are 0, so posX stays and the field stays 5.
		posX += velocityX;
	}

	/**
	 * Resolves vertical motion against one tile code. allowStep gates codes -1 and 3, allowFall
	 * code 0, allowSlope codes 1, 2 and 4, and allowWalk codes 5 and 6. Codes -1, 3, 0, 1, 2 and 4
	 * return inside the switch; 5 and 6 when walking is allowed, and 7 and 8, continue to the
	 * shared tail that caps accelY, lands states 4, 5 and 11 and applies gravity. Other codes
	 * return unchanged.
	 */
	private void resolveGround(int tileTypeHere, int groundY, boolean allowFall, boolean allowSlope,
							   boolean allowWalk, boolean allowStep) {
		switch (tileTypeHere) {
			case -1:
			case 3:
				if (!allowStep) {
					return;
				}

				// Standing on tile 3 adds 16 to posY first.
				if (tileHere() == 3) {
					posY += 16;
				}

				// Outside states 2 to 5 the actor keeps falling; in those states it is placed on
				// groundY if at or above it and switched to state 5 on tile 3 or state 4 on tile
				// -1.
				if ((getState() != 2) && (getState() != 3) && (getState() != 4) && (getState() != 5)) {
					velocityY += accelY;
					posY += velocityY + velocityZ;

					return;
				}

				if (posY <= groundY) {
					posY += groundY - posY;
				}

				if (tileTypeHere == 3) {
					setState(5, true);
				} else {
					setState(4, true);
				}

				return;
			case 0:
				// Falling through empty space; a grabbed actor is held in place by carryPlayer
				// instead.
				if (allowFall) {
					if (!grabbed) {
						if (((getState() == 4) || (getState() == 5) || (getState() == 11) || (getState() == 15))) {
							// With Game.cellH at 16, accelY is 4 while velocityY is below 12, 1 from
							// 12 to 15, and 0 from 16 on. Outside states 4, 5, 11 and 15, the
							// existing accelY is used.
							if (velocityY >= (Game.cellH - 4)) {
								if (velocityY >= Game.cellH) {
									accelY = 0;
								} else {
									accelY = 1;
								}
							} else {
								accelY = 4;
							}
						}

						velocityY = (velocityY + accelY);
						posY += velocityY + velocityZ;

						// In states 2 and 3, the frame where velocityY + velocityZ reaches 0
						// switches to state 4, and states 0 and 1 switch to 4 as soon as the
						// ground is empty.
						if (((getState() == 2) || (getState() == 3)) && (((velocityY + velocityZ) == 0))) {
							setState(4, true);
						}

						if ((getState() == 1) || (getState() == 0)) {
							setState(4, true);
						}
					}
				}

				return;
			case 1:
			case 2:
			case 4:
				// Solid ground clears grabbed. Each branch below that moves posY ends with it
				// equal to groundY, whichever side it started on.
				grabbed = false;

				if (allowSlope) {
					if ((getState() == 4) || (getState() == 5) || (getState() == 11)) {
						if (posY <= groundY) {
							setState(6, true);
							posY += groundY - posY;
						} else if (posY > groundY) {
							setState(6, true);
							posY -= posY - groundY;
						}
					} else if ((getState() == 2) || (getState() == 3)) {
						// States 2 and 3 keep moving under accelY and switch to state 4 once the
						// net vertical speed is 0; state 15 only has its vertical speed and
						// acceleration zeroed.
						velocityY += accelY;
						posY += velocityY + velocityZ;

						if (((velocityY + velocityZ) == 0)) {
							setState(4, true);
						}
					} else if (getState() == 15) {
						velocityY = 0;
						accelY = 0;
					} else if (posY <= groundY) {
						posY += groundY - posY;
					} else if (posY > groundY) {
						posY -= posY - groundY;
					}

					if (((tileAheadLeft() == 4) || (tileAheadRight() == 4)) && (Game.revivePromptOpen)) {
						return;
					}
				}

				return;
			case 5:
			case 6:
				if (!allowWalk) {
					return;
				}

				// On slope tiles 5 and 6 the x step is pulled back by half of velocityX and posY
				// moves by half its size, up or down by tile and by the state and facing pair.
				// Integer division drops the remainder, so a velocityX of 7 gives 3.
				if ((((getState() == 1) || (getState() == 7)) && (facing == FLAG_SIDE))
						|| ((getState() == 14) && (facing == FLAG_FACE_RIGHT))) {
					// With velocityX 6, posX moves back 3 and posY changes by 3.
					if (tileTypeHere == 5) {
						posX -= velocityX / 2;
						posY -= Math.abs(velocityX) / 2;
					} else if (tileTypeHere == 6) {
						posX -= velocityX / 2;
						posY += Math.abs(velocityX) / 2;
					}
				}

				if ((((getState() == 1) || (getState() == 7)) && (facing == FLAG_FACE_RIGHT))
						|| ((getState() == 14) && (facing == FLAG_SIDE))) {
					if (tileTypeHere == 6) {
						posX -= velocityX / 2;
						posY -= Math.abs(velocityX) / 2;
					} else if (tileTypeHere == 5) {
						posX -= velocityX / 2;
						posY += Math.abs(velocityX) / 2;
					}
				}

				break;
			case 7:
			case 8:
				break;
			default:
				return;
		}

		// Except on tile 8, states 4 and 5 stop accelerating once velocityY reaches Game.cellH -
		// 4, which is 12 when cellH is 16.
		if (tileTypeHere != 8) {
			if (getState() == 5) {
				if (velocityY >= (Game.cellH - 4)) {
					accelY = 0;
				}
			} else if ((getState() == 4)) {
				if (velocityY >= (Game.cellH - 4)) {
					accelY = 0;
				}
			}
		}

		// States 4, 5 and 11 are put on groundY and switched to state 6 before gravity is applied
		// below.
		if ((getState() == 4) || (getState() == 5) || (getState() == 11)) {
			if (posY <= groundY) {
				setState(6, true);
				posY += groundY - posY;
			} else if (posY > groundY) {
				setState(6, true);
				posY -= posY - groundY;
			}
		}

		velocityY += accelY;
		posY += velocityY + velocityZ;
	}

	/**
	 * Simpler vertical resolution: empty tile 0 accelerates downward, tiles 1 and 2 hold posY on
	 * groundY, tile 3 keeps the current acceleration, and any other code leaves vertical motion
	 * alone this frame.
	 */
	private void resolveFall(int tileTypeHere, int groundY) {
		if (tileTypeHere == 0) {
			if (kind == 3) {
				if ((getState() == 0) || (getState() == 1) || (getState() == 2) || (getState() == 3)) {
					accelY = 3;

					// With cellH 16, a velocityY of 14 still gets 3 and becomes 17; from there
					// accelY is 0 and the speed stays.
					if (velocityY >= (Game.cellH - 1)) {
						accelY = 0;
					}
				}
			} else {
				// accelY is 3 until velocityY reaches Game.cellH - 1. Kind 3 gets it only in states 0
				// to 3.
				accelY = 3;

				if (velocityY >= (Game.cellH - 1)) {
					accelY = 0;
				}
			}

			velocityY = (velocityY + accelY);
			posY += velocityY + velocityZ;
		} else if ((tileTypeHere == 1) || (tileTypeHere == 2)) {
			// At or above groundY, posY is set to it and accelY cleared; past groundY, posY is
			// also set to it but accelY is kept.
			if (posY <= groundY) {
				posY += groundY - posY;
				accelY = 0;
			} else {
				posY -= posY - groundY;
			}
		} else if (tileTypeHere == 3) {
			velocityY += accelY;
			posY += velocityY + velocityZ;
		}
	}

	/**
	 * These probes read the tile where the next frame's position would be, from velocity plus
	 * acceleration, with tileAheadRight and tileAheadLeft one cell to either side; tileHere reads
	 * the current position.
	 */
	public int tileUnderFeet() {
		return tileAt(posX + velocityX + accelX, posY + velocityY + accelY);
	}

	private int tileHere() {
		return tileAt(posX, posY);
	}

	private int tileAheadRight() {
		return tileAt(((posX + velocityX + accelX) + Game.cellW), (posY + velocityY + accelY));
	}

	private int tileAheadLeft() {
		return tileAt(((posX + velocityX + accelX) - Game.cellW), (posY + velocityY + accelY));
	}

	/**
	 * Per-kind setup after loading: the first kind-17 actor becomes the static player, kinds 3, 5,
	 * 22 and 27 get their own stats copy, and kind 26 computes its oscillation bounds and also
	 * gets a copy.
	 */
	public void onEnter() {
		switch (kind) {
			case 17:
				if (player == null) {
					player = this;
				}

				break;
			case 3:
			case 5:
			case 22:
			case 27:
				this.initProjectile();
				break;
			case 26:
				initOscillation();
				initProjectile();
		}
	}

	/**
	 * Writes Game.enemyTier into the shared stats of kinds 3, 5, 22 and 27 and recomputes them
	 * with Game.initGeneralStats; a PathException is printed and otherwise ignored.
	 */
	public void applyTier() {
		switch (kind) {
			case 3:
			case 5:
			case 22:
			case 27:
				try {
					statsOf(kind).tier = (byte) Game.enemyTier;
					Game.initGeneralStats(statsOf(kind));
				} catch (PathException e) {
					e.printStackTrace();
				}

				break;
		}
	}

	private void activate() {
		// 92 is 0x40 | 0x10 | 0x08 | 0x04. Because it holds 0x10 and 0x40, clearing it also sets
		// those bits on any mount, drops the mount and calls Game.collectAllVisible().
		setFlag(92, false);

		// Only kinds 0, 1 and 2 start anything here; for other kinds clearing the bits is the
		// whole effect, which lets update() run their logic again.
		switch (kind) {
			case 1:
				beginCutscene();

				break;
			case 2:
				updateBehavior();

				break;
			case 0:
				beginScript();

				break;
		}
	}

	/**
	 * Per-frame entry point. While a menu or auto play is up, only the player acts, and only to
	 * reset its state. Otherwise the gates run in order: Game.inEvent, bit 0x40, bit 0x80 for
	 * step(), FLAG_SIDE for the per-kind logic, then the switch on kind.
	 */
	public void update() {
		if (Game.getInstance().battleOver) {
			return;
		}

		if (Game.troopMenuOpen || Game.autoPlay || Game.recruitOpen || Game.mapViewOpen || Game.shopOpen || Game.shopListOpen || Game.quantityDialogOpen) {
			// The player's state is forced to 0, or to 15 when its shared hp is 0 or less,
			// whenever Game.cameraY is 0; no step() or movement runs on this path.
			if ((kind == 17) && (Game.cameraY == 0)) {
				if ((statsOf(17)).hp > 0) {
					setState(0, true);
				} else {
					setState(15, true);
				}
			}
		} else {
			// While Game.inEvent is set only kind-1 actors update; the other members are stepped
			// and positioned by advanceFrames.
			if (Game.inEvent && (kind != 1)) {
				return;
			}

			// Bit 0x40, set by die and releaseOrbs, stops everything including step().
			if (hasFlag(0x40)) {
				return;
			}

			// Flag 0x80 stops step() but not the per-kind logic.
			if (!hasFlag(0x80)) {
				step();
			}

			// With FLAG_SIDE set, step() still runs but the per-kind logic does not.
			if (hasFlag(FLAG_SIDE)) {
				return;
			}

			switch (kind) {
				case 1:
					updateCutscene();
					break;
				case 0:
					updateScript();
					break;
				case 2:
					updateStateMachine();
					break;
				case 31:
				case 32:
				case 8:
				case 9:
				case 10:
					updateArcher();
					break;
				case 3:
				case 22:
					updateSoldier();
					break;
				case 4:
					updateIdleFollow();
					break;
				case 5:
					updateBoss();
					break;
				case 30:
					updateItem();
					break;
				case 12:
					updateScout();
					break;
				case 27:
					updateShooter();
					break;
				case 17:
					if (Game.fighting) {
						return;
					}

					updateCombat();
					break;
				case 11:
					updateFollower();
					break;
				case 25:
					updateTrap();
					break;
				case 7:
					updateWalk();
					break;
				case 26:
					updateOscillation();
					break;
				case 14:
					updateHelper();
					break;
				case 16:
					updateNpc();
					break;
				case 18:
					pushPlayerOut();
					break;
				case 19:
					clampPlayerX();
					break;
			}

			if (Game.followActive) {
				// This copy runs at the end of every actor's update call that reaches here, not
				// once per frame.
				Game.follower.posX = Game.followTarget.posX;
			}
		}
	}

	/**
	 * Kind 14: key 144 while the player overlaps the range box moves state 0 to 1 or 2 to 3; in
	 * states 1 and 3 the actor records its position and fires link 1 once, with flag 32 rearming
	 * it.
	 */
	private void updateHelper() {
		if (overlaps(buildRangeBox(), player.buildRangeBox())) {
			if (Game.isKeyPressed(144) && (getState() == 0 || getState() == 2)) {
				setState(getState() + 1, true);

				return;
			}
		}

		if (getState() == 1 || getState() == 3) {
			markPosition();
		} else {
			return;
		}

		Actor actor = null;

		if ((actor = linkedActor(1)).hasFlag(FLAG_SIDE) && (targetIndex == -1)) {
			actor.activate();

			if (actor.posY != actor.posZ) {
				actor.posY = posZ;
				actor.velocityX = 0;
			}

			targetIndex = actor.index;
			Game.resetKeys();

			return;
		} else if (hasFlag(32)) {
			targetIndex = -1;

			return;
		}
	}

	/**
	 * Kind 7: steps through states 0, 1 and 2 as each animation ends, with state 1 advancing only
	 * while FLAG_SIDE is clear, and sets bit 16 when state 2 ends.
	 */
	private void updateWalk() {
		switch (getState()) {
			case 0:
				if (animationDone) {
					setState(1, true);
				}

				break;
			case 1:
				if (!hasFlag(FLAG_SIDE) && animationDone) {
					setState(2, true);
				}

				break;
			case 2:
				if (animationDone) {
					setFlag(16, true);
				}
		}

		moveAndCollide();
	}

	/**
	 * Looks among Game.visibleSprites for an actor whose attack box overlaps this actor's body box
	 * and takes the first found. This actor needs animation flag 8 and no FLAG_SIDE; owner pairs
	 * are skipped, as are pairs where both animations, or one and the other's owner's animation,
	 * carry flag 4. A held target blocks a new one until the caller clears hasTarget.
	 */
	private void findTarget() {
		for (int i = 0; i < Game.visibleCount; i++) {
			final Actor actor;

			if ((actor = Game.visibleSprites[i]) != this && actor.owner != this && owner != actor
					&& !hasFlag(FLAG_SIDE) && (animation.flags & 8) != 0) {
				if (((actor.animation.flags & 4) == 0 || (animation.flags & 4) == 0)
						&& (owner == null || (owner.animation.flags & 4) == 0
								|| (actor.animation.flags & 4) == 0)) {
					if (actor.owner == null || actor.owner.animation == null
							|| (actor.owner.animation.flags & 4) == 0
							|| (animation.flags & 4) == 0) {
						if (overlaps(actor.getAttackBox(actor.hasFlag(FLAG_MIRROR)),
								getBodyBox(hasFlag(FLAG_MIRROR)))
								&& !hasTarget) {
							hasTarget = true;
							target = actor;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Shared per-kind stats from Game.getActor, the same object for every actor of that kind.
	 */
	private static Player statsOf(int i) {
		return Game.getActor(i);
	}

	/**
	 * Gives this actor its own stats copied from the shared object, so rollDamage can lower one
	 * instance's hp without touching others of the same kind.
	 */
	private void initProjectile() {
		stats = new Player();
		stats.copyFrom(Game.getActor(kind));
	}

	/**
	 * Halts this actor with FLAG_SIDE, then activates the actor in the given link slot if there is
	 * one.
	 */
	private void activateLinked(int slot) {
		setFlag(FLAG_SIDE, true);

		Actor linked;

		if ((linked = linkedActor(slot)) != null) {
			linked.activate();
		}
	}

	/**
	 * Unless this is the player, the player's kind gets this kind's expToNext as experience while
	 * the player's hp is above 0, capped at 100: a stored 140 awards 100 and the shared value
	 * stays 100 afterwards. Then bit 0x40 stops this actor and orbs are released from the marked
	 * position.
	 */
	private void die() {
		if (kind != 17) {
			if ((statsOf(17)).hp > 0) {
				if (statsOf(kind).expToNext >= 100) {
					statsOf(kind).expToNext = 100;
				}

				statsOf(player.kind).addExp(statsOf(kind).expToNext);
			}
		}

		setFlag(0x40, true);
		releaseOrbs();
	}

	/**
	 * Lets the kind-24 actor run and draw by clearing its FLAG_SIDE and bit 16, then queues two
	 * particles at Game.markX and Game.markY for its render to move.
	 */
	private void releaseOrbs() {
		setFlag(64, true);

		final Actor effectActor;

		(effectActor = Game.findActorByKind(24)).setFlag(FLAG_SIDE, false);
		effectActor.setFlag(16, false);
		spawnParticles(2);
	}

	/**
	 * Records a position in Game.kills and Game.counter, with kind 27 offset 125 to the right.
	 * spawnParticles, resetToSpawn and updateItem read it later.
	 */
	private void markPosition() {
		if (kind == 27) {
			Game.markX = posX + 125;
			Game.markY = posY;
		} else {
			Game.markX = posX;
			Game.markY = posY;
		}
	}

	/**
	 * Damage to this kind's shared stats: the target kind's defense minus a tenth of this kind's
	 * luck, so defense 30 and luck 50 give 25. It applies only when Game.rnd(0, 1, 100) is below
	 * this kind's dodge.
	 */
	private void applyHitDamage() {
		int damageAmount = (statsOf(target.kind).defense - (statsOf(kind).luck / 10));

		if (Game.rnd(0, 1, 100) < statsOf(kind).dodge) {
			statsOf(kind).changeHp(-damageAmount);
		}
	}

	private void takePlayerHit() {
		if (target.kind == 17) {
			Game.hitCount++;
			rollDamage();
		}
	}

	/**
	 * Damage to this actor's own stats copy: the player's defense plus Game.bag.attack(), raised
	 * by half on a critical, so 40 becomes 60. A critical also wakes the kind-30 effect actor in
	 * mode 1 and shows floating text. Every caller is a kind that onEnter gave a stats copy.
	 */
	private void rollDamage() {
		rollCrit();

		int damage = statsOf(17).defense;
		damage += Game.bag.attack();

		if (critical) {
			damage += damage / 2;

			Actor critEffect;

			(critEffect = Game.findActorByKind(30)).setFlag(FLAG_SIDE, false);
			critEffect.setFlag(16, false);
			critEffect.mode = 1;
			Game.showFloatingText("\uFF01\uFF01\u66B4\u51FB \uFF01\uFF01");
			critical = false;
		}

		if (Game.rnd(0, 1, 100) < statsOf(kind).dodge) {
			stats.changeHp(-damage);
		}
	}

	private void rollCrit() {
		if (Game.rnd(0, 1, 100) < statsOf(target.kind).magic) {
			critical = true;
		} else {
			critical = false;
		}
	}

	/**
	 * Kind 17 player control. A hit from a target with animation flag 4 turns the player, shows
	 * state 14 while hp remains, and applies damage; input drives the state switch only while
	 * Game.cameraY is 0, and moveAndCollide runs on every call.
	 */
	private void updateCombat() {
		findTarget();
		tick++;

		if (hasTarget) {
			if ((target.animation.flags & 4) == 4) {
				// Kind 27 targets give FLAG_SIDE; otherwise a target on the left gives
				// FLAG_FACE_RIGHT and any other position FLAG_SIDE.
				facing = (target.kind == 27) ? FLAG_SIDE : ((target.posX < posX) ? FLAG_FACE_RIGHT : FLAG_SIDE);

				if (statsOf(17).hp > 0) {
					if ((target.kind != 11) && (Game.cameraY == 0)) {
						setState(14, true);
					}
				}

				applyHitDamage();
			}

			target = null;
			hasTarget = false;
		}

		if (Game.cameraY == 0) {
			switch (getState()) {
				case 0:
					// Every fifth tick spent in state 0 sets comboStep back to 1, restarting the
					// combo.
					if (tick % 5 == 0) {
						comboStep = 1;
					}

					if (Game.isKeyPressed(4096)) {
						facing = FLAG_FACE_RIGHT;
						attacking = true;
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.resetKeys();
					} else if (Game.isKeyPressed(260)) {
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.resetKeys();
					} else if (Game.isKeyPressed(8192)) {
						facing = FLAG_SIDE;
						attacking = true;
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.resetKeys();
					} else if (Game.isKeyDown(2056)) {
						// State 12 is refused over an empty tile (code 0).
						if (tileUnderFeet() != 0) {
							setState(12, true);
						}
					} else if (Game.isKeyDoublePressed(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						setState(7, true);
						Game.resetKeys();
					} else if (Game.isKeyDown(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						setState(1, true);
					} else if (Game.isKeyDoublePressed(1024 | 2)) {
						facing = FLAG_SIDE;
						setState(7, true);
						Game.resetKeys();
					} else if (Game.isKeyDown(1024 | 2)) {
						facing = FLAG_SIDE;
						setState(1, true);
					} else if (Game.isKeyPressed(16 | 128)) {
						switch (Game.currentWeapon) {
							case 0:
								if (comboStep == 1) {
									setState(8, true);
								} else if (comboStep == 2) {
									setState(9, true);
								} else if (comboStep == 3) {
									setState(10, true);
									Game.startShake(3);
								}
								
								break;
						}
					}

					break;
				case 12:
					if (Game.isKeyPressed(16 | 128)) {
						setState(13, true);
					} else if (Game.isKeyPressed(260)) {
						setState(0, true);
					} else if (Game.isKeyPressed(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						setState(12, true);
					} else if (Game.isKeyPressed(1024 | 2)) {
						facing = FLAG_SIDE;
						setState(12, true);
					} else if (Game.isKeyPressed(8 | 2048)) {
						// Over a tile of code 1 the player drops by one cell height and switches
						// to state 4.
						if (tileUnderFeet() == 1) {
							posY += Game.cellH;
							setState(4, true);
						}
					}

					break;
				case 13:
					if (animationDone) {
						setState(12, true);
					}

					break;
				case 1:
					if (tick % 4 == 0) {
						comboStep = 2;
					}

					if (Game.isKeyPressed(4096)) {
						facing = FLAG_FACE_RIGHT;
						attacking = true;
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.resetKeys();
					} else if (Game.isKeyPressed(260)) {
						grabbed = false;
						canAttack = true;
						setState(2, true);
						Game.resetKeys();
					} else if (Game.isKeyPressed(8192)) {
						facing = FLAG_SIDE;
						attacking = true;
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.resetKeys();
					} else if (Game.isKeyPressed(2 | 1024)) {
						if (facing != FLAG_SIDE) {
							facing = FLAG_SIDE;
							setState(0, true);
						}
					} else if (Game.isKeyPressed(1 | 512)) {
						if (facing != FLAG_FACE_RIGHT) {
							facing = FLAG_FACE_RIGHT;
							setState(0, true);
						}
					} else if (Game.isKeyPressed(16 | 128)) {
						switch (Game.currentWeapon) {
							case 0:
								if (comboStep == 1) {
									setState(8, true);
								} else if (comboStep == 2) {
									setState(9, true);
								} else if (comboStep == 3) {
									setState(10, true);
									Game.startShake(3);
								}
								break;
						}
					}

					// State 1 returns to 0 once the keys in 1539 are released or no longer held.
					if (Game.isKeyReleased(1539) || !Game.isKeyDown(1539)) {
						setState(0, true);
					}

					break;
				case 2:
				case 3:
				case 4:
					// While attacking, states 2, 3 and 4 set speed 6, 4 or 7 in the facing
					// direction, unless the tile one cell ahead is code 3.
					if (attacking) {
						if (facing == FLAG_SIDE) {
							if (tileAheadRight() != 3) {
								if (getState() == 2) {
									velocityX = 6;
								} else if (getState() == 3) {
									velocityX = 4;
								} else if (getState() == 4) {
									velocityX = 7;
								}
							}
						} else if (facing == FLAG_FACE_RIGHT) {
							if (tileAheadLeft() != 3) {
								if (getState() == 2) {
									velocityX = -6;
								} else if (getState() == 3) {
									velocityX = -4;
								} else if (getState() == 4) {
									velocityX = -7;
								}
							}
						}
					}

					if (Game.isKeyDoublePressed(1024 | 2)) {
						facing = FLAG_SIDE;
						setState(7, true);
						Game.resetKeys();
					} else if (Game.isKeyDown(1024 | 2)) {
						facing = FLAG_SIDE;
						// A held direction adds 2 per call while the magnitude is below 10, so
						// from 9 it reaches 11 and then stops growing.
						if (velocityX < 10) {
							velocityX += 2;
						}
					} else if (Game.isKeyDoublePressed(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						setState(7, true);
						Game.resetKeys();
					} else if (Game.isKeyDown(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						if (velocityX > -10) {
							velocityX -= 2;
						}
					} else if (Game.isKeyPressed(16 | 128)) {
						setState(11, true);
					} else if (Game.isKeyDown(260) || Game.isKeyDown(8192) || Game.isKeyDown(4096)) {
						// canAttack lets state 3 start once; a ground-state key branch has to set
						// it again.
						if (canAttack) {
							canAttack = false;
							setState(3, true);
						}
					}

					break;
				case 14:
					if (animationDone) {
						if ((statsOf(kind)).hp > 0) {
							setState(0, true);
						}
					}

					// hp at 0 or below overrides the return to state 0 and moves to state 15.
					if ((statsOf(kind)).hp <= 0) {
						setState(15, true);
					}

					break;
				case 15:
					if (animationDone) {
						if ((statsOf(kind)).hp > 0) {
							setState(0, true);
						}
					}

					break;
				case 6:
					if (animationDone) {
						attacking = false;
						setState(0, true);
					}

					break;
				case 7:
					if (animationDone) {
						grabbed = false;
						setState(4, true);
					}

					break;
				case 8:
				case 9:
				case 10:
					if (animationDone) {
						tick = 0;

						// After state 10 comboStep is 3 and becomes 4, which matches no combo
						// branch; tick is zeroed here, so the reset to 1 comes five ticks into
						// state 0.
						int nextCombo = comboStep;
						int next = 0;

						if (nextCombo > 3) {
							next = 1;
						} else {
							next = nextCombo + 1;
						}

						comboStep = next;
						setState(0, true);
					}

					break;
				case 11:
					if (animationDone) {
						setState(0, true);
					}

					break;
				default:
					if (animationDone) {
						tileUnderFeet();
					}

					break;
			}
		}

		moveAndCollide();
	}

	private void updateIdleFollow() {
		if (getState() != 0) {
			return;
		}

		followPlayer();
	}

	/**
	 * Moves toward a spot 20 pixels beside the player and 53 above. The x step depends on the gap:
	 * 132 or more snaps, 20 to 131 moves 6, 10 to 19 moves 3, under 10 moves 1 on even ticks, so a
	 * gap of 25 closes as 19, 16, 13, 10, 7.
	 */
	private void followPlayer() {
		tick++;

		int diffX = 0;

		final int leftX = player.posX - 20;
		final int rightX = player.posX + 20;
		final int goalY = player.posY - 53;
		int goalX = 0;

		// FLAG_SIDE or FLAG_NONE facing puts the goal on the player's left, any other facing on
		// the right.
		if ((player.facing == FLAG_SIDE) || (player.facing == FLAG_NONE)) {
			goalX = leftX;
		} else {
			goalX = rightX;
		}

		if (goalX > posX) {
			if (((diffX = goalX - posX) >= 132)) {
				posX = goalX;
			} else if ((diffX >= 20) && (diffX < 132)) {
				posX += 6;
			} else if ((diffX >= 10) && (diffX < 20)) {
				posX += 3;
			} else if ((diffX >= 0) && (diffX < 10)) {
				if (tick % 2 == 0) {
					posX += 1;
				}
			}
		} else if (goalX < posX) {
			if (((diffX = posX - goalX) >= 132)) {
				posX = goalX;
			} else if ((diffX >= 20) && (diffX < 132)) {
				posX -= 6;
			} else if ((diffX >= 10) && (diffX < 20)) {
				posX -= 3;
			} else if ((diffX >= 0) && (diffX < 10)) {
				if (tick % 2 == 0) {
					posX -= 1;
				}
			}
		}

		if (goalY > posY) {
			if ((goalY - posY >= 0) && (goalY - posY < 5)) {
				if (tick % 2 == 0) {
					posY += 1;
				}
			} else if ((goalY - posY >= 5) && (goalY - posY < 25)) {
				posY += 2;
			} else if (goalY - posY >= 25) {
				posY += 5;
			}

			// Unlike x, the y snap is tested after the step, so a gap of 110 moves 5 and then
			// snaps because 105 is still 104 or more.
			if (goalY - posY >= 104) {
				posY = goalY;
			}
		} else if (goalY < posY) {
			if ((posY - goalY >= 0) && (posY - goalY < 5)) {
				if (tick % 2 == 0) {
					posY -= 1;
				}
			} else if ((posY - goalY >= 5) && (posY - goalY < 25)) {
				posY -= 2;
			} else if (posY - goalY >= 25) {
				posY -= 5;
			}

			if (posY - goalY >= 104) {
				posY = goalY;
			}
		}
	}

	/**
	 * Kinds 3 and 22: a soldier that chases, attacks and dies, with moveAndCollide after the state
	 * switch. Paired states differ by side: the odd one is used when the player or target is to
	 * the right.
	 */
	private void updateSoldier() {
		findTarget();

		if (hasTarget) {
			if ((target.animation.flags & 4) == 0) {
				if (target.posX > posX) {
					setState(9, true);
				} else {
					setState(8, true);
				}

				// A target of another kind still sets the reaction state but deals no damage here.
				takePlayerHit();
			}

			hasTarget = false;
			target = null;
		}

		switch (getState()) {
			case 0:
			case 1:
				// Within 88 by 10 the soldier closes in, and within 60 by 10 it picks an attack;
				// farther away it may wander.
				if (isNearby(player, 88, 10)) {
					if (isNearby(player, 60, 10)) {
						chooseAttack();
					} else {
						chaseHorizontal();
					}
				} else {
					updateIdleWander();
				}

				break;
			case 4:
			case 5:
				// After an attack, states 4 and 5 return to 0 and 1 while the player is still
				// within 60 by 10, otherwise to 2 and 3.
				if (!isNearby(player, 60, 10)) {
					if (animationDone) {
						setState((getState() - 2), true);
					}
				} else {
					if (animationDone) {
						setState((getState() - 4), true);
					}
				}

				break;
			case 2:
			case 3:
				if (animationDone) {
					setState((getState() - 2), true);
				}

				break;
			case 6:
			case 7:
				if (animationDone) {
					markPosition();
					die();

					switch (kind) {
						case 22:
						case 3:
							activateLinked(3);
							break;
					}
				}

				break;
			case 8:
			case 9:
				markPosition();

				if (animationDone) {
					// Hurt states 8 and 9 lead to death states 6 and 7 when the instance hp is 0
					// or less, otherwise back to 0 and 1.
					if (stats.hp <= 0) {
						setState((getState() - 2), true);
					} else {
						setState((getState() - 8), true);
					}
				}
		}

		moveAndCollide();
	}

	/**
	 * Every twelfth call attacks with state 5 or 4 toward the player's side; other calls face the
	 * player with state 1 or 0.
	 */
	private void chooseAttack() {
		tick++;

		if (player.posX > posX) {
			if (tick % 12 == 0) {
				setState(5, true);
			} else {
				setState(1, true);
			}
		} else {
			if (tick % 12 == 0) {
				setState(4, true);
			} else {
				setState(0, true);
			}
		}
	}

	/**
	 * Does nothing over an empty tile. Otherwise, when Game.rnd(0, 0, 100) is below 20, a second
	 * roll above 50 picks a random state and any other roll adds 2, turning 0 or 1 into 2 or 3.
	 */
	private void updateIdleWander() {
		if (tileHere() == 0) {
			return;
		}

		if (Game.rnd(0, 0, 100) < 20) {
			if (Game.rnd(0, 0, 100) > 50) {
				wanderRandomly();
			} else {
				setState((getState() + 2), true);
			}
		}
	}

	private void wanderRandomly() {
		// Dividing by 100 maps a roll of 0 to 99 to state 0, 100 to 199 to state 1, and so on.
		setState(Game.rnd(0, 0, 399) / 100, true);
	}

	/**
	 * Starts state 2 toward a player on the left or 3 otherwise, only on ground and when the x gap
	 * is positive and at least the y gap.
	 */
	private void chaseHorizontal() {
		if (tileHere() == 0) {
			return;
		}

		int diffX = 0;

		if ((diffX = Math.abs(posX - player.posX)) >= Math.abs(posY - player.posY)) {
			if (diffX > 0) {
				if (posX > player.posX) {
					setState(2, true);
				} else {
					setState(3, true);
				}
			}
		}
	}

	/**
	 * Kind 5 boss. Hits show state 16 or 17 and reset tick unless enraged; surviving one enrages
	 * it, and while enraged it charges with state 2 or 3 whenever tick divides evenly by a fresh
	 * Game.rnd(0, 25, 45). Near the player it faces them and picks a close or far attack,
	 * otherwise it tries to reappear beside them.
	 */
	private void updateBoss() {
		tick++;
		findTarget();

		if (hasTarget) {
			if ((target.animation.flags & 4) == 0) {
				if (!enraged) {
					tick = 0;
				}

				if (target.posX > posX) {
					setState(17, true);
				} else {
					setState(16, true);
				}

				takePlayerHit();
			}

			hasTarget = false;
			target = null;
		}

		switch (getState()) {
			case 0:
			case 1:
				if (isNearby(player, 108, 100)) {
					turnToward();
					chooseAttackStyle();
				} else {
					tryAttackPlayer();
				}

				break;
			case 4:
			case 5:
				if (animationDone) {
					setState((getState() - 4), true);
				}

				break;
			case 12:
			case 13:
				if (animationDone) {
					setState((getState() - 12), true);
					tryAttackPlayer();
				}

				break;
			case 14:
			case 15:
				if (animationDone) {
					setState((getState() - 14), true);
				}

				break;
			case 2:
			case 3:
				if (animationDone) {
					setState((getState() + 16), true);
				}

				break;
			case 16:
			case 17:
				if (animationDone) {
					if (stats.hp > 0) {
						enraged = true;
						setState((getState() - 16), true);
					} else {
						setState(20, true);
					}
				}

				break;
			case 18:
			case 19:
				if (animationDone) {
					enraged = false;
					tryAttackPlayer();
				}

				break;
			case 20:
				if (animationDone) {
					die();
					activateLinked(3);
				}
		}

		if (enraged) {
			if (tick % Game.rnd(0, 25, 45) == 0) {
				if (player.posX > posX) {
					setState(3, true);
				} else {
					setState(2, true);
				}
			}
		}

		moveAndCollide();
	}

	/**
	 * Reappears beside the player, on ground only, when tick divides by a fresh Game.rnd(0, 30,
	 * 50). The offset is nearRange unless a roll reaches 80, then farRange; another roll picks the
	 * side, flipped if that spot's tile is 3 or -1. With the player at 300 and nearRange 70 the
	 * boss lands at 230 in state 5, or at 370 in state 4 when 230 is blocked.
	 */
	private void tryAttackPlayer() {
		if (tileHere() == 0) {
			return;
		}

		if (tick % Game.rnd(0, 30, 50) == 0) {
			int offset = nearRange;
			if (Game.rnd(0, 0, 100) < 80) {
				offset = nearRange;
			} else {
				offset = farRange;
			}

			if (Game.rnd(0, 0, 100) < 50) {
				this.posX = (player.posX - offset);

				if ((this.tileHere() == 3) || ((this.tileHere() == -1))) {
					this.posX = (player.posX + offset);
					setState(4, true);
				} else {
					setState(5, true);
				}
			} else {
				this.posX = (player.posX + offset);

				if (this.tileHere() == 3 || this.tileHere() == -1) {
					this.posX = (player.posX - offset);
					setState(5, true);
				} else {
					setState(4, true);
				}
			}
		}
	}

	/**
	 * Within nearRange across and 100 vertically, adds 14 to the facing state so 0 or 1 becomes 14
	 * or 15; otherwise adds 12. Called after turnToward, so the result keeps the side.
	 */
	private void chooseAttackStyle() {
		if (tileHere() == 0) {
			return;
		}

		if (isNearby(player, nearRange, 100)) {
			setState((getState() + 14), true);
		} else {
			setState((getState() + 12), true);
		}
	}

	private void turnToward() {
		if (tileHere() == 0) {
			return;
		}

		if (player.posX > posX) {
			setState(1, true);
		} else {
			setState(0, true);
		}
	}

	/**
	 * Kinds 8, 9, 10, 31 and 32: a hit in state 0 starts state 2 for a target on the right or 1
	 * otherwise; those become 3 and 4, and when those end the position is marked and link 1 fires,
	 * which also halts this actor.
	 */
	private void updateArcher() {
		findTarget();
		if (hasTarget) {
			if (((target.animation.flags & 4) == 0)) {
				if (getState() == 0) {
					if (target.posX > posX) {
						setState(2, true);
					} else {
						setState(1, true);
					}
				}
			}

			target = null;
			hasTarget = false;
		}

		switch (getState()) {
			case 1:
			case 2:
				if (animationDone) {
					setState((getState() + 2), true);
				}

				break;
			case 3:
			case 4:
				if (animationDone) {
					markPosition();
					activateLinked(1);
				}
				
				break;
		}

		moveAndCollide();
	}

	/**
	 * Kind 11 loop: state 1 goes to 2 when its animation ends, 2 goes to 3 when the player leaves
	 * a 30 by 10 area, 3 goes straight to 4, and 4 returns to 1 when the player comes back within
	 * it.
	 */
	private void updateFollower() {
		findTarget();

		switch (getState()) {
			case 2:
			case 4:
				this.handleApproach();
				break;
			case 1:
				if (animationDone) {
					setState(2, true);
				}

				break;
			case 3:
				setState(4, true);
		}

		moveAndCollide();
	}

	private void handleApproach() {
		if (isNearby(player, 30, 10)) {
			if (getState() == 4) {
				setState(1, true);
			}
		} else {
			if (getState() == 2) {
				setState(3, true);
			}
		}
	}

	/**
	 * Kind 12 cycle: state 3 goes straight to 1; when 1 ends it moves to 2 and halts with
	 * FLAG_SIDE; after reactivation 2 ends into 0, and 0 ends into 3 with another halt.
	 */
	private void updateScout() {
		switch (getState()) {
			case 0:
				if (animationDone) {
					setState(3, true);
					setFlag(FLAG_SIDE, true);
				}

				break;
			case 1:
				if (animationDone) {
					setState(2, true);
					setFlag(FLAG_SIDE, true);
				}

				break;
			case 2:
				if (animationDone) {
					setState(0, true);
				}

				break;
			case 3:
				setState(1, true);
		}
	}

	/**
	 * Kind 16: state 0 rolls a new state and moves 45 above the marked position; states 1 to 5 and
	 * 9 wait for a range overlap with the player to fire link 1; state 6 rides 65 above the player
	 * and hides itself with bits 16 and FLAG_SIDE when its animation ends.
	 */
	private void updateNpc() {
		switch (getState()) {
			case 0:
				byte ranState = 0;

				// Each test rolls Game.rnd separately, twice for the ranged ones, and a later
				// match overwrites an earlier one; if none match the state stays 0.
				if (Game.rnd(0, 0, 100) < 10) {
					ranState = 1;
				}

				if ((Game.rnd(0, 0, 100) > 10) && (Game.rnd(0, 0, 100) < 20)) {
					ranState = 2;
				}

				if ((Game.rnd(0, 0, 100) > 20) && (Game.rnd(0, 0, 100) < 55)) {
					ranState = 3;
				}

				if ((Game.rnd(0, 0, 100) > 55) && (Game.rnd(0, 0, 100) < 75)) {
					ranState = 4;
				}

				if ((Game.rnd(0, 0, 100) > 75) && (Game.rnd(0, 0, 100) < 100)) {
					ranState = 5;
				}

				setState(ranState, true);
				resetToSpawn();

				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 5:
				updateStanding();

				break;
			case 6:
				posX = player.posX;
				posY = player.posY - 65;

				if (animationDone) {
					setFlag(16, true);
					setFlag(FLAG_SIDE, true);
				}
		}

		moveAndCollide();
	}

	private void resetToSpawn() {
		posX = Game.markX;
		posY = Game.markY - 45;
	}

	/**
	 * activateLinked sets FLAG_SIDE, so the link fires on the first overlap and update() then
	 * skips this actor until it is activated again.
	 */
	private void updateStanding() {
		if (overlaps(buildRangeBox(), player.buildRangeBox())) {

			if ((getState() == 1) || (getState() == 2) || (getState() == 3) || (getState() == 4) || (getState() == 5) || (getState() == 9)) {
				this.activateLinked(1);
			}
		}
	}

	/**
	 * Queues count particles in Game.orbMotions, each 15 pixels further left and up from 60 above
	 * the mark and 4 slower; with count 2 the speeds are 8 and 4.
	 */
	private static void spawnParticles(int count) {
		for (int i = 0; i < count; i++) {
			final Motion particle;

			(particle = new Motion()).posX = Game.markX - i * 15;
			particle.posY = Game.markY - 60 - i * 15;
			particle.velX = 8 - i * 4;
			particle.velY = 8 - i * 4;
			Game.orbMotions.addElement(particle);
		}
	}

	/**
	 * Kind 25: a hit starts state 2 for a target on the right or 1 otherwise; when 1 or 2 ends it
	 * marks its position, releases orbs and fires link 2, while states 3 and 4 end with the mark
	 * and orbs alone.
	 */
	private void updateTrap() {
		findTarget();

		if (hasTarget) {
			if ((target.animation.flags & 4) == 0) {
				if (target.posX > posX) {
					setState(2, true);
				} else {
					setState(1, true);
				}
			}

			hasTarget = false;
			target = null;
		}

		switch (getState()) {
			case 1:
			case 2:
				if (animationDone) {
					switch (kind) {
						case 25:
							this.markPosition();
							this.releaseOrbs();
							
							activateLinked(2);
							
							break;
					}
				}
				
				break;
			case 3:
			case 4:
				if (animationDone) {
					this.markPosition();
					this.releaseOrbs();
					
					break;
				}
		}

		moveAndCollide();
	}

	/**
	 * Pushes the player to the nearer x edge of the frame box when the player's y lies within the
	 * box shifted 16 down. With the box spanning 100 to 160 and posX 130, the thresholds are 116
	 * and 144: a player at 110 goes to 100, one at 150 to 160, and one between them stays.
	 */
	private void pushPlayerAside() {
		final byte offset = 0x10;

		if (player.posY > (this.buildFrameBox()[1] + offset)
				&& player.posY < (this.buildFrameBox()[3] + offset)) {
			if (player.posX > this.buildFrameBox()[0]
					&& player.posX < this.buildFrameBox()[2]) {
				if (player.posX < (this.posX
						- (this.buildFrameBox()[2] - this.buildFrameBox()[0])
								/ 2 + offset)) {
					player.posX = (this.buildFrameBox()[0]);
				} else if (player.posX > (this.posX
						+ (this.buildFrameBox()[2] - this.buildFrameBox()[0])
								/ 2 - offset)) {
					player.posX = this.buildFrameBox()[2];
				}
			}
		}
	}

	/**
	 * A player in state 4, 5 or 11 within 16 pixels below the box top and strictly inside its x
	 * span is put on the top, both actors are marked grabbed, and the player enters state 6; with
	 * the top at 200, a player at posY 210 goes to 200. A player in state 0 or 1 there is held on
	 * the top. Once grabbed, leaving the x span or the vertical band releases both.
	 */
	private void carryPlayer() {
		if (!grabbed) {
			if (player.posY >= this.buildFrameBox()[1]) {
				if (player.posY < (this.buildFrameBox()[3] + 16)
						&& player.posX > this.buildFrameBox()[0]) {
					if (player.posX < this.buildFrameBox()[2]) {
						if (player.posY >= this.buildFrameBox()[1]) {
							if (player.posY <= (this.buildFrameBox()[1] + 16)) {
								if ((player.getState() == 5) || (player.getState() == 4)
										|| (player.getState() == 11)) {
									player.grabbed = true;
									this.grabbed = true;
									player.posY = this.buildFrameBox()[1];
									player.setState(6, true);
								}
							}
						}

						if (player.getState() == 0 || player.getState() == 1) {
							player.posY = this.buildFrameBox()[1];
						}
					}
				}
			}
		}
		if (grabbed) {
			if (player.posX <= this.buildFrameBox()[0]
					|| player.posX >= this.buildFrameBox()[2]) {
				player.grabbed = false;
				this.grabbed = false;
			}

			if (player.posY < this.buildFrameBox()[1]
					|| player.posY >= (this.buildFrameBox()[3] + 16)) {
				player.grabbed = false;
				this.grabbed = false;
			}
		}
	}

	/**
	 * Kind 26: sizes the travel path from clampBox and centres it on the spawn point; the longer
	 * axis becomes the direction of travel, starting at its top or left end, and equal sizes leave
	 * the actor in place. clampBox {-40, 0, 40, 10} gives a width of 80, so it travels between
	 * posX - 40 and posX + 40 from the left.
	 */
	private void initOscillation() {
		boundWidth = Math.abs(clampBox[2] - clampBox[0]);
		boundHeight = Math.abs(clampBox[3] - clampBox[1]);
		boundLeft = posX - (boundWidth / 2);
		boundRight = posX + (boundWidth / 2);
		boundTop = posY - (boundHeight / 2);
		boundBottom = posY + (boundHeight / 2);

		if (boundWidth < boundHeight) {
			posY = boundTop;
		} else if (boundWidth > boundHeight) {
			posX = boundLeft;
		}
	}

	/**
	 * Bounces 2 pixels per update along the longer axis, reversing only on an exact hit of a
	 * bound. The span is twice a halved size, so it is even and 2-pixel steps land on the bound as
	 * long as nothing else moves the actor on that axis; a grabbed player moves along in x.
	 */
	private void updateOscillation() {
		switch (getState()) {
			case 0:
				if (animationDone) {
					setState(0, true);
				}
				break;
			case 1:
				if (animationDone) {
					setState(1, true);
				}
			default:
				break;
		}

		if (boundWidth < boundHeight) {
			if ((posY >= boundTop) && (!this.turnedBack)) {
				posY += 2;

				if (posY == boundBottom) {
					this.turnedBack = true;
				}
			} else if (posY <= boundBottom && this.turnedBack) {
				posY -= 2;

				if (posY == boundTop) {
					this.turnedBack = false;
				}
			}
		}

		if (boundWidth > boundHeight) {
			if ((posX >= boundLeft) && (!this.turnedBack)) {
				posX += 2;

				if (this.grabbed) {
					player.posX += 2;
				}

				if (posX == boundRight) {
					this.turnedBack = true;
				}
			} else if (posX <= boundRight && this.turnedBack) {
				posX -= 2;

				if (this.grabbed) {
					player.posX -= 2;
				}

				if (posX == boundLeft) {
					this.turnedBack = false;
				}
			}
		}

		moveAndCollide();
	}

	/**
	 * Kind 27: reacts to hits with state 4 and damage, picks attack states by distance from a
	 * point 130 pixels right of posX, and dies through state 5. It does not call moveAndCollide,
	 * so its velocities do not move it.
	 */
	private void updateShooter() {
		this.tick++;
		findTarget();

		if (hasTarget) {
			if ((target.animation.flags & 4) == 0) {
				setState(4, true);
				this.takePlayerHit();
			}

			target = null;
			hasTarget = false;
		}

		switch (getState()) {
			case 0:
				if (animationDone) {
					// Distance is measured from 130 pixels right of posX.
					if (Math.abs((posX + 130) - player.posX) < 150) {

						// Within 90 pixels the divisor comes from Game.rnd(0, 2, 7) and the attack
						// state from Game.rnd(0, 1, 4); from 90 to 149 they come from Game.rnd(0,
						// 4, 8) and Game.rnd(0, 2, 4).
						if (Math.abs((posX + 130) - player.posX) < 90) {
							if (tick % Game.rnd(0, 2, 7) == 0) {
								setState(0 + Game.rnd(0, 1, 4), true);
							}
						} else if (Math.abs((posX + 130) - player.posX) >= 90) {
							if (tick % Game.rnd(0, 4, 8) == 0) {
								setState(0 + Game.rnd(0, 2, 4), true);
							}
						}
					}
				}

				break;
			case 1:
			case 2:
			case 3:
				if (getFrame() == 21) {
					Game.startShake(3);
				}

				if (animationDone) {
					setState(0, true);
				}
				break;
			case 4:
				this.markPosition();
				
				if (animationDone) {
					if (stats.hp > 0) {
						setState(0, true);
					} else {
						setState(5, true);
					}
				}
				
				break;
			case 5:
				if (animationDone) {
					this.die();
					this.activateLinked(3);
				}
		}
	}

	/**
	 * Kind 30: in state 0 it places itself by mode (1 at the mark, 2 above the player, 3 at the
	 * player) and enters the state equal to mode; when states 1 to 3 end it hides with bits 16 and
	 * FLAG_SIDE and returns to 0. Mode 0 keeps it in state 0 without moving it.
	 */
	private void updateItem() {
		switch (getState()) {
			case 0:
				switch (this.mode) {
					case 1:
						posX = Game.markX;
						posY = Game.markY - 45;

						break;
					case 2:
						posX = player.posX;
						posY = (player.posY - 45);

						break;
					case 3:
						posX = player.posX;
						posY = (player.posY + 1);
				}

				this.setState(this.mode, true);

				return;
			case 1:
				if (animationDone) {
					this.setFlag(16, true);
					this.setFlag(FLAG_SIDE, true);
	
					setState(0, true);

					return;
				}
				
				break;
			case 2:
				if (animationDone) {
					this.setFlag(16, true);
					this.setFlag(FLAG_SIDE, true);
					setState(0, true);
				}

				break;
			case 3:
				if (animationDone) {
					this.setFlag(16, true);
					this.setFlag(FLAG_SIDE, true);
					setState(0, true);
				}
		}
	}

	/**
	 * Nothing is drawn while bit 0x40 or 0x10 is set, since 80 covers both. The kind-24 actor
	 * draws its current frame at each queued particle instead of at its own position, and moves
	 * the particles as well.
	 */
	public void render(Graphics g) {
		if (!hasFlag(80)) {
			Sprite orbTarget;

			if (kind == 24) {
				orbTarget = Game.findActorByKind(4);

				for (int i = 0; i < Game.orbMotions.size(); i++) {
					final Motion particle = (Motion) Game.orbMotions.elementAt(i);

					// Positions become screen coordinates by subtracting Game.viewX and
					// Game.viewY; each particle is drawn before it moves.
					drawFrame(g, particle.posX - Game.viewX, particle.posY - Game.viewY,
							hasFlag(FLAG_MIRROR),
							hasFlag(2));

					// Each particle homes on Game.findActorByKind(4) and is removed once it is within 10 pixels
					// on both axes.
					if (particle.posX > orbTarget.posX) {
						// A particle at x 100 with velX 8 and the target at 150 moves to 108.
						particle.posX -= particle.velX;
					} else if (particle.posX < orbTarget.posX) {
						particle.posX += particle.velX;
					}

					if (particle.posY > orbTarget.posY) {
						particle.posY -= particle.velY;
					} else if (particle.posY < orbTarget.posY) {
						particle.posY += particle.velY;
					}

					// The bounds are strict, so a particle has to be within 9 pixels on both axes.
					// Removal adds 10 to Game.bag experience and shows a floating text, and i--
					// keeps the loop from skipping the element that slides into the freed slot.
					if (particle.posX < (orbTarget.posX + 10)) {
						if (particle.posX > (orbTarget.posX - 10)) {
							if (particle.posY < (orbTarget.posY + 10)) {
								if (particle.posY > (orbTarget.posY - 10)) {
									Game.orbMotions.removeElementAt(i--);
									Game.bag.addExp(10);

									Game.showFloatingText("吸收魔力");
								}
							}
						}
					}
				}

				return;
			}

			drawFrame(g, (posX - Game.viewX), (posY - Game.viewY), hasFlag(FLAG_MIRROR),
					hasFlag(2));
		}
	}
}
