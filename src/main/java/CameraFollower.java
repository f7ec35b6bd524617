/**
 * Keeps a view origin that eases toward a target point: snapTo places the origin so the target
 * sits at the screen centre, and each update call closes a 1/2^easing share of the remaining gap,
 * which isNear tests against a range.
 */
public final class CameraFollower {
  private int x, y, targetX, targetY;
  private int easing;

  public CameraFollower(int posX, int posY) {
    snapTo(posX, posY);
    easing = 2;
  }

  public final void snapTo(int posX, int posY) {
    setTarget(posX, posY);
    x = posX - (ScreenManager.centerX << 4);
    y = posY - (ScreenManager.centerY << 4);
  }

  public final void setTarget(int posX, int posY) {
    targetX = posX; targetY = posY;
  }

  public final void update() {
    // Centre offsets are scaled by 16 to match these coordinates; with easing 2 and a centre 40
    // past the target, x drops by 10.
    x -= ((x + (ScreenManager.centerX << 4)) - targetX) >> easing;
    y -= ((y + (ScreenManager.centerY << 4)) - targetY) >> easing;
  }

  public final boolean isNear(int range) {
    return Math.abs(targetX - (x + (ScreenManager.centerX << 4))) < range && Math.abs(targetY - (y + (ScreenManager.centerY << 4))) < range;
  }

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public final int getTargetX() {
    return targetX;
  }

  public final void setEasing(int shift) {
    easing = shift;
  }
}
