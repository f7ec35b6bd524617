import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont
{
    private Sprite primarySprite;
    private Sprite secondarySprite;
    private int charHeight;
    private int charSpacing;

    /**
     * A negative secondaryIndex leaves the secondary font unloaded. Spacing is added to the glyph
     * width, so a width of 6 and spacing of 1 give 7 px per character.
     */
    public SpriteFont(int primaryIndex, int secondaryIndex, int spacing)
    {
        primarySprite = ScreenManager.makeSprite(primaryIndex);
        if(secondaryIndex >= 0)
            secondarySprite = ScreenManager.makeSprite(secondaryIndex);
        charHeight = primarySprite.getHeight();
        charSpacing = primarySprite.getWidth() + spacing;
    }

    /**
     * Only characters left after trimming surrounding whitespace are counted, so "  AB " measures
     * 2 * charSpacing.
     */
    public final int textWidth(String text)
    {
        return text.trim().length() * charSpacing;
    }

    public final int charsWidth(int n)
    {
        return n * charSpacing;
    }

    public final int getCharSpacing()
    {
        return charSpacing;
    }

    public final int getCharHeight()
    {
        return charHeight;
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        Sprite fontSprite = null;
        int textWidth = textWidth(text);
        // These are MIDP Graphics anchor bits: TOP 0x10, VCENTER 2, BOTTOM 0x20 and BASELINE 0x40
        // (both lifted by the full height), LEFT 4, HCENTER 1 and RIGHT 8. With no vertical bit the
        // text behaves as TOP.
        if((anchor & 0x10) == 0)
            if((anchor & 2) != 0)
                y -= charHeight >> 1;
            else
            if((anchor & 0x60) != 0)
                y -= charHeight;
        if((anchor & 4) == 0)
            if((anchor & 1) != 0)
                x -= textWidth >> 1;
            else
            if((anchor & 8) != 0)
                x -= textWidth;
        for(int i = 0; i < text.length(); i++)
        {
            int c;
            // Lowercase is folded to uppercase, so codes from space through 'Z' map straight to
            // primary frames 0 to 58.
            if((c = text.charAt(i)) >= 97 && c <= 122)
                c -= 32;
            if(c >= 32 && c <= 90)
            {
                c -= 32;
                fontSprite = primarySprite;
            } else
            if((c = ScreenManager.charIndex(c)) < 0)
            {
                c = 10;
                fontSprite = primarySprite;
            } else
            {
                fontSprite = secondarySprite;
            }
            // Any frame outside the chosen sprite's sequence, or with no secondary font loaded,
            // falls back to primary frame 10.
            if(c < 0 || fontSprite == null || c >= fontSprite.getFrameSequenceLength())
            {
                fontSprite = primarySprite;
                c = 10;
            }
            fontSprite.setFrame(c);
            fontSprite.setPosition(x, y);
            fontSprite.paint(g);
            x += charSpacing;
        }

    }
}
