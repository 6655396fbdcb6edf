package unnamed;

public final class Actor implements GameConstants {

	int kind;
	int index;
	int anchor;
	int flags;
	private int lifetime;
	//位置, 16.16 定点数
	int posX;
	int posY;
	byte[] state;
	int[] intParams;
	private int attackTimer;
	byte command;
	int health;
	boolean active;

	private int cooldown;

	static int counter = 0;
	static int cameraX;
	static Actor selectedUnit;
	static int scrollDir = 1;
	static int inputFlags;

	private static long deadline;
	int moveIndex;

	int subState;

	static boolean alarmSet = false;
	static boolean attackReady = false;
	static int[] counts = new int[4];
	static int retreatCount = 0;
	private static byte currentAction = 0;
	private static int lastCandidate = -1;
	private static int lastHitId = 0;
	private static int lastY = 0;
	static long totalTime = 0L;

	private static int rangeShort = 100;
	private static int gold = 160;
	private static int rangeLong = 330;

	// 为 localPlayer 选择目标并决定行为 (state[15] / state[0])
	private static void decideMove(int action) {
		lastHitId = 0;
		lastY = 0;
		switch (action) {

			case 0: {
				// [1] 确定目标
				lastCandidate = findNearestWorm(Game.currentUnit.index);

				// [2] 计算与目标的距离 (像素)
				int dx = Game.currentUnit.posX - WorldMap.actors[lastCandidate].posX;
				int dy = Game.currentUnit.posY - WorldMap.actors[lastCandidate].posY;
				// Both deltas are 16.16 and are shifted down to whole pixels before squaring, so
				// the result is in pixels and the squares stay within int. Squaring raw 16.16
				// values would overflow from one pixel up. Example: dx = 3<<16 and dy = 4<<16 give
				// a distance of 5.
				int distance = (int)Math.sqrt((dx>>16) * (dx>>16) + (dy>>16) * (dy>>16));

				if (isOnDecorator(Game.currentUnit.index) || isOnDecorator(lastCandidate)) {
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (isDecoratorBetween(Game.currentUnit.index, lastCandidate)) {
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				clearBuffer();

				if (canLink(Game.currentUnit.index, -1, lastCandidate)) {

					// [3] 距离判定 (距离 < gold)
					if (distance < gold) {
						alarmSet = false;
						currentAction = chooseTableValue(action, (byte)1);
						Game.currentUnit.state[15] = currentAction;

						// Action 24 never approaches, even in range.
						if (currentAction == 24) {
							Game.currentUnit.state[0] = 46;
							break;
						}

						// [4] 根据目标相对位置选方向
						if (Game.currentUnit.posX > WorldMap.actors[lastCandidate].posX) {
							inputFlags = 1;
						} else {
							inputFlags = 2;
						}
						Game.currentUnit.state[0] = 44;
						break;
					}

					// [5] 距离 >= gold
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				currentAction = chooseTableValue(action, (byte)2);
				Game.currentUnit.state[15] = currentAction;
				Game.currentUnit.state[0] = 46;
				break;
			}

			case 1: {
				// [1] 轮询 counts[] 找第一个 !isBusy() 的候选
				lastCandidate = -1;
				for (int i = 0; i < counts.length; i++) {
					if (!WorldMap.actors[counts[i]].isBusy()) {
						lastCandidate = counts[i];
						break;
					}
				}

				// [2] 计算距离
				int dx = Game.currentUnit.posX - WorldMap.actors[lastCandidate].posX;
				int dy = Game.currentUnit.posY - WorldMap.actors[lastCandidate].posY;
				int distance = (int)Math.sqrt((dx>>16) * (dx>>16) + (dy>>16) * (dy>>16));

				if (isOnDecorator(Game.currentUnit.index) || isOnDecorator(lastCandidate)) {
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (isDecoratorBetween(Game.currentUnit.index, lastCandidate)) {
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				clearBuffer();

				if (canLink(Game.currentUnit.index, -1, lastCandidate)) {

					// [3] 距离判定 (距离 < rangeShort)
					if (distance < rangeShort) {
						alarmSet = false;
						currentAction = chooseTableValue(action, (byte)1);
						Game.currentUnit.state[15] = currentAction;

						if (currentAction == 24) {
							Game.currentUnit.state[0] = 46;
							break;
						}

						// [4] 根据目标相对位置选方向
						if (Game.currentUnit.posX > WorldMap.actors[lastCandidate].posX) {
							inputFlags = 1;
						} else {
							inputFlags = 2;
						}
						Game.currentUnit.state[0] = 44;
						break;
					}

					// [5] 距离 >= rangeShort
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				currentAction = chooseTableValue(action, (byte)2);
				Game.currentUnit.state[15] = currentAction;
				Game.currentUnit.state[0] = 46;
				break;
			}

			case 2: {
				// [1] 轮询 WorldMap.actorRangeStart..4, 找第一个 !isBusy() 且 45 像素内有其他空闲单位的候选
				lastCandidate = -1;
				for (int i = WorldMap.actorRangeStart; i < 5; i++) {
					Actor a1 = WorldMap.actors[i];
					if (a1.isBusy()) continue;

					boolean hasOverlap = false;
					for (int j = WorldMap.actorRangeStart; j < 5; j++) {
						Actor a2 = WorldMap.actors[j];
						if (j == i || a2.isBusy()) continue;

						int dx1 = (a1.posX >> 16) - (a2.posX >> 16);
						int dy1 = (a1.posY >> 16) - (a2.posY >> 16);
						int dist1 = (int)Math.sqrt(dx1 * dx1 + dy1 * dy1);

						if (dist1 < 45) {
							hasOverlap = true;
							break;
						}
					}

					if (hasOverlap) {
						lastCandidate = i;
						break;
					}
				}

				// [2] 若未找到, 用 WorldMap.levelStartActor 轮询
				if (lastCandidate == -1) {
					int found = -1;
					if (WorldMap.levelStartActor == 5) {
						WorldMap.levelStartActor = WorldMap.actorRangeStart;
					}
					while (WorldMap.levelStartActor < 5) {
						if (!WorldMap.actors[WorldMap.levelStartActor].isBusy()) {
							found = WorldMap.levelStartActor;
							break;
						}
						if (WorldMap.levelStartActor == 4) {
							WorldMap.levelStartActor = WorldMap.actorRangeStart;
						}
						WorldMap.levelStartActor++;
					}
					WorldMap.levelStartActor++;
					lastCandidate = found;
				}

				int dx = Game.currentUnit.posX - WorldMap.actors[lastCandidate].posX;
				int dy = Game.currentUnit.posY - WorldMap.actors[lastCandidate].posY;
				int distance = (int)Math.sqrt((dx >> 16) * (dx >> 16) + (dy >> 16) * (dy >> 16));

				if (isOnDecorator(Game.currentUnit.index) || isOnDecorator(lastCandidate)) {
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (isDecoratorBetween(Game.currentUnit.index, lastCandidate)) {
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				clearBuffer();

				if (canLink(Game.currentUnit.index, -1, lastCandidate)) {
					if (distance < gold) {
						alarmSet = false;
						currentAction = chooseTableValue(action, (byte)1);
						Game.currentUnit.state[15] = currentAction;

						if (currentAction == 24) {
							Game.currentUnit.state[0] = 46;
							break;
						}

						if (Game.currentUnit.posX > WorldMap.actors[lastCandidate].posX) {
							inputFlags = 1;
						} else {
							inputFlags = 2;
						}

						Game.currentUnit.state[0] = 44;

						break;
					}

					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;

				}

				if (distance > rangeLong) {
					currentAction = chooseTableValue(action, (byte)3);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				currentAction = chooseTableValue(action, (byte)2);
				Game.currentUnit.state[15] = currentAction;
				Game.currentUnit.state[0] = 46;
				break;
			}

			case 3: {
				lastCandidate = -1;
				// [1] 分支: localPlayer.index 在 5-8 范围
				if (Game.currentUnit.index > 4 && Game.currentUnit.index < 9) {

					// [A1] 统计 counts[] 中忙碌的单位, 记下最后一个空闲的
					int id = Game.currentUnit.index;
					int count = 0;
					int lastFree = -1;

					for (int i = 0; i < counts.length; i++) {
						if (WorldMap.actors[counts[i]].isBusy()) {
							count++;
						} else {
							lastFree = counts[i];
						}
					}

					// With exactly three busy entries, the one free entry is taken directly.
					if (count == 3) {
						// 只有1个可用, 直接选
						lastCandidate = lastFree;
					} else {
						// [A2] ID=5..6 选模式 1
						if (id == 5 || id == 6) {
							for (int i = 0; i < counts.length; i++) {
								if (!WorldMap.actors[counts[i]].isBusy() &&
										GameConstants.slotModeA[i] != 2) {
									GameConstants.slotModeA[i] = 1;
									lastCandidate = counts[i];
									break;
								}
							}
						}

						// [A3] ID=7..8 选模式 2
						if (id == 7 || id == 8) {
							for (int i = 0; i < counts.length; i++) {
								if (!WorldMap.actors[counts[i]].isBusy() &&
										GameConstants.slotModeA[i] != 1) {
									GameConstants.slotModeA[i] = 2;
									lastCandidate = counts[i];
									break;
								}
							}
						}
					}
				} else {

					// [B1] 统计 counts[] 中忙碌的单位, 记下最后一个空闲的
					int id = Game.currentUnit.index;
					int count = 0;
					int lastFree = -1;

					for (int i = 0; i < counts.length; i++) {
						if (WorldMap.actors[counts[i]].isBusy()) {
							count++;
						} else {
							lastFree = counts[i];
						}
					}

					if (count == 3) {
						lastCandidate = lastFree;
					} else {
						// Any index outside 5..8 lands here, but only 9 to 12 pick a candidate,
						// through slotModeB.
						if (id == 9 || id == 10) {
							for (int i = 0; i < counts.length; i++) {
								if (!WorldMap.actors[counts[i]].isBusy() &&
										GameConstants.slotModeB[i] != 2) {
									GameConstants.slotModeB[i] = 1;
									lastCandidate = counts[i];
									break;
								}
							}
						}

						if (id == 11 || id == 12) {
							for (int i = 0; i < counts.length; i++) {
								if (!WorldMap.actors[counts[i]].isBusy() &&
										GameConstants.slotModeB[i] != 1) {
									GameConstants.slotModeB[i] = 2;
									lastCandidate = counts[i];
									break;
								}
							}
						}
					}
				}

				int dx = Game.currentUnit.posX - WorldMap.actors[lastCandidate].posX;
				int dy = Game.currentUnit.posY - WorldMap.actors[lastCandidate].posY;
				int distance = (int)Math.sqrt((dx>>16)*(dx>>16) + (dy>>16)*(dy>>16));

				if (isOnDecorator(Game.currentUnit.index) || isOnDecorator(lastCandidate)) {
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (isDecoratorBetween(Game.currentUnit.index, lastCandidate)) {
					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				clearBuffer();

				if (canLink(Game.currentUnit.index, -1, lastCandidate)) {
					if (distance < gold) {
						alarmSet = false;
						currentAction = chooseTableValue(action, (byte)1);
						Game.currentUnit.state[15] = currentAction;

						if (currentAction == 24) {
							Game.currentUnit.state[0] = 46;
							break;
						}

						if (Game.currentUnit.posX > WorldMap.actors[lastCandidate].posX) {
							inputFlags = 1;
						} else {
							inputFlags = 2;
						}

						Game.currentUnit.state[0] = 44;
						break;
					}

					currentAction = chooseTableValue(action, (byte)2);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				if (distance > rangeLong) {
					currentAction = chooseTableValue(action, (byte)3);
					Game.currentUnit.state[15] = currentAction;
					Game.currentUnit.state[0] = 46;
					break;
				}

				currentAction = chooseTableValue(action, (byte)2);
				Game.currentUnit.state[15] = currentAction;
				Game.currentUnit.state[0] = 46;
				break;
			}
		}
	}


	static void resetFlags() {
		inputFlags = 0;
	}

	/** 读取按键, 写入 inputFlags */
	final void readInput() {
		if (Game.inputLocked) return;

		// bit0
		if (Input.isHeld(2052)) {
			inputFlags |= 1;
		} else {
			inputFlags &= ~1;
		}
		// bit1
		if (Input.isHeld(8200)) {
			inputFlags |= 2;
		} else {
			inputFlags &= ~2;
		}
		if (Input.isHeld(513)) {
			inputFlags |= 64;
		}
		if (Input.isHeld(32770)) {
			inputFlags |= 128;
		}
		// The press bits are skipped during commands 23 and 25 and while 65536 is pressed too.
		if (Input.isPressed(256)
				&& command != 23
				&& command != 25
				&& !Input.isPressed(65536)) {
			inputFlags |= 4;
		}
		if (Input.isPressed(1024)
				&& command != 23
				&& command != 25
				&& !Input.isPressed(65536)) {
			inputFlags |= 8;
		}

		if (Input.isPressed(4112) && !Game.cutscene && state[15] != -1 && Game.gameState == 2) {
			if (Game.activeDialog != null && !Game.dialogOpen) {
				inputFlags |= 512;
			} else if (command == 24 || command == 25) {
				inputFlags |= 32;
			} else {
				inputFlags |= 16;
			}
		}

		// teamIndex 在 1..5 之间循环
		if (Input.isPressed(262144)
				&& state[9] == 0
				&& command == 3
				&& Game.canUse(state[15])
				&& WorldMap.followKey == Game.viewKey
				&& state[15] != 31) {
			Game.turnSeconds++;
			if (Game.currentUnit != null) {
				Game.currentUnit.state[22] = 40;
			}
			// Wraps 6 back to 1.
			if (Game.turnSeconds > 5) {
				Game.turnSeconds = 1;
			}
		}
	}

	/** 按 state[5] 水平移动一步 */
	private void advance() {
		// 131072 is 2<<16, so each unit of state[5] moves 2 pixels. Under command 24 with
		// intParams[5] of at least 0.5 (32768), the step doubles to 4 pixels.
		int stepX = 131072 * state[5];
		if (command == 24 && intParams[5] >= 32768) {
			stepX <<= 1;
		}
		int moveResult;
		if (command == 24 && state[15] == 20) {
			moveResult = slideAlongX(0, posX, posY);
		} else {
			moveResult = slideAlongX(stepX, posX, posY);
		}
		// No ground was found below. Under command 24 this returns before moveTo2, so the actor
		// does not move. Otherwise it switches to 7 or 23 by state[14] and still moves.
		if (moveResult == -1) {
			if (command == 24) {
				setCommand((byte) 0);
				return;
			} else {
				if (state[14] == 0) {
					setCommand((byte) 7);
				} else {
					setCommand((byte) 23);
				}
			}
		}
		// Every active kind-9 actor reachable at the current position receives interaction 0
		// before the state change.
		if (moveResult == 1) {
			if (command != 2 && command != 24) {
				setCommand((byte) 2);
			}
			Actor self = this;
			for (int idx = 0; idx < WorldMap.activeActorCount; idx++) {
				if (WorldMap.actorActiveFlags[idx] == 1) {
					if (WorldMap.actors[idx].kind == 9 && self.canTarget(WorldMap.actors[idx], self.posX, self.posY)) {
						self.applyInteraction(WorldMap.actors[idx], 0);
					}
				}
			}
			Game.changeState(5);
		} else if (command == 2 || command == 3) {
			setCommand((byte) 0);
		}
		// intParams[0..1] hold the position computed by the slide.
		moveTo2(intParams[0], intParams[1]);
	}

	/** 水平碰撞检测+上坡处理, 结果写入 state[6] */
	private int slideAlongX(int dx, int x, int y) {
		intParams[0] = x;
		intParams[1] = y;
		int nx = intParams[0] + dx;
		int ny = intParams[1];
		int step = 65536;
		if (isBlocked(nx, ny)) {
			for (int k = 0; k < 4; k++) {
				ny -= step;
				if (!isBlocked(nx, ny)) {
					intParams[0] = nx;
					intParams[1] = ny;
					if (k > 0) {
						state[6] = 1;
					}
					return 1;
				}
			}
			return 0;
		} else {
			for (int k = 0; k < 8; k++) {
				if (isBlocked(nx, ny + step)) {
					intParams[0] = nx;
					intParams[1] = ny;
					// -1 marks a descent whose next step also has no ground directly below.
					if (k > 0 && !isBlocked(nx + dx, ny + (step << 1))) {
						state[6] = -1;
					} else {
						state[6] = 0;
					}
					return 1;
				}
				ny += step;
			}
			intParams[0] = nx;
			return -1;
		}
	}

	/** 与 slideAlongX 相同的水平碰撞检测, 结果写入 state[1] */
	private int slideAlongY(int dy, int x, int y) {
		intParams[0] = x;
		intParams[1] = y;
		int nx = intParams[0] + dy;
		int ny = intParams[1];
		int step = 65536;
		if (isBlocked(nx, ny)) {
			for (int k = 0; k < 4; k++) {
				ny -= step;
				if (!isBlocked(nx, ny)) {
					intParams[0] = nx;
					intParams[1] = ny;
					if (k > 0) {
						state[1] = 1;
					}
					return 1;
				}
			}
			return 0;
		} else {
			for (int k = 0; k < 8; k++) {
				if (isBlocked(nx, ny + step)) {
					intParams[0] = nx;
					intParams[1] = ny;
					if (k > 0 && !isBlocked(nx + dy, ny + (step << 1))) {
						state[1] = -1;
					} else {
						state[1] = 0;
					}
					return 1;
				}
				ny += step;
			}
			intParams[0] = nx;
			return -1;
		}
	}

	/**
	 * 碰撞检测: 委托给 canTarget(playerActor)
	 */
	final boolean isBlocked(int x, int y) {
		return canTarget(WorldMap.playerActor, x, y);
	}

	/** 更新坐标, 边界穿越处理 */
	final boolean moveTo2(int nx, int ny) {
		// Falling past the world bottom, or leaving 0..worldWidth horizontally, retreats the actor
		// and still reports success.
		if (ny >= WorldMap.trueSizeY << 16) {
			handleRetreat();
			return true;
		} else {
			// 3670016 is 56<<16 and 2097152 is 32<<16, so this fires once ny is 24 pixels or more
			// below cameraLimitY.
			if (ny >= (WorldMap.cameraLimitY << 16) + 3670016 - 2097152) {
				// Actors with flag 32768 are removed here and true is returned. Every other actor
				// only gets command 14 and still moves below.
				if ((flags & 32768) != 0) {
					WorldMap.removeActor(index);
					return true;
				}
				setCommand((byte) 14);
			}
			if (nx > 0 && nx < WorldMap.trueSizeX << 16) {
				if (isBlocked(nx, ny)) {
					// When blocked, velocity is kept for commands 11 and 12 and reset for all
					// others. The position is left unchanged.
					if (command != 12 && command != 11) {
						resetVelocity();
					}
					if (isBusy()) {
						setCommand((byte) 15);
					}
					return false;
				} else {
					int oldX = posX;
					int oldY = posY;
					posX = nx;
					posY = ny;
					// The map is notified only while state[3] is 0. selectedUnit is then copied
					// onto the local player's new position.
					if (state[3] == 0) {
						WorldMap.checkAreaTriggers(this, oldX, oldY);
					}
					if (selectedUnit != null && this == Game.currentUnit) {
						selectedUnit.posX = posX;
						selectedUnit.posY = posY;
					}
					return true;
				}
			} else {
				handleRetreat();
				return true;
			}
		}
	}

	/** 记录移动目标, 进入流程阶段2 */
	final boolean beginDelayedMove(int x, int y) {
		if (isBlocked(x, y)) {
			return false;
		} else {
			intParams[3] = x;
			intParams[4] = y;
			Game.setPhase(2);
			WorldMap.setCameraMode(3);
			deadline = Input.now();
			releaseSlot();
			setCommand((byte) 16);
			return true;
		}
	}

	/** 发射投射物 */
	private void fireProjectile(int slot, int rate, int speed, int vel, int lane, int base) {
		// Each slot sits 30 pixels further from base, mirrored by scrollDir.
		int offset = slot * 30;
		int pos = 0;
		int startY = -60;
		// 524288 is 8<<16, so this yields 8 times rate. Example: rate 3 gives 24. The long product
		// keeps the multiply from overflowing before the shift.
		int stepY = (int) (524288L * rate >> 16);
		// The vel argument is overwritten for scrollDir 1 and -1. For any other value, pos stays 0
		// and vel is used as passed.
		if (scrollDir == 1) {
			pos = cameraX + base - offset;
			vel = -(int) (524288L * speed >> 16);
		} else if (scrollDir == -1) {
			pos = cameraX - base + offset;
			vel = (int) (524288L * speed >> 16);
		}
		// 起点在地图外时沿轨迹推进到地图边缘
		if (scrollDir == 1) {
			for (; pos > WorldMap.trueSizeX; pos += vel >> 16) {
				startY += stepY >> 16;
			}
		} else {
			for (; pos < 0; pos += vel >> 16) {
				startY += stepY >> 16;
			}
		}
		spawnUnit(pos << 16, startY << 16, vel, stepY, (byte) 4, false);
	}


}
