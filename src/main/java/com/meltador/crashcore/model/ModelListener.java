/*
 * Cancels every damage event aimed at a shulker that carries the COLLISION tag, so the collision
 * shulkers spawned for models take no damage from it.
 */
package com.meltador.crashcore.model;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Shulker;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataType;

public class ModelListener implements Listener {

    @EventHandler
    public void onShulkerHit(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof Shulker && entity.getPersistentDataContainer().has(ModelEditor.COLLISION, PersistentDataType.STRING)) {
            event.setCancelled(true);
        }
    }

}
