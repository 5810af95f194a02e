// Stand-in for the host server's API (mindustry.gen.Groups), written from the plugin's calls; see README.
package mindustry.gen;

import arc.struct.Seq;

public class Groups{
    /** The players online. */
    public static final Seq<Player> player = new Seq<>();
    public static final Seq<Unit> unit = new Seq<>();
}
