// Stand-in for the host server's API (arc.struct.ObjectMap), written from the plugin's calls; see README.
package arc.struct;

import java.util.HashMap;

/**
 * Accepts null keys, unlike Arc's ObjectMap, which throws.
 */
public class ObjectMap<K, V> extends HashMap<K, V>{
}
