/*
 * Keeps the shared state and per-frame behaviour of moving game bodies whose positions are held in
 * fixed point, sixteen units per pixel. Each frame, move() saves the previous position and
 * advances by velocity. collide() tests overlap with another body and may apply side effects.
 * bounce() turns a contact into new velocities, and restore() rolls a body back to its saved
 * position so it does not stay inside what it hit. Behaviour is picked by the integer type with
 * switch fall-through, and several branches cast to Ball, Monster or SpriteObject, so a body's
 * type must match its class.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Body {
   /**
    * Shared by every body: it is the speed cap and the wobble divisor in bounce() against types
    * 20–28, and reset() of type 13 or 17 sets it back to 231.
    */
   public static int speedScale;
   public int type;
   public int animState = 0;
   /**
    * Fixed-point position; the constructor shifts pixel input left by 4, so pixel 10 is stored as
    * 160.
    */
   public int x;
   public int y;
   /**
    * Position before the current move(); restore() jumps back here, and the line-crossing test in
    * collide() compares it with x and y.
    */
   public int prevX;
   public int prevY;
   public int velX;
   public int velY;
   /**
    * Extra displacement queued by collide() of types 10 and 12; a type 17 body adds it once to its
    * next step in move() and then clears it.
    */
   private int pendingDx;
   private int pendingDy;
   public int radius;
   public int width;
   public int height;
   /**
    * Used as each body's weight in computeBounce, which divides by the sum of the two spins, so
    * that sum must not be zero.
    */
   public int spin;
   public short[] frames;
   public boolean highlighted;
   /**
    * Spawn position in fixed point, copied back by reset().
    */
   private int startX;
   private int startY;
   public boolean dirty;
   public boolean stopped;
   public boolean boosted;
   public boolean slowed;
   /**
    * Set by pause() for type 13 only and cleared by the countdown in update().
    */
   private boolean paused;
   private int pauseTimer;
   private int frameCounter;
   private int timer;
   /**
    * Set by restore() and cleared at the start of move(); while it is set, update() keeps the
    * current animation frame.
    */
   private boolean moved;
   public Body next;
   /**
    * Read by collide() for types 10 and 12: a positive value enables the push on a nearby ball.
    */
   public int cooldown;
   /**
    * Cleared each move() of type 17 and set by bounce() when a wall contact touches only a corner.
    */
   public boolean bounced;

   public Body(int posX, int posY, int bodyType) {
      this.x = posX << 4;
      this.y = posY << 4;
      this.startX = this.x;
      this.startY = this.y;
      this.type = bodyType;
      this.paused = false;
      this.pauseTimer = 0;
   }

   /**
    * Returns the body to its spawn point at rest and marks it dirty. Types 13 and 17 also restart
    * the friction counter and the animation frame, and restore speedScale to 231.
    */
   public void reset() {
      this.stopped = false;
      this.dirty = true;
      this.velX = 0;
      this.velY = 0;
      this.x = this.startX;
      this.y = this.startY;
      this.timer = 0;
      switch(this.type) {
      case 13:
      case 17:
         this.frameCounter = 0;
         speedScale = 231;
         this.animState = 0;
      default:
      }
   }

   /**
    * Starts a highlight. For type 13, update() clears it after 61 frames. While it lasts, move()
    * leaves types 13 and 17 in place.
    */
   public final void activate() {
      this.highlighted = true;
      this.timer = 0;
   }

   /**
    * The nested switches work like one chain of fall-through: every type reaches the inner
    * defaults. Type 13 runs the highlight timer, the pause countdown and the animation choice in
    * turn; type 17 runs only the last two.
    */
   public void update() {
      switch(this.type) {
      case 13:
         if(this.highlighted) {
            ++this.timer;
            if(this.timer > 60) {
               this.highlighted = false;
               this.timer = 0;
            }
         }
      default:
         switch(this.type) {
         case 13:
         case 17:
            if(this.paused) {
               // pause() sets the timer to 0, so the pause ends on the first update after it.
               --this.pauseTimer;
               if(this.pauseTimer < 0) {
                  this.paused = false;
               }
            }
         default:
            switch(this.type) {
            case 13:
            case 17:
               // pick the animation frame from the movement direction
               if(!this.moved) {
                  // Mostly horizontal motion faster than 15. For example, velX 40 and velY 10
                  // moves down and fast, giving frame 4; velX -20 and velY -5 gives frame 1. The
                  // frame is left unchanged after a restore() in the same frame.
                  if(Math.abs(this.velX) > Math.abs(this.velY) / 2 && Math.abs(this.velX) > 15) {
                     if(this.velY > 0) {
                        if(Math.abs(this.velX) > 30) {
                           this.animState = this.velX > 0?4:2;
                        } else {
                           this.animState = this.velX > 0?5:1;
                        }
                     } else if(Math.abs(this.velX) > 15) {
                        this.animState = this.velX > 0?5:1;
                     }
                  } else if(this.velY > 15) {
                     this.animState = 3;
                  } else if(this.velY < -15) {
                     this.animState = 6;
                  } else {
                     this.animState = 0;
                  }
               }
            default:
            }
         }
      }
   }

   public void onIdle() {}

   /**
    * Saves the previous position before any motion, so restore() and the crossing test in
    * collide() can undo or compare exactly this step.
    */
   public void move() {
      this.prevX = this.x;
      this.prevY = this.y;
      this.moved = false;
      switch(this.type) {
      case 13:
         // A highlighted type 13 stays still; otherwise it falls through and moves like types 18,
         // 19 and 29.
         if(this.highlighted) {
            return;
         }
      case 18:
      case 19:
      case 29:
         // When GameEngine.paused is set, the step is halved. When it is clear and
         // GameEngine.muted is set, the body does not move.
         if(GameEngine.paused) {
            this.x += this.velX / 2;
            this.y += this.velY / 2;
         } else if(!GameEngine.muted) {
            this.x += this.velX;
            this.y += this.velY;
         }
         break;
      case 17:
         this.bounced = false;
         if(this.highlighted) {
            this.pendingDx = 0;
            this.pendingDy = 0;
         } else {
            // apply friction every third frame
            if(this.frameCounter < 2) {
               ++this.frameCounter;
            } else {
               this.frameCounter = 0;
               if(this.velX != 0 || this.velY != 0) {
                  // Removes about 10 units along the direction of motion. For example, velX 30 and
                  // velY 40 give speed 50, drops of 6 and 8, and a new velocity of 24 and 32. A
                  // component not larger than its drop snaps to 0.
                  int speed = GameEngine.isqrt(this.velX * this.velX + this.velY * this.velY);
                  int dropX = 10 * this.velX / speed;
                  int dropY = 10 * this.velY / speed;
                  if(Math.abs(this.velX) > Math.abs(dropX)) {
                     this.velX -= dropX;
                  } else {
                     this.velX = 0;
                  }

                  if(Math.abs(this.velY) > Math.abs(dropY)) {
                     this.velY -= dropY;
                  } else {
                     this.velY = 0;
                  }
               }
            }

            // boosted alone halves the step and slowed alone makes it 1.5 times; both or neither
            // leave it at 100 percent. For example, velX 20 plus pendingDx 4 while slowed moves
            // 36. The flags last one frame and are cleared below.
            int scale = 100;
            if(this.boosted && !this.slowed) {
               scale = 50;
            } else if(this.slowed && !this.boosted) {
               scale = 150;
            }

            this.x += (this.velX + this.pendingDx) * scale / 100;
            this.y += (this.velY + this.pendingDy) * scale / 100;
            this.pendingDx = 0;
            this.pendingDy = 0;
            this.slowed = false;
            this.boosted = false;
         }
         break;
      case 30:
         // Type 30 keeps moving until collide() sets stopped on it, then falls through to the
         // empty default.
         if(!this.stopped && !GameEngine.muted) {
            this.x += this.velX;
            this.y += this.velY;
         }
      default:
      }
   }

   public abstract void paint(Graphics g);

   public abstract void onCollide(Body other);

   /**
    * Only a type 13 body is paused; the call does nothing for other types.
    */
   private void pause(int cause) {
      switch(this.type) {
      case 13:
         this.paused = true;
         this.pauseTimer = 0;
      default:
      }
   }

   public final boolean isPaused() {
      return this.paused;
   }

   /**
    * Tests this body's hit area against a fixed-point rectangle given as left, top, right, bottom;
    * the shape of the area depends on the type.
    */
   private boolean checkHit(int left, int top, int right, int bottom) {
      switch(this.type) {
      case 10:
      case 12:
         // test a series of boxes that grow in width while shrinking in height
         int hitWidth = this.width / 4;
         int hitHeight = this.height;
         int widthStep = this.width / 4;
         int heightStep = this.height / 8;

         while(hitWidth <= this.width) {
            if(GameEngine.rectOverlap(this.x - hitWidth / 2, this.y - hitHeight / 2, this.x + hitWidth / 2, this.y + hitHeight / 2, left, top, right, bottom)) {
               return true;
            }

            if(hitWidth < hitHeight) {
               hitWidth += widthStep;
               hitHeight -= heightStep;
            } else {
               hitWidth += heightStep;
               hitHeight -= widthStep;
            }
         }

         return false;
      case 14:
         // Type 14 is a segment whose endpoints are stored in pixels and converted to fixed point
         // here; only the square around each endpoint, of half-side radius, is tested.
         int lineX1 = ((SpriteObject)this).startX2 << 4;
         int lineX2 = ((SpriteObject)this).endX << 4;
         int lineY1 = ((SpriteObject)this).startY2 << 4;
         int lineY2 = ((SpriteObject)this).endY << 4;
         int capRadius = this.radius << 4;
         return GameEngine.rectOverlap(lineX1 - capRadius, lineY1 - capRadius, lineX1 + capRadius, lineY1 + capRadius, left, top, right, bottom) || GameEngine.rectOverlap(lineX2 - capRadius, lineY2 - capRadius, lineX2 + capRadius, lineY2 + capRadius, left, top, right, bottom);
      default:
         // Any other type uses an axis-aligned box of its width and height centred on x, y.
         return GameEngine.rectOverlap(this.x - this.width / 2, this.y - this.height / 2, this.x + this.width / 2, this.y + this.height / 2, left, top, right, bottom);
      }
   }

   /**
    * Returns whether this body should bounce off other. Several types also act here, by pushing,
    * pausing, stopping or spawning particles, besides reporting or in place of reporting.
    */
   public final boolean collide(Body other) {
      switch(this.type) {
      case 10:
      case 12:
         // Squared fixed-point distance. 2822400 is 1680 squared, so this branch covers centres
         // within 1680 units, that is 105 pixels.
         if((this.x - other.x) * (this.x - other.x) + (this.y - other.y) * (this.y - other.y) <= 2822400) {
            switch(other.type) {
            case 17:
               // Sets cooldown to 10, so the push has length about 13 * 16 / 4 = 52 units. It
               // points from the ball toward this body and is queued both here and on the ball.
               // The ball's centre must not coincide with this body's.
               if(this.cooldown > 0) {
                  this.cooldown = 10;
                  int distance = GameEngine.isqrt((other.x - this.x) * (other.x - this.x) + (other.y - this.y) * (other.y - this.y));
                  this.pendingDx = (3 + this.cooldown) * (this.x - other.x << 4) / (distance << 2);
                  this.pendingDy = (3 + this.cooldown) * (this.y - other.y << 4) / (distance << 2);
                  other.pendingDx += this.pendingDx;
                  other.pendingDy += this.pendingDy;
               }

               ((Ball)other).nextState = 3;
               // Overlap alone is not enough: a hit is reported only if the point one unit past
               // this body's half-width, toward the ball, lies inside the ball's box.
               if(GameEngine.rectOverlap(this.x - this.width / 2, this.y - this.height / 2, this.x + this.width / 2, this.y + this.height / 2, other.x - other.width / 2, other.y - other.height / 2, other.x + other.width / 2, other.y + other.height / 2)) {
                  int[] contact = directionPoint(this.x, this.y, other.x, other.y, this.width / 2 + 1);
                  return GameEngine.rectOverlap(other.x - other.width / 2, other.y - other.height / 2, other.x + other.width / 2, other.y + other.height / 2, contact[0], contact[1], contact[0], contact[1]);
               }
            // No box overlap, or a body other than a ball: there is no hit.
            default:
               return false;
            }
         } else {
            // Out of range: a ball not in state 3 returns to state 0, and a queued push is handed
            // over once as velocity, but only when both of its components are nonzero.
            if(other.type == 17) {
               if(((Ball)other).nextState != 3) {
                  ((Ball)other).nextState = 0;
               }

               if(this.pendingDx != 0 && this.pendingDy != 0) {
                  other.velX += this.pendingDx;
                  other.velY += this.pendingDy;
                  this.pendingDx = 0;
                  this.pendingDy = 0;
               }
            }

            return false;
         }
      case 13:
         // The ball must enter a fixed box of ±5632 by ±6400 units around this body (352 by 400
         // pixels each way). After the possible pause, type 13 still runs the generic box test
         // after the switch.
         if(other.type == 17 && GameEngine.rectOverlap(this.x - 5632, this.y - 6400, this.x + 5632, this.y + 6400, other.x - other.width / 2, other.y - other.height / 2, other.x + other.width / 2, other.y + other.height / 2)) {
            ((Monster)this).pause(1);
         }
         break;
      case 14:
         if(GameEngine.rectOverlap(this.x - this.width / 2, this.y - this.height / 2, this.x + this.width / 2, this.y + this.height / 2, other.x - other.width / 2, other.y - other.height / 2, other.x + other.width / 2, other.y + other.height / 2)) {
            int[] bounceVel = null;
            int lineX1 = ((SpriteObject)this).startX2 << 4;
            int lineX2 = ((SpriteObject)this).endX << 4;
            int lineY1 = ((SpriteObject)this).startY2 << 4;
            int lineY2 = ((SpriteObject)this).endY << 4;
            int capRadius = this.radius << 4;
            // the ball crossed the line between the previous and the current frame
            if(lineX1 != lineX2 && other.type == 17) {
               int prevCrossY = (lineY2 - lineY1) * (other.prevX - lineX1) / (lineX2 - lineX1) + lineY1;
               int crossY = (lineY2 - lineY1) * (other.x - lineX1) / (lineX2 - lineX1) + lineY1;
               if((other.prevY - prevCrossY) * (other.y - crossY) < 0) {
                  this.stopped = true;
               }
            } else if(other.type == 17) {
               int prevCrossX = (lineX2 - lineX1) * (other.prevY - lineY1) / (lineY2 - lineY1) + lineX1;
               int crossX = (lineX2 - lineX1) * (other.y - lineY1) / (lineY2 - lineY1) + lineX1;
               if((other.prevX - prevCrossX) * (other.x - crossX) < 0) {
                  this.stopped = true;
               }
            }

            // A ball touching an endpoint cap is rolled back and bounced off it as off a still
            // disc of the cap radius; a type 30 body is stopped instead. If both caps are touched,
            // the second result is the one applied.
            if(GameEngine.rectOverlap(lineX1 - capRadius, lineY1 - capRadius, lineX1 + capRadius, lineY1 + capRadius, other.x - other.width / 2, other.y - other.height / 2, other.x + other.width / 2, other.y + other.height / 2)) {
               if(other.type == 17) {
                  other.restore();
                  bounceVel = computeBounce(other.x, other.y, other.velX, other.velY, other.radius, other.spin, lineX1, lineY1, 0, 0, capRadius, this.spin);
               } else if(other.type == 30) {
                  other.stopped = true;
               }
            }

            if(GameEngine.rectOverlap(lineX2 - capRadius, lineY2 - capRadius, lineX2 + capRadius, lineY2 + capRadius, other.x - other.width / 2, other.y - other.height / 2, other.x + other.width / 2, other.y + other.height / 2)) {
               if(other.type == 17) {
                  other.restore();
                  bounceVel = computeBounce(other.x, other.y, other.velX, other.velY, other.radius, other.spin, lineX2, lineY2, 0, 0, capRadius, this.spin);
               } else if(other.type == 30) {
                  other.stopped = true;
               }
            }

            // Only the ball's velocity changes, taken from the first two entries of the result.
            if(bounceVel != null) {
               other.velX = bounceVel[0];
               other.velY = bounceVel[1];
               return true;
            }
         }

         return false;
      case 18:
      case 19:
         if(this.checkHit(other.x - other.width / 2, other.y - other.height / 2, other.x + other.width / 2, other.y + other.height / 2)) {
            // Pushes against the hitter's motion, with each axis at least 30 and a zero velocity
            // counted as positive, then times 4. For example, velX -10 and velY 50 give pushX 120
            // and pushY -200.
            int pushX = (other.velX != 0?Math.abs(other.velX) / other.velX:1) * Math.max(30, Math.abs(other.velX));
            int pushY = (other.velY != 0?Math.abs(other.velY) / other.velY:1) * Math.max(30, Math.abs(other.velY));
            pushX = -(pushX << 2);
            pushY = -(pushY << 2);
            // The hit body stops, clears dirty and builds its particles with initParticles(10, 30)
            // before they are aimed below.
            this.stopped = true;
            ((Monster)this).initParticles(10, 30);
            this.dirty = false;
            // the push direction rotated by 335 and 25 degrees
            int leftX = GameEngine.scaledCos(335, pushX) - GameEngine.scaledSin(335, pushY);
            int leftY = GameEngine.scaledSin(335, pushX) + GameEngine.scaledCos(335, pushY);
            int rightX = GameEngine.scaledCos(25, pushX) - GameEngine.scaledSin(25, pushY);
            int rightY = GameEngine.scaledSin(25, pushX) + GameEngine.scaledCos(25, pushY);
            boolean positive = true;
            Body[] particles = ((Monster)this).children;

            // Every particle starts at this body's position. Even indices take the 335-degree
            // vector and odd ones the 25-degree vector, each divided by 16. The sign flips after
            // index 1, so particles 0 and 1 follow the rotated vectors and all later ones move the
            // opposite way.
            for(int index = 0; index < particles.length; ++index) {
               particles[index].x = this.x;
               particles[index].y = this.y;
               if(index % 2 == 0) {
                  particles[index].velX = positive?leftX >> 4:-(leftX >> 4);
                  particles[index].velY = positive?leftY >> 4:-(leftY >> 4);
               } else {
                  particles[index].velX = positive?rightX >> 4:-(rightX >> 4);
                  particles[index].velY = positive?rightY >> 4:-(rightY >> 4);
               }

               particles[index].dirty = true;
               if(index == 1) {
                  positive = !positive;
               }
            }

            return true;
         }

         return false;
      default:
         break;
      }

      // Type 13 and every type not handled above end with the checkHit test against the other
      // body's box.
      return this.checkHit(other.x - other.width / 2, other.y - other.height / 2, other.x + other.width / 2, other.y + other.height / 2);
   }

   /**
    * Changes only this body's velocity, using a wall model when either side is type 20–28 and a
    * disc model otherwise.
    */
   public final void bounce(Body other) {
      // The damping percent comes from the other body's type: 65 for 23–25, 125 for 26–28 and 100
      // otherwise. In this branch this body is cast to Ball.
      if(other.type >= 20 && other.type <= 28 || this.type >= 20 && this.type <= 28) {
         int damping = 0;
         switch(other.type) {
         case 23:
         case 24:
         case 25:
            damping = 65;
            break;
         case 26:
         case 27:
         case 28:
            damping = 125;
            break;
         default:
            damping = 100;
         }

         // If the horizontal extents already overlapped before the move, the contact was on a top
         // or bottom face, so velY flips and the wobble grows with the impact: |velY| 231 with
         // speedScale 231 gives 8, and never less than 2. Overlapping vertical extents flip velX
         // instead. Neither case means a corner, which only sets bounced.
         if(this.prevX + this.width / 2 > other.x - other.width / 2 && this.prevX - this.width / 2 < other.x + other.width / 2) {
            this.velY = -this.velY;
            ((Ball)this).wobbleY = Math.max(2, (Math.abs(this.velY) << 3) / speedScale);
            ((Ball)this).wobblePhaseY = 0;
            this.bounced = false;
            this.restore();
         } else if(this.prevY + this.height / 2 > other.y - other.height / 2 && this.prevY - this.height / 2 < other.y + other.height / 2) {
            this.velX = -this.velX;
            ((Ball)this).wobbleX = Math.max(2, (Math.abs(this.velX) << 3) / speedScale);
            ((Ball)this).wobblePhaseX = 0;
            this.bounced = false;
            this.restore();
         } else if(!this.bounced) {
            this.bounced = true;
         }

         // Damping comes after the flip. For example, velX 200 at 125 percent becomes 250, and the
         // clamp below scales it back to 231 when speedScale is 231.
         this.velX = this.velX * damping / 100;
         this.velY = this.velY * damping / 100;
         // clamp the speed to speedScale
         int maxSq = speedScale * speedScale;
         int speedSq;
         if((speedSq = this.velX * this.velX + this.velY * this.velY) > maxSq) {
            int speed = GameEngine.isqrt(speedSq);
            this.velX = speedScale * this.velX / speed;
            this.velY = speedScale * this.velY / speed;
         }

      } else {
         // In the disc case, a Monster or ball side first rolls back to its pre-move position, so
         // the bounce uses positions from before the overlap; pause() acts only for type 13.
         if(this instanceof Monster || this.type == 17) {
            this.pause(0);
            this.restore();
         }

         if(other instanceof Monster || other.type == 17) {
            other.pause(0);
            other.restore();
         }

         // Of the four result values, only this body's pair is applied here.
         int[] result = computeBounce(this.x, this.y, this.velX, this.velY, this.radius, this.spin, other.x, other.y, other.velX, other.velY, other.radius, other.spin);
         this.velX = result[0];
         this.velY = result[1];
      }
   }

   // Collision of two discs: rotates positions and velocities into the frame of the
   // contact normal, exchanges momentum weighted by spin, and rotates back.
   private static int[] computeBounce(int x1, int y1, int velX1, int velY1, int radius1, int spin1, int x2, int y2, int velX2, int velY2, int radius2, int spin2) {
      // The contact point divides the centre line by the radii. For example, x1 0, x2 300, radius1
      // 100 and radius2 200 give contactX = -300 * 200 / 300 + 300 = 100, one radius1 from the
      // first centre.
      int contactX = (x1 - x2) * radius2 / (radius1 + radius2) + x2;
      int contactY = (y1 - y2) * radius2 / (radius1 + radius2) + y2;
      // dist is the length of the normal and is the divisor in reflectX and reflectY, so the first
      // centre must not lie on the contact point.
      int dist = GameEngine.isqrt((x1 - contactX) * (x1 - contactX) + (y1 - contactY) * (y1 - contactY));
      int normalX = x1 - contactX;
      int normalY = contactY - y1;
      int rotX1 = reflectX(x1, y1, contactX, contactY, normalX, normalY, dist);
      int rotY1 = reflectY(x1, y1, contactX, contactY, normalX, normalY, dist);
      int rotX2 = reflectX(x2, y2, contactX, contactY, normalX, normalY, dist);
      int rotY2 = reflectY(x2, y2, contactX, contactY, normalX, normalY, dist);
      int rotVelEndX1 = reflectX(x1 + velX1, y1 + velY1, contactX, contactY, normalX, normalY, dist);
      int rotVelEndY1 = reflectY(x1 + velX1, y1 + velY1, contactX, contactY, normalX, normalY, dist);
      int rotVelEndX2 = reflectX(x2 + velX2, y2 + velY2, contactX, contactY, normalX, normalY, dist);
      int rotVelEndY2 = reflectY(x2 + velX2, y2 + velY2, contactX, contactY, normalX, normalY, dist);
      // In the rotated frame, each axis uses the one-dimensional elastic formula with spins as
      // masses, v1' = ((m1 - m2) v1 + 2 m2 v2) / (m1 + m2). With equal spins and v2 0, the first
      // body stops and the second takes v1.
      int newVelX1 = ((spin1 - spin2) * (rotVelEndX1 - rotX1) + spin2 * 2 * (rotVelEndX2 - rotX2)) / (spin1 + spin2);
      int newVelY1 = ((spin1 - spin2) * (rotY1 - rotVelEndY1) + spin2 * 2 * (rotY2 - rotVelEndY2)) / (spin1 + spin2);
      int newVelX2 = ((spin2 - spin1) * (rotVelEndX2 - rotX2) + spin1 * 2 * (rotVelEndX1 - rotX1)) / (spin1 + spin2);
      int newVelY2 = ((spin2 - spin1) * (rotY2 - rotVelEndY2) + spin1 * 2 * (rotY1 - rotVelEndY1)) / (spin1 + spin2);
      // Negating the normal's y part rotates the new velocity endpoints back; subtracting the
      // centre turns each back into a velocity.
      int outVelX1 = reflectX(newVelX1 + rotX1, newVelY1 + rotY1, contactX, contactY, normalX, -normalY, dist) - x1;
      int outVelY1 = reflectY(newVelX1 + rotX1, newVelY1 + rotY1, contactX, contactY, normalX, -normalY, dist) - y1;
      int outVelX2 = reflectX(newVelX2 + rotX2, newVelY2 + rotY2, contactX, contactY, normalX, -normalY, dist) - x2;
      int outVelY2 = reflectY(newVelX2 + rotX2, newVelY2 + rotY2, contactX, contactY, normalX, -normalY, dist) - y2;
      return new int[]{outVelX1, outVelY1, outVelX2, outVelY2};
   }

   /**
    * Rotates a point about a centre by the angle whose cosine and sine are dirX/length and
    * dirY/length; reflectY gives the matching y. For example, direction (0, 1) with length 1 turns
    * relative (1, 0) into (0, 1).
    */
   public static int reflectX(int pointX, int pointY, int centerX, int centerY, int dirX, int dirY, int length) {
      return ((pointX - centerX) * dirX - (pointY - centerY) * dirY) / length + centerX;
   }

   public static int reflectY(int pointX, int pointY, int centerX, int centerY, int dirX, int dirY, int length) {
      return ((pointX - centerX) * dirY + (pointY - centerY) * dirX) / length + centerY;
   }

   /**
    * Undoes the last move() and sets moved, so update() keeps the current animation frame.
    */
   public void restore() {
      this.x = this.prevX;
      this.y = this.prevY;
      this.moved = true;
   }

   /**
    * Returns the point 66 units from the origin at a compass angle in degrees, where 0 points up
    * (negative y) and 90 points right. Right angles are exact. Other angles go through traceArc
    * with octant angle / 45, and an octant outside 0..7 yields null.
    */
   public static int[] pointAt(int originX, int originY, int unused, int angle) {
      switch(angle) {
      case 0:
      case 360:
         return new int[]{originX, originY - 66};
      case 90:
         return new int[]{originX + 66, originY};
      case 180:
         return new int[]{originX, originY + 66};
      case 270:
         return new int[]{originX - 66, originY};
      default:
         return traceArc(originX, originY, originX + GameEngine.scaledSin(angle, 66), originY - GameEngine.scaledCos(angle, 66), 66, angle / 45);
      }
   }

   /**
    * Returns the point at the given distance from the start toward the target. Directions along an
    * axis are exact; the rest are found by traceArc.
    */
   public static int[] directionPoint(int fromX, int fromY, int toX, int toY, int distance) {
      if(fromX == toX) {
         if(toY > fromY) {
            return new int[]{fromX, fromY + distance};
         } else {
            return new int[]{fromX, fromY - distance};
         }
      } else if(fromY == toY) {
         if(toX > fromX) {
            return new int[]{fromX + distance, fromY};
         } else {
            return new int[]{fromX - distance, fromY};
         }
      } else {
         // classify the direction into one of eight octants
         int octant = 0;
         // Builds a 3-bit code: 4 for a steep direction, 1 for a target to the right and 2 for a
         // target above. The switch maps it to traceArc's numbering. For example, shallow, right
         // and up gives 3, then octant 1, then (x + stepY, y - stepX).
         if(Math.abs(toX - fromX) < Math.abs(toY - fromY)) {
            octant += 4;
         }

         if(toX > fromX) {
            ++octant;
         }

         if(toY < fromY) {
            octant += 2;
         }

         switch(octant) {
         case 0:
            octant = 5;
            break;
         case 1:
            octant = 2;
            break;
         case 2:
            octant = 6;
            break;
         case 3:
            octant = 1;
            break;
         case 4:
            octant = 4;
            break;
         case 5:
            octant = 3;
            break;
         case 6:
            octant = 7;
            break;
         case 7:
            octant = 0;
            break;
         default:
         }

         return traceArc(fromX, fromY, toX, toY, distance, octant);
      }
   }

   // Walks a midpoint circle of the given radius alongside a Bresenham line towards
   // the target and returns the point where they meet, placed in the given octant.
   private static int[] traceArc(int originX, int originY, int targetX, int targetY, int radius, int octant) {
      // Midpoint circle state: stepX grows from 0 and stepY starts at radius, dropping whenever
      // decision is non-negative, so (stepX, stepY) walks the arc from the top while stepX stays
      // at most stepY.
      int decision = 1 - radius;
      int ddx = 0;
      int ddy = radius * -2;
      int stepX = 0;
      int stepY = radius;
      int lineX = originX;
      int lineY = originY;
      // Steep lines swap their axes, so the Bresenham walk always steps along the longer axis.
      boolean steep = Math.abs(originY - targetY) > Math.abs(lineX - targetX);
      if(steep) {
         int swap = lineX;
         lineX = lineY;
         lineY = swap;
         swap = targetX;
         targetX = targetY;
         targetY = swap;
      }

      int deltaX = Math.abs(lineX - targetX);
      int deltaY = Math.abs(lineY - targetY);
      int error = -(deltaX >> 1);
      int lineStepsMinor = 0;
      int lineStepsMajor = 0;

      // Each circle step advances the line along its major axis until its minor steps exceed stepX
      // or its major steps reach stepY. The walk ends once the line's major progress reaches the
      // circle's current stepY, which approximates where the line meets the circle.
      do {
         if(decision >= 0) {
            --stepY;
            ddy += 2;
            decision += ddy;
         }

         ++stepX;
         ddx += 2;
         decision += ddx + 1;

         do {
            error += deltaY;
            if(error > 0) {
               ++lineStepsMinor;
               error -= deltaX;
            }

            ++lineStepsMajor;
         } while(lineStepsMinor <= stepX && lineStepsMajor < stepY);
      } while(lineStepsMajor < stepY);

      // Places the arc pair in the requested octant by swapping and negating; an octant outside
      // 0..7 gives null.
      switch(octant) {
      case 0:
         return new int[]{originX + stepX, originY - stepY};
      case 1:
         return new int[]{originX + stepY, originY - stepX};
      case 2:
         return new int[]{originX + stepY, originY + stepX};
      case 3:
         return new int[]{originX + stepX, originY + stepY};
      case 4:
         return new int[]{originX - stepX, originY + stepY};
      case 5:
         return new int[]{originX - stepY, originY + stepX};
      case 6:
         return new int[]{originX - stepY, originY - stepX};
      case 7:
         return new int[]{originX - stepX, originY - stepY};
      default:
         return null;
      }
   }
}
