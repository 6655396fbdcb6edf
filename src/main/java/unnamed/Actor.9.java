package unnamed;

// A unit in the game world: timed actions, retreat and aiming logic, slot linking,
// path spacing and the per-frame state dispatcher.
public final class Actor implements GameConstants {
   int kind;
   int index;
   int anchor;
   int flags;
   private int collisionMask;
   /**
    * 16.16 fixed-point world position; shifting right by 16 gives pixels.
    */
   int posX;
   int posY;
   int drawLayer;
   long lastActionTime;
   byte[] state;
   short[] shortParams;
   int[] intParams;
   private int attackTimer;
   byte command;
   byte mode;
   private int delayTimer;
   boolean active;
   boolean alive;
   static int frameCounter = 0;
   int target = -1;
   private static int idleTime;
   static int clickX;
   static int clickY;
   static boolean commandActive;
   static Actor leader;
   static Actor carried;
   static Actor selectedUnit;
   static int inputFlags;
   /**
    * Shared by all actors; reset when the timed action switches to animation 48.
    */
   private static long deadline;
   private static boolean paused = false;
   private static boolean paused2 = false;
   int moveIndex;
   int subState;
   private int animFrame;
   static byte hitCount = 0;
   static boolean alarm = false;
   static int cooldownA = 0;
   static int attempts = 0;
   static int cooldownC = 0;
   static int cooldownD = 0;
   static int fallbackB = 0;
   private static byte currentAction = 0;
   static int hitCount2 = 0;
   static long totalTime = 0L;
   private int moveSteps = 0;
   private Route brain;
   private int lastCommand;
   private static int maxAttempts = 7;
   private static int range = 100;
   private static int slotFlag = 3;
   private static int slotLimit = 3;
   private static int[] buffer = new int[40];
   static int baseIndex = 0;
   int velocityX;
   int velocityY;

   private void updateTimer(int action) {
      if (WorldMap.pausedFlag) {
         Game.setBattleState(5);
      } else {
         switch(action) {
         case 0:
         case 2:
         case 3:
         case 4:
         case 6:
         case 9:
         case 15:
         case 18:
         case 21:
         case 30:
         case 102:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 6000L;
            break;
         case 1:
         case 7:
         case 13:
         case 19:
         case 25:
            WorldMap.holdTimer();
            // turnSeconds is converted to milliseconds.
            WorldMap.timerGrace = (long)(Game.turnSeconds * 1000);
            break;
         case 10:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 5000L;
            break;
         case 11:
         case 32:
            Game.setBattleState(5);
            break;
         case 12:
            // The slot is released and the timer paused only near the end of the turn budget, and
            // never on the last turn.
            if (Game.stepCount >= this.getTurnCost() - 1 && !Game.lastTurn) {
               this.releaseSlot();
               WorldMap.holdTimer();
               WorldMap.timerGrace = 6000L;
            }
            break;
         case 14:
         case 17:
         case 28:
            return;
         case 16:
            WorldMap.holdTimer();
            // Also stores WorldMap.timerRemaining into Game.timerSeconds, and the grace takes that
            // same value.
            WorldMap.timerGrace = (long)(Game.timerSeconds = (int)WorldMap.timerRemaining);
            break;
         case 20:
         case 26:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 6000L;
            break;
         case 22:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 5000L;
            break;
         case 23:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 5000L;
            break;
         case 27:
            WorldMap.holdTimer();
            WorldMap.timerGrace = 5000L;
            break;
         case 31:
            // Case 31 falls through the empty cases. Every case except 14, 17 and 28 ends at the
            // setScreen(5) below.
            WorldMap.holdTimer();
         case 5:
         case 8:
         case 24:
         case 29:
         default:
         }

         Game.setBattleState(5);
      }
   }

   /**
    * Outside phase 53 only zero versus non-zero matters. For example, differs(1, 2) is false there
    * but true in phase 53.
    */
   static boolean differs(int a, int b) {
      if (Game.stageId == 53) {
         if (a != b) {
            return true;
         }
      } else {
         if (a == 0 && b != 0) {
            return true;
         }

         if (a != 0 && b == 0) {
            return true;
         }
      }

      return false;
   }

   private Object pickIcon() {
      switch(this.state[3]) {
      case 0:
         return Game.iconDefault;
      case 1:
         return Game.iconSecond;
      case 2:
         return Game.iconThird;
      default:
         return Game.iconDefault;
      }
   }

   private void adjustLevel() {
      int level;
      // Maps heading intParams[5] (0..65535) to modes 27..37; 32768 gives 27 + 5 = 32. The cap
      // only applies from 65536 up.
      if ((level = 27 + (11 * this.intParams[5] >> 16)) > 37) {
         level = 37;
      }

      this.setMode(level);
   }

   /**
    * Decrements the faction's count for slot state[15]; a count of -1 is never decremented. Once
    * the count is 0, other idle kind-1 actors of the same faction drop that slot, whether or not
    * this call did the decrement.
    */
   final void releaseSlot() {
      if (this.state[15] != -1 && Game.teamWeapons[this.state[3]][this.state[15]] != -1) {
         Game.teamWeapons[this.state[3]][this.state[15]]--;
         Game.useItem(this, this.state[15]);
      }

      if (this.state[15] != -1 && Game.teamWeapons[this.state[3]][this.state[15]] == 0) {
         byte slot = this.state[15];

         for(int s = WorldMap.actorRangeStart; s < WorldMap.actorRangeStart + WorldMap.actorRangeCount; ++s) {
            if (WorldMap.actorActiveFlags[s] == 1) {
               Actor other;
               if ((other = WorldMap.actors[s]) != null) {
                  if (other.kind == 1 && !other.isBusy() && other.state[3] == this.state[3] && other.state[15] == slot) {
                     other.state[15] = -1;
                  }
               }
            }
         }
      }

   }

   private static int speedBoostFor(int action) {
      int boost = 0;
      if (action == 0 || action == 13 || action == 1 || action == 7 || action == 25 || action == 19 || action == 6) {
         // 655360 is 10.0 in 16.16 fixed point.
         boost = 655360;
      }

      return boost;
   }

   final void setFaction(int faction) {
      if (faction == -1) {
         // Index parity picks the faction, so index 5 gives faction 1.
         this.state[3] = (byte)(this.index % 2);
      } else {
         this.state[3] = (byte)faction;
      }

      // state[12] is 1 for every faction except a non-zero one during phase 0.
      this.state[12] = 1;
      if (this.state[3] != 0 && Game.stageId == 0) {
         this.state[12] = 0;
      }

   }

   /**
    * Samples pixel positions until one has ground within the camera limit. A sample that starts
    * inside terrain also needs more than 24 px of clearance. After about 100 failures the level is
    * reset and the actor stays at the last sample.
    */
   private void findSpawnPoint() {
      int x = 0;
      int dist = 0;
      int found = 0;
      int tries = 0;

      while(found == 0) {
         x = WorldMap.randInt(192, 1152);
         int y = WorldMap.randInt(192, 576);
         this.posX = x << 16;
         this.posY = y << 16;
         if (this.isBlocked(x << 16, y << 16)) {
            if ((dist = this.findGround(x, y, true)) > 24 && dist < WorldMap.cameraLimitY) {
               tries = 0;
               found = 1;
            }
         } else if ((dist = this.findGround(x, y, false)) < WorldMap.cameraLimitY) {
            tries = 0;
            found = 1;
         }

         if (tries++ > 100) {
            Game.resetLevel();
            return;
         }
      }

      // The ground distance returned by findGround is used as the y coordinate.
      this.moveTo(x << 16, dist << 16);
   }

   private void handleRetreat() {
      // In multiplayer the active actor respawns instead of being removed. Other actors only lower
      // hitCount and then go on to removal.
      if (Game.multiplayer) {
         if (this.index != Game.currentUnit.index) {
            --hitCount;
         } else {
            this.findSpawnPoint();
            this.intParams[0] = this.posX;
            this.intParams[1] = this.posY;
            this.moveTo2(this.intParams[0], this.intParams[1]);
            this.setCommand((byte)7);
            return;
         }
      }

      this.moveSteps = 0;
      // Flags 8 and 16 exempt the actor from removal.
      if ((this.flags & 24) == 0) {
         if ((this.flags & 0x8000) != 0 || this.command == 15) {
            // The actor is parked 96 px (6291456 = 96 << 16) below the camera limit before
            // removal.
            this.posY = (WorldMap.cameraLimitY << 16) + 6291456;
            WorldMap.removeActor(this.index);
            if (Game.currentUnit != null && (this.moveIndex == 7) == false && Game.currentUnit.state[12] == 1) {
               // A faction 0 loss counts as a miss only against an active actor of the same
               // zero/non-zero class; other factions count failures. Both are skipped while the
               // turn is locked.
               if (this.state[3] == 0) {
                  if (!differs(Game.currentUnit.state[3], this.state[3]) && !Game.isTurnLocked()) {
                     ++Game.allyHits;
                     return;
                  }
               } else {
                  if (Game.isTurnLocked()) {
                     return;
                  }

                  ++Game.enemyHits;
               }
            }

            return;
         }

         if (!Game.warned) {
            Game.warned = true;
            Game.timerArmed = false;
            Game.warnLevel = 1;
         }

         Game.setHud(16);
         if (Game.currentUnit != null && this.index == Game.currentUnit.index) {
            Game.pendingFire = false;
            Game.setBattleState(5);
         }

         // Triggers fire before removal. Ammo is then debited from this actor's faction.
         WorldMap.fireTriggers((short)61, this, false);
         --Game.teamAliveCounts[this.state[3]];
         this.posY = (WorldMap.cameraLimitY << 16) + 6291456;
         WorldMap.removeActor(this.index);
      }

   }

   private void drawLabel(int x, int y) {
      // Skipped for the active actor while locked, and always in multiplayer. The label sits 50 px
      // above the given point.
      if (!Game.isLocked() || Game.currentUnit == null || Game.currentUnit != this) {
         if (!Game.multiplayer) {
            Game.showLabel(this.intParams[6], x, y - 50, 33, this.pickIcon());
         }

      }
   }

   private void updateAi2() {
      int s;
      if (this != Game.currentUnit) {
         if (this.subState == 7) {
            // state[4] counts frames against the random wait of 40..140 frames set below.
            if (this.state[4] > this.shortParams[0]) {
               for(s = WorldMap.actorRangeStart; s < WorldMap.actorRangeStart + WorldMap.actorRangeCount; ++s) {
                  if (WorldMap.actorActiveFlags[s] == 1 && WorldMap.actors[s].hit && WorldMap.actors[s].kind == 1) {
                     if (WorldMap.actors[s].dead && Game.currentUnit.index != WorldMap.actors[s].index) {
                        WorldMap.actors[s].setMode(82);
                     }
                  } else if (!WorldMap.actors[s].hit) {
                     this.setMode(Game.randomRange(51, 56));
                  }
               }
            }
         } else if (this.isAnimationFinished()) {
            this.setMode(7);
            this.state[4] = 0;
            this.shortParams[0] = (short)Game.randomRange(40, 140);
         }

         ++this.state[4];
      } else {
         // state[18] is set by updateTimedAction when a carry completes, and it is consumed here.
         if (this.state[18] == 1 && !WorldMap.pausedFlag) {
            this.setMode(7);
            this.state[18] = 0;
            Game.pendingFire = false;
            Game.setBattleState(5);
            return;
         }

         // Keeps reissuing command 3 while turns remain and a slot is held.
         if (this == Game.currentUnit && !Game.pendingFire && Game.stepCount < this.getTurnCost() && this.state[15] != -1) {
            this.setCommand((byte)3);
         }
      }

   }

   private void updateTimedAction() {
      // While state[10] is set, mode 47 waits until the camera reaches its target.
      if (this.state[10] == 1) {
         if (WorldMap.cameraAtTarget) {
            this.setMode(47);
            Game.playSound(15);
            this.state[10] = 0;
         }
      } else if (this.isAnimationFinished()) {
         long elapsed = Input.now() - deadline;
         switch(this.subState) {
         case 47:
            // Both checks run each frame, so past 3500 ms the move to intParams[3], intParams[4]
            // happens in the same frame as the switch to 48.
            if (elapsed > 3500L) {
               this.setAnimation(48);
               Game.playSound(15);
               WorldMap.spawnEffectActor((short)this.index, (byte)1, (byte)20, (byte)1);
               deadline = Input.now();
            }

            if (elapsed > 2500L) {
               this.moveTo2(this.intParams[3], this.intParams[4]);
            }
            break;
         case 48:
            if (!WorldMap.pausedFlag) {
               ++Game.stepCount;
               this.setCommand((byte)0);
               this.state[18] = 1;
               WorldMap.removeActor(carried.index);
               Game.setBattleState(5);
               break;
            }

            // When the world is paused, the carried actor is removed without counting a turn or
            // setting state[18].
            Game.showNotice(14);
            WorldMap.removeActor(carried.index);
            this.setCommand((byte)0);
         }
      }

   }

   private void updateMovement2() {
      this.intParams[0] = this.posX;
      this.intParams[1] = this.posY;
      int angle;
      if (this.moveSteps < 20) {
         // Heading 0..65535 becomes 0..179 degrees, so 32768 gives 90.
         angle = this.intParams[5] * 180 >> 16;
         // The offset grows with moveSteps each step, and state[5] flips the x direction.
         this.intParams[0] += this.moveSteps * this.state[5] * Game.sin(angle);
         this.intParams[1] += this.moveSteps * Game.cos(angle);
         this.moveTo2(this.intParams[0], this.intParams[1]);
         ++this.moveSteps;
         WorldMap.digCrater(this.posX >> 16, this.getShadowY() >> 16, 20);
         WorldMap.applyExplosion(2, 20, this.posX, this.posY);
         int angle2 = angle;
         Actor self = this;
         if (angle < 0) {
            // Negative angles wrap into 0..359 for the trail.
            angle2 = 360 - Math.abs(angle);
         }

         int x2 = self.posX - 9 * Game.sin(angle2);
         int y2 = self.posY - 9 * Game.cos(angle2);

         Actor spawned;
         // Spawns up to 3 trail particles 9 units behind and stops early when allocActor returns
         // null. Only i = 0 uses animation 11.
         for(int i = 0; i < 3 && (spawned = WorldMap.spawnActor(5)) != null; ++i) {
            spawned.spawn(5, x2, y2);
            spawned.setFrame(3);
            if (i % 3 == 0) {
               spawned.setAnimation(11);
               spawned.animFrame = Game.randomInt(8);
            } else {
               spawned.setAnimation(10);
               spawned.animFrame = Game.randomInt(7);
            }

            x2 -= i * 3 * Game.sin(angle2);
            y2 -= i * 3 * Game.cos(angle2);
         }
      }

      // After 20 steps the actor is sent to the world bottom, then removed, or respawned in
      // multiplayer.
      if (this.moveSteps >= 20) {
         this.moveSteps = 0;
         Game.playSound(21);
         spawnEffect(this.posX >> 16, this.posY >> 16, 24);
         Game.currentUnit.setCommand((byte)0);
         this.posY = WorldMap.trueSizeY << 16;
         if (!Game.multiplayer) {
            WorldMap.removeActor(this.index);
            if (Game.currentUnit.state[12] == 1 && this.state[3] == 0 && !differs(Game.currentUnit.state[3], this.state[3]) && !Game.isTurnLocked()) {
               ++Game.allyHits;
            }
         } else {
            this.findSpawnPoint();
         }

         this.intParams[0] = this.posX;
         this.intParams[1] = this.posY;
         this.updateAction();
         WorldMap.applyExplosion(29, 30, this.posX, this.posY);
      }

      // The >= and <= branches only match exactly 49152 and 16384. Everything strictly between
      // gives 75.
      if (this.intParams[5] > 49152) {
         this.setMode(79);
      } else if (this.intParams[5] < 16384) {
         this.setMode(78);
      } else if (this.intParams[5] >= 49152) {
         this.setMode(76);
      } else if (this.intParams[5] <= 16384) {
         this.setMode(77);
      } else {
         this.setMode(75);
      }

   }

   private void updateAimHigh() {
      Game.playSound(13);
      // Active for 3 s after lastActionTime unless input bit 32 cancels. Facing sets input bit 2
      // (state[5] == 1) or bit 1.
      if (Input.now() - this.lastActionTime < 3000L && (inputFlags & 32) == 0) {
         if (this.state[5] == 1) {
            inputFlags |= 2;
         } else {
            inputFlags |= 1;
         }

         if (this.intParams[5] > 32768) {
            this.setMode(85);
         } else if (this.intParams[5] < 32768) {
            this.setMode(87);
         } else {
            this.setMode(86);
         }

         int dy = -4;
         int dx;
         if (this.intParams[5] > 32768) {
            dx = this.state[5] == 1 ? 11 : -11;
            // The subtracted term is |dx| times Game.sin(22)/Game.cos(22), kept in 16.16 until the
            // last shift. With degree arguments, as in updateMovement2, that is about 2.475 × 11 =
            // 27, so dy is about -31 here and +23 in the next branch.
            dy = -4 - ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(dx) << 16) >> 16) >> 16);
         } else if (this.intParams[5] < 32768) {
            dx = this.state[5] == 1 ? 11 : -11;
            dy = -4 + ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(dx) << 16) >> 16) >> 16);
         } else {
            dx = this.state[5] == 1 ? 23 : -23;
         }

         int x2 = (this.posX >> 16) + dx / 2;
         int y2 = (this.getShadowY() >> 16) + dy;
         WorldMap.digCrater(this.posX >> 16, y2, 12);
         WorldMap.digCrater(x2, y2, 12);
         // dy stays -4 only on the level branch, where dx is ±23, so the third disc lands 22 px
         // out.
         if (dy == -4) {
            WorldMap.digCrater(x2 + dx / 2, y2, 12);
         }

         WorldMap.applyExplosion(19, 13, x2 << 16, y2 << 16);
         this.advance();
      } else {
         ++Game.stepCount;
         this.setCommand((byte)0);
         this.updateAction();
      }

   }

   private void updateAimLow() {
      Game.playSound(13);
      Game.setHint(80);
      // Like updateAimHigh, but with a 5 s window and the heading forced to 0.
      if (Input.now() - this.lastActionTime < 5000L && (inputFlags & 32) == 0) {
         this.intParams[5] = 0;
         this.setMode(71);
         int dx = this.state[5] == 1 ? 11 : -11;
         int dy = -4 + ((int)((long)(int)(((long)Game.sin(22) << 16) / Game.cos(22)) * (Math.abs(dx) << 16) >> 16) >> 16);
         int x2 = this.posX >> 16;
         int y2 = (this.getShadowY() >> 16) + dy;
         WorldMap.digCrater(this.posX >> 16, y2, 12);
         WorldMap.digCrater(x2, y2, 12);
         if (dy == -4) {
            WorldMap.digCrater(x2, y2, 12);
         }

         WorldMap.applyExplosion(19, 13, x2 << 16, y2 << 16);
         this.advance();
      } else {
         ++Game.stepCount;
         this.setCommand((byte)0);
         this.updateAction();
      }

   }

   private void updateDriving() {
      // intParams[7] is the drive budget. At zero or below the drive ends and the slot is
      // released.
      if (this.intParams[7] <= 0) {
         this.setCommand((byte)0);
         this.state[15] = -1;
         Game.postMessage(386, 387);
      } else {
         this.state[16] = 0;
         // Clamps y to at least 70 px (4587520) and x to between 50 px (3276800) and worldWidth -
         // 50. Each clamp stops all motion.
         if (this.posY < 4587520) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.posY = 4587520;
            this.state[16] = 0;
         }

         if (this.posX < 3276800) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.posX = 3276800;
            this.state[16] = 0;
         }

         if (this.posX > WorldMap.trueSizeX - 50 << 16) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.posX = WorldMap.trueSizeX - 50 << 16;
            this.state[16] = 0;
         }

         // Input bit 64 pushes up by 1.0; bits 1 and 2 push by 0.25 (16384) left or right.
         if ((inputFlags & 64) != 0) {
            this.addVelocity(0, -65536);
            this.state[16] = 1;
         }

         if ((inputFlags & 1) != 0) {
            this.addVelocity(-16384, 0);
            this.state[16] = 1;
            this.setDirection(-1);
         } else if ((inputFlags & 2) != 0) {
            this.addVelocity(16384, 0);
            this.state[16] = 1;
            this.setDirection(1);
         }

         // Cancelling still falls through to setMode and shootSpread in this frame.
         if ((inputFlags & 32) != 0 || Input.isHeld(4112)) {
            Game.showNotice(2);
            this.setCommand((byte)0);
            this.state[15] = -1;
            Game.postMessage(386, 387);
         }

         this.setMode(39);
         // The budget drops by 0.5 (32768) per thrusting frame, but only while the point one unit
         // below is not blocked. An overdraw is clamped to 0 and stops motion.
         if (this.state[16] == 1) {
            if (!this.isBlocked(this.posX, this.posY + 65536)) {
               this.intParams[7] -= 32768;
            }

            if (this.intParams[7] < 0) {
               this.velocityX = 0;
               this.velocityY = 0;
               this.intParams[7] = 0;
            }
         } else {
            this.setMode(66);
         }

         this.shootSpread();
      }

   }

   /**
    * spawnTable holds 3 entries of 7 ints: [1] x, [2] y and [3] x extent, in pixels. An actor
    * within an entry's extent and within 30 px of its y is lifted by |y| px. It is then stepped
    * down one pixel at a time while WorldMap.isOpenBelow holds and y is under worldHeight.
    */
   static void pushApart(int index) {
      int j = WorldMap.actors[index].posX >> 16;
      int k = WorldMap.actors[index].posY >> 16;

      for(int i = 0; i < 3; ++i) {
         int dx;
         int dy;
         if (Math.abs(dx = j - WorldMap.levelStartInfoBlock[1 + i * 7]) < Math.abs(WorldMap.levelStartInfoBlock[3 + i * 7]) && Math.abs(dy = k - WorldMap.levelStartInfoBlock[2 + i * 7]) < 30) {
            int y2;
            for(y2 = WorldMap.actors[index].posY - (Math.abs(WorldMap.levelStartInfoBlock[2 + i * 7]) << 16) >> 16; WorldMap.isOpenBelow(j, y2) && y2 < WorldMap.trueSizeY; ++y2) {
            }

            WorldMap.actors[index].posY = y2 << 16;
         }
      }

   }

   private static void clearBuffer() {
      for(int i = 0; i < buffer.length; ++i) {
         buffer[i] = 0;
      }

   }

   private static boolean canLink(int from, int to, int via) {
      int viaSlot;
      if (via == -1) {
         return false;
      } else {
         int fromSlot = findUnitSlot((Actor)null, from);
         // findUnitSlot gives -1 or -2 when nothing matches; slot 0 is rejected as well.
         if ((viaSlot = findUnitSlot((Actor)null, via)) != -1 && viaSlot != -2 && viaSlot != 0) {
            int lo;
            int hi;
            if (fromSlot != -1 && fromSlot != -2 && fromSlot != 0) {
               if (fromSlot > viaSlot) {
                  lo = viaSlot;
                  hi = fromSlot;
               } else {
                  lo = fromSlot;
                  hi = viaSlot;
               }

               // Scans slots lo..hi-1. Any slot with state[slotFlag] == -1 blocks the direct link.
               int i5 = lo;

               boolean clear;
               while(true) {
                  if (i5 >= hi) {
                     clear = true;
                     break;
                  }

                  if (WorldMap.actors[i5].state[slotFlag] == -1) {
                     clear = false;
                     break;
                  }

                  ++i5;
               }

               if (clear) {
                  // On success, buffer[0] holds the via slot and buffer[1] holds 1.
                  buffer[0] = viaSlot;
                  buffer[1] = 1;
                  return true;
               } else {
                  if (fromSlot > viaSlot) {
                     int tmp = viaSlot;
                     viaSlot = fromSlot;
                     fromSlot = tmp;
                  }

                  // buffer[0] ends at the last clear slot after the lower end and stops at the
                  // first blocked one. The method still returns false. If slot lower+1 is blocked,
                  // the buffer keeps its old contents.
                  for(int k = fromSlot + 1; k < viaSlot - 1; ++k) {
                     if (WorldMap.actors[k].state[slotFlag] == -1) {
                        break;
                     }

                     buffer[0] = k;
                     buffer[1] = 1;
                  }

                  return false;
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Returns the path slot whose neighbour list holds id. It gives -1 for id <= 0 or on reaching
    * an empty slot, -2 after scanning every slot without a match, and id itself when there are no
    * path slots.
    */
   private static int findUnitSlot(Actor unit, int id) {
      if (id > 0) {
         int result = id;

         for(int slot = WorldMap.firstPlayerKey; slot < WorldMap.pathActorCount + WorldMap.firstPlayerKey; ++slot) {
            if (WorldMap.actors[slot] == null) {
               return -1;
            }

            for(int k = 0; k < WorldMap.actors[slot].state[0]; ++k) {
               if (WorldMap.actors[slot].intParams[k] == id) {
                  return slot;
               }
            }

            result = -2;
         }

         return result;
      } else {
         return -1;
      }
   }

   static void relaxSpacing() {
      int i;
      int x;
      int y;
      int idx;

      // Snap each inner path node to the terrain along the normal of its neighbours.
      for(i = WorldMap.firstPlayerKey + 1; i < WorldMap.pathActorCount + WorldMap.firstPlayerKey - 1; ++i) {
         Actor a1;
         x = (a1 = WorldMap.actors[i]).posX >> 16;
         y = a1.posY >> 16;
         // Nodes are visited in increasing order, so prev has already been snapped in this pass
         // and next has not.
         Actor prev = WorldMap.actors[i - 1];
         Actor next = WorldMap.actors[i + 1];
         int dxPrev = prev.posX - next.posX;
         int dyPrev = prev.posY - next.posY;
         // The probe runs perpendicular to the prev-to-next chord, at 16 times its pixel length.
         // On a hit the node moves to the first hit point.
         if (WorldMap.drawSegment(x << 16, y << 16, (x + (dyPrev >> 16 << 4)) << 16, (y + (-(dxPrev >> 16) << 4)) << 16, false, 0) != 0) {
            a1.posX = WorldMap.firstHitX;
            a1.posY = WorldMap.firstHitY;
         }
      }

      for(i = WorldMap.firstPlayerKey + 1; i < WorldMap.pathActorCount + WorldMap.firstPlayerKey - 1; ++i) {
         Actor a1;
         x = (a1 = WorldMap.actors[i]).posX >> 16;
         y = a1.posY >> 16;
         // A node is walkable only when the tiles 4 px to either side and 10 px below are both
         // non-zero.
         if (WorldMap.getTileAt(x + 4, y + 10) != 0 && WorldMap.getTileAt(x - 4, y + 10) != 0) {
            a1.state[slotFlag] = 1;
         } else {
            a1.state[slotFlag] = -1;
         }

         idx = i;
         // Rebuilds the neighbour list. state[0] is the count and intParams[0..count-1] hold actor
         // indices. intParams[slotLimit] (index 3) is cleared first, but a fourth neighbour
         // overwrites it.
         WorldMap.actors[idx].state[0] = 0;
         WorldMap.actors[idx].intParams[slotLimit] = -1;

         Actor other;
         for(int s = WorldMap.actorRangeStart; s < WorldMap.actorRangeStart + WorldMap.actorRangeCount; ++s) {
            if ((other = WorldMap.actors[s]) != null && !other.isBusy()) {
               int dx = (other.posX >> 16) - (WorldMap.actors[idx].posX >> 16);
               int dy = (other.posY >> 16) - (WorldMap.actors[idx].posY >> 16);
               // Counts actors whose whole-pixel distance is below range (100).
               if (Game.sqrtFloor(dx * dx + dy * dy) < range) {
                  ++WorldMap.actors[idx].state[0];
                  WorldMap.actors[idx].intParams[WorldMap.actors[idx].state[0] - 1] = other.index;
               }
            }
         }

         for(int w = WorldMap.blockerActorIndex; w < WorldMap.blockerActorIndex + WorldMap.blockerCount; ++w) {
            WorldMap.actors[idx].shortParams[0] = -1;
            if ((other = WorldMap.actors[w]) != null) {
               int dx = (other.posX >> 16) - (WorldMap.actors[idx].posX >> 16);
               int dy = (other.posY >> 16) - (WorldMap.actors[idx].posY >> 16);
               if (Game.sqrtFloor(dx * dx + dy * dy) < range) {
                  WorldMap.actors[idx].shortParams[0] = (short)w;
               }
            }
         }

         for(int k = 0; k < 3; ++k) {
            int dx;
            int dy;
            if (Math.abs(dx = (WorldMap.actors[idx].posX >> 16) - WorldMap.levelStartInfoBlock[1 + k * 7]) < Math.abs(WorldMap.levelStartInfoBlock[3 + k * 7]) && Math.abs(dy = (WorldMap.actors[idx].posY >> 16) - WorldMap.levelStartInfoBlock[2 + k * 7]) < 30) {
               // Inside a spawn zone, a height step over 30 px (1966080 = 30 << 16) to either
               // neighbour marks the node unwalkable.
               if (Math.abs(WorldMap.actors[idx].posY - WorldMap.actors[idx - 1].posY) > 1966080 && idx != WorldMap.firstPlayerKey) {
                  WorldMap.actors[idx].state[slotFlag] = -1;
               }

               if (Math.abs(WorldMap.actors[idx].posY - WorldMap.actors[idx + 1].posY) > 1966080 && idx != WorldMap.pathActorCount + WorldMap.firstPlayerKey) {
                  WorldMap.actors[idx].state[slotFlag] = -1;
               }
            }
         }
      }

   }

   private void updateState() {
      // Runs only when Game.gameState is 2, and dispatches on state[0].
      if (Game.gameState == 2) {
         switch(this.state[0]) {
         case 38:
            if (this.brain != null && this.brain.slot != -1) {
               this.state[15] = this.brain.unitKind;
               if (Game.canUse(this.state[15])) {
                  Game.turnSeconds = 3;
                  if (Game.currentUnit != null) {
                     Game.currentUnit.state[22] = 40;
                  }
               }

               this.lastCommand = this.state[15];
               if (this.brain.unitKind == 15) {
                  this.intParams[5] = this.brain.heading;
               }

               this.setFrame((byte)39);
            } else if (hitCount2 == 0) {
               currentAction = 0;
               ++hitCount2;
               Game.currentUnit.state[0] = 46;
            } else {
               // Picks columns until a vertical segment from y 64 to y 576 px (4194304 and
               // 37748736) hits. The first try draws from 480..960 and retries draw from
               // 450..1000.
               for(int candidate = Game.randomRange(480, 960); WorldMap.drawSegment(candidate << 16, 4194304, candidate << 16, 37748736, false, 0) == 0; candidate = Game.randomRange(450, 1000)) {
               }

               clickX = WorldMap.firstHitX;
               // The click target is 20 px (1310720) above the hit, then converted to pixels.
               clickY = WorldMap.firstHitY - 1310720;
               clickX >>= 16;
               clickY >>= 16;
               this.setFrame((byte)43);
            }
            break;
         case 39:
            this.setDirection(this.brain.turn);
            // Turns by 1092 per frame, about 3 degrees on the 180-degree heading scale, and snaps
            // to the heading once within one step.
            if (Math.abs(this.brain.heading - this.intParams[5]) < 1092) {
               this.intParams[5] = this.brain.heading;
               this.setFrame((byte)40);
               if (this.state[15] == 30) {
                  this.setCommand((byte)5);
               }
            } else if (this.intParams[5] < this.brain.heading) {
               this.intParams[5] += 1092;
            } else if (this.intParams[5] > this.brain.heading) {
               this.intParams[5] -= 1092;
            }
            break;
         case 40:
            // Compares whole units. Reaching stopPos sets cancel bit 32 and clamps idleTime.
            if (idleTime >> 16 >= this.brain.stopPos >> 16) {
               inputFlags |= 32;
               idleTime = this.brain.stopPos;
            }
            break;
         case 41:
            // The turn ends 2.5 s after lastActionTime.
            if (Input.now() - this.lastActionTime >= 2500L) {
               Game.pendingFire = false;
               ++Game.stepCount;
               Game.setBattleState(5);
               this.setCommand((byte)0);
            }
            break;
         case 43:
            commandActive = false;
            break;
         default:
            break;
         }

      }
   }
}
