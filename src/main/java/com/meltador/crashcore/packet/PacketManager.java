package com.meltador.crashcore.packet;

/**
 * The packet manager in use, set by Main.onEnable. Nothing else in the plug-in calls it.
 */
public abstract class PacketManager {

    public static PacketManager manager;

}
