/*
 * Models one non-player game object whose look and reaction depend on the inherited kind code.
 * reset loads sprites and sets collision spans for that kind, animate advances its frames,
 * positions or sizes once per tick, and paint draws it from that state. onCollide applies score,
 * power or collection effects to the colliding actor, which must be an OrbitingBoss, and sets the
 * triggered flag. triggered in turn switches animate and paint to a one-shot hit sequence that
 * ends by clearing active or, for kind 11, toggling it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class Entity extends Actor {
	/**
	 * Eight (dx, dy) pixel offsets around the centre, read in pairs by kind 12 to place its
	 * particles: four axis points at distance 26 and four diagonals at 18.
	 */
	private static byte[] offsets = {0, -26, 18, -18, 26, 0, 18, 18, 0, 26, -18, 18, -26, 0, -18, -18};
	/**
	 * Frame counters for kind 11's three staggered burst sprites, advanced only while triggered.
	 */
	private int stepA;
	private int stepB;
	private int stepC;
	private Sprite spriteA;
	private Sprite spriteB;
	private Sprite spriteC;
	private Sprite mainSprite;
	private Sprite hitSprite;
	private Sprite idleSprite;
	private int frameIndex;
	private int hitFrame;
	private int animFrame;
	private int animTick;
	private int hitTick;
	/**
	 * Endpoints of kind 14's segment in pixel coordinates, set only by the four-argument
	 * constructor and drawn directly without shifting.
	 */
	public int left;
	public int right;
	public int top;
	public int bottom;
	/**
	 * Kind 12 particle data, four shorts per particle: x, y, diameter and signed diameter step.
	 */
	private short[] particles;
	private int outerSize;
	private int innerWidth;
	private int innerHeight;
	private int innerStep;
	private int heightStep;
	private int outerStep;
	public boolean bobbing;
	private int bobPhase;
	/**
	 * Counted down once per animate call for kinds 26 to 28; while positive, the sprite is
	 * jittered by small random offsets.
	 */
	public int shakeTime;
	private int shakeX;
	private int shakeY;

	public Entity(int x, int y, int size) {
		super(x, y, size);
	}

	/**
	 * Centres the actor on the segment's midpoint using integer division, so (0, 0, 5, 5) gives
	 * centre (2, 2).
	 */
	public Entity(int l, int t, int r, int b) {
		super((l + r) / 2, (t + b) / 2, 14);
		left = l;
		right = r;
		top = t;
		bottom = b;
	}

	public final void reset() {
		super.reset();
		bobbing = false;
		triggered = false;
		animFrame = 0;
		hitFrame = 0;
		animTick = 0;
		hitTick = 0;
		frameIndex = 0;
		shakeTime = 0;
		shakeY = 0;
		shakeX = 0;
		// Positions are fixed-point: >> 4 yields the pixel coordinate for setPosition, and << 4
		// turns a pixel size back into a span.
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
				mainSprite = SpriteLoader.load(MathUtil.spawnTable[kind][0]);
				mainSprite.setPosition((posX >> 4) - ((Layer)mainSprite).getWidth() / 2, (posY >> 4) - ((Layer)mainSprite).getHeight() / 2);
				spanX = ((Layer)mainSprite).getWidth() << 4;
				spanY = ((Layer)mainSprite).getHeight() << 4;
				// Kinds 20 to 28 cannot reach this case, so the check never breaks early here and
				// the idle and hit sprites are always loaded.
				if (kind >= 20 && kind <= 28) {
					break;
				}
				idleSprite = SpriteLoader.load(MathUtil.spawnTable[kind][2]);
				hitSprite = SpriteLoader.load(MathUtil.spawnTable[kind][1]);
				radius = spanX;
				break;
			case 6:
				mainSprite = SpriteLoader.load(MathUtil.spawnTable[kind][0]);
				mainSprite.setPosition((posX >> 4) - ((Layer)mainSprite).getWidth() / 2, (posY >> 4) - ((Layer)mainSprite).getHeight() / 2);
				// Kind 6 uses half the sprite size as its span, unlike kinds 0 to 5 and 7.
				spanX = (((Layer)mainSprite).getWidth() << 4) / 2;
				spanY = (((Layer)mainSprite).getHeight() << 4) / 2;
				radius = spanX;
				break;
			case 10:
				health = 10000;
				mainSprite = SpriteLoader.load(MathUtil.spawnTable[kind][0]);
				mainSprite.setPosition((posX >> 4) - ((Layer)mainSprite).getWidth() / 2, (posY >> 4) - ((Layer)mainSprite).getHeight() / 2);
				// For a 32-pixel-wide sprite this gives 23 * 512 / 25 = 471 for both spans.
				spanY = spanX = 23 * (((Layer)mainSprite).getWidth() << 4) / 25;
				break;
			case 11:
				mainSprite = SpriteLoader.load(MathUtil.spawnTable[kind][0]);
				mainSprite.setPosition((posX >> 4) - ((Layer)mainSprite).getWidth() / 2, (posY >> 4) - ((Layer)mainSprite).getHeight() / 2);
				spriteA = SpriteLoader.load(7);
				spriteB = SpriteLoader.load(7);
				spriteC = SpriteLoader.load(7);
				stepC = 0;
				stepB = 0;
				stepA = 0;
				// The centre is shifted by (width/2 - radius) << 3; for width 40, radius is 17 and
				// posX drops by 24 while posY rises by 24, and both spans become 17 << 5 = 544.
				radius = ((Layer)mainSprite).getWidth() * 85 / 200;
				posX -= (((Layer)mainSprite).getWidth() / 2 - radius << 3);
				posY += (((Layer)mainSprite).getHeight() / 2 - radius << 3);
				spanY = spanX = radius << 5;
				break;
			case 12:
				mainSprite = SpriteLoader.load(MathUtil.spawnTable[kind][0]);
				mainSprite.setPosition((posX >> 4) - ((Layer)mainSprite).getWidth() / 2, (posY >> 4) - ((Layer)mainSprite).getHeight() / 2);
				spanX = (((Layer)mainSprite).getWidth() / 2) << 4;
				spanY = (((Layer)mainSprite).getHeight() / 2) << 4;
				particles = new short[32];
				// Each particle starts at an offset point with a random diameter and a step of +2.
				for (int i = 0; i < particles.length / 4; i++) {
					particles[i * 4] = (short)((posX >> 4) + offsets[i * 2]);
					particles[i * 4 + 1] = (short)((posY >> 4) + offsets[i * 2 + 1]);
					particles[i * 4 + 2] = (short)MathUtil.randomBetween(5, 9);
					particles[i * 4 + 3] = 2;
				}
				outerSize = 50;
				innerWidth = 30;
				innerHeight = 7;
				outerStep = 1;
				innerStep = 2;
				heightStep = -1;
				radius = spanX;
				break;
			case 14:
				mainSprite = SpriteLoader.load(MathUtil.spawnTable[kind][0]);
				radius = ((Layer)mainSprite).getWidth() / 2;
				// The span covers the whole segment plus one sprite radius at each end, so the end
				// sprites fall inside it.
				spanX = (Math.abs(left - right) + 2 * radius) << 4;
				spanY = (Math.abs(top - bottom) + 2 * radius) << 4;
				animFrame = 0;
				animTick = 0;
				hitTick = 0;
				health = 10000;
				break;
			case 15:
			case 16:
				// Kinds 15 and 16 load no sprite; animate returns before touching mainSprite and
				// paint draws only arcs for them.
				radius = 100;
				spanY = spanX = radius << 4;
				break;
			default:
				mainSprite = SpriteLoader.load(MathUtil.spawnTable[kind][0]);
				mainSprite.setPosition((posX >> 4) - ((Layer)mainSprite).getWidth() / 2, (posY >> 4) - ((Layer)mainSprite).getHeight() / 2);
				health = 10000;
				if (kind == 9) {
					hitSprite = SpriteLoader.load(MathUtil.spawnTable[kind][1]);
					spanX = (7 * ((Layer)mainSprite).getWidth() / 8) << 4;
					spanY = (7 * ((Layer)mainSprite).getHeight() / 8) << 4;
				} else {
					spanX = ((Layer)mainSprite).getWidth() << 4;
					spanY = ((Layer)mainSprite).getHeight() << 4;
				}
				break;
		}
		bobPhase = 0;
	}

	public final void idle() {

	}

	public final void animate() {
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 9:
				// Kind 9 loads no idle sprite, so it always takes this branch and never calls
				// idleSprite; when untriggered it does nothing here.
				if (kind == 6 || kind == 9 || triggered) {
					if (triggered) {
						hitTick++;
						// hitTick reaches 2 on every second call, so the hit sequence advances one
						// frame per two calls and deactivates the object once it runs past its
						// last frame.
						if (hitTick > 1) {
							hitTick = 0;
							hitFrame++;
							if (hitFrame >= hitSprite.getFrameSequenceLength()) {
								active = false;
								triggered = false;
							} else {
								hitSprite.setFrame(hitFrame);
							}
						}
						hitSprite.setPosition((posX >> 4) - ((Layer)hitSprite).getWidth() / 2, (posY >> 4) - ((Layer)hitSprite).getHeight() / 2);
					}
				} else {
					idleSprite.setFrame(frameIndex);
					frameIndex = (frameIndex + 1) % idleSprite.getFrameSequenceLength();
					if (kind == 1) {
						idleSprite.setPosition((posX >> 4) - ((Layer)idleSprite).getWidth() / 2 - 1, (posY >> 4) - ((Layer)idleSprite).getHeight() / 2 + 1);
					} else {
						idleSprite.setPosition((posX >> 4) - ((Layer)idleSprite).getWidth() / 2, (posY >> 4) - ((Layer)idleSprite).getHeight() / 2);
					}
				}
				// falls through to the main sprite frame advance shared with kind 14
			case 14:
				if (active) {
					// The main sprite advances one frame on every third call: animTick goes 0, 1,
					// 2 and resets at 2.
					if (animTick > 1) {
						animTick = 0;
						animFrame = (animFrame + 1) % mainSprite.getFrameSequenceLength();
						mainSprite.setFrame(animFrame);
					} else {
						animTick++;
					}
				}
				return;
			case 6:
				if (active) {
					animFrame = (animFrame + 1) % mainSprite.getFrameSequenceLength();
					mainSprite.setFrame(animFrame);
				}
				return;
			case 11:
				if (active || triggered) {
					// The counter runs to twice the sequence length because paint uses animFrame
					// >> 1, which halves the main sprite's frame rate.
					animFrame = (animFrame + 1) % (2 * mainSprite.getFrameSequenceLength());
					if (triggered) {
						// A starts at once, B once stepA reaches 2, and C once stepB reaches 2;
						// when C finishes, active flips and all steps reset.
						if (stepC >= spriteC.getFrameSequenceLength()) {
							active = !active;
							triggered = false;
							stepB = (stepC = (stepA = 0));
						} else {
							if (stepA < spriteA.getFrameSequenceLength()) {
								spriteA.setFrame(stepA);
							}
							if (stepA >= 2 && stepB < spriteB.getFrameSequenceLength()) {
								spriteB.setFrame(stepB);
								stepB++;
							}
							if (stepB >= 2 && stepC < spriteC.getFrameSequenceLength()) {
								spriteC.setFrame(stepC);
								stepC++;
							}
							stepA++;
						}
					}
				}
				return;
			case 12:
				for (int i = 0; i < particles.length / 4; i++) {
					// Each particle diameter bounces: the step reverses once the diameter is at
					// most 3 or at least 11, before the step is applied.
					if (particles[i * 4 + 2] <= 3 || particles[i * 4 + 2] >= 11) {
						particles[i * 4 + 3] = (short)(- particles[i * 4 + 3]);
					}
					particles[i * 4 + 2] += particles[i * 4 + 3];
				}
				if (outerSize <= 49 || outerSize >= 55) {
					outerStep = -outerStep;
				}
				outerSize += outerStep;
				// Width and height move in opposite directions. From 30 by 7, width falls by 2
				// while height rises by 1 until width is 6 and height 19, then both reverse.
				if (innerWidth <= 7 || innerWidth >= 30) {
					heightStep = -heightStep;
					innerStep = -innerStep;
				}
				innerWidth += innerStep;
				innerHeight += heightStep;
				return;
			case 16:
				// Kind 16's ring offset grows by one per call and kind 15's shrinks by one, both
				// wrapping within 0 to 23.
				animFrame = (animFrame + 1) % 24;
				return;
			case 15:
				animFrame = (animFrame + 23) % 24;
				return;
			case 26:
			case 27:
			case 28:
				if (shakeTime > 0) {
					shakeX = MathUtil.randomBetween(-1, 1);
					shakeY = MathUtil.randomBetween(-1, 1);
					shakeTime--;
				} else {
					shakeY = 0;
					shakeX = 0;
				}
				break;
		}
		// Only the default kinds and kinds 26 to 28 reach this point, because the other cases
		// return. bobPhase cycles 0, 2, ... 70, so the wave argument repeats every 36 calls.
		if (bobbing) {
			mainSprite.setPosition((posX >> 4) - ((Layer)mainSprite).getWidth() / 2 + shakeX, (posY >> 4) + MathUtil.wave((posX + bobPhase) * 10, 2) - ((Layer)mainSprite).getHeight() / 2 + shakeY);
			bobPhase = (bobPhase + 2) % 72;
		} else {
			mainSprite.setPosition((posX >> 4) - ((Layer)mainSprite).getWidth() / 2 + shakeX, (posY >> 4) - ((Layer)mainSprite).getHeight() / 2 + shakeY);
		}
	}

	public final void paint(Graphics g) {
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
				if (active) {
					mainSprite.paint(g);
					// The idle overlay shows until the object is hit, after which the hit
					// animation replaces it.
					if (!triggered) {
						idleSprite.paint(g);
					}
					if (triggered) {
						hitSprite.paint(g);
					}
				}
				break;
			case 6:
				if (active) {
					mainSprite.paint(g);
				}
				break;
			case 9:
				if (active) {
					mainSprite.paint(g);
					if (triggered) {
						hitSprite.paint(g);
					}
				}
				break;
			case 11:
				mainSprite.setFrame(animFrame >> 1);
				// The burst sprites are drawn before the main sprite so the main sprite sits on
				// top. A is drawn shifted about radius/2 up and down, B about radius/2 left and
				// right, and C at the centre.
				if (triggered) {
					if (stepA < spriteA.getFrameSequenceLength()) {
						spriteA.setPosition((posX >> 4) - ((Layer)spriteA).getWidth() / 2, (posY >> 4) - (((Layer)spriteA).getHeight() + radius) / 2);
						spriteA.paint(g);
						spriteA.setPosition((posX >> 4) - ((Layer)spriteA).getWidth() / 2, (posY >> 4) - (((Layer)spriteA).getHeight() - radius) / 2);
						spriteA.paint(g);
					}
					if (stepA > 2 && stepB < spriteB.getFrameSequenceLength()) {
						spriteB.setPosition((posX >> 4) - (((Layer)spriteB).getWidth() + radius) / 2, (posY >> 4) - ((Layer)spriteB).getHeight() / 2);
						spriteB.paint(g);
						spriteB.setPosition((posX >> 4) - (((Layer)spriteB).getWidth() - radius) / 2, (posY >> 4) - ((Layer)spriteB).getHeight() / 2);
						spriteB.paint(g);
					}
					if (stepB >= 2 && stepC < spriteC.getFrameSequenceLength()) {
						spriteC.setPosition((posX >> 4) - ((Layer)spriteC).getWidth() / 2, (posY >> 4) - ((Layer)spriteC).getHeight() / 2);
						spriteC.paint(g);
					}
				}
				if (active) {
					mainSprite.paint(g);
				}
				break;
			case 12:
				if (active) {
					// Particles and the outer disc are drawn in black under the sprite, then the
					// pulsing white ellipse is drawn on top of it.
					g.setColor(0xFF000000);
					for (int i = 0; i < particles.length / 4; i++) {
						g.fillArc(particles[i * 4] - particles[i * 4 + 2] / 2, particles[i * 4 + 1] - particles[i * 4 + 2] / 2, particles[i * 4 + 2], particles[i * 4 + 2], 0, 360);
					}
					g.fillArc((posX >> 4) - outerSize / 2, (posY >> 4) - outerSize / 2, outerSize, outerSize, 0, 360);
					mainSprite.paint(g);
					g.setColor(0xFFFFFFFF);
					g.fillArc((posX >> 4) - innerWidth / 2, (posY >> 4) - innerHeight / 2, innerWidth, innerHeight, 0, 360);
				}
				break;
			case 14:
				if (active) {
					g.setColor(0xFF00FF00);
					// Stroke style 1 is the dotted style, so the segment is dotted until triggered
					// and solid afterwards. The style is reset to solid for later drawing.
					if (!triggered) {
						g.setStrokeStyle(1);
					}
					g.drawLine(left, top, right, bottom);
					g.setStrokeStyle(0);
					mainSprite.setPosition(left - radius, top - radius);
					mainSprite.paint(g);
					mainSprite.setPosition(right - radius, bottom - radius);
					mainSprite.paint(g);
				}
				break;
			case 15:
			case 16:
				if (active) {
					g.setColor(0xFF000000);
					int i = 1;
					int j = 0;
					// Ring diameters grow by 2, 4, 6 and so on: 1, 3, 7, 13, ... 91, 111, with the
					// last drawn once it passes the radius of 100. Each diameter is offset by
					// animFrame, so the rings expand or contract.
					while (i < radius) {
						i += j * 2;
						g.drawArc((posX >> 4) - (i + animFrame) / 2, (posY >> 4) - (i + animFrame) / 2, i + animFrame, i + animFrame, 0, 360);
						j++;
					}
				}
				break;
			default:
				if (active) {
					mainSprite.paint(g);
				}
				break;
		}
	}

	public final void onCollide(Actor other) {
		// The cast throws ClassCastException unless the colliding actor is an OrbitingBoss.
		OrbitingBoss boss = (OrbitingBoss)other;
		// Effects apply once per trigger: an inactive or already triggered object ignores further
		// collisions.
		if (!triggered && active) {
			switch (kind) {
				case 11:
				case 14:
					break;
				case 0:
					triggered = true;
					boss.score += 100;
					break;
				case 1:
					triggered = true;
					boss.score += 250;
					break;
				case 2:
					boss.score += 25;
					MathUtil.markCollected(kind);
					MathUtil.collected = true;
					triggered = true;
					break;
				case 3:
					triggered = true;
					boss.score += 25;
					boss.power += 3;
					break;
				case 4:
					boss.score += 25;
					MathUtil.markCollected(kind);
					other.onCollide(this);
					triggered = true;
					break;
				case 5:
					boss.score += 25;
					MathUtil.markCollected(kind);
					MathUtil.bonusFlag = true;
					other.onCollide(this);
					triggered = true;
					break;
				case 6:
					// Kind 6 never sets triggered, so it calls back into the other actor on every
					// collision while active.
					other.onCollide(this);
					break;
				case 7:
					MathUtil.markCollected(kind);
					other.onCollide(this);
					triggered = true;
					boss.score += 25;
					break;
			}
		}
	}
}
