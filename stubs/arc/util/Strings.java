// Stand-in for the host server's API (arc.util.Strings), written from the plugin's calls; see README.
package arc.util;

import java.util.regex.Pattern;

public class Strings{
    /** A colour tag: [name] of a known colour, [#hex] or the closing []; other brackets stay. */
    private static final Pattern COLOR_TAG = Pattern.compile("\\[(#[0-9a-fA-F]{3,8}|"
        + "accent|scarlet|lightgray|gray|white|black|red|green|blue|yellow|orange|pink|purple|cyan|)]", Pattern.CASE_INSENSITIVE);

    /**
     * Arc also knows every named colour and keeps '[[' as a literal bracket.
     */
    public static String stripColors(String text){
        return COLOR_TAG.matcher(text).replaceAll("");
    }
}
