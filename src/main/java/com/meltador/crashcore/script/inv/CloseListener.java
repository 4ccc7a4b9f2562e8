/*
 * Callback run when a player closes an inventory it was registered for.
 */
package com.meltador.crashcore.script.inv;

import org.bukkit.entity.Player;

public abstract class CloseListener {
    public abstract void onClose(Player player);
}
