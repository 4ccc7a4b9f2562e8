package com.meltador.crashcore.packet;

import org.bukkit.event.Listener;

/**
 * Registered by Main.onEnable; nothing else calls it, so it has no event handlers.
 */
public class PlayerChannelListener implements Listener {

}
