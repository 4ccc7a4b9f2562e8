/*
 * Callback for clicks in a registered inventory; the last flag is true when the clicked inventory
 * is that registered one.
 */
package com.meltador.crashcore.script.inv;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public abstract class ClickListener {
    public abstract void onClick(Player player,int slot,ItemStack current,Cancellable event,boolean inv);
}
