// Stand-in for the host server's API (mindustry.core.NetServer), written from the plugin's calls; see README.
package mindustry.core;

import arc.util.CommandHandler;

import mindustry.net.Administration;

public class NetServer{
    public final Administration admins = new Administration();
    /** The in-game commands, typed in chat after a slash. */
    public final CommandHandler clientCommands = new CommandHandler("/");
}
