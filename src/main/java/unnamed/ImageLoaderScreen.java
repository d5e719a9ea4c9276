/*
 * Fetches one entry's media scaled to the screen's inner area and shows it centred, reusing a
 * preview already held by the owning RecipeListScreen. setOuterBounds and handleKey share the
 * loadState machine: state 0 shows a spinner and sends the request, handleKey polls ActionHandler
 * in state 1 and on success moves to -1 and requests a relayout, and the next setOuterBounds
 * decodes the reply into an ImageItem. A failed decode is retried once. Errors push a PromptForm,
 * and key 57344 cancels the request and closes the screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoaderScreen extends ListView {
    private ItemData entry;
    // 0: start, 1: waiting for the download, -1: result ready
    private int loadState;
    private boolean errorShown;
    private int retryCount;
    private RecipeListScreen entryScreen;
    private ImageItem imagePanel;

    public ImageLoaderScreen(ItemData entry, RecipeListScreen entryScreen) {
        marginPacked = 0;
        paddingPacked = 0;
        focusColor = 0xff1c1a14;
        this.entry = entry;
        this.entryScreen = entryScreen;
        title = ResourceLoader.getText(28);
    }

    public final void setOuterBounds(int px, int py, int pw, int ph) {
        super.setOuterBounds(px, py, pw, ph);
        // While GameScreenCanvas.relayoutInProgress is set, children are dropped and loading
        // restarts from state 0, so the preview is fetched again or taken from entryScreen at the
        // new size.
        if (GameScreenCanvas.relayoutInProgress) {
            loadState = 0;
            clearChildren();
        }
        if (loadState == 0) {
            // A preview already kept in entryScreen is shown without a new request.
            if ((imagePanel = entryScreen.activePreview) == null) {
                BusyIndicator spinner;
                (spinner = new BusyIndicator(false)).setOuterBounds(innerX + ((innerWidth - 22) / 2), innerY + ((innerHeight - 22) / 2), 22, 22);
                addChild(spinner);
                EncodedObject request;
                ActionHandler.send(request = RequestFactory.getMediaBytesFitted(PageState.session, entry.id, innerWidth, innerHeight, PageState.imageFormat));
                loadState = 1;
            } else {
                addChild(imagePanel);
                loadState = -1;
            }
        } else if (loadState == -1) {
            SerialReader item;
            byte[] bytes;
            Image image = null;
            // A reply without bytes that decode to an image is retried once by returning to state 0
            // and relaying out. On the second miss, state 1 makes handleKey report the error.
            if ((bytes = (item = (SerialReader) ActionHandler.getResult()).getBytes((byte) 0)) != null) {
                try {
                    image = Image.createImage(bytes, 0, bytes.length);
                } catch (IllegalArgumentException e) {
                }
            }
            if (image == null) {
                retryCount++;
                if (retryCount > 1) {
                    loadState = 1;
                } else {
                    loadState = 0;
                    clearChildren();
                    RadarCanvas.relayoutScreen(this);
                }
            } else {
                // The spinner is replaced by the decoded image, and the panel is stored on
                // entryScreen so a later layout in state 0 reuses it without a request.
                clearChildren();
                imagePanel = new ImageItem();
                imagePanel.setImage(image);
                // Centred like the spinner: innerWidth 240 and image width 200 give an x offset of
                // 20.
                imagePanel.layout(innerX + (innerWidth - image.getWidth()) / 2, innerY + (innerHeight - image.getHeight()) / 2, innerWidth, innerHeight);
                addChild(imagePanel);
                entryScreen.activePreview = imagePanel;
            }
        }
        super.onChanged();
    }

    public final boolean handleKey(int now, int elapsed, int keyCode, int keyArg) {
        boolean handled;
        if (!(handled = super.handleKey(now, elapsed, keyCode, keyArg))) {
            if (keyCode != 0) {
                handled = true;
                // Any nonzero key except 57344 is swallowed. 57344 first pops the error prompt if
                // one was pushed, then cancels the request and pops this screen.
                if (keyCode != 57344 && keyCode != 0) return handled;
                if (errorShown) GameScreenCanvas.popScreen();
                ActionHandler.cancel();
                GameScreenCanvas.popScreen();
            } else {
                // Polling with keyCode 0 only acts in state 1; states 0 and -1 are skipped.
                if (loadState <= 0) return handled;
                int action = ActionHandler.getStatus();
                // After the second decode miss the status is forced to 3, so the error branch runs
                // with text 209 instead of the server's error.
                if (retryCount > 1) action = 3;
                if (action == 2) {
                    if (loadState != 1) return handled;
                    loadState = -1;
                    // The relayout calls setOuterBounds in state -1, which reads and decodes the
                    // result.
                    RadarCanvas.relayoutScreen(this);
                } else {
                    // Statuses below 2 mean the request is still pending, so nothing happens yet.
                    if (action <= 2) return handled;
                    Object placeholder = null;
                    String message = (action == 3 && retryCount <= 1) ? ActionHandler.getError() : ResourceLoader.getText(209);
                    GameScreenCanvas.pushScreen(new PromptForm(ResourceLoader.getText(104), message, ResourceLoader.getText(48), null, false));
                    errorShown = true;
                    // Returning to state 0 means the next layout sends a fresh request.
                    loadState = 0;
                }
            }
            handled = true;
        }
        return handled;
    }
}
