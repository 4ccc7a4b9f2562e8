package com.meltador.crashcore.utilities;

import org.bukkit.Color;

/**
 * Colours written as hex text with a leading '#'.
 */
public class HexUtils {

    // "#rrggbb", e.g. "#ff8000"
    public static Color hex2Rgb(String hex) {
        return Color.fromRGB(Integer.parseInt(hex.substring(1), 16));
    }

    // "#aarrggbb", alpha first, e.g. "#80ff8000"
    public static Color hex2Argb(String hex) {
        return Color.fromARGB(Integer.parseUnsignedInt(hex.substring(1), 16));
    }
}
