/*
 * Lays out and paints one list row for an ItemData: a thumbnail square on the left and up to three
 * wrapped text blocks to its right. In modes 0 and 1 it also draws either a link icon or stacked
 * icon-and-count badges at the right edge. setBounds must run before paintContent, because it
 * builds the text blocks that painting reads and it fixes the row height. The thumbnail is fetched
 * lazily from ImageCache while painting; until it arrives, its media id is kept in the pendingIds
 * vector and a spinner is drawn in its place.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageItem extends Widget
{
	/**
	 * Selects which item fields fill the three text blocks; modes 3 and 4 have layouts of their
	 * own, and only modes 0 and 1 draw badges.
	 */
	private int mode;
	public ItemData item;
    public boolean flagged;
    /**
     * Vector supplied by the creator, holding Integer media ids whose thumbnails were not yet
     * available at paint time.
     */
    private Vector pendingIds;

	private Image flagIcon;
	private Image forwardIcon;
	private Image replyIcon;
	private Image unreadIcon;
	private Image thumbnail;
	/**
	 * Decimal strings for slot, commentCount and likeCount, built on first paint and then reused,
	 * so later count changes are not redrawn.
	 */
	private String[] countTexts;
    
    private StyledFont titleStyle;
    private StyledFont labelStyle;
    
    private WrappedText titleBlock;
    private WrappedText subjectBlock;
    private WrappedText extraBlock;
    private boolean reverse;

    public MessageItem(int mode, ItemData item, Vector pendingIds)
    {
		this.mode = mode;
		this.item = item;
		this.pendingIds = pendingIds;
        
        super.focusable = true;
        
        titleStyle = ResourceLoader.getStyle(-2, -1184257);
        labelStyle = ResourceLoader.getStyle(-4, -6845311);
        
        flagIcon = ResourceLoader.getImage(3);
        forwardIcon = ResourceLoader.getImage(4);
        replyIcon = ResourceLoader.getImage(28);
        unreadIcon = ResourceLoader.getImage(13);
        
        countTexts = new String[3];
        
		// Mode 3 rows set both colours inherited from Widget to zero.
		if (mode == 3) {
			super.normalColor = 0;
			super.fillColor = 0;
		}
    }
    
	public final int getIndex() {
		return item.id;
	}

	/**
	 * Builds the text blocks for the current mode and stacks them in the column right of the
	 * thumbnail, each starting at the previous block's bottom and getting whatever height is left.
	 */
	public final void setBounds(int left, int top, int width, int height)
    {
		int textHeight = height, textLeft = left + 
			PageState.thumbWidth + 6;
		int y = top;
		int textWidth = left + width - textLeft;
		if (mode != 4) {
			// Narrows the text column so the widest badge number fits: a badge value of 125 has
			// three digits, reserving 18 px plus the icon width plus 1.
			int badgeVal = Math.max(item.slot, Math.max(item.commentCount, item.likeCount));
			if (badgeVal > 0) {
				int numWidth = Integer.toString(badgeVal).length() * 6;
				textWidth = left + width - textLeft - unreadIcon.getWidth() - 1 - numWidth;
			}
		}
		String dateFormat = ResourceLoader.getText(110);
		if (mode == 3) {
			if (item.title != null && !item.title.equals(""))
				titleBlock = new WrappedText(titleStyle, item.title, 4);
			subjectBlock = new WrappedText(labelStyle, StoreSettings.formatDate(item.date, dateFormat), 4);
			extraBlock = new WrappedText(labelStyle, item.label, 4);
		} else if (mode == 4) {
			titleBlock = new WrappedText(titleStyle, item.label, 4);
			ExtendedItemRecord noteObj = (ExtendedItemRecord)ResourceCache.getByKey(6, item.ownerId);
			subjectBlock = new WrappedText(labelStyle, noteObj.note, 4);
		} else if (mode == 0 || mode == 3 || item.commentCount == 0) {
			titleBlock = new WrappedText(titleStyle, item.label, 4);
			subjectBlock = new WrappedText(labelStyle, StoreSettings.formatDate(item.date, dateFormat), 4);
			if (item.title != null && !item.title.equals(""))
				extraBlock = new WrappedText(labelStyle, item.title, 4);
		} else if (mode == 1) {
			// With comments present, the row shows the last entry of item.items, whose key finds a
			// RecordHeader in cache 9 supplying the author, text and timestamp.
			int key = ((Integer)item.items.lastElement()).intValue();
			RecordHeader detail = (RecordHeader)ResourceCache.getByKey(9, key);
			titleBlock = new WrappedText(titleStyle, detail.author + ": " + detail.text, 4);
			subjectBlock = new WrappedText(labelStyle, StoreSettings.formatDate(detail.timestamp, dateFormat), 4);
			extraBlock = new WrappedText(labelStyle, item.label, 4);
		}
        
        if (titleBlock != null) {
            titleBlock.setOuterBounds(textLeft, y, textWidth, textHeight);
            y = titleBlock.getBottom();
            textHeight = top + height - y;
        }
        if (subjectBlock != null) {
            subjectBlock.setOuterBounds(textLeft, y, textWidth, textHeight);
            y = subjectBlock.getBottom();
            textHeight = top + height - y;
        }
        if (extraBlock != null) {
            extraBlock.setOuterBounds(textLeft, y, textWidth, textHeight);
            y = extraBlock.getBottom();
        }
        
        // During a relayout the cached thumbnail is dropped, so the next paint fetches it again.
        if (GameScreenCanvas.relayoutInProgress)
            thumbnail = null;

		// Room for two title lines plus a badge icon and 4 px, or the thumbnail plus 4 px,
		// whichever is larger; with title height 14, icon 12 and thumbnail 40 this gives max(44,
		// 44) = 44.
		int minHeight = Math.max(2 * titleStyle.getHeight() + forwardIcon.getHeight() + 4, 
			PageState.thumbHeight + 4);
        // The row takes its text height, raised to minHeight but never beyond the offered height.
        layout(left, top, width, Math.min(height, Math.max(minHeight, y - top)));
    }
    
    public final void onChanged()
    {
        if (titleBlock != null)
            titleBlock.onChanged();
        if (subjectBlock != null)
            subjectBlock.onChanged();
        if (extraBlock != null)
            extraBlock.onChanged();
    }

    public final void paintContent(Graphics g)
    {
		int imageWidth = PageState.thumbWidth;
		int imageHeight = PageState.thumbHeight;
        
		// A successful cache lookup removes the id from the pending list; a miss adds it only if
		// absent, so the list holds no duplicates.
		if (thumbnail == null) {
			int rank = item.mediaId;
			Integer itemKey = new Integer(rank);
			thumbnail = ImageCache.allocate(rank);
			if (thumbnail != null)
				pendingIds.removeElement(itemKey);
			else if (!pendingIds.contains(itemKey))
				pendingIds.addElement(itemKey);
		}
			
		if (thumbnail != null) {
			g.drawImage(thumbnail, innerX + 2, innerY + 2, Graphics.TOP|Graphics.LEFT);
            if (flagged) {
                int height = flagIcon.getHeight();
                int width = flagIcon.getWidth();
                // Places the flag in the thumbnail's bottom-right corner.
                g.drawImage(flagIcon, innerX + imageWidth - width, this.y + imageHeight - height, Graphics.TOP | Graphics.LEFT);
            }
		} else {
			// Subtracting 0x000A0A0A lowers each of the red, green and blue bytes by 10, giving a
			// darker shade of the focused or unfocused colour.
			int color = (super.focused ? -14146533 : -14935532) - 0x000A0A0A;
			g.setColor(color);
			g.fillRect(innerX + 2, innerY + 2, imageWidth, imageHeight);
            if (reverse)
			    BusyIndicator.paintSpinner(g, innerX + 2 + (imageWidth >> 1), this.y + 2 + (imageHeight >> 1), -System.currentTimeMillis());
            else
			    BusyIndicator.paintSpinner(g, innerX + 2 + (imageWidth >> 1), this.y + 2 + (imageHeight >> 1), System.currentTimeMillis());
		}
    	// Two nested rectangles form a 2 px highlight frame around the thumbnail.
    	if (super.focused) {
    		g.setColor(-16600);
    		g.drawRect(innerX + 1, innerY + 1, imageWidth + 1, imageHeight + 1);
    		g.drawRect(innerX, innerY, imageWidth + 3, imageHeight + 3);
    	}
    	
        if (titleBlock != null)
            titleBlock.paint(g);
        if (subjectBlock != null)
            subjectBlock.paint(g);
        if (extraBlock != null)
            extraBlock.paint(g);
        
		// The link icon sits right of the subject text, centred vertically on it, and the return
		// skips all badges.
		if (mode == 0 || mode == 1) {
			if (item.hasLink) {
				g.drawImage(ResourceLoader.getImage(8), 
					subjectBlock.getRight() + 5, subjectBlock.y + (subjectBlock.height - ResourceLoader.getImage(8).getHeight()) / 2, 
					Graphics.TOP|Graphics.LEFT);
				return;
			}
			// Badges stack downward from the top-right corner, one title-line height apart, with x
			// reset to the right edge after each.
			int x = innerX + innerWidth, y = titleBlock.y + 2;
			int n;
			if ((n = item.slot) > 0) {
				if (countTexts[0] == null)
					countTexts[0] = Integer.toString(n);
				x -= replyIcon.getWidth();
				g.drawImage(replyIcon, x, y, Graphics.TOP | Graphics.LEFT);
				// With right false the digits end at the icon's left edge, so each number sits
				// just left of its icon.
				drawNumber(g, this, countTexts[0], x, y + 2, false);
				x = innerX + innerWidth;
				y += titleStyle.getHeight();
			}
			if ((n = item.commentCount) > 0) {
				if (countTexts[1] == null)
					countTexts[1] = Integer.toString(n);
				x -= forwardIcon.getWidth();
				g.drawImage(forwardIcon, x, y, Graphics.TOP | Graphics.LEFT);
				drawNumber(g, this, countTexts[1], x, y + 2, false);
				x = innerX + innerWidth;
				y += titleStyle.getHeight();
			}
			if ((n = item.likeCount) > 0) {
				if (countTexts[2] == null)
					countTexts[2] = Integer.toString(n);
				x -= unreadIcon.getWidth();
				g.drawImage(unreadIcon, x, y, Graphics.TOP | Graphics.LEFT);
				drawNumber(g, this, countTexts[2], x, y + 2, false);
			}
		}
    }
    
	/**
	 * Draws the decimal string n glyph by glyph from the digit strip image, clipping each glyph to
	 * its width. With right false it walks from the last character and moves x left before
	 * drawing, so the number ends at x; with right true it starts at x and moves right. It returns
	 * the final x: "10" drawn leftward from 100 places '0' (6 px) at 94 and '1' (3 px) at 91,
	 * returning 91.
	 */
	public static int drawNumber(Graphics g, Widget text, String n, int x, int y, boolean right)
		{
		Image img = ResourceLoader.getImage(14);
		int cw, ch = img.getHeight();
		for (int i = (right ? 0 : n.length()-1); (right ? i < n.length () : i >= 0); i += right ? 1 : -1) {
			// Subtracting 48 turns the character '0'..'9' into its digit; 1 is 3 px wide, 7 is 5
			// px, all others 6 px.
			switch (n.charAt(i)-48) {
				case 0: cw = 6; break;
				case 1: cw = 3; break;
				case 7: cw = 5; break;
				default: cw = 6;
			}
			if (!right)
				x -= cw;
			text.setClipRect(g, x, y, cw, ch);
			// Shifting the strip left by the glyph's offset brings that glyph under the clip at x.
			g.drawImage(img, x-offset(n.charAt(i)-48), y, Graphics.TOP|Graphics.LEFT);
			text.restoreClip(g);
			if (right)
				x += cw;
		}
		return x;
	}
	
	// horizontal position of a digit inside the digit strip image
	private static int offset(int n) {
		// Digit 4 lies at 9 + 2*6 = 21 and digit 9 at 44 + 1*6 = 50.
		switch (n) {
			case 0: return 0;
			case 1: return 6;
			case 7: return 39;
			default: return (n < 7) ? 9 + (n-2) * 6 : 44 + (n-8) * 6;
		}
	}
}
