package unnamed;

/**
 * Positions, velocities and bounce factors are 16.16 fixed point: 65536 is one whole unit, and >>
 * 16 gives whole units.
 */
public final class Actor implements GameConstants {
	int kind, index, anchor, flags, posX, posY, drawLayer;

	byte[] state;

	short[] shortParams;

	int[] intParams;

	int[] bounds = new int[4];

	byte command;

	private boolean active2 = false;

	byte mode;

	boolean active, alive;

	private int cooldown;

	boolean hit;

	static int frameCounter = 0;

	boolean dead;

	int target = -1;

	private static int idleTime;

	static Actor carried;

	static Actor selectedUnit;

	private static long deadline;

	private static boolean paused = false;

	int moveIndex;

	int subState;

	private int animFrame;

	static boolean cheatsEnabled = false;

	private static boolean bossMode = false;

	static boolean alarm = false;

	static int cooldownA = 0;

	private static long cooldownMs = 2000;

	static boolean dirty = false;

	static int[] counts = new int[4];

	static int cooldownD = 0;

	private static int lastHitId = 0;

	static long totalTime = 0;

	int velocityX, velocityY;

	private int speed, decay, bounceX, bounceY;

	private boolean autoPlay = true;

	private static int chargeCount = 0;

	boolean isLocked;

	private int ticksSinceShot = 0;

	private int shotsFired = 0;

	private boolean resolveCollision(Actor other, int dir) {
		switch (kind) {
		case 1:
			return false;
		case 7:
			if ((other.kind != 11) && (other.kind != 23) && (other.kind != 24)
					&& (other.kind != 26)) {
				return false;
			}
			return true;
		case 9:
		case 12:
		case 13:
			return false;
		case 11:
		case 15:
		case 23:
			return true;
		case 27:
			return true;
		case 28:
			return false;
		default: {
			Actor a = other;
			Actor b = this;
			int velA, velB;
			int moveX, moveY, force;
			switch (dir) {
			case 0:
			case 1:
				velA = (int) (((long) a.velocityX * a.speed) >> 16);
				velB = (int) (((long) b.velocityX * b.speed) >> 16);
				a.velocityY = (int) (((long) a.velocityY * a.decay) >> 16);
				if (Math.abs(a.velocityY) < 39321)
					a.velocityY = 0;
				// A zero velocity counts as negative here. If both move the same way and the other
				// is no faster than this one, nothing is exchanged.
				if ((velA > 0 ? 1 : -1) == (velB > 0 ? 1 : -1)
						&& Math.abs(a.velocityX) <= Math.abs(b.velocityX)) {
					return true;
				}
				// force is delta velocity halved
				force = Math.abs(velA - velB) >= 39321 ? (int) (((long) (velA - velB) << 15) >> 16)
						: velA - velB;
				moveX = force;
				moveY = 0;
				break;
			case 2:
			case 3:
				velA = (int) (((long) a.velocityY * a.speed) >> 16);
				velB = (int) (((long) b.velocityY * b.speed) >> 16);
				a.velocityX = (int) (((long) a.velocityX * a.decay) >> 16);
				if (Math.abs(a.velocityX) < 39321)
					a.velocityX = 0;
				if ((velA > 0 ? 1 : -1) == (velB > 0 ? 1 : -1)
						&& Math.abs(a.velocityY) <= Math.abs(b.velocityY)) {
					return true;
				}
				force = Math.abs(velA - velB) >= 39321 ? (int) (((long) (velA - velB) << 15) >> 16)
						: velA - velB;
				moveY = force;
				moveX = 0;
				break;
			default:
				moveY = 0;
				moveX = 0;
				break;
			}

			// Equal and opposite pushes, but addVelocity divides by each actor's own speed, so the
			// slower-scaled actor changes more; speed must be non-zero or the division throws.
			b.addVelocity(moveX, moveY);
			a.addVelocity(-moveX, -moveY);

			if (Math.abs(a.velocityX) + Math.abs(a.velocityY) < 39321)
				a.resetVelocity();
			if (Math.abs(b.velocityX) + Math.abs(b.velocityY) < 39321)
				b.resetVelocity();
			return true;
		}
		}
	}

	private void bounceOff(Actor b, int dir) {

		int MIN_BOUNCE_SPEED = 39321;
		int SAFE_MARGIN = 65536;

		// ─────────────────────────────────────────
		// Locked → bounce only this one
		// ─────────────────────────────────────────
		if (isLocked) {

			switch (dir) {

			// Horizontal hit
			case 0:
			case 1:
				// A bounce factor of 65536 reflects the full speed; smaller values such as 52428
				// (about 0.8) lose energy on each bounce.
				velocityX = -(int) (((long) velocityX * bounceX) >> 16);
				velocityY = (int) (((long) velocityY * decay) >> 16);

				break;

			// Vertical hit
			case 2:
			case 3:
				velocityX = (int) (((long) velocityX * decay) >> 16);
				velocityY = -(int) (((long) velocityY * bounceY) >> 16);

				break;
			}
		}

		// ─────────────────────────────────────────
		// Free bounce (not locked)
		// ─────────────────────────────────────────
		else {

			switch (dir) {

			// Horizontal hit
			case 0:
			case 1: {

				// Determine push direction
				int pushDir = (velocityX < 0) ? -SAFE_MARGIN : SAFE_MARGIN;

				boolean moved = false;

				// Try to move up first
				if (moveTo(posX + pushDir, posY - SAFE_MARGIN)) {
					moved = true;
				}

				// Else try down
				else if (moveTo(posX + pushDir, posY + SAFE_MARGIN)) {
					moved = true;
				}

				if (moved) {
					// Slight slide instead of bounce
					velocityX = (int) (((long) velocityX * (decay * 30 / 32))
							>> 16);
				}

				// Fallback → true bounce
				else {
					velocityX = -(int) (((long) velocityX * bounceX) >> 16);
					velocityY = (int) (((long) velocityY * decay) >> 16);
				}

				break;
			}

			// Vertical hit
			case 2:
			case 3:

				velocityX = (int) (((long) velocityX * decay) >> 16);
				velocityY = -(int) (((long) velocityY * bounceY) >> 16);

				break;
			}

			if (Math.abs(velocityX) + Math.abs(velocityY) < MIN_BOUNCE_SPEED) {

				resetVelocity();
			}

			if (Math.abs(b.velocityX) + Math.abs(b.velocityY) < MIN_BOUNCE_SPEED) {

				b.resetVelocity();
			}
		}

		// ─────────────────────────────────────────
		// Global stop thresholds
		// ─────────────────────────────────────────

		if (Math.abs(this.velocityX) + Math.abs(this.velocityY)
				< MIN_BOUNCE_SPEED) {

			this.resetVelocity();
		}

		if (Math.abs(b.velocityX) + Math.abs(b.velocityY)
				< MIN_BOUNCE_SPEED) {

			b.resetVelocity();
		}
	}

	final void addVelocity(int vx, int vy) {
		velocityX += (int) (((long) vx << 16) / speed);
		velocityY += (int) (((long) vy << 16) / speed);
	}

	private boolean updateMovement() {
		int level = 65536;
		int accel;

		if (kind == 1 && command == 23) {
			level = 6553;
		} else if (kind == 2) {
			level = Game.weaponStats[mode][4];
		}

		// The scaled level is half of level, so accel = speed * level / 2. Example: speed 65536
		// and level 65536 give 32768. A zero result leaves velocity untouched and reports false.
		if ((accel = (int) ((long) speed * (int) (32768L * level >> 16) >> 16)) == 0) {
			return false;
		}
		// decelerate horizontally
		if (kind == 1 && command == 20) {
			velocityX -= (velocityX > 0 ? 1 : -1) * accel;
		} else if (kind == 27) {
			// Kind 27 ignores accumulated speed: vertical speed is fixed at five times level, and
			// it drifts with the wind only while the cell one unit below is free.
			velocityY = (int) (32768L * level >> 16) * 10;
			velocityX = 0;
			if (!isBlocked(posX, posY + 65536)) {
				velocityX = Game.wind;
				posX += velocityX;
			} else
				velocityX = 0;
		} else {
			velocityY += accel;
		}
		return true;
	}

	private void handleMove(int i, int i2) {
		// Only kinds 2 and 20 explode on contact, using their mode as the effect row; every other
		// kind simply stops.
		if (kind != 2 && kind != 20) {
			resetVelocity();
			return;
		}

		applyImpact(i >> 16, i2 >> 16, mode);
	}

	private void applyImpact(int x, int y, int tile) {
		if (Game.currentUnit != null && Game.currentUnit.state[9] == 1 && WorldMap.pausedFlag) {
			Game.currentUnit.state[9] = 0;
		}

		int radius = Game.weaponStats[tile][2];
		int effect = Game.weaponStats[tile][3];

		switch (tile) {
		case 4: {
			Game.stopSound();
			Game.playSound(2);

			if (bossMode) {
				spawnEffect(x, y, 0);
				spawnCross(x, y, radius);
				Game.playSound(2);

				for (int i = -5; i <= 5; i += 5) {
					Actor a = WorldMap.spawnActor(27);

					if (a != null) {
						a.spawn(27, (x + i) << 16, y << 16);
						// Leaves one step before the 50 limit that tile 34 counts toward.
						a.shotsFired = 49;
					}
				}

				if (carried != null) {
					WorldMap.removeActor(carried.index);
					carried = null;
				}

				Game.vibrate(128);
				// Returning here skips the shared paintDisc, applyForce and relaxSpacing tail
				// below; cases 13, 14, 31 and 34 skip it the same way.
				return;
			}

			Game.vibrate(128);
		}
		// falls through

		case 5: {
			if (carried != null) {
				WorldMap.removeActor(carried.index);
				carried = null;
			}
		}
		// falls through

		case 0: {
			finishAction(true);
			spawnEffect(x, y, 0);
			Game.playSound(21);
			Game.vibrate(80);
			WorldMap.startShake(tile);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 1: {
			spawnEffect(x, y, 1);
			Game.stopSound();
			Game.playSound(21);

			WorldMap.startShake(tile);
			Game.vibrate(80);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 3: {

			spawnEffect(x, y, 3);
			Game.stopSound();
			Game.playSound(21);

			Game.vibrate(80);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 6: {
			spawnEffect(x, y, 6);
			Game.stopSound();
			Game.playSound(2);
			spawnBurst((byte) 7, x, y, 5);
			WorldMap.startShake(tile);
			Game.vibrate(128);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 7: {
			WorldMap.removeActor(this.index);
			spawnEffect(x, y, 7);
			Game.stopSound();
			Game.playSound(2);
			Game.vibrate(32);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 9:
			finishAction(true);
			if (Game.currentUnit.state[15] != 23) {
				spawnEffect(x, y, 9);
				Game.stopSound();
				Game.playSound(21);
				Game.vibrate(80);
			}
			Game.pendingShot = null;

			WorldMap.holdTimer();
			WorldMap.startShake(tile);
			WorldMap.fadeAlpha = 0;
			break;

		case 10:
			Game.chainTimer = 0;
			// Holds the timer only while the combo is still below one less than the limit.
			if (Game.comboCount < Game.currentUnit.getComboLimit() - 1)
				WorldMap.holdTimer();
			spawnEffect(x, y, 10);
			WorldMap.startShake(tile);
			WorldMap.fadeAlpha = 0;
			break;

		case 11:
			spawnEffect(x, y, 11);

			WorldMap.digCrater(x, y, radius);
			spawnCross(x, y, radius);

			Game.stopSound();
			Game.playSound(21);

			Game.vibrate(80);
			for (int i = -15; i < 15; i += 10) {
				Actor a = WorldMap.spawnActor(27);
				if (a != null) {
					a.spawn(27, (x + i) << 16, y << 16);
				}
			}

			WorldMap.startShake(tile);
			Game.vibrate(80);
			WorldMap.fadeAlpha = 0;
			break;

		case 13:
			Game.comboCount++;
			autoPlay = false;
			// chargeCount is static and shared by every actor; it is checked before incrementing,
			// so every 32nd tile-13 impact gives the large burst and restarts the count.
			if (chargeCount > 30) {
				velocityY = 131072;
				chargeCount = 0;
				finishAction(true);
				spawnEffect(x, y, 13);

				WorldMap.digCrater(x, y, 30);

				Game.stopSound();
				Game.playSound(21);

			} else {
				chargeCount++;
				Game.playSound(13);
				WorldMap.digCrater(x, y, 10);
				Game.vibrate(80);
			}
			WorldMap.applyExplosion(tile, effect, (x << 16), (y << 16));
			return;

		case 14:
			WorldMap.applyExplosion(tile, effect, (x << 16), (y << 16));
			WorldMap.fadeAlpha = 0;
			return;

		case 15:
			Game.stopSound();
			Game.playSound(2);

			clearHazards();
			spawnEffect(x, y, 15);
			Game.vibrate(80);
			WorldMap.startShake(tile);
			WorldMap.fadeAlpha = 0;
			break;

		case 17:
		case 18:
			spawnEffect(x, y, 17);
			Game.stopSound();
			Game.playSound(2);

			if (tile == 17) {
				spawnBurst((byte) 18, x, y, 5);
				WorldMap.startShake(tile);
				Game.vibrate(128);
				WorldMap.fadeAlpha = 0;
				break;
			} else {
				Game.vibrate(32);
				WorldMap.fadeAlpha = 0;
				WorldMap.removeActor(this.index);
			}
			break;

		case 20:
		case 23:
			Game.vibrate(128);

			spawnEffect(x, y, 20);
			Game.stopSound();
			Game.playSound(21);
			break;

		case 21: {

			Game.comboCount++;
			spawnEffect(this.posX >> 16, this.posY >> 16,
					21);
			Game.stopSound();
			Game.playSound(2);

			WorldMap.digCrater(x, y, 35);
			bounceY = 52428;

			Game.vibrate(80);
			break;

		}

		case 22:
			finishAction(true);
			Game.vibrate(32);
			spawnEffect(x, y, 22);
			Game.stopSound();
			Game.playSound(2);
			break;

		case 24:
			flags |= 0x40;
			finishAction(true);
			spawnEffect(x, y, 24);
			Game.stopSound();
			Game.playSound(2);

			Game.vibrate(128);
			WorldMap.fadeAlpha = 0;
			WorldMap.fadeStep = 10;
			break;

		case 25:
			spawnEffect(x, y, 25);
			WorldMap.startShake(tile);
			break;

		case 28:
			spawnEffect(x, y, 28);
			Game.stopSound();
			Game.playSound(2);
			break;

		case 29:
			spawnEffect(x, y, 29);
			Game.stopSound();
			Game.playSound(2);
			break;

		case 31: {
			Game.vibrate(32);

			Actor a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setFrame(5);
			a.setAnimation(23);

			WorldMap.applyExplosion(tile, 25, (x << 16), (y << 16));

			WorldMap.removeActor(this.index);
			return;
		}

		case 33: {
			spawnEffect(x, y, 33);
			Game.stopSound();
			Game.playSound(21);

			Game.vibrate(80);
			WorldMap.fadeAlpha = 0;
			break;
		}

		case 34: {
			// Counts calls; every 250 paints a small disc. Touching a kind-1 actor adds 5 more,
			// and after 50 discs the actor removes itself.
			ticksSinceShot++;

			if (ticksSinceShot >= 250) {
				WorldMap.digCrater(x, y, 5);
				ticksSinceShot = 0;
				shotsFired++;
			}

			if (collidesWithAny()) {
				ticksSinceShot += 5;
			}

			if (shotsFired >= 50)
				WorldMap.removeActor(this.index);

			WorldMap.applyExplosion(23, 10, (x << 16), (y << 16));
			return;
		}

		default:
			break;
		}

		WorldMap.digCrater(x, y, radius);

		// Tile 27 paints its disc but applies no force.
		if (tile != 27) {
			if (tile == 2 || tile == 16) {
				int coins = state[5];

				x += ((coins * effect) / 2);
			}
			WorldMap.applyExplosion(tile, effect, (x << 16), (y << 16));
		}

		// scatter debris on the ground around the impact
		if (tile == 28) {
			// Each column across the impact width has a 1 in 8 chance of debris, and only where
			// the ground lies within radius below the impact.
			for (int col = x - radius; col < x + radius; col++) {
				if (Game.randomInt(8) != 0) {
					continue;
				}
				int row = findGround(col, y, false);
				if (row > y + radius) {
					continue;
				}
				Actor a = WorldMap.spawnActor(27);
				if (a != null) {
					a.spawn(27, col << 16, row << 16);
				}
			}
		}

		if (!Game.frozen && !Game.isFinished()) {
			relaxSpacing();
		}
	}

	private void performSkill(int i, int i2, int i3) {
		int a = 0;
		// Maps skill 12 to effect row 10 and 30 to row 23; anything else uses row 0.
		if (i == 12) {
			a = 10;
		} else if (i == 30) {
			a = 23;
		}
		applyImpact(i2, i3, a);
	}

	private void resetVelocity() {
		velocityX = 0;
		velocityY = 0;
	}

	private void shootSpread() {
		int f = Game.distance(velocityX >> 16, velocityY >> 16);
		int e = Game.angleOf(velocityX >> 16, velocityY >> 16);
		// Normalizes the angle to 0..359.
		if (e < 0)
			e = 360 - Math.abs(e);
		int spawnCount;
		// One particle per 3 whole units of speed; below 3 units nothing spawns.
		spawnCount = f / 3;
		int iX, iY;

		iX = posX - 9 * Game.sin(e);
		iY = posY - 9 * Game.cos(e);

		for (int n = 0; n < spawnCount; n++) {
			Actor a = WorldMap.spawnActor(5);

			// Stops early once the actor pool is exhausted.
			if (a == null)
				return;

			a.spawn(5, iX, iY);
			a.setFrame(3);
			if (n % 3 == 0) {
				a.setAnimation(11);
				a.animFrame = Game.randomInt(8);
			} else if (mode == 22 || mode == 32) {
				a.setAnimation(14);
				a.animFrame = Game.randomInt(7);
			} else {
				a.setAnimation(10);
				a.animFrame = Game.randomInt(7);
			}

			// The gap grows with n, so particles spread out further the further they trail behind.
			iX -= (n * 3) * Game.sin(e);
			iY -= (n * 3) * Game.cos(e);
		}
	}

	private void shootSide(int x, int y) {
		int sx, sy;
		int e = Game.angleOf(velocityX >> 16, velocityY >> 16);
		if (e < 0)
			e = 360 - Math.abs(e);

		sx = posX - 9 * Game.sin(e);
		sy = posY + 9 * Game.cos(e);

		for (int init = 0; init < 3; init++) {
			Actor a = WorldMap.spawnActor(5);

			if (a == null) {
				return;
			}

			a.spawn(5, sx + x, sy + y);
			a.setFrame(3);
			a.drawLayer = 6;
			if (init % 3 == 0) {
				a.setAnimation(9);
				a.animFrame = Game.randomInt(6);
			} else {
				a.setAnimation(15);
				a.animFrame = Game.randomInt(4);
			}

			sx -= (init * 3) * Game.sin(e);
			sy -= (init * 3) * Game.cos(e);
		}
	}

	private static void spawnEffect(int x, int y, int type) {
		Actor a;
		switch (type) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 13:
		case 32:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setFrame(3);
			a.setAnimation(1);
			a.drawLayer = 6;
			return;

		case 3:
		// Ends with break rather than return; the result is the same.
		case 28:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setFrame(3);
			a.setAnimation(4);
			a.drawLayer = 6;
			break;

		case 6:
		case 7:
		case 11:
		case 17:
		case 18:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setFrame(3);
			a.setAnimation(2);
			a.drawLayer = 6;
			return;

		case 9:
		case 33:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setFrame(3);
			a.setAnimation(3);
			a.drawLayer = 6;

			return;

		case 10:
		case 20:
		case 23:
		case 25:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setFrame(3);
			a.setAnimation(5);
			a.drawLayer = 6;

			return;

		case 15:
		case 21:
		case 22:
		case 24:
			a = WorldMap.spawnActor(5);
			a.spawn(5, x << 16, y << 16);
			a.setFrame(3);
			a.setAnimation(0);
			a.drawLayer = 6;

			return;

		default:
			break;
		}
	}

	private static void spawnCross(int x, int y, int rad) {
		Actor a;

		a = WorldMap.spawnActor(5);
		a.spawn(5, x << 16, y << 16);
		a.setFrame(3);
		a.setAnimation(12);
		// Marks the right, below and left points at rad; no point is placed above.
		a = WorldMap.spawnActor(5);
		a.spawn(5, (x + rad) << 16, y << 16);
		a.setFrame(3);
		a.setAnimation(12);
		a = WorldMap.spawnActor(5);
		a.spawn(5, x << 16, (y + rad) << 16);
		a.setFrame(3);
		a.setAnimation(12);
		a = WorldMap.spawnActor(5);
		a.spawn(5, (x - rad) << 16, y << 16);
		a.setFrame(3);
		a.setAnimation(12);
	}

	static void drawBeam(int x, int y, int rot, int yrot) {
		int bx, by;

		bx = (x >> 16) - WorldMap.cameraWorldX;
		by = (y >> 16) - WorldMap.cameraWorldY;

		for (int i = 2; i < 6; i++) {
			// i / 2 gives frames 4, 4, 5, 5; each segment steps 6 units (393216) along yrot. The
			// sign of rot picks the horizontal direction, and zero gives none.
			Game.sprites[5].drawFrame(3 + (i / 2), bx, by, 0);
			int BEAM_SPEED = 393216;
			int dx = (int) ((long) 393216 * Game.sin(yrot) >> 16);
			int dy = (int) ((long) BEAM_SPEED * Game.cos(yrot) >> 16);
			if (rot > 0)
				bx -= dx >> 16;
			else if (rot < 0)
				bx += dx >> 16;
			by -= dy >> 16;
		}

		bx = (x >> 16) - WorldMap.cameraWorldX;
		by = (y >> 16) - WorldMap.cameraWorldY;

		// The head sprite cycles frames 15 to 18 with the game tick.
		int col = 15 + Game.tick % 4;
		Game.sprites[5].drawFrame(col, bx, by, 0);
	}

	private static void spawnBurst(byte mode, int x, int y, int intensity) {
		for (int n = 0; n < 5; n++) {
			// The first two particles fly left and the other three right at 2 to 4 units; vertical
			// speed is 3 to 6 units, opposite in sign to the accel updateMovement adds.
			int vx = (n < 2 ? -1 : 1) * Game.randomRange(131072, 262144);

			int vy = -Game.randomRange(196608, 393216);

			Actor p = WorldMap.spawnActor(2);
			p.mode = mode;
			p.spawn(2, x << 16, y << 16);
			p.velocityX = vx;
			p.velocityY = vy;
		}
	}

	private void initDefaults() {
		// Sets 0x20, clears 0x40 and replaces state with a single byte.
		flags |= 0x20;

		moveIndex = 12;
		subState = -1;
		animFrame = 3;
		flags &= ~0x40;

		state = new byte[1];
		state[0] = 0;

		command = 0;
	}

	private void setSubtype(byte i) {
		if (command == i)
			return;

		command = i;
	}

	private boolean collidesWithEnemy() {
		int i;
		Actor e;
		int cw, ch, cnw, cnh;

		// The test box is widened by 15 units on every side; the player is never counted.
		cw = (posX >> 16) + bounds[0] - 15;
		ch = (posY >> 16) + bounds[1] - 15;
		cnw = bounds[2] - bounds[0] + 30;
		cnh = bounds[3] - bounds[1] + 30;

		for (i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart
				+ WorldMap.actorRangeCount; i++) {
			if (WorldMap.actorActiveFlags[i] != 1)
				continue;

			if (WorldMap.actors[i].kind != 1)
				continue;

			if (WorldMap.actors[i].isBusy())
				continue;

			if (WorldMap.actors[i].index == Game.currentUnit.index)
				continue;

			e = WorldMap.actors[i];

			if (Game.rectsOverlap(cw, ch, cnw, cnh, (e.posX >> 16)
					+ e.bounds[0], (e.posY >> 16) + e.bounds[1], e.bounds[2]
					- e.bounds[0], e.bounds[3] - e.bounds[1])) {
				return true;
			}
		}

		return false;
	}

	final boolean collidesWithAny() {
		int i;
		Actor e;
		int col_w, col_h, col_nw, col_nh;

		// Same widened box as collidesWithEnemy, but the player is included.
		col_w = (posX >> 16) + bounds[0] - 15;
		col_h = (posY >> 16) + bounds[1] - 15;
		col_nw = bounds[2] - bounds[0] + 30;
		col_nh = bounds[3] - bounds[1] + 30;

		for (i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart
				+ WorldMap.actorRangeCount; i++) {
			if (WorldMap.actorActiveFlags[i] != 1)
				continue;

			if (WorldMap.actors[i].kind != 1)
				continue;

			if (WorldMap.actors[i].isBusy())
				continue;

			e = WorldMap.actors[i];

			if (Game.rectsOverlap(col_w, col_h, col_nw, col_nh, (e.posX >> 16)
					+ e.bounds[0], (e.posY >> 16) + e.bounds[1], e.bounds[2]
					- e.bounds[0], e.bounds[3] - e.bounds[1])) {
				return true;
			}
		}
		return false;
	}

	private void hitOthers() {
		int i;
		Actor e;
		int cw, ch, cnw, cnh;

		cw = (posX >> 16) + bounds[0];
		ch = (posY >> 16) + bounds[1];
		cnw = bounds[2] - bounds[0];
		cnh = bounds[3] - bounds[1];

		for (i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart
				+ WorldMap.actorRangeCount; i++) {
			if (WorldMap.actorActiveFlags[i] != 1)
				continue;

			e = WorldMap.actors[i];
			if (e == null)
				continue;
			if (e.kind != 1)
				continue;
			if (e.isBusy())
				continue;
			if (e.index == Game.currentUnit.index)
				continue;
			if (e == this)
				continue;
			if (e.dead)
				continue;

			if (!Game.rectsOverlap(cw, ch, cnw, cnh, (e.posX >> 16)
					+ e.bounds[0], (e.posY >> 16) + e.bounds[1], e.bounds[2]
					- e.bounds[0], e.bounds[3] - e.bounds[1])) {
				continue;
			}

			// be killed
			e.hit = true;
			e.dead = true;
			e.intParams[9] = 5;
			e.setMode(82);

			// With several overlaps, the last one in scan order is kept.
			Game.lastHitIndex = e.index;
		}

		// Runs after the hit scan, so hits made on the last frame inside the world still count.
		if (posX < 0 || posX >> 16 > WorldMap.trueSizeX || posY >> 16 > WorldMap.trueSizeY
				|| posY >> 16 < 0) {
			WorldMap.removeActor(this.index);
		}
	}

	private static void clearHazards() {
		// Scans the first 250 slots regardless of the active range, so the actor array must hold
		// at least 250 non-null entries.
		for (int n = 0; n < 250; n++) {
			if (WorldMap.actors[n].kind != 18)
				continue;

			WorldMap.removeActor(WorldMap.actors[n].index);
		}
	}
}
