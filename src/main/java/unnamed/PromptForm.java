/*
 * Shows a three-part prompt whose behaviour is fixed at construction by kind: STANDARD, LINK
 * (opens the stored payload URL) or TOUR (answers by queuing a key). setBounds stacks title, a
 * 9-pixel divider, body and optional footer downward from offsetY. It then slides them all down so
 * the block ends at the bottom of the given area. handleKey lets the list try each key first, then
 * dispatches on kind.
 */
package unnamed;

import net.bridatro.midp.Radar;

/**
 * Bottom-anchored dialog: title, divider, body and an optional footer button. STANDARD closes on
 * ok/cancel when asked to. LINK opens payload on ok. TOUR queues 57393 or 57394.
 */
public final class PromptForm extends ListView
{
	private static final int STANDARD = 0;
	private static final int TOUR = 1;
	private static final int LINK = 2;
	
	private Widget divider;
	private WrappedText titleField;
	private WrappedText bodyField;
	private String payload;
	
	private boolean closeOnAction;

	public int kind;
	
	private int okKey;
	private int cancelKey;
	
	private ImageButton footer;
	
	private PromptForm(String title, String body, String okLabel,
	                   String cancelLabel, boolean close, int kind)
	{
		this.marginPacked = 0x2000000;
		
		this.titleField = new WrappedText(
			ResourceLoader.getStyle(-2, 0xffededff),
			title, 1);
	
		this.addChild(this.titleField);

		this.divider = new Widget();
		this.divider.setColors(0xffededff, 0xffededff);
		
		this.divider.marginPacked = 0x4000400;
		
		this.addChild(this.divider);
		
		this.bodyField = new WrappedText(
			ResourceLoader.getStyle(-4, 0xffededff),
			body, 4);
		
		this.addChild(this.bodyField);
		
		// The ok and cancel labels go into the inherited title and label fields. The prompt's own
		// title text is held only by titleField.
		this.title = okLabel;
		this.label = cancelLabel;
		this.closeOnAction = close;
		this.kind = kind;
	}
	
	public PromptForm(String title, String body, String okLabel,
	                  String cancelLabel, boolean close)
	{
		this(title, body, okLabel, cancelLabel, close, STANDARD);
	}

	public PromptForm(String title, String body, String okLabel,
	                  String cancelLabel, String payload)
	{
		// LINK prompts always pass close as false. payload is assigned after the delegating call
		// because this(...) must come first.
		this(title, body, okLabel, cancelLabel, false, LINK);

		this.payload = payload;
	}

	/**
	 * TOUR binds okLabel as ok to 57344 and cancelLabel as cancel to 57345. A null button leaves its
	 * key 0, which handleKey never receives. The footer is added only when body equals text 177,
	 * and never for text 316.
	 */
	public PromptForm(String title, String body, String cancelLabel,
	                  String okLabel)
	{
		// Labels are passed as null so each can be set below together with its key binding.
		this(title, body, null, null, false, TOUR);
		
		if ((this.title = okLabel) != null)
			this.okKey = 57344;

		if ((this.label = cancelLabel) != null)
			this.cancelKey = 57345;

		// Building this string reads PageState.mailbox.uploadAddress on every TOUR construction,
		// so mailbox must already be set.
		if (body.equals(
				ResourceLoader.formatText(316,
                                          PageState.mailbox.uploadAddress)))
			return;

		if (body.equals(ResourceLoader.getText(177)))
		{
			this.footer = new ImageButton(57376);
			this.footer.setLabel(
				ResourceLoader.getStyle(-2, 0xff000000),
				ResourceLoader.getText(44));

			this.addChild(this.footer);
		}
	}

	public final void setBounds(int offsetX, int offsetY, int width,
	                            int height)
	{
		this.titleField.setOuterBounds(offsetX, offsetY, width, height);

		int bottom = this.titleField.getBottom();

		this.divider.setOuterBounds(offsetX, bottom, width, 9);

		bottom = this.divider.getBottom();

		// The body may use whatever height remains below the divider within the given area.
		this.bodyField.setOuterBounds(offsetX, bottom, width,
		                              offsetY + height - bottom);
		
		bottom = this.bodyField.getBottom();

		if (this.footer != null)
		{
			bottom += 4;
			this.footer.setOuterBounds(offsetX, bottom, width, Integer.MAX_VALUE);
			// Centres the footer horizontally. With width 240 and a footer 80 wide, it starts 80
			// pixels right of offsetX.
			this.footer.layout(offsetX + (width - this.footer.width) / 2,
			                   this.footer.y, this.footer.width,
			                   this.footer.height);
			bottom = this.footer.getBottom();
		}

		// The prompt keeps at least a third of the given height. E.g. offsetY 0, height 300,
		// content ending at 120: newHeight is 120 and the children move down 180, ending at 300.
		// Content ending at 60 gives newHeight 100 and a shift of 200. The final layout reads
		// titleField.y after the shift, so the frame starts at the moved title.
		int newHeight = Math.max(height / 3, bottom - offsetY);
		
		// move the children back down
		this.translateChildren(0, height - newHeight);

		// do our final layout
		this.layout(offsetX, this.titleField.y, width, newHeight);
	}

	public final boolean handleKey(int now,
	                          int elapsed, int standardKey, int actionCode)
	{
		boolean handled;

		handled = super.handleKey(now, elapsed,
		                          standardKey, actionCode);

		// Key events with standardKey 0 are left to the list alone. Any other key is consumed here
		// unless the STANDARD branch returns it as unhandled.
		if (!handled && standardKey != 0)
		{
			handled = true;

			// Cancel queues 57393; ok or action 8 queues 57394; both close. The footer key 57376
			// swaps in MessageScreen(0) and sets noFriendsTipSeen.
			if (this.kind == TOUR)
			{
				// Cancel is tested before ok. actionCode 8 counts as ok even when okLabel was null
				// and okKey is 0.
				if (standardKey == this.cancelKey || standardKey == 0)
				{
					GameScreenCanvas.queueKey(57393, 0);
					
					GameScreenCanvas.popScreen();
				}
				else if (standardKey == this.okKey || actionCode == 8)
				{
					// yes
					GameScreenCanvas.queueKey(57394, 0);
					
					GameScreenCanvas.popScreen();
				}
				else
				{
					// open the message screen
					if (standardKey == 57376)
					{
						GameScreenCanvas.popScreen();
						
						GameScreenCanvas.pushScreen(
						    new MessageScreen(0));
						
						StoreSettings.noFriendsTipSeen = true;
					}
				}
			}
			else if (this.kind == LINK)
			{
				if (standardKey == 57344)
				{
					// yes
					GameScreenCanvas.popScreen();
					Radar.openUrl(this.payload);
				}
				else if (standardKey == 57345 || standardKey == 0)
				{
					// no
					GameScreenCanvas.popScreen();
				}
			}
			else if (standardKey == 57344
			         || standardKey == 57345 || standardKey == 0)
			{
				// Without closeOnAction, ok and cancel keep the prompt open and are returned as
				// unhandled.
				if (this.closeOnAction)
					GameScreenCanvas.popScreen();
				else
					handled = false;
			}
		}

		return handled;
	}
}
