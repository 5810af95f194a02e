// Stand-in for the host server's API (mindustry.content.StatusEffects), written from the plugin's calls; see README.
package mindustry.content;

import mindustry.type.StatusEffect;

public class StatusEffects{
    /** Holds a unit in place while it lasts. */
    public static final StatusEffect unmoving = new StatusEffect("unmoving");
}
