// Stand-in for the host server's API (mindustry.gen.Call), written from the plugin's calls; see README.
// What it sends a client is printed, and the client keeps the menu or text input that is open.
package mindustry.gen;

import mindustry.net.NetConnection;

public class Call{
    /** Options are numbered row by row across the rows of buttons, from 0. */
    public static void menu(NetConnection con, int menuId, String title, String message, String[][] options){
        StringBuilder out = new StringBuilder("menu '" + title + "': " + message);
        int index = 0;
        for(String[] row : options){
            out.append("\n   ");
            for(String option : row){
                out.append("  ").append(index++).append(") ").append(option);
            }
        }
        con.menuId = menuId;
        con.show(out.toString());
    }

    public static void textInput(NetConnection con, int textInputId, String title, String message, int textLength, String def, boolean numeric, boolean allowEmpty){
        con.textInputId = textInputId;
        con.textInputDefault = def;
        con.show("text input '" + title + "': " + message + (def.isEmpty() ? "" : " [default " + def + "]"));
    }

    public static void infoMessage(NetConnection con, String message){
        con.show("info box: " + message);
    }
}
