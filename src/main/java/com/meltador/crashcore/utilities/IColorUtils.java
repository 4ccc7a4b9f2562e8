package com.meltador.crashcore.utilities;

public interface IColorUtils {
    /**
     * Override this function to translate the string and it's colours
     * @param text - Text to translate
     * @return String - Translated text
     */
    public String translate(String text);

    /**
     * Return a priority for this specific color util
     * @return The priority level
     */
    default int priority() {
        // Lower values run earlier in ColorUtils.color. Ties keep their registration order.
        return 5;
    }
}
