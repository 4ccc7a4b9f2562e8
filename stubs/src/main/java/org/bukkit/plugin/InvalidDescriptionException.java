// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in and the host use.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
