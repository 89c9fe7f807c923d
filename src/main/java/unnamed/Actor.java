package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends Sprite {
	public static Actor player;

	public static int FLAG_NONE = 0;
	public static int FLAG_MIRROR = 1;
	public static int FLAG_FACE_LEFT = 2;
	public static int FLAG_FACE_RIGHT = 4;
	public static int FLAG_SIDE = 8;

	public Actor mount;
	public int kind;
	public Actor target;
	public int velocityX;
	public int flags = 0;
	public short[] linkIds;
	public int anchorX;
	public int anchorY;
	public int index;
	public int facing;
	public int priority = 1;
	public int targetIndex = -1;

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
	public int comboStep;

	public boolean grabbed;
	public int tick;
	public int frameIndex = 0;
	public boolean hasTarget;
	public boolean critical;
	public Player stats;
	public boolean enraged;
	public int nearRange = 70;
	public int farRange = 88;
	public int boundWidth;
	public int boundHeight;
	public int boundLeft;
	public int boundRight;

	public int boundTop;
	public int boundBottom;
	public boolean turnedBack;
	public int mode;
	public Actor owner;

	public void loadFromData(int actorIndex) {
		this.index = actorIndex;

		final byte[] data = Game.eE;
		int offset = Game.eM[actorIndex];

		offset += 2;
		kind = data[offset++];
		aa = Game.fa[kind];
		ac = new Image[aa.c.length];

		for (int i = 0; i < aa.c.length; i++) {
			ac[i] = Game.eZ[aa.c[i]];
		}

		byte initialState = data[offset++];
		flags = Game.a(data, offset, 4);
		offset += 4;
		offset++;
		// The stored count is halved, so a byte of 6 gives 3 link ids. They start 30 bytes into
		// the record.
		int linkCount = data[offset++] >> 1;
		X = Game.a(data, offset, 2);
		anchorX = X;
		offset += 2;
		Z = Game.a(data, offset, 2);
		Y = Z;
		anchorY = Y;
		offset += 2;
		offset += 8;
		offset += 8;

		linkIds = new short[linkCount];

		for (int i = 0; i < linkCount; i++) {
			linkIds[i] = (short) Game.a(data, offset, 2);
			offset += 2;
		}

		// Each actor owns four entries, so actor 3 copies entries 12 to 15 of each table.
		System.arraycopy(Game.eN, actorIndex * 4, rangeBox, 0, 4);
		System.arraycopy(Game.eO, actorIndex * 4, clampBox, 0, 4);
		targetIndex = -1;

		super.a((int) initialState, true, true);

		// Bit 2 of aa.b gives a 1 by 1 box at the origin.
		if ((aa.b & 2) != 0) {
			hitBox[0] = 0;
			hitBox[1] = 0;
			hitBox[2] = 1;
			hitBox[3] = 1;
		}
	}

	public Actor spawn(int actorIndex, int actorType, int initialState) {
		this.index = actorIndex;
		kind = actorType;
		aa = Game.fa[actorType];
		ac = new Image[aa.c.length];

		for (int i = 0; i < aa.c.length; i++) {
			ac[i] = Game.eZ[aa.c[i]];
		}

		// All -1, so linkedActor returns null for every slot.
		linkIds = new short[] { -1, -1, -1, -1 };
		rangeBox = new short[] { -1, -1, -1, -1 };
		clampBox = new short[] { -1, -1, -1, -1 };
		targetIndex = -1;
		super.a(initialState, true, true);

		if ((aa.b & 2) != 0) {
			hitBox[0] = 0;
			hitBox[1] = 0;
			hitBox[2] = 1;
			hitBox[3] = 1;
		}

		return this;
	}

	public void clear() {
		mount = null;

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
		frameIndex = 0;
		facing = 0;
		flags = 0;
		owner = null;
		priority = 1;
		anchorX = 0;
		anchorY = 0;
		// After clear, linkIds is null, so linkedActor must not run until loadFromData or spawn is
		// called again.
		linkIds = null;
		// clear leaves targetIndex at 0, while load and spawn set it to -1.
		targetIndex = 0;
		ab = false;
		i();
		aa = null;
		ac = null;
		ae = true;
		ad = false;
		X = 0;
		Z = 0;
		Y = 0;
		velocityX = 0;
		velocityY = 0;
		velocityZ = 0;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void setFlag(int flag, boolean enable) {
		if (enable) {
			flags = flags | flag;
		} else {
			flags = flags & ~flag;
		}

		// Bits 0x10 and 0x40 are passed on to the mount as set, whatever enable is, and this can
		// chain through further mounts. 0x40 also detaches the mount.
		if (((flag & 0x10) != 0) || ((flag & 0x40) != 0)) {
			if (mount != null) {
				mount.setFlag(flag, true);

				if ((flag & 0x40) != 0) {
					mount = null;
				}
			}

			Game.c();
		}
	}

	private void updateBehavior() {
		if (player.hasFlag(FLAG_FACE_RIGHT)) {
			return;
		}

		updateStateMachine();
	}

	private void updateStateMachine() {
		switch (g()) {
			case 0:
				Actor A;
				Actor normalActor;

				if ((A = linkedActor(0)) == null) {
					A = player;
				}

				// targetIndex -1 means the link has not fired yet. With flag 32, leaving the
				// overlap re-arms it.
				if (targetIndex == -1) {
					if (overlaps(buildHitBox(), A.buildHitBox())) {
						// Slot 1 is read without a null check here, so the data must fill it.
						if ((normalActor = linkedActor(1)).hasFlag(FLAG_SIDE) && (targetIndex == -1)) {
							// Moves the linked actor onto this actor's Z and stops its horizontal
							// motion before it starts.
							if (normalActor.Y != normalActor.Z) {
								normalActor.Y = Z;
								normalActor.velocityX = 0;
							}

							normalActor.interact();
							targetIndex = normalActor.index;

							return;
						}
					}
				} else {
					if (hasFlag(32) && !overlaps(buildHitBox(), A.buildHitBox())) {
						targetIndex = -1;

						return;
					}
				}

				break;
			case 1:
				if ((A = linkedActor(0)) == null) {
					A = player;
				}

				if (overlaps(buildHitBox(), A.buildHitBox())) {
					if (Game.j(144)) {
						if ((normalActor = linkedActor(1)).hasFlag(FLAG_SIDE) && (targetIndex == -1)) {
							normalActor.interact();

							if (normalActor.Y != normalActor.Z) {
								normalActor.Y = Z;
								normalActor.velocityX = 0;
							}

							targetIndex = normalActor.index;
							Game.d();

							return;
						} else if (hasFlag(32)) {
							targetIndex = -1;

							return;
						}
					}
				}

				break;
			case 2:
				normalActor = null;

				if (targetIndex != g()) {
					setFlag(FLAG_SIDE, true);
					(normalActor = linkedActor(1)).interact();
					targetIndex = -1;

					return;
				}

				break;
			case 3:
				if ((A = linkedActor(0)) != null) {
					if (targetIndex != g()) {
						// linkIds[3] is a bit number in the linked actor's flags. A value of 5
						// tests 0x20.
						if ((A.flags & (1 << linkIds[3])) != 0) {
							if ((normalActor = linkedActor(1)) != null) {
								if (normalActor.Y != normalActor.Z) {
									normalActor.Y = Z;
									normalActor.velocityX = 0;
								}

								normalActor.interact();
								// In this state targetIndex holds a state number, not an actor
								// index. It fires once per state.
								targetIndex = g();

								return;
							}
						}
					} else if (hasFlag(32)) {
						targetIndex = -1;
					}
				}

				break;
			case 4:
				if ((A = linkedActor(0)) == null) {
					A = player;
				}

				if (overlaps(buildHitBox(), A.buildHitBox())) {
					if (Game.j(65536)) {
						if ((normalActor = linkedActor(1)).hasFlag(FLAG_SIDE) && (targetIndex == -1)) {
							normalActor.interact();

							if (normalActor.Y != normalActor.Z) {
								normalActor.Y = Z;
								normalActor.velocityX = 0;
							}

							targetIndex = normalActor.index;
							Game.d();

							return;
						} else if (hasFlag(32)) {
							targetIndex = -1;

							return;
						}
					}
				}
		}
	}

	private void clampXToPlayer() {
		// With rangeBox[0] at -20 and X at 100, the left edge is 80. A player at 60 is pulled to
		// 80, and one at 40 is left alone.
		if ((player.X > ((rangeBox[0] + X) - 30)) && (player.X < ((rangeBox[2] + X) + 30))) {
			if (player.X < rangeBox[0] + X) {
				player.X = (rangeBox[0] + X);
			} else if (player.X > rangeBox[2] + X) {
				player.X = (rangeBox[2] + X);
			}
		}
	}

	private void clampToPlayerBox() {
		if ((player.Y > (rangeBox[1] + Y)) && (player.Y < (rangeBox[3] + Y)) && (player.X > (rangeBox[0] + X))
				&& (player.X < (rangeBox[2] + X))) {
			// The player is pushed to the nearer edge. For edges 80 and 120 the split is at 100.
			if (player.X > (rangeBox[0] + X) && player.X < (rangeBox[0] + X) + (rangeBox[2] - rangeBox[0]) / 2) {
				player.X = (rangeBox[0] + X);
			} else if (player.X < (rangeBox[2] + X) && player.X > (rangeBox[2] + X) - (rangeBox[2] - rangeBox[0]) / 2) {
				player.X = (rangeBox[2] + X);
			}
		}
	}

	private void beginPhase() {
		setFlag(FLAG_SIDE, false);
		Game.eW = true;
		Game.eX = false;
		Game.eY = false;
		Game.eV = 0;

		// Every member of every group is reset, not only the group holding this actor. eU ends at
		// the group whose list contains this index.
		for (int i = 0; i < Game.eP; i++) {
			for (int j = 0; j < Game.eR[i]; j++) {
				if ((Game.eS[i][j] == index) && (Game.eU != i)) {
					Game.eU = i;
				}

				accelY = 0;
				velocityY = 0;
				velocityZ = 0;
				velocityX = 0;

				Actor member;

				member = Game.f(Game.eS[i][j]);
				member.frameIndex = 0;
				member.accelY = 0;
				member.velocityY = 0;
				member.velocityZ = 0;
				member.velocityX = 0;
			}
		}

		Actor leader;

		if ((leader = linkedActor(0)) != null) {
			Game.a(leader, true);
		}
	}

	private void updatePhase() {
		if (Game.eX) {
			return;
		}

		if (Game.eY) {
			// After the skip input, the next call plays every remaining frame at once.
			while (Game.eV < Game.eQ[Game.eU]) {
				advanceFrames(Game.eV);
				Game.eV++;
			}

			Game.a(this, true);
		} else {
			advanceFrames(Game.eV);
			Game.eV++;
		}

		if (Game.eV >= Game.eQ[Game.eU]) {
			setFlag(FLAG_SIDE, true);
			Game.eW = false;
			Game.eY = false;
			velocityZ = 0;
			velocityX = 0;

			Actor next;

			if ((next = linkedActor(1)) != null) {
				next.interact();
				setFlag(FLAG_SIDE, true);
			}
		}

		if (Game.j(64)) {
			Game.eY = true;
		}
	}

	/**
	 * Each track is a run of 10-byte keyframes: frame number at +0, state at +2, X at +5, Y at +7
	 * and a flag byte at +9. Bit 0 of that byte sets flag 1 and bit 1 sets flag 16.
	 * actor.frameIndex is the keyframe the actor is on, and it only moves forward.
	 */
	private void advanceFrames(int frameIndex) {
		for (int i = 0; i < Game.eR[Game.eU]; i++) {
			Actor actor;
			final short targetIndex;

			if ((actor = Game.f(targetIndex = Game.eS[Game.eU][i])) != null) {
				actor.f();

				final byte[] data = Game.eT[Game.eU][i];
				final int frameCount = data.length / 0xa;

				// On a frame that matches the current keyframe, the actor snaps to that keyframe's
				// state and position. Once the frame reaches the next keyframe's number, the loop
				// steps actor.frameIndex on and checks again. Past the last keyframe nothing
				// moves.
				while (true) {
					final int position = actor.frameIndex * 0xa;

					if (frameIndex == Game.a(data, position + 0)) {
						final byte isTurning = Game.b(data, position + 9);

						actor.setFlag(1, (isTurning & 1) != 0);
						actor.setFlag(16, (isTurning & 2) != 0);
						actor.a(Game.a(data, position + 2), true, true);
						actor.X = Game.a(data, position + 5);
						actor.Y = Game.a(data, position + 7);
						actor.Z = actor.Y;
					} else if ((frameIndex <= Game.a(data, data.length - 0xa + 0))
							&& ((frameIndex <= Game.a(data, position + 0)) || (frameIndex >= Game
									.a(data, position + 0 + 0xa)))) {
						if (frameIndex >= Game.a(data, position + 0 + 0xa)) {
							actor.frameIndex++;
						}

						continue;
					}

					if (actor.frameIndex < (frameCount - 1)) {
						final short nextX = Game.a(data, (position + 5 + 0xa));
						final short nextY = Game.a(data, (position + 7 + 0xa));
						final int duration = Game.a(data, position + 0 + 0xa) - Game.a(data, position + 0);
						final short currentX = Game.a(data, position + 5);
						final short currentY = Game.a(data, position + 7);
						// Per-frame steps use integer division, so they can undershoot. For X
						// going from 100 to 130 over frames 0 to 4, the step is 30 / 4 = 7: X
						// reads 107, 114, 121 and 128, then snaps to 130 on frame 4. Two keyframes
						// with the same frame number give a zero duration, and this division
						// throws.
						final int velocityX = (nextX - currentX) / duration;
						final int velocityY = (nextY - currentY) / duration;

						actor.X += velocityX;
						actor.Y += velocityY;
						// Z takes the keyframe's Y, not the interpolated one.
						actor.Z = currentY;

						if (actor == this) {
							this.velocityX = velocityX;
							this.velocityZ = velocityY;
						}
					}

					break;
				}
			}
		}
	}

	private void beginRound() {
		// Runs only once while Game.bv is set. If no entry matches, Game.br keeps whatever value
		// it had.
		if (Game.bv) {
			return;
		}

		setFlag(FLAG_SIDE, false);
		Game.bv = true;
		Game.bs = 0;

		for (int i = 0; i < Game.bu.length; i++) {
			if (Game.bu[i] == index) {
				Game.br = i;

				break;
			}
		}

		if (Game.br >= 0) {
			Game.a(Game.br);
		}
	}

	private void endRound() {
		Game.b();

		// When Game.bv clears, link 0 fires, unless it is the player, and this actor sets
		// FLAG_SIDE.
		if (!Game.bv) {
			Actor A;

			if ((A = linkedActor(0)) == null) {
				A = player;
			}

			if (A != player) {
				A.interact();
			}

			targetIndex = -1;
			setFlag(FLAG_SIDE, true);
		}
	}

	public void attachToTarget(int targetIndex) {
		setFlag(FLAG_SIDE, true);

		for (int i = 0; i < Game.bu.length; i++) {
			if (Game.bu[i] == targetIndex) {
				Game.br = i;

				break;
			}
		}

		Actor targetActor;

		(targetActor = Game.f(targetIndex)).interact();
		Game.bv = true;
		Game.bs = 0;
		this.targetIndex = targetActor.index;

		if (Game.br >= 0) {
			Game.a(Game.br);
		}
	}

	/**
	 * The same tempBox array is refilled and returned on every call. Use the result before calling
	 * again on the same actor. buildFrameBox shares frameBox the same way.
	 */
	private short[] buildHitBox() {
		tempBox[0] = (short) (rangeBox[0] + X);
		tempBox[1] = (short) (rangeBox[1] + Y);
		tempBox[2] = (short) (rangeBox[2] + X);
		tempBox[3] = (short) (rangeBox[3] + Y);

		return tempBox;
	}

	private short[] buildFrameBox() {
		frameBox[0] = (short) (aa.b(h(), 0, false) + X);
		frameBox[1] = (short) (aa.b(h(), 1, false) + Y);

		// When mirrored, the right edge comes from entry 3 and the bottom from entry 2.
		if (hasFlag(1)) {
			frameBox[2] = (short) (aa.b(h(), 3, false) + X);
			frameBox[3] = (short) (aa.b(h(), 2, false) + Y);
		} else {
			frameBox[2] = (short) (aa.b(h(), 2, false) + X);
			frameBox[3] = (short) (aa.b(h(), 3, false) + Y);
		}

		return frameBox;
	}

	public boolean overlaps(short[] a, short[] b) {
		return a(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
	}

	private boolean isNearby(Sprite target, int maxDx, int maxDy) {
		int dx;
		int dy = Math.abs(target.Y - Y);

		// This is a box test, not a distance. dy is checked first.
		if ((dy <= maxDy) && ((dx = Math.abs(target.X - X)) <= maxDx)) {
			return true;
		}

		return false;
	}

	private static int tileAt(int worldX, int worldY) {
		if (Game.ee) {
			return Game.a(worldX, worldY, 3, true, false);
		}

		return Game.a(worldX, worldY, 3, false, false);
	}

	public void setState(int state, boolean force) {
		if (Game.ee) {
			// Facing bit 2 makes the state odd, so state 4 becomes 5.
			if ((facing & FLAG_FACE_LEFT) != 0) {
				state |= 1;
			}

			super.a(state, force, true);

			// Mirroring and motion data are applied only when force is set or g() differs from the
			// requested state.
			if (force || (g() != state)) {
				if (facing != FLAG_NONE) {
					setFlag(1, (facing & FLAG_SIDE) != 0);
				}

				applyFrameData();

				return;
			}
		} else {
			super.a(state, force, true);

			if (force || (g() != state)) {
				setFlag(1, (facing & FLAG_FACE_RIGHT) != 0);
				applyFrameData();

				return;
			}
		}
	}

	private void applyFrameData() {
		// Each state has 5 bytes: a control byte, then velocityX, velocityZ, velocityY and accelY
		// as signed bytes. Control bits 1, 2, 4 and 8 choose which of them are loaded, and the
		// rest keep their values. State 3 reads bytes 15 to 19.
		final int base = g() * 5;
		final byte[] data = aa.a;
		final byte flags;

		if (((flags = data[base + 0]) & 1) != 0) {
			velocityX = data[base + 1];

			if (hasFlag(1)) {
				velocityX = -velocityX;
			}
		}

		if ((flags & 2) != 0) {
			velocityZ = data[base + 2];
		}

		if ((flags & 4) != 0) {
			velocityY = data[base + 3];
		}

		if ((flags & 8) != 0) {
			accelY = data[base + 4];
		}

		if (!Game.ee) {
			// Only values loaded in this call are negated.
			if ((facing & FLAG_MIRROR) != 0) {
				if ((flags & 2) != 0) {
					velocityZ = -velocityZ;
				}

				if ((flags & 8) != 0) {
					accelY = -accelY;
				}
			}
		}
	}

	private Actor linkedActor(int index) {
		short target;

		// A negative id means the slot is empty.
		if ((target = linkIds[index]) >= 0) {
			return Game.fe[target];
		}

		return null;
	}

	private void moveAndCollide() {
		int currentX = X;
		int currentZ = Z;
		int velocityX = this.velocityX;
		int hillVelocity = velocityY;
		int velocityZ = this.velocityZ;
		int accelX = this.accelX;
		int slopeAccel = this.accelY;
		int accelZ = this.accelZ;
		int intendedX = X + velocityX + accelX;
		int intendedY = Y + hillVelocity + slopeAccel;
		int intendedZ = Z + velocityZ + accelZ;
		int depth = Game.eq;
		// ground level snapped to the tile grid
		int groundY = intendedY / depth * depth;

		// The horizontal clamp is skipped only when all four clampBox entries are 0, and always
		// for kind 17. spawn fills the box with -1, so spawned actors are clamped.
		if (((clampBox[0] != clampBox[1]) || (clampBox[2] != clampBox[3]) || (clampBox[1] != clampBox[2]) || (clampBox[0] != 0))
				&& (kind != 17)) {
			if (intendedX < (clampBox[0] + anchorX)) {
				velocityX = accelX = 0;
			} else if (intendedX > (clampBox[2] + anchorX)) {
				velocityX = accelX = 0;
			}
		}

		// X and Z are moved to the intended spot only so buildFrameBox sees the new X. They are
		// put back before the tile checks.
		if ((aa.b & 2) != 0) {
			X = intendedX;
			Z = intendedZ;

			for (int i = 0; i < Game.fg; i++) {
				Actor other;

				if (((other = Game.ff[i]) != this) && (other.index > -1) && (owner != other)
						&& !hasFlag(FLAG_SIDE)
						&& (((aa.b & 4) == 0) || ((other.aa.b & 4) == 0))
						&& overlaps(buildFrameBox(), other.buildFrameBox())
						&& !hasFlag(16) && !hasFlag(4)) {
					velocityX = accelX = 0;
				}
			}

			X = currentX;
			Z = currentZ;
		}

		if ((aa.b & 32) != 0) {
			pushPlayerAside();
			carryPlayer();
		}

		final int tileAt = tileAt(intendedX, intendedY);
		final int tileBelow = tileAt(intendedX, intendedY - (depth * 4));
		final int tileRight = tileAt(intendedX + Game.ep, intendedY);
		final int tileLeft = tileAt(intendedX - Game.ep, intendedY);

		// Kind 17 can run resolveGround twice in one frame. Each run that reaches the end adds
		// velocityY + velocityZ to Y again.
		if (kind == 17) {
			if ((g() == 0) || (g() == 1)) {
				if (facing == FLAG_FACE_RIGHT) {
					resolveGround(tileRight, groundY, false, true, true, true);
				} else if (facing == FLAG_SIDE) {
					resolveGround(tileLeft, groundY, false, true, true, true);
				}
			} else if ((g() == 2) || (g() == 3)) {
				resolveGround(tileBelow, groundY, false, false, false, true);
			}

			resolveGround(tileAt, groundY, true, true, true, true);
		}

		if ((kind == 3) || (kind == 22) || (kind == 5) || (kind == 10) || (kind == 9) || (kind == 8) || (kind == 16)
				|| (kind == 25) || (kind == 27)) {
			resolveFall(tileAt, groundY);
		}

		// Tiles -1, 3 and 8 underfoot, or 3 and 8 at the tile four heights up, block horizontal
		// movement.
		if (((tileAt == -1) || (tileAt == 3) || (tileBelow == 3) || (tileAt == 8) || (tileBelow == 8))
				&& ((velocityX != 0) || (accelX != 0))) {
			velocityX = accelX = 0;
		}

		// Blocking zeroes only the local copies. The field velocityX keeps its value, so only this
		// frame's step on X is cancelled.
		this.velocityX += accelX;
		X += velocityX;
	}

	private void resolveGround(int tileTypeHere, int intendedY, boolean allowFall, boolean allowSlope,
							   boolean allowWalk, boolean allowStep) {
		switch (tileTypeHere) {
			case -1:
			case 3:
				if (!allowStep) {
					return;
				}

				// Standing on tile 3 adds 16 to Y first.
				if (tileHere() == 3) {
					Y += 16;
				}

				// Outside states 2 to 5 the actor keeps falling. Inside them it snaps to ground
				// and lands in state 5 on tile 3, or 4 otherwise.
				if ((g() != 2) && (g() != 3) && (g() != 4) && (g() != 5)) {
					velocityY += accelY;
					Y += velocityY + velocityZ;

					return;
				}

				if (Y <= intendedY) {
					Y += intendedY - Y;
				}

				if (tileTypeHere == 3) {
					setState(5, true);
				} else {
					setState(4, true);
				}

				return;
			case 0:
				if (allowFall) {
					if (!grabbed) {
						if (((g() == 4) || (g() == 5) || (g() == 11) || (g() == 15))) {
							// With Game.eq at 16, accelY is 4 while velocityY is below 12, 1 from
							// 12 to 15, and 0 from 16 on. Outside states 4, 5, 11 and 15, the
							// existing accelY is used.
							if (velocityY >= (Game.eq - 4)) {
								if (velocityY >= Game.eq) {
									accelY = 0;
								} else {
									accelY = 1;
								}
							} else {
								accelY = 4;
							}
						}

						velocityY = (velocityY + accelY);
						Y += velocityY + velocityZ;

						if (((g() == 2) || (g() == 3)) && (((velocityY + velocityZ) == 0))) {
							setState(4, true);
						}

						if ((g() == 1) || (g() == 0)) {
							setState(4, true);
						}
					}
				}

				return;
			case 1:
			case 2:
			case 4:
				grabbed = false;

				if (allowSlope) {
					if ((g() == 4) || (g() == 5) || (g() == 11)) {
						if (Y <= intendedY) {
							setState(6, true);
							Y += intendedY - Y;
						} else if (Y > intendedY) {
							setState(6, true);
							Y -= Y - intendedY;
						}
					} else if ((g() == 2) || (g() == 3)) {
						velocityY += accelY;
						Y += velocityY + velocityZ;

						if (((velocityY + velocityZ) == 0)) {
							setState(4, true);
						}
					} else if (g() == 15) {
						velocityY = 0;
						accelY = 0;
					} else if (Y <= intendedY) {
						Y += intendedY - Y;
					} else if (Y > intendedY) {
						Y -= Y - intendedY;
					}

					if (((tileAheadLeft() == 4) || (tileAheadRight() == 4)) && (Game.X)) {
						return;
					}
				}

				return;
			case 5:
			case 6:
				if (!allowWalk) {
					return;
				}

				if ((((g() == 1) || (g() == 7)) && (facing == FLAG_SIDE))
						|| ((g() == 14) && (facing == FLAG_FACE_RIGHT))) {
					// With velocityX 6, X moves back 3 and Y changes by 3.
					if (tileTypeHere == 5) {
						X -= velocityX / 2;
						Y -= Math.abs(velocityX) / 2;
					} else if (tileTypeHere == 6) {
						X -= velocityX / 2;
						Y += Math.abs(velocityX) / 2;
					}
				}

				if ((((g() == 1) || (g() == 7)) && (facing == FLAG_FACE_RIGHT))
						|| ((g() == 14) && (facing == FLAG_SIDE))) {
					if (tileTypeHere == 6) {
						X -= velocityX / 2;
						Y -= Math.abs(velocityX) / 2;
					} else if (tileTypeHere == 5) {
						X -= velocityX / 2;
						Y += Math.abs(velocityX) / 2;
					}
				}

				break;
			case 7:
			case 8:
				break;
			default:
				return;
		}

		if (tileTypeHere != 8) {
			if (g() == 5) {
				if (velocityY >= (Game.eq - 4)) {
					accelY = 0;
				}
			} else if ((g() == 4)) {
				if (velocityY >= (Game.eq - 4)) {
					accelY = 0;
				}
			}
		}

		if ((g() == 4) || (g() == 5) || (g() == 11)) {
			if (Y <= intendedY) {
				setState(6, true);
				Y += intendedY - Y;
			} else if (Y > intendedY) {
				setState(6, true);
				Y -= Y - intendedY;
			}
		}

		velocityY += accelY;
		Y += velocityY + velocityZ;
	}

	private void resolveFall(int tileTypeHere, int intendedY) {
		if (tileTypeHere == 0) {
			if (kind == 3) {
				if ((g() == 0) || (g() == 1) || (g() == 2) || (g() == 3)) {
					accelY = 3;

					if (velocityY >= (Game.eq - 1)) {
						accelY = 0;
					}
				}
			} else {
				// accelY is 3 until velocityY reaches Game.eq - 1. Kind 3 gets it only in states 0
				// to 3.
				accelY = 3;

				if (velocityY >= (Game.eq - 1)) {
					accelY = 0;
				}
			}

			velocityY = (velocityY + accelY);
			Y += velocityY + velocityZ;
		} else if ((tileTypeHere == 1) || (tileTypeHere == 2)) {
			if (Y <= intendedY) {
				Y += intendedY - Y;
				accelY = 0;
			} else {
				Y -= Y - intendedY;
			}
		} else if (tileTypeHere == 3) {
			velocityY += accelY;
			Y += velocityY + velocityZ;
		}
	}

	public int tileUnderFeet() {
		return tileAt(X + velocityX + accelX, Y + velocityY + accelY);
	}

	private int tileHere() {
		return tileAt(X, Y);
	}

	private int tileAheadRight() {
		return tileAt(((X + velocityX + accelX) + Game.ep), (Y + velocityY + accelY));
	}

	private int tileAheadLeft() {
		return tileAt(((X + velocityX + accelX) - Game.ep), (Y + velocityY + accelY));
	}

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

	public void onUse() {
		switch (kind) {
			case 3:
			case 5:
			case 22:
			case 27:
				try {
					actorAt(kind).tier = (byte) Game.p;
					Game.a(actorAt(kind));
				} catch (PathException E) {
					E.printStackTrace();
				}

				break;
		}
	}

	private void interact() {
		// 92 is 0x40 | 0x10 | 0x08 | 0x04. Because it holds 0x10 and 0x40, clearing it also sets
		// those bits on any mount, drops the mount and calls Game.c().
		setFlag(92, false);

		switch (kind) {
			case 1:
				beginPhase();

				break;
			case 2:
				updateBehavior();

				break;
			case 0:
				beginRound();

				break;
		}
	}

	public void update() {
		if (Game.a().l) {
			return;
		}

		if (Game.ac || Game.bm || Game.dr || Game.bh || Game.dg || Game.dj || Game.dn) {
			if ((kind == 17) && (Game.F == 0)) {
				if ((actorAt(17)).hp > 0) {
					setState(0, true);
				} else {
					setState(15, true);
				}
			}
		} else {
			// While a phase runs, only kind 1 actors update.
			if (Game.eW && (kind != 1)) {
				return;
			}

			if (hasFlag(0x40)) {
				return;
			}

			// Flag 0x80 stops f() but not the per-kind logic.
			if (!hasFlag(0x80)) {
				f();
			}

			// With FLAG_SIDE set, f() still runs but the per-kind logic does not.
			if (hasFlag(FLAG_SIDE)) {
				return;
			}

			switch (kind) {
				case 1:
					updatePhase();
					break;
				case 0:
					endRound();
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
					if (Game.W) {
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
					clampToPlayerBox();
					break;
				case 19:
					clampXToPlayer();
					break;
			}

			if (Game.K) {
				Game.I.X = Game.J.X;
			}
		}
	}

	private void updateHelper() {
		Actor A = null;

		A = player;

		if (overlaps(buildHitBox(), A.buildHitBox())) {
			if (Game.j(144) && (g() == 0 || g() == 2)) {
				setState(g() + 1, true);

				return;
			}
		}

		if (g() == 1 || g() == 3) {
			faceTarget();
		} else {
			return;
		}

		Actor actor = null;

		if ((actor = linkedActor(1)).hasFlag(FLAG_SIDE) && (targetIndex == -1)) {
			actor.interact();

			if (actor.Y != actor.Z) {
				actor.Y = Z;
				actor.velocityX = 0;
			}

			targetIndex = actor.index;
			Game.d();

			return;
		} else if (hasFlag(32)) {
			targetIndex = -1;

			return;
		}
	}

	private void updateWalk() {
		switch (g()) {
			case 0:
				if (ab) {
					setState(1, true);
				}

				break;
			case 1:
				if (!hasFlag(FLAG_SIDE) && ab) {
					setState(2, true);
				}

				break;
			case 2:
				if (ab) {
					setFlag(16, true);
				}
		}

		moveAndCollide();
	}

	private void findTarget() {
		for (int i = 0; i < Game.fg; i++) {
			final Actor actor;

			if ((actor = Game.ff[i]) != this && actor.owner != this && owner != actor
					&& !hasFlag(FLAG_SIDE) && (aa.b & 8) != 0) {
				if (((actor.aa.b & 4) == 0 || (aa.b & 4) == 0)
						&& (owner == null || (owner.aa.b & 4) == 0
								|| (actor.aa.b & 4) == 0)) {
					if (actor.owner == null || actor.owner.aa == null
							|| (actor.owner.aa.b & 4) == 0
							|| (aa.b & 4) == 0) {
						// hasTarget stays true until the caller clears it, so only one target is
						// taken per frame.
						if (overlaps(actor.a(actor.hasFlag(1)),
								b(hasFlag(1)))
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

	private static Player actorAt(int i) {
		return Game.c(i);
	}

	private void initProjectile() {
		stats = new Player();
		stats.copyFrom(Game.c(kind));
	}

	private void interactLinked(int slot) {
		setFlag(FLAG_SIDE, true);

		Actor linked;

		if ((linked = linkedActor(slot)) != null) {
			linked.interact();
		}
	}

	private void dealDamage() {
		if (kind != 17) {
			if ((actorAt(17)).hp > 0) {
				// This caps the stored value, not just the amount awarded. Experience is given
				// only while the player's hp is above 0.
				if (actorAt(kind).expToNext >= 100) {
					actorAt(kind).expToNext = 100;
				}

				actorAt(player.kind).addExp(actorAt(kind).expToNext);
			}
		}

		// From here on, update returns early and render draws nothing for this actor.
		setFlag(0x40, true);
		endAttack();
	}

	private void endAttack() {
		setFlag(64, true);

		final Actor effectActor;

		(effectActor = Game.g(24)).setFlag(FLAG_SIDE, false);
		effectActor.setFlag(16, false);
		spawnParticles(2);
	}

	/**
	 * Records a position in Game.y and Game.z, with kind 27 offset 125 to the right.
	 * spawnParticles, resetToSpawn and updateItem read it later.
	 */
	private void faceTarget() {
		if (kind == 27) {
			Game.y = X + 125;
			Game.z = Y;
		} else {
			Game.y = X;
			Game.z = Y;
		}
	}

	private void applyHitDamage() {
		// The amount is the target's defense minus a tenth of this actor's luck. Defense 30 and
		// luck 45 give 26. It is applied only when the roll is below dodge.
		int damageAmount = (actorAt(target.kind).defense - (actorAt(kind).luck / 10));

		if (Game.a(0, 1, 100) < actorAt(kind).dodge) {
			actorAt(kind).changeHp(-damageAmount);
		}
	}

	private void counterAttack() {
		if (target.kind == 17) {
			Game.cs++;
			rollDamage();
		}
	}

	private void rollDamage() {
		rollCrit();

		int keyDamage = 0;

		keyDamage = actorAt(17).defense;
		keyDamage += Game.aH.a();

		// A critical adds half, so 20 becomes 30.
		if (critical) {
			keyDamage += keyDamage / 2;

			Actor C;

			(C = Game.g(30)).setFlag(FLAG_SIDE, false);
			C.setFlag(16, false);
			C.mode = 1;
			Game.a("\uFF01\uFF01\u66B4\u51FB \uFF01\uFF01");
			critical = false;
		}

		// stats is created only in initProjectile, through onEnter for kinds 3, 5, 22, 26 and 27.
		// Any caller must have gone through that.
		if (Game.a(0, 1, 100) < actorAt(kind).dodge) {
			stats.changeHp(-keyDamage);
		}
	}

	private void rollCrit() {
		if (Game.a(0, 1, 100) < actorAt(target.kind).magic) {
			critical = true;
		} else {
			critical = false;
		}
	}

	private void updateCombat() {
		findTarget();
		tick++;

		if (hasTarget) {
			if ((target.aa.b & 4) == 4) {
				byte facingLeft = 0;

				facingLeft = (byte) ((target.kind == 27) ? FLAG_SIDE : ((target.X < X) ? FLAG_FACE_RIGHT : FLAG_SIDE));
				facing = facingLeft;

				if (actorAt(17).hp > 0) {
					if ((target.kind != 11) && (Game.F == 0)) {
						setState(14, true);
					}
				}

				applyHitDamage();
			}

			target = null;
			hasTarget = false;
		}

		if (Game.F == 0) {
			switch (g()) {
				case 0:
					// tick is zeroed when an attack ends. An attack input within the next four
					// frames uses the advanced step, and on the fifth frame the combo falls back
					// to step 1.
					if (tick % 5 == 0) {
						comboStep = 1;
					}

					if (Game.j(4096)) {
						facing = FLAG_FACE_RIGHT;
						attacking = true;
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.d();
					} else if (Game.j(260)) {
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.d();
					} else if (Game.j(8192)) {
						facing = FLAG_SIDE;
						attacking = true;
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.d();
					} else if (Game.h(2056)) {
						if (tileUnderFeet() != 0) {
							setState(12, true);
						}
					} else if (Game.i(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						setState(7, true);
						Game.d();
					} else if (Game.h(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						setState(1, true);
					} else if (Game.i(1024 | 2)) {
						facing = FLAG_SIDE;
						setState(7, true);
						Game.d();
					} else if (Game.h(1024 | 2)) {
						facing = FLAG_SIDE;
						setState(1, true);
					} else if (Game.j(16 | 128)) {
						switch (Game.H) {
							case 0:
								if (comboStep == 1) {
									setState(8, true);
								} else if (comboStep == 2) {
									setState(9, true);
								} else if (comboStep == 3) {
									setState(10, true);
									Game.b(3);
								}
								
								break;
						}
					}

					break;
				case 12:
					if (Game.j(16 | 128)) {
						setState(13, true);
					} else if (Game.j(260)) {
						setState(0, true);
					} else if (Game.j(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						setState(12, true);
					} else if (Game.j(1024 | 2)) {
						facing = FLAG_SIDE;
						setState(12, true);
					} else if (Game.j(8 | 2048)) {
						if (tileUnderFeet() == 1) {
							Y += Game.eq;
							setState(4, true);
						}
					}

					break;
				case 13:
					if (ab) {
						setState(12, true);
					}

					break;
				case 1:
					if (tick % 4 == 0) {
						comboStep = 2;
					}

					if (Game.j(4096)) {
						facing = FLAG_FACE_RIGHT;
						attacking = true;
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.d();
					} else if (Game.j(260)) {
						grabbed = false;
						canAttack = true;
						setState(2, true);
						Game.d();
					} else if (Game.j(8192)) {
						facing = FLAG_SIDE;
						attacking = true;
						canAttack = true;
						grabbed = false;
						setState(2, true);
						Game.d();
					} else if (Game.j(2 | 1024)) {
						if (facing != FLAG_SIDE) {
							facing = FLAG_SIDE;
							setState(0, true);
						}
					} else if (Game.j(1 | 512)) {
						if (facing != FLAG_FACE_RIGHT) {
							facing = FLAG_FACE_RIGHT;
							setState(0, true);
						}
					} else if (Game.j(16 | 128)) {
						switch (Game.H) {
							case 0:
								if (comboStep == 1) {
									setState(8, true);
								} else if (comboStep == 2) {
									setState(9, true);
								} else if (comboStep == 3) {
									setState(10, true);
									Game.b(3);
								}
								break;
						}
					}

					if (Game.k(1539)) {
						setState(0, true);
					}

					break;
				case 2:
				case 3:
				case 4:
					if (attacking) {
						if (facing == FLAG_SIDE) {
							if (tileAheadRight() != 3) {
								if (g() == 2) {
									velocityX = 6;
								} else if (g() == 3) {
									velocityX = 4;
								} else if (g() == 4) {
									velocityX = 7;
								}
							}
						} else if (facing == FLAG_FACE_RIGHT) {
							if (tileAheadLeft() != 3) {
								if (g() == 2) {
									velocityX = -6;
								} else if (g() == 3) {
									velocityX = -4;
								} else if (g() == 4) {
									velocityX = -7;
								}
							}
						}
					}

					if (Game.i(1024 | 2)) {
						facing = FLAG_SIDE;
						setState(7, true);
						Game.d();
					} else if (Game.h(1024 | 2)) {
						facing = FLAG_SIDE;
						// The limit is checked before adding 2, so 9 becomes 11.
						if (velocityX < 10) {
							velocityX += 2;
						}
					} else if (Game.i(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						setState(7, true);
						Game.d();
					} else if (Game.h(512 | 1)) {
						facing = FLAG_FACE_RIGHT;
						if (velocityX > -10) {
							velocityX -= 2;
						}
					} else if (Game.j(16 | 128)) {
						setState(11, true);
					} else if (Game.h(260) || Game.h(8192) || Game.h(4096)) {
						if (canAttack) {
							canAttack = false;
							setState(3, true);
						}
					}

					break;
				case 14:
					if (ab) {
						if ((actorAt(kind)).hp > 0) {
							setState(0, true);
						}
					}

					if ((actorAt(kind)).hp <= 0) {
						setState(15, true);
					}

					break;
				case 15:
					if (ab) {
						if ((actorAt(kind)).hp > 0) {
							setState(0, true);
						}
					}

					break;
				case 6:
					if (ab) {
						attacking = false;
						setState(0, true);
					}

					break;
				case 7:
					if (ab) {
						grabbed = false;
						setState(4, true);
					}

					break;
				case 8:
				case 9:
				case 10:
					if (ab) {
						tick = 0;

						// When an attack ends, the step goes 1, 2, 3, then 4. Step 4 starts no
						// attack, and a value above 3 wraps to 1 on the next finish.
						int nextCombo = comboStep;
						int next = 0;

						if (nextCombo > 3) {
							next = 1;
							nextCombo = next;
						} else {
							next = nextCombo + 1;
						}

						comboStep = next;
						setState(0, true);
					}

					break;
				case 11:
					if (ab) {
						setState(0, true);
					}

					break;
				default:
					if (ab) {
						tileUnderFeet();
					}

					break;
			}
		}

		moveAndCollide();
	}

	private void updateIdleFollow() {
		if (g() != 0) {
			return;
		}

		followPlayer();
	}

	private void followPlayer() {
		tick++;

		int diffX = 0;

		final int leftX = player.X - 20;
		final int rightX = player.X + 20;
		final int diffY = player.Y - 53;
		int direction = 0;

		// The goal is 20 pixels behind the player's facing and 53 above.
		if ((player.facing == FLAG_SIDE) || (player.facing == FLAG_NONE)) {
			direction = leftX;
		} else {
			direction = rightX;
		}

		// A gap of 132 or more snaps. A gap of 20 to 131 moves 6, 10 to 19 moves 3, and below 10
		// moves 1 every other tick.
		if (direction > X) {
			if (((diffX = direction - X) >= 132)) {
				X = direction;
			} else if ((diffX >= 20) && (diffX < 132)) {
				X += 6;
			} else if ((diffX >= 10) && (diffX < 20)) {
				X += 3;
			} else if ((diffX >= 0) && (diffX < 10)) {
				if (tick % 2 == 0) {
					X += 1;
				}
			}
		} else if (direction < X) {
			if (((diffX = X - direction) >= 132)) {
				X = direction;
			} else if ((diffX >= 20) && (diffX < 132)) {
				X -= 6;
			} else if ((diffX >= 10) && (diffX < 20)) {
				X -= 3;
			} else if ((diffX >= 0) && (diffX < 10)) {
				if (tick % 2 == 0) {
					X -= 1;
				}
			}
		}

		if (diffY > Y) {
			if ((diffY - Y >= 0) && (diffY - Y < 5)) {
				if (tick % 2 == 0) {
					Y += 1;
				}
			} else if ((diffY - Y >= 5) && (diffY - Y < 25)) {
				Y += 2;
			} else if (diffY - Y >= 25) {
				Y += 5;
			}

			// A vertical gap still at 104 or more after the step snaps straight to the goal.
			if (diffY - Y >= 104) {
				Y = diffY;
			}
		} else if (diffY < Y) {
			if ((Y - diffY >= 0) && (Y - diffY < 5)) {
				if (tick % 2 == 0) {
					Y -= 1;
				}
			} else if ((Y - diffY >= 5) && (Y - diffY < 25)) {
				Y -= 2;
			} else if (Y - diffY >= 25) {
				Y -= 5;
			}

			if (Y - diffY >= 104) {
				Y = diffY;
			}
		}
	}

	private void updateSoldier() {
		findTarget();

		if (hasTarget) {
			if ((target.aa.b & 4) == 0) {
				if (target.X > X) {
					setState(9, true);
				} else {
					setState(8, true);
				}

				counterAttack();
			}

			hasTarget = false;
			target = null;
		}

		switch (g()) {
			case 0:
			case 1:
				// The box is 88 by 10 for chasing and 60 by 10 for attacking.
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
				if (!isNearby(player, 60, 10)) {
					if (ab) {
						setState((g() - 2), true);
					}
				} else {
					if (ab) {
						setState((g() - 4), true);
					}
				}

				break;
			case 2:
			case 3:
				if (ab) {
					setState((g() - 2), true);
				}

				break;
			case 6:
			case 7:
				if (ab) {
					faceTarget();
					dealDamage();

					switch (kind) {
						case 22:
						case 3:
							interactLinked(3);
							break;
					}
				}

				break;
			case 8:
			case 9:
				faceTarget();

				if (ab) {
					if (stats.hp <= 0) {
						setState((g() - 2), true);
					} else {
						setState((g() - 8), true);
					}
				}
		}

		moveAndCollide();
	}

	private void chooseAttack() {
		tick++;

		if (player.X > X) {
			// Every 12th tick takes states 4 or 5, otherwise states 0 or 1.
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

	private void updateIdleWander() {
		if (tileHere() == 0) {
			return;
		}

		if (Game.a(0, 0, 100) < 20) {
			if (Game.a(0, 0, 100) > 50) {
				wanderRandomly();
			} else {
				setState((g() + 2), true);
			}
		}
	}

	private void wanderRandomly() {
		// Dividing by 100 maps 0 to 399 onto states 0 to 3.
		setState(Game.a(0, 0, 399) / 100, true);
	}

	private void chaseHorizontal() {
		if (tileHere() == 0) {
			return;
		}

		int diffX = 0;

		if ((diffX = Math.abs(X - player.X)) >= Math.abs(Y - player.Y)) {
			if (diffX > 0) {
				if (X > player.X) {
					setState(2, true);
				} else {
					setState(3, true);
				}
			}
		}
	}

	private void updateBoss() {
		tick++;
		findTarget();

		if (hasTarget) {
			if ((target.aa.b & 4) == 0) {
				if (!enraged) {
					tick = 0;
				}

				if (target.X > X) {
					setState(17, true);
				} else {
					setState(16, true);
				}

				counterAttack();
			}

			hasTarget = false;
			target = null;
		}

		switch (g()) {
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
				if (ab) {
					setState((g() - 4), true);
				}

				break;
			case 12:
			case 13:
				if (ab) {
					setState((g() - 12), true);
					tryAttackPlayer();
				}

				break;
			case 14:
			case 15:
				if (ab) {
					setState((g() - 14), true);
				}

				break;
			case 2:
			case 3:
				if (ab) {
					// States run in left/right pairs: 2 and 3 lead to 18 and 19, a hit in 16 or 17
					// returns to 0 or 1, and hp at 0 leads to 20.
					setState((g() + 16), true);
				}

				break;
			case 16:
			case 17:
				if (ab) {
					if (stats.hp > 0) {
						enraged = true;
						setState((g() - 16), true);
					} else {
						setState(20, true);
					}
				}

				break;
			case 18:
			case 19:
				if (ab) {
					enraged = false;
					tryAttackPlayer();
				}

				break;
			case 20:
				if (ab) {
					dealDamage();
					interactLinked(3);
				}
		}

		if (enraged) {
			// While enraged, a charge starts every 25 to 45 ticks.
			if (tick % Game.a(0, 25, 45) == 0) {
				if (player.X > X) {
					setState(3, true);
				} else {
					setState(2, true);
				}
			}
		}

		moveAndCollide();
	}

	private void tryAttackPlayer() {
		if (tileHere() == 0) {
			return;
		}

		// The actor jumps to nearRange (80%) or farRange beside the player. If the landing tile is
		// 3 or -1 it switches to the other side, which is not checked.
		if (tick % Game.a(0, 30, 50) == 0) {
			int offset = nearRange;
			if (Game.a(0, 0, 100) < 80) {
				offset = nearRange;
			} else {
				offset = farRange;
			}

			if (Game.a(0, 0, 100) < 50) {
				this.X = (player.X - offset);

				if ((this.tileHere() == 3) || ((this.tileHere() == -1))) {
					this.X = (player.X + offset);
					setState(4, true);
				} else {
					setState(5, true);
				}
			} else {
				this.X = (player.X + offset);

				if (this.tileHere() == 3 || this.tileHere() == -1) {
					this.X = (player.X - offset);
					setState(5, true);
				} else {
					setState(4, true);
				}
			}
		}
	}

	private void chooseAttackStyle() {
		if (tileHere() == 0) {
			return;
		}

		if (isNearby(player, nearRange, 100)) {
			setState((g() + 14), true);
		} else {
			setState((g() + 12), true);
		}
	}

	private void turnToward() {
		if (tileHere() == 0) {
			return;
		}

		if (player.X > X) {
			setState(1, true);
		} else {
			setState(0, true);
		}
	}

	private void updateArcher() {
		findTarget();
		if (hasTarget) {
			if (((target.aa.b & 4) == 0)) {
				if (g() == 0) {
					if (target.X > X) {
						setState(2, true);
					} else {
						setState(1, true);
					}
				}
			}

			target = null;
			hasTarget = false;
		}

		switch (g()) {
			case 1:
			case 2:
				if (ab) {
					setState((g() + 2), true);
				}

				break;
			case 3:
			case 4:
				if (ab) {
					faceTarget();
					interactLinked(1);
				}
				
				break;
		}

		moveAndCollide();
	}

	private void updateFollower() {
		findTarget();

		switch (g()) {
			case 2:
			case 4:
				this.handleApproach();
				break;
			case 1:
				if (ab) {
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
			if (g() == 4) {
				setState(1, true);
			}
		} else {
			if (g() == 2) {
				setState(3, true);
			}
		}
	}

	private void updateScout() {
		switch (g()) {
			case 0:
				if (ab) {
					setState(3, true);
					setFlag(FLAG_SIDE, true);
				}

				break;
			case 1:
				if (ab) {
					setState(2, true);
					setFlag(FLAG_SIDE, true);
				}

				break;
			case 2:
				if (ab) {
					setState(0, true);
				}

				break;
			case 3:
				setState(1, true);
		}
	}

	private void updateNpc() {
		switch (g()) {
			case 0:
				byte ranState = 0;

				// Every comparison draws a fresh number, so these ranges do not split a single
				// roll. A later match overwrites an earlier one, and if none matches the state
				// stays 0.
				if (Game.a(0, 0, 100) < 10) {
					ranState = 1;
				}

				if ((Game.a(0, 0, 100) > 10) && (Game.a(0, 0, 100) < 20)) {
					ranState = 2;
				}

				if ((Game.a(0, 0, 100) > 20) && (Game.a(0, 0, 100) < 55)) {
					ranState = 3;
				}

				if ((Game.a(0, 0, 100) > 55) && (Game.a(0, 0, 100) < 75)) {
					ranState = 4;
				}

				if ((Game.a(0, 0, 100) > 75) && (Game.a(0, 0, 100) < 100)) {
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
				X = player.X;
				Y = player.Y - 65;

				if (ab) {
					setFlag(16, true);
					setFlag(FLAG_SIDE, true);
				}
		}

		moveAndCollide();
	}

	private void resetToSpawn() {
		X = Game.y;
		Y = Game.z - 45;
	}

	private void updateStanding() {
		Actor A = null;

		A = player;

		if (overlaps(buildHitBox(), A.buildHitBox())) {

			if ((g() == 1) || (g() == 2) || (g() == 3) || (g() == 4) || (g() == 5) || (g() == 9)) {
				this.interactLinked(1);
			}
		}
	}

	private static void spawnParticles(int 招数) {
		for (int i = 0; i < 招数; i++) {
			final Particle particle;

			(particle = new Particle()).a = Game.y - i * 15;
			particle.b = Game.z - 60 - i * 15;
			particle.c = 8 - i * 4;
			particle.d = 8 - i * 4;
			Game.B.addElement(particle);
		}
	}

	private void updateTrap() {
		findTarget();

		if (hasTarget) {
			if ((target.aa.b & 4) == 0) {
				if (target.X > X) {
					setState(2, true);
				} else {
					setState(1, true);
				}
			}

			hasTarget = false;
			target = null;
		}

		switch (g()) {
			case 1:
			case 2:
				if (ab) {
					switch (kind) {
						case 25:
							this.faceTarget();
							this.endAttack();
							
							interactLinked(2);
							
							break;
					}
				}
				
				break;
			case 3:
			case 4:
				if (ab) {
					this.faceTarget();
					this.endAttack();
					
					break;
				}
		}

		moveAndCollide();
	}

	private void pushPlayerAside() {
		final byte offset = 0x10;

		// The vertical window is shifted 16 below the frame box.
		if (player.Y > (this.buildFrameBox()[1] + offset)
				&& player.Y < (this.buildFrameBox()[3] + offset)) {
			if (player.X > this.buildFrameBox()[0]
					&& player.X < this.buildFrameBox()[2]) {
				if (player.X < (this.X
						- (this.buildFrameBox()[2] - this.buildFrameBox()[0])
								/ 2 + offset)) {
					player.X = (this.buildFrameBox()[0]);
				} else if (player.X > (this.X
						+ (this.buildFrameBox()[2] - this.buildFrameBox()[0])
								/ 2 - offset)) {
					player.X = this.buildFrameBox()[2];
				}
			}
		}
	}

	private void carryPlayer() {
		if (!grabbed) {
			if (player.Y >= this.buildFrameBox()[1]) {
				if (player.Y < (this.buildFrameBox()[3] + 16)
						&& player.X > this.buildFrameBox()[0]) {
					if (player.X < this.buildFrameBox()[2]) {
						if (player.Y >= this.buildFrameBox()[1]) {
							if (player.Y <= (this.buildFrameBox()[1] + 16)) {
								// Only a player in states 4, 5 or 11 within 16 pixels of the top
								// is caught, snapped to the top and set to state 6. Standing
								// states are only snapped.
								if ((player.g() == 5) || (player.g() == 4)
										|| (player.g() == 11)) {
									player.grabbed = true;
									this.grabbed = true;
									player.Y = this.buildFrameBox()[1];
									player.setState(6, true);
								}
							}
						}

						if (player.g() == 0 || player.g() == 1) {
							player.Y = this.buildFrameBox()[1];
						}
					}
				}
			}
		}
		// The carry ends once the player leaves the box horizontally or the 16-pixel band below
		// it.
		if (grabbed) {
			if (player.X <= this.buildFrameBox()[0]
					|| player.X >= this.buildFrameBox()[2]) {
				player.grabbed = false;
				this.grabbed = false;
			}

			if (player.Y < this.buildFrameBox()[1]
					|| player.Y >= (this.buildFrameBox()[3] + 16)) {
				player.grabbed = false;
				this.grabbed = false;
			}
		}
	}

	private void initOscillation() {
		boundWidth = Math.abs(clampBox[2] - clampBox[0]);
		boundHeight = Math.abs(clampBox[3] - clampBox[1]);
		boundLeft = X - (boundWidth / 2);
		boundRight = X + (boundWidth / 2);
		boundTop = Y - (boundHeight / 2);
		boundBottom = Y + (boundHeight / 2);

		if (boundWidth < boundHeight) {
			Y = boundTop;
		} else if (boundWidth > boundHeight) {
			X = boundLeft;
		}
	}

	private void updateOscillation() {
		switch (g()) {
			case 0:
				if (ab) {
					setState(0, true);
				}
				break;
			case 1:
				if (ab) {
					setState(1, true);
				}
			default:
				break;
		}

		// The bounds lie 2 * (width / 2) apart, which is always even, so the 2-pixel steps land
		// exactly on them. Width 50 or 51 both give 25 steps each way. If width and height are
		// equal, neither branch moves the actor.
		if (boundWidth < boundHeight) {
			if ((Y >= boundTop) && (!this.turnedBack)) {
				Y += 2;

				if (Y == boundBottom) {
					this.turnedBack = true;
				}
			} else if (Y <= boundBottom && this.turnedBack) {
				Y -= 2;

				if (Y == boundTop) {
					this.turnedBack = false;
				}
			}
		}

		if (boundWidth > boundHeight) {
			if ((X >= boundLeft) && (!this.turnedBack)) {
				X += 2;

				if (this.grabbed) {
					player.X += 2;
				}

				if (X == boundRight) {
					this.turnedBack = true;
				}
			} else if (X <= boundRight && this.turnedBack) {
				X -= 2;

				if (this.grabbed) {
					player.X -= 2;
				}

				if (X == boundLeft) {
					this.turnedBack = false;
				}
			}
		}

		moveAndCollide();
	}

	private void updateShooter() {
		this.tick++;
		findTarget();

		if (hasTarget) {
			if ((target.aa.b & 4) == 0) {
				setState(4, true);
				this.counterAttack();
			}

			target = null;
			hasTarget = false;
		}

		switch (g()) {
			case 0:
				if (ab) {
					// Distance is measured from 130 pixels right of X.
					if (Math.abs((X + 130) - player.X) < 150) {

						if (Math.abs((X + 130) - player.X) < 90) {
							if (tick % Game.a(0, 2, 7) == 0) {
								setState(0 + Game.a(0, 1, 4), true);
							}
						} else if (Math.abs((X + 130) - player.X) >= 90) {
							if (tick % Game.a(0, 4, 8) == 0) {
								setState(0 + Game.a(0, 2, 4), true);
							}
						}
					}
				}

				break;
			case 1:
			case 2:
			case 3:
				if (h() == 21) {
					Game.b(3);
				}

				if (ab) {
					setState(0, true);
				}
				break;
			case 4:
				this.faceTarget();
				
				if (ab) {
					if (stats.hp > 0) {
						setState(0, true);
					} else {
						setState(5, true);
					}
				}
				
				break;
			case 5:
				if (ab) {
					this.dealDamage();
					this.interactLinked(3);
				}
		}
	}

	private void updateItem() {
		switch (g()) {
			case 0:
				// Mode 1 places the item at the recorded point, mode 2 above the player and mode 3
				// on the player. The mode is then used as the state.
				switch (this.mode) {
					case 1:
						X = Game.y;
						Y = Game.z - 45;

						break;
					case 2:
						X = player.X;
						Y = (player.Y - 45);

						break;
					case 3:
						X = player.X;
						Y = (player.Y + 1);
				}

				this.setState(this.mode, true);

				return;
			case 1:
				if (ab) {
					this.setFlag(16, true);
					this.setFlag(FLAG_SIDE, true);
	
					setState(0, true);

					return;
				}
				
				break;
			case 2:
				if (ab) {
					this.setFlag(16, true);
					this.setFlag(FLAG_SIDE, true);
					setState(0, true);
				}

				break;
			case 3:
				if (ab) {
					this.setFlag(16, true);
					this.setFlag(FLAG_SIDE, true);
					setState(0, true);
				}
		}
	}

	public void render(Graphics g) {
		// 80 is 0x40 | 0x10. The actor is drawn only when neither is set.
		if (!hasFlag(80)) {
			Sprite actor;

			if (kind == 24) {
				actor = Game.g(4);

				for (int i = 0; i < Game.B.size(); i++) {
					final Particle particle = (Particle) Game.B.elementAt(i);

					a(g, particle.a - Game.dS, particle.b - Game.dT,
							hasFlag(1),
							hasFlag(2));

					// Each particle homes on Game.g(4) and is removed once it is within 10 pixels
					// on both axes.
					if (particle.a > actor.X) {
						particle.a -= particle.c;
					} else if (particle.a < actor.X) {
						particle.a += particle.c;
					}

					if (particle.b > actor.Y) {
						particle.b -= particle.d;
					} else if (particle.b < actor.Y) {
						particle.b += particle.d;
					}

					if (particle.a < (actor.X + 10)) {
						if (particle.a > (actor.X - 10)) {
							if (particle.b < (actor.Y + 10)) {
								if (particle.b > (actor.Y - 10)) {
									Game.B.removeElementAt(i);
									Game.aH.a(10);

									Game.a("吸收魔力");
								}
							}
						}
					}
				}

				return;
			}

			a(g, (X - Game.dS), (Y - Game.dT), hasFlag(1),
					hasFlag(2));
		}
	}
}
