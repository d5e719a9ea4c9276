/*
 * Shows one cached entry as a scrollable page: a preview image, a row of seven action icons,
 * counters, an optional link note, and a page of up to twenty items with paging arrows and footer
 * buttons. reload resolves the entry and the author's status. rebuildContent then creates the
 * widget tree in a fixed child order, and setOuterBounds walks contentContainer's children by
 * index in that same order, so the two must change together. handleKey turns action codes into
 * dialogs or ActionHandler requests and records a state. On key code 0 it polls
 * ActionHandler.status for that state and applies the result, usually through reload or
 * rebuildContent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling and selection queries are passed to contentContainer, so the outer list reports the
 * inner list's position rather than its own.
 */
public final class RecipeListScreen extends ListView
{
	// *** Constants
	private static final int		STATE_IMAGE = 1,
									STATE_E = 2,
									STATE_CS = 3,
									STATE_CE = 4,
									STATE_PROFILE = 5,
									STATE_LIKIT = 6,
									STATE_CMMTS_OLD = 7,
									STATE_CMMTS_NEW = 8;

	// *** UI resources ***
	// fonts
	private StyledFont 		valueFont;
	/**
	 * Each font is a style fetched by size and colour arguments. The prefix names only where the
	 * font is used on this screen.
	 */
	private StyledFont 		labelFont;
	private StyledFont 		titleFont;
	private StyledFont 		smallFont;
	private StyledFont 		hintFont;
	private StyledFont 		highlightFont;
	// images
	private Image			pageImage;
	// containers
	private WrappedText titleBar;
	/**
	 * Holds all scrollable content. Its children are, in order: the preview, the health tiles, an
	 * optional title, date, creator, separator, rowMenu, optional pin and note, summary, three
	 * widgets per item, optional arrows, the footer buttons and a strut. setOuterBounds depends on
	 * this order.
	 */
	private ListView contentContainer;
	// widgets
	private ImageButton likeButton, detailsButton, reportButton, shareButton,
		rotateLeftButton, rotateRightButton, deleteEntryButton;
	// container widgets
	private ContainerWidget rowMenu, footerBar;
	// image items
	private ImageItem rightArrow, leftArrow, previewCanvas;
	/**
	 * Cleared whenever a layout runs, the entry changes or the screen is left through confirm.
	 */
	public ImageItem activePreview;
	// other
	private Image pagesIcon, commentsIcon, ratingIcon;

	// *** data
	private int						state;
	/**
	 * False when the entry belongs to the mailbox owner. Otherwise it comes from the matching
	 * mailbox child, and stays true when no child matches. It decides whether the second footer
	 * button exists.
	 */
	private boolean					authorNotFriend;
	private boolean					firstBuild;
	/**
	 * The dialog currently pushed by this screen, or null. Its dialogTag selects what confirm and
	 * the completion tick do. With no dialog, confirm leaves the screen.
	 */
	private ListView activeDialog;
	/**
	 * Holds RecordHeader objects from the last page request. When it is null, entry.items supplies
	 * Integer keys that are looked up in ResourceCache under key 9. reload resets it.
	 */
	private Vector					filteredItems;
	/**
	 * The index of the first item on the shown page, stepped by 20 through the paging requests.
	 */
	private int						commentStart;
	/**
	 * The contentContainer index of the summary, set in setOuterBounds. The focus search after a
	 * page change starts here.
	 */
	private int						firstItemIndex;
	/**
	 * The summary's y, set in setOuterBounds. After a page change it is used to scroll the new
	 * items to the top.
	 */
	private int						itemsY;
	/**
	 * Content y of the counters row that drawInfoRow paints, taken from the layout below the
	 * creator text.
	 */
	private int						infoRowY;
	/**
	 * May be null when the cache has no entry for the selected message. rebuildContent and
	 * setOuterBounds check for that, but reload and drawInfoRow read it directly.
	 */
	public ItemData					entry;
	/**
	 * The user id from the last profile result. A later confirm on the profile prompt invites this
	 * id.
	 */
	private int						profileUserId;
	/**
	 * Set when a media request fails, so updatePreview stops asking again. Refreshing the entry or
	 * moving to another entry clears it.
	 */
	private boolean					previewFailed;



	/**
	 * Sets up the zero-margin, scrollable outer list, loads its fonts and icons, and builds the
	 * content once.
	 */
	public RecipeListScreen()
	{
		marginPacked= 0;
		paddingPacked= 0;
		scrollable= true;
		// The style and image arguments are resource indices. They are used as given.
		valueFont = ResourceLoader.getStyle(-4, -1184257);
		labelFont = ResourceLoader.getStyle(-4, -6845311);
		titleFont = ResourceLoader.getStyle(-2, -1184257);
		smallFont = ResourceLoader.getStyle(-2, -16777216);
		hintFont = ResourceLoader.getStyle(-4, -6311484);
		highlightFont = ResourceLoader.getStyle(-4, -14935532);
		pageImage = ResourceLoader.getImage(0);
		title= ResourceLoader.getText(28);
		pagesIcon= ResourceLoader.getImage(13);
		commentsIcon= ResourceLoader.getImage(4);
		ratingIcon= ResourceLoader.getImage(28);
		// The flag makes the first rebuildContent return before RadarCanvas.relayoutScreen and
		// findFirstFocusable; rebuildContent then clears it.
		firstBuild= true;
		// reload reads entry.ownerId before any null check, so PageState.selectedMessage must
		// already resolve in ResourceCache under key 4.
		reload();
	}

	/*
	 * Reloads all data
	 */
	public final void reload()
	{
		// The entry is fetched again in rebuildContent, because rebuildContent can also run on its
		// own.
		entry = (ItemData) ResourceCache.getByKey(4, PageState.selectedMessage);
		int ownerCode = PageState.mailbox.code;
		int authorId;
		// determine message ownership
		if ((authorId = entry.ownerId) != ownerCode)
		{
			// This default holds when no mailbox child matches the author.
			authorNotFriend = true;
			int folderCount = PageState.mailbox.children.size();
			for (int i = 0; i < folderCount; i++)
			{
				SerialReader testFolder;
				if ((testFolder = (SerialReader) PageState.mailbox.children
						.elementAt(i)).getInt((byte) 0) == authorId)
				{
					authorNotFriend = testFolder.getBoolean((byte) 8);
					break;
				}
			}
		}
		else
		{
			authorNotFriend = false;
		}
		// This is the index of the first item on the shown page. With commentCount 45 it is 25, and
		// addScrollArrows then shows only the backward arrow, because 25 < 45 - 20 is false.
		commentStart = Math.max(0, entry.commentCount - 20);
		// Dropping the fetched page makes the rebuild show entry.items again. commentStart was
		// reset just above.
		filteredItems = null;
		rebuildContent();
	}

	/*
	 * Rebuilds widget tree
	 */
	private void rebuildContent()
	{
		// remove all children
		clearChildren();
		// Reset because setOuterBounds tests footerBar for null before saving and restoring its
		// selection, and a bar from an earlier build must not be used.
		footerBar = null;
		// *** Title ***
		String tabTitle = StoreSettings.getTabTitle();
		// The title bar and the separator are children 0 and 1 of this list. setOuterBounds reads
		// child 1 as the separator, so they must be added first and in this order.
		titleBar = new WrappedText(titleFont, tabTitle, 1);
		addChild(titleBar);
		// add separator
		Widget child = new Widget();
		child.setColors(-16777216, -16777216);
		addChild(child);
		//*** Background image left and right to the title
		int halfWidth = pageImage.getWidth() >> 1;
		int height = pageImage.getHeight();
		// Both arrows are recreated on every build, even when neither is added as a child below.
		rightArrow = new ImageItem();
		rightArrow.setImageRegion(pageImage, halfWidth, 0, halfWidth, height);
		leftArrow = new ImageItem();
		leftArrow.setImageRegion(pageImage, 0, 0, halfWidth, height);

		// *** Content lists ***
		contentContainer = new ListView();
		contentContainer.marginPacked= 0;
		contentContainer.paddingPacked= 0;
		contentContainer.scrollable= true;
		addChild(contentContainer);
		// image
		previewCanvas = new ImageItem();
		// The preview must stay child 0. The health tile loop in setOuterBounds starts at index 1.
		contentContainer.addChild(previewCanvas);
		String dateStyle= ResourceLoader.getText(110);
		entry = (ItemData) ResourceCache.getByKey(4, PageState.selectedMessage);
		Vector menu = new Vector();
		if (entry != null)
		{
			// health images across the full width
			Image healthImage = ResourceLoader.getImage(27);
			// Enough tiles are added to reach the screen edge. With innerX 0, a screen 176 wide
			// and 16 px tiles, x runs 0, 16, …, 160, giving 11 tiles.
			int healthX = this.innerX;
			int healthWidth = healthImage.getWidth();
			for (; GameScreenCanvas.screenWidth > healthX; healthX += healthWidth)
			{
				ImageItem healthItem = new ImageItem();
				healthItem.setImage(healthImage);
				contentContainer.addChild(healthItem);
			}
			// focus image is carried over to the next button unless replaced
			Image focusImage = null;
			// create row menu container
			rowMenu = new ContainerWidget();
			// The icons share one focusable container, so moving across them stays inside the row.
			rowMenu.focusable = true;
			// delete entry
			deleteEntryButton = new ImageButton(57383);
			Image image;
			// Only the owner gets enabled delete and rotate icons. For others the button is not
			// focusable and takes the disabled image.
			if (entry.ownerId == PageState.mailbox.code)
			{
				image = ResourceLoader.getImage(5);
				focusImage = ResourceLoader.getImage(7);
			}
			else
			{
				// focusImage is not reset in this branch. For the first button it is still null.
				deleteEntryButton.focusable = false;
				image = ResourceLoader.getImage(6);
			}
			deleteEntryButton.tooltip = ResourceLoader.getText(306);
			deleteEntryButton.setImages(image, focusImage, hintFont);
			// Every button is inserted at index 0, so the final row reads left to right as like,
			// share, details, report, rotate left, rotate right, delete entry. setOuterBounds places
			// them from the right in reverse, with delete entry rightmost.
			rowMenu.insertChild(deleteEntryButton, 0);
			// rotate right
			rotateRightButton = new ImageButton(57382);
			if (entry.ownerId == PageState.mailbox.code)
			{
				image = ResourceLoader.getImage(21);
				focusImage = ResourceLoader.getImage(23);
			}
			else
			{
				rotateRightButton.focusable = false;
				image = ResourceLoader.getImage(22);
			}
			rotateRightButton.tooltip = ResourceLoader.getText(311);
			rotateRightButton.setImages(image, focusImage, hintFont);
			rowMenu.insertChild(rotateRightButton, 0);
			// rotate left
			rotateLeftButton = new ImageButton(57381);
			if (entry.ownerId == PageState.mailbox.code)
			{
				image = ResourceLoader.getImage(18);
				focusImage = ResourceLoader.getImage(20);
			}
			else
			{
				rotateLeftButton.focusable = false;
				image = ResourceLoader.getImage(19);
			}
			rotateLeftButton.tooltip = ResourceLoader.getText(310);
			rotateLeftButton.setImages(image, focusImage, hintFont);
			rowMenu.insertChild(rotateLeftButton, 0);
			// report
			reportButton = new ImageButton(57367);
			// Reporting is offered only to non-owners, and only for entries that are neither
			// hidden nor linked. Completing a report sets hidden, so the icon turns disabled on
			// the next build.
			if (entry.ownerId != PageState.mailbox.code
				&& !entry.hidden && !entry.hasLink)
			{
				image = ResourceLoader.getImage(15);
				focusImage = ResourceLoader.getImage(17);
			}
			else
			{
				reportButton.focusable = false;
				image = ResourceLoader.getImage(16);
			}
			reportButton.tooltip = ResourceLoader.getText(309);
			reportButton.setImages(image, focusImage, hintFont);
			rowMenu.insertChild(reportButton, 0);
			// details
			detailsButton = new ImageButton(57380);
			// When mediaType is neither 105 nor 118, the report button's images are reused and the
			// button stays focusable.
			if (entry.mediaType == 105)
			{
				image = ResourceLoader.getImage(29);
				focusImage = ResourceLoader.getImage(31);
				detailsButton.tooltip = ResourceLoader.getText(313);
			}
			else if (entry.mediaType == 118)
			{
				image = ResourceLoader.getImage(30);
				detailsButton.focusable = false;
			}
			detailsButton.setImages(image, focusImage, hintFont);
			rowMenu.insertChild(detailsButton, 0);
			// share
			shareButton = new ImageButton(57368);
			// This condition is the opposite of the one showSharingScreen checks, so a disabled
			// share icon matches a share action that would do nothing.
			if (!entry.isPublic && entry.ownerId != PageState.mailbox.code)
			{
				shareButton.focusable = false;
				image = ResourceLoader.getImage(25);
			}
			else
			{
				image = ResourceLoader.getImage(24);
				focusImage = ResourceLoader.getImage(26);
			}
			shareButton.tooltip = ResourceLoader.getText(312);
			shareButton.setImages(image, focusImage, hintFont);
			rowMenu.insertChild(shareButton, 0);
			// like it
			Image likeFocusImage = ResourceLoader.getImage(11);
			likeButton = new ImageButton(57366);
			Image likeImage;
			// Linked entries cannot be liked. Otherwise the image and tooltip follow entry.liked,
			// and the like action sends the inverse.
			if (entry.hasLink)
			{
				likeImage = ResourceLoader.getImage(10);
				likeButton.focusable = false;
			}
			else
			{
				if (entry.liked)
				{
					likeImage = ResourceLoader.getImage(9);
					likeButton.tooltip = ResourceLoader.getText(307);
				}
				else
				{
					likeImage = ResourceLoader.getImage(12);
					likeButton.tooltip = ResourceLoader.getText(308);
				}
			}
			likeButton.setImages(likeImage, likeFocusImage, hintFont);
			rowMenu.insertChild(likeButton, 0);
			// Focus moving past either end of the icon row wraps to the other end.
			rowMenu.wrapAround = true;
			// page arrows beside the title
			ConfigRecord page = PageState.currentPage;
			// rightArrow shows the right half of pageImage and is laid out right of the title.
			// leftArrow shows the left half and sits left of the title. Both are laid out even
			// when they are not added.
			if (page.hasNewer || PageState.currentEntryIndex > page.firstIndex)
				addChild(rightArrow);
			if (page.hasOlder || PageState.currentEntryIndex < page.lastIndex)
				addChild(leftArrow);
			// title
			if (entry.title != null && !entry.title.equals(""))
			{
				WrappedText titleText = new WrappedText(titleFont, entry.title, 4);
				contentContainer.addChild(titleText);
			}
			// date
			WrappedText dateText = new WrappedText(labelFont,
				StoreSettings.formatDate(entry.date, dateStyle), 8);
			contentContainer.addChild(dateText);
			// creator
			WrappedText creatorText = new WrappedText(labelFont, entry.label, 4);
			contentContainer.addChild(creatorText);
			// separator
			Widget separator = new Widget();
			separator.setColors(-1184257, -1184257);
			// A packed margin value that is used as given.
			separator.marginPacked= 33686018;
			contentContainer.addChild(separator);
			// health and menu row
			contentContainer.addChild(rowMenu);
			// note
			if (entry.hasLink)
			{
				ImageItem pin = new ImageItem();
				pin.setImage(ResourceLoader.getImage(8));
				contentContainer.addChild(pin);
				WrappedText note = new WrappedText(hintFont, ResourceLoader.getText(75), 4);
				note.focusable = true;
				note.selectedFont = highlightFont;
				note.selectedUrl = entry.linkUrl;
				contentContainer.addChild(note);
			}
			// summary
			int ownerCode = PageState.mailbox.code;
			int itemNumber = 0;
			boolean isOwner = entry.ownerId == ownerCode;
			// One of four summary texts is chosen from two facts: whether the entry is public and
			// whether it has any items.
			WrappedText summary = entry.isPublic
				? entry.commentCount > 0 ? new WrappedText(titleFont, ResourceLoader.getText(90), 1)
					: new WrappedText(titleFont, ResourceLoader.getText(89), 1)
				: entry.commentCount > 0 ? new WrappedText(titleFont, ResourceLoader.getText(84), 1)
					: new WrappedText(titleFont, ResourceLoader.getText(83), 1);
			contentContainer.addChild(summary);
			// items of the current page
			Vector items = filteredItems != null ? filteredItems : entry.items;
			int itemCount = items.size();
			for (int i = 0; i < itemCount; i++)
			{
				// itemNumber is 1-based and becomes the author's actionCode. handleKey subtracts 1
				// to index the same vector.
				itemNumber++;
				RecordHeader header = (RecordHeader) (items == filteredItems
					? filteredItems.elementAt(i)
					: ResourceCache.getByKey(9, ((Integer) entry.items.elementAt(i)).intValue()));
				WrappedText authorText;
				// authors other than the owner can be selected
				if (header.authorId != ownerCode && header.authorId != 0)
				{
					authorText = new WrappedText(hintFont, header.author, 4);
					authorText.actionCode = itemNumber;
					authorText.selectedFont = highlightFont;
					authorText.focusable = true;
				}
				else
				{
					authorText = new WrappedText(labelFont, header.author, 4);
				}
				contentContainer.addChild(authorText);
				WrappedText timeText = new WrappedText(labelFont,
					StoreSettings.formatDate(header.timestamp, dateStyle), 8);
				contentContainer.addChild(timeText);
				// subject
				WrappedText subjectText = new WrappedText(valueFont, header.text, true, 4);
				contentContainer.addChild(subjectText);
			}
			// scroll arrows
			addScrollArrows(commentStart, entry.commentCount, 20, -1, -2);
			// buttons
			String renameText = ResourceLoader.getText(71);
			String addText = ResourceLoader.getText(76);
			// Code 57 opens the comment dialog in handleKey. The add button's code 57384 opens the
			// message dialog.
			ImageButton renameTextButton = new ImageButton(57);
			renameTextButton.setLabel(smallFont, renameText);
			// setOuterBounds repeats this exact condition to know whether a second button follows.
			// Both places must agree.
			if (entry.ownerId != PageState.mailbox.code && !entry.hasLink && !authorNotFriend)
			{
				ImageButton addButton = new ImageButton(57384);
				addButton.setLabel(smallFont, addText);
				// both buttons in one row if they fit
				if (smallFont.getStringWidth(addText) + 2 + 2 + 4
					+ (smallFont.getStringWidth(renameText) + 2 + 2 + 4) + 4 < GameScreenCanvas.screenWidth)
				{
					footerBar = new ContainerWidget();
					footerBar.addChild(renameTextButton);
					footerBar.addChild(addButton);
					contentContainer.addChild(footerBar);
				}
				else
				{
					contentContainer.addChild(renameTextButton);
					contentContainer.addChild(addButton);
				}
			}
			else
			{
				contentContainer.addChild(renameTextButton);
			}
			// strut
			Widget strut = new Widget();
			contentContainer.addChild(strut);
			// The owner gets the option with text 73 only when there are items, and the title
			// option in every case. handleKey matches options by their text, not their position.
			if (isOwner && entry.commentCount > 0)
			{
				menu.addElement(ResourceLoader.getText(73));
				menu.addElement("-");
			}
			if (isOwner)
			{
				menu.addElement(ResourceLoader.getText(74));
				menu.addElement("-");
			}
		}
		// *** Widget menu
		menu.addElement(ResourceLoader.getText(50));
		menu.addElement("-");
		menu.addElement(ResourceLoader.getText(39));
		menu.addElement("-");
		menu.addElement(ResourceLoader.getText(56));
		menu.addElement(ResourceLoader.getText(40));
		menu.addElement("-");
		menu.addElement(ResourceLoader.getText(36));
		// handleKey case 57346 indexes this array with itemIndex, so the order here is the menu
		// order.
		options = new String[menu.size()];
		menu.copyInto(options);
		// the first build happens in the constructor
		if (firstBuild)
		{
			firstBuild= false;
			return;
		}
		RadarCanvas.relayoutScreen(this);
		findFirstFocusable();
	}

	/*
	 * Adds arrow buttons used for paging through the items
	 */
	private void addScrollArrows(
		int current,
		int total,
		int pageSize,
		int codeMin,
		int codeMax)
	{
		// Backward is offered when items precede the page, and forward when more than a page
		// follows. With current 0 and total 30, only forward appears.
		if (current > 0 || current < total - pageSize)
		{
			ContainerWidget arrows = new ContainerWidget();
			if (current > 0)
			{
				WrappedText backward = new WrappedText(
					ResourceLoader.getStyle(-3, -6311484),
					ResourceLoader.getText(243),
					4);
				backward.actionCode = codeMin;
				backward.focusable = true;
				backward.selectedFont = ResourceLoader.getStyle(-3, -14935532);
				arrows.addChild(backward);
			}
			if (current < total - pageSize)
			{
				WrappedText forward = new WrappedText(
					ResourceLoader.getStyle(-3, -6311484),
					ResourceLoader.getText(241),
					8);
				forward.actionCode = codeMax;
				forward.focusable = true;
				forward.selectedFont = ResourceLoader.getStyle(-3, -14935532);
				arrows.addChild(forward);
			}
			if (arrows.getChildCount() > 0) contentContainer.addChild(arrows);
		}
	}

	/*
	 * Lays out arrow buttons used for paging through the items
	 *
	 * @return y coordinate below the row, or 0 if there is no row
	 */
	private int layoutScrollArrows(
		int y,
		int center,
		int index,
		int current,
		int total,
		int pageSize)
	{
		// Returns 0 when there is no arrow row, so the caller knows not to consume a child index.
		int bottom = 0;
		// This must be the same test as in addScrollArrows, or the child at index would not be the
		// arrow container.
		if (current > 0 || current < total - pageSize)
		{
			ContainerWidget arrows = (ContainerWidget) contentContainer.getChild(index);
			if (current > 0)
			{
				WrappedText backward = (WrappedText) arrows.getChild(0);
				backward.setOuterBounds(innerX, y, center, Integer.MAX_VALUE);
			}
			if (current < total - pageSize)
			{
				// Forward is taken as the last child because backward may be missing. Each arrow
				// takes half the width, with forward starting at the centre.
				WrappedText forward = (WrappedText) arrows.getChild(arrows.getChildCount() - 1);
				forward.setOuterBounds(innerX + center, y, center, Integer.MAX_VALUE);
			}
			arrows.setOuterBounds(innerX, y, innerWidth, Integer.MAX_VALUE);
			bottom = arrows.getBottom() + 4;
		}
		return bottom;
	}

	public final void setOuterBounds(int x, int y, int width, int height)
	{
		// Children are placed by fixed index and position here. Any change to the build order in
		// rebuildContent must be mirrored in this method.
		super.setOuterBounds(x, y, width, height);
		// title bar
		titleBar.setOuterBounds(this.innerX, innerY, innerWidth, valueFont.getHeight());
		// separator
		Widget separator = getChild(1);
		separator.setOuterBounds(this.innerX, titleBar.getBottom(), innerWidth, 1);
		// page arrows beside the title
		int hWidth = pageImage.getWidth() >> 1;
		int imageHeight = pageImage.getHeight();
		// The shift binds after the subtraction, so the arrows are centred on the title bar. A 16
		// px bar with a 10 px image gives an offset of 3.
		int titleOffset = titleBar.y + (titleBar.height - imageHeight >> 1);
		// Each arrow leaves a gap of one half-width beside the title. The left one starts two
		// half-widths before the title's x.
		rightArrow.layout(titleBar.getRight() + hWidth, titleOffset, hWidth, imageHeight);
		leftArrow.layout(titleBar.x - (hWidth << 1), titleOffset, hWidth, imageHeight);
		// layout list with contents
		int currentY = titleBar.getBottom() + 1;
		contentContainer.layout(this.innerX, currentY, innerWidth, innerY + innerHeight - currentY);
		// layout preview
		if (previewCanvas.width == 0 && previewCanvas.height == 0)
			previewCanvas.layout(this.innerX, contentContainer.y, innerWidth, innerWidth * 3 / 4);
		else
			previewCanvas.setImage((Image) null);
		activePreview= null;
		if (entry != null)
		{
			// health images
			Image healthImage = ResourceLoader.getImage(27);
			int healthX = this.innerX;
			int healthWidth = healthImage.getWidth();
			int healthHeight = healthImage.getHeight();
			Widget healthItem = null;
			int childIndex;
			// The loop consumes consecutive ImageItems from index 1, which are exactly the tiles.
			// It stops at the first text child. The icon row's y comes from the last tile, so at
			// least one tile must exist.
			for (childIndex = 1; contentContainer.getChild(childIndex) instanceof ImageItem; childIndex++)
			{
				(healthItem = (ImageItem) contentContainer.getChild(childIndex)).layout(
					healthX, previewCanvas.getBottom(), healthWidth, healthHeight);
				healthX += healthWidth;
			}
			// menu icons, right to left, centered as a group of seven
			Image buttonImage = ResourceLoader.getImage(5);
			// Every icon is sized from image 5, so all seven are assumed to share its width and
			// height.
			int menuWidth = 7 * buttonImage.getWidth();
			int rowHeight = healthHeight;
			// This centres a group of seven icons. With innerWidth 176 and 20 px icons, menuWidth
			// is 140 and menuRight is 158, so delete entry lands at 138 and like at 38.
			int menuRight = innerWidth - (innerWidth - menuWidth) / 2;
			// Placement runs right to left, each icon one width left of the previous. This gives
			// the reverse of the insert order in rebuildContent.
			deleteEntryButton.layout(menuRight - buttonImage.getWidth(), healthItem.y,
				buttonImage.getWidth(), buttonImage.getHeight());
			rotateRightButton.layout(deleteEntryButton.x - buttonImage.getWidth(), healthItem.y,
				buttonImage.getWidth(), buttonImage.getHeight());
			rotateLeftButton.layout(rotateRightButton.x - buttonImage.getWidth(), healthItem.y,
				buttonImage.getWidth(), buttonImage.getHeight());
			reportButton.layout(rotateLeftButton.x - buttonImage.getWidth(), healthItem.y,
				buttonImage.getWidth(), buttonImage.getHeight());
			detailsButton.layout(reportButton.x - buttonImage.getWidth(), healthItem.y,
				buttonImage.getWidth(), buttonImage.getHeight());
			shareButton.layout(detailsButton.x - buttonImage.getWidth(), healthItem.y,
				buttonImage.getWidth(), buttonImage.getHeight());
			likeButton.layout(shareButton.x - buttonImage.getWidth(), healthItem.y,
				buttonImage.getWidth(), buttonImage.getHeight());
			// layout menu row
			rowMenu.layout(this.innerX, healthItem.y, innerWidth, rowHeight);
			// title
			int rowY = healthItem.getBottom();
			if (entry.title != null && !entry.title.equals(""))
			{
				Widget titleText = (WrappedText) contentContainer.getChild(childIndex);
				titleText.setOuterBounds(this.innerX + 2, rowY, innerWidth - 4, Integer.MAX_VALUE);
				rowY = titleText.getBottom();
				childIndex++;
			}
			// date
			WrappedText dateText = (WrappedText) contentContainer.getChild(childIndex);
			dateText.setOuterBounds(this.innerX + 2, rowY, innerWidth - 4, Integer.MAX_VALUE);
			childIndex++;
			// creator
			Widget creatorText = (WrappedText) contentContainer.getChild(childIndex);
			creatorText.setOuterBounds(this.innerX + 2, rowY, innerWidth - 4, Integer.MAX_VALUE);
			// The counters row sits 4 px below the creator. The next content starts one icon
			// height and another 4 px lower.
			int infoY = creatorText.getBottom() + 4;
			childIndex++;
			infoRowY = infoY;
			int nextY = infoY + (commentsIcon.getHeight() + 4);
			boolean twoLines = false;
			if (entry.hasLink)
			{
				// Only the combined length of this string is used, to estimate the width of the
				// counters.
				String counters = new StringBuffer().append(Integer.toString(entry.slot))
					.append(Integer.toString(entry.likeCount))
					.append(Integer.toString(entry.commentCount)).toString();
				int iconsWidth = pagesIcon.getWidth() + ratingIcon.getWidth() + commentsIcon.getWidth();
				// Counter digits are estimated at 6 px each. Slot 3, likeCount 12 and commentCount 45 give
				// "31245", which is 30 px plus the icons.
				int countersWidth = iconsWidth + counters.length() * 6;
				int rowWidth = countersWidth + (ResourceLoader.getImage(8).getWidth() + 4);
				// note doesn't fit beside the counters
				if (innerWidth - rowWidth < hintFont.getStringWidth(ResourceLoader.getText(75)))
				{
					twoLines = true;
					nextY += hintFont.getHeight();
				}
			}
			// separator
			Widget lineSeparator = contentContainer.getChild(childIndex);
			lineSeparator.setOuterBounds(this.innerX, nextY, innerWidth, 5);
			nextY += 5;
			// skip separator and menu row
			childIndex++;
			childIndex++;
			if (entry.hasLink)
			{
				// The pin sits 4 px under the creator. The note goes either to its right, centred
				// vertically on it, or below it when it does not fit. A 16 px pin with a 12 px
				// font centres at offset 2.
				ImageItem pin = (ImageItem) contentContainer.getChild(childIndex);
				pin.layout(creatorText.x, creatorText.getBottom() + 4,
					pin.image.getWidth(), pin.image.getHeight());
				childIndex++;
				Widget note = (WrappedText) contentContainer.getChild(childIndex);
				childIndex++;
				int noteX, noteY, noteOffset;
				if (twoLines)
				{
					noteX = this.innerX + 2;
					noteY = pin.getBottom();
					noteOffset = 4;
				}
				else
				{
					noteX = pin.getRight() + 4;
					noteY = pin.y;
					noteOffset = (pin.height - hintFont.getHeight()) / 2;
				}
				note.setOuterBounds(noteX, noteY + noteOffset, Integer.MAX_VALUE, Integer.MAX_VALUE);
			}
			// summary
			Widget summary = (WrappedText) contentContainer.getChild(childIndex);
			// itemsY and firstItemIndex are recorded here for the page-change tick in handleKey.
			// The focus search starts at the summary.
			summary.setOuterBounds(this.innerX, nextY, innerWidth, Integer.MAX_VALUE);
			itemsY = summary.y;
			firstItemIndex = childIndex;
			int itemY = summary.getBottom() + 4;
			childIndex++;
			// items
			int itemCount = (filteredItems != null ? filteredItems : entry.items).size();
			for (int i = 0; i < itemCount; i++)
			{
				Widget authorText = (WrappedText) contentContainer.getChild(childIndex);
				childIndex++;
				Widget timeText = (WrappedText) contentContainer.getChild(childIndex);
				childIndex++;
				// Time is laid out first so its width is known. The author gets the rest: with
				// innerWidth 176 and a 50 px time, 122 px.
				timeText.setOuterBounds(this.innerX + 2, itemY, innerWidth - 4, Integer.MAX_VALUE);
				// author takes the width left beside the time
				authorText.setOuterBounds(this.innerX + 2, itemY, innerWidth - 4 - timeText.width, Integer.MAX_VALUE);
				int subjectY = authorText.getBottom();
				Widget subjectText = (WrappedText) contentContainer.getChild(childIndex);
				subjectText.setOuterBounds(this.innerX + 2, subjectY, innerWidth - 4, Integer.MAX_VALUE);
				// Each item starts 4 px below the previous subject.
				itemY = subjectText.getBottom();
				childIndex++;
				itemY += 4;
			}
			// arrows, if needed
			int arrowsBottom;
			if ((arrowsBottom = layoutScrollArrows(itemY, innerWidth >> 1, childIndex,
					commentStart, entry.commentCount, 20)) != 0)
			{
				// The arrow row takes one child index, but only when it was created.
				childIndex++;
				itemY = arrowsBottom;
			}
			// buttons, either alone or inside the footer bar
			Widget firstButton;
			// A bare ImageButton means the buttons were added separately. Otherwise they sit
			// inside the footer bar, and the bar's index is consumed later in the one-row branch.
			if (contentContainer.getChild(childIndex) instanceof ImageButton)
			{
				firstButton = (ImageButton) contentContainer.getChild(childIndex);
				childIndex++;
			}
			else
			{
				firstButton = (ImageButton) ((ContainerWidget) contentContainer.getChild(childIndex)).getChild(0);
			}
			// The bounds are first set to the full width to learn the button's natural size. It is
			// then placed again, centred.
			firstButton.setOuterBounds(this.innerX, itemY, innerWidth, Integer.MAX_VALUE);
			int bottom;
			if (entry.ownerId != PageState.mailbox.code && !entry.hasLink && !authorNotFriend)
			{
				Widget secondButton;
				if (contentContainer.getChild(childIndex) instanceof ImageButton)
				{
					secondButton = (ImageButton) contentContainer.getChild(childIndex);
					childIndex++;
				}
				else
				{
					secondButton = (ImageButton) ((ContainerWidget) contentContainer.getChild(childIndex)).getChild(1);
				}
				secondButton.setOuterBounds(this.innerX, itemY, innerWidth, Integer.MAX_VALUE);
				int rowWidth;
				if ((rowWidth = firstButton.width + secondButton.width + 4) < innerWidth)
				{
					// center both in one row
					int rowX = innerWidth - rowWidth >> 1;
					firstButton.layout(rowX, firstButton.y, firstButton.width, firstButton.height);
					secondButton.layout(firstButton.getRight() + 4, secondButton.y,
						secondButton.width, secondButton.height);
					Widget bar = (ContainerWidget) contentContainer.getChild(childIndex);
					bar.layout(rowX, firstButton.y, rowWidth, firstButton.height);
					bottom = bar.getBottom();
					childIndex++;
				}
				else
				{
					firstButton.layout(this.innerX + (innerWidth - firstButton.width >> 1),
						firstButton.y, firstButton.width, firstButton.height);
					secondButton.layout(this.innerX + (innerWidth - secondButton.width >> 1),
						firstButton.getBottom() + 4, secondButton.width, secondButton.height);
					bottom = secondButton.getBottom();
				}
			}
			else
			{
				firstButton.layout(this.innerX + (innerWidth - firstButton.width >> 1),
					firstButton.y, firstButton.width, firstButton.height);
				bottom = firstButton.getBottom();
			}
			// strut
			Widget strut = contentContainer.getChild(childIndex);
			// The strut only extends the content height by 4 px below the buttons.
			strut.setOuterBounds(this.innerX, bottom, 0, 4);
		}
		// keep selections while the list is resized
		int menuValue = rowMenu.getValue();
		rowMenu.loseFocus();
		int footerValue = 0;
		if (footerBar != null)
		{
			footerValue = footerBar.getValue();
		}
		super.onChanged();
		contentContainer.findFirstFocusable();
		rowMenu.select(menuValue, -1);
		if (footerBar != null)
		{
			footerBar.select(footerValue, -1);
			// select can give focus to the bar. If the bar was not focused before, it is made to
			// lose focus again.
			if (!footerBar.focused) footerBar.loseFocus();
		}
		// The preview is refreshed last, because updatePreview may resize it and ask for another
		// layout.
		updatePreview(false);
	}

	/*
	 * Updates the preview area
	 */
	private void updatePreview(boolean keepImage)
	{
		Image shown = null;
		int imageRank= 0;
		// The cache is looked up by mediaId. imageRank stays 0 without an entry, and 0 prevents
		// any request below.
		if (entry != null) shown = ImageCache.getIcon(imageRank= entry.mediaId);
		boolean approximate= false;
		int width= innerWidth;
		int height= width * 3 / 4;
		// uncached
		if (shown == null)
		{
			// keepImage reuses the current picture while waiting. Otherwise a black 4:3
			// placeholder of the inner width is drawn, and approximate marks it as not the real
			// image.
			if (keepImage) shown = previewCanvas.image;
			else
			{
				shown = Image.createImage(width, height);
				Graphics graph= shown.getGraphics();
				graph.setColor(0);
				// fill with solid black
				graph.fillRect(0, 0, width, height);
			}
			approximate= true;
		}
		// cached
		else
		{
			// A cached image keeps its own size, and the preview is resized to match it.
			width= shown.getWidth();
			height= shown.getHeight();
		}
		// When the sizes already match, the image is shown and the method ends. When they differ,
		// the preview is resized and a relayout runs. That layout calls this method again, and
		// then the sizes match.
		if (previewCanvas.width == width
			&& previewCanvas.height == height)
		{
			previewCanvas.setImage(shown);
			// request the image if it isn't cached yet
			if (approximate && !previewFailed && imageRank != 0)
			{
				Image overlay;
				// ImageCache.allocate may return an image that the preview tiles into while the
				// fetch runs.
				if (!keepImage && (overlay= ImageCache.allocate(imageRank)) != null)
				{
					previewCanvas.startTiling(overlay);
				}
				// The requested size is square, the inner width on both sides. The tick in
				// handleKey under STATE_IMAGE picks up the result.
				ActionHandler.submit(RequestFactory.getMedia(PageState.session,
						entry.id, width, width,
						PageState.imageFormat));
				state = STATE_IMAGE;
			}
			return;
		}
		// resize and layout again
		previewCanvas.layout(innerWidth - width >> 1, previewCanvas.y, width, height);
		RadarCanvas.relayoutScreen(this);
	}

	/**
	 * These four methods answer for contentContainer, so the outer list's scrolling follows the
	 * inner one.
	 */
	public final int getScrollY()
	{
		return contentContainer.getScrollY();
	}

	public final int getViewHeight()
	{
		return contentContainer.getViewHeight();
	}

	public final int getContentHeight()
	{
		return contentContainer.getContentHeight();
	}

	public final int getValue()
	{
		return contentContainer.getValue();
	}

	/*
	 * Restores selection and scrolls it into view.
	 * 
	 * @param selection
	 *            the selection, or -1 if none
	 * @param hint
	 *            a hint on how to focus it
	 */
	public final void select(int selection, int hint)
	{
		if (contentContainer != null)
		{
			// The selection is made first. The scroll changes only when the selected widget lies
			// partly outside the visible range.
			contentContainer.select(selection, hint);
			Widget selected = contentContainer.getSelected();
			if (selected != null &&
				(selected.y <
					contentContainer.y + contentContainer.getScrollY() ||
					selected.getBottom() >
						contentContainer.y + contentContainer.getScrollY() +
							contentContainer.getViewHeight()))
			{
				// This centres the widget in the view, clamped between 0 and the maximum scroll.
				// With view 200, a 20 px widget at y 500 and the container at 40, y = 500 − 90 −
				// 40 = 370.
				int y = selected.y -
						(contentContainer.getViewHeight() - selected.height >> 1)
						- contentContainer.y;
				int max =
					Math.max(0, Math.min(
						contentContainer.getContentHeight()
							- contentContainer.getViewHeight(), y));
				contentContainer.scrollY = max;
			}
		}
	}

	// *** Utilities ***/

	/*
	 * Refreshes the entry
	 */
	private void refreshEntry()
	{
		// The tick under STATE_E pops the wait screen pushed here and reloads the entry.
		ActionHandler.submit(RequestFactory.getEntry(
			PageState.session,
			PageState.selectedMessage));
		// show wait screen
		GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(244)));
		// clean up
		Integer rank= new Integer(entry.mediaId);
		ResourceCache.sizedObjects.remove(rank);
		ResourceCache.otherObjects.remove(rank);
		state = STATE_E;
		previewFailed= false;
	}

	/*
	 * Shows the sharing screen
	 */
	private void showSharingScreen()
	{
		// Only public or owned entries open the detail screen. The media fetch is skipped when
		// ImageCache.allocate already returns an image.
		if (entry.isPublic || entry.ownerId == PageState.mailbox.code)
		{
			if (ImageCache.allocate(entry.mediaId) == null)
			{
				ActionHandler.submit(RequestFactory.getThumbnails(PageState.session,
						new int[]
						{
							entry.mediaId
						}, PageState.thumbWidth, PageState.thumbHeight,
						PageState.imageFormat));
			}
			// The detail screen receives this screen as well as the entry.
			GameScreenCanvas.pushScreen(new DetailScreen(entry, this));
		}
	}

	/*
	 * Shows the comment dialog
	 */
	private void showCommentDialog()
	{
		// The empty second argument is the editable subtitle that confirm reads back. Tags 0 and 1
		// trim it and reject it when empty.
		activeDialog = new TitledSubtitlePanel(
			ResourceLoader.getText(71),
			"",
			200,
			0,
			ResourceLoader.getText(57),
			ResourceLoader.getText(29));
		// dialogTag is the tag that the confirm handler in handleKey switches on: 0
		// comment, 1 message, 2 title, 3 and 7 prompts from the icon row, 4 invite prompt, 5 page
		// list, 6 mail.
		activeDialog.dialogTag = 0;
		GameScreenCanvas.pushScreen(activeDialog);
	}

	/*
	 * Shows the message dialog
	 */
	private void showMessageDialog()
	{
		activeDialog = new TitledSubtitlePanel(
			ResourceLoader.formatText(102, entry.label),
			"",
			200,
			0,
			ResourceLoader.getText(57),
			ResourceLoader.getText(29));
		activeDialog.dialogTag = 1;
		GameScreenCanvas.pushScreen(activeDialog);
	}

	/*
	 * Shows the title dialog
	 */
	private void showTitleDialog()
	{
		// The title dialog starts with the current title, or empty text when there is none.
		activeDialog = new TitledSubtitlePanel(
			ResourceLoader.getText(74),
			entry.title != null ? entry.title : "",
			70,
			0,
			ResourceLoader.getText(57),
			ResourceLoader.getText(29));
		activeDialog.dialogTag = 2;
		GameScreenCanvas.pushScreen(activeDialog);
	}

	// *** Events ***/

	/*
	 * Paints the content
	 * 
	 * @param graphics
	 *            the destination graphics context
	 */
	public final void paintContent(Graphics graphics)
	{
		super.paintContent(graphics);
		// Clipping to the inner list keeps the counters, which scroll with the content, from
		// painting over the title bar.
		contentContainer.setClipRect(graphics, contentContainer.x,
											   contentContainer.y,
											   contentContainer.width,
											   contentContainer.height);
		// paint info row
		drawInfoRow(graphics);
		contentContainer.restoreClip(graphics);
	}

	/*
	 * Paints the counters row, right to left
	 * 
	 * @param graphics
	 *            the destination graphics context
	 */
	private void drawInfoRow(Graphics graphics)
	{
		// Pairs each icon with a count from right to left: pagesIcon with likeCount, commentsIcon
		// with commentCount and ratingIcon with slot. Each pair starts 4 px left of the previous
		// number.
		String levelText = Integer.toString(entry.likeCount);
		String weightText = Integer.toString(entry.commentCount);
		String slotText = Integer.toString(entry.slot);
		int right = innerX + innerWidth - 4;
		// The row scrolls with the content because the inner list's scroll offset is subtracted.
		// Anchor 20 is Graphics.TOP | LEFT.
		int y = infoRowY - contentContainer.getScrollY();
		int offset = right - pagesIcon.getWidth();
		graphics.drawImage(pagesIcon, offset, y, 20);
		int left = MessageItem.drawNumber(graphics, this, levelText, offset, y + 2, false);
		left -= 4;
		offset = left - commentsIcon.getWidth();
		graphics.drawImage(commentsIcon, offset, y, 20);
		left = MessageItem.drawNumber(graphics, this, weightText, offset, y + 2, false);
		left -= 4;
		offset = left - ratingIcon.getWidth();
		graphics.drawImage(ratingIcon, offset, y, 20);
		MessageItem.drawNumber(graphics, this, slotText, offset, y + 2, false);
	}

	/*
	 * Handles key events; key code 0 is a tick that polls the pending request.
	 */
	public final boolean handleKey(
		int now,
		int elapsed,
		int keyCode,
		int itemIndex)
	{
		boolean passedUp;
		// The inner list gets the key first. This screen acts only when the key was not handled
		// there.
		if (!(passedUp = contentContainer.handleKey(now, elapsed, keyCode, itemIndex)))
		{
			if (keyCode != 0)
			{
				switch (keyCode)
				{
				// Key codes 53 and 55 have no button on this screen and act directly. 57 and 57384
				// are the footer button codes.
				case 53:
					refreshEntry();
					passedUp= true;
				break;
				case 55:
					showSharingScreen();
					passedUp= true;
				break;
				case 57:
					showCommentDialog();
					passedUp= true;
				break;
				case 57384:
					showMessageDialog();
					passedUp= true;
				break;
				// confirm
				case 57344:
					if (activeDialog != null && keyCode != 0)
					{
						// A confirm with no request, such as empty text or tag 4 without a label,
						// leaves the dialog open or pops it without sending anything.
						int tag = activeDialog.dialogTag;
						EncodedObject request= null;
						int msgTag= 0;
						switch (tag)
						{
						// comment
						case 0:
							{
								String comment=
									((TitledSubtitlePanel) activeDialog).getSubtitle().trim();
								if (comment.equals(""))
								{
									RadarCanvas.showAlert(ResourceLoader.getText(104),
										ResourceLoader.getText(77));
								}
								else
								{
									request= RequestFactory.addComment(
										PageState.session,
										PageState.selectedMessage,
										comment,
										2);
									msgTag= 67;
								}
							}
						break;
						// message
						case 1:
							{
								String comment=
									((TitledSubtitlePanel) activeDialog).getSubtitle().trim();
								if (comment.equals(""))
								{
									RadarCanvas.showAlert(ResourceLoader.getText(104),
										ResourceLoader.getText(101));
								}
								else
								{
									request= RequestFactory.addComment(
										PageState.session,
										PageState.selectedMessage,
										comment,
										4);
									msgTag= 69;
								}
							}
						break;
						// title
						case 2:
							// The title text is sent untrimmed, and empty text is allowed.
							request= RequestFactory.setEntryTitle(
								PageState.session,
								PageState.selectedMessage,
								((TitledSubtitlePanel) activeDialog).getSubtitle());
							msgTag= 99;
						break;
						case 3:
							{
								ConfigRecord page= PageState.currentPage;
								int target;
								// the selected entry is the anchor: use the next one instead
								if ((target = page.newestEntryId) == PageState.selectedMessage)
								{
									int next;
									target = (next = page.firstIndex + 1) <= page.lastIndex
										? ((ItemData) ResourceCache.get(
											(Integer) page.entries.elementAt(next))).id
										: 0;
								}
								request= RequestFactory.deleteEntry(
									PageState.session,
									PageState.selectedMessage,
									3,
									10,
									PageState.groupId,
									PageState.folderId,
									PageState.filter,
									PageState.viewFilter,
									target,
									9);
								msgTag= 79;
							}
						break;
						case 4:
							// A prompt without a label is simply closed. Otherwise confirm sends
							// an invite for the user from the last profile result.
							if (activeDialog.label == null)
							{
								GameScreenCanvas.popScreen();
								activeDialog= null;
							}
							else
							{
								request= RequestFactory.inviteByUserId(PageState.session, profileUserId);
								msgTag= 86;
							}
						break;
						// mail dialog
						case 6:
							{
								TitledSubtitlePanel dialog= (TitledSubtitlePanel) activeDialog;
								String subject= dialog.getSubtitle();
								boolean cover= dialog.isToggled();
								request= RequestFactory.sendByEmail(PageState.session,
									entry.id,
									subject,
									"",
									cover);
								msgTag= 95;
							}
						break;
						case 7:
							request= RequestFactory.reportEntry(PageState.session,
								entry.id,
								"");
							msgTag= 92;
						break;
						}
						if (request != null)
						{
							// The dialog stays pushed under the wait screen. The tick under
							// STATE_E pops both on success, or only the wait screen on error.
							ActionHandler.submit(request);
							state = STATE_E;
							GameScreenCanvas.pushScreen(new ToggleRowPanel(
								ResourceLoader.getText(msgTag)));
						}
					}
					else if (activeDialog != null)
					{
						GameScreenCanvas.popScreen();
						if (activeDialog.dialogTag == 5) reload();
						activeDialog= null;
					}
					else
					{
						previewCanvas.setImage((Image) null);
						activePreview= null;
						RadarCanvas.setView(PageState.lastView);
					}
					passedUp= true;
				break;
				// cancel
				case 57345:
					// Cancel is handled only while a dialog is open. Closing the page list view
					// (tag 5) reloads the entry.
					if (activeDialog != null)
					{
						GameScreenCanvas.popScreen();
						if (activeDialog.dialogTag == 5) reload();
						activeDialog= null;
						passedUp= true;
					}
				break;
				case 57346:
					{
						String option;
						// Options are matched by their text. Any text not handled here returns
						// without handling, so the caller can process it.
						if ((option = options[itemIndex]).equals(ResourceLoader.getText(50)))
						{
							refreshEntry();
						}
						else if (option.equals(ResourceLoader.getText(73)))
						{
							activeDialog= new PageListView(entry);
							activeDialog.dialogTag= 5;
							GameScreenCanvas.pushScreen(activeDialog);
						}
						else
						{
							if (!option.equals(ResourceLoader.getText(74)))
							{
								return passedUp;
							}
							showTitleDialog();
						}
						passedUp= true;
					}
				break;
				case 57365:
					// itemIndex -1 and -2 come from the arrow actionCodes. Any other value is a
					// 1-based item number from an author text.
					if (itemIndex == -1)
					{
						// previous page of items
						int start = Math.max(0, commentStart - 20);
						int length = commentStart - start;
						EncodedObject request = RequestFactory.getComments(PageState.session,
							entry.id, start, length);
						state = STATE_CMMTS_OLD;
						ActionHandler.submit(request);
						GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237), false));
					}
					else if (itemIndex == -2)
					{
						// next page of items
						int start = Math.min(entry.commentCount - 20, commentStart + 20);
						EncodedObject request = RequestFactory.getComments(PageState.session,
							entry.id, start, 20);
						state = STATE_CMMTS_NEW;
						ActionHandler.submit(request);
						GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237), false));
					}
					else
					{
						// itemIndex − 1 indexes the same vector that rebuildContent used to number
						// the authors.
						RecordHeader header = (RecordHeader) (filteredItems != null
							? filteredItems.elementAt(itemIndex - 1)
							: ResourceCache.getByKey(9,
								((Integer) entry.items.elementAt(itemIndex - 1)).intValue()));
						ActionHandler.submit(RequestFactory.getFriendData(
							PageState.session, header.authorId));
						GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(81)));
						state = STATE_PROFILE;
					}
					passedUp= true;
				break;
				// like it
				case 57366:
					if (entry != null)
					{
						// The request asks for the opposite of the current like flag. The tick
						// under STATE_LIKIT rebuilds the content and keeps the scroll position.
						ActionHandler.submit(RequestFactory.setLikeIt(
							PageState.session,
							PageState.selectedMessage,
							!entry.liked));
						state = STATE_LIKIT;
						GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(272)));
					}
				break;
				case 57380:
					GameScreenCanvas.pushScreen(new ImageLoaderScreen(entry, this));
					passedUp= true;
				break;
				case 57367:
					activeDialog= new PromptForm(ResourceLoader.getText(103),
						ResourceLoader.getText(93), ResourceLoader.getText(48),
						ResourceLoader.getText(29), false);
					activeDialog.dialogTag= 7;
					GameScreenCanvas.pushScreen(activeDialog);
					passedUp= true;
				break;
				case 57368:
					showSharingScreen();
					passedUp= true;
				break;
				case 57381:
					// Direction 0 and 1 distinguish the two rotate icons. The result is fetched as
					// a square of the inner width, and only the sized copy is evicted so the
					// preview is fetched again.
					ActionHandler.submit(RequestFactory.rotateMedia(
						PageState.session,
						entry.id, 0, innerWidth,
						innerWidth,
						PageState.imageFormat));
					GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(94)));
					ResourceCache.sizedObjects.remove(new Integer(entry.mediaId));
					state = STATE_IMAGE;
					passedUp= true;
				break;
				case 57382:
					ActionHandler.submit(RequestFactory.rotateMedia(
						PageState.session,
						entry.id, 1, innerWidth,
						innerWidth,
						PageState.imageFormat));
					GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(94)));
					ResourceCache.sizedObjects.remove(new Integer(entry.mediaId));
					state = STATE_IMAGE;
					passedUp= true;
				break;
				case 57383:
					activeDialog= new PromptForm(ResourceLoader.getText(103),
						ResourceLoader.getText(78), ResourceLoader.getText(48),
						ResourceLoader.getText(29), false);
					activeDialog.dialogTag= 3;
					GameScreenCanvas.pushScreen(activeDialog);
					passedUp= true;
				break;
				default:
					if (!GameScreenCanvas.isCustomKey(keyCode))
					{
						// itemIndex 2 moves one position forward and 5 moves one back. A changed
						// selection reloads at once. An unchanged one that selectPosition still
						// reports as available needs a page fetch first.
						if (itemIndex == 2)
						{
							// next entry
							if (leftArrow != null)
							{
								activePreview= null;
								int selected= PageState.selectedMessage;
								boolean available= PageState.selectPosition(PageState.currentEntryIndex + 1);
								if (PageState.selectedMessage != selected)
								{
									// The pending request is stopped and the state reset, so a
									// tick does not apply an old result to the new entry.
									ActionHandler.stop();
									state = 0;
									previewFailed= false;
									reload();
								}
								// the next entry must be fetched first
								else if (available)
								{
									ConfigRecord page= PageState.currentPage;
									EncodedObject request;
									int nextState;
									// A page holding three entries is refreshed around its newest
									// id under STATE_CE. Otherwise the older page is fetched under
									// STATE_CS.
									if (page.entries.size() == 3)
									{
										request= RequestFactory.refreshEntries(PageState.session,
											PageState.groupId, PageState.folderId,
											PageState.filter, PageState.viewFilter,
											page.newestEntryId, 9);
										nextState = STATE_CE;
									}
									else
									{
										request= RequestFactory.getEntries(PageState.session,
											PageState.groupId, PageState.folderId,
											PageState.filter, PageState.viewFilter,
											page.oldestEntryId, 9, "OLDER");
										nextState = STATE_CS;
									}
									state = nextState;
									ActionHandler.submit(request);
									GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237)));
								}
								passedUp= true;
							}
						}
						else if (itemIndex == 5 && rightArrow != null)
						{
							// previous entry
							activePreview= null;
							int selected= PageState.selectedMessage;
							boolean available= PageState.selectPosition(PageState.currentEntryIndex - 1);
							if (PageState.selectedMessage != selected)
							{
								ActionHandler.stop();
								state = 0;
								previewFailed= false;
								reload();
							}
							else if (available)
							{
								ConfigRecord page= PageState.currentPage;
								ActionHandler.submit(RequestFactory.getEntries(PageState.session,
									PageState.groupId, PageState.folderId,
									PageState.filter, PageState.viewFilter,
									page.newestEntryId, 9, "NEWER"));
								GameScreenCanvas.pushScreen(new ToggleRowPanel(ResourceLoader.getText(237)));
								state = STATE_CS;
							}
							passedUp= true;
						}
					}
				}
			}
			else if (state == STATE_IMAGE)
			{
				int message;
				// Status below 2 means pending, 2 done, and above 2 an error code for
				// RadarCanvas.showNotice.
				if ((message= ActionHandler.status()) < 2)
				{
					// still loading: animate the spinner on the preview
					if (!(GameScreenCanvas.peekScreen() instanceof ToggleRowPanel))
					{
						try
						{
							// Image.getGraphics throws for immutable images. The empty catch lets
							// the spinner be skipped in that case and on any other failure.
							BusyIndicator.paintSpinner(previewCanvas.image.getGraphics(),
								previewCanvas.width >> 1, previewCanvas.height >> 1,
								System.currentTimeMillis());
						}
						catch (Exception e)
						{
						}
					}
				}
				else if (message == 2)
				{
					if (GameScreenCanvas.peekScreen() instanceof ToggleRowPanel) GameScreenCanvas.popScreen();
					state = 0;
					// keep selection and scroll position
					int scrollY= contentContainer.getScrollY();
					int contentHeight= contentContainer.getContentHeight();
					int value= contentContainer.getValue();
					updatePreview(true);
					contentContainer.select(value, -1);
					if (contentHeight != contentContainer.getContentHeight())
					{
						scrollY += contentContainer.getContentHeight() - contentHeight;
					}
					contentContainer.scrollY= scrollY;
				}
				else if (message > 2)
				{
					if (GameScreenCanvas.peekScreen() instanceof ToggleRowPanel) GameScreenCanvas.popScreen();
					state = 0;
					// A failed fetch sets previewFailed, which stops updatePreview from requesting
					// the image again.
					previewFailed= true;
					RadarCanvas.showNotice(message);
				}
			}
			else if (state == STATE_E)
			{
				int message;
				if ((message= ActionHandler.status()) == 2)
				{
					GameScreenCanvas.popScreen();
					boolean layout= true;
					if (activeDialog != null)
					{
						// pop the dialog
						GameScreenCanvas.popScreen();
						// Success pops the dialog as well. Delete (tag 3) installs the returned
						// page and mailbox record and leaves the screen. Tags 4 and 6 show an
						// alert. Report (7) marks the entry hidden. None of these except tag 7
						// reloads.
						switch (activeDialog.dialogTag)
						{
							case 3:
								{
									Vector result= (Vector) ActionHandler.takeResult();
									PageState.movePage(
										(ConfigRecord) result.elementAt(0),
										true, 0,
										PageState.mailbox.extras.indexOf(PageState.getCurrentFolder()) < 0
											? 3 : 10);
									ExtendedItemRecord record= (ExtendedItemRecord) result.elementAt(1);
									// The new mailbox record keeps the item list of the old one.
									record.items= PageState.mailbox.items;
									PageState.mailbox= record;
									RadarCanvas.setView(PageState.lastView);
									layout= false;
								}
							break;
							case 4:
								RadarCanvas.showAlert(
									ResourceLoader.getText(108),
									ResourceLoader.getText(175));
								layout= false;
							break;
							case 6:
								RadarCanvas.showAlert(
									ResourceLoader.getText(108),
									ResourceLoader.getText(175));
								layout= false;
							break;
							case 7:
								// A hidden entry gets a disabled report icon on the reload below.
								entry.hidden= true;
							break;
						}
						activeDialog= null;
					}
					state = 0;
					if (layout) reload();
				}
				else if (message > 2)
				{
					state = 0;
					GameScreenCanvas.popScreen();
					RadarCanvas.showNotice(message);
				}
			}
			else if (state != STATE_CMMTS_OLD && state != STATE_CMMTS_NEW)
			{
				// Only STATE_CS, STATE_CE, STATE_PROFILE and STATE_LIKIT are handled here. The
				// idle state 0 also reaches this branch but falls through without action.
				if (state > STATE_E)
				{
					int message;
					if ((message= ActionHandler.status()) == 2)
					{
						GameScreenCanvas.popScreen();
						if (state == STATE_PROFILE)
						{
							Vector result= (Vector) ActionHandler.takeResult();
							// The result holds five readers, in order: id, name, phone, address
							// and whether an invite is possible.
							profileUserId= ((SerialReader) result.elementAt(0)).getInt((byte) 0);
							String name= ((SerialReader) result.elementAt(1)).getString((byte) 0);
							String phone= ((SerialReader) result.elementAt(2)).getString((byte) 0);
							String address= ((SerialReader) result.elementAt(3)).getString((byte) 0);
							boolean canInvite= ((SerialReader) result.elementAt(4)).getBoolean((byte) 0);
							// compose text
							String confirmText= ResourceLoader.getText(29);
							String cancelText= null;
							StringBuffer buffer= new StringBuffer();
							buffer.append(name);
							if (phone == null)
								phone= "";
							if (address == null)
								address= "";
							// A missing phone and address are treated as empty. With neither
							// present, text 88 replaces both lines.
							if (phone.equals("") && address.equals(""))
							{
								buffer.append("\n");
								buffer.append(ResourceLoader.formatText(88, name));
							}
							else
							{
								if (!phone.equals(""))
								{
									buffer.append("\n");
									buffer.append(ResourceLoader.formatText(91, phone));
								}
								if (!address.equals(""))
								{
									buffer.append("\n");
									buffer.append(ResourceLoader.formatText(80, address));
								}
							}
							// When inviting is possible, the OK text moves to cancel and confirm
							// becomes text 43. Confirming then sends an invite for the id in
							// profileUserId.
							if (canInvite)
							{
								buffer.append("\n\n");
								buffer.append(ResourceLoader.formatText(85, name));
								cancelText= confirmText;
								confirmText= ResourceLoader.getText(43);
							}
							activeDialog= new PromptForm(
								ResourceLoader.getText(82), buffer.toString(),
								confirmText, cancelText, false);
							activeDialog.dialogTag= 4;
							GameScreenCanvas.pushScreen(activeDialog);
							state = 0;
						}
						else if (state == STATE_LIKIT)
						{
							state = 0;
							int scrollY= contentContainer.getScrollY();
							rebuildContent();
							contentContainer.scrollY= scrollY;
						}
						else
						{
							ConfigRecord page= (ConfigRecord) ActionHandler.takeResult();
							int mode= PageState.mailbox.extras.indexOf(PageState.getCurrentFolder()) < 0
								? 3 : 10;
							// Only STATE_CE moves the page with the flag set. It then advances one
							// position, since its request was made while stepping forward.
							PageState.movePage(page, state == STATE_CE, 0, mode);
							if (state == STATE_CE)
							{
								PageState.selectPosition(PageState.currentEntryIndex + 1);
							}
							PageState.lastView= 3;
							state = 0;
							previewFailed= false;
							reload();
						}
					}
					else if (message > 2)
					{
						state = 0;
						GameScreenCanvas.popScreen();
						RadarCanvas.showNotice(message);
					}
				}
			}
			else
			{
				int message;
				if ((message= ActionHandler.status()) == 2)
				{
					GameScreenCanvas.popScreen();
					// The fetched page becomes the shown items until reload clears it.
					filteredItems= (Vector) ActionHandler.takeResult();
					int focusHint;
					if (state == STATE_CMMTS_OLD)
					{
						// Old and new pages update commentStart the same way the request computed
						// start.
						commentStart -= 20;
						focusHint = 0;
					}
					else
					{
						commentStart = Math.min(entry.commentCount - 20, commentStart + 20);
						focusHint = 1;
					}
					// The rebuild runs layout through the screen's relayout, so firstItemIndex and
					// itemsY used below are the values from that layout.
					rebuildContent();
					// focus the first selectable item of the new page
					for (int i = firstItemIndex; i < contentContainer.getChildCount(); i++)
					{
						Widget selected= contentContainer.getChild(i);
						if (selected.requestFocus(focusHint))
						{
							contentContainer.select(i, focusHint);
							break;
						}
					}
					// The summary is scrolled to the top, limited to the maximum scroll. With
					// itemsY 400, innerY 40, content 900 and inner height 300, scrollY is min(600,
					// 360) = 360.
					int scrollY= Math.min(Math.max(0, contentContainer.getContentHeight()
							- contentContainer.innerHeight), itemsY - contentContainer.innerY);
					contentContainer.scrollY= scrollY;
					// The rebuild may have started a media fetch under STATE_IMAGE. That state is
					// kept so the next ticks still poll it.
					if (state != STATE_IMAGE)
						state = 0;
					return passedUp;
				}
				if (message > 2)
				{
					state = 0;
					GameScreenCanvas.popScreen();
					RadarCanvas.showNotice(message);
				}
			}
		}
		return passedUp;
	}
}
