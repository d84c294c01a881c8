/*
 * Runs the play screen of a bubble-chain shooter: the player turns an aim angle and fires the
 * current bubble, and shots that hit the chain are inserted into it and may pop matching runs.
 * paintOverlay is the per-frame driver. It reads keys, decides win or loss, and on separate timers
 * calls updateFlyingBubbles to move shots and insert hits, and advanceRows to move the chain
 * according to state. All game data lives in static fields shared by these methods. state goes
 * from 4 (entry) to 0 (advancing), to 1 (popping) after a match, and to 2 (closing gaps) once
 * drawScreen finishes the pop animation, then back to 0, or to 3 when the front reaches the end.
 * startLevel or resumeLevel must run before play frames, since they create the bubbles, images and
 * track the frame code reads.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleShooter extends GameCanvas implements Runnable {
   /**
    * Raised by checkMatches by points times multiplier, and compared with scores[level] when the
    * level is cleared.
    */
   public static long score = 0L;
   private static long startTime = 0L;
   /**
    * Time of the last chain advance; the next comes 250 ms later, or 500 ms later while slow mode
    * holds.
    */
   public static long lastPulseTime = 0L;
   /**
    * Time of the last shot update; shots are stepped once per 50 ms.
    */
   public static long lastUpdateTime = 0L;
   /**
    * Time of the last accepted shot, giving a 300 ms cooldown between shots.
    */
   private static long lastShotTime = 0L;
   private static Random random = new Random();
   /**
    * The chain in track order: index 0 is the front with the largest step, and each later bubble
    * normally sits 4 steps behind the one before it. A negative step means the bubble is not yet
    * on the track.
    */
   public static Vector activeBubbles = new Vector();
   /**
    * Shots in flight; each leaves the list on a hit or once its ticks exceed screenHeight / 6.
    */
   public static Vector flyingBubbles = new Vector();
   /**
    * Wanderer effects spawned at pop sites; drawScreen drops them once they are not visible.
    */
   public static Vector effects = new Vector();
   private static Enumeration bubbleEnumeration;
   public static Bubble nextBubble;
   public static Bubble currentBubble;
   /**
    * Chain bubbles still to be spawned by addChainBubble; narrowColors acts only once this reaches
    * zero.
    */
   public static int pendingCount;
   /**
    * Aim in degrees, kept between 0 and 360 by paintOverlay and copied into each shot's angle.
    */
   public static int aimAngle = 0;
   /**
    * Counts chain steps toward the next spawn: advanceRows spawns a bubble, or narrows colours,
    * each time it reaches 4, matching the 4-step spacing of the chain.
    */
   public static int shiftCounter = 0;
   public static short state = 0;
   public static int spareCounter;
   /**
    * False while the pause overlay is shown; frame logic runs only while it is true.
    */
   public static boolean playing = false;
   /**
    * Screen centre, where the aim line starts.
    */
   public static int centerX;
   public static int centerY;
   /**
    * Time a kind 4 bubble was last popped; slow mode lasts 10 s from it.
    */
   private static long lastSlowTime;
   /**
    * Time a kind 1 bubble was last popped; the chain is held still for 5 s from it.
    */
   private static long lastStopTime;
   public static boolean stopped = false;
   public static boolean slowMode = false;
   public static int level = -42;
   public static Image backgroundImage;
   public static Image levelImage;
   private static long lastAnimTime = 0L;

   /**
    * Masks off the sign bit so the value is never negative, then takes it modulo bound: for bound
    * 5, -7 masks to 2147483641 and gives 1. A bound of 0 throws ArithmeticException, so callers
    * pass a non-empty length.
    */
   public static short randomBelow(int bound) {
      return (short)((random.nextInt() & Integer.MAX_VALUE) % bound);
   }

   public BubbleShooter() {
      this.setProgressMax(4);
   }

   /**
    * Soft keys are handled first; game logic runs only when neither was pressed, and the resulting
    * state is drawn every frame, paused or not. Any throwable is caught and printed so it does not
    * propagate out of the frame.
    */
   public final void paintOverlay(Graphics graphics) {
      try {
         // The left soft key toggles pause, except in state 3: pausing saves the game, and
         // resuming reloads the save and the level's track file.
         if(this.keyStates[keySoftLeft] && state != 3) {
            if(playing) {
               playing = false;
               this.saveGame();
            } else {
               playing = true;
               this.loadGame();
               this.loadTrack("/r" + (level + 1) + ".rm");
            }
            // Key flags are cleared by hand so one press acts once, not on every frame.
            this.keyStates[keySoftLeft] = false;
         } else if(this.keyStates[keySoftRight]) {
            if(playing) {
               this.saveGame();
            }

            this.keyStates[keySoftRight] = false;
            this.gotoScreen(0);
         } else if(playing) {
            // 1: level cleared, 2: chain reached the end, 0: still playing
            byte outcome;
            // The cleared outcome is tested first, so reaching cheatCode.length wins even while
            // the chain is running out.
            if(cheatIndex == cheatCode.length) {
               outcome = 1;
            } else if(state == 3 && ((Bubble)activeBubbles.lastElement()).step >= Bubble.positionCount) {
               outcome = 2;
            } else if(pendingCount <= 0 && activeBubbles.size() == 0) {
               outcome = 1;
            } else {
               outcome = 0;
            }

            switch(outcome) {
            case 1:
               // The save record is deleted on both outcomes so a finished level is not resumed.
               deleteRecord("qfairy.save");
               if(score > scores[level]) {
                  scores[level] = score;
               }

               // The next level unlocks only when this one was the highest unlocked; level 14
               // never raises the count.
               if(level == unlockedCount && level != 14) {
                  ++unlockedCount;
               }

               saveOptions();
               if(level == 14) {
                  this.gotoScreen(14);
               } else {
                  this.gotoScreen(12);
               }
               break;
            case 2:
               deleteRecord("qfairy.save");
               this.gotoScreen(13);
               selectedIndex = level;
               break;
            default:
               break;
            }

            // When the front bubble reaches the second-to-last position, state 3 blocks firing and
            // makes advanceRows push the chain 8 steps per pulse; the loss itself is detected on a
            // later frame.
            if(activeBubbles.size() != 0 && ((Bubble)activeBubbles.firstElement()).step >= Bubble.positionCount - 1) {
               state = 3;
            }

            long now = System.currentTimeMillis();
            // The sprite animation tick advances every 150 ms and wraps at 1000.
            if(lastAnimTime + 150L < now) {
               AnimatedSprite.tick = ++AnimatedSprite.tick % 1000;
               lastAnimTime = now;
            }

            if(lastUpdateTime + 50L < now) {
               updateFlyingBubbles();
               lastUpdateTime = now;
            }

            // For 5 s after lastStopTime the chain is frozen; otherwise it advances every 250 ms,
            // or every 500 ms within 10 s of lastSlowTime.
            if(lastStopTime + 5000L < now) {
               stopped = false;
               int speed;
               if(lastSlowTime + 10000L < now) {
                  speed = 1;
                  slowMode = false;
               } else {
                  speed = 2;
                  slowMode = true;
               }

               if(lastPulseTime + speed * 250 < now) {
                  advanceRows();
                  lastPulseTime = now;
               }
            } else {
               stopped = true;
            }

            // Aiming is locked during entry; each frame a held key turns the aim by 6 degrees,
            // wrapping so 366 becomes 6 and -6 becomes 354.
            if(state != 4) {
               if((this.keyStates[keyUp] || this.keyStates[keyLeft]) && (aimAngle += 6) > 360) {
                  aimAngle -= 360;
               }

               if((this.keyStates[keyDown] || this.keyStates[keyRight]) && (aimAngle -= 6) < 0) {
                  aimAngle += 360;
               }
            }

            // Firing is blocked during entry and run-out. The key flag is cleared even when the
            // 300 ms cooldown rejects the shot, so holding fire does not queue shots.
            if(state != 3 && state != 4 && this.keyStates[keyFire]) {
               this.keyStates[keyFire] = false;
               if(lastShotTime + 300L < now) {
                  // The shot starts with zero ticks and the aim frozen into its angle; the preview
                  // becomes current and a fresh preview is made.
                  currentBubble.ticks = 0;
                  currentBubble.angle = (short)aimAngle;
                  flyingBubbles.addElement(currentBubble);
                  lastShotTime = now;
                  currentBubble = nextBubble;
                  nextBubble = new Bubble(false);
               }
            }
         }

         this.drawScreen(graphics);
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   // Restricts the shooter's colours to those still present in the chain.
   private static void narrowColors() {
      // Only plain bubbles (kind 0) count. If none remain, Bubble.colors becomes empty and nothing
      // is recoloured, which also keeps randomBelow from being called with 0.
      if(pendingCount <= 0) {
         Vector colorSet = new Vector();

         for(int i = 0; i < activeBubbles.size(); ++i) {
            Bubble bubble;
            if((bubble = (Bubble)activeBubbles.elementAt(i)).kind == 0) {
               Short color;
               if(!colorSet.contains(color = new Short(bubble.color))) {
                  colorSet.addElement(color);
               }
            }
         }

         // Bubble.colors is replaced by the distinct colours in order of first appearance along
         // the chain.
         Bubble.colors = new short[colorSet.size()];

         for(int i = 0; i < colorSet.size(); ++i) {
            Bubble.colors[i] = ((Short)colorSet.elementAt(i)).shortValue();
         }

         // Current, preview and in-flight shots with a colour no longer on the chain are given a
         // random colour that is.
         if(colorSet.size() != 0) {
            if(!colorSet.contains(new Short(currentBubble.color))) {
               currentBubble.color = Bubble.colors[randomBelow(Bubble.colors.length)];
            }

            if(!colorSet.contains(new Short(nextBubble.color))) {
               nextBubble.color = Bubble.colors[randomBelow(Bubble.colors.length)];
            }

            for(int i = 0; i < flyingBubbles.size(); ++i) {
               Bubble shot;
               if(!colorSet.contains(new Short((shot = (Bubble)flyingBubbles.elementAt(i)).color))) {
                  shot.color = Bubble.colors[randomBelow(Bubble.colors.length)];
               }
            }
         }
      }
   }

   // Pops the run of matching bubbles around the given chain index and adds the score.
   private static void checkMatches(int index) {
      // left and right end as inclusive bounds of the bubbles to pop. Neighbours count as touching
      // only while consecutive steps differ by at most 4, and on the tail side a bubble with a
      // negative step also ends the run.
      int left = index - 1;
      int right = index + 1;
      int count = 1;
      short runColor = 0;
      boolean matched = false;
      Bubble bubble = (Bubble)activeBubbles.elementAt(index);
      int startStep = bubble.step;
      int prevStep = startStep;
      // Kind 5 always matches. On each side it pops any special bubbles plus the run of the first
      // plain colour met, so with R R [5] B B G the bubbles R R 5 B B pop and G stays.
      if (bubble.kind == 5) {
         matched = true;

         while(left >= 0) {
            Bubble other = (Bubble)activeBubbles.elementAt(left);
            if (other.step - prevStep <= 4) {
               prevStep = other.step;
               if (other.kind != 0) {
                  --left;
                  continue;
               }

               if (runColor == 0) {
                  runColor = other.color;
               }

               if (other.color == runColor) {
                  --left;
                  continue;
               }
            }

            // Steps back onto the last bubble that belongs to the run.
            ++left;
            break;
         }

         if (left < 0) {
            left = 0;
         }

         runColor = 0;
         prevStep = startStep;

         while(right < activeBubbles.size()) {
            Bubble other = (Bubble)activeBubbles.elementAt(right);
            if (prevStep - other.step > 4 || other.step < 0) {
               --right;
               break;
            }

            prevStep = other.step;
            if (other.kind != 0) {
               ++right;
               continue;
            }

            if (runColor == 0) {
               runColor = other.color;
            }

            if (other.color != runColor) {
               --right;
               break;
            }

            ++right;
         }

         if (right >= activeBubbles.size()) {
            right = activeBubbles.size() - 1;
         }

         for(int i = left; i <= right; ++i) {
            ((Bubble)activeBubbles.elementAt(i)).pop();
         }
      } else {
         // Any other special kind at the centre does not start a match.
         if (bubble.kind != 0) {
            return;
         }

         short color = bubble.color;

         while(left >= 0) {
            Bubble other = (Bubble)activeBubbles.elementAt(left);
            if (other.step - prevStep <= 4) {
               prevStep = other.step;
               // Special bubbles act as wildcards and add to the count.
               if (other.kind != 0 || other.color == color) {
                  ++count;
                  --left;
                  continue;
               }
            }

            ++left;
            break;
         }

         if (left < 0) {
            left = 0;
         }

         prevStep = startStep;

         for(; right < activeBubbles.size(); ++right) {
            Bubble other = (Bubble)activeBubbles.elementAt(right);
            if (prevStep - other.step > 4 || other.step < 0) {
               --right;
               break;
            }

            prevStep = other.step;
            if (other.kind == 0 && other.color != color) {
               --right;
               break;
            }

            ++count;
         }

         if (left < 0) {
            left = 0;
         }

         // Three or more pop. For R R [R] B the count is 3 and the three R pop.
         if (count >= 3) {
            matched = true;
            if (right >= activeBubbles.size()) {
               right = activeBubbles.size() - 1;
            }

            for(int i = left; i <= right; ++i) {
               ((Bubble)activeBubbles.elementAt(i)).pop();
            }
         }
      }

      if (matched) {
         Bubble centre;
         // The effect is added only when the centre is strictly inside the track's position table.
         if ((centre = (Bubble)activeBubbles.elementAt(index)).step > 0 && centre.step < Bubble.positionCount) {
            effects.addElement(new Wanderer(Bubble.positions[centre.step][0], Bubble.positions[centre.step][1]));
         }

         int points = 1;
         int multiplier = 1;

         for(int i = 0; i < activeBubbles.size(); ++i) {
            Bubble other;
            // A popped kind 2 pops up to three neighbours on each side, clamped to the chain ends,
            // and adds 5 points. Because the scan moves forward, a kind 2 popped this way further
            // along is reached later in the same scan and chains on.
            if((other = (Bubble)activeBubbles.elementAt(i)).popped && other.kind == 2) {
               for(int j = i; j >= i - 3 && j >= 0; --j) {
                  Bubble neighbour = (Bubble)activeBubbles.elementAt(j);
                  neighbour.pop();
               }

               for(int j = i; j <= i + 3 && j < activeBubbles.size(); ++j) {
                  Bubble neighbour = (Bubble)activeBubbles.elementAt(j);
                  neighbour.pop();
               }

               points += 5;
            }
         }

         long now = System.currentTimeMillis();

         // Each popped bubble adds 1 point. Kind 3 adds 3 more and doubles the multiplier, kind 1
         // restarts the 5 s freeze, and kind 4 restarts the 10 s slowdown. Three plain bubbles
         // score 1 + 3 = 4; if one is kind 3 they score (4 + 3) × 2 = 14.
         for(int i = 0; i < activeBubbles.size(); ++i) {
            Bubble other;
            if((other = (Bubble)activeBubbles.elementAt(i)).popped) {
               ++points;
               switch(other.kind) {
               case 1:
                  lastStopTime = now;
                  break;
               case 3:
                  points += 3;
                  multiplier <<= 1;
                  break;
               case 4:
                  lastSlowTime = now;
                  break;
               default:
                  break;
               }
            }
         }

         score += points * multiplier;
         // State 1 lets drawScreen play the pop animation; popped bubbles stay in the vector until
         // it ends.
         state = 1;
         SoundPlayer.play(2);
      }

   }

   /**
    * Appends a new bubble at the tail and uses up one of pendingCount.
    */
   private static void addChainBubble() {
      --pendingCount;
      activeBubbles.addElement(new Bubble(true));
   }

   /**
    * True only for an unpopped bubble on the track whose position lies within 12 units of point,
    * since 144 is that radius squared. An offset of (7, 9) hits (49 + 81 = 130), but (9, 9) misses
    * (162).
    */
   private static boolean collidesWith(short[] point, Bubble bubble) {
      return bubble.step < 0 || bubble.step >= Bubble.positionCount?false:(bubble.popped?false:144 >= (point[0] - Bubble.positions[bubble.step][0]) * (point[0] - Bubble.positions[bubble.step][0]) + (point[1] - Bubble.positions[bubble.step][1]) * (point[1] - Bubble.positions[bubble.step][1]));
   }

   /**
    * Same test as collidesWith, but returns the squared distance, or Integer.MAX_VALUE for a
    * bubble that is off the track, popped or out of reach. This lets the caller's comparison
    * favour the side that is actually touched.
    */
   private static int distanceSquared(short[] point, Bubble bubble) {
      if(bubble.step < 0 || bubble.step >= Bubble.positionCount) {
         return Integer.MAX_VALUE;
      } else {
         int distance = (point[0] - Bubble.positions[bubble.step][0]) * (point[0] - Bubble.positions[bubble.step][0]) + (point[1] - Bubble.positions[bubble.step][1]) * (point[1] - Bubble.positions[bubble.step][1]);
         return !bubble.popped && 144 >= distance?distance:Integer.MAX_VALUE;
      }
   }

   // Advances the shots and inserts those that hit the chain.
   private static void updateFlyingBubbles() {
      int index = 0;

      while(index < flyingBubbles.size()) {
         Bubble shot = (Bubble)flyingBubbles.elementAt(index);
         // Shots past their range are dropped before moving: on a 320-pixel-high screen a shot
         // lives about 53 ticks, roughly 2.7 s at one tick per 50 ms.
         while(index < flyingBubbles.size() && shot.ticks > screenHeight / 6) {
            flyingBubbles.removeElementAt(index);
            if(index < flyingBubbles.size()) {
               shot = (Bubble)flyingBubbles.elementAt(index);
            }
         }

         ++shot.ticks;

         while(true) {
            boolean hit;
            if(activeBubbles.size() == 0) {
               hit = false;
            } else {
               // Front and tail are tested first because each has a neighbour on one side only.
               short[] point = ArcProjection.toScreen(shot);
               boolean insertBefore = true;
               int target = -1;
               hit = false;
               if(collidesWith(point, (Bubble)activeBubbles.firstElement())) {
                  // On the front bubble, the shot goes ahead of it unless it also touches the
                  // second bubble.
                  insertBefore = activeBubbles.size() == 1 || !collidesWith(point, (Bubble)activeBubbles.elementAt(1));
                  hit = true;
                  target = 0;
               } else if(!collidesWith(point, (Bubble)activeBubbles.lastElement())) {
                  for(int i = 1; i < activeBubbles.size() - 1; ++i) {
                     if(collidesWith(point, (Bubble)activeBubbles.elementAt(i))) {
                        hit = true;
                        target = i;
                        // In the middle, the shot goes to the side whose neighbour is nearer; an
                        // untouched neighbour counts as infinitely far.
                        insertBefore = distanceSquared(point, (Bubble)activeBubbles.elementAt(i - 1)) < distanceSquared(point, (Bubble)activeBubbles.elementAt(i + 1));
                        break;
                     }
                  }
               } else {
                  // On the tail, the shot goes ahead of it only if it also touches the
                  // second-to-last bubble.
                  insertBefore = collidesWith(point, (Bubble)activeBubbles.elementAt(activeBubbles.size() - 2));
                  hit = true;
                  target = activeBubbles.size() - 1;
               }

               if(hit) {
                  if(insertBefore) {
                     // The shot takes the target's index, 2 steps ahead of it. Bubbles in front
                     // are pushed forward 2 steps each, and those behind pulled back 2, until a
                     // gap of 4 or more is met. With the target at 20 and neighbours at 24 and 16,
                     // the shot takes 22, 24 becomes 26, 20 becomes 18 and 16 becomes 14.
                     int step = shot.step = ((Bubble)activeBubbles.elementAt(target)).step + 2;
                     activeBubbles.insertElementAt(shot, target);

                     Bubble previous;
                     for(int i = target - 1; i >= 0 && (previous = (Bubble)activeBubbles.elementAt(i)).step - step < 4; --i) {
                        step = previous.step += 2;
                     }

                     step = shot.step;
                     for(int i = target + 1; i < activeBubbles.size(); ++i) {
                        Bubble following = (Bubble)activeBubbles.elementAt(i);
                        if(step - following.step >= 4) {
                           break;
                        }

                        step = following.step -= 2;
                        // When the tail is pushed back to step 4 or less, shiftCounter is set to
                        // its step, so the next spawn waits until the tail has moved far enough.
                        if(i == activeBubbles.size() - 1 && following.step <= 4) {
                           shiftCounter = following.step;
                        }
                     }
                  } else {
                     // The shot goes in behind the target, 2 steps back, with the same push and
                     // pull on both sides.
                     int step = shot.step = ((Bubble)activeBubbles.elementAt(target)).step - 2;
                     ++target;
                     activeBubbles.insertElementAt(shot, target);

                     Bubble previous;
                     for(int i = target - 1; i >= 0 && (previous = (Bubble)activeBubbles.elementAt(i)).step - step < 4; --i) {
                        step = previous.step += 2;
                     }

                     step = shot.step;
                     if(target == activeBubbles.size() - 1 && step <= 4) {
                        shiftCounter = step;
                     }

                     for(int i = target + 1; i < activeBubbles.size(); ++i) {
                        Bubble following = (Bubble)activeBubbles.elementAt(i);
                        if(step - following.step >= 4) {
                           break;
                        }

                        step = following.step -= 2;
                        if(i == activeBubbles.size() - 1 && following.step <= 4) {
                           shiftCounter = following.step;
                        }
                     }
                  }

                  // In both branches target is now the shot's index, so the match is centred on
                  // the shot.
                  checkMatches(target);
               }
            }

            // A shot that hit leaves the list, and the shot that slides into its index is tested
            // at once in the same pass.
            if(hit) {
               flyingBubbles.removeElementAt(index);
               if(index < flyingBubbles.size()) {
                  shot = (Bubble)flyingBubbles.elementAt(index);
                  continue;
               }
            }

            ++index;
            break;
         }
      }
   }

   // Moves the chain along the track according to the current state.
   private static void advanceRows() {
      Bubble bubble;
      switch(state) {
      case 0: {
         // Each bubble moves one step, and kind 5 bubbles turn plain here, so a wildcard lasts
         // only until the next advance.
         ++shiftCounter;
         // With an empty chain, shiftCounter is set to 4 so the check at the end spawns a bubble
         // at once if any remain.
         if(activeBubbles.size() == 0) {
            shiftCounter = 4;
            break;
         }

         int previousStep = ((Bubble)activeBubbles.firstElement()).step + 1;
         boolean offTrack = false;

         for(int i = 0; i < activeBubbles.size(); ++i) {
            if((bubble = (Bubble)activeBubbles.elementAt(i)).kind == 5) {
               bubble.kind = 0;
            }

            // From the first bubble still off the track after moving, it and every bubble behind
            // it are packed 4 steps apart. The distance it jumped is folded into shiftCounter,
            // which is then kept below 4.
            if(offTrack) {
               previousStep = bubble.step = previousStep - 4;
            } else {
               ++bubble.step;
               if(bubble.step < 0) {
                  int oldStep = bubble.step;
                  offTrack = true;
                  bubble.step = i != 0 && previousStep <= 4?previousStep - 4:0;
                  for(shiftCounter += oldStep - bubble.step; shiftCounter >= 4; shiftCounter -= 4) {
                     ;
                  }
               }

               previousStep = bubble.step;
            }
         }

         int lastStep;
         // If shiftCounter went negative while the tail is on the track, it restarts from the
         // tail's step.
         if((lastStep = ((Bubble)activeBubbles.lastElement()).step) >= 0 && shiftCounter < 0) {
            shiftCounter = lastStep;
         }
         break;
      }
      // Finds the first bubble more than 4 steps behind its predecessor and pulls every bubble in
      // front back by 2, or by 1 when the gap is 5, so the gap closes to exactly 4. A gap from 30
      // to 21 goes 28, 26, then 25, where the newly joined ends are checked for a match. With no
      // gap left, the chain returns to advancing.
      case 2: {
         boolean gapFound = false;
         if(pendingCount > 0) {
            if(activeBubbles.size() == 0) {
               shiftCounter = 4;
               state = 0;
               break;
            }

            // Spawning continues while gaps close, once the tail is at step 4 or beyond.
            if(((Bubble)activeBubbles.lastElement()).step >= 4) {
               addChainBubble();
               shiftCounter = 0;
            }
         }

         int previousStep = 0;
         int gapIndex = 1;
         int shift = 2;
         if(activeBubbles.size() != 0) {
            previousStep = ((Bubble)activeBubbles.firstElement()).step;
         }

         while(gapIndex < activeBubbles.size()) {
            int step = ((Bubble)activeBubbles.elementAt(gapIndex)).step;
            if(previousStep - step <= 4) {
               previousStep = step;
               ++gapIndex;
               continue;
            }

            gapFound = true;
            if(previousStep - step == 5) {
               shift = 1;
            } else {
               shift = 2;
            }
            break;
         }

         if(gapFound) {
            for(int i = 0; i < gapIndex; ++i) {
               bubble = (Bubble)activeBubbles.elementAt(i);
               bubble.step -= shift;
            }

            if(((Bubble)activeBubbles.elementAt(gapIndex - 1)).step - ((Bubble)activeBubbles.elementAt(gapIndex)).step == 4) {
               checkMatches(gapIndex - 1);
            }
         } else {
            state = 0;
         }
         break;
      }
      // Run-out: every bubble jumps 8 steps per pulse until the tail passes the end and
      // paintOverlay reports the loss.
      case 3:
         bubbleEnumeration = activeBubbles.elements();

         while(bubbleEnumeration.hasMoreElements()) {
            bubble = (Bubble)bubbleEnumeration.nextElement();
            bubble.step += 8;
         }
         break;
      // Entry: the chain moves 2 steps per pulse. shiftCounter alternates between 2 and 4, so the
      // check below spawns a bubble every second pulse, every 4 steps, until 7 bubbles are out.
      case 4:
         if(activeBubbles.size() >= 7) {
            state = 0;
         } else {
            if(shiftCounter == 0) {
               shiftCounter = 2;
            } else {
               shiftCounter = 4;
            }

            for(int i = 0; i < activeBubbles.size(); ++i) {
               bubble = (Bubble)activeBubbles.elementAt(i);
               bubble.step += 2;
            }
         }
         break;
      default:
         break;
      }

      // Every 4 steps of movement spawn one bubble while any are pending and the chain is not
      // running out; otherwise colours are narrowed to those still present.
      if(shiftCounter >= 4) {
         shiftCounter -= 4;
         if(pendingCount > 0 && state != 3) {
            addChainBubble();
         } else {
            narrowColors();
         }
      }

   }

   /**
    * Step 1 loads the "ch" sprite set, printing any failure; step 2 stops sound; other steps do
    * nothing.
    */
   public final void loadStep(int step) {
      switch(step) {
      case 0:
         return;
      case 1:
         try {
            AnimatedSprite.load("ch");
            return;
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }
      case 2:
         SoundPlayer.stop();
         break;
      default:
         break;
      }

   }

   private void loadTrack(String path) {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
      Bubble.loadLevel(stream);
   }

   /**
    * Resets all per-level state. levelConfig[level] gives the number of bubbles to spawn in column
    * 2 and the level image position in columns 0 and 1. Image loading failures are ignored,
    * leaving the previous images in place.
    */
   public final void startLevel(int levelIndex) {
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      level = levelIndex;
      pendingCount = levelConfig[level][2];
      flyingBubbles = new Vector();
      activeBubbles = new Vector();
      effects = new Vector();
      nextBubble = new Bubble(false);
      currentBubble = new Bubble(false);
      lastPulseTime = startTime = System.currentTimeMillis();
      // Backdated 10 s so the freeze and slowdown timers both start out expired.
      lastStopTime = lastSlowTime = startTime - 10000L;
      score = 0L;
      aimAngle = 0;

      try {
         if(level < 5) {
            backgroundImage = Image.createImage("/bg1.png");
         } else {
            backgroundImage = Image.createImage("/bg2.png");
         }

         levelImage = Image.createImage("/r" + (level + 1) + ".png");
      } catch (Throwable e) {
         ;
      }

      this.loadTrack("/r" + (level + 1) + ".rm");
      // Starts in entry with one bubble out and shiftCounter at 0, so the second bubble comes on
      // the second pulse.
      state = 4;
      playing = true;
      shiftCounter = 0;
      addChainBubble();
   }

   public final void onHide() {
      this.saveGame();
   }

   /**
    * The track path uses level as it stands after loadGame. Timers restart from now so the chain
    * and shots do not jump by the time spent away.
    */
   public final void resumeLevel() {
      centerX = screenWidth / 2;
      centerY = screenHeight / 2;
      lastPulseTime = lastUpdateTime = System.currentTimeMillis();
      playing = true;
      this.loadGame();
      this.loadTrack("/r" + (level + 1) + ".rm");
   }

   private void drawScreen(Graphics graphics) {
      int i;
      if(!playing) {
         AnimatedSprite.drawSprite(graphics, 94, 0, screenHeight, 36, clipRect, false);
         SpriteSheet.drawIndex(graphics, 32, screenWidth / 2, screenHeight / 2, 5);
      } else {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.drawImage(backgroundImage, 0, 0, 20);
         AnimatedSprite.drawSprite(graphics, 16, screenWidth / 2, screenHeight / 2, 3, clipRect, false);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.drawImage(levelImage, levelConfig[level][0], levelConfig[level][1], 20);
         AnimatedSprite.drawSprite(graphics, 93, 0, screenHeight, 36, clipRect, false);
         AnimatedSprite.drawSprite(graphics, 92, screenWidth, screenHeight, 40, clipRect, false);
         AnimatedSprite.drawSprite(graphics, 15, Bubble.positions[0][0], Bubble.positions[0][1], 3, clipRect, false);
         AnimatedSprite.drawSprite(graphics, 15, Bubble.positions[Bubble.positionCount - 1][0], Bubble.positions[Bubble.positionCount - 1][1], 3, clipRect, false);
         // The aim line is hidden while firing is blocked.
         if(state != 3 && state != 4) {
            short[] offset = ArcProjection.angleToOffset(aimAngle);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 0, 0);
            graphics.drawLine(centerX, centerY, centerX + offset[0], centerY + offset[1]);
         }

         currentBubble.drawAt(graphics, screenWidth / 2, screenHeight / 2);
         AnimatedSprite.drawSprite(graphics, 16, screenWidth - 18, 18, 3, clipRect, false);
         nextBubble.drawAt(graphics, screenWidth - 18, 18);
         SpriteSheet.drawBytes(graphics, SpriteSheet.encodeText(String.valueOf(score)), 18, 18, 4);

         Bubble bubble;
         for(i = 0; i < flyingBubbles.size(); ++i) {
            bubble = (Bubble)flyingBubbles.elementAt(i);
            bubble.drawFlying(graphics, ArcProjection.toScreen(bubble));
         }

         // While popping, popped bubbles run their animation. Once no bubble reports still
         // animating, popped bubbles are removed, colours are narrowed and state moves to 2, so
         // advanceRows closes the gaps.
         if(state == 1) {
            boolean finished = true;
            bubbleEnumeration = activeBubbles.elements();

            while(bubbleEnumeration.hasMoreElements()) {
               bubble = (Bubble)bubbleEnumeration.nextElement();
               if(!bubble.popped) {
                  bubble.draw(graphics);
               } else if(bubble.animate(graphics)) {
                  finished = false;
               }
            }

            if(finished) {
               state = 2;

               for(i = 0; i < activeBubbles.size(); ++i) {
                  // Removing shifts the next element into index i, so runs of popped bubbles are
                  // removed at the same index.
                  while(i < activeBubbles.size() && ((Bubble)activeBubbles.elementAt(i)).popped) {
                     activeBubbles.removeElementAt(i);
                  }
               }

               narrowColors();
            }
         } else {
            bubbleEnumeration = activeBubbles.elements();

            while(bubbleEnumeration.hasMoreElements()) {
               bubble = (Bubble)bubbleEnumeration.nextElement();
               bubble.draw(graphics);
            }
         }

         for(i = 0; i < effects.size(); ++i) {
            // Invisible effects are removed the same way before the one left at i is drawn.
            while(i < effects.size() && !((Wanderer)effects.elementAt(i)).visible) {
               effects.removeElementAt(i);
            }

            if(i < effects.size()) {
               ((Wanderer)effects.elementAt(i)).draw(graphics);
            }
         }

      }
   }
}
