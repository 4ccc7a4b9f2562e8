/*
 * Shared static registries: button handlers keyed by the integer id stored on each button item,
 * and close handlers keyed by inventory; the size getters report their counts.
 */
package com.meltador.crashcore.utilities.gui;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;

public class GuiCentral {
    protected static HashMap<Integer, ButtonHandler> buttonList = new HashMap<Integer, ButtonHandler>();
    protected static HashMap<Inventory, CloseHandler> closerList = new HashMap<Inventory, CloseHandler>();

    public static int getButtonListSize() {
        return buttonList.size();
    }

    public static int getCloserListSize() {
        return closerList.size();
    }

}
