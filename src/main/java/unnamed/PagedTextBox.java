package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A paged, animated text box for displaying multi-line text
 * with optional scrolling, paging, and auto-advance.
 */
public final class PagedTextBox
{
	// X, Y coordinates of the upper-left corner of the box
	public int posX, posY;
	
	// Desired width and height of the box
	// Note these may be different than the current size during open/close animations
	public int width, height;

	// Current width and height of the box
	private int curWidth, curHeight;
	
	// Horizontal and vertical text padding
	private int padX, padY;

	// Number of lines of text in the text box
	private int lineCount;
	
	// Maximum lines of text to display at once
	private int linesPerPage;
	
	// Number of pages in the text
	private int pageCount;
	
	// Index of the current page being displayed (0-based)
	private int pageIndex;

	// Set once the closing animation has finished
	private boolean finished;

	// Whether the box is opening/open (true) or closing (false)
	public boolean open;

	// Various colors for the text box (0 = black)
	private int outlineColor;
	private int innerColor;
	private int fillColor;
	private int shadowColor;
	private int textColor;
	private int shadowTextColor;
	
	// The font used to draw text and derive sizes from
	private Font font;

	// Width and height of the corner arcs if rounded corners are enabled
	private int arcWidth;
	private int arcHeight;
	
	// Variables set by the flags passed in to the constructor
	private boolean doubleSpaced; 	// Blank line between each line of text
	private boolean scrollByLine; 	// Pages scroll by line instead of by page
	private boolean shadowText;		// Text shadow enabled
	private boolean hasShadow;		// Shadow enabled
	private boolean roundCorners;	// Rounded corners enabled
	
	// Shadow offsets
	private int shadowOffset;
	private int textShadowOffset;
	
	// Strings of text, one for each display line
	private Vector lines;
	
	// Used for determining message timeouts
	private static long startMillis;
	private static long timeoutMillis;	

	// Text boxes configuration parameters
	private static boolean autoAdvance;
	private static boolean noAnimation;
	private static boolean noBox;

	// Words stored in a Vector for easy access 
	public Vector words;

	public int ellipsisPhase;
	
	/** Constructor 
	 * 
	 * @param text Text to display in the text box
	  * @param x1 Upper left X of the box
	  * @param y1 Upper left Y of the box
	  * @param w Size of the box in the x dimension
	  * @param h Size of the box in the y dimension
	  * @param horizontalPadding Horizontal padding in pixels
	  * @param verticalPadding Vertical padding in pixels
	  * @param f Font to use for the text
	  * @param flags Flags used to control box display
	  * 
	  */
	
	public PagedTextBox(String text, int x1, int y1, int w, int h, int horizontalPadding, int verticalPadding, Font f, int flags)
	{
		ellipsisPhase = 0;
		lines = new Vector();
		words = new Vector();
		shadowOffset = 4;
		textShadowOffset = 2;

		font = f;
	
		posX = x1;
		posY = y1;
		curWidth = 0;
		curHeight = 0;
		width = w;
		height = h;
		
		// Three extra pixels on each side keep text clear of the outline and inner border, which
		// take two pixels.
		padX = horizontalPadding + 3;
		padY = verticalPadding + 3;
		
		pageIndex = 0;
		
		// Default arc width and height used with rounded corners
		arcWidth = 14;
		arcHeight = 10;
		
		// Configuration defaults
		doubleSpaced = false;
		scrollByLine = false;
		shadowText = false;
		hasShadow = false;
		roundCorners = false;
		autoAdvance = false;
		noAnimation = false;
		noBox = false;

		/*
		 *  Set flags
		 */
		
		// Double spaced
		if ((flags & 0x8000) > 0)
		{
			doubleSpaced = true;
		}

		// Scroll by line
		if ((flags & 0x4000) > 0)
		{
			scrollByLine = true;
		}
		
		// Shadow text
		if ((flags & 0x2000) > 0)
		{
			shadowText = true;
		}
		
		// Round corners
		if ((flags & 0x1000) > 0)
		{
			roundCorners = true;
		}
		
		// Has shadow
		if ((flags & 0x100) > 0)
		{
			hasShadow = true;
		}
		
		// Auto-advance
		if ((flags & 0x200) > 0)
		{
			// autoAdvance, noAnimation and noBox are static, so making a new box resets them for
			// every box that already exists.
			autoAdvance = true;
		}

		// No animation
		if ((flags & 0x400) > 0)
		{
			noAnimation = true;
		}
		
		// No box
		if ((flags & 0x800) > 0)
		{
			noBox = true;
		}

		// If we set the no animation flag, set the currentWidth/currentHeight
		// to the final size
		if (noAnimation)
		{
			curWidth = width;
			curHeight = height;
		}
		
		// Compute the number of lines that can actually be fit on the screen
		linesPerPage = (height - padY * 2) / font.getHeight();
		if (linesPerPage == 0)
		{
			linesPerPage++;
		}
		
		// Break the text up into lines
		lines.setSize(0); 
		wrapText(text);
		
		if (!scrollByLine)
		{
			// Compute the number of pages
			pageCount = lineCount / linesPerPage;
			if (lineCount % linesPerPage > 0)
			{
				pageCount++; 
			}
		}
		else
		{
			// Compute the number of pages
			pageCount = lineCount + 1 - linesPerPage;
			if (pageCount <= 0) { pageCount = 1; };
		}

		textColor = 0;
		shadowTextColor = -1;
		shadowColor = 0x444444;
		fillColor = 0xFFCCFF;
		innerColor = 0x99FF00;
		outlineColor = 0;
		
		open = true;
		finished = false;
		
		// Reset timeout timer (disabled)
		timeoutMillis = 0;
		startMillis = 0;
	}

	/** Moves to the next page */
	private void nextPage()
	{
		// On the last page, a further step keeps the index in range and, in auto-advance mode,
		// starts the closing animation.
		pageIndex++;
		if (pageIndex >= pageCount)
		{
			pageIndex = pageCount - 1;
			if (autoAdvance) close();
		}
	}
	
	/** Moves to the previous page */
	private void prevPage()
	{
		pageIndex--;
		if (pageIndex <= 0) { pageIndex = 0; }
	}

	/**
	 * With inclColorMarkup true, '^' codes are kept and only '|' line-break markers are removed;
	 * with false, both are removed so the result can be measured in pixels.
	 */
	private static String stripMarkup(String s, boolean inclColorMarkup)
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '^' && !inclColorMarkup)
			{
				// A '^' marks a two-character code: '^:' drops only the caret so the loop's
				// increment drops the colon, and any other code drops the caret and the letter
				// after it. A '^' in the last position reads past the end of the string.
				if (s.charAt(i+1) == ':')
				{
					i++;
				}
				else
				{
					i += 2;				
				}
			}
			else if (s.charAt(i) != '|')
			{
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}
	
	/** Package text from the Vector of words into string Lines. Each line is an
	 *  element in the Vector "lines" */
	
	private void wrapText(String t)
	{
		words.setSize(0);

		// Split the text into words at spaces, then at '|' line breaks
		int lastPiece1 = 0, offset1 = 0;
		while (lastPiece1 != -1)
		{
			String word;
			// Each word keeps its trailing space, so joined words rebuild the original spacing and
			// draw() can skip a line's final space.
			if ((lastPiece1 = t.indexOf(" ", offset1)) != -1)
			{
				word = t.substring(offset1, lastPiece1 + 1);
			}
			else
			{
				word = t.substring(offset1);
			}
			
			int lastPiece2 = 0, offset2 = 0;
			while (lastPiece2 != -1)
			{
				// A word is split again after each '|', with the '|' kept on the piece before it,
				// so the wrap loop can see where a forced break belongs.
				if ((lastPiece2 = word.indexOf("|", offset2)) != -1)
				{
					words.addElement(word.substring(offset2, lastPiece2 + 1));
				}
				else
				{
					words.addElement(word.substring(offset2));
				}
				offset2 = lastPiece2 + 1;
			}
			
			offset1 = lastPiece1 + 1;
		}
		
		int bound = words.size();
		
		StringBuffer currentLine = new StringBuffer();
		StringBuffer currentStrippedLine = new StringBuffer();
		
		// wrapWidth is used in computing when we need to make a hard line break
		int wrapWidth = width - padX * 2;
		for (int i = 0; i < words.size(); i++)
		{
			String word = (String)words.elementAt(i);
			String s1 = stripMarkup(word, true);
			String s2 = stripMarkup(word, false); // Stripped
			
			// Force a line break if we get too long
			if (font.stringWidth(currentStrippedLine.toString()) + font.stringWidth(s2) >= wrapWidth)
			{
				lines.addElement(currentLine.toString());

				if (doubleSpaced)
				{
					lines.addElement("");
				}			
				
				currentLine.setLength(0);
				currentStrippedLine.setLength(0);
			}
			
			
			currentLine.append(s1);
			currentStrippedLine.append(s2);
			
			// A '|' in the word ends the line after the word is added, whatever its width.
			if (word.indexOf("|", 0) != -1)
			{
				lines.addElement(currentLine.toString());
				currentLine.setLength(0);
				currentStrippedLine.setLength(0);
				if (doubleSpaced)
				{
					lines.addElement("");
				}			
			}
		}
		
		// Text that does not end in '|' leaves a last partial line to add; empty text gives zero
		// lines and one page.
		if (currentLine.length() > 0)
		{
			lines.addElement(currentLine.toString());
		}

		lineCount = lines.size();
	}
	
	public final void setColors(int outline, int inner, int fill, int bgShadow, int text, int textShadow)
	{
		shadowColor = bgShadow;
		fillColor = fill;
		innerColor = inner;
		outlineColor = outline;
		textColor = text;
		shadowTextColor = textShadow;
	}
	
	public static void setTimeout(int timeout)
	{
		// Seconds become milliseconds. A value of 0 or less turns the timeout off.
		timeoutMillis = timeout*1000;
		startMillis = System.currentTimeMillis();
	}
	
	private void checkTimeout()
	{
		// Timeout disabled 
		if (timeoutMillis <= 0) return;
		
		long millisNow = System.currentTimeMillis();
		if (millisNow - startMillis >= timeoutMillis)
		{
			timeoutMillis = 0;
			close();
		}
	}
	
	public final boolean draw(Graphics g)
	{
		if (finished) return true;
		
		checkTimeout();

		g.setFont(font);

		/*
		 * Draw a text box with various special features
		 */
		if (!noBox)
		{
			if (hasShadow)
			{
				g.setColor(shadowColor);
				if (roundCorners) 
				{
					g.fillRoundRect(posX + shadowOffset, posY + shadowOffset, curWidth, curHeight, arcWidth, arcHeight);
				}
				else
				{
					g.fillRect(posX + shadowOffset, posY + shadowOffset, curWidth, curHeight);
				}
			}
			g.setColor(fillColor);
			if (roundCorners) 
			{
				g.fillRoundRect(posX, posY, curWidth, curHeight, arcWidth, arcHeight);
			}
			else
			{
				g.fillRect(posX, posY, curWidth, curHeight);			
			}
	
			g.setColor(outlineColor);
			if (roundCorners)
			{
				g.drawRoundRect(posX, posY, curWidth , curHeight, arcWidth, arcHeight);
			}
			else
			{
				g.drawRect(posX, posY, curWidth, curHeight);			
			}
	
			g.setColor(innerColor);
			if (roundCorners)
			{
				g.drawRoundRect(posX + 1, posY + 1, curWidth - 2, curHeight - 2, arcWidth, arcHeight);
			}
			else
			{
				g.drawRect(posX + 1, posY + 1, curWidth - 2, curHeight - 2);
			}
	
			// While opening, each frame covers half of the remaining distance, for example 0 to 50
			// to 75 of 100, until within 4 pixels, and then snaps to the full size.
			if (open && width - 4 > curWidth && height - 4 > curHeight)
			{
				curWidth += (width - curWidth) / 2;
				curHeight += (height - curHeight) / 2;
				// Text is drawn only once the animation is done; during it, draw returns false
				// straight after the box.
				return false;
			}
			else if (open && curWidth != width && curHeight != height)
			{
				curWidth = width;
				curHeight = height;		
				return false;
			}
			else if (!open && curWidth > 4 && curHeight > 4)
			{
				curWidth -= (curWidth/2);
				curHeight -= (curHeight/2);
				return false;
			}
			else if (!open)
			{
				finished = true;
				return true;
			}
		}
		else if (!open)
		{
			// Without a box there is no closing animation, so closing finishes at once.
			finished = true;
			return true;
		}
		
		// if we have more than linesPerPage lines of text, only display
		// the first "linesPerPage" lines of them.
		int localLines = lineCount;
		if (localLines > linesPerPage) 
		{
			localLines = linesPerPage;
		}
		
		int sizeOfLine = font.getHeight();
		
		int xPos = 0;
		int startLine = 0;
		
		if (!scrollByLine)
		{
			startLine = pageIndex * linesPerPage;
		}
		else
		{
			startLine = pageIndex;
		}
		
		int color = 0;
		int lineNum = 0;
		int lineSize = lines.size(); // Maximum number of lines
		while (lineNum < localLines && (startLine + lineNum) < lineSize)
		{
			int numIndents = 0;
			String nextLine = (String) lines.elementAt(startLine+lineNum);
			color = textColor;
			xPos = 0;
			
			for (int i = 0, lineLength = nextLine.length(); i < lineLength; i++)
			{
				char c = nextLine.charAt(i);
				// A trailing space, or a comma right before the last character, ends drawing
				// early, so the rest of the line is not drawn.
				if ((i == lineLength - 1 && c == ' ') || (i == lineLength - 2 && c == ','))
				{
					break;
				}
				else if (c == '^')
				{
					// Reads the character after '^'; a '^' at the end of a line reads past its
					// end.
					char code = nextLine.charAt(i+1); // Sneak peek
					if (code == 'a') 
					{
						color = 0xFF8800;
					}
					else if (code == 'b')
					{
						color = 0xFF;
					}
					else if (code == 'c')
					{
						color = 0x008800;
					}
					else if (code == ':')
					{
						// Center the line
						String fullStripped = stripMarkup(nextLine, false);
						// The centre offset is measured on the whole stripped line. It is relative
						// to padX, since padX is added again when each character is drawn.
						numIndents = (width - font.stringWidth(fullStripped) >> 1) - padX;
						// '^:' is only two characters, so one is taken back before the shared skip
						// of three.
						i--;
					}
					// Together with the loop's increment this skips '^' and its code letter.
					i += 2; 
					continue;
				}
				else if (c == ' ')
				{
					color = textColor;
				}
				if (shadowText)
				{			
					g.setColor(shadowTextColor);
					g.drawChar(c, posX + padX + textShadowOffset + xPos + numIndents, posY + padY + sizeOfLine * lineNum + textShadowOffset, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(color);
				g.drawChar(c, posX + padX + xPos + numIndents, posY + padY + sizeOfLine * lineNum, Graphics.TOP | Graphics.LEFT);
				xPos += font.charWidth(nextLine.charAt(i));
			}
			lineNum++;
		}
		
		if (pageCount > 1)
		{
			if (!autoAdvance)
			{
				// Draw scroll bar for paged text
				g.setColor(0x888888);
				g.fillRect(posX + width - padX, posY + padY, padY / 2, height - padY * 2);
				
				// Integer division can leave a gap below the slider on the last page, for example
				// 100 pixels over 3 pages gives 33 each.
				int sliderHeight = ((height - padY * 2) / pageCount);
				g.setColor(0xCC88CC);
				g.fillRect(posX + width - padX + 1, posY + padY + (pageIndex * sliderHeight) + 1, padY / 2 - 2 , sliderHeight);
			}
			else if (startLine + localLines < lineCount)
			{
				/* 
				 * This  section displays animated ellipses automatically at the bottom
				 * of the popup
				*/
				
				int ellipsesWidth = font.charWidth('.');
				
				// Draw the dots as long as there is more text to display
				for (int i = 0; i < ellipsisPhase; i++)
				{
					if (shadowText)
					{			
						g.setColor(shadowTextColor);
						// xPos still holds the width drawn on the last line, so the dots follow
						// the end of its text.
						g.drawChar('.', posX + padX + xPos + (i * ellipsesWidth) + textShadowOffset, posY + padY + sizeOfLine * (localLines - 1) + textShadowOffset, Graphics.TOP | Graphics.LEFT);
					}
					
					g.setColor(textColor);
					g.drawChar('.', posX + padX + xPos + (i * ellipsesWidth), posY + padY + sizeOfLine * (localLines - 1), Graphics.TOP | Graphics.LEFT);				
				}
				// Counts 0 to 3 dots and starts again, one step for each drawn frame.
				ellipsisPhase++;
				
				if (ellipsisPhase > 3)
				{
					ellipsisPhase = 0;
				}
			}
		}
		
		return false;
	}
	
	public final void handleKey(int key)
	{
		// Keys are ignored while a timeout is running
		if (timeoutMillis > 0) return;
		
		if (autoAdvance)
		{
			if (key == Canvas.FIRE)
			{
				nextPage();
			}
		}
		else
		{
			if (key == Canvas.UP)
			{
				prevPage();
			}
			else if (key == Canvas.DOWN)
			{
				nextPage();
			}
			else if (key == Canvas.FIRE)
			{
				close();
			}
		}
	}
	
	private void close()
	{
		open = false;
	}
}
