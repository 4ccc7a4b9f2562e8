/*
 * Routes Bukkit click and close events to per-inventory callbacks kept in two static maps keyed by
 * Inventory. Callers must put the callbacks into the maps themselves. Both entries for an
 * inventory are dropped when the closing player is its only viewer.
 */
package com.meltador.crashcore.script.inv;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryListener implements Listener {
    public static HashMap<Inventory, ClickListener> clickslistener = new HashMap<Inventory, ClickListener>();
    public static HashMap<Inventory, CloseListener> closelistener = new HashMap<Inventory, CloseListener>();

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if(e.getClickedInventory() == null){return;}
        ClickListener listener = clickslistener.get(e.getInventory());
        if(listener!=null) {
            ItemStack item = e.getCurrentItem();
            // Empty slots reach the callback as an AIR stack rather than null.
            if(item == null){item = new ItemStack(Material.AIR);}
            // Lookup uses the top inventory of the view, so clicks in the player's own inventory
            // also reach the callback, with the last flag false.
            listener.onClick((Player) e.getWhoClicked(), e.getSlot(), item,e,e.getClickedInventory()==e.getInventory());
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        if(e.getInventory() == null){return;}
        CloseListener listener = closelistener.get(e.getInventory());
        if(listener!=null) {
            listener.onClose((Player) e.getPlayer());
        }
        // The viewer count still includes the closing player here, so 1 means nobody else is
        // looking and both entries can be removed.
        if(e.getInventory().getViewers().size()==1) {
            clickslistener.remove(e.getInventory());
            closelistener.remove(e.getInventory());
        }
    }
}
