package com.meltador.crashcore.packet;

/**
 * The plug-in's own packet manager, the one Main.onEnable installs.
 */
public class PacketPlayerManagerCrashPanel extends PacketManager {

}
