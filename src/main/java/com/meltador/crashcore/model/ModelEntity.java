/*
 * Places a composite model made from a CustomModel's element tree and keeps it in step with its
 * animations. spawn walks the outline once. It creates item displays, interaction boxes and
 * shulker-on-display collision pairs, and records each new entity's UUID in data.uuids under its
 * element id. update later walks the same tree, rebuilds each element's matrix from the active
 * animation frames, and teleports or re-transforms the recorded entities. Lookup, persistence
 * toggling and removal all go through data.uuids, while save and saveThreadSafe write
 * ModelEntityData to a .dat file named by the entity UUID in the modelentities folder.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.model.data.Animation;
import com.meltador.crashcore.model.data.AnimationElement;
import com.meltador.crashcore.model.data.BaseElement;
import com.meltador.crashcore.model.data.Collision;
import com.meltador.crashcore.model.data.Group;
import com.meltador.crashcore.model.data.Head;
import com.meltador.crashcore.model.data.Hitbox;
import com.meltador.crashcore.model.data.Item;
import com.meltador.crashcore.model.data.Model;
import com.meltador.crashcore.model.data.Particle;
import com.meltador.crashcore.model.data.Sensor;
import com.meltador.crashcore.script.CompiledScript;
import com.meltador.crashcore.script.Vector;
import com.meltador.crashcore.storage.SLAPI;
import com.meltador.crashcore.utilities.ItemStackBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Shulker;
import org.bukkit.event.Cancellable;
import org.bukkit.persistence.PersistentDataType;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class ModelEntity {

    /**
     * Serialized state; its uuids map (element id to spawned entity) is the only link between tree
     * elements and live entities.
     */
    public ModelEntityData data;
    /**
     * Set only by remove.
     */
    public boolean removed = false;
    public boolean dirty = false;
    /**
     * Raised by setPersistent(true); nothing in this class writes the file because of it.
     */
    public boolean toSave = false;
    /**
     * When false, save and saveThreadSafe return at once.
     */
    public boolean persistent = true;
    public Entity vehicle;
    /**
     * Subtracted from Y in the root matrix of both spawn and update, so 0.5 lowers every element
     * by half a block; it is not part of ModelEntityData, so it is not written by save.
     */
    public float offsetY = 0;

    public ModelEntity(ModelEntityData data) {
        this.data = data;
    }

    /**
     * Only the ids are set here; world, origin and rotation stay empty until spawn, and update
     * returns early until they exist.
     */
    public ModelEntity(UUID uuid, UUID customModel) {
        this.data = new ModelEntityData();
        this.data.uuid = uuid;
        this.data.customModel = customModel;

    }

    /**
     * Must run before update, because it records the world UID, origin and yaw/pitch that update
     * rebuilds its Location from.
     */
    public void spawn(CustomModel customModel, Location loc) {
        data.worldUID = loc.getWorld().getUID();
        data.origin[0] = (float) loc.getX();
        data.origin[1] = (float) loc.getY();
        data.origin[2] = (float) loc.getZ();
        data.rotation[0] = loc.getYaw();
        data.rotation[1] = loc.getPitch();

        Matrix4f matrix = new Matrix4f();
        matrix.translateLocal(0, -offsetY, 0);
        spawn(customModel, customModel.data.outline, loc, matrix);
        // Registered and saved only after the walk, so the saved file already holds every spawned
        // entity UUID.
        ModelEditor.entities.put(data.uuid, this);
        save();

        // The script runs last, so the model_createaction nodes see a fully built and registered
        // entity.
        Scripts.getCompiledScript(getScriptUUID()).run("model_createaction", new Object[]{this, loc.getWorld(), new Vector(loc)});
    }

    /**
     * Recursive walk: each element gets its parent's matrix composed with its own transform, and
     * groups pass theirs down to their children.
     */
    private void spawn(CustomModel customModel, List<BaseElement> content, Location loc, Matrix4f matrix) {
        for (BaseElement element : content) {
            if (element instanceof Model) {
                Model model = (Model) element;
                Matrix4f m = applyTransformation(model, matrix, true);

                String modelID = model.model_id;
                try {
                    // A numeric id is custom model data; anything else drops to the catch and is
                    // read as a bbmodel UUID, and a string that is neither makes UUID.fromString
                    // throw out of spawn.
                    int modelData = Integer.parseInt(modelID);

                    ItemDisplay display = (ItemDisplay) loc.getWorld().spawnEntity(loc, EntityType.ITEM_DISPLAY);
                    display.setRotation(data.rotation[0], data.rotation[1]);
                    // The parsed id is added to a fixed base, so model_id "5" gives custom model
                    // data 2000105.
                    display.setItemStack(ItemStackBuilder.Builder(Material.PAPER).setCustomModelData(2000100 + modelData).build());
                    display.setTransformationMatrix(m);

                    display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, data.uuid.toString());
                    // Without this entry update and remove cannot find the display again.
                    data.uuids.put(element.id, display.getUniqueId());
                } catch (NumberFormatException e) {
                    BBModelFile bbFile = ModelEditor.bbModels.get(UUID.fromString(modelID));

                    if (bbFile != null) {
                        // The BBModelFile receives this entity, the element id and the composed
                        // matrix, and does the spawning itself.
                        bbFile.spawn(this, loc, element.id, m);
                    }
                }
            } else if (element instanceof Group) {
                Group group = (Group) element;
                // Groups spawn nothing; their matrix only carries down to their content.
                Matrix4f m = applyTransformation(group, matrix, false);

                spawn(customModel, group.content, loc, m);
            } else if (element instanceof Hitbox) {
                Hitbox hitbox = (Hitbox) element;
                Matrix4f m = applyTransformation(hitbox, matrix, false);
                // Only this matrix's translation is used to place the box, so the yaw is folded in
                // here to turn the element's offset with the model.
                m.rotateLocalY((float) Math.toRadians(-loc.getYaw()));

                Vector3f translation = new Vector3f();
                m.getTranslation(translation);

                Interaction interaction = (Interaction) loc.getWorld().spawnEntity(loc.clone().add(translation.x(), translation.y(), translation.z()), EntityType.INTERACTION);
                // Width comes from scale x and height from scale y; scale z is not used.
                interaction.setInteractionWidth((float) element.scale[0]);
                interaction.setInteractionHeight((float) element.scale[1]);
                // The INTERACTION key carries the hitbox's script id, and the MODEL key links the
                // box back to this model entity.
                interaction.getPersistentDataContainer().set(ModelEditor.INTERACTION, PersistentDataType.STRING, hitbox.script_id);
                interaction.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, data.uuid.toString());

                data.uuids.put(element.id, interaction.getUniqueId());
            } else if (element instanceof Particle || element instanceof Sensor) {
                // Not implemented
            } else if (element instanceof Item) {
                Item item = (Item) element;
                Matrix4f m = applyTransformation(item, matrix, true);

                // Custom items, and names matchMaterial does not recognise, spawn nothing and
                // leave no uuids entry, so update skips them.
                if (!item.custom_item) {
                    Material material = Material.matchMaterial(item.item_id);
                    if (material != null) {
                        ItemDisplay display = (ItemDisplay) loc.getWorld().spawnEntity(loc, EntityType.ITEM_DISPLAY);
                        display.setRotation(data.rotation[0], data.rotation[1]);
                        display.setItemStack(ItemStackBuilder.Builder(material).build());
                        display.setTransformationMatrix(m);

                        display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, data.uuid.toString());
                        data.uuids.put(element.id, display.getUniqueId());
                    }
                }
            } else if (element instanceof Head) {
                // not supported
            } else if (element instanceof Collision) {

                Collision collision = (Collision) element;
                Matrix4f m = applyTransformation(collision, matrix, false);
                m.rotateLocalY((float) Math.toRadians(-loc.getYaw()));

                // The returned array is display first, shulker second.
                UUID[] newUUIDs = ModelEditor.modelUtils.spawnCollision(loc, collision, m, this.data.uuid);

                data.uuids.put(element.id, newUUIDs[0]);
                data.uuids.put(element.id + "_passenger", newUUIDs[1]);
            }

        }
    }

    private Matrix4f applyTransformation(BaseElement element, Matrix4f matrix, boolean display) {
        return applyTransformation(element.scale, element.offset, element.rotation, element.position, matrix, display);
    }

    /**
     * JOML's *Local calls pre-multiply, so a point is scaled, shifted by offset, rotated about Z,
     * Y, then X (radians as given), and shifted by position. With scale 2, offset (1,0,0), no
     * rotation and position (0,1,0), the origin ends at (1,1,0).
     */
    private static Matrix4f applyTransformation(double[] scale, double[] offset, double[] rotation, double[] position, Matrix4f matrix, boolean display) {
        Matrix4f m = new Matrix4f();
        m.scaleLocal((float) scale[0], (float) scale[1], (float) scale[2]);
        m.translateLocal((float) offset[0], (float) offset[1], (float) offset[2]);
        m.rotateLocalZ((float) rotation[2]);
        m.rotateLocalY((float) rotation[1]);
        m.rotateLocalX((float) rotation[0]);
        m.translateLocal((float) position[0], (float) position[1], (float) position[2]);

        if (display) {
            // rotateY post-multiplies, so for displays this extra turn is applied to the point
            // before the scale.
            m.rotateY((float) Main.utils.getDisplayAngleOffset());
        }

        // mulLocal makes the result parent times child, so the parent's transform acts after the
        // element's own; the parent matrix is left unchanged.
        return m.mulLocal(matrix);
    }

    /**
     * One active animation paired with the frame counter that this update pass uses for it.
     */
    public static class AnimationState {
        public Animation animation;
        public int tick;

        public AnimationState(Animation animation, int tick) {
            this.animation = animation;
            this.tick = tick;
        }
    }

    /**
     * Rebuilt on every update, in the model's animation order, so for each property the earliest
     * listed animation that drives it wins.
     */
    public List<AnimationState> states = new ArrayList<>();
    /**
     * Resolved on the first update that finds them and then kept.
     */
    private CustomModel customModel;
    private World world;

    /**
     * Returns silently until both the model and the world can be resolved; the counters are only
     * read here, not advanced.
     */
    public void update() {
        if (customModel == null) {
            customModel = ModelEditor.models.get(data.customModel);
            if (customModel == null) {
                return;
            }
        }

        if (world == null) {
            world = Bukkit.getWorld(data.worldUID);
            if (world == null) {
                return;
            }
        }

        Location loc = new Location(world, data.origin[0], data.origin[1], data.origin[2], data.rotation[0], data.rotation[1]);
        states.clear();

        for (Animation animation : customModel.data.animations) {
            Integer tick = null;
            // The first current animation whose id matches is used; current animations whose id
            // matches no animation of the model are ignored.
            for (ModelEntityAnimationData animData : data.currentAnimations) {
                if (animData.anim.equals(animation.id)) {
                    tick = animData.counter;
                    break;
                }
            }

            if (tick != null) {
                states.add(new AnimationState(animation, tick));
            }
        }

        Matrix4f matrix = new Matrix4f();
        matrix.translateLocal(0, -offsetY, 0);
        update(customModel, customModel.data.outline, loc, matrix);
    }

    private void update(CustomModel customModel, List<BaseElement> content, Location loc, Matrix4f matrix) {
        for (BaseElement element : content) {
            if (element instanceof Model) {
                Model model = (Model) element;
                Matrix4f m = applyAnimatedTransformation(model, matrix, true);

                String modelID = model.model_id;
                try {
                    // Numeric ids are custom model data; anything else is a bbmodel UUID
                    Integer.parseInt(modelID);

                    UUID uuid = data.uuids.get(element.id);

                    if (uuid != null) {
                        Entity ent = Bukkit.getEntity(uuid);
                        if (ent != null) {
                            if (ent instanceof ItemDisplay) {
                                ItemDisplay display = (ItemDisplay) ent;
                                // The display stays at the model origin and all placement comes
                                // from the matrix, matching how spawn created it.
                                CrashScheduler.teleport(display, loc);
                                display.setTransformationMatrix(m);
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    BBModelFile bbFile = ModelEditor.bbModels.get(UUID.fromString(modelID));

                    if (bbFile != null) {
                        bbFile.update(this, loc, element.id, m);
                    }
                }
            } else if (element instanceof Group) {
                Group group = (Group) element;
                Matrix4f m = applyAnimatedTransformation(group, matrix, false);

                update(customModel, group.content, loc, m);
            } else if (element instanceof Hitbox) {
                Hitbox hitbox = (Hitbox) element;
                Matrix4f m = applyAnimatedTransformation(hitbox, matrix, false);
                // The yaw is folded in as in spawn, so boxes follow the model's facing through
                // their translation only.
                m.rotateLocalY((float) Math.toRadians(-loc.getYaw()));

                Vector3f translation = new Vector3f();
                m.getTranslation(translation);

                UUID uuid = data.uuids.get(element.id);

                if (uuid != null) {
                    Entity ent = Bukkit.getEntity(uuid);
                    if (ent != null) {
                        if (ent instanceof Interaction) {
                            Interaction interaction = (Interaction) ent;
                            CrashScheduler.teleport(interaction, loc.clone().add(translation.x(), translation.y(), translation.z()));

                            // The first state that yields a scale sets the box size; when none
                            // does, the base scale is reapplied, so the box returns to its rest
                            // size once the animation stops scaling it.
                            boolean scaleB = true;

                            for (AnimationState state : states) {
                                AnimationElement animationElement = state.animation.getElement(element.id);
                                if (animationElement == null)
                                    continue;

                                if (scaleB) {
                                    // The frame wraps by the animation length, so tick 25 with
                                    // tickDurations 20 reads frame 5.
                                    Object scale = animationElement.getProperty(element.scale, "scale", (state.tick % state.animation.tickDurations));
                                    if (scale != null) {
                                        double[] scaleValues = (double[]) scale;
                                        if (scaleValues != null) {
                                            interaction.setInteractionWidth((float) scaleValues[0]);
                                            interaction.setInteractionHeight((float) scaleValues[1]);
                                            scaleB = false;
                                        }
                                    }
                                }
                            }
                            if (scaleB) {
                                interaction.setInteractionWidth((float) element.scale[0]);
                                interaction.setInteractionHeight((float) element.scale[1]);
                            }
                        }
                    }
                }
            } else if (element instanceof Particle || element instanceof Sensor) {
                // Not implemented
            } else if (element instanceof Item) {
                Item item = (Item) element;
                Matrix4f m = applyAnimatedTransformation(item, matrix, true);

                if (!item.custom_item) {
                    UUID uuid = data.uuids.get(element.id);

                    if (uuid != null) {
                        Entity ent = Bukkit.getEntity(uuid);
                        if (ent != null) {
                            if (ent instanceof ItemDisplay) {
                                ItemDisplay display = (ItemDisplay) ent;
                                CrashScheduler.teleport(display, loc);
                                display.setTransformationMatrix(m);
                            }
                        }
                    }
                }
            } else if (element instanceof Head) {
                // not supported
            } else if (element instanceof Collision) {
                Collision collision = (Collision) element;
                Matrix4f m = applyAnimatedTransformation(collision, matrix, false);
                m.rotateLocalY((float) Math.toRadians(-loc.getYaw()));

                Vector3f translation = new Vector3f();
                m.getTranslation(translation);

                UUID uuid = data.uuids.get(element.id);

                if (uuid != null) {
                    Entity ent = Bukkit.getEntity(uuid);
                    if (ent != null) {
                        if (ent instanceof Display) {
                            Display display = (Display) ent;

                            // A display with no rider is skipped, and continue moves on to the
                            // next element.
                            if (display.getPassengers().isEmpty()) {
                                continue;
                            }

                            // The first passenger is cast to Shulker as spawnCollision mounts it;
                            // it is taken off before the move and put back after, so it rides the
                            // display at the new spot.
                            Shulker shulker = (Shulker) display.getPassengers().get(0);
                            display.removePassenger(shulker);

                            CrashScheduler.teleport(display, loc.clone().add(translation.x(), translation.y(), translation.z()));
                            display.addPassenger(shulker);

                            boolean scaleB = true;

                            for (AnimationState state : states) {
                                AnimationElement animationElement = state.animation.getElement(element.id);
                                if (animationElement == null)
                                    continue;

                                if (scaleB) {
                                    Object scale = animationElement.getProperty(element.scale, "scale", (state.tick % state.animation.tickDurations));
                                    if (scale != null) {
                                        double[] scaleValues = (double[]) scale;
                                        if (scaleValues != null) {
                                            // Only scale x is passed on as the collision size.
                                            ModelEditor.modelUtils.updateCollision(shulker, scaleValues[0]);
                                            scaleB = false;
                                        }
                                    }
                                }
                            }
                            if (scaleB) {
                                ModelEditor.modelUtils.updateCollision(shulker, element.scale[0]);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Like applyTransformation, but each of scale, offset, rotation and position is taken from the
     * first state that animates it, else the element's own; all four are then applied in the same
     * step order, by the same code.
     */
    private Matrix4f applyAnimatedTransformation(BaseElement element, Matrix4f matrix, boolean display) {
        // Each property is resolved on its own, so if state A animates rotation and state B
        // animates scale and rotation, rotation comes from A, scale from B, and offset and
        // position stay at their base values.
        double[] scaleV = element.scale, offsetV = element.offset, rotationV = element.rotation, positionV = element.position;
        boolean scaleB = true;
        boolean offsetB = true;
        boolean rotationB = true;
        boolean positionB = true;

        for (AnimationState state : states) {
            AnimationElement animationElement = state.animation.getElement(element.id);
            if (animationElement == null)
                continue;

            if (scaleB) {
                Object scale = animationElement.getProperty(element.scale, "scale", (state.tick % state.animation.tickDurations));
                if (scale != null) {
                    double[] scaleValues = (double[]) scale;
                    if (scaleValues != null) {
                        scaleV = scaleValues;
                        scaleB = false;
                    }
                }
            }
            if (offsetB) {
                Object offset = animationElement.getProperty(element.offset, "offset", (state.tick % state.animation.tickDurations));
                if (offset != null) {
                    double[] offsetValues = (double[]) offset;
                    if (offsetValues != null) {
                        offsetV = offsetValues;
                        offsetB = false;
                    }
                }
            }
            if (rotationB) {
                Object rotation = animationElement.getProperty(element.rotation, "rotation", (state.tick % state.animation.tickDurations));
                if (rotation != null) {
                    double[] rotationValues = (double[]) rotation;
                    if (rotationValues != null) {
                        rotationV = rotationValues;
                        rotationB = false;
                    }
                }
            }
            if (positionB) {
                Object position = animationElement.getProperty(element.position, "position", (state.tick % state.animation.tickDurations));
                if (position != null) {
                    double[] positionValues = (double[]) position;
                    if (positionValues != null) {
                        positionV = positionValues;
                        positionB = false;
                    }
                }
            }
        }
        return applyTransformation(scaleV, offsetV, rotationV, positionV, matrix, display);
    }

    /**
     * Applied to every recorded entity that can currently be found; true only flags toSave, while
     * false also deletes the saved file.
     */
    public void setPersistent(boolean value) {
        persistent = value;
        forEachEntity(entity -> {
            entity.setPersistent(value);
        });
        if (value) {
            toSave = true;
        } else {
            File folder = new File(Main.INSTANCE.getDataFolder(), "modelentities");
            try {
                File file = new File(folder, data.uuid.toString() + ".dat");
                // File.delete reports a missing file by returning false, so an entity that was
                // never saved passes through quietly.
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * UUIDs with no loaded entity are skipped without notice, and their entries are kept.
     */
    public void forEachEntity(Consumer<Entity> consumer) {
        for (UUID uuid : data.uuids.values()) {
            Entity ent = Bukkit.getEntity(uuid);
            if (ent != null) {
                consumer.accept(ent);
            }
        }
    }

    /**
     * Null when the model is unknown; only the model's first script is used, so a model with an
     * empty script list throws here.
     */
    public UUID getScriptUUID() {
        CustomModel customModel = ModelEditor.models.get(data.customModel);
        return customModel == null ? null : customModel.data.scripts.get(0);
    }

    /**
     * One Cancellable is shared by every matching model_receivedata node whose first input's data
     * equals key, each started with a fresh variable map; the result is true if the last handler
     * left it cancelled.
     */
    public boolean sendData(String key, String value) {
        Cancellable cancellable = new Cancellable() {
            boolean cancelled = false;

            @Override
            public void setCancelled(boolean cancelled) {
                this.cancelled = cancelled;
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };

        for (CompiledScript.Node node : Scripts.getCompiledScript(getScriptUUID()).startingNodes) {
            if (node.type.equals("model_receivedata") && key.equals(((CompiledScript.Data) node.input[0]).data)) {
                node.start(new HashMap<>(), new Object[]{this, cancellable, value});
            }
        }

        return cancellable.isCancelled();
    }


    /**
     * Writes the live data object on the caller's thread, creating the folder first if needed.
     */
    public void save() {
        if (!persistent) return;

        File folder = new File(Main.INSTANCE.getDataFolder(), "modelentities");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        try {
            SLAPI.save(data, new File(folder, data.uuid.toString() + ".dat"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the copy is taken under the lock on this; the slow write happens outside it.
     */
    public void saveThreadSafe() {
        if (!persistent) return;

        File folder = new File(Main.INSTANCE.getDataFolder(), "modelentities");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        try {
            ModelEntityData dataCopy;
            synchronized (this) {
                // Copy the data while holding the lock, then save the copy
                dataCopy = new ModelEntityData();
                dataCopy.uuid = data.uuid;
                dataCopy.customModel = data.customModel;
                dataCopy.worldUID = data.worldUID;
                dataCopy.origin = data.origin.clone();
                dataCopy.rotation = data.rotation.clone();
                // Shallow copies: UUIDs and Strings are immutable, while each animation entry gets
                // a new object so later counter changes do not reach the copy.
                dataCopy.uuids = new HashMap<>(data.uuids);
                dataCopy.currentAnimations = new ArrayList<>();
                for (ModelEntityAnimationData anim : new ArrayList<>(data.currentAnimations)) {
                    ModelEntityAnimationData animCopy = new ModelEntityAnimationData(anim.anim, anim.tick);
                    animCopy.counter = anim.counter;
                    dataCopy.currentAnimations.add(animCopy);
                }
            }
            SLAPI.save(dataCopy, new File(folder, data.uuid.toString() + ".dat"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despawns each recorded entity, deletes the file even when the entity is not persistent, then
     * unregisters; removed is set last.
     */
    public void remove() {
        for (UUID uuid : data.uuids.values()) {
            Entity ent = Bukkit.getEntity(uuid);
            if (ent != null) {
                ent.remove();
            }
        }

        File folder = new File(Main.INSTANCE.getDataFolder(), "modelentities");
        try {
            File file = new File(folder, data.uuid.toString() + ".dat");
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ModelEditor.entities.remove(data.uuid);
        removed = true;
    }

    /**
     * Java-serialized with a fixed serialVersionUID, so changing its fields affects reading
     * existing .dat files. origin holds x, y, z and rotation holds yaw and pitch.
     */
    public static class ModelEntityData implements Serializable {
        private static final long serialVersionUID = 1L;

        public UUID uuid;
        public UUID customModel;
        /**
         * Element id to entity UUID; a collision element also has an id plus "_passenger" entry
         * for its shulker.
         */
        public HashMap<String, UUID> uuids = new HashMap<>();
        public UUID worldUID;
        public float[] origin = new float[3];
        public float[] rotation = new float[2];
        public List<ModelEntityAnimationData> currentAnimations = new ArrayList<>();
    }

    public static class ModelEntityAnimationData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Matched against Animation.id in update.
         */
        public String anim;
        public int tick;
        /**
         * update passes this value, not tick, on as the frame counter.
         */
        public int counter = 0;

        public ModelEntityAnimationData(String anim, int tick) {
            this.anim = anim;
            this.tick = tick;
        }
    }
}
