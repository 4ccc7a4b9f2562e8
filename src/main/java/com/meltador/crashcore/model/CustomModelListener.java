/*
 * Routes right-clicks and damage on entities tagged with ModelEditor.INTERACTION to the script of
 * the ModelEntity they belong to. The tag holds a script id, and the MODEL key holds the entity's
 * UUID as text. callEvent starts each starting node of the requested action type whose first input
 * is empty or equals that id.
 */
package com.meltador.crashcore.model;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.persistence.PersistentDataType;

public class CustomModelListener implements Listener {

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent e) {

        Entity ent = e.getRightClicked();

        // Only tagged entities are handled. A tagged entity must also carry the MODEL key, since
        // UUID.fromString is given its value directly.
        if (ent.getPersistentDataContainer().has(ModelEditor.INTERACTION, PersistentDataType.STRING)) {

            String script_id = ent.getPersistentDataContainer().get(ModelEditor.INTERACTION, PersistentDataType.STRING);

            ModelEntity model = ModelEditor.entities.get(UUID.fromString(ent.getPersistentDataContainer().get(ModelEditor.MODEL, PersistentDataType.STRING)));

            if (model != null)
                callEvent(model, script_id, new Object[]{e.getPlayer(), e, model}, "model_rightinteract");

        }

    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent e) {

        Entity ent = e.getEntity();

        if (ent.getPersistentDataContainer().has(ModelEditor.INTERACTION, PersistentDataType.STRING)) {

            String script_id = ent.getPersistentDataContainer().get(ModelEditor.INTERACTION, PersistentDataType.STRING);
            ModelEntity model = ModelEditor.entities.get(UUID.fromString(ent.getPersistentDataContainer().get(ModelEditor.MODEL, PersistentDataType.STRING)));

            if (model != null) {

                // A player damager first fires "model_leftinteract". "model_damageaction" then
                // fires for every damager, with the damage amount as a fourth argument.
                if (e.getDamager() instanceof Player) {
                    Player p = (Player) e.getDamager();

                    callEvent(model, script_id, new Object[]{p, e, model}, "model_leftinteract");

                }

                callEvent(model, script_id, new Object[]{e.getDamager(), e, model, e.getDamage()}, "model_damageaction");

            }

        }

    }

    public static void callEvent(ModelEntity model, String script_id, Object[] objectArray, String action) {

        // Takes the script through the model's script UUID, so all entities of one ModelEntity
        // share its nodes.
        com.meltador.crashcore.script.CompiledScript cs = Scripts.getCompiledScript(model.getScriptUUID());

        for (com.meltador.crashcore.script.CompiledScript.Node n : cs.startingNodes) {

            if (n.type.equals(action)) {
                // An empty first input matches any tagged entity of the model. Otherwise only an
                // exact id matches, so a node holding "door" runs only for entities tagged "door".
                if (((com.meltador.crashcore.script.CompiledScript.Data) n.input[0]).data.isEmpty()
                        || script_id.equals(((com.meltador.crashcore.script.CompiledScript.Data) n.input[0]).data)) {
                    // Each started node gets its own new HashMap.
                    n.start(new HashMap<>(), objectArray);
                }
            }

        }

    }

}
