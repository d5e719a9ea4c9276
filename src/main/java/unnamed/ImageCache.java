/*
 * Turns cached resource entries into Images on demand, using the two maps inherited from
 * ResourceCache, sizedObjects and otherObjects. An entry is either a Chunk of encoded bytes or an
 * Image that is already decoded. A successful lookup decodes the chunk and stores the Image back
 * under the same key, so later lookups skip decoding.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageCache extends ResourceCache {
    public static Image allocate(int id) {
        Integer key = new Integer(id);
        Image image;
        if ((image = decodeImage(sizedObjects.get(key))) != null) {
            sizedObjects.put(key, image);
        }
        return image;
    }

    public static Image getIcon(int id) {
        Integer key = new Integer(id);
        Image image;
        if ((image = decodeImage(otherObjects.get(key))) != null) {
            otherObjects.put(key, image);
        }
        return image;
    }

    private static Image decodeImage(Object value) {
        Image image = null;
        if (value != null) {
            if (value instanceof Chunk) {
                Chunk chunk;
                // A chunk with no bytes yields null and stays in the map.
                if ((chunk = (Chunk) value).data == null) {
                    return null;
                }
                try {
                    image = Image.createImage(chunk.data, 0, chunk.data.length);
                    chunk.data = null;
                } catch (Exception e) {
                    image = null;
                }
            } else {
                image = (Image) value;
            }
        }
        return image;
    }
}
