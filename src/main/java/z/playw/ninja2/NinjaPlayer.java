/*
 * Simulates and draws the player character of a tile-based side-scroller, keeping all its data in
 * static fields shared with GameWorld and StageObjects. tick() runs once per frame in a fixed
 * order: tile lookup from the position, support-state changes, key handling, velocity integration,
 * then the animation and hurt timers. render() then picks an animation from the current mode and
 * draws it. Positions are held three ways: fixed point with 8 fractional bits, pixels, and
 * 32-pixel tiles in an 8-row map. Two counters drive behaviour: state records what holds the body
 * up, and mode records the current action.
 */
package z.playw.ninja2;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.AnimatedSprite;
import z.playw.j2me.util.ResourceLoader;

public final class NinjaPlayer {
   /**
    * Column and row of the 32-pixel tile that contains the pixel position, recomputed by
    * updateTileState each tick.
    */
   static int tileX;
   static int tileY;
   static int currentTile;
   /**
    * Pixels below the top of the current tile row, 0 to 31. Landing subtracts it to snap onto the
    * tile top.
    */
   static int pixelOffsetY;
   static int prevPixelX;
   static int prevPixelY;
   static int prevTileX;
   /**
    * Type code of the current tile from GameWorld.tileTypes. Values above 0 hold the body up and 3
    * blocks sideways entry. At 5 water walking bobs. Other codes above 3 halve running
    * acceleration and use constant friction.
    */
   static byte tileCode = 0;
   static byte prevTileCode = 0;
   /**
    * Code of the tile overhead while rising. Above 2 it ends the jump in applyPhysics, and it is 0
    * in every other mode.
    */
   static byte ceilingCode = 0;
   /**
    * Support state: 0 airborne, 1 and 4 on ground, 2 riding the object from
    * StageObjects.findHitObject, 3 on the block at blockIndex.
    */
   static int state = 1;
   static int prevState = state;
   /**
    * Current action: 0 rising, 1 falling, 2 standing, 4 running, 6 knocked out, 7 delayed
    * constant-speed move, 8 adjusting chargeMeter, 9 crouching, 10 throw pose. It selects the
    * branch taken in handleInput, applyPhysics and render.
    */
   static int mode;
   static boolean facingLeft;
   static boolean prevFacingLeft;
   /**
    * Velocities are multiplied by physicsScale/1024, about 1.45, before being added to the
    * fixed-point position.
    */
   static int physicsScale;
   static int velocityX;
   static int velocityY;
   static int gravityAccel;
   static int dragShift;
   static int wallDragShift;
   static int runAccel;
   static int pushSpeed;
   static int maxRunSpeed;
   static int jumpSpeed;
   static int superJumpSpeed;
   static int minJumpVelocity;
   static int maxVelocity;
   static int inputAccel;
   static int jumpHoldAccel;
   static int pushDelay;
   static int pushTimer;
   static int animFrame;
   static int prevAnimFrame;
   static int animTimer;
   static int chargeMeter;
   static boolean attackHeld;
   static int chargeLimit;
   static int platformIndex;
   static int platformOffsetX;
   static int blockIndex;
   static int waitLimit;
   static int counter;
   static int spareCounter;
   static int lives;
   static int score;
   static int pendingCount;
   static int throwsLeft;
   static int startX;
   static int bonusCount;
   static int bonusTimer;
   static long elapsedMillis;
   /**
    * Three bytes per slot, so slot n uses indices 3n to 3n+2, and a zero byte is an empty entry.
    * With 64 bytes, slots 0 to 20 fit.
    */
   public static byte[] slotData;
   /**
    * A throw resets it to 0, and each later tick adds 50. Since a throw needs it above 1000,
    * throws come at least 22 ticks apart.
    */
   static long sinceThrowMillis;
   static int bodyWidth;
   static int halfWidth;
   static int bodyHeight;
   static int halfBodyHeight;
   static boolean shielded;
   static boolean onFire;
   static boolean pendingShield;
   static boolean superJump;
   static boolean waterWalking;
   static boolean climbingRope;
   static boolean bobUp;
   static int bobOffset;
   /**
    * Counts down 50 per tick. While above 0 the sprite blinks unless on fire or shielded. At 0,
    * tick clears onFire and applies pendingShield.
    */
   static int hurtTimer;
   static int anchorX;
   static int anchorY;
   /**
    * When set, the sideways wall push-back is skipped and landing ignores a solid tile above. Any
    * tick in state 1 or 4 clears it.
    */
   static boolean collisionsDisabled;
   static AnimatedSprite sprite;
   static int pixelX;
   static int pixelY;
   /**
    * Fixed point with 8 fractional bits, so pixelX and pixelY are these values shifted right by 8.
    * For example, 5120 is pixel 20.
    */
   static int fixedX;
   static int fixedY;
   /**
    * Ticks spent in the current state, reset to 0 when state changes.
    */
   static int stateAge;

   static {
      physicsScale = 1489;
      mode = 0;
      facingLeft = false;
      prevFacingLeft = false;
      velocityX = 0;
      velocityY = 0;
      gravityAccel = 400;
      dragShift = 3;
      wallDragShift = 3;
      runAccel = 200;
      pushSpeed = 200;
      maxRunSpeed = 1300;
      jumpSpeed = 3700;
      superJumpSpeed = 7400;
      minJumpVelocity = 600;
      maxVelocity = 1500;
      inputAccel = 200;
      jumpHoldAccel = 200;
      pushDelay = 500;
      pushTimer = 0;
      chargeMeter = 0;
      attackHeld = false;
      chargeLimit = 400;
      platformIndex = -1;
      blockIndex = -1;
      waitLimit = 3;
      counter = 0;
      spareCounter = 0;
      lives = 3;
      startX = 5120;
      slotData = new byte[64];
      sinceThrowMillis = 0L;
      bodyWidth = 48;
      halfWidth = bodyWidth >> 1;
      bodyHeight = 55;
      // Half of 55, rounded down. handleInput recomputes it whenever crouching changes bodyHeight.
      halfBodyHeight = 27;
      shielded = false;
      onFire = false;
      pendingShield = false;
      superJump = false;
      waterWalking = false;
      bobUp = false;
      bobOffset = 0;
      hurtTimer = 0;
      collisionsDisabled = false;
   }

   /**
    * Loads the sprite sheet on the first call only. render dereferences sprite, so this must run
    * before it.
    */
   public static void loadSprite() {
      if (sprite == null) {
         sprite = new AnimatedSprite(ResourceLoader.getInstance().getResource("puk.zif"), 0);
      }

   }

   /**
    * Chooses an animation index and time from mode and restarts the time when the animation
    * changes. It then draws the sprite with its colour variant, hurt blink, bobbing and flame or
    * water effects. It also stores the on-screen position in GameWorld.
    */
   public static void render(Graphics g) {
      switch (mode) {
         case 0:
            animFrame = 1;
            animTimer = 0;
            break;
         case 1:
            animFrame = 10;
            animTimer = 0;
            break;
         case 2:
            // While StageObjects.projectileTime is between 1 and 350, animation 0 is held at time
            // 400. Otherwise animation 3 plays once and animation 4 then holds. With 5 frames in
            // animation 3, the switch comes when its time reaches 80*5-50 = 350.
            if (StageObjects.projectileTime != 0 && StageObjects.projectileTime <= 350) {
               animFrame = 0;
               animTimer = 400;
            } else if (animFrame == 4) {
               animFrame = 4;
            } else if (animFrame == 3 && animTimer >= 80 * sprite.frameCounts[3] - 50) {
               animFrame = 4;
               animTimer = 0;
            } else {
               animFrame = 3;
            }
            break;
         case 3:
         default:
            break;
         case 4:
            // Above 1000 speed uses animation 5, otherwise 0. A started turn animation 2 keeps
            // playing for 150 time units, and a change of facing since the last render restarts
            // it.
            if (Math.abs(velocityX) > 1000) {
               if (animFrame != 2 || animTimer >= 150) {
                  animFrame = 5;
               }
            } else if (animFrame != 2 || animTimer >= 150) {
               animFrame = 0;
            }

            if (prevFacingLeft != facingLeft) {
               animFrame = 2;
            }
            break;
         case 5:
            break;
         case 6:
            animFrame = 6;
            break;
         case 7:
            animFrame = 9;
            break;
         case 8:
            if (attackHeld) {
               animFrame = 8;
            } else {
               // A released charge shows a single frame of animation 7, fixed by the quarter of
               // chargeLimit the meter is in. With limit 400, a meter of 150 is below 200 and
               // gives 240, mirrored to 360 when facing left.
               animTimer = Math.abs(chargeMeter) < chargeLimit / 4 ? (StageObjects.swingPhase == 1 ? 120 : 240) : (Math.abs(chargeMeter) < chargeLimit / 2 ? 240 : (Math.abs(chargeMeter) < chargeLimit - chargeLimit / 4 ? 360 : 480));
               if (facingLeft) {
                  animTimer = 600 - animTimer;
               }

               animFrame = 7;
               // Marking 7 as already current stops the change check below from zeroing the chosen
               // time.
               prevAnimFrame = 7;
            }
            break;
         case 9:
            animFrame = 11;
            animTimer = 0;
            break;
         case 10:
            animFrame = 12;
      }

      if (animFrame != prevAnimFrame) {
         prevAnimFrame = animFrame;
         animTimer = 0;
      }

      prevFacingLeft = facingLeft;
      // blink while hurt
      if (hurtTimer <= 0 || onFire || shielded || GameWorld.frameTime % 150L > 50L) {
         // Variant priority is fire, then super jump, water walking, shield, and finally plain.
         if (onFire) {
            sprite.setVariant(1);
         } else if (superJump) {
            sprite.setVariant(3);
         } else if (waterWalking) {
            sprite.setVariant(4);
         } else if (shielded) {
            sprite.setVariant(2);
         } else {
            sprite.setVariant(0);
         }

         // On fire with hurtTimer under 1500, the body blinks on the same 150 ms cycle.
         if (!onFire || hurtTimer >= 1500 || GameWorld.frameTime % 150L > 50L) {
            if (!waterWalking || tileCode != 5) {
               bobOffset = 0;
               bobUp = false;
            } else if (GameWorld.frameTime % 10L < 5L) {
               if (!bobUp) {
                  if (bobOffset < 10) {
                     ++bobOffset;
                  } else {
                     bobUp = true;
                  }
               } else if (bobOffset > -2) {
                  --bobOffset;
               } else {
                  bobUp = false;
               }
            }

            // Only X scrolls with the camera; Y gets the fixed screen offset plus the bob.
            GameWorld.playerScreenX = pixelX - GameWorld.cameraX + GameWorld.screenOffsetX;
            GameWorld.playerScreenY = pixelY + GameWorld.screenOffsetY + bobOffset;
            // The two calls differ only in the orientation argument: 0 when facing left, 2
            // otherwise.
            if (facingLeft) {
               sprite.draw(g, animFrame, animTimer, pixelX - GameWorld.cameraX + GameWorld.screenOffsetX, pixelY + GameWorld.screenOffsetY + bobOffset, 0, true);
            } else {
               sprite.draw(g, animFrame, animTimer, pixelX - GameWorld.cameraX + GameWorld.screenOffsetX, pixelY + GameWorld.screenOffsetY + bobOffset, 2, true);
            }

            if (onFire || waterWalking) {
               int flip = 0;
               if (facingLeft) {
                  flip = 1;
               }

               // The flame sits 6 pixels left and 18 above the position, or bodyHeight lower in
               // state 5.
               if (onFire) {
                  if (state == 5) {
                     StageObjects.fxSprites.drawEffect(g, 4, GameWorld.frameTime, pixelX - GameWorld.cameraX - 6 + GameWorld.screenOffsetX, pixelY + bodyHeight - 18 + GameWorld.screenOffsetY, (byte) 0);
                  } else {
                     StageObjects.fxSprites.drawEffect(g, 4, GameWorld.frameTime, pixelX - GameWorld.cameraX - 6 + GameWorld.screenOffsetX, pixelY - 18 + GameWorld.screenOffsetY, (byte) 0);
                  }
               }

               if (waterWalking && tileCode == 5) {
                  StageObjects.fxSprites.drawEffect(g, 3, GameWorld.frameTime, pixelX - GameWorld.cameraX - 6 + GameWorld.screenOffsetX, pixelY + GameWorld.screenOffsetY, (byte) flip);
               }
            }

         }
      }
   }

   /**
    * Order matters here. Tile codes must be fresh before state changes read them, and keys set
    * velocities before applyPhysics integrates them. Since hurtTimer drops 50 per tick, a value of
    * 1500 lasts 30 ticks.
    */
   public static void tick() {
      updateTileState();
      updateMovementState();
      handleInput();
      applyPhysics();
      advanceAnimTimer();
      if (hurtTimer > 0) {
         hurtTimer -= 50;
      } else {
         onFire = false;
         if (pendingShield) {
            shielded = true;
            pendingShield = false;
         }
      }
   }

   public static void advanceAnimTimer() {
      animTimer += 50;
   }

   private static void updateMovementState() {
      // stateAge restarts whenever state differs from the value seen on the previous tick.
      if (state != prevState) {
         stateAge = 0;
         prevState = state;
      } else {
         ++stateAge;
      }

      byte tileAbove;
      
      switch (state) {
         case 0:
            if (mode == 1) {
               // Landing needs a falling body and fires only on the tick the tile code turns
               // positive, so staying inside a tile does not repeat it.
               if (tileCode > 0 && prevTileCode <= 0) {
                  // A row above outside the map counts as open.
                  if (tileY - 1 >= 0 && tileX + (tileY - 1) * GameWorld.mapWidth < GameWorld.tileMap.length) {
                     int tileIndex = GameWorld.tileMap[tileX + (tileY - 1) * GameWorld.mapWidth] & 127;
                     tileAbove = GameWorld.tileTypes[tileIndex];
                  } else {
                     tileAbove = 0;
                  }

                  // land on the tile when nothing solid is above it
                  if (tileAbove < 3 || collisionsDisabled) {
                     StageObjects.lastHitTime = 0L;
                     state = 1;
                     mode = 2;
                     velocityY = 0;
                     // Snaps up to the tile top by the offset within the row. For example, pixelY
                     // 213 has offset 21, which gives pixelY 192 and tileY 6.
                     fixedY -= pixelOffsetY << 8;
                     pixelY = fixedY >> 8;
                     tileY = pixelY / 32;
                     pixelOffsetY = 0;
                  }

               } else {
                  int hitIndex;
                  // With no tile ground, an object reported by StageObjects becomes the support.
                  // Its hit offsets become the platform offset and the new height.
                  if ((hitIndex = StageObjects.findHitObject()) >= 0) {
                     platformIndex = hitIndex;
                     platformOffsetX = StageObjects.hitOffsetX << 8;
                     state = 2;
                     mode = 2;
                     fixedY = StageObjects.hitOffsetY << 8;
                     pixelY = fixedY >> 8;
                     velocityY = 0;
                     StageObjects.lastHitTime = 0L;
                  }

               }
            }
            break;
         case 1:
         case 4:
            collisionsDisabled = false;
            if (tileCode <= 0) {
               state = 0;
               mode = 1;
            }

            // Downward speed is cancelled while supported; upward speed is left alone.
            if (velocityY > 0) {
               velocityY = 0;
            }
            break;
         case 2:
            int hitIndex;
            // Losing the object returns the body to standing. The next tick's tile check decides
            // whether it falls.
            if ((hitIndex = StageObjects.findHitObject()) < 0) {
               state = 1;
               mode = 2;
            } else {
               platformIndex = hitIndex;
            }
            break;
         case 3:
            if (blockIndex < 0) {
               state = 0;
               mode = 1;
            }
            break;
         default:
            
      }

      // push back out of a wall tile entered from the side and reverse direction
      if (tileX != prevTileX && tileCode == 3 && prevTileCode != 3 && mode != 2 && !collisionsDisabled) {
         // Entering a wall column sideways moves the body back to the edge pixel of the previous
         // column. From column 4 it lands at 159 moving right, or 129 moving left. Clearing
         // tileCode makes the next tick see a non-wall previous code.
         fixedX = (tileX > prevTileX ? (prevTileX + 1) * 32 - 1 : prevTileX * 32 + 1) << 8;
         pixelX = fixedX >> 8;
         tileX = pixelX / 32;
         velocityX = -velocityX;
         tileCode = 0;
      }

   }

   /**
    * Returns the type code at a column and row. Rows outside 0..7 read as 0, the open value.
    */
   public static byte tileAt(int col, int row) {
      if (row >= 0 && row < 8) {
         // The low 7 bits of a map byte index tileTypes.
         int index = GameWorld.tileMap[col + row * GameWorld.mapWidth] & 127;
         return GameWorld.tileTypes[index];
      } else {
         return 0;
      }
   }

   private static void updateTileState() {
      prevPixelX = pixelX;
      prevPixelY = pixelY;
      pixelX = fixedX >> 8;
      pixelY = fixedY >> 8;
      prevTileX = tileX;
      tileX = pixelX / 32;
      tileY = pixelY / 32;
      pixelOffsetY = pixelY % 32;
      int tileIdx;
      // Above the map, tile index 0 is read. Below it, row 7 is reused, so a body that has fallen
      // out keeps the bottom row's code.
      if (tileY < 0) {
         tileIdx = 0;
      } else if (tileY >= 8) {
         tileIdx = GameWorld.tileMap[tileX + 7 * GameWorld.mapWidth] & 127;
      } else {
         tileIdx = GameWorld.tileMap[tileX + tileY * GameWorld.mapWidth] & 127;
      }

      currentTile = tileIdx;
      prevTileCode = tileCode;
      tileCode = GameWorld.tileTypes[currentTile];
      byte ceiling = 0;
      // ceilingCode is computed only while rising, from the head row (pixelY - bodyHeight)/32.
      if (state == 0) {
         if (mode != 0) {
            ceiling = 0;
         } else {
            ceilingCode = tileAt(tileX, (pixelY - bodyHeight) / 32);
            // Inside a tile of code 3 or more, other than 5, the head counts as blocked with 3.
            // Otherwise the head tile's own code stays.
            if (tileCode < 3 || tileCode == 5) {
               return;
            }

            ceiling = 3;
         }
      }
      ceilingCode = ceiling;
   }

   /**
    * Ignored while already knocked out. Causes 1, 2 and 3 spawn effects 3, 5 and 0 at mid-body,
    * since bodyHeight<<7 is half the height in fixed point. Causes 0 and 1 also launch the body
    * upward with at least 800 forward speed.
    */
   public static void knockOut(int cause) {
      if (mode != 6) {
         superJump = false;
         waterWalking = false;
         if (cause == 1) {
            StageObjects.spawnEffect(3, fixedX, fixedY - (bodyHeight << 7));
         } else if (cause == 2) {
            StageObjects.spawnEffect(5, fixedX, fixedY - (bodyHeight << 7));
         } else if (cause == 3) {
            StageObjects.spawnEffect(0, fixedX, fixedY - (bodyHeight << 7));
         }

         switch (cause) {
            case 0:
            case 1:
               velocityY = -jumpSpeed;
               if (velocityX < 800) {
                  velocityX = 800;
               }

               state = 0;
            // Causes 0 and 1 have no break, so they reach this line too; every cause ends in mode
            // 6.
            default:
               mode = 6;
         }
      }
   }

   /**
    * Costs one life and puts the body standing at pixel (20, 20). Position and state are set again
    * after reloadLevel, so those values override whatever the reload left. frameTime is then set
    * to the current clock.
    */
   private static void respawn() {
      resetPowers();
      --lives;
      GameWorld.hudDirty = true;
      velocityY = 0;
      velocityX = 0;
      tileX = 0;
      tileY = 0;
      state = 1;
      mode = 2;
      fixedX = startX;
      fixedY = 5120;
      pixelX = fixedX >> 8;

      GameWorld.resetCamera();
      GameWorld.reloadLevel();
      velocityY = 0;
      velocityX = 0;
      tileY = 0;
      state = 1;
      mode = 2;
      fixedX = startX;
      pixelX = fixedX >> 8;
      fixedY = 5120;

      GameWorld.resetCamera();
      GameWorld.restartLevel();

      GameWorld.frameTime = System.currentTimeMillis();
   }

   /**
    * Modes 0 and 1 leave the switch normally and get the bottom-row check and gravity. Every other
    * mode breaks out of the fall block. Motion, friction and the level clamp then run for every
    * mode.
    */
   private static void applyPhysics() {
      fall: {
         switch (mode) {
            case 0:
               // Rising turns into falling at the apex. It also does so at once, with speed
               // zeroed, when the head tile code is above 2.
               if (velocityY >= 0) {
                  mode = 1;
               } else if (ceilingCode > 2) {
                  mode = 1;
                  velocityY = 0;
               }
               break;
            case 1:
               break;
            case 2:
               if (tileCode <= 3 || tileCode == 5) {
                  // Standing halves horizontal speed each tick on tile codes up to 3 and on code
                  // 5.
                  velocityX -= velocityX >> 1;
               }

               if (state == 2) {
                  // The platform offset takes the same step, rounded down to whole pixels. Speed
                  // 1000 gives 1000*1489>>10 = 1454, then 1454>>8<<8 = 1280, which is five pixels.
                  platformOffsetX += velocityX * physicsScale >> 10 >> 8 << 8;
               }
               break fall;
            case 4:
               // Accelerates toward the facing side up to maxRunSpeed, at half rate on codes above
               // 3 other than 5. One step can pass the cap by less than runAccel.
               if (facingLeft) {
                  if (velocityX > -maxRunSpeed) {
                     if (tileCode > 3 && tileCode != 5) {
                        velocityX -= runAccel >> 1;
                     } else {
                        velocityX -= runAccel;
                     }
                  }
               } else if (velocityX < maxRunSpeed) {
                  if (tileCode > 3 && tileCode != 5) {
                     velocityX += runAccel >> 1;
                  } else {
                     velocityX += runAccel;
                  }
               }

               if (state == 2) {
                  platformOffsetX += velocityX * physicsScale >> 10 >> 8 << 8;
               }
               break fall;
            case 6:
               velocityY += gravityAccel;
               // A knocked-out body falls under gravity alone until tileY passes 11 (pixel 384 or
               // more), then respawns.
               if (tileY > 11) {
                  respawn();
               }
               break fall;
            case 7:
               // At 32 per tick against pushDelay 500, the body holds still for 15 ticks and moves
               // at pushSpeed from the 16th.
               pushTimer += 32;
               if (pushTimer < pushDelay) {
                  velocityX = 0;
                  break fall;
               }

               if (facingLeft) {
                  velocityX = -pushSpeed;
               } else {
                  velocityX = pushSpeed;
               }
               break fall;
            case 10:
               // The throw pose ends once animTimer reaches 200, which takes four calls to
               // advanceAnimTimer.
               if (animTimer >= 200) {
                  mode = 2;
                  animTimer = 0;
               }
               break fall;
            default:
               break fall;
         }

         // airborne only: falling into the bottom rows, then gravity
         if (tileY >= 7 && pixelOffsetY > 13 && velocityY > 0) {
            knockOut(2);
         }

         // With no held key, a jump's first tick becomes -3300 here before moving. That moves
         // -3300*1489>>10 = -4799 fixed units, about 19 pixels up.
         velocityY += gravityAccel;
      }

      fixedX += velocityX * physicsScale >> 10;
      // The step is undone when the new column has code above 1 in the row above and a non-zero
      // code in the current row.
      if (tileAt((fixedX >> 8) / 32, tileY - 1) > 1 && tileAt((fixedX >> 8) / 32, tileY) > 0) {
         fixedX -= velocityX * physicsScale >> 10;
      }

      // On codes above 3 other than 5, speed loses a constant 20*1489>>10 = 29 per tick and drops
      // to 0 below 8. Elsewhere it loses one eighth per tick.
      if (tileCode > 3 && tileCode != 5) {
         if (Math.abs(velocityX) < 8) {
            velocityX = 0;
         } else if (velocityX > 0) {
            velocityX -= 20 * physicsScale >> 10;
         } else {
            velocityX += 20 * physicsScale >> 10;
         }
      } else {
         velocityX -= velocityX >> wallDragShift;
      }

      // A further 2 units come off positive speed; zero or negative speed gains 2.
      if (velocityX > 0) {
         velocityX -= 2;
      } else {
         velocityX += 2;
      }

      fixedY += velocityY * physicsScale >> 10;
      // Vertical speed loses one eighth per tick, after the move.
      velocityY -= velocityY >> dragShift;
      if (fixedX < 0) {
         fixedX = 0;
      }

      if (fixedX >> 8 > GameWorld.levelWidth - 10) {
         fixedX = GameWorld.levelWidth - 10 << 8;
      }

   }

   /**
    * A super jump launches at 7400 instead of 3700. A body moving slower than 600 sideways gets
    * 600 toward its facing.
    */
   public static void startJump() {
      mode = 0;
      state = 0;
      velocityY = -(superJump ? superJumpSpeed : jumpSpeed);
      if (Math.abs(velocityX) < minJumpVelocity) {
         velocityX = facingLeft ? -minJumpVelocity : minJumpVelocity;
      }

   }

   private static void handleInput() {
      switch (mode) {
         case 0:
         case 1:
            // In the air, turning around halves horizontal speed. Speed then grows by inputAccel
            // while under maxVelocity, so 1400 can reach 1600.
            if (GameWorld.keyRight) {
               if (facingLeft) {
                  facingLeft = false;
                  velocityX /= 2;
               }

               if (velocityX < maxVelocity) {
                  velocityX += inputAccel;
               }
            } else if (GameWorld.keyLeft) {
               if (!facingLeft) {
                  facingLeft = true;
                  velocityX /= 2;
               }

               if (velocityX > -maxVelocity) {
                  velocityX -= inputAccel;
               }
            }

            // Holding jump with no direction key keeps pushing toward the facing side when
            // keyMoveHeld is set, and otherwise stops horizontal motion. While still rising it
            // also adds jumpHoldAccel upward.
            if (GameWorld.keyJumpHeld) {
               if (!GameWorld.keyRight && !GameWorld.keyLeft) {
                  if (GameWorld.keyMoveHeld) {
                     if (facingLeft) {
                        velocityX += -inputAccel;
                     } else {
                        velocityX += inputAccel;
                     }
                  } else {
                     velocityX = 0;
                  }
               }

               if (mode == 0) {
                  velocityY -= jumpHoldAccel;
               }
            }
            break;
         case 2:
            // A direction key starts running. Jump is checked afterwards, so a jump on the same
            // tick replaces mode 4 with mode 0.
            if (GameWorld.keyRight) {
               if (facingLeft) {
                  facingLeft = false;
               }

               mode = 4;
            } else if (GameWorld.keyLeft) {
               if (!facingLeft) {
                  facingLeft = true;
               }

               mode = 4;
            }

            if (GameWorld.keyJump) {
               startJump();
            } else if (GameWorld.keyDown) {
               mode = 9;
            }
            break;
         case 3:
            break;
         case 4:
         case 7:
            if (GameWorld.keyRight) {
               if (facingLeft) {
                  facingLeft = false;
               }
            } else if (GameWorld.keyLeft) {
               if (!facingLeft) {
                  facingLeft = true;
               }
            } else {
               // With no direction key, running or the mode 7 move returns to standing.
               mode = 2;
            }

            if (GameWorld.keyJump) {
               mode = 0;
               state = 0;
               startJump();
            }
            break;
         case 5:
         case 6:
            break;
         case 8:
            if (GameWorld.keyRight) {
               // Direction keys move chargeMeter by 50, up toward chargeLimit or down toward 0.
               // With no key and limit 400, it falls by 12 above 150 when facing left or above 250
               // when facing right. Otherwise it rises by 6.
               if (chargeMeter < chargeLimit) {
                  chargeMeter += 50;
               }
            } else if (GameWorld.keyLeft) {
               if (chargeMeter > 0) {
                  chargeMeter -= 50;
               }
            } else if (facingLeft && chargeMeter > (chargeLimit >> 1) - 50) {
               chargeMeter -= 12;
            } else if (!facingLeft && chargeMeter > (chargeLimit >> 1) + 50) {
               chargeMeter -= 12;
            } else {
               chargeMeter += 6;
            }
            break;
         case 9:
            // Crouching shrinks the body to 35 while down is held. Releasing restores 55 and
            // standing, and the half height follows either way.
            bodyHeight = 35;
            if (!GameWorld.keyDown) {
               mode = 2;
               bodyHeight = 55;
            }

            halfBodyHeight = bodyHeight >> 1;
            break;
         case 10:
         case 11:
            break;
      }

      // A throw needs fire, a throw left and more than 1000 in sinceThrowMillis. If any of these
      // fails, the timer advances by 50 instead.
      if (GameWorld.keyFire && throwsLeft > 0 && sinceThrowMillis > 1000L) {
         --throwsLeft;
         sinceThrowMillis = 0L;
         GameWorld.hudDirty = true;
         StageObjects.projectileX = fixedX - halfWidth;
         StageObjects.projectileY = fixedY - 18 * 256;
         StageObjects.lastTile = tileCode;
         // In mode 8 the projectile starts bodyHeight pixels lower plus 5 fixed units. Standing or
         // running switches to the throw pose.
         if (mode == 8) {
            StageObjects.projectileY += bodyHeight << 8;
            StageObjects.projectileY += 5;
         } else if (mode == 2 || mode == 4) {
            mode = 10;
            animTimer = 0;
         }

         StageObjects.projectileSpeed = facingLeft ? -2048 : 2048;
      } else {
         sinceThrowMillis += 50L;
      }

   }

   /**
    * Counts the non-zero entries among the slot's three bytes, giving 0 to 3.
    */
   public static int countSlots(int slot) {
      int count = 0;

      for (int index = 0; index < 3; ++index) {
         if (slotData[slot * 3 + index] != 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Stores item in the slot's first zero entry and leaves a full slot unchanged, but always marks
    * the HUD dirty. An item of 0 would still read as empty.
    */
   public static void addSlotItem(int slot, int item) {
      for (int index = 0; index < 3; ++index) {
         if (slotData[slot * 3 + index] == 0) {
            slotData[slot * 3 + index] = (byte) item;
            break;
         }
      }

      GameWorld.hudDirty = true;
   }

   /**
    * Moves down under half gravity, and sideways by the first value StageObjects.stepToward
    * returns for a step from pixelX toward anchorX at the same height, scaled like other
    * velocities. Pixel coordinates are refreshed here directly.
    */
   public static void applyVelocity() {
      fixedY += velocityY * physicsScale >> 10;
      velocityY += gravityAccel >> 1;
      fixedX += StageObjects.stepToward(pixelX << 8, pixelY, anchorX << 8, pixelY, 600)[0] * physicsScale >> 10;
      pixelX = fixedX >> 8;
      pixelY = fixedY >> 8;
   }

   /**
    * Walks left while the tile in the current row has code 2, then anchors two columns right of
    * the first other column. For codes 2 at columns 10, 9 and 8 from tileX 10, it stops at 7 and
    * gives anchorX 288. It also starts a half-speed upward jump and sets sceneState 5.
    */
   public static void setAnchor() {
      int col;
      for (col = tileX; tileAt(col, tileY) == 2; --col) {
      }

      anchorX = (col + 2) * 32;
      anchorY = (tileY + 1) * 32;
      velocityY = -(jumpSpeed >> 1);
      GameWorld.sceneState = 5;
   }

   /**
    * Clears super jump, water walking and fire, and sets projectileX to -1.
    */
   public static void resetPowers() {
      superJump = false;
      waterWalking = false;
      int lastIndex = 0;
      int idx = 0;
      boolean found = false;
      int k;
      if (GameWorld.tileGroupKinds != null) {
         // Finds the first tile group of kind 4. lastIndex stays on it, or on the last group when
         // none matches.
         for(found = false; !found && idx < GameWorld.tileGroupKinds.length; ++idx) {
            lastIndex = idx;
            if (GameWorld.tileGroupKinds[idx] == 4) {
               found = true;
            }
         }

         // In that group, entries from 1 up to the length of tileGroupLayouts[4] minus one have
         // code 5 turned back to 0. Such tiles then stop holding the body up.
         for(k = 1; k < GameWorld.tileGroupLayouts[4].length; ++k) {
            if (GameWorld.tileTypes[GameWorld.tileGroupStarts[lastIndex] + k] == 5) {
               GameWorld.tileTypes[GameWorld.tileGroupStarts[lastIndex] + k] = 0;
            }
         }
      }

      onFire = false;
      StageObjects.projectileX = -1;
   }
}
