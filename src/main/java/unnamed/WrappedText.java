package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText extends Widget
{
	private static final String OUTLINK = "http://";

	public StyledFont font;
	private StyledFont linkFont;
	public StyledFont selectedFont;
	private boolean linkDetect;
	private String text;
	private String originalText;
	private int alignment;
	public int actionCode;

	/**
	 * Pairs of [start, end) character offsets into the original text. selectedLink indexes a
	 * pair's start, so it is always even and moves in steps of 2.
	 */
	private int[] linkBounds;
	private int selectedLink;
	public String selectedUrl;

	private String[] lines;
	private short[] lineShifts;

	public WrappedText(StyledFont font, String text, int alignment)
	{
		this.focusColor = 0xffffbf28;
		this.normalColor = 0;

		this.font = font;
		this.text = text;
		this.originalText = text;
		this.alignment = alignment;
		this.linkDetect = false;
	}

	public WrappedText(StyledFont font, String text, boolean linkDetect,
	                   int alignment)
	{
		this(font, text, alignment);
		this.linkDetect = linkDetect;
	}

	public final void setText(String text)
	{
		this.text = text;
		this.originalText = text;
		// The links of the old text are found again for the new one when it is laid out.
		this.linkBounds = null;
		this.selectedLink = 0;
	}

	public final void setBounds(int x, int y, int w, int h)
	{
		// A wrapped layout leaves text null. Restoring the original text here makes every call
		// re-wrap from scratch.
		if (this.text == null)
		{
			this.lines = null;
			this.text = originalText;
		}
		
		// if we're in link detection mode
		if (linkDetect)
		{
			// build the array of link indexes
			findLinks(text.toLowerCase());
		}

		int len;
		int i, x2;
		
		// Single-line path, taken when there is no '^' or newline and the text is narrower than w.
		// It keeps text non-null, so paintContent draws it whole. Bit 1 centres and bit 8
		// right-aligns; e.g. w=100, len=60 centred gives x2=20.
		if (text.indexOf('^') < 0 && text.indexOf('\n') < 0
				&& (len = font.getStringWidth(this.text)) < w)
		{
			x2 = 0;

			if ((alignment & 1) > 0)
				x2 = (w - len) >> 1;
			else if ((alignment & 8) > 0)
				x2 = w - len;

			layout(x + x2, y, len, Math.min(h, font.getHeight()));
			return;
		}
		
		len = text.length();

		// the array of lines
		Vector lineArray = new Vector();
		
		// the pending line
		char[] buffer = new char[256];
		
		// the end of the last complete word in the buffer
		int lineBegin;

		// the number of characters in the buffer
		int count;

		// for each character in the text
		for (i = 0; i < len; ++i)
		{
			char c = text.charAt(i);

			// Each outer pass builds one line. The inner loop adds characters until the width
			// reaches w or the text ends.
			lineBegin = 0;
			count = 0;
			x2 = 0;
			
			while (x2 < w)
			{
				if (i == len)
				{
					lineBegin = count;
					break;
				}
				
				c = text.charAt(i++);

				if (c == '\n')
				{
					// The appended space stands in for the consumed '\n'. This keeps the summed
					// line lengths equal to the text length, so link offsets still line up in
					// paintContent.
					lineArray.addElement(new String(buffer, 0, count) + ' ');
					lineBegin = count = 0;
				}
				else
				{
					// Relies on no line holding more than 256 characters before reaching width w.
					buffer[count++] = c;
				
					// remember the last word break
					if (c == ' ')
						lineBegin = count;
				}
				
				// get the substring's width
				x2 = font.getCharsWidth(buffer, 0, count);
			}
			
			if (lineBegin > 0)
			{
				// the line has been complete, add it to the array
				lineArray.addElement(new String(buffer, 0, lineBegin));
				
				// correct if we didn't stop at the same place
				i -= count - lineBegin + 1;
			}
			else if (count > 0)
			{
				// if nothing matched at all, have the buffer
				// act as the line
				lineArray.addElement(new String(buffer, 0, count - 1));
				
				// make sure we move to the next character
				// (remember there's a ++ in the for loop)
				i -= 2;
			}
		}

		// get size information
		x2 = lineArray.size();

		// stop confusing the memory manager
		text = null;

		// allocate the lines
		lines = new String[x2];

		// move the elements
		lineArray.copyInto(lines);

		// Bit 4 means no shifts, so lines stay left. Otherwise each line is shifted by its free
		// space, halved when centred. E.g. w=120 with an 80-wide line gives 40, or 20 centred.
		if ((alignment & 4) == 0)
		{
			boolean justify = (alignment & 1) > 0;
			
			// create line shifts
			lineShifts = new short[x2];

			// figure out shifts
			for (i = 0; i < x2; ++i)
			{
				// the freespace left by a line is the difference
				// of our width and the line's width
				lineShifts[i] = (short)(w - font.getStringWidth(lines[i]));
	
				// if the text is centered, split the difference
				if (justify)
					lineShifts[i] >>= 1;
			}
		}

		len = 0;

		// calculate the maximum width
		for (i = 0; i < x2; ++i)
			len = Math.max(len, font.getStringWidth(lines[i]));

		layout(x, y, len, Math.min(h, x2 * font.getHeight()));
	}

	private void findLinks(String str)
	{
		if (str.indexOf(OUTLINK) == -1)
			return;
		
		this.focusable = true;
		this.linkFont = ResourceLoader.getStyle(-3, 0xff9fb1c4);
		this.selectedFont = ResourceLoader.getStyle(-3, 0xff1c1a14);

		// room for at most 50 links, each stored as a start and
		// an end index
		this.linkBounds = new int[100];
		
		int start;
		int end = 0;
		int j = 0;
		
		// while there's a url to be found, search forward
		while ((start = str.indexOf(OUTLINK, end)) != -1)
		{
			// add the first character
			linkBounds[j++] = start;
			
			// search forward for a space - that'll be the end
			for (end = start + 1; end != str.length()
			     && str.charAt(end) != ' ' && str.charAt(end) != '\n'; ++end)
				;
				
			linkBounds[j++] = end;

			// continue our search from the end
			++end;
		}
		
		int[] tempArr = new int[j];
		System.arraycopy(linkBounds, 0, tempArr, 0, j);
		linkBounds = tempArr;
	}
	
	public final void paintBackground(Graphics grx)
	{
		// Text with links draws no background; only the selected link gets a highlight.
		if (this.linkBounds == null)
			super.paintBackground(grx);
	}

	public final void paintContent(Graphics grx)
	{
		StyledFont f = this.font;

		// The whole-text selected font applies only when there are no links.
		if (focused && this.selectedFont != null && linkBounds == null)
			f = this.selectedFont;
		
		if (this.text != null)
		{
			if (linkBounds != null)
			{
				int currentX = innerX;

				// the current position in the link
				int i = 0;

				// the current link
				int currentLink = 0;

				int linkStart, linkEnd;
				
				while (currentLink < linkBounds.length)
				{
					linkStart = linkBounds[currentLink];
					linkEnd = linkBounds[currentLink + 1];
					
					// if we have any non-link text to draw
					if (i < linkStart)
					{
						String currentText = text.substring(i, linkStart);
						
						f.drawString(grx, currentText, currentX, innerY);
						
						currentX += f.getStringWidth(currentText);
					}

					// render the actual link
					String currentText = text.substring(linkStart, linkEnd);

					if (focused && currentLink == selectedLink)
					{
						grx.setColor(this.focusColor);
						grx.fillRect(currentX, innerY,
						             this.selectedFont.getStringWidth(currentText),
						             this.selectedFont.getHeight());

						this.selectedFont.drawString(grx, currentText, currentX, innerY);
						currentX += this.selectedFont.getStringWidth(currentText);
					}
					else
					{
						this.linkFont.drawString(grx, currentText, currentX, innerY);
						currentX += linkFont.getStringWidth(currentText);
					}
					
					// move to the part of the string after
					// the link
					i = linkEnd;
					
					// onto the next link
					currentLink += 2;
				}

				// if we have any trailing non-link text
				// to draw
				if (i < text.length())
				{
					String currentText = text.substring(i);
					f.drawString(grx, currentText, currentX, innerY);
				}
			}
			else
				f.drawString(grx, this.text, innerX, innerY);
		}
		else if (this.lines != null)
		{
			int x = innerX;
			int y = innerY;

			int i, j, currentX;

			// the current link
			int currentLink = 0;

			// the position in the text being parsed
			int currentCharPos = 0;

			// whether or not a new line must be formed
			boolean formNewLine = false;

			int len = lines.length;
			for (i = 0; i < len; ++i)
			{
				if (lineShifts != null)
					x += lineShifts[i];

				currentX = x;
				
				if (linkBounds != null && currentLink < linkBounds.length)
				{
					int linkStart, linkEnd;

					// the current position in the line
					j = 0;

					// currentCharPos is the original-text offset of line i's first character.
					// Subtracting it makes link offsets line-relative. A link running past the
					// line end is clipped, and formNewLine resumes it at the start of the next
					// line.
					while ((linkBounds[currentLink] < currentCharPos
					        + lines[i].length()))
					{
						if (formNewLine)
						{
							linkStart = j;
							linkEnd = linkBounds[currentLink + 1]
										- currentCharPos;

							formNewLine = false;
						}
						else
						{
							linkStart = linkBounds[currentLink]
							             - currentCharPos;

							linkEnd = linkBounds[currentLink + 1]
							             - currentCharPos;
						}
						
						// if we have any non-link text to draw
						if (j < linkStart)
						{
							String currentText =
								lines[i].substring(j, linkStart);
							f.drawString(grx, currentText,
										 currentX, y);

							currentX += f.getStringWidth(currentText);
						}

						if (linkEnd >= lines[i].length())
						{
							linkEnd = lines[i].length();
							formNewLine = true;
						}

						// render the actual link
						String currentText = lines[i].substring(linkStart, linkEnd);
						
						if (focused && currentLink == selectedLink)
						{
							grx.setColor(this.focusColor);
							grx.fillRect(currentX, y,
										 this.linkFont.getStringWidth(currentText),
										 f.getHeight());
				
							this.selectedFont.drawString(grx, currentText, currentX, y);
							currentX += this.selectedFont.getStringWidth(currentText);
						}
						else
						{
							this.linkFont.drawString(grx, currentText, currentX, y);
							currentX += linkFont.getStringWidth(currentText);
						}
						
						// move to the part of the string after
						// the link
						j = linkEnd;
						
						if (formNewLine)
							break;
						
						// onto the next link
						currentLink += 2;
						
						if (currentLink >= linkBounds.length)
							break;
					}

					// if we have any trailing non-link text
					// to draw
					if (j < lines[i].length())
					{
						String currentText = lines[i].substring(j);
						f.drawString(grx, currentText, currentX, y);
						currentX += f.getStringWidth(currentText);
					}
				}
				else
				{
					f.drawString(grx, lines[i], currentX, y);
				}

				currentCharPos += lines[i].length();
				
				x = innerX;
				y += f.getHeight();
			}
		}
	}

	public final String getText()
	{
		// Wrapped mode rebuilds the text from lines, so newlines come back as spaces.
		if (text == null)
		{
			StringBuffer strBuf = new StringBuffer();

			int i = 0;
			int len = lines.length;

			for (; i < len; ++i)
				strBuf.append(lines[i]);

			return strBuf.toString();
		}
		else
			return text;
	}

	public final boolean handleKey(int now,
	                          int elapsed, int standardKey, int actionCode)
	{
		boolean ret = super.handleKey(now, elapsed,
		                              standardKey, actionCode);

		if (!ret && !GameScreenCanvas.isCustomKey(standardKey))
		{
			// Action 8 queues 57365 with actionCode when one is set. Otherwise it asks to confirm
			// opening the selected URL. The URL is cut from originalText because text may be null
			// after wrapping.
			if (actionCode == 8)
			{
				if (this.actionCode != 0)
				{
					GameScreenCanvas.queueKey(57365, this.actionCode);
					ret = true;
				}
				else if (linkBounds != null || this.selectedUrl != null)
				{
					String link = this.selectedUrl;
					
					if (link == null)
					{
						link = originalText.substring(linkBounds[selectedLink],
						        linkBounds[selectedLink + 1]);
					}
					
					PromptForm urlForm = new PromptForm(
						ResourceLoader.getText(107),
						ResourceLoader.formatText(106, link),
						ResourceLoader.getText(59),
						ResourceLoader.getText(28), link);
					
					GameScreenCanvas.pushScreen(urlForm);
					ret = true;
				}
			}
			else if (actionCode == 5 || actionCode == 6)
			{
				// if we have links and a next one
				if (this.linkBounds != null && this.selectedLink < this.linkBounds.length - 2)
				{
					this.selectedLink += 2;
					ret = true;
				}
			}
			else if (actionCode == 2 || actionCode == 1)
			{
				// if we have links and a previous one
				if (this.linkBounds != null && this.selectedLink > 0)
				{
					this.selectedLink -= 2;
					ret = true;
				}
			}
		}

		return ret;
	}
}
