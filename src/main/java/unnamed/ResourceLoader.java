/*
 * Reads the bundled image and text tables once, on the background thread that start() launches,
 * into static arrays that getImage, getText and formatText index directly. getStyle caches
 * font-and-colour styles in a Vector that run() creates. Success is signalled only by setting
 * Radar.resourcesLoaded at the end, no sooner than two seconds after loading began, and any
 * exception leaves it unset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import net.bridatro.midp.Radar;

/**
 * Loads images from "/binary.dat" and strings from "/text.dat" on its own thread. It checks
 * Radar.hidden between steps and stops early when it is set.
 */
public final class ResourceLoader implements Runnable {
    public static Image image;
    private static Object[] images;
    private static String[] texts;
    private static Vector styles;

    public static void start() {
        Thread thread;
        (thread = new Thread(new ResourceLoader())).start();
    }

    public final void run() {
        long currentTimeMillis = System.currentTimeMillis();
        styles = new Vector();

        DataInputStream stream = null;
        try {
            String binaryPath = "/binary.dat";
            // The leading '/' makes the path absolute. The lookup goes through this class, whose
            // loader holds the app's resources.
            stream = new DataInputStream(getClass().getResourceAsStream(
                    binaryPath));
            // Radar.hidden is rechecked after each step, and every return still closes the stream
            // in the finally block.
            if (Radar.hidden) {
                return;
            }
            // two header bytes are skipped
            stream.readByte();
            stream.readByte();
            // A count follows, then count + 1 int offsets, then the blobs back to back, each as
            // long as the gap between consecutive offsets. For example, offsets 0, 120 and 300
            // describe two blobs of 120 and 180 bytes.
            short imageCount = stream.readShort();
            if (Radar.hidden) {
                return;
            }

            int[] imageOffsets = new int[imageCount + 1];
            for (int i = 0; i < imageCount + 1; i++) {
                imageOffsets[i] = stream.readInt();
                if (Radar.hidden) {
                    return;
                }
            }

            images = new Object[39];
            for (int i = 0; i < imageCount; i++) {
                int length = imageOffsets[i + 1] - imageOffsets[i];
                byte[] data = new byte[length];
                stream.readFully(data);
                // A blob that createImage rejects is stored as its raw byte array, so an entry of
                // images is either an Image or a byte[].
                try {
                    images[i] = Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                    // not an image: keep the raw bytes
                    images[i] = data;
                }
                if (Radar.hidden) {
                    return;
                }
            }
            // The first stream is closed here because the variable is reused, and the finally
            // block closes only the last one.
            stream.close();

            String textPath = "/text.dat";
            stream = new DataInputStream(getClass().getResourceAsStream(
                    textPath));
            if (Radar.hidden) {
                return;
            }
            // two header bytes are skipped
            stream.readByte();
            stream.readByte();
            short textCount = stream.readShort();
            // The offset table is skipped because the strings are read in order with readUTF.
            stream.skipBytes((textCount + 1) * 4);
            if (Radar.hidden) {
                return;
            }
            texts = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                texts[i] = stream.readUTF();
                if (Radar.hidden) {
                    return;
                }
            }
            long elapsed;
            // Pads loading to at least two seconds. For example, 700 ms of work is followed by
            // 1300 ms of sleep before resourcesLoaded is set.
            if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 2000L) {
                try {
                    Thread.sleep(2000L - elapsed);
                } catch (Exception e) {
                }
            }
            Radar.resourcesLoaded = true;

        } catch (Throwable t) {
            // loading failures are ignored
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static Image getImage(int index) {
        return (Image) images[index];
    }

    public static String getText(int index) {
        return texts[index];
    }

    /**
     * Copies the text, replacing each %0 with arg and each % followed by any other character with
     * that character alone. For example, "Total: %0 %%" with arg 5 gives "Total: 5 %".
     */
    public static String formatText(int index, String arg) {
        String text = texts[index];
        StringBuffer buffer = new StringBuffer();
        int offset = 0;
        int length = text.length();

        while (offset < length) {
            int next = text.indexOf('%', offset);
            if (next < 0) {
                next = length;
            }

            buffer.append(text.substring(offset, next));
            offset = next;

            if (offset < length) {
                offset++;
                char token = text.charAt(offset);
                if (token == '0') {
                    buffer.append(arg);
                } else {
                    buffer.append(token);
                }
                offset++;
            }
        }

        return buffer.toString();
    }

    /**
     * Returns the cached style with this styleId and colour if one exists. Otherwise it reuses the
     * font of the last cached style with the same styleId and a non-null font, or for ids -5 to -2
     * builds a small built-in font, and caches the new style. Other ids with no cached match
     * return null and cache nothing. For example, a cached (-2, bold, red) answers a request for
     * (-2, blue) with a new (-2, bold, blue).
     */
    public static StyledFont getStyle(int codeHash, int code) {
        StyledFont style = null;
        StyledFont bestMatch = null;
        Enumeration enumeration = styles.elements();

        while (enumeration.hasMoreElements()) {
            StyledFont style2;
            if ((style2 = (StyledFont) enumeration.nextElement()).styleId == codeHash) {
                if (style2.color == code) {
                    style = style2;
                    break;
                }
                if (style2.font != null) {
                    bestMatch = style2;
                }
            }
        }

        if (style == null) {
            if (bestMatch != null) {
                style = new StyledFont(codeHash, bestMatch.font, code);
            } else if (codeHash < 0) {
                switch (codeHash) {
                    case -5:
                        style = new StyledFont(codeHash, Font
                                .getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                        Font.SIZE_SMALL), code);
                        break;
                    case -4:
                        style = new StyledFont(codeHash, Font
                                .getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                        Font.SIZE_SMALL), code);
                        break;
                    case -3:
                        style = new StyledFont(codeHash, Font
                                .getFont(Font.FACE_PROPORTIONAL,
                                        Font.STYLE_UNDERLINED,
                                        Font.SIZE_SMALL), code);
                        break;
                    case -2:
                        style = new StyledFont(codeHash, Font.getFont(
                                Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                                Font.SIZE_SMALL), code);
                        break;
                }
            }
            if (style != null) styles.addElement(style);
        }

        return style;
    }
}
