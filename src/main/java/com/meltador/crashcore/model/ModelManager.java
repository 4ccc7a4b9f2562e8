/*
 * Spawns multi-entity models into a Bukkit world and later re-poses them. spawn creates one entity
 * per component listed in a pose: item displays, interaction hitboxes or text displays. It tags
 * each with the instance UUID under ModelEditor.MODEL and records component id → entity UUID in
 * ent.data.uuids. It also stores origin, yaw/pitch and world, saves, and registers the instance in
 * ModelEditor.entities. setPose reads that stored state back, reuses loaded part entities or
 * respawns missing ones, and applies the new pose's transformations. It then deletes parts the new
 * pose does not list and saves again.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.script.Vector;
import com.meltador.crashcore.utilities.ItemStackBuilder;
import com.meltador.crashitem.data.Item;
import com.meltador.crashitem.data.Items;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ModelManager
{
    /**
     * Only component ids that the pose lists get an entity; an id with no entry in
     * model.data.components yields null, matches no instanceof branch and is skipped.
     */
    public static ModelEntity spawn(CustomModel model, CustomModelData.Pose pose, Location origin)
    {
        // The instance gets a fresh random UUID of its own, separate from the model's UUID, which
        // is kept so setPose can find the CustomModel again.
        ModelEntity ent = new ModelEntity(UUID.randomUUID(), model.data.uuid);

        for (Map.Entry<Integer, CustomModelData.PoseTransformation> entry : pose.transformations.entrySet())
        {
            int id = entry.getKey();
            CustomModelData.PoseTransformation transformation = entry.getValue();
            CustomModelData.Component component = model.data.components.get(id);

            if (component instanceof CustomModelData.BaseComponent)
            {
                // Displays are placed 0.5 above the origin; the part's offset comes from the
                // transformation's translation, not from the entity location.
                Location loc = origin.clone().add(0, 0.5, 0);
                CustomModelData.BaseComponent base = (CustomModelData.BaseComponent) component;
                ItemDisplay display = (ItemDisplay) origin.getWorld().spawnEntity(loc, EntityType.ITEM_DISPLAY);
                display.teleport(loc);
                // The rotation array is read as a JOML quaternion in x, y, z, w order and
                // converted to an axis-angle left rotation; the right rotation comes from
                // Main.utils.getDisplayAngle(), and scale is per axis.
                display.setTransformation(new Transformation(new Vector3f(transformation.position[0], transformation.position[1], transformation.position[2]), new AxisAngle4f(new Quaternionf(transformation.rotation[0], transformation.rotation[1], transformation.rotation[2], transformation.rotation[3])), new Vector3f(transformation.scale[0], transformation.scale[1], transformation.scale[2]), Main.utils.getDisplayAngle()));
                display.setInterpolationDelay(transformation.delay);
                display.setInterpolationDuration(transformation.duration);
                // Example: "minecraft:stone" → substring(10) "stone" → "STONE" → Material.STONE.
                // An unknown name makes Material.valueOf throw, which is not caught here and ends
                // the loop with earlier parts already spawned.
                if (base.type.startsWith("minecraft:"))
                {
                    display.setItemStack(new ItemStack(Material.valueOf(base.type.substring(10).toUpperCase())));
                }
                else if (base.type.startsWith("crashplugin:"))
                {
                    // Example: "crashplugin:12" → substring(12) "12" → Items.items.get(12); the
                    // display shows that item's material with custom model data id + 100. A type
                    // with neither prefix leaves the display without an item.
                    Item item = Items.items.get(Integer.valueOf(base.type.substring(12)));
                    display.setItemStack(ItemStackBuilder.Builder(item.data.type).setCustomModelData(item.data.id + 100).build());
                }
                // The MODEL tag maps any part entity back to its instance UUID, which is also the
                // key used in ModelEditor.entities.
                display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, ent.data.uuid.toString());
                ent.data.uuids.put(id, display.getUniqueId());
            }
            else if (component instanceof CustomModelData.InteractionComponent)
            {
                // Interaction is not a Display, so it has no transformation; the part offset
                // becomes a real world offset instead. Y is raised 0.5 and lowered by half the
                // height (scale[1]), then rotated by the origin's yaw and pitch. Example: position
                // (1, 0, 0) with height 1 gives (1, 0, 0) before rotation.
                Vector rotate = new Vector(transformation.position[0], transformation.position[1] + 0.5 - transformation.scale[1] / 2F, transformation.position[2]).rotateVector(Math.toRadians(origin.getYaw()), Math.toRadians(origin.getPitch()));
                Location loc = origin.clone().add(rotate.getVector());
                CustomModelData.InteractionComponent base = (CustomModelData.InteractionComponent) component;
                Interaction interaction = (Interaction) origin.getWorld().spawnEntity(loc, EntityType.INTERACTION);
                // Width comes from scale x and height from scale y; scale z is not used for
                // hitboxes.
                interaction.setInteractionWidth(transformation.scale[0]);
                interaction.setInteractionHeight(transformation.scale[1]);
                // Besides the MODEL tag, each hitbox carries its component's script, as a string,
                // under ModelEditor.INTERACTION.
                interaction.getPersistentDataContainer().set(ModelEditor.INTERACTION, PersistentDataType.STRING, base.script.toString());
                interaction.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, ent.data.uuid.toString());
                ent.data.uuids.put(id, interaction.getUniqueId());
            }
            else if (component instanceof CustomModelData.TextComponent)
            {
                Location loc = origin.clone().add(0, 0.5, 0);
                CustomModelData.TextComponent base = (CustomModelData.TextComponent) component;
                TextDisplay display = (TextDisplay) origin.getWorld().spawnEntity(loc, EntityType.TEXT_DISPLAY);
                display.teleport(loc);
                // Text displays use an identity right rotation instead of the shared display angle
                // used for item displays.
                display.setTransformation(new Transformation(new Vector3f(transformation.position[0], transformation.position[1], transformation.position[2]), new AxisAngle4f(new Quaternionf(transformation.rotation[0], transformation.rotation[1], transformation.rotation[2], transformation.rotation[3])), new Vector3f(transformation.scale[0], transformation.scale[1], transformation.scale[2]), new AxisAngle4f()));
                display.setInterpolationDelay(transformation.delay);
                display.setInterpolationDuration(transformation.duration);
                // Turns the two-character sequence backslash-n stored in the text into a real line
                // break.
                display.setText(base.text.replace("\\n", "\n"));
                try
                {
                    // Any value below 1, including negatives, gives LEFT, exactly 1 gives CENTER,
                    // and anything above 1 gives RIGHT.
                    if (base.textalignment < 1)
                    {
                        display.setAlignment(TextDisplay.TextAlignment.LEFT);
                    }
                    else if (base.textalignment == 1)
                    {
                        display.setAlignment(TextDisplay.TextAlignment.CENTER);
                    }
                    else
                    {
                        display.setAlignment(TextDisplay.TextAlignment.RIGHT);
                    }
                }
                catch (NoClassDefFoundError e)
                {
                }
                display.setLineWidth(base.linewidth);
                display.setDefaultBackground(base.defaultbackground);
                display.setShadowed(base.shadow);
                display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, ent.data.uuid.toString());
                ent.data.uuids.put(id, display.getUniqueId());
            }
            else if (component instanceof CustomModelData.ModelComponent)
            {
                Location loc = origin.clone().add(0, 0.5, 0);
                CustomModelData.ModelComponent base = (CustomModelData.ModelComponent) component;
                ItemDisplay display = (ItemDisplay) origin.getWorld().spawnEntity(loc, EntityType.ITEM_DISPLAY);
                display.teleport(loc);
                display.setTransformation(new Transformation(new Vector3f(transformation.position[0], transformation.position[1], transformation.position[2]), new AxisAngle4f(new Quaternionf(transformation.rotation[0], transformation.rotation[1], transformation.rotation[2], transformation.rotation[3])), new Vector3f(transformation.scale[0], transformation.scale[1], transformation.scale[2]), Main.utils.getDisplayAngle()));
                display.setInterpolationDelay(transformation.delay);
                display.setInterpolationDuration(transformation.duration);
                // PAPER is the fallback material for ids of 1000000 or more, for ids with no item,
                // and for any exception from the lookup.
                Material mat = Material.PAPER;
                if (base.id < 1000000)
                {
                    try
                    {
                        Item item = Items.getItem((int) base.id, null);
                        if (item != null) mat = item.data.type;
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Example: id 5 whose item has material M gives M with custom model data 105; id
                // 2000000 gives PAPER with 2000100.
                display.setItemStack(ItemStackBuilder.Builder(mat).setCustomModelData(base.id + 100).build());
                display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, ent.data.uuid.toString());
                ent.data.uuids.put(id, display.getUniqueId());
            }
        }

        // Origin is narrowed to float; yaw goes to rotation[0] and pitch to rotation[1], which
        // setPose reads back in that order.
        ent.data.origin[0] = (float) origin.getX();
        ent.data.origin[1] = (float) origin.getY();
        ent.data.origin[2] = (float) origin.getZ();
        ent.data.rotation[0] = origin.getYaw();
        ent.data.rotation[1] = origin.getPitch();
        ent.data.worldUID = origin.getWorld().getUID();
        ent.save();
        ModelEditor.entities.put(ent.data.uuid, ent);
        return ent;
    }

    /**
     * Returns without change if the model or pose id is unknown or the origin's chunk is not
     * loaded. Otherwise it moves parts whose entities still exist and respawns the rest at the
     * stored origin.
     */
    public static void setPose(ModelEntity ent, String poseID)
    {
        CustomModel model = ModelEditor.models.get(ent.data.customModel);
        if (model == null) return;
        CustomModelData.Pose pose = model.data.poses.get(poseID);
        if (pose == null) return;
        Location origin = new Location(Bukkit.getWorld(ent.data.worldUID), ent.data.origin[0], ent.data.origin[1], ent.data.origin[2]);
        // Chunk coordinates come from an arithmetic shift: block x 37 → chunk 2, block x -1 →
        // chunk -1.
        if (!origin.getWorld().isChunkLoaded(origin.getBlockX() >> 4, origin.getBlockZ() >> 4))
        {
            return;
        }
        // A Location built from three coordinates has yaw and pitch 0, so the stored rotation is
        // restored; the hitbox offsets below rotate by it.
        origin.setYaw(ent.data.rotation[0]);
        origin.setPitch(ent.data.rotation[1]);

        for (Map.Entry<Integer, CustomModelData.PoseTransformation> entry : pose.transformations.entrySet())
        {
            int id = entry.getKey();
            CustomModelData.PoseTransformation transformation = entry.getValue();
            CustomModelData.Component component = model.data.components.get(id);

            Entity part = null;
            UUID uuid = ent.data.uuids.get(id);
            // Bukkit.getEntity gives null when the part is gone or not loaded; the branches below
            // then spawn a replacement and overwrite its map entry.
            if (uuid != null) part = Bukkit.getEntity(uuid);

            if (component instanceof CustomModelData.BaseComponent)
            {
                CustomModelData.BaseComponent base = (CustomModelData.BaseComponent) component;
                ItemDisplay display;
                if (part != null)
                {
                    display = (ItemDisplay) part;
                }
                else
                {
                    Location loc = origin.clone().add(0, 0.5, 0);
                    display = (ItemDisplay) origin.getWorld().spawnEntity(loc, EntityType.ITEM_DISPLAY);
                    display.teleport(loc);
                    ent.data.uuids.put(id, display.getUniqueId());
                    display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, ent.data.uuid.toString());
                    // Only newly spawned parts are mounted on ent.vehicle; reused parts keep
                    // whatever they already ride.
                    if (ent.vehicle != null) ent.vehicle.addPassenger(display);
                }

                // Translation adds ent.offsetY to y and a separate lr() jitter to each axis, so
                // the same pose applied twice never gives an identical vector.
                display.setTransformation(new Transformation(new Vector3f(transformation.position[0] + lr(), transformation.position[1] + ent.offsetY + lr(), transformation.position[2] + lr()), new AxisAngle4f(new Quaternionf(transformation.rotation[0], transformation.rotation[1], transformation.rotation[2], transformation.rotation[3])), new Vector3f(transformation.scale[0], transformation.scale[1], transformation.scale[2]), Main.utils.getDisplayAngle()));
                // A zero duration sets duration 0 and delay -1 unless the pose gives a delay; a
                // nonzero duration copies both values. spawn instead copies both values as they
                // are.
                if (transformation.duration == 0)
                {
                    display.setInterpolationDuration(0);
                    if (transformation.delay == 0)
                    {
                        display.setInterpolationDelay(-1);
                    }
                    else
                    {
                        display.setInterpolationDelay(transformation.delay);
                    }
                }
                else
                {
                    display.setInterpolationDuration(transformation.duration);
                    display.setInterpolationDelay(transformation.delay);
                }
                // Only minecraft: types have their item reset on each pose; crashplugin: types are
                // not touched here.
                if (base.type.startsWith("minecraft:"))
                {
                    display.setItemStack(new ItemStack(Material.valueOf(base.type.substring(10).toUpperCase())));
                }
                else if (base.type.startsWith("crashplugin:"))
                {
                }
            }
            else if (component instanceof CustomModelData.InteractionComponent)
            {
                CustomModelData.InteractionComponent base = (CustomModelData.InteractionComponent) component;
                // The offset is computed the same way as in spawn; an existing hitbox is
                // teleported because its location is its only position.
                Vector rotate = new Vector(transformation.position[0], transformation.position[1] + 0.5 - transformation.scale[1] / 2F, transformation.position[2]).rotateVector(Math.toRadians(origin.getYaw()), Math.toRadians(origin.getPitch()));
                Location loc = origin.clone().add(rotate.getVector());
                Interaction interaction;
                if (part != null)
                {
                    interaction = (Interaction) part;
                    interaction.teleport(loc);
                }
                else
                {
                    // The hitbox may lie in a different chunk from the origin. If that chunk is
                    // unloaded, nothing is spawned, and any stale UUID for this id stays in the
                    // map.
                    if (!origin.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4))
                    {
                        continue;
                    }
                    interaction = (Interaction) origin.getWorld().spawnEntity(loc, EntityType.INTERACTION);
                    ent.data.uuids.put(id, interaction.getUniqueId());
                    interaction.getPersistentDataContainer().set(ModelEditor.INTERACTION, PersistentDataType.STRING, base.script.toString());
                    interaction.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, ent.data.uuid.toString());
                }
                // Hitbox size is set on every pose, for reused and new hitboxes alike.
                interaction.setInteractionWidth(transformation.scale[0]);
                interaction.setInteractionHeight(transformation.scale[1]);
            }
            else if (component instanceof CustomModelData.TextComponent)
            {
                CustomModelData.TextComponent base = (CustomModelData.TextComponent) component;
                TextDisplay display;
                if (part != null)
                {
                    display = (TextDisplay) part;
                }
                else
                {
                    // Text content, alignment, line width, background and shadow are set only when
                    // the display is spawned; a reused text display keeps its current text.
                    Location loc = origin.clone().add(0, 0.5, 0);
                    display = (TextDisplay) origin.getWorld().spawnEntity(loc, EntityType.TEXT_DISPLAY);
                    display.teleport(loc);
                    ent.data.uuids.put(id, display.getUniqueId());
                    display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, ent.data.uuid.toString());
                    if (ent.vehicle != null) ent.vehicle.addPassenger(display);
                    display.setText(base.text.replace("\\n", "\n"));
                    try
                    {
                        if (base.textalignment < 1)
                        {
                            display.setAlignment(TextDisplay.TextAlignment.LEFT);
                        }
                        else if (base.textalignment == 1)
                        {
                            display.setAlignment(TextDisplay.TextAlignment.CENTER);
                        }
                        else
                        {
                            display.setAlignment(TextDisplay.TextAlignment.RIGHT);
                        }
                    }
                    catch (NoClassDefFoundError e)
                    {
                    }
                    display.setLineWidth(base.linewidth);
                    display.setDefaultBackground(base.defaultbackground);
                    display.setShadowed(base.shadow);
                }

                display.setTransformation(new Transformation(new Vector3f(transformation.position[0] + lr(), transformation.position[1] + ent.offsetY + lr(), transformation.position[2] + lr()), new AxisAngle4f(new Quaternionf(transformation.rotation[0], transformation.rotation[1], transformation.rotation[2], transformation.rotation[3])), new Vector3f(transformation.scale[0], transformation.scale[1], transformation.scale[2]), new AxisAngle4f()));
                if (transformation.duration == 0)
                {
                    display.setInterpolationDuration(0);
                    if (transformation.delay == 0)
                    {
                        display.setInterpolationDelay(-1);
                    }
                    else
                    {
                        display.setInterpolationDelay(transformation.delay);
                    }
                }
                else
                {
                    display.setInterpolationDuration(transformation.duration);
                    display.setInterpolationDelay(transformation.delay);
                }
            }
            else if (component instanceof CustomModelData.ModelComponent)
            {
                CustomModelData.ModelComponent base = (CustomModelData.ModelComponent) component;
                ItemDisplay display;
                if (part != null)
                {
                    display = (ItemDisplay) part;
                }
                else
                {
                    // The item stack is chosen only when the display is spawned, using the same
                    // id-to-material rule as spawn; a reused display keeps its item.
                    Location loc = origin.clone().add(0, 0.5, 0);
                    display = (ItemDisplay) origin.getWorld().spawnEntity(loc, EntityType.ITEM_DISPLAY);
                    display.teleport(loc);
                    ent.data.uuids.put(id, display.getUniqueId());
                    display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, ent.data.uuid.toString());
                    if (ent.vehicle != null) ent.vehicle.addPassenger(display);
                    Material mat = Material.PAPER;
                    if (base.id < 1000000)
                    {
                        try
                        {
                            Item item = Items.getItem((int) base.id, null);
                            if (item != null) mat = item.data.type;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    display.setItemStack(ItemStackBuilder.Builder(mat).setCustomModelData(base.id + 100).build());
                }

                display.setTransformation(new Transformation(new Vector3f(transformation.position[0] + lr(), transformation.position[1] + ent.offsetY + lr(), transformation.position[2] + lr()), new AxisAngle4f(new Quaternionf(transformation.rotation[0], transformation.rotation[1], transformation.rotation[2], transformation.rotation[3])), new Vector3f(transformation.scale[0], transformation.scale[1], transformation.scale[2]), Main.utils.getDisplayAngle()));
                // For model components, a zero duration sets duration to -20; the delay is -20 too
                // unless the pose gives a nonzero delay.
                if (transformation.duration == 0)
                {
                    display.setInterpolationDuration(-20);
                    if (transformation.delay == 0)
                    {
                        display.setInterpolationDelay(-20);
                    }
                    else
                    {
                        display.setInterpolationDelay(transformation.delay);
                    }
                }
                else
                {
                    display.setInterpolationDuration(transformation.duration);
                    display.setInterpolationDelay(transformation.delay);
                }
            }
        }

        // The keys are copied so entries can be removed while looping. Each part whose id is not
        // in the new pose is removed from the map and, if loaded, from the world.
        for (Integer id : new ArrayList<>(ent.data.uuids.keySet()))
        {
            if (!pose.transformations.containsKey(id))
            {
                Entity e = Bukkit.getEntity(ent.data.uuids.remove(id));
                if(e!=null)e.remove();
            }
        }

        ent.save();
    }

    // Tiny random offset added to each part position
    public static float lr()
    {
        // Returns a value in [0, 0.0001), for example 0.00004; each axis of each part calls it
        // separately.
        return (float) (Math.random() * 0.0001);
    }
}
