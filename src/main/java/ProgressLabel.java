/*
 * Draws a loading box with a caption, one to three animated trailing dots and a progress bar
 * beneath, placed relative to an anchor point. The constructor measures the text with either the
 * system font or a SpriteFont through initRenderer and enlarges the box when the caption, ellipsis
 * and padding do not fit. setAnchor then turns the anchor flags into the offsets used by every
 * paint. setText replaces the caption and the progress, and paint2 advances the dots on a timer
 * and fills the bar in proportion to progress.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ProgressLabel extends BaseWidget {

   /**
    * Selects the layout in paint2; 1 is the caption-and-bar layout, and setText remeasures only in
    * that mode.
    */
   private int mode = 1;
   private int textColor = -16777216;
   private int borderColor = -16777216;
   private int barColor = 1550823;
   private Font font;
   private SpriteFont renderer;
   /**
    * 1 measures and draws with the system Font, 2 with the SpriteFont; drawText draws nothing for
    * other values.
    */
   private int renderMode;
   /**
    * Offsets from (x, y) to the box's top-left corner, set by setAnchor from the width, the height
    * and the flags.
    */
   private int anchorDx;
   private int anchorDy;
   private int anchor;
   private StringBuffer text;
   /**
    * Gap in pixels around the caption and the bar.
    */
   private int padding = 5;
   private int progress;
   /**
    * Number of dots drawn after the caption, cycling 0 to 3.
    */
   private int dotCount;
   private long lastFrameTime;
   private int textWidth;
   private int ellipsisWidth;
   private int dotWidth;
   private int lineHeight;

   public ProgressLabel(int minWidth, int minHeight, String label, int kind) {
      super(minWidth, minHeight);
      this.text = new StringBuffer(label);
      this.initRenderer(1);
      // Anchor 20 has the 4 and 16 bits set, so both offsets are zero and (x, y) is the top-left
      // corner.
      this.setAnchor(20);
      if(minWidth < this.textWidth + this.ellipsisWidth + 2 * this.padding || minHeight < 3 * this.padding + 2 * this.lineHeight) {
         this.setSize(Math.max(minWidth, this.textWidth + this.ellipsisWidth + 2 * this.padding), Math.max(minHeight, 3 * this.padding + 2 * this.lineHeight));
      }

   }

   public final void resetProgress() {
      this.progress = 0;
   }

   private void initRenderer(int newMode) {
      this.renderMode = newMode;
      if(newMode == 1) {
         this.font = FontCache.defaultFont();
         this.textWidth = this.font.stringWidth(this.text.toString());
         this.ellipsisWidth = this.font.stringWidth("...");
         this.dotWidth = this.font.stringWidth(".");
         this.lineHeight = this.font.getHeight();
      } else {
         this.renderer = new SpriteFont(15, ScreenManager.fontSize(), -1);
         this.textWidth = this.renderer.textWidth(this.text.toString());
         this.ellipsisWidth = this.renderer.textWidth("...");
         this.dotWidth = this.renderer.textWidth(".");
         this.lineHeight = this.renderer.getCharHeight();
      }

   }

   /**
    * The anchor offsets depend on the size, so they are recomputed after every resize.
    */
   public final void setSize(int newWidth, int newHeight) {
      super.setSize(newWidth, newHeight);
      this.setAnchor(this.anchor);
      super.setPosition(this.x, this.y);
   }

   public final void setPosition(int posX, int posY) {
      super.setPosition(posX, posY);
   }

   /**
    * Horizontally, bit 4 keeps the left edge at x, else bit 1 centres, else bit 8 puts the right
    * edge at x. Vertically, bit 2 centres, else 16 is the top, else 32 the bottom. For example,
    * width 100 with 1|32 gives anchorDx -50 and anchorDy -height. With no bit for an axis, the
    * exception is printed and anchor keeps its old value.
    */
   public final void setAnchor(int anchorFlags) {
      try {
         if((anchorFlags & 4) != 0) {
            this.anchorDx = 0;
         } else if((anchorFlags & 1) != 0) {
            this.anchorDx = -(this.width >> 1);
         } else {
            if((anchorFlags & 8) == 0) {
               throw new Exception("Illegal anchor point in ImageItem");
            }

            this.anchorDx = -this.width;
         }

         if((anchorFlags & 2) != 0) {
            this.anchorDy = -(this.height >> 1);
         } else if((anchorFlags & 16) != 0) {
            this.anchorDy = 0;
         } else {
            if((anchorFlags & 32) == 0) {
               throw new Exception("Illegal anchor point in ImageItem");
            }

            this.anchorDy = -this.height;
         }

         this.anchor = anchorFlags;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A null caption keeps the current text; progress is replaced either way, and false is returned
    * in every case.
    */
   public final boolean setText(int value, String newText) {
      if(newText != null) {
         this.text.delete(0, this.text.length());
         this.text = null;
         this.text = new StringBuffer(newText);
         if(this.mode == 1) {
            this.initRenderer(this.renderMode);
         }
      }

      this.progress = value;
      return false;
   }

   public final void paint2(Graphics g) {
      switch(this.mode) {
      case 1:
         // advance the animated dots roughly three times per second
         if(System.currentTimeMillis() - this.lastFrameTime > 333L) {
            ++this.dotCount;
            this.dotCount %= 4;
            this.lastFrameTime = System.currentTimeMillis();
         }

         g.setColor(-1);
         g.fillRect(this.x + this.anchorDx + 1, this.y + this.anchorDy + 1, this.width - 1, this.height - 1);
         g.setFont(this.font);
         g.setColor(this.textColor);
         // Centres the caption together with a full ellipsis, so the caption stays put as dots
         // appear. For example, width 120, text 60 and ellipsis 12 give an offset of 24.
         int textOffset = (this.width - this.textWidth - this.ellipsisWidth) / 2;
         this.drawText(g, this.text.toString(), this.x + this.anchorDx + textOffset, this.y + this.anchorDy + this.padding, 0, this.renderMode);
         int dotsOffset = textOffset + this.textWidth;

         for(int dot = 0; dot < this.dotCount; ++dot) {
            this.drawText(g, ".", this.x + this.anchorDx + dotsOffset + dot * this.dotWidth, this.y + this.anchorDy + this.padding, 0, this.renderMode);
         }

         // The bar sits one padding below the caption and is one line tall. Its fill is inset by 2
         // pixels and capped at 100 percent, so a bar of width 110 at 50 percent fills 53.
         int barWidth = this.width - 2 * this.padding;
         int barY = this.y + this.anchorDy + 2 * this.padding + this.lineHeight;
         g.setColor(this.borderColor);
         g.drawRect(this.x + this.anchorDx + this.padding, barY, barWidth, this.lineHeight);
         g.setColor(this.barColor);
         g.fillRect(this.x + this.anchorDx + this.padding + 2, barY + 2, (barWidth - 3) * Math.min(this.progress, 100) / 100, this.lineHeight - 3);
         return;
      case 2:
         int imageX = this.width - ((Layer)null).getWidth() >> 1;
         int imageY = this.height - ((Layer)null).getHeight() >> 1;
         ((Layer)null).setPosition(this.x + this.anchorDx + imageX, this.y + this.anchorDy + imageY);
         ((Sprite)null).paint(g);
         g.setColor(this.borderColor);
         g.drawRect(this.x + this.anchorDx + imageX - 1, this.y + this.anchorDy + imageY - 1, ((Layer)null).getWidth() + 1, ((Layer)null).getHeight() + 1);
         int filled = this.progress * ((Layer)null).getWidth() / 100;
         g.setColor(this.barColor);
         g.fillRect(this.x + this.anchorDx + imageX + filled, this.y + this.anchorDy + imageY, ((Layer)null).getWidth() - filled, ((Layer)null).getHeight());
         this.drawText(g, this.text.toString(), ((Layer)null).getX() + (((Layer)null).getWidth() >> 1), ((Layer)null).getY() + (((Layer)null).getHeight() >> 1), 3, 2);
      default:
      }
   }

   /**
    * Mode 1 draws with the system font 2 pixels lower; mode 2 draws with the SpriteFont.
    */
   private void drawText(Graphics g, String str, int posX, int posY, int anchorFlags, int drawMode) {
      if(drawMode == 2) {
         this.renderer.drawText(g, str, posX, posY, anchorFlags);
      } else if(drawMode == 1) {
         g.setFont(this.font);
         g.drawString(str, posX, posY + 2, anchorFlags);
      }

   }
}
