// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in and the host use.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException() {
    }

    public CommandException(String msg) {
        super(msg);
    }

    public CommandException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
