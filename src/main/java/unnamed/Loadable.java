/*
 * Contract for objects read from a stream, then linked to other loaded objects through a table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public interface Loadable {
	Integer getId();

	Integer getRefKey();

	int readFrom(InputStream stream) throws IOException;

	void resolveRefs(Hashtable objects);
}
