/**
 * Eases a view position toward a target; x and y are kept relative to the tile origin, 16 units
 * per tile.
 */
public final class CameraFollower {
  private int x, y, targetX, targetY;
  private int easing;

  public CameraFollower(int nType, int nSize) {
    snapTo(nType, nSize);
    easing = 2;
  }

  public final void snapTo(int nType, int nSize) {
    setTarget(nType, nSize);
    x = nType - (ScreenManager.textX << 4);
    y = nSize - (ScreenManager.spareValue << 4);
  }

  public final void setTarget(int nType, int nSize) {
    targetX = nType; targetY = nSize;
  }

  public final void update() {
    // Moves a fraction of the remaining distance each call; with easing 2, a gap of 40 shrinks by
    // 10.
    x -= ((x + (ScreenManager.textX << 4)) - targetX) >> easing;
    y -= ((y + (ScreenManager.spareValue << 4)) - targetY) >> easing;
  }

  public final boolean isNear(int nWidth) {
    return Math.abs(targetX - (x + (ScreenManager.textX << 4))) < nWidth && Math.abs(targetY - (y + (ScreenManager.spareValue << 4))) < nWidth;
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

  public final void setEasing(int nType) {
    easing = nType;
  }
}
