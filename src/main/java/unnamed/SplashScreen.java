package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import net.bridatro.midp.Radar;

public final class SplashScreen extends ListView {
	private int phase;
	private ImageItem logo;
	private WrappedText copyrightText;
	private BusyIndicator busyIndicator;

	public SplashScreen() {
		// If the image cannot be loaded, the exception is ignored and no logo child is added.
		try {
			ResourceLoader.image = Image.createImage("/38");
			logo = new ImageItem();
			logo.setImage(ResourceLoader.image);
			addChild(logo);
		} catch (Exception e) {
		}

		copyrightText = new WrappedText(new StyledFont(0, Font.getFont(64, 1, 8), -1184257),
				"(c) 2006-2009\nExample Studio", 1);
		addChild(copyrightText);

		busyIndicator = new BusyIndicator(true);
		addChild(busyIndicator);
	}

	public final void setOuterBounds(int x, int y, int width, int height) {
		super.setOuterBounds(x, y, width, height);

		logo.setOuterBounds(innerX, innerY, innerWidth, innerHeight);
		// The logo is centred horizontally and placed one third of the way down the free height;
		// innerHeight 300 with a 60-pixel logo gives innerY + 80.
		x = innerX + ((innerWidth - ((Widget) logo).width) >> 1);
		y = innerY + ((innerHeight - logo.height) / 3);
		logo.layout(x, y, ((Widget) logo).width, logo.height);

		// The text starts half a logo height below the logo's bottom edge.
		int textY = ((Widget) logo).y + logo.height + (logo.height >> 1);
		copyrightText.setOuterBounds(innerX, textY, innerWidth, innerY + innerHeight - textY);

		// The 22-pixel square indicator is centred horizontally, 11 pixels below the text.
		busyIndicator.setOuterBounds(innerX + ((innerWidth - 22) >> 1),
				copyrightText.getBottom() + 11, 22, 22);
	}

	/**
	 * Always accepting focus keeps the splash screen as the focused view.
	 */
	public final boolean requestFocus(int direction) {
		return true;
	}

	/**
	 * Once loading is done the text is removed and the logo slides up
	 * step by step; when it arrives the main view is shown.
	 */
	public final boolean handleKey(int now, int elapsed, int keyCode, int action) {
		boolean done = false;
		if (phase == 0) {
			if (Radar.resourcesLoaded) {
				++phase;
				removeChild(copyrightText);
				removeChild(busyIndicator);
			}
		} else if (phase == 1) {
			int targetY = innerY + (logo.height >> 2);
			int currentY = ((Widget) logo).y;
			int step;
			int newY;
			// The shift applies to the difference, so step is half the remaining distance: from y
			// 100 to target 20 the logo goes to 60, then 40, 30, 25, 23, and it snaps once the gap
			// is 3 pixels or less, or if the logo is already above the target.
			if ((step = targetY - currentY >> 1) >= -1) {
				newY = targetY;
				RadarCanvas.setView(1);
				done = true;
			} else {
				newY = currentY + step;
			}
			logo.layout(((Widget) logo).x, newY, ((Widget) logo).width,
					logo.height);
		}

		return done;
	}
}
