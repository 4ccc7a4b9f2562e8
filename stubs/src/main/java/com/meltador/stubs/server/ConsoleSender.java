// Stand-in for the Minecraft server (Paper's host part; Minecraft can't be had here).
package com.meltador.stubs.server;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.SimpleMessage;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** The console: has every permission; its messages are logged, § colour codes turned into ANSI as Spigot's console does. */
final class ConsoleSender implements ConsoleCommandSender {
    private static final String[] COLOURS = {"0;30;22", "0;34;22", "0;32;22", "0;36;22", "0;31;22", "0;35;22", "0;33;22", "0;37;22",
            "0;30;1", "0;34;1", "0;32;1", "0;36;1", "0;31;1", "0;35;1", "0;33;1", "0;37;1", "5", "1", "9", "4", "3", "0"};
    private static final String CODES = "0123456789abcdefklmnor";

    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();

    static String ansi(String message) {
        if (message.indexOf('§') < 0) return message;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < message.length(); i++) {
            int code = i + 1 < message.length() && message.charAt(i) == '§' ? CODES.indexOf(Character.toLowerCase(message.charAt(i + 1))) : -1;
            if (code >= 0) {
                b.append("\u001B[").append(COLOURS[code]).append('m');
                i++;
            } else {
                b.append(message.charAt(i));
            }
        }
        return b.append("\u001B[0m").toString();
    }

    @Override
    public void sendMessage(String message) {
        LogManager.getRootLogger().info((Message) new SimpleMessage(ansi(message)));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        // True for any name, even one an attachment set to false, whereas Bukkit's console checks
        // its attachments first.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        a.setPermission(name, value);
        attachments.add(a);
        return a;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        // Lists only attachment permissions, whereas Bukkit also includes the default permissions
        // an operator gets.
        Set<PermissionAttachmentInfo> set = new HashSet<>();
        for (PermissionAttachment a : attachments) {
            for (Map.Entry<String, Boolean> e : a.getPermissions().entrySet()) {
                set.add(new PermissionAttachmentInfo(this, e.getKey(), a, e.getValue()));
            }
        }
        return set;
    }
}
