/*
 * Shows the comments of one item as a scrolling list in windows of 20. The layout is a header, a
 * one-pixel divider and an inner ListView that holds a label, comment rows and optional
 * previous/next arrow bars. Rows come either from cached record headers keyed by document.items
 * or, after a page load, from the Vector given as the action payload. handleKey starts three
 * asynchronous actions: deleting the selected comment after a confirm dialog, and loading the
 * previous or next page. Each one sends a request, sets pendingAction and pushes a wait screen.
 * Later calls with keyCode 0 poll ActionHandler.getState, and the list is rebuilt when the state
 * is 2.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class PageListView extends ListView
{

	public PageListView( ItemData itemData )
	{
		marginPacked = 0;
		paddingPacked = 0;
		scrollable = true;
		document = itemData;
		title = ResourceLoader.getText( 34 );
		label = ResourceLoader.getText( 28 );
		// resetState must run first, because buildLayout reads scrollOffset and filteredEntries.
		resetState();
		buildLayout();
	}


	private void resetState()
	{
		// Start on the last window. For example, commentCount 57 gives offset 37, and 15 gives 0.
		scrollOffset = Math.max( 0, document.commentCount - 20 );
		// Clearing filteredEntries makes buildLayout read its rows from document.items again.
		filteredEntries = null;
	}


	private void buildLayout()
	{
		// The rebuild starts with no children, so setOuterBounds can rely on the divider being
		// child 1, right after the header.
		clearChildren();

		header = new WrappedText( ResourceLoader.getStyle( -2, -1184257 ), ResourceLoader
				.getText( 66 ), 1 );
		addChild( header );

		Widget divider = new Widget();
		divider.setColors( 0xFF000000, 0xFF000000 );
		addChild( divider );

		itemsContainer = new ListView();
		itemsContainer.marginPacked = 0;
		itemsContainer.paddingPacked = 0;
		itemsContainer.setColors( 0xFF000000, 0xFF000000 );
		itemsContainer.scrollable = true;
		addChild( itemsContainer );

		// add page items
		final String df = ResourceLoader.getText( 110 );

		// With commentCount > 0 the label below is always added, so the empty-state branch only
		// runs when commentCount <= 0.
		if ( document.commentCount > 0 )
		{
			WrappedText lbl = new WrappedText( ResourceLoader.getStyle( -2, -1184257 ),
					ResourceLoader.getText( 84 ), 1 );
			lbl.setColors( 0xFF28241B, 0xFF1C1A14 );
			itemsContainer.addChild( lbl );

			// top navigation arrows
			addNavigationArrows( scrollOffset, document.commentCount, 20, -1, -2 );

			// filteredEntries holds RecordHeader objects directly, while document.items holds
			// Integer keys that are resolved through ResourceCache.getByKey with 9.
			if ( filteredEntries != null )
			{
				Enumeration e = filteredEntries.elements();
				while ( e.hasMoreElements() )
				{
					RecordHeader header = (RecordHeader) e.nextElement();
					PageListItem item = new PageListItem( header.author, StoreSettings.formatDate(
							header.timestamp, df ), header.text, header.id );
					itemsContainer.addChild( item );
				}
			}
			else
			{
				Enumeration e = document.items.elements();
				while ( e.hasMoreElements() )
				{
					int h = ((Integer) e.nextElement()).intValue();
					RecordHeader header = (RecordHeader) ResourceCache.getByKey( 9, h );
					PageListItem item = new PageListItem( header.author, StoreSettings.formatDate(
							header.timestamp, df ), header.text, header.id );
					itemsContainer.addChild( item );
				}
			}

			// bottom navigation arrows
			addNavigationArrows( scrollOffset, document.commentCount, 20, -1, -2 );
		}

		if ( itemsContainer.getChildCount() == 0 )
		{
			// Dropping the title and restoring the label happens before updateCommands, so the
			// screen's commands are rebuilt from the new values.
			title = null;
			super.label = ResourceLoader.getText( 28 );
			GameScreenCanvas.updateCommands( this );
			WrappedText lbl = new WrappedText( ResourceLoader.getStyle( -4, -1184257 ),
					ResourceLoader.getText( 65 ), 4 );
			itemsContainer.addChild( lbl );
		}
	}


	// add navigation arrow indicators
	private void addNavigationArrows( final int scroll, final int visibleCount, final int maxCount,
			int topActionCode, int bottomActionCode )
	{
		// No bar when one window covers everything. For example, scroll 0, commentCount 15 and window 20
		// gives 0 >= -5, so it returns.
		if ( scroll <= 0 && scroll >= visibleCount - maxCount )
		{
			return;
		}

		ContainerWidget arrowsBar = new ContainerWidget();
		// The previous arrow appears only when the window is not at the start. For example, scroll
		// 37 with 57 comments shows only this arrow, because 37 < 37 fails below.
		if ( scroll > 0 )
		{
			WrappedText lbl = new WrappedText( ResourceLoader.getStyle( -3, -6311484 ),
					ResourceLoader.getText( 243 ), 4 );
			lbl.actionCode = topActionCode;
			lbl.focusable = true;
			lbl.selectedFont = ResourceLoader.getStyle( -3, -14935532 );
			arrowsBar.addChild( lbl );
		}

		// The next arrow appears while comments remain past the window. For example, scroll 0 with
		// 57 comments gives 0 < 37, so only this arrow appears.
		if ( scroll < visibleCount - maxCount )
		{
			WrappedText lbl2 = new WrappedText( ResourceLoader.getStyle( -3, -6311484 ),
					ResourceLoader.getText( 241 ), 8 );
			lbl2.actionCode = bottomActionCode;
			lbl2.focusable = true;
			lbl2.selectedFont = ResourceLoader.getStyle( -3, -14935532 );
			arrowsBar.addChild( lbl2 );
		}

		if ( arrowsBar.getChildCount() > 0 )
		{
			arrowsBar.setColors( 0xFF1C1A14, 0xFF1C1A14 );
			itemsContainer.addChild( arrowsBar );
		}
	}


	public final void setOuterBounds( int x, int y, int w, int h )
	{
		super.setOuterBounds( x, y, w, h );
		// The header is given the whole inner area and sizes itself. The divider and the list are
		// then stacked under its bottom edge.
		header.setOuterBounds( innerX, innerY, innerWidth, innerHeight );

		Widget divider = getChild( 1 );
		final int dividerY = header.getBottom();
		divider.setOuterBounds( innerX, dividerY, innerWidth, 1 );

		int itemY = dividerY + 1;
		// The container is laid out first. Each child is then placed by hand at a running itemY,
		// so labels, bars and rows stack from top to bottom.
		itemsContainer.layout( innerX, itemY, innerWidth, ( innerY + innerHeight ) - itemY );

		int innerWidth2 = innerWidth >> 1;
		final int visibleChildren = itemsContainer.getChildCount();
		int idx = 0;
		while ( idx < visibleChildren )
		{
			Widget c = itemsContainer.getChild( idx );
			if ( c instanceof PageListItem )
			{
				PageListItem listItem = (PageListItem) c;
				listItem.setOuterBounds( innerX, itemY, innerWidth, Integer.MAX_VALUE );
				itemY = listItem.getBottom();
				++itemY;
			}
			else if ( c instanceof ContainerWidget )
			{
				ContainerWidget cw = (ContainerWidget) c;
				WrappedText lbl = (WrappedText) cw.getChild( 0 );
				// The first child is the previous arrow only if its text equals string 243.
				// Otherwise the bar holds just the next arrow, which goes in the right half. For
				// example, innerWidth 240 gives two 120-wide halves, and the right half starts at
				// innerX + 120.
				if ( lbl.getText().equals( ResourceLoader.getText( 243 ) ) )
				{
					lbl.setOuterBounds( innerX, itemY, innerWidth2, Integer.MAX_VALUE );
				}
				else
				{
					lbl.setOuterBounds( innerX + ( innerWidth >> 1 ), itemY, innerWidth >> 1,
							Integer.MAX_VALUE );
				}

				if ( cw.getChildCount() > 1 )
				{
					lbl = (WrappedText) cw.getChild( 1 );
					lbl.setOuterBounds( innerX + ( innerWidth >> 1 ), itemY, innerWidth >> 1,
							Integer.MAX_VALUE );
				}

				cw.setOuterBounds( innerX, itemY, innerWidth, Integer.MAX_VALUE );
				itemY = cw.getBottom();
				// A one-pixel gap is added only before a comment row. Math.min keeps the
				// look-ahead inside the list, so the last child checks itself and gets no gap.
				if ( itemsContainer.getChild( Math.min( visibleChildren - 1, idx + 1 ) ) instanceof PageListItem )
				{
					++itemY;
				}
			}
			else if ( c instanceof WrappedText )
			{
				// Label
				WrappedText lbl = (WrappedText) c;
				lbl.setOuterBounds( innerX, itemY, innerWidth, Integer.MAX_VALUE );
				// Intentional double layout
				// update height
				lbl.setRect( innerX, itemY, innerWidth, lbl.height );
				itemY = lbl.getBottom();
				if ( itemsContainer.getChild( Math.min( visibleChildren - 1, idx + 1 ) ) instanceof PageListItem )
				{
					++itemY;
				}
			}
			else
			{
				// Children of any other type, such as the divider-like widgets, get a fixed slot 5
				// pixels high.
				c.setOuterBounds( innerX, itemY, innerWidth, 5 );
				itemY = c.getBottom();
			}
			++idx;
		}
		// onChanged runs only after every child has its final position.
		super.onChanged();
	}


	public final int getContentHeight()
	{
		// Height and scroll queries are answered by the inner scrollable list, not by this outer
		// view.
		return itemsContainer.getContentHeight();
	}


	public final int getViewHeight()
	{
		return itemsContainer.getViewHeight();
	}


	public final int getScrollY()
	{
		return itemsContainer.getScrollY();
	}


	public final void loseFocus()
	{
		// Only this view's flag is cleared, and no loseFocus call is made on its children.
		focused = false;
	}


	// command processing
	public final boolean handleKey( int now, int elapsed, int keyCode, int inputType )
	{
		EncodedObject request = null;

		// Keys reach the code below only if the base ListView did not consume them.
		boolean result = super.handleKey( now, elapsed, keyCode, inputType );
		if ( !result )
		{
			// A keyCode of 0 is treated as a poll tick for a pending request rather than a key
			// press.
			if ( keyCode != 0 )
			{
				result = true;
				// Key 57344 toggles. With no dialog open it opens the delete confirmation for a
				// selected comment, and with the dialog open it confirms and sends the delete.
				if ( keyCode == 57344 )
				{
					if ( confirmDialog == null )
					{
						if ( document.commentCount > 0 && getDeepSelected() instanceof PageListItem )
						{
							// OPEN dialog
							confirmDialog = new PromptForm( ResourceLoader.getText( 103 ), ResourceLoader
									.getText( 63 ), ResourceLoader.getText( 48 ), ResourceLoader.getText( 29 ),
									false );
							GameScreenCanvas.pushScreen( confirmDialog );
						}
					}
					else
					{
						// PROCEED FROM dialog
						GameScreenCanvas.popScreen();

						confirmDialog = null;
						// The commentId of the selected row, together with document.id and the
						// session, identifies the comment to delete.
						final int commentId = ((PageListItem) itemsContainer.getSelected()).commentId;
						final EncodedObject session = PageState.session;
						request = RequestFactory.deleteEntryComment( session, document.id,
								commentId );

						ActionHandler.send( request );
						pendingAction = ACTION_DEL_COMMENT;
						GameScreenCanvas.pushScreen( new ToggleRowPanel( ResourceLoader
								.getText( 64 ) ) );
					}
				}
				else if ( keyCode != 57345 && keyCode != 0 )
				{
					if ( keyCode == 57365 )
					{
						// partial load
						if ( inputType == -1 )
						{
							// For example, scrollOffset 37 gives start 17 and count 20, while
							// scrollOffset 12 gives start 0 and count 12.
							int startIndex = Math.max( 0, scrollOffset - 20 );
							int itemsCount = scrollOffset - startIndex;
							request = RequestFactory.getComments( PageState.session, document.id,
									startIndex, itemsCount );
							pendingAction = ACTION_PREVIOUS_PAGE;
						}
						else if ( inputType == -2 )
						{
							// down
							int startIndex = Math.min( document.commentCount - 20, scrollOffset + 20 );
							request = RequestFactory.getComments( PageState.session, document.id,
									startIndex, 20 );
							pendingAction = ACTION_NEXT_PAGE;
						}

						ActionHandler.send( request );
						// This wait screen stays up until polling sees state 2 or a value above 2.
						GameScreenCanvas.pushScreen( new ToggleRowPanel( ResourceLoader
								.getText( 237 ), false ) );
					}
					else if ( !GameScreenCanvas.isCustomKey( keyCode ) && inputType == 8
							&& confirmDialog == null && document.commentCount > 0
							&& getDeepSelected() instanceof PageListItem )
					{
						// OPEN dialog
						confirmDialog = new PromptForm( ResourceLoader.getText( 103 ), ResourceLoader
								.getText( 63 ), ResourceLoader.getText( 48 ), ResourceLoader.getText( 29 ),
								false );
						GameScreenCanvas.pushScreen( confirmDialog );
					}
				}
				else if ( confirmDialog != null )
				{
					GameScreenCanvas.popScreen();
					confirmDialog = null;
				}
				else
				{
					result = false;
				}
			}
			else if ( pendingAction > 0 )
			{
				// States other than 2 that are at most 2 leave pendingAction set and the wait
				// screen up, so later ticks keep polling.
				int _ret = ActionHandler.getState();
				if ( pendingAction == ACTION_DEL_COMMENT )
				{
					switch ( _ret )
					{
						case 2:
							GameScreenCanvas.popScreen();
							// The delete response replaces the document. resetState then moves to
							// the last window of the new comment count.
							document = (ItemData) ActionHandler.getPayload();
							resetState();
							buildLayout();
							RadarCanvas.relayoutScreen( this );
							findFirstFocusable();
							pendingAction = ACTION_NONE;
							break;

						default:
							if ( _ret <= 2 )
								break;
							pendingAction = ACTION_NONE;
							GameScreenCanvas.popScreen();
							RadarCanvas.showNotice( _ret );
							break;
					}
				}
				else
				{
					switch ( _ret )
					{
						case 2:
							GameScreenCanvas.popScreen();
							if ( pendingAction == ACTION_PREVIOUS_PAGE
									|| pendingAction == ACTION_NEXT_PAGE )
							{
								filteredEntries = (Vector) ActionHandler.getPayload();
								// For example, 37 moving back becomes 17, and 20 moving forward
								// with 57 comments becomes 37.
								scrollOffset = pendingAction == ACTION_PREVIOUS_PAGE ? scrollOffset
										- 20 : Math.min( document.commentCount - 20, scrollOffset + 20 );
							}

							// filteredEntries stays set, so the rows are built from the page
							// payload instead of document.items.
							buildLayout();
							RadarCanvas.relayoutScreen( this );

							// focus the first page entry
							for ( int i = 0; i < itemsContainer.getChildCount(); i++ )
							{
								final Widget wo = itemsContainer.getChild( i );

								if ( wo instanceof PageListItem && wo.requestFocus( -1 ) )
								{
									itemsContainer.select( i, -1 );
									break;
								}
							}
							itemsContainer.scrollY = 0;
							pendingAction = ACTION_NONE;
							break;

						default:
							if ( _ret <= 2 )
								break;
							pendingAction = ACTION_NONE;
							GameScreenCanvas.popScreen();
							RadarCanvas.showNotice( _ret );
							break;
					}
				}
			}
		}

		return result;
	}


	private ListView itemsContainer;

	private ListView confirmDialog;

	private WrappedText header;

	/**
	 * Holds the RecordHeader rows of the last loaded page, or null to read rows from
	 * document.items.
	 */
	private Vector filteredEntries;
	private ItemData document;
	/**
	 * Index of the first comment in the window of 20 currently shown.
	 */
	private int scrollOffset;

	// extra actions
	private int pendingAction; // 0 : none, 1: delete entry, 2: previous page,
								// 3: next page
	private static final int ACTION_NONE = 0;

	private static final int ACTION_DEL_COMMENT = 1;

	private static final int ACTION_PREVIOUS_PAGE = 2;

	private static final int ACTION_NEXT_PAGE = 3;
}
