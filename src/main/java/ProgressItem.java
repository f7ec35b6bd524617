/*
 * Draws a boxed loading indicator: a message followed by zero to three animated dots and, below
 * it, a bordered bar filled in proportion to a 0 to 100 progress value. Text is measured and drawn
 * with either the platform Font (mode 1) or a BitmapFont (mode 2); initFont caches the widths and
 * line height that the constructor uses to grow the box and paint2 uses to lay it out. Drawing is
 * shifted by offsets derived from the anchor and the current size, so setSize recomputes them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ProgressItem extends Widget
{
  private int state, textColor, borderColor, barColor;
  private Font font;
  private BitmapFont textRenderer;
  private int mode;
  private int anchorOffsetX, anchorOffsetY;
  private int anchor;
  private StringBuffer text;
  private int padding;
  private int progress;
  private int frame;
  private long lastFrameTime;
  private int textWidth, ellipsisWidth, dotWidth;
  private int lineHeight;

  public ProgressItem(int minWidth, int minHeight, String strMessage, int nImageTag)
  {
    super(minWidth, minHeight);

    textColor = borderColor = 0xFF000000;
    barColor = 0x17A9E7;
    padding = 5;

    state = 1;
    text = new StringBuffer(strMessage);
    initFont(1);
    setAnchor(Graphics.TOP | Graphics.LEFT);

    // The box must fit the text plus ellipsis with padding on both sides, and three paddings plus
    // two lines for message and bar; with text 60, ellipsis 12, padding 5 and line height 14 the
    // minimum is 82 by 43.
    if(minWidth < this.textWidth + this.ellipsisWidth + 2 * padding || minHeight < 3 * padding + 2 * this.lineHeight)
      setSize(Math.max(minWidth, this.textWidth + this.ellipsisWidth + 2 * padding), Math.max(minHeight, 3 * padding + 2 * lineHeight));
  }

  public final void resetProgress()
  {
    progress = 0;
  }

  private void initFont(int drawingMode)
  {
    mode = drawingMode;

    if(drawingMode == 1)
    {
      font = Fonts.getDefault();
      textWidth = this.font.stringWidth(this.text.toString());
      ellipsisWidth = this.font.stringWidth("...");
      dotWidth = this.font.stringWidth(".");
      lineHeight = this.font.getHeight();
    }
    else
    {
      textRenderer = new BitmapFont(22, Settings.getStyle(), -1);
      textWidth = textRenderer.width(text.toString());
      ellipsisWidth = textRenderer.width("...");
      dotWidth = textRenderer.width(".");
      lineHeight = textRenderer.getHeight();
    }
  }

  public final void setSize(int newWidth, int newHeight)
  {
    super.setSize(newWidth, newHeight);
    // The anchor offsets depend on width and height, so they are recomputed after the size
    // changes.
    setAnchor(anchor);
    super.setPosition2(x, y);
  }

  public final void setPosition2(int posX, int posY)
  {
    super.setPosition2(posX, posY);
  }

  public final void setAnchor(int anchorFlags)
  {
    try
    {
      // Offsets move the drawing origin from the anchor point to the box's top-left, e.g. HCENTER
      // with width 100 gives -50. An invalid combination prints the exception and keeps the old
      // anchor, though the horizontal offset may already be updated.
      if((anchorFlags & Graphics.LEFT) != 0)
        anchorOffsetX = 0;
      else
      if((anchorFlags & Graphics.HCENTER) != 0)
        anchorOffsetX = -(width >> 1);
      else
      if((anchorFlags & Graphics.RIGHT) != 0)
        anchorOffsetX = -width;
      else
        throw new Exception("Illegal anchor point in ImageItem");
      if((anchorFlags & Graphics.VCENTER) != 0)
        anchorOffsetY = -(height >> 1);
      else
      if((anchorFlags & Graphics.TOP) != 0)
        anchorOffsetY = 0;
      else
      if((anchorFlags & Graphics.BOTTOM) != 0)
        anchorOffsetY = -height;
      else
        throw new Exception("Illegal anchor point in ImageItem");
      anchor = anchorFlags;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public final boolean setText(int value, String newText)
  {
    if(newText != null)
    {
      // The message is replaced only for non-null text, and widths are remeasured in state 1 so
      // the centring stays right; progress is set on every call.
      text.delete(0, text.length());
      text = null;
      text = new StringBuffer(newText);
      if(state == 1)
        initFont(mode);
    }
    progress = value;

    return false;
  }

  public final void paint2(Graphics g)
  {
    switch(state)
    {
      case 1: // '\001'
        // Dots advance about every 333 ms, and only while paint2 is being called; frame cycles 0
        // to 3, which is the number of dots shown.
        if(System.currentTimeMillis() - lastFrameTime > 333L)
        {
          frame++;
          frame %= 4;
          lastFrameTime = System.currentTimeMillis();
        }
        // A colour of -1 sets every RGB bit, so the box background is white.
        g.setColor(-1);
        g.fillRect(x + anchorOffsetX + 1, y + anchorOffsetY + 1, width - 1, height - 1);
        g.setFont(font);
        g.setColor(textColor);
        // The text is centred together with the full ellipsis width so it does not shift as dots
        // appear; width 100, text 60 and ellipsis 12 give an offset of 14.
        int i = (width - this.textWidth - this.ellipsisWidth) / 2;
        drawText(g, text.toString(), x + anchorOffsetX + i, y + anchorOffsetY + padding, 0, this.mode);

        int j = i + this.textWidth;
        for(int k = 0; k < frame; k++)
          drawText(g, ".", x + anchorOffsetX + j + k * dotWidth, y + anchorOffsetY + padding, 0, mode);

        // The bar spans the width minus one padding each side and sits one padding below the text
        // line.
        i = width - 2 * padding;
        j = y + anchorOffsetY + 2 * padding + lineHeight;
        g.setColor(borderColor);
        g.drawRect(x + anchorOffsetX + padding, j, i, lineHeight);
        g.setColor(barColor);
        // The fill is capped at 100 percent and inset 2 pixels inside the border; with a bar width
        // of 90 and progress 50 it is 43 pixels wide.
        g.fillRect(x + anchorOffsetX + padding + 2, j + 2, (i - 3) * Math.min(progress, 100) / 100, lineHeight - 3);
        break;

      case 2: // '\002'
        int imageX = width - ((Layer) null).getWidth() >> 1;
        int imageY = height - ((Layer) null).getHeight() >> 1;
        ((Layer) null).setPosition(x + anchorOffsetX + imageX, y + anchorOffsetY + imageY);
        ((Sprite) null).paint(g);
        g.setColor(borderColor);
        g.drawRect(x + anchorOffsetX + imageX - 1, y + anchorOffsetY + imageY - 1, ((Layer) null).getWidth() + 1, ((Layer) null).getHeight() + 1);
        // Here the fill covers the part from filled to the right, hiding what is not yet done; e.g.
        // width 80 at 25% leaves 20 pixels uncovered.
        int filled = (progress * ((Layer) null).getWidth()) / 100;
        g.setColor(barColor);
        g.fillRect(x + anchorOffsetX + imageX + filled, y + anchorOffsetY + imageY, ((Layer) null).getWidth() - filled, ((Layer) null).getHeight());
        drawText(g, text.toString(), ((Layer) null).getX() + (((Layer) null).getWidth() >> 1), ((Layer) null).getY() + (((Layer) null).getHeight() >> 1), 3, 2);
        break;
    }
  }

  private void drawText(Graphics g, String str, int posX, int posY, int anchorFlags, int drawMode)
  {
    // Mode 2 draws with the bitmap renderer and mode 1 with the platform font; any other mode
    // draws nothing.
    if(drawMode == 2)
      textRenderer.draw(g, str, posX, posY, anchorFlags);
    else
    if(drawMode == 1)
    {
      g.setFont(font);
      g.drawString(str, posX, posY, anchorFlags);
    }
  }
}
