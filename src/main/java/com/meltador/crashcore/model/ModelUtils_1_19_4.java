/*
 * Builds the entity pair behind a model's collision element: an invisible shulker with AI and
 * gravity turned off, riding an item display. Both are placed at the translation of the given
 * matrix. Both carry the owning model's UUID, and the shulker also stores its display's UUID under
 * the COLLISION key that the damage listener checks.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.model.data.Collision;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Shulker;
import org.bukkit.persistence.PersistentDataType;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ModelUtils_1_19_4 {

    public UUID[] spawnCollision(Location loc, Collision collision, Matrix4f m, UUID model_uuid) {
        Vector3f translation = new Vector3f();
        m.getTranslation(translation);

        Shulker shulker = loc.getWorld().spawn(loc.clone().add(translation.x(), translation.y(), translation.z()), Shulker.class);
        shulker.setAI(false);
        shulker.setGravity(false);
        shulker.setInvisible(true);
        shulker.setInvulnerable(true);
        shulker.setPersistent(true);

        Display display = loc.getWorld().spawn(loc.clone().add(translation.x(), translation.y(), translation.z()), ItemDisplay.class);
        display.addPassenger(shulker);

        display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, model_uuid.toString());
        shulker.getPersistentDataContainer().set(ModelEditor.COLLISION, PersistentDataType.STRING, display.getUniqueId().toString());
        shulker.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, model_uuid.toString());

        // Callers rely on this order: index 0 is the display and index 1 the shulker, stored under
        // the element id and the id plus "_passenger".
        return new UUID[]{display.getUniqueId(), shulker.getUniqueId()};
    }

    public void updateCollision(Shulker shulker, double scale) {
        // Collision scaling does nothing in this implementation
    }

}
