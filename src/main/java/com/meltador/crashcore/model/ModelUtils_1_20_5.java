/*
 * Creates and resizes invisible shulkers that act as model collision boxes, sizing them with the
 * entity scale attribute. spawnCollision places a shulker and an item display at the location
 * shifted by the matrix translation, seats the shulker on the display, and tags both with the
 * model UUID; the shulker also stores the display's UUID. The constructor must resolve
 * generic_scale before either method runs.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.model.data.Collision;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Shulker;
import org.bukkit.persistence.PersistentDataType;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ModelUtils_1_20_5 extends ModelUtils_1_19_4 {

    /**
     * Resolved once in the constructor and read by both spawnCollision and updateCollision; it
     * stays null if neither attribute name exists.
     */
    public Attribute generic_scale;

    public ModelUtils_1_20_5() {
        // The scale attribute was renamed between server versions, so both names are tried
        try {
            generic_scale = Attribute.valueOf("GENERIC_SCALE");
        } catch (Exception e) {
            try {
                generic_scale = Attribute.valueOf("SCALE");
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public UUID[] spawnCollision(Location loc, Collision collision, Matrix4f m, UUID model_uuid) {
        Vector3f translation = new Vector3f();

        // Only the translation of m is used, so its rotation and scale have no effect on where the
        // entities spawn.
        m.getTranslation(translation);

        Shulker shulker = loc.getWorld().spawn(loc.clone().add(translation.x(), translation.y(), translation.z()), Shulker.class);
        shulker.setAI(false);
        shulker.setGravity(false);
        shulker.setInvisible(true);
        shulker.setInvulnerable(true);
        shulker.setPersistent(true);

        // Only the first component of collision.scale sizes the shulker.
        shulker.getAttribute(generic_scale).setBaseValue(collision.scale[0]);

        Display display = loc.getWorld().spawn(loc.clone().add(translation.x(), translation.y(), translation.z()), ItemDisplay.class);
        display.addPassenger(shulker);

        display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, model_uuid.toString());
        shulker.getPersistentDataContainer().set(ModelEditor.COLLISION, PersistentDataType.STRING, display.getUniqueId().toString());
        shulker.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, model_uuid.toString());

        // The display's UUID comes first and the shulker's second.
        return new UUID[]{display.getUniqueId(), shulker.getUniqueId()};
    }

    @Override
    public void updateCollision(Shulker shulker, double scale) {
        shulker.getAttribute(generic_scale).setBaseValue(scale);
    }
}
