// Stand-in for the host server's API (arc.struct.ObjectSet), written from the plugin's calls; see README.
package arc.struct;

import java.util.HashSet;

/**
 * Accepts null values, unlike Arc's ObjectSet, which throws.
 */
public class ObjectSet<T> extends HashSet<T>{
}
