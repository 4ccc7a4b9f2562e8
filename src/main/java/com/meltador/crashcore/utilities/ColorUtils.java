package com.meltador.crashcore.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

/**
 * This class is itself an IColorUtils at the default priority 5. It only takes part in color()
 * once an instance is passed to add().
 */
public class ColorUtils implements IColorUtils{

    /**
     * Registered Addon Color Utils
     */
    private static List<IColorUtils> utils = new ArrayList<IColorUtils>();

    public static List<IColorUtils> get() {
        return utils;
    }


    /**
     * Add a color util to be called
     * @param util - IColorUtils interface implementation
     */
    public static void add(IColorUtils util) {
        utils.add(util);

        // Sort by priority
        Collections.sort(utils, (l, r) -> Integer.compare(l.priority(), r.priority()));
    }

    /**
     * Translate a string and colours its such as &cHello World
     * @param text - String to translate from colours to Minecraft
     * @return String - Coloured string
     */
    public static String color(String text) {

        // Loop through colour utils
        for(IColorUtils u : get()) {

            // Translate text with Color Utils
            text = u.translate(text);
        }

        // Return final coloured text
        return text;
    }


    @Override
    public String translate(String text) {
        return encodeString(text);
    }


    private static final String ALL_COLOR_CODES = "0123456789AaBbCcDdEeFf";

    private static String encodeString(String str) {
        // This runs first because '#' is not a legacy code character, so "&#" sequences survive
        // for the hex pass.
        str = ChatColor.translateAlternateColorCodes('&', str);
        str = translateAlternateHexCodes(str);
        return str;
    }

    private static String translateAlternateHexCodes(String textToTranslate) {
        StringBuilder builder = new StringBuilder(textToTranslate);
        int index = -1;
        // Each search resumes one past the last "&#". A sequence that is not six hex digits stays
        // as it is and the scan moves on. "&#FF8800" becomes §x§F§F§8§8§0§0.
        while ((index = builder.indexOf("&#", index + 1)) != -1) {
            // Once fewer than six characters follow "&#", no later match can fit either.
            if (index+8 > builder.length()) break;
            String hex = builder.substring(index+2, index+8);
            if (isHexCode(hex)) builder.replace(index, index+8, getTranslatedHexCode(hex));
        }
        return builder.toString();
    }

    private static boolean isHexCode(String hex) {
        char[] chars = hex.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (!(ALL_COLOR_CODES.indexOf(chars[i]) != -1)) return false;
        return true;
    }

    private static String getTranslatedHexCode(String hex) {
        return "" + '\u00A7' + 'x' + '\u00A7' + hex.charAt(0) + '\u00A7' + hex.charAt(1) + '\u00A7' + hex.charAt(2) + '\u00A7' + hex.charAt(3) + '\u00A7' + hex.charAt(4) + '\u00A7' + hex.charAt(5);
    }




}
