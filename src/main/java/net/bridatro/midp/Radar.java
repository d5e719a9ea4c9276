/*
 * Runs the application: the first start creates the display, the main canvas and the server base
 * URL, and every start or pause goes through resume and suspend. The static fields are shared by
 * all the other code. A hidden/transitioning pair, guarded by the instance's lock, lets only one
 * suspend or resume run at a time, while the slow work runs outside the lock. promptText swaps in
 * a text box and blocks its caller until that box reports a command.
 */
package net.bridatro.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ActionHandler;
import unnamed.GameScreenCanvas;
import unnamed.PageState;
import unnamed.RadarCanvas;
import unnamed.ResourceLoader;
import unnamed.StoreSettings;
import unnamed.TextInputScreen;

public class Radar extends MIDlet {
	public static Radar instance;
	public static Display display;
	private static RadarCanvas mainScreen;
	public static TextInputScreen textBox;
	/**
	 * True while the canvas loop is stopped and the app counts as not showing. It starts true, so
	 * the first resume goes ahead.
	 */
	public static boolean hidden;
	/**
	 * Set while a suspend or resume is running, so a second call that overlaps it returns at once.
	 */
	public static boolean transitioning;
	public static boolean resourcesLoaded;

	public Radar() {
		hidden = true;
		resourcesLoaded = false;
	}

	public void startApp() throws MIDletStateChangeException {
		// startApp runs again after every pause, but display is null only on the first call, so
		// setup happens once.
		if (display == null) {
			instance = this;
			display = Display.getDisplay(this);
			mainScreen = new RadarCanvas();
			StoreSettings.loadState();
			// Built after StoreSettings.loadState, from the server URL and partner id in PageState
			// at that point: serverUrl + "/midp/" + partnerId.
			ActionHandler.setBaseUrl(
				 new StringBuffer().append(PageState.serverUrl).append("/midp/")
				 .append(PageState.partnerId).toString());
		}
		resume();
	}

	public void pauseApp() {
		suspend();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		suspend();
		StoreSettings.saveState();
	}

	public static void suspend() {
		synchronized (instance) {
			// Only the flag change is locked. Stopping the loop and cancelling the request happen
			// after the lock is released.
			if (hidden || transitioning) return;
			transitioning = true;
		}
		// While a prompt is showing, the loop is left running and hidden stays false. A resume
		// during the prompt then returns early and does not replace the text box.
		if (textBox == null) ((GameScreenCanvas) mainScreen).stopLoop();
		if (PageState.session != null) ActionHandler.cancel();
		synchronized (instance) {
			if (textBox == null) hidden = true;
			transitioning = false;
		}
	}

	public static void resume() {
		synchronized (instance) {
			if (!hidden || transitioning) return;
			transitioning = true;
		}
		ActionHandler.resume();
		if (textBox != null) {
			if (!textBox.isShown()) display.setCurrent(textBox);
		} else {
			if (display.getCurrent() != mainScreen || !mainScreen.isShown())
				display.setCurrent(mainScreen);
			((GameScreenCanvas) mainScreen).startLoop();
		}
		synchronized (instance) {
			hidden = false;
			transitioning = false;
		}
		// Runs after the flags are cleared, on every resume until something sets resourcesLoaded.
		if (!resourcesLoaded) ResourceLoader.start();
	}

	// Blocks the calling thread until the text box reports a command.
	public static String promptText(String title, String prompt, 
			int maxLen, int mode) {
		String result = null;
		textBox = new TextInputScreen(title, prompt, maxLen, mode);
		// The caller must not be the thread that delivers commands. Otherwise commandAction could
		// never run to wake this wait. confirmed decides between the entered string and null.
		synchronized (textBox) {
			display.setCurrent(textBox);
			try { textBox.wait(); } catch (Exception e) {}
			if (textBox.confirmed) result = textBox.getString();
		}
		// Cleared before the main screen is shown again, so suspend and resume treat the app as no
		// longer prompting.
		textBox = null;
		display.setCurrent(mainScreen);
		return result;
	}

	public static void quit() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		} catch (Exception ex) {}
	}

	public static String readAppProperty(String key) {
		return instance.getAppProperty(key);
	}

	public static void openUrl(String url) {
		try {
			// platformRequest returning true means the app must exit before the request can be
			// served, so it quits. If the call throws, it is retried once with the URL in lower
			// case. If that also fails, an alert is shown.
			if (instance.platformRequest(url)) quit();
		} catch (Exception ex) {
			try {
				if (instance.platformRequest(url.toLowerCase())) quit();
			} catch (Exception ex2) {
				RadarCanvas.showAlert(ResourceLoader.getText(104),
					 ResourceLoader.getText(105));
			}
		}
	}
}
