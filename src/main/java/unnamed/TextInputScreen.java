/*
 * A text box with OK and Cancel commands. Either command wakes the thread waiting on its monitor,
 * and confirmed records whether OK was chosen. The initial text is inserted after the mode
 * constraints are set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen extends TextBox implements CommandListener {
	public Command okCommand;
	public Command cancelCommand;
	public boolean confirmed;

	public TextInputScreen(String title, String text, int maxLen, int mode) {
		super(title, "", maxLen, TextField.ANY);
		setConstraints(mode);
		insert(text, 0);
		okCommand = new Command(ResourceLoader.getText(48),
			Command.OK, 1);
		cancelCommand = new Command(ResourceLoader.getText(29),
			Command.CANCEL, 2);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// Set before notify so that the woken waiter already sees it. Cancel leaves it false, and
		// each prompt uses a new instance.
		if (c == okCommand) confirmed = true;
		synchronized (this) {
			this.notify();
		}
	}
}
