/*
 * Shows one comment as a focusable widget built from three wrapped-text children. Author and date
 * share the top of the item's box, and the comment body starts below whichever of the two ends
 * lower. Bounds, focus changes and painting are all passed on to the three children. The comment
 * id is public so the list can name the selected comment in a delete request.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PageListItem extends Widget
{

	/**
	 * PageListView passes the author as authorName and the comment text as text.
	 */
	public PageListItem( final String authorName, final String msgDate, final String text, int commentId )
	{
		// The children are made focusable as well, because requestFocus and loseFocus are passed
		// on to each of them.
		focusable = true;
		focusColor = 0xFFFFBF28;
		normalColor = 0xFF1C1A14;

		final StyledFont normalTxtFont = ResourceLoader.getStyle( -4, -1184257 );
		final StyledFont dimTxtFont = ResourceLoader.getStyle( -4, -6845311 );
		final StyledFont selectedTxtFont = ResourceLoader.getStyle( -4, -14935532 );

		authorItem = new WrappedText( normalTxtFont, authorName, 4 );
		authorItem.focusable = true;
		authorItem.selectedFont = selectedTxtFont;

		detailItem = new WrappedText( dimTxtFont, msgDate, 8 );
		detailItem.focusable = true;
		detailItem.selectedFont = selectedTxtFont;

		textItem = new WrappedText( dimTxtFont, text, 4 );
		textItem.focusable = true;
		textItem.selectedFont = selectedTxtFont;

		this.commentId = commentId;
	}


	public final void setBounds( int x, int y, int w, int h )
	{
		authorItem.setOuterBounds( x, y, w, h );
		detailItem.setOuterBounds( x, y, w, h );

		// For example, if the author ends at y 30 and the date at y 34, the body starts at 34 and
		// gets whatever remains of h.
		final int sizeY = Math.max( authorItem.getBottom(), detailItem.getBottom() );
		textItem.setOuterBounds( x, sizeY, w, ( y + h ) - sizeY );

		// The item's own height runs from y to the body's bottom rather than using the given h.
		// Because of this, PageListView can pass Integer.MAX_VALUE and still get a tight box.
		layout( x, y, w, textItem.getBottom() - y );
	}


	public final boolean requestFocus( int inputDirection )
	{
		authorItem.requestFocus( inputDirection );
		detailItem.requestFocus( inputDirection );
		textItem.requestFocus( inputDirection );
		// The children's return values are ignored, so only the base widget decides whether focus
		// was taken.
		return super.requestFocus( inputDirection );
	}


	public final void loseFocus()
	{
		authorItem.loseFocus();
		detailItem.loseFocus();
		textItem.loseFocus();
		super.loseFocus();
	}


	// paint widget content
	public final void paintContent( Graphics g )
	{
		authorItem.paint( g );
		detailItem.paint( g );
		textItem.paint( g );
	}


	private WrappedText authorItem;

	private WrappedText detailItem;

	private WrappedText textItem;

	public int commentId;
}
