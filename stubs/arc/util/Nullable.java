// Stand-in for the host server's API (arc.util.Nullable), written from the plugin's calls; see README.
package arc.util;

import java.lang.annotation.Documented;

@Documented
public @interface Nullable{
}
