/**
 * Base of the screen widgets (FontCache, MultiTapTextField, ProgressLabel): keeps the position
 * and the size, and whether the widget takes input. Subclasses override setSize and setPosition
 * to redo their layout.
 */
public abstract class BaseWidget {
  protected int x, y;
  protected int width, height;
  protected boolean active;

  public BaseWidget(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
