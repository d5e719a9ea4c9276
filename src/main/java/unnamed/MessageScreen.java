/*
 * Builds a list screen that always shows subheading text 176. In mode 0 it also shows an
 * explanation, a field label and one editable field. In mode 0 the ok key 57344 checks the trimmed
 * input, submits an invite-by-email request through ActionHandler, sets sendState and pushes a
 * waiting panel. Later key events with standardKey 0 poll ActionHandler.getState() until it
 * returns 2 or more, which pops a screen and ends the wait. setOuterBounds relies on the children
 * being in the exact order the constructor adds them.
 */
package unnamed;

public final class MessageScreen extends ListView
{
	private int mode;
	private int sendState;
	
	private TextInputField editor;

	public MessageScreen(int mode)
	{
		this.scrollable = true;

		this.mode = mode;

		StyledFont subHeadFont;
		StyledFont inputFont;
		StyledFont textFont;
		
		this.title = ResourceLoader.getText(43);
		this.label = ResourceLoader.getText(28);

		textFont = ResourceLoader.getStyle(-4, 0xffededff);
		subHeadFont = ResourceLoader.getStyle(-2, 0xffededff);
		inputFont = ResourceLoader.getStyle(-4, 0xff000000);
		
		this.addChild(new WrappedText(subHeadFont,
			ResourceLoader.getText(176),
			1));
		
		if (mode == 0)
		{
			this.addChild(new WrappedText(textFont,
				ResourceLoader.getText(161),
				4));

			this.addChild(new WrappedText(subHeadFont,
				ResourceLoader.getText(166) + ':',
				4));

			this.editor = new TextInputField(inputFont, "", 50,
			                                  1);

			EditRow editRow = new EditRow(0, ResourceLoader.getText(166),
			                              editor);
			
			// The container returned here becomes child 3. setOuterBounds fetches it again,
			// expects its child 1 to be the EditRow, and lays it out again with the real inner
			// bounds.
			this.addChild(EditRow.layoutRow(editor, editRow,
			                             innerX, y, innerWidth,
			                             Integer.MAX_VALUE, 4));
		}
	}
	
	public final void setOuterBounds(int offsetX, int offsetY, int width,
	                                 int height)
	{
		super.setOuterBounds(offsetX, offsetY, width, height);

		int y = this.innerY;
		int spacing = 4;
		
		WrappedText wrappedText;

		// Children 1 to 3 and editor are added only in mode 0, so only that mode lays them out.
		// Each child sits 4 px below the previous one's bottom.
		wrappedText = (WrappedText)this.getChild(0);
		wrappedText.setOuterBounds(this.innerX, y, innerWidth, Integer.MAX_VALUE);
		y = wrappedText.getBottom() + spacing;

		if (mode == 0)
		{
			wrappedText = (WrappedText)this.getChild(1);
			wrappedText.setOuterBounds(this.innerX, y, innerWidth, Integer.MAX_VALUE);
			y = wrappedText.getBottom() + spacing;

			wrappedText = (WrappedText)this.getChild(2);
			wrappedText.setOuterBounds(this.innerX, y, innerWidth, Integer.MAX_VALUE);
			y = wrappedText.getBottom() + spacing;
		
			ContainerWidget editPanel;

			editPanel = (ContainerWidget)this.getChild(3);
			EditRow.layoutRow(editPanel, this.editor,
			               (EditRow)editPanel.getChild(1),
			               this.innerX, y, innerWidth, Integer.MAX_VALUE,
			               4);
		}

		// Runs only once every child has its new bounds.
		super.onChanged();
	}

	public final boolean handleKey(int now, int elapsed,
	                               int standardKey, int actionCode)
	{
		boolean handled;

		handled = super.handleKey(now, elapsed,
		                          standardKey, actionCode);

		if (!handled)
		{
			if (standardKey == 0)
			{
				// sendState is nonzero only between a submit and its outcome, so polling happens
				// only while a request is pending. getState values below 2 leave the wait in
				// place.
				if (sendState > 0 && mode == 0)
				{
					int result = ActionHandler.getState();
					
					if (result == 2)
					{
						GameScreenCanvas.popScreen();
						this.editor.setText("");
						RadarCanvas.showAlert(
						    ResourceLoader.getText(108),
						    ResourceLoader.getText(175));
						sendState = 0;
					}
					else if (result > 2)
					{
						GameScreenCanvas.popScreen();
						sendState = 0;
						// Values above 2, such as 3, are passed unchanged to showNotice.
						RadarCanvas.showNotice(result);
					}
				}
			}
			else
			{
				// Every nonzero key the list did not handle is consumed here, including keys other
				// than ok and cancel. In modes other than 0, ok does nothing else.
				handled = true;

				if (standardKey == 57344)
				{
					// ok

					if (mode == 0)
					{
						String text = this.editor.getText().trim();

						if (!text.equals("") && text.indexOf('@') >= 0)
						{
							EncodedObject request = RequestFactory.inviteByEmail(PageState.session,
									text);
							
							ActionHandler.submit(request);
							sendState = 1;
							
							GameScreenCanvas.pushScreen(new ToggleRowPanel(
									ResourceLoader.getText(169)));
						}
						else
						{
							RadarCanvas.showAlert(ResourceLoader.getText(104),
									ResourceLoader.getText(164));
						}
					}

					handled = true;
				}
				else if (standardKey == 57345
				         || standardKey == 0)
				{
					// cancel
					GameScreenCanvas.popScreen();
					
					handled = true;
				}
			}
		}

		return handled;
	}
}
