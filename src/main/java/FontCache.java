/*
 * Lays out and paints a framed text box on a MIDP Graphics, either as a list of selectable items
 * or as a block of scrolling text, with an optional wrapped header and a sprite scroll bar. Each
 * input string becomes one item in lines, and relayout wraps it into rows with wrapText: character
 * counts for the bitmap font, pixel widths for the system font. setSelectableItems and
 * setScrollText set the mode, wrap the text, set the horizontal anchor and reset the position.
 * handleKey and scrollBy then move currentLine, firstLine and scrollOffset through stepForward and
 * the up-key branch, and paint redraws from that shared state each time.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The x and y used by paint come from BaseWidget, since this class does not declare them.
 */
public final class FontCache extends BaseWidget
{
    // ==================== PUBLIC ====================
    
    public int  background = 0xffff  ;    // =============== PRIVATE MEMBERS -==========================================
    /**
     * Mode must be set before setLines runs, because resetSelection branches on it. Modes 1 and 2
     * take the same paths everywhere in this class.
     */
    private byte mode ;   // 2 selectable items, 3 scrolling text
    
    public Font font ;
    /**
     * Only created when fontType is not 1. drawLine and wrapTextByType use it when fontType is 2.
     */
    private SpriteFont bitmapFont ;
    private int fontType ;  // 1 for inbuilt j2me font , 2 for bitmap font
    public int lineHeight ;  // in pixels 
    /**
     * Each element is a String[] holding the wrapped rows of one item. setLines first stores each
     * input string as a one-row array, and relayout replaces it with the wrapped rows.
     */
    private Object[] lines ;     
    /**
     * One flag per item. Every flag starts false and is set to true only by resetSelection in
     * modes 1 and 2. paint greys out disabled items only outside scroll mode.
     */
    public boolean[] itemEnabled;
    private boolean pageScroll ;  // scroll text a whole page at a time
    private boolean stopAtEnd ;   // scroll text stops at the last page and sets finished
    public boolean finished;

    private boolean ready; 
    /**
     * Index of the item drawn at the top of the view. Only the selectable-item paths move it; in
     * scroll mode it stays 0.
     */
    private int firstLine;       
    public int currentLine;       // currently selected line
    private int lineCount;        // total number of lines
    /**
     * In scroll mode this counts rows from the top of all content and is limited to totalRows -
     * visibleRows - 1.
     */
    private int scrollOffset;     // row offset within the first visible line
    private boolean dirty;
     
    /**
     * For example, a height of 100 with lineHeight 12 and lineGap 1 gives 100/13 - 1 = 6, so 7
     * rows fit.
     */
    private int visibleRows;       // number of visible rows minus one
    private int totalRows;         // total number of rows filled 
    private int outerWidth, outerHeight;       // full widget size
    public int width, height;       // text area size in pixels
    /**
     * Vertical offset of the first text row below the header, set by setVerticalAlign from the
     * alignment.
     */
    private int viewTop;            // top of viewing rect within frame, for position
      
    /**
     * Pixels between rows. Every row pitch in this class is lineHeight + lineGap.
     */
    private int lineGap; 
    private int alignMode;   // horizontal alignment of the item text
    private int verticalAlign ;
                    
    private int textAlign ;   // horizontal alignment of the header
    /**
     * x anchor for header rows, measured from the widget's x, set by setTextAlign.
     */
    private int textX ;

    private int topMargin ;
    /**
     * x anchor for item rows, measured from the widget's x. It is combined with alignMode as the
     * drawString anchor, so right alignment puts the text's right edge at this point.
     */
    private int textOffsetX  ;
    public int  frameColor = 0xffff  ;     // Frame
    public int  shadowColor = 0x9aff  ;    // second frame color
    public int  outlineColor = 0xffffffff  ;     // outline of frame  
    
    private int  disabledColor = 0xff808080  ;    // Disabled text 

    private String[] headerLines ;
    private boolean hasHeader ;
    
    private int scrollBarSide ; // 0 none, 1 left, 2 right, 3 centered
    private boolean overflowed ;
    private boolean scrollBarVisible;

    
    // ====================== PUBLIC =====================================================
    public int  textColor = 0xff000000  ;   // Text 
    /**
     * Static, so a change here affects every FontCache instance.
     */
    public static int selectColor = 0xffffffff; // Select
    public int padding ;
    private int scrollBarColor = 0x9cff ;
    
    public Sprite scrollBarSprite; 
    private int spriteX = 0;              // x of the arrow sprites
    private int spriteTopY = 0;           // y of the upper arrow
    private int spriteBottomY = 0;        // y of the lower arrow
    private int thumbCenterX;    // x of the track line between the arrows
    private int thumbTopY;     // top of connecting line
    private int thumbBottomY;     // bottom of connecting line   
    
    /**
     * The thumb is drawn 8 pixels wide, centred on thumbCenterX.
     */
    private int thumbX;       // X,Y-position of thumb top-left corner
    private int thumbY;
    private int trackLength;  // length of scroll bar track
    private int thumbHeight;  // height of thumb
    /**
     * Pixels from the top of the track to the top of the thumb, scaled from the index of the first
     * visible row.
     */
    private int thumbOffset;  // offset from original top y-position
    
    /**
     * Shared by all instances. The wrapText methods clear it while splitting text, and paint
     * returns at once while it is false.
     */
    private static boolean paintEnabled = true;
    /**
     * creates a fontcache of width height
     */
    public FontCache(int width, int height, int fontType )
    {
        // Any exception during setup, such as a failed font or sprite load, is printed and leaves
        // the remaining fields at their defaults.
        super(width, height);        
        
        try 
        {
        	dirty=false;
        	pageScroll = true;
        	ready = false;
        	stopAtEnd = true;
        	verticalAlign = Graphics.VCENTER;
        	textAlign = Graphics.HCENTER;
        	overflowed = false;
        	topMargin = 0;
        	scrollBarVisible = false;
        	this.fontType = fontType; 
        	// fontType 1 uses the small plain system font. Any other value builds a SpriteFont,
        	// but drawLine and wrapTextByType act only for 1 and 2.
        	if (fontType == 1) 
        	{ 
        		font = FontCache.defaultFont();
        		lineHeight = font.getHeight(); 
        	}
        	else 
        	{
        		bitmapFont = new SpriteFont(15, ScreenManager.fontSize(), 0xffffffff);
        		lineHeight = bitmapFont.getCharHeight();
        	}
        	lineCount = 0;
        	finished = false;
        	lineGap = 1;
        	padding = 5;
        	this.width = width;
        	this.height = height;
        	hasHeader = false;
        	outerHeight = height;
        	outerWidth = width;
        	scrollBarSide = 2;
                
        	// Computed before any header or scroll bar takes space. setSize and setVerticalAlign
        	// recompute it later.
        	visibleRows = this.height/(lineHeight+lineGap) - 1; 
        	// scrollBarSide was set to 2 just above, so the arrow sprite is always loaded here.
        	if (scrollBarSide != 0) 
        		scrollBarSprite = ScreenManager.makeSprite(67);
        }
     catch (Exception e) 
     {
         e.printStackTrace();
     }    
        
    }

      public static Font defaultFont()
    {
         // Small plain system face, also used by the system-font wrapping path.
         return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    // =============================================================== other methods ========================================================
    /**
     * sets lines according to the array of lines,
     * subclasses can have their different implementations
     * for this method if they have a array of lines
     * or some data structure that can return lines but not as one 
     * @param str all lines as an array of strings
     */
     private void setLines(String str[])
    {
         // prepare for full-text update
        firstLine = currentLine = lineCount = 0;
        // Old item arrays are nulled and System.gc is requested before the new arrays are
        // allocated, so the old rows can be reclaimed first.
        clearArray(lines);
        itemEnabled = null;
        System.gc();
        // lineCount is reset to 0 above and counted back up in the loop, so it ends equal to
        // str.length.
        lines = new Object[str.length];
        itemEnabled = new boolean[str.length];
        for (int i=0; i < str.length; ++i) 
        {   
          lines[i] = new String[] { str[i] };
          ++lineCount;
        } 
        // relayout needs lines and lineCount filled first. setMargin then recalculates viewTop
        // from the new totalRows, and resetSelection jumps to the start.
        relayout();
        setMargin(topMargin,verticalAlign);
        resetSelection();
    }
    /**
     * * gives the state of an object to gc 
     * @param arr array to be made eligible
     */
    public static void clearArray(Object[] arr) 
    {
        // A null array is ignored, so this can be called before the first content is set.
        if (arr==null) 
            return;
        for (int i=0; i < arr.length; ++i) 
         arr[i] = null;
    }

    public final void setSize(int width, int height)
    {
    	try 
    	{
    		// outerWidth and outerHeight keep the full size. width and height are the text area,
    		// which the header and the scroll bar may shrink.
    		super.setSize(width, height);
    		this.width = width;
    		this.height = height;
    		outerWidth = width;
    		outerHeight = height;
    		// The header rows are joined and wrapped again at the new width. Their height plus
    		// topMargin is then taken off the text height.
    		if (headerLines != null && hasHeader) 
    		{
    			StringBuffer buff = new StringBuffer("");
    			for (int i = 0; i<headerLines.length; i++) 
    				buff.append(headerLines[i]);
    			headerLines = wrapTextByType(buff.toString(), width, fontType);
    			this.height -= (lineHeight*headerLines.length+topMargin);   
    		}
    		setHorizontalAlign(alignMode);
    		setTextAlign(textAlign);
    		// Recomputed from the reduced height before relayout, which compares totalRows against
    		// visibleRows + 1.
    		visibleRows = this.height/(lineHeight+lineGap)-1;                
    		// scrollBarVisible is cleared first so that relayout decides again whether the bar is
    		// needed and narrows width for it.
    		if (lines != null && lines[0]!= null)                      
    		{	scrollBarVisible = false; relayout();}                       
    		setVerticalAlign(verticalAlign);
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    }
    
    public final int getOuterWidth() { return outerWidth; }
    public final int getOuterHeight() { return outerHeight; }
    
    /**
     * With no items this calls countRows(0, -1). countRows swaps the bounds to (-1, 0), and its
     * range check then returns -1.
     */
    private void computeTotalRows() { totalRows = countRows(0, lineCount-1); }
    
                                            
    /**
     * Sets textOffsetX from the current width. Both branches of each mode test give the same
     * value, and an alignment other than LEFT, RIGHT or HCENTER leaves textOffsetX unchanged.
     */
    private void setHorizontalAlign(int hAlignMode)
    {
        alignMode = hAlignMode;
        switch (hAlignMode) 
        {
                case Graphics.RIGHT:
                    if (mode==3) 
                         textOffsetX = width - padding;
                     else 
                         textOffsetX = width - padding;                          
                    break;
                case Graphics.LEFT:
                     if (mode==3) 
                            textOffsetX = 0+padding;
                    else 
                            textOffsetX = padding;                                
                    break;
                case Graphics.HCENTER:
                     if (mode==3) 
                          textOffsetX = width/2;        
                    else 
                          textOffsetX = width/2;                                       
                    break;     
        }
                
      
    }
  
    private void setTextAlign(int tAlign)
    {
         textAlign = tAlign;

        // Joins the header rows and hands them to setHeader, so the header is wrapped again at
        // outerWidth - 2*padding before textX is recomputed.
        if(headerLines!= null)
         {  StringBuffer buffer =  new StringBuffer("");
            for (int i=0; i<headerLines.length;i++)
            {  buffer.append(headerLines[i]); 
               
         	}
            clearArray(headerLines);
     	    headerLines  = null ;
     	    setHeader(buffer.toString());  
         }                                        
                                 
         switch(tAlign)
         {
                case Graphics.RIGHT:
                        textX  =  width - padding;
                        break;
                case Graphics.LEFT:   
                        textX = padding;
                        break;
                case Graphics.HCENTER:
                        textX  =  width/2;
                        break;      
         }                    
                                  
    }  
        
    
         /**
         * moves the selection to the given line and row offset
         */
     private void seekLine(int line, int column)
    {
        // Seeking always restarts from the top and steps forward, so it costs as many steps as the
        // target lies ahead; an index past the last item stops at the last item. maxOffset stops
        // the row stepping at the last full view of the reached line, or of all rows in scroll mode.
        currentLine = firstLine = scrollOffset = 0;	
        // Covers content whose first item was never set. The position stays at the top.
        if (lines[0] == null) return;
        while (currentLine < Math.min(line, lineCount - 1)) stepForward();
        // maxOffset is the last offset that still shows a full view. For example, a 10-row item
        // with visibleRows 6 gives 10 - 6 - 1 = 3, so column is capped at 3.
        int maxOffset = (mode == 3 ? totalRows : ((String[])lines[currentLine]).length) - visibleRows-1;
        while (scrollOffset < column && scrollOffset < maxOffset) stepForward();
    }
    
    public final void scrollBy(int relOffset)
    {
        // Outside scroll mode the argument is an item index. In scroll mode it is a row offset
        // into the text.
        if (mode != 3) seekLine(relOffset, 0);
        else if (mode==3) seekLine(0, relOffset); // scrollMode
    }
    
    private void resetSelection()
    {
		// Item modes return to item 0 and re-enable every item. Any other mode only rewinds
		// scrollOffset. Either way finished is cleared so that scrolling can continue.
		if(mode == 2 || mode == 1)
		{
			scrollBy(0);
			for(int i = 0; i < itemEnabled.length; i++)
				itemEnabled[i] = true;
		}
	  	else
			scrollOffset = 0;
	  	finished = false;
    }  
    /**
     * default paint routine
     */

    public final void paint(Graphics g)
    {
        if(!paintEnabled)
            return ;
        // With a header, a background strip of header height is filled across the full screen
        // width. The gradient frame starts below the header plus topMargin.
        if(hasHeader && headerLines != null)
    	 {
    	 	g.setColor(background);
    	 	g.fillRect(0, y-1, ScreenManager.screenWidth, getHeaderHeight());
    	 	ScreenManager.drawGradient(g,x,y+topMargin+getHeaderHeight(),outerWidth,height,frameColor,shadowColor,height/5,height/5, true);
    	 	g.setColor(outlineColor );                    //  outline              
    	 	g.drawRect(x,y+topMargin+getHeaderHeight(),outerWidth-1,height); 
    	 	g.drawRect(0,y-1,ScreenManager.screenWidth-1,getHeaderHeight());
    	 	
    	 }
      else 
      {
           ScreenManager.drawGradient(g,x,y,outerWidth,height,frameColor,shadowColor,height/5,height/5, true);
         g.setColor(outlineColor );                    //  outline              
         g.drawRect(x,y,outerWidth-1,height);
      }      
          
        // yOffset moves below the header rows, so the text area and the scroll bar both start
        // under it.
        int yOffset =y;
        if(headerLines != null && hasHeader)
        {
             g. setColor(textColor);
              for (int i=0;i<headerLines.length;++i) 
        	                    drawLine(g, headerLines[i],x+textX, yOffset + i*(lineHeight + lineGap), Graphics.TOP | textAlign, fontType);
        	 yOffset=yOffset + (lineHeight*headerLines.length)+ topMargin;
         	                 
        }    				
      
    int oldClipX       = g.getClipX();
    int oldClipY       = g.getClipY();
    int oldClipWidth   = g.getClipWidth();
    int oldClipHeight  = g.getClipHeight();
        
         // Height of a full view. For example, visibleRows 6, lineHeight 12 and lineGap 1 give
         // 6*13 + 12 = 90 pixels.
         int visibleHeight = visibleRows*( lineHeight+ lineGap) + lineHeight;                               
         // The clip is cut to the text area, starting no higher than the existing clip. When the
         // old clip ends above the area's bottom, its bottom is kept, so text never spills past
         // the caller's clip.
         if ((oldClipY + oldClipHeight) < viewTop + yOffset + visibleHeight)
             { g.setClip(x, Math.max(viewTop + yOffset, oldClipY ),width, ( oldClipY + oldClipHeight) - Math.max(viewTop + yOffset ,oldClipY));}
            			else
            	    {  g.setClip(x, Math.max(viewTop + yOffset, oldClipY  ),
            	        width,  visibleHeight);  }
                 
                
        int runningRow = 0;
        
        // the first item starts at its scroll offset, later items at their first row
        int scrOffs = scrollOffset;
        // Draws at most visibleRows + 1 rows in total, item after item. runningRow keeps counting
        // across items.
        for (int i=firstLine;(i < lineCount) && (runningRow < visibleRows + 1); ++i) 
        
        {
		if (i < lineCount || mode==3)  
		{
                    int lineNo = i % lineCount;
                     String[] para = (String[])lines[lineNo];        
                    
                     g.setColor(selectColor);
                     // The selection bar starts at the selected item's first drawn row. It covers
                     // all of its rows, but never more than a full view.
                     if(mode != 3 && lineNo == currentLine)
                    
                    {
                        int selHeight = Math.min((para.length*lineHeight), (visibleRows + 1) *( lineHeight + lineGap) );
                         g.fillRect(x + 1 , viewTop +
                         yOffset + (runningRow + 0)*( lineHeight + lineGap), width - 1 , (selHeight));
                     }               
                     
                     g.setColor(0xff000000);
                     if (mode != 3 && !itemEnabled[lineNo])
                             g.setColor(disabledColor);
                     else 
                         g.setColor(textColor);
                     
                     // In scroll mode every item starts at scrollOffset. Otherwise only the first
                     // item drawn starts at its scroll offset, because scrOffs is cleared after
                     // it.
                     int row = mode==3? scrollOffset : scrOffs;
                     while ((row < para.length)&&(runningRow < visibleRows + 1))
             			 {
                                 // Rows are trimmed on drawing because wrapText leaves the
                                 // breaking space or newline at the end of each row.
                                 drawLine(g, para[row].trim(),x+textOffsetX, viewTop +
                                         yOffset
                                    + runningRow*( lineHeight+ lineGap), Graphics.TOP | alignMode, fontType);
                          ++row;  ++runningRow;
                          		}
                   
                    if (scrOffs != 0) scrOffs = 0;
                 	   
                    }
                                                              
                }
        
		// The caller's clip is restored before the scroll bar is drawn, so the bar can sit outside
		// the text clip.
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);     
        if (this.scrollBarVisible) {
				// Side 1 puts the arrows at the left edge and side 2 at the right edge, with the
				// lower arrow's bottom level with the last visible row. Side 3 centres them and
				// puts the lower arrow just below the text.
				if (scrollBarSide == 1) {
					spriteX = x +  1  ;
					spriteTopY = yOffset + viewTop;
					spriteBottomY = spriteTopY
							+ (( lineHeight + lineGap)*visibleRows + lineHeight ) - scrollBarSprite.getHeight();
				} else if (scrollBarSide == 2) {
					spriteX = x + width - 1;
					spriteTopY = yOffset + viewTop;
					spriteBottomY = spriteTopY
							+ (( lineHeight + lineGap)*visibleRows + lineHeight ) - scrollBarSprite.getHeight();
				} else if (scrollBarSide == 3) {
				    spriteX = width/2+ scrollBarSprite.getHeight()+2 ;
					spriteTopY = yOffset + viewTop ;
					spriteBottomY = spriteTopY
				    + (( lineHeight + lineGap)*visibleRows + lineHeight ) +2; 
				}
                
				scrollBarSprite.setFrame(0);
				scrollBarSprite.setPosition(spriteX, spriteTopY);        
			    scrollBarSprite.paint(g);

				// The lower arrow uses frame 1, or frame 2 once scroll text has reached its last
				// page and stopAtEnd is set.
				scrollBarSprite.setFrame(1);
				if (mode==3 && stopAtEnd &&
                    (totalRows-scrollOffset-visibleRows-1 <= 0)) 
				   {
						scrollBarSprite.setFrame(2); }
				 
                                 
				scrollBarSprite.setPosition(spriteX, spriteBottomY);
				scrollBarSprite.paint(g);

				g.setColor(scrollBarColor);
				g.setStrokeStyle(Graphics.DOTTED);
				thumbCenterX = spriteX + scrollBarSprite.getWidth() / 2;
				thumbTopY = spriteTopY + scrollBarSprite.getHeight();
		        thumbBottomY = spriteBottomY;
                
				g.drawLine(thumbCenterX, thumbTopY, thumbCenterX, thumbBottomY);
		        g.setStrokeStyle(Graphics.SOLID);
                   
				// The track runs from under the upper arrow to the top of the lower arrow.
				trackLength = thumbBottomY - thumbTopY;
				if (totalRows > visibleRows+1) {
					// thumb size follows the share of the content that is visible
					if(mode !=3)
					{ 
			// The thumb shrinks as content grows. For example, a 70-pixel track with 10 items,
			// visibleRows 6 and lineHeight 12 gives 4900/(16*12) = 25 pixels, with a floor of 6.
			thumbHeight = Math.max(trackLength*trackLength/((lineCount+visibleRows)*lineHeight), 6);
				    }                           
					else
			thumbHeight = Math.max(trackLength*trackLength/((totalRows + visibleRows)*lineHeight), 6);
				} else {
					thumbHeight = trackLength - 1;
				}
    			// The first term works out to the index of the first visible row: rows of the
    			// items above firstLine plus scrollOffset. For example, row 5 of 20 rows with
    			// visibleRows 6 and 45 pixels of free track gives 5*45/13 = 17. The max with 1
    			// stops a division by zero.
    			thumbOffset =((countRows(0,firstLine)+scrollOffset) -
                    countRows(firstLine,firstLine))*(trackLength - thumbHeight)/
                    		Math.max(totalRows - 1 - visibleRows, 1); 
				thumbX = thumbCenterX-4;
				thumbY = thumbTopY;
				g.setStrokeStyle(Graphics.SOLID);
		        g.setColor(scrollBarColor);  
		        g.fillRect(thumbX, thumbY + thumbOffset, 8, thumbHeight-1);
		        g.setColor(0xff000000);
		        g.drawRect(thumbX, thumbY + thumbOffset, 8, thumbHeight-1);       
        }
         
    }
    
    /**
     *steps to the next row or line
     */

private void stepForward()
{
	// Scroll mode: once the last page is showing and stopAtEnd is set, finished is set and nothing
	// moves. Otherwise the offset moves a page or a row, never past totalRows - visibleRows - 1.
	// For example, 20 rows and visibleRows 6 cap the offset at 13.
	if (mode==3) 
	{
   if(mode==3 && stopAtEnd && (totalRows-scrollOffset-visibleRows-1 <= 0)) 
		  { finished = true; return; }   //the scroller has finished it reached the end value
		 else
		 {
      if (pageScroll && visibleRows > 0) {
          scrollOffset = Math.min(scrollOffset + visibleRows, Math.max(0, totalRows-visibleRows-1));
      }else {
          scrollOffset = Math.min(scrollOffset + 1, Math.max(0, totalRows-visibleRows-1));
          }
      
      }
	}
	if(mode == 2 ||  mode == 1) 
	  {
	   // A selected item taller than the rows left in the view scrolls one row at a time within
	   // itself, before the selection moves on.
	   int rowsInLine = ((String[])lines[currentLine]).length;
	   int stepSize = 1;
	   if (rowsInLine - scrollOffset > visibleRows+1) 
	    {   scrollOffset += stepSize;	return;   }
	  // In the item modes the mode==3 and mode!=3 terms cannot change the result, so this reduces
	  // to a check that the selection is not on the last item.
	  if((currentLine < lineCount - 1 || mode==3)
		 &&(currentLine+ visibleRows < totalRows-1 || mode!=3))
		{
                currentLine++;
                // When all rows fit, the view never scrolls and only the selection moves.
                if (totalRows > visibleRows+1) 
                    {    int rowsShown =1+visibleRows;
                                // Scrolls only when the middle of the new item would fall below
                                // the middle of the view. The rows counted are those from
                                // firstLine to the previous item, less scrollOffset, plus half the
                                // new item.
                                if (currentLine < lineCount && (rowsShown/2-visibleRows%2) < countRows(firstLine, Math.max(currentLine-1,firstLine))
                                         -scrollOffset + 
                          		(((String[])lines[currentLine]).length-1)/2) {   
                    	// stepCount is about half the previous item plus half the new item, with
                    	// each capped at a full view.
                    	int stepCount = Math.min(((String[])lines[Math.max(currentLine-1,0)]).length,(visibleRows+1))/2+1;
                    	stepCount += (Math.min(((String[])lines[currentLine]).length, (visibleRows+1))-1)/2 - 0;
                    	// bottomCount is the number of rows still below the view, so the loop
                    	// cannot scroll past the end. firstLine 0 is handled apart because
                    	// countRows(0, 0) would count item 0.
                    	int bottomCount = totalRows-(firstLine==0 ? 0 : countRows(0, Math.max(0, firstLine-1))) - scrollOffset - visibleRows - 1;
                    	int middleCount = countRows(0, currentLine-1) + Math.min(((String[])lines[currentLine]).length-1, visibleRows)/2 - visibleRows/2;
                    	// Each step moves one row: within firstLine until its last row, then to
                    	// the next item at offset 0.
                    	for (int i = 0; i < Math.min(stepCount, Math.min(bottomCount, middleCount)); ++i) 
                    	{                                                                                       
                    	 if (scrollOffset >= ((String[])lines[firstLine]).length-1)
                    	  {  scrollOffset = 0; ++firstLine; }
                    	  else
                            { ++scrollOffset; }
                    	 }
                        }    
                    }
          }
	 }
}


public final void setScrollText(String[] lines, int hAlign)
{
    // mode is set before setLines because setLines calls resetSelection, which needs the mode. The
    // anchor is set after wrapping, so it uses the width that relayout may have narrowed for the
    // scroll bar.
    mode = 3;
    	setLines(lines);
    	setHorizontalAlign(hAlign);
    resetSelection();	 
  }


public final void setSelectableItems(String[] str,int hAlign)
{
    // Same order as setScrollText, but for selectable items, which get highlighting and per-item
    // enabled flags.
    mode = 2;
        setLines(str);
        setHorizontalAlign(hAlign);
        resetSelection();   
}

 /**
 * handles the up and down keys
 */

public final void handleKey(int key)
{
    switch (key)
    {
         // Scroll mode moves back a page or a row, never below 0, and then leaves the switch at
         // the mode check below.
         case 15:   // up
         case 50:   // '2' key
                   if (mode==3)
                    { if (pageScroll && visibleRows > 0) {
                         scrollOffset = Math.max(scrollOffset - visibleRows, 0);
                      } else {
                         scrollOffset = Math.max(scrollOffset - 1, 0);
                           }
                 }
           if(mode != 2 && mode != 1) break;
      
                   
            // If the current item is scrolled into and still fills the view from its offset, the
            // key steps back one row inside it instead of changing the selection.
            if((((String[])lines[currentLine]).length-scrollOffset) >= (visibleRows +1) &&
                                                                 scrollOffset > 0)
          
            {
            scrollOffset -= 1; 
                return;   }
            
            // At item 0 the up key changes nothing.
            if(currentLine > 0) {
                    currentLine--;
                    // When all rows fit, firstLine is simply reset to the top.
                    if (totalRows > visibleRows+1) {
                			if (currentLine >= 0 &&
                									(2+visibleRows)/2 >= countRows(firstLine, Math.max(currentLine,firstLine))
                					 -scrollOffset - 3*((String[])lines[Math.max(currentLine,firstLine)]).length/2+1 ) 
                			{

                			// Mirrors the down-key logic: about half of the item just left plus
                			// half of the newly selected item. The index is capped at the last
                			// item.
                			int stepCount = ((Math.min(((String[])lines[Math.min(currentLine+1,lineCount-1)]).length,(visibleRows+1)))+1)/2;
                                	stepCount += Math.min(((String[])lines[currentLine]).length, (visibleRows+1))/2;
                                
                                	int middleCount = totalRows-countRows(0, currentLine ) + Math.min(((String[])lines[currentLine]).length, visibleRows+1)/2-(1+visibleRows)/2;
			                    	// currentLine + 1 is always in range here, because currentLine
			                    	// was just decreased from a value above 0.
			                    	int bottomCount = countRows(0,currentLine) + Math.min(((String[])lines[currentLine+1]).length-1, visibleRows)/2 - visibleRows/2;
                                
			                    	for (int i = 0; i < Math.min(stepCount, Math.min(middleCount, bottomCount)); ++i) 
			                         { if (scrollOffset <= 0) {
			                                      if (firstLine>0) --firstLine;
			                                      scrollOffset = ((String[])lines[firstLine]).length - 1;
			                                    } else
			                                         --scrollOffset;
			                                }
			                }
                			}
                  else {firstLine = 0;     }
            }
            break;
         
         case 17:   // down
         case 56:   // '8' key
                   // Both down keys share stepForward with seekLine, so key presses and seeks
                   // follow the same movement rules.
                   stepForward(); 
             break;  
             		
    }
}
private void drawLine(Graphics g, String str, 
		 int x, int y, int anchor, int fontType)
{
	// The system-font text is drawn 2 pixels lower than the given y. Any fontType other than 1 or
	// 2 draws nothing.
	if(fontType == 2)
     bitmapFont.drawText(g, str, x, y, anchor);
	else if (fontType == 1)
	{ 
		 g.setFont(font); 
		 g.drawString(str, x, y + 2,anchor);
	}
}


private String[] wrapTextByType(String str, int maxWidth , int fontType)
     {  
         // paintEnabled is set to true before wrapping, and the chosen wrapText clears it again if
         // the text needs splitting. fontType values other than 1 and 2 return null.
         paintEnabled = true;
		 if(fontType == 1)
		       return wrapText(str,maxWidth,font);
		 else if (fontType == 2)
		 	   return wrapText(str,maxWidth,bitmapFont); //bitmap font
		 else return null ;              

     }
    
public static String[] wrapText(String str, int maxWidth , SpriteFont font)
{    
 // The bitmap font is measured in fixed-width cells, so the row limit is a character count. For
 // example, 100 pixels at a spacing of 6 gives 16 characters.
 int maxChar = maxWidth /(font.getCharSpacing());
	//when the string is null return an empty array 
 if(str  == null)
  {   return (new String[]{}); }
 if ( maxChar <= 0 )
        {  return (new String[]{str}); } 
	// if the string fits on one line, return it whole
	if(str.length() <= maxChar && str.indexOf('\n') == -1)
	{   return (new String[]{str});}
	// From here until the result is built, paint draws nothing on any instance.
	paintEnabled  = false;  

    char[] chArray = str.toCharArray();

    //temporary vector to house split words
    Vector splitwords = new Vector();

    //collect words into phrases that fit on a line
    StringBuffer phrase  = new StringBuffer();
    StringBuffer wordBuff  = new StringBuffer();
    
     // Characters build up in wordBuff until a space or newline ends the word, and words join
     // phrase while they fit. For example, "the quick brown fox" with maxChar 10 gives "the quick
     // " and "brown fox". The separator stays at the end of each row, so joining the rows gives
     // back the input.
     for(int i = 0; i < chArray.length; i++)
    {   
        wordBuff.append(chArray[i]);
        if(chArray[i] == ' ' || chArray[i] == '\n' )
          	{	 
        	// phrase is flushed only when it is not empty, so one word never produces an empty
        	// row.
        	if(phrase.length() > 0 && phrase.length()+ wordBuff.length() > maxChar)
        	 	  {  splitwords.addElement(phrase.toString()) ; phrase.delete(0,phrase.length());}
        	phrase.append(wordBuff);
        	wordBuff.delete(0,wordBuff.length());
        	// A newline always ends the row and stays at its end.
        	if(chArray[i] == '\n')
			{  splitwords.addElement(phrase.toString()); phrase.delete(0,phrase.length());}
			}
        else if (wordBuff.length() > maxChar) 
        	 {  
        	if(phrase.length() > 0) {	splitwords.addElement(phrase.toString()); phrase.delete(0,phrase.length());}
        	char ch = wordBuff.charAt(wordBuff.length()-1);
        	wordBuff.deleteCharAt(wordBuff.length()-1);
        	splitwords.addElement(wordBuff.toString());
        	wordBuff.delete(0,wordBuff.length());
        	wordBuff.append(ch);
        	 }
    }
        // flush the last word
        
	if(wordBuff.length() > 0)
    { 
      if(phrase.length()+wordBuff.length() > maxChar)
      	{ splitwords.addElement(phrase.toString()) ; phrase.delete(0,phrase.length());}
      phrase.append(wordBuff);
     
    }  
    if(phrase.length() > 0 ) 
		{  splitwords.addElement(phrase.toString());  }

    String[] returnedwords = new String[splitwords.size()];
    int i=0;
    for (Enumeration e = splitwords.elements(); e.hasMoreElements();) 
           returnedwords[i++] = (String)e.nextElement(); 
   paintEnabled = true;
    return returnedwords;
}

 /**
  * Same algorithm as the SpriteFont version, but it measures pixel widths with stringWidth. The
  * widths of phrase and word are added separately rather than measured together.
  */
 public static String[] wrapText(String str, int maxWidth, Font font)
{    
	//when the string is null return an empty array 
 if(str  == null)
  {   return (new String[]{}); }
 if ( maxWidth <= 0 )
        {  return (new String[]{str}); } 
	// if the string fits on one line, return it whole
	if(font.stringWidth(str) <= maxWidth && str.indexOf('\n') == -1)
	{   return (new String[]{str});}
	paintEnabled  = false;  

    char[] chArray = str.toCharArray();

    //temporary vector to house split words
    Vector splitwords = new Vector();

    //collect words into phrases that fit on a line
    StringBuffer phrase  = new StringBuffer();
    StringBuffer wordBuff  = new StringBuffer();
    
     for(int i = 0; i < chArray.length; i++)
    {   
        wordBuff.append(chArray[i]);
        if(chArray[i] == ' ' || chArray[i] == '\n' )
          	{	 
        	// A word that does not fit moves the phrase so far onto its own row.
        	if(phrase.length() > 0 && font.stringWidth(phrase.toString())+ font.stringWidth(wordBuff.toString())	 > maxWidth)
        	 	  {  splitwords.addElement(phrase.toString()) ; phrase.delete(0,phrase.length());}
        	phrase.append(wordBuff);
        	wordBuff.delete(0,wordBuff.length());
        	if(chArray[i] == '\n')
			{  splitwords.addElement(phrase.toString()); phrase.delete(0,phrase.length());}
			}
        else if (font.stringWidth(wordBuff.toString()) > maxWidth) 
        	 {  
        	if(phrase.length() > 0) {	splitwords.addElement(phrase.toString()); phrase.delete(0,phrase.length());}
        	char ch = wordBuff.charAt(wordBuff.length()-1);
        	wordBuff.deleteCharAt(wordBuff.length()-1);
        	splitwords.addElement(wordBuff.toString());
        	wordBuff.delete(0,wordBuff.length());
        	wordBuff.append(ch);
        	 }
    }
        // flush the last word
        
	if(wordBuff.length() > 0)
    { 
      // Same check as in the loop, done once more for the last word, which has no trailing
      // separator.
      if(font.stringWidth(phrase.toString())+font.stringWidth(wordBuff.toString()) > maxWidth )
      	{ splitwords.addElement(phrase.toString()) ; phrase.delete(0,phrase.length());}
      phrase.append(wordBuff);
     
    }  
    if(phrase.length() > 0 ) 
		{  splitwords.addElement(phrase.toString());  }

    String[] returnedwords = new String[splitwords.size()];
    int i=0;
    for (Enumeration e = splitwords.elements(); e.hasMoreElements();) 
           returnedwords[i++] = (String)e.nextElement(); 
   paintEnabled = true;
    return returnedwords;
}

/**
 * disables the item at the given index
 */
public final void disableItem(int itemId)
{
	// Only the flag changes, and paint greys the item out in the item modes. resetSelection, which
	// setLines and the two setters call, enables every item again.
	itemEnabled[itemId] = false;
}       

/**
 * Each item's rows are joined and wrapped again at width - 2*padding. This only works because the
 * wrapped rows keep their spaces and newlines. The step runs once more if adding or removing the
 * scroll bar changes the width.
 */
private void relayout()
{	
    // This first call sees totalRows from before the wrap. The calls after each re-wrap bring
    // viewTop up to date.
    setVerticalAlign(verticalAlign);
	   for (int i=0; i<lineCount; ++i)
	   {      StringBuffer buff =  new StringBuffer("");
	        for(int j = 0; j< ((String[])lines[i]).length; j++)
	          {  buff.append(((String[])lines[i])[j]);
	        	}
	        lines[i] = wrapTextByType(buff.toString(), width - 2*padding,fontType);
	   }	
	computeTotalRows();
    // When the content overflows the view and the bar is not yet shown, space is taken for the
    // bar: width for sides 1 and 2, height for side 3. The text is then wrapped again into the
    // narrower area.
    if (scrollBarSide != 0 && (!scrollBarVisible) && totalRows > visibleRows+1) 
                 {
                    // make room for the scroll bar and wrap again
                    if (scrollBarSide ==1 || scrollBarSide ==2)
                        {
                        width  = outerWidth - (scrollBarSprite.getWidth());
                     }
                    else if (scrollBarSide ==3)
                       height = outerHeight -2* (scrollBarSprite.getHeight())  - (hasHeader?(headerLines.length*lineHeight+topMargin):0);
                    setVerticalAlign(verticalAlign);
                    for (int i=0; i<lineCount; ++i)
            	   { StringBuffer buff =  new StringBuffer("");
                 
            	     for(int j = 0; j< ((String[])lines[i]).length; j++)
         	          {  buff.append(((String[])lines[i])[j]);
                              }
            	    lines[i] = wrapTextByType(buff.toString(), width - 2*padding,fontType);
            	    }
            	 computeTotalRows();
                 scrollBarVisible = true ;
               }
                     else if( scrollBarVisible && totalRows <=  visibleRows+1) 
                         {
                             // The content now fits, so the full size is restored, the text is
                             // wrapped again and the bar is hidden.
                             if (scrollBarSide ==1 || scrollBarSide ==2)
                         width  = outerWidth;
                      else if (scrollBarSide ==3)
                         height = outerHeight -  (hasHeader && headerLines != null ?(headerLines.length*lineHeight+topMargin):0) ;
              
              setVerticalAlign(verticalAlign);
              for (int i=0; i<lineCount; ++i)
              {        StringBuffer buff =  new StringBuffer("");
                  
                   for(int j = 0; j< ((String[])lines[i]).length; j++)
                     {  buff.append(((String[])lines[i])[j]);
                     }                                 
                     lines[i] = wrapTextByType(buff.toString(), width - 2*padding,fontType);
                        }
                      computeTotalRows();
                        scrollBarVisible = false;
                    }
} 

/**
 * sets the line number lineNo to the string
 * passed as str
 */
public final void setLine(String str, int lineNo)
{
	// An index out of range or an empty string leaves the content unchanged. Otherwise the item is
	// wrapped again and the previous position is sought again, limited to the new layout.
	if(lineNo < lineCount && lineNo >= 0 && !str.equals(""))
	{
		lines[lineNo] = new String[] {str};
		relayout();
		seekLine(currentLine, scrollOffset);
	}
}
  
/**
 * count up and return the number of rows in the given line number range
 * @param startLine 
 * @param endLine
 * @return the number of rows, or -1 if the range is invalid
 */
	   
private int countRows(int startLine, int endLine)
{
    int sum =0;
    // The bounds are inclusive and may come in either order. For example, countRows(3, 1) counts
    // items 1 to 3.
    if(startLine > endLine)
    {
    	int tmp =endLine; 
    	endLine = startLine;
    	startLine = tmp; 
    }	
        // A range outside 0..lineCount-1 gives -1, which callers add into their arithmetic
        // unchecked.
        if(startLine >= 0 && endLine < lineCount)
        {
        	for(int i = startLine; i <= endLine; i++)
        		sum += ((String[])lines[i]).length;
        	return sum;
        }
        else
        return -1;
   }
   
/**
* @return the current line(broken by itself while wrapping) at currentline
*/
public final String getCurrentText()
{	
	// Joins the wrapped rows of the selected item, which gives back its text with the breaking
	// spaces and newlines in place.
	StringBuffer buffer = new StringBuffer(((String[])lines[currentLine])[0]);
	for(int k = 1; k < ((String[])lines[currentLine]).length; k++)		   
		buffer.append(((String[])lines[currentLine])[k]);
return buffer.toString(); 
}

public final void setMargin(int topMargin, int vAlign)
{
	// The margin only takes effect through setVerticalAlign, which takes it off the height when a
	// header is set and places it between the header and the text.
	this.topMargin  = topMargin;
	setVerticalAlign(vAlign);
}

public final void setHeader(String headerText) 
{
	// Wrapped at the full outer width, not the narrower text width. A null argument turns the
	// header off but keeps the old rows.
	if (headerText!= null) 
	{
		headerLines = wrapTextByType(headerText, outerWidth - 2*padding,fontType);
		hasHeader = true;
	}
	else hasHeader = false;
}

public final void setVerticalAlign(int vAlign)
{
     verticalAlign = vAlign;
     // Does nothing until content exists, so calls made before the first setLines only record the
     // alignment.
     if (lines!= null && lines[0] != null) 
     {
        switch (vAlign)
        {
                case Graphics.VCENTER:
                
                              // With a header, the text height and visibleRows are recomputed
                              // below it. viewTop then centres the rows in use. For example,
                              // height 90 with visibleRows 5, 3 rows, lineHeight 12 and lineGap 1
                              // gives (90 + 1 - 39)/2 = 26.
                              if (headerLines != null && hasHeader)    
                                {
                                    height = outerHeight - (getHeaderHeight());                                               
                                     height  -= topMargin; 
                                     visibleRows = height/(lineHeight+lineGap)-1;
                           viewTop = (height + lineGap -
                         Math.min(visibleRows+1, totalRows)*(lineHeight+lineGap))/2 ;
                              }
                  else 
                   {
                          // Both branches centre the rows in use within the full outer height.
                          if (!scrollBarVisible)
              		viewTop = (outerHeight + lineGap -
                    (Math.min(visibleRows+1, totalRows)*(lineHeight+lineGap)))/2;
                 else 
                        viewTop = (outerHeight + lineGap -
                            (Math.min(visibleRows+1, totalRows)*(lineHeight+lineGap)))/2 ;
                     }
                              break;
                case Graphics.TOP:
                     if (headerLines != null && hasHeader)    
                            {
                     height = outerHeight - (getHeaderHeight());                                               
                  		height  -= topMargin; 
                     visibleRows = height/(lineHeight+lineGap)-1;              
                }                                                                
                        // Top alignment leaves a fixed 3-pixel inset.
                        viewTop = 3;
                             break;
                case Graphics.BOTTOM:
                     if (headerLines !=null && hasHeader)
                    	   {
                            height = outerHeight -  (getHeaderHeight());
                            height  -= topMargin; 
                             visibleRows = height/(lineHeight+lineGap)-1;
                            }
                               // Places the bottom of a full view at the bottom of the outer
                               // height, whatever the number of rows in use.
                               viewTop = (outerHeight - (visibleRows+1)*(lineHeight+lineGap) + lineGap);
                 break;
        }  
  }
}   
private int getHeaderHeight()
   {
       // Counts lineGap for each header row. The height cut in setSize counts lineHeight only.
       if ((headerLines != null))
              return (lineHeight+lineGap) * (headerLines.length);
            else return 0;
   }
public final int getTopMargin()
{
    return topMargin;
}
/**
 * Replaces only the first match. For example, replaceFirst("a-b-c", "-", "+") gives "a+b-c", and
 * src comes back unchanged when from is absent.
 */
public static String replaceFirst(String src, String from, String to) {
    int p = src.indexOf(from);
    if (p == -1) return src;
    return src.substring(0, p) + to + src.substring(p + from.length());
}
}
