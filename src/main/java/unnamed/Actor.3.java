package unnamed;

/**
 * Positions and velocities are 16.16 fixed point: ">> 16" gives whole units and 65536 is one unit.
 */
public final class Actor implements GameConstants {
	int kind;
	int index;
	int anchor;
	int flags;
	int posX;
	int posY;
	int tag;
	long lastActionTime;
	byte[] state;
	short[] shortParams;
	int[] intParams;
	byte command;
	byte mode;
	int health;
	boolean active;
	static int globalCounter = 0;
	static int globalLevel;
	static int globalMode;
	static boolean inputEnabled;
	static int facing = 1;
	private static int idleCount = 0;
	private static boolean paused = false;
	private static boolean frozen = false;
	int moveIndex;
	int subState;
	private int animFrame;
	private int animDelay;
	static int globalTick = 0;
	private static int randomDelay = 2000;
	private static long markTime = 2000L;
	static boolean globalFlag = false;
	private static int lastSelected = -1;
	static int primaryB = 0;
	static int fallbackB = 0;
	static long lastTimestamp = 0L;
	private Route route;
	private int routeTarget;
	private static int stateSlot = 3;
	int velocityX;
	int velocityY;

	// Spawns a kind-2 actor with the given mode and velocity.
	static void spawnUnit(int x, int y, int velocityX, int velocityY, byte mode, boolean onlyForBoss) {
		Actor child = WorldMap.spawnActor(2);
		child.mode = mode;
		child.velocityX = velocityX;
		child.velocityY = velocityY;
		child.spawn(2, x, y);
		if (onlyForBoss) {
			WorldMap.followActor(child.index);
		}
		if (mode == 15 || mode == 15) {
			WorldMap.spawnEffectActor((short) child.index, (byte) 0, (byte) 16, (byte) 1);
		}
	}

	final void updateState(int damageSource, int damage) {
		switch (kind) {
			case 1:
				// Bits 0x18 keep the actor out of contact handling; draw() also skips any actor
				// with bit 0x10.
				if ((this.flags & 0x18) == 0 && !this.isBusy()) {
					this.handleContact(damageSource, damage);
					// If another actor has the same state[3] as the selected actor, the conflict
					// flag is raised and the method returns at once.
					if (Game.activeIndex != -1 && !differs(this.state[3], WorldMap.actors[Game.activeIndex].state[3]) && Game.currentUnit != null && this != Game.currentUnit) {
						Game.selectionConflict = true;
						return;
					}
				}
				break;
			case 9:
				this.health = 0;
				WorldMap.removeActor(this.index);
				return;
			case 12:
				this.health -= damage;
				if (this.health <= 0) {
					this.health = 0;
					return;
				}
				break;
			case 13:
			case 27:
				return;
			case 14:
				this.health = 0;
				WorldMap.removeActor(this.index);
				break;
			case 19:
				if ((this.flags & 0x18) != 0) {
					return;
				}
				this.setFrame(1);
				// Resetting subState to -1 makes the next setAnimation restart even when state[1]
				// names the animation already running.
				this.subState = -1;
				this.setAnimation((int) this.state[1]);
				this.updateBounds();
				WorldMap.clearActorArea(this);
				this.health = 0;
				// Setting 0x40 after the animation starts makes it stop on its last frame instead
				// of looping.
				this.flags |= 0x40;
				return;
			default:
				break;
		}
	}

	// Picks a priority category for this actor.
	final int classifyOrder() {
		// One unit below is checked (65536). In that case the actor's own index is returned in
		// place of a fixed category.
		if (this.kind == 27 && !this.isBlocked(this.posX, this.posY + 65536)) {
			return this.index;
		}
		if (this.kind == 28) {
			// This runs for its side effect too: classifying a kind-28 actor moves the camera to
			// it.
			WorldMap.followActor(this.index);
			return 5;
		}
		if (this.kind == 1 && Game.selectionActive && Game.activeIndex == this.index && (this.command == 7 || this.command == 11 || this.command == 25 || this.command == 2 || this.command == 12 || this.command == 23 || this.command == 10)) {
			return 1;
		}
		if (this.kind != 11 && this.kind != 20 && (this.kind != 2 || this.mode == 22) && this.kind != 23 && this.kind != 24 && this.kind != 26 && this.kind != 15) {
			if (this.kind == 1 && (this.command == 7 || this.command == 11 || this.command == 12 || this.command == 20 || this.command == 13 || this.command == 14 || this.command == 10)) {
				return 3;
			}
			if (this.kind == 13 && (this.command == 2 || this.command == 1 || Math.abs(this.velocityX) > 0 || Math.abs(this.velocityY) > 0)) {
				return 4;
			}
			if (Game.assistIndex != -1 && Game.assistIndex == this.index && WorldMap.actors[Game.assistIndex].kind == 1 && WorldMap.actors[Game.assistIndex].intParams[9] > 0) {
				return 6;
			}
			// 200 is the default for everything not matched above.
			return 200;
		}
		return 2;
	}

	private void updateAi() {
		if (Game.currentUnit.state[12] == 0) {
			boolean found = false;
			Actor self = this;
			// Only slots whose active flag is 1 in the current actor range are scanned, and the
			// first match ends the search.
			for (int i = WorldMap.actorRangeStart; i < WorldMap.actorRangeStart + WorldMap.actorRangeCount; i++) {
				if (WorldMap.actorActiveFlags[i] != 1) {
					continue;
				}
				Actor a = WorldMap.actors[i];
				if (a == null || a.kind != 1 || a.isBusy() || a.state[3] != 0) {
					continue;
				}
				// An idle actor closer than 10 units horizontally
				if (10 > Math.abs(a.posX - self.posX) >> 16) {
					found = true;
					break;
				}
			}
			if (found) {
				this.performAction(this.posX >> 16, this.posY >> 16, 9);
			}
		} else if (this.kind == 11 && Game.tick - Game.lastInputTick > 6 && Input.isPressed(4112)) {
			if (this.state[2] == 0) {
				this.performAction(this.posX >> 16, this.posY >> 16, 9);
				return;
			}
			if (this.state[2] == 1) {
				Actor boss = WorldMap.spawnActor(20);
				int posX = this.posX;
				// 0x180000 is 24 units, so the summoned actor appears 24 units above this one
				// before this one is removed.
				int posY = this.posY - 0x180000;
				Game.summoned = true;
				boss.spawn(20, posX, posY);
				WorldMap.followActor(boss.index);
				boss.state[2] = 1;
				WorldMap.removeActor(this.index);
				Game.pendingShot = boss;
				Game.selectionActive = false;
				Game.lastInputTick = Game.tick;
				return;
			}
		}
		if (this.kind != 20 || this.state[2] != 1) {
			return;
		}
		if (Input.isPressed(4112) && Game.tick - Game.lastInputTick > 6) {
			this.state[2] = 2;
			this.velocityX = 0;
			this.velocityY = 0;
			this.animFrame = 79;
			WorldMap.removeEffectActors();
			Game.lastInputTick = Game.tick;
			return;
		}
		boolean leftHeld = Input.isHeld(2565);
		boolean rightHeld = Input.isHeld(40970);
		int animflag;
		if (this.posY > 0) {
			paused = false;
		}
		// paused marks the tick when posY first went below 0. After more than 24 ticks there, the
		// action ends.
		if (this.posY < 0 && !paused) {
			idleCount = Game.tick;
			paused = true;
		}
		if (this.posY < 0 && Game.tick - idleCount > 24) {
			paused = false;
			this.finishAction(false);
			return;
		} else if (this.state[0] == 1) {
			if (leftHeld) {
				this.intParams[2] += 3640;
			}
			if (rightHeld) {
				this.intParams[2] -= 3640;
			}
			if (this.intParams[2] > 65536) {
				this.state[0] = -1;
				this.intParams[2] = 131072 - this.intParams[2];
			} else if (this.intParams[2] < 0) {
				this.state[0] = -1;
				this.intParams[2] = -this.intParams[2];
			}
		} else if (this.state[0] == -1) {
			if (leftHeld) {
				this.intParams[2] -= 3640;
			}
			if (rightHeld) {
				this.intParams[2] += 3640;
			}
			if (this.intParams[2] > 65536) {
				this.state[0] = 1;
				this.intParams[2] = 131072 - this.intParams[2];
			} else if (this.intParams[2] < 0) {
				this.state[0] = 1;
				this.intParams[2] = -this.intParams[2];
			}
		}
		{
			// Steering angle in degrees from the fixed-point value
			int t = this.intParams[2] * 180 >> 16;
			int cos = Game.sin(t);
			int sin = Game.cos(t);
			// 393216 is 6.0 in 16.16, so the speed is always 6 units, split between the axes by
			// the angle.
			this.velocityX = this.state[0] * (int) (393216L * cos >> 16);
			this.velocityY = (int) (393216L * sin >> 16);
		}
		// Picks one of five frame pairs: angle 0 gives 155/156, 32768 gives 151/152, and 65536
		// gives 147/148. Tick parity picks the frame within the pair.
		animflag = 147 + (4 - (this.intParams[2] << 2) / 65536 << 1) + Game.tick % 2;
		if (this.state[0] == 1) {
			this.flags |= 1;
		} else {
			this.flags &= ~1;
		}
		this.animFrame = animflag;
	}

	final void draw(RenderTarget graphics) {
		int sx;
		int sy;
		sx = sy = 0;
		sx += this.posX >> 16;
		sy += this.posY >> 16;
		sx -= WorldMap.cameraWorldX;
		sy -= WorldMap.cameraWorldY;
		if (this.kind == 0) {
			return;
		}
		if ((this.flags & 0x10) != 0) {
			return;
		}
		{
			Resources.setGraphics(graphics);
			TileSprite.setGraphics(graphics);
			TileSprite sprite = Game.sprites[this.moveIndex];
			int direction = this.flags & 7;
			switch (this.kind) {
				case 1:
					this.drawSprite(graphics);
					return;
				case 25:
					// There is no break here, so kind 25 falls into the kind 2 check and then the
					// default drawing.
					System.out.println(" Drawing ENTITY_LIGHTNING_TYPE____ ");
				case 2:
					if (this.mode == 22 && this.velocityX > 0) {
						direction = 1;
					}
				default:
					if (this.subState >= 0) {
						sprite.drawFrame(this.subState, this.animFrame, sx, sy, direction);
						return;
					}
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					break;
				case 4:
					sprite.drawFrame(4, sx, sy, direction);
					return;
				case 7:
					return;
				case 10:
					if (!Game.hudHidden && !Game.isHudBlocked()) {
						Resources.setFont(Game.mainFont);
						switch (this.state[0]) {
							case 0:
								Game.textBuilder.clear();
								Game.textBuilder.append("+ ");
								// The amount is 25. It is 1 when gameMode is 3, or when bonusFlag
								// is 1 on every fifth stage counted from firstStage.
								if (Game.gameMode != 3 && ((Game.levelIndex - Game.levelBase) % 5 != 0 || Game.roundNumber != 1)) {
									Game.textBuilder.append(25);
								} else {
									Game.textBuilder.append(1);
								}
								Game.textBuilder.append(" ");
								Game.textBuilder.append(Resources.loadText(213, Game.textBuffer));
								Game.drawText(Game.textBuilder, sx, sy - 34, 17);
								return;
							case 1:
								Game.textBuilder.clear();
								Game.textBuilder.append("- ");
								Game.textBuilder.append(this.intParams[0]);
								Game.textBuilder.append(" ");
								Game.textBuilder.append(Resources.loadText(213, Game.textBuffer));
								Game.drawText(Game.textBuilder, sx, sy - 34, 17);
								return;
							case 2:
								// Only item indices 0..35 are drawn; any other value shows
								// nothing.
								if (this.intParams[0] < 36 && this.intParams[0] >= 0) {
									Game.textBuilder.clear();
									Game.textBuilder.append("+ 1X|");
									Game.textBuilder.append(Game.itemName(this.intParams[0]));
									Game.drawText(Game.textBuilder, sx, sy, 100, 1);
									Game.sprites[10].drawFrame(this.intParams[0], sx, sy - 15, 0);
								}
								break;
							default:
								break;
						}
						return;
					}
					break;
				case 11:
				case 20:
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					return;
				case 14:
					sprite.drawFrame(4, sx, sy, direction);
					return;
				case 15:
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					return;
				case 16:
					return;
				case 19:
					{
						int drawX = 0 + (this.posX >> 16) - WorldMap.cameraWorldX;
						int drawY = 0 + (this.posY >> 16) - WorldMap.cameraWorldY;
						int drawFlags = this.flags & 7;
						Game.sprites[this.moveIndex].drawFrame(this.subState, this.animFrame, drawX, drawY, drawFlags);
						return;
					}
				case 21:
					{
						// Drawn at world coordinates
						int worldX = sx + WorldMap.cameraWorldX;
						int worldY = sy + WorldMap.cameraWorldY;
						sprite.drawFrame(this.animFrame, worldX, worldY, direction);
						return;
					}
				case 22:
					if (this.shortParams[0] != -1) {
						if (Game.getBattleState() == 11) {
							Game.textBuffer = Resources.loadText(16, Game.textBuffer);
							Resources.setFont(Game.counterFont);
							Game.textBuilder.clear();
							Game.textBuilder.append(Game.textBuffer);
							Game.textBuilder.append(" : ");
							// collectedCount is shown one-based against a fixed total of 24.
							Game.textBuilder.append(Game.collectedCount + 1);
							Game.textBuilder.append("/");
							Game.textBuilder.append(24);
							Game.drawText(Game.textBuilder, GameConstants.SCREEN_WIDTH / 2, 20, 17);
						} else {
							Game.drawString(43, GameConstants.SCREEN_WIDTH >> 1, 30, GameConstants.TEXT_WIDTH, 3, Game.hintFont);
						}
					}
					if (this.shortParams[1] != -1) {
						Game.drawString(this.shortParams[1], GameConstants.SCREEN_WIDTH >> 1, this.shortParams[3], GameConstants.TEXT_WIDTH, 17, Game.mainFont);
						return;
					}
					break;
				case 23:
				case 28:
					return;
				case 24:
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					return;
				case 26:
					sprite.drawFrame(this.animFrame, sx, sy, direction);
					return;
				case 200:
					this.moveIndex = 12;
					if (this.state[stateSlot] == -1) {
						graphics.setColor(1048575);
					} else {
						graphics.setColor(16711680);
					}
					if (this.shortParams[0] > 0) {
						graphics.setColor(1044495);
						return;
					}
					break;
			}
		}
	}

	// Derives sprite facing/mirror flags from mode-specific angle math.
	private int getFacingAngle(int px, int py) {
		if (this.mode == 14 || this.mode == 9 || this.mode == 24) {
			return 30;
		}
		if (this.mode == 4) {
			if (facing == 1) {
				this.flags |= 1;
			} else {
				this.flags &= ~1;
			}
			return 56;
		}
		{
			int t = Game.angleOf(px >> 16, py >> 16);
			// The mode offsets below are added to r. For example, t = 90 gives r = 5 and t = 0
			// gives r = 10.
			int r = (180 - Math.abs(t)) / 17;
			if (Game.magnitude(px >> 16, py >> 16) == 0 && py >> 16 != 0) {
				return -1;
			}
			switch (this.mode) {
				case 0:
				case 4:
					r += 45;
					if (t > -1) {
						this.flags |= 1;
					} else {
						this.flags &= ~1;
					}
					break;
				case 1:
					r += 22;
					break;
				case 5:
					// Within 1000 ms of lastActionTime the frame cycles 34..41 with the tick
					// instead of following the angle.
					if (this.mode == 5 && Input.now() - this.lastActionTime < 1000L) {
						r = 34 + Game.tick % 8;
					} else {
						r += 34;
					}
					if (t > -1) {
						this.flags |= 1;
					} else {
						this.flags &= ~1;
					}
					break;
				case 6:
					r += 124;
					break;
				case 7:
					r = 123;
					break;
				case 11:
					r += 159;
					break;
				case 13:
					r = 158;
					break;
				case 15:
					r += 96;
					break;
				case 17:
					r += 85;
					break;
				case 18:
					r += 187;
					break;
				case 21:
					r = 181;
					break;
				case 22:
					// The frame cycles 71..73 with the tick, whatever the angle.
					r = 71 + Game.tick % 3;
					break;
				default:
					break;
			}
			return r;
		}
	}

	public final void setAnimation(final int n) {
		// Asking for the current animation does nothing unless it has finished (0x80). A finished
		// one restarts from frame 0.
		if (n == this.subState && (this.flags & 0x80) == 0) {
			return;
		}
		this.subState = n;
		this.animFrame = 0;
		this.animDelay = Game.sprites[this.moveIndex].frameDelay(this.subState, this.animFrame);
		this.flags &= ~0x80;
		updateBounds();
	}

	private void advanceAnimation() {
		if (this.subState < 0) {
			return;
		}
		// A zero delay means a single static frame. Both 0x40 and 0x80 set means the last frame is
		// being held. Either way the frame stays put and only the bounds refresh.
		if (this.animDelay == 0 || (this.flags & 0xc0) == 192) {
			updateBounds();
			return;
		}
		this.flags &= ~0x80;
		--this.animDelay;
		if (this.animDelay <= 0) {
			final TileSprite sprite = Game.sprites[this.moveIndex];
			++this.animFrame;
			if (this.animFrame >= sprite.frameCount(this.subState)) {
				// Hold the last frame when looping is off
				if ((this.flags & 0x40) != 0x0) {
					--this.animFrame;
					this.flags |= 0x80;
				} else {
					this.animFrame = 0;
				}
			}
			updateBounds();
			this.animDelay = sprite.frameDelay(this.subState, this.animFrame);
		}
	}

	public final boolean isAnimationFinished() {
		if (this.subState < 0) {
			return true;
		}
		// A looping animation never reports finished. Only a static one, or one held on its last
		// frame, does.
		if (this.animDelay == 0 || (this.flags & 0x80) != 0x0) {
			return true;
		}
		return false;
	}

	// Stores a scripted command and runs its immediate effect.
	final void handleCommand(final byte state) {
		if (this.index < WorldMap.actorRangeStart || this.index > WorldMap.actorRangeStart + WorldMap.actorRangeCount) {
			return;
		}
		this.state[0] = state;
		this.state[1] = -1;
		switch (this.state[0]) {
			case 36:
				this.routeTarget = -1;
				if (Game.currentUnit.state[3] == 1) {
					// primaryB is used when the player's state[3] is 1, fallbackB otherwise. The
					// route is dropped after the decision.
					decideMove(primaryB);
				} else {
					decideMove(fallbackB);
				}
				this.route = null;
				return;
			case 40:
				this.setCommand((byte) 4);
				return;
			case 41:
				this.setCommand((byte) 27);
				this.state[15] = 34;
				this.lastActionTime = Input.now();
				return;
			case 43:
				this.state[15] = 14;
				this.runCommand(14);
				inputEnabled = false;
				break;
			case 50:
				randomDelay = Game.randomRange(42500, 43500);
				return;
			case 51:
				markTime = Input.now();
				Game.currentUnit.state[0] = 51;
				return;
			default:
				break;
		}
	}

}
