package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One entry with three text lines. The first and second arguments share the top row, and the third
 * sits below the taller of them.
 */
public final class PageListItem extends Widget
{

	/**
	 * PageListView passes the author as title and the title as author.
	 */
	public PageListItem( final String title, final String msgDate, final String author, int pageIndex )
	{
		focusable = true;
		focusColor = 0xFFFFBF28;
		normalColor = 0xFF1C1A14;

		final StyledFont normalTxtFont = ResourceLoader.getStyle( -4, -1184257 );
		final StyledFont dimTxtFont = ResourceLoader.getStyle( -4, -6845311 );
		final StyledFont selectedTxtFont = ResourceLoader.getStyle( -4, -14935532 );

		titleItem = new WrappedText( normalTxtFont, title, 4 );
		titleItem.focusable = true;
		titleItem.selectedFont = selectedTxtFont;

		detailItem = new WrappedText( dimTxtFont, msgDate, 8 );
		detailItem.focusable = true;
		detailItem.selectedFont = selectedTxtFont;

		sizeItem = new WrappedText( dimTxtFont, author, 4 );
		sizeItem.focusable = true;
		sizeItem.selectedFont = selectedTxtFont;

		this.pageIndex = pageIndex;
	}


	public final void setBounds( int x, int y, int w, int h )
	{
		titleItem.setOuterBounds( x, y, w, h );
		detailItem.setOuterBounds( x, y, w, h );

		// Placing the third line below the taller of the first two keeps the lines from
		// overlapping.
		final int sizeY = Math.max( titleItem.getBottom(), detailItem.getBottom() );
		sizeItem.setOuterBounds( x, sizeY, w, ( y + h ) - sizeY );

		// Final height shrinks to the bottom of the last line.
		layout( x, y, w, sizeItem.getBottom() - y );
	}


	public final boolean requestFocus( int inputDirection )
	{
		// Children get focus too so they switch to selectedFont. Only the result of super is
		// returned.
		titleItem.requestFocus( inputDirection );
		detailItem.requestFocus( inputDirection );
		sizeItem.requestFocus( inputDirection );
		return super.requestFocus( inputDirection );
	}


	public final void loseFocus()
	{
		titleItem.loseFocus();
		detailItem.loseFocus();
		sizeItem.loseFocus();
		super.loseFocus();
	}


	// paint widget content
	public final void paintContent( Graphics g )
	{
		titleItem.paint( g );
		detailItem.paint( g );
		sizeItem.paint( g );
	}


	private WrappedText titleItem;

	private WrappedText detailItem;

	private WrappedText sizeItem;

	public int pageIndex;
}
