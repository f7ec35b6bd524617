import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextField
extends BaseWidget {

	/**
	 * Each entry lists the characters one dig key cycles through, indexed by dig 0-9; the
	 * dig itself comes last, which keyReleased relies on when it inserts the final character
	 * after a long press.
	 */
	private static StringBuffer multiTapChars[] = {new StringBuffer(" 0"), new StringBuffer(".,-?!_1"), new StringBuffer("abc2"), new StringBuffer("def3"), new StringBuffer("ghi4"), new StringBuffer("jkl5"), new StringBuffer("mno6"), new StringBuffer("pqrs7"), new StringBuffer("tuv8"), new StringBuffer("wxyz9")};
	public StringBuffer text;
	private int cursorPos;
	private int borderColor = -1;
	private int textColor = -1;
	private int maxLength;
	private int inputMode; //0 - Upper (Abc), 1 - Upper (ABC), 2 - Lower (abc)
	private Font font; //common font
	private SpriteFont customFont; //bitmap font
	private int lineHeight;
	private int charWidth;
	private int fontType; //1 - common font; 2 - bitmap font
	private int padding;
	private int margin;
	private int spareValue;
	private long lastKeyTime;
	private boolean keyPending;
	private int pendingKey;
	private int lastDigit;
	private int cycleIndex;
	private boolean cursorBlink;
	private long blinkTime;
	private int offsetX;
	private int top;
	private boolean showPreview;
	private String previewText;
	private String countLabel;
	private String modeLabels[] = {"Abc", "ABC", "abc"};
	private String lines[];
	private int firstLine;
	private int maxVisibleLines;
	private int cursorX;
	private int cursorY;

	public MultiTapTextField(int initWidth, int initHeight, int pos, int max) {
		super(initWidth, initHeight);
		this.maxLength = 8;
		this.fontType = 2;

		//initialize fonts
		this.customFont = new SpriteFont(15, ScreenManager.fontSize(), 0);
		this.lineHeight = this.customFont.getCharHeight();
		this.charWidth = this.customFont.getCharSpacing();
		this.padding = 3;
		this.margin = 3;
		this.width = ScreenManager.screenWidth;
		this.height = Math.min(ScreenManager.screenHeight - this.margin, this.lineHeight * (4 + this.maxLength / ((this.width - this.padding * 4) / this.charWidth)));
		this.offsetX = 0;
		this.top = (ScreenManager.screenHeight - this.margin - this.height) >> 1;
		this.maxVisibleLines = (this.height - this.lineHeight * 2) / this.lineHeight;
		this.spareValue = 3;
		this.reset();
	}

	public void update() {
		if (!active) {
			return;
		}
		//CHECK 1,5 SECONDS
		if (pendingKey >= 0 || lastDigit >= 0) {
			if ((System.currentTimeMillis() - lastKeyTime) > 1500) {
				if (keyPending) {
					//held navigation keys act word by word
					switch (pendingKey) {
						case 16:
							//move fwd to the next word
							int nextSpace = text.toString().indexOf(' ', cursorPos + 2);
							if (nextSpace < 0) {
								cursorPos = text.length() - 1;
							} else {
								// The cursor indexes the character it sits after, so nextSpace - 1 leaves
								// it just before the found space.
								cursorPos = nextSpace - 1;
							}
							updateScroll();
							lastKeyTime = System.currentTimeMillis();
							break;
						case 18:
							//move bkw
							cursorPos = Math.max(-1, text.toString().lastIndexOf(' ', cursorPos - 1) - 1);
							updateScroll();
							lastKeyTime = System.currentTimeMillis();
							break;
						case 20:
							//remove bkw
							int oldCursor = cursorPos;
							// Deletion runs from the previous space (or the start) through the
							// cursor character, so oldCursor + 1 makes the end index include it.
							cursorPos = Math.max(-1, text.toString().lastIndexOf(' ', cursorPos - 1));
							text.delete(Math.max(0, cursorPos), Math.max(0, oldCursor + 1));
							cursorPos = Math.max(-1, cursorPos - 1);
							refreshText();
							lastKeyTime = System.currentTimeMillis();
							break;
						default:
							//dig
							if (lastDigit >= 0) {
								keyReleased(lastDigit + 0x30);
							}

							pendingKey = -1;
					}
				} else {
					//change case if not yet changed
					if (inputMode == 0) {
						inputMode = 2;
					}
					// -100 marks "no dig in progress", kept apart from -1 and from 0-9;
					// keyPressed checks for it so the next dig inserts a new character rather
					// than cycling the old one.
					lastDigit = -100;
					pendingKey = -1;
				}
				showPreview = false;
			}
		}
		//CURSOR BLINKING
		if (System.currentTimeMillis() - blinkTime > 333) {
			cursorBlink = !cursorBlink;
			blinkTime = System.currentTimeMillis();
		}
	}

	public void paint(Graphics graphics) {
		//SAVE CONTEXT
		int prevClipX = graphics.getClipX();
		int prevClipY = graphics.getClipY();
		int prevClipW = graphics.getClipWidth();
		int prevClipH = graphics.getClipHeight();
		int prevOffX = graphics.getTranslateX();
		int prevOffY = graphics.getTranslateY();

		// Drawing is in absolute screen coordinates, so any translation set by the caller is
		// undone first and restored at the end.
		graphics.translate(-prevOffX, -prevOffY); //translate to (0,0)
		graphics.setClip(0, top, width, height);
		//PAINT BACKGROUND
		graphics.setColor(0x009AFF);
		graphics.fillRect(0, top, width, height);
		//DRAW BORDER
		graphics.setColor(borderColor);
		graphics.drawRect(0, top, width - 1, height - 1);
		graphics.drawLine(0, top + lineHeight * 3 / 2, width - 1, top + lineHeight * 3 / 2);
		//TITLE
		if (fontType != 2) {
			drawText(graphics, modeLabels[inputMode], width >> 1, top + lineHeight / 4, Graphics.TOP | Graphics.HCENTER, fontType);
		} else {
			drawText(graphics, modeLabels[1], width >> 1, top + lineHeight / 4, Graphics.TOP | Graphics.HCENTER, fontType);
		}
		//KEY PREVIEW
		if (showPreview) {
			// prefixWidth is the width of the characters before the current cycle choice and
			// choiceWidth the width of the choice itself; the white box behind it highlights the
			// letter that will be entered.
			int prefixWidth = textWidth(previewText.toCharArray(), 0, cycleIndex, fontType);
			int choiceWidth = textWidth(previewText.toCharArray(), cycleIndex, 1, fontType);
			graphics.setColor(-1);
			graphics.fillRect(padding + 3 + prefixWidth, top + lineHeight / 4, choiceWidth + 1, lineHeight);
			drawText(graphics, previewText, padding + 3, top + lineHeight / 4, Graphics.TOP | Graphics.LEFT, fontType);
		}
		//COUNTER
		drawText(graphics, countLabel, offsetX + width - padding * 2, top + lineHeight / 4, Graphics.TOP | Graphics.RIGHT, fontType);
		//TEXT CONTENT
		for (int i = firstLine; i < lines.length && i < firstLine + maxVisibleLines; i++) {
			// Text lines start 7/4 line heights below the top, under the title and divider, and
			// each line takes 4/4 of a line height.
			drawText(graphics, lines[i].trim(), padding + 3, top + (7 + 4 * (i - firstLine)) * lineHeight / 4, Graphics.TOP | Graphics.LEFT, fontType);
		}
		//CURSOR
		if (cursorBlink) {
			// Alpha bits are ignored by MIDP setColor, so this draws black.
			graphics.setColor(0xff000000);
			graphics.drawLine(cursorX, cursorY + 1, cursorX, cursorY + lineHeight - 2);
		}
		//RESTORE CONTEXT
		graphics.setClip(0, 0, ScreenManager.screenWidth, ScreenManager.screenHeight);
		graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		graphics.translate(prevOffX, prevOffY); //restore translation
	}

	public void keyPressed(int key) {
		pendingKey = key;
		showPreview = true;
		keyPending = true;
		lastKeyTime = System.currentTimeMillis();

		int dig = key - 0x30;

		if (dig >= 0 && dig <= 9) {
			//NUMERIC KEYS
			if (lastDigit == dig) {
				//same key pressed
				cycleIndex++;
				// Wraps so that repeated presses cycle past the dig back to the first letter;
				// with "abc2", a fifth press gives index 4 % 4 = 0, which is 'a'.
				cycleIndex %= multiTapChars[lastDigit].length();
				// Cycling overwrites the character just inserted at cursorPos instead of adding
				// another; with the cursor at -1 nothing was inserted.
				if (cursorPos >= 0) {
					text.setCharAt(cursorPos, getKeyChar(lastDigit, cycleIndex));
				}
			} else {
				//new key
				if (inputMode == 0 && lastDigit != -100) {
					inputMode = 2; //at the 2nd time switch to lower case
				}
				lastDigit = dig;
				cycleIndex = 0;
				// Once the field is full, a new key replaces the character under the cursor; with
				// the cursor at -1 the key is ignored.
				if (text.length() < maxLength) {
					//new char
					cursorPos++;
					text.insert(cursorPos, getKeyChar(lastDigit, cycleIndex));
				} else if (cursorPos >= 0) {
					//replace char
					text.setCharAt(cursorPos, getKeyChar(lastDigit, cycleIndex));
				}
			}
			refreshText();
		} else if (key == '#') {
			//ADD INTERVAL
			if (text.length() < maxLength) {
				//new char
				cursorPos++;
				text.insert(cursorPos, " ");
			} else if (cursorPos >= 0) {
				//replace char
				text.setCharAt(cursorPos, ' ');
			}
			lastDigit = -100;
			showPreview = false;
			refreshText();
		} else {
			switch (key) {
				case 16: //MOVE FWD
					cursorPos = Math.min(text.length() - 1, cursorPos + 1);
					updateScroll();
					break;
				case 18: //MOVE BKW
					cursorPos = Math.max(-1, cursorPos - 1);
					updateScroll();
					break;
				case 20: //BACKSPACE
					//remove char
					if (cursorPos >= 0 && cursorPos < text.length()) {
						text.deleteCharAt(cursorPos);
						cursorPos--;
						refreshText();
					}
					break;
				case 42: //SWITCH CASE
					if (fontType != 2) {
						//cycle through
						inputMode++;
						inputMode %= modeLabels.length;
					}
					break;
			}

			lastDigit = -100;
			showPreview = false;
		}
	}

	public void keyReleased(int key) {
		int dig = key - 0x30;
		//only a numeric key held long enough puts its dig
		if (!keyPending || (System.currentTimeMillis() - lastKeyTime) <= 1500 || dig < 0 || dig > 9) {
			keyPending = false;
			pendingKey = -1;
			return;
		}
		//add last char
		char c = getKeyChar(lastDigit, multiTapChars[lastDigit].length() - 1);
		// A different dig or a cursor before the text adds a new slot; the same dig overwrites
		// the letter it was cycling.
		if (lastDigit != dig || cursorPos < 0) {
			if (cursorPos >= 0) {
				//new symbol
				if (text.length() < maxLength) {
					//new char
					cursorPos++;
				}
				//replace char
				text.setCharAt(cursorPos, c);
			}
		} else {
			//replace symbol
			text.setCharAt(cursorPos, c);
		}
		lastDigit = -100;
		showPreview = false;
		refreshText();
		keyPending = false;
		pendingKey = -1;
	}

	private char getKeyChar(int dig, int idx) {
		char r = multiTapChars[dig].charAt(idx);
		switch (inputMode) {
			case 0:
			case 1:
				if (r >= 'a' && r <= 'z') {
					// 0x20 is the ASCII distance between a lower-case letter and its capital.
					r -= 0x20;
				}
				break;
			case 2:
				if (r >= 'A' && r <= 'Z') {
					r += 0x20;
				}
		}
		return r;
	}

	private int textWidth(char chars[], int offset, int len, int style) {
		switch (style) {
			case 1:
				return this.font.charsWidth(chars, offset, len);
			case 2:
				// The bitmap font width depends only on the character count, so chars and offset
				// are ignored here.
				return customFont.charsWidth(len);
		}
		return -1;
	}

	public void setSize(int w, int h) {
		super.setSize(w, h);
		// Rewrites the same value; the field stays unchanged.
		int spare = this.spareValue;
		this.spareValue = spare;
	}

	private void drawText(Graphics g, String text, int x, int y, int anchor, int style) {
		if (style == 2) {
			customFont.drawText(g, text, x, y, anchor);
		} else {
			g.setColor(textColor);
			g.setFont(font);
			g.drawString(text.trim(), x, y + 2, anchor);
		}
	}

	private void refreshText() {
		//counter
		countLabel = new String(new StringBuffer().append(maxLength - text.length()).append("/").append(maxLength));
		// Line arrays from FontCache are handed back before new ones are requested.
		FontCache.clearArray(lines);
		lines = null;

		switch (fontType) {
			case 1:
				lines = FontCache.wrapText(text.toString(), width - this.padding * 4, font);
				break;
			case 2:
				lines = FontCache.wrapText(text.toString(), width - this.padding * 4, customFont);
				break;
		}

		if (lastDigit >= 0) {
			switch (inputMode) {
				case 0:
				case 1:
					previewText = multiTapChars[lastDigit].toString().toUpperCase();
					break;
				case 2:
					previewText = multiTapChars[lastDigit].toString().toLowerCase();
					break;
			}
		}

		updateScroll();
	}

	private void updateScroll() {
		//FIND CURSOR PLACE
		try {
			//calculation char placement
			int lineStart = 0;
			cursorX = 0;
			cursorY = 0;
			//find current string
			for (int i = 0; i < lines.length; i++) {
				// The first line whose running character total passes cursorPos holds the cursor;
				// wrapped lines still count every character, so lineStart matches positions in text.
				if (lineStart + lines[i].length() > cursorPos) {
					//justify cursor to string
					int column = cursorPos - lineStart;
					//line break char
					if (lines[i].length() > 0 && lines[i].length() > column && lines[i].charAt(Math.max(column, 0)) == '\n') {
						cursorX = padding + 3 + (fontType == 2? 1 : 0);
						// A cursor on a line break is shown at the start of the following line.
						i++;
					} else {
						cursorX = padding + 3 + textWidth(lines[i].toCharArray(), 0, Math.min(column + 1, lines[i].length()), fontType) + (fontType == 2? 1 : 0);
					}

					// Scrolls only as far as needed to keep the cursor line the last visible one.
					firstLine = Math.max(0, i - maxVisibleLines + 1);
					// Same row formula as paint, with (i - firstLine << 2) meaning times 4, plus 2
					// pixels to line the cursor up with the glyphs.
					cursorY = top + (7 + (i - firstLine << 2)) * lineHeight / 4 + 2;
					break;
				}
				lineStart += lines[i].length(); //char already included
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		lastDigit = -100;
		cycleIndex = -1;
		text = null;
		text = new StringBuffer("player");
		if (fontType != 2) {
			inputMode = 0; //start from Abc
		} else {
			inputMode = 1; //start from ABC
		}
		//set cursor at the end of text
		cursorPos = text.length() - 1;
		keyPending = false;
		active = true;
		showPreview = false;
		countLabel = new String(new StringBuffer().append(maxLength).append("/").append(maxLength));
		refreshText();
	}

	public void release() {
		text = null;
		if (fontType != 2) {
			font = null; //release common font
		}
	}
}
