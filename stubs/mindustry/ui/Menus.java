// Stand-in for the host server's API (mindustry.ui.Menus), written from the plugin's calls; see README.
package mindustry.ui;

import arc.struct.Seq;
import arc.util.Nullable;

import mindustry.gen.Player;

/**
 * Both answers throw on an unregistered id here, while Mindustry ignores such an answer.
 */
public class Menus{
    private static final Seq<MenuListener> menuListeners = new Seq<>();
    private static final Seq<TextInputListener> textInputListeners = new Seq<>();

    /** Returns the id that Call.menu names this menu by. */
    public static int registerMenu(MenuListener listener){
        menuListeners.add(listener);
        return menuListeners.size - 1;
    }

    public static int registerTextInput(TextInputListener listener){
        textInputListeners.add(listener);
        return textInputListeners.size - 1;
    }

    /** The client's answer to a menu: the option's number, or -1 when it was closed. */
    public static void menuChoose(Player player, int menuId, int option){
        menuListeners.get(menuId).get(player, option);
    }

    /** The client's answer to a text input: the text, or null when it was closed. */
    public static void textInputResult(Player player, int textInputId, @Nullable String text){
        textInputListeners.get(textInputId).get(player, text);
    }

    public interface MenuListener{
        void get(Player player, int option);
    }

    public interface TextInputListener{
        void get(Player player, @Nullable String text);
    }
}
