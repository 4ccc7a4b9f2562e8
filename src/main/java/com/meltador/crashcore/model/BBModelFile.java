/*
 * Builds a tree of groups and models from model JSON, then drives one item display entity for each
 * model leaf. spawn creates the displays with a transformation matrix built from the origins,
 * rotations and offsets along each leaf's path, and records their UUIDs in the owning ModelEntity.
 * update later recomputes the same matrices, adds animation rotation and position per group, and
 * moves the existing displays. The tree also round-trips through a content-array JSON shape,
 * renumbering model ids from the shared counter ModelEditor.idCounter, and is saved with SLAPI to
 * a per-id .dat file. A static pass can merge compatible models in the raw outline/models JSON
 * before it is loaded with fromJson.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.Main;
import com.meltador.crashcore.folia.CrashScheduler;
import com.meltador.crashcore.model.data.AnimationElement;
import com.meltador.crashcore.pkg.PackageIdsChange;
import com.meltador.crashcore.script.Vector;
import com.meltador.crashcore.storage.SLAPI;
import com.meltador.crashcore.utilities.ItemStackBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.joml.Matrix4f;

/**
 * Root of a model tree whose id names both its JSON "id" and its saved file; nodes in content are
 * walked recursively by every traversal below.
 */
public class BBModelFile implements Serializable {
    private static final long serialVersionUID = 1L;
    public UUID id;
    /**
     * Holds BBModelFileGroup and BBModelFileModel objects in any mix; each walker below skips
     * entries of any other type.
     */
    public List<Object> content = new ArrayList<>();
    public BBModelFile(UUID id) {
        this.id = id;
    }

    /**
     * Spawns one display per model leaf; matrix is the caller's transform, applied after every
     * local transform, and id is a key prefix that update must later be given unchanged to find
     * the displays again.
     */
    public void spawn(ModelEntity modelEntity, Location loc, String id, Matrix4f matrix) {
        spawn(modelEntity, this.content, loc, id, matrix);
    }

    private void spawn(ModelEntity modelEntity, List<Object> content, Location loc, String id, Matrix4f matrix) {
        for (Object obj : content) {
            if (obj instanceof BBModelFileGroup) {
                BBModelFileGroup group = (BBModelFileGroup) obj;
                Matrix4f m = new Matrix4f();
                // Group pivot in pixel units (16 per block): move the origin to zero, rotate Z,
                // then Y, then X, and move back, e.g. origin (8,0,8) gives a first shift of
                // (-0.5,0,-0.5); the local calls apply to a point in the order written.
                m.translateLocal(-group.origin.values[0] / 16f, -group.origin.values[1] / 16f, -group.origin.values[2] / 16f);
                m.rotateLocalZ((float) Math.toRadians(group.rotation.values[2]));
                m.rotateLocalY((float) Math.toRadians(group.rotation.values[1]));
                m.rotateLocalX((float) Math.toRadians(group.rotation.values[0]));
                m.translateLocal(group.origin.values[0] / 16f, group.origin.values[1] / 16f, group.origin.values[2] / 16f);
                // mulLocal computes matrix times m, so the parent's transform acts after this
                // group's, and children receive the combined matrix.
                spawn(modelEntity, group.content, loc, id, m.mulLocal(matrix));
            } else if (obj instanceof BBModelFileModel) {
                BBModelFileModel model = (BBModelFileModel) obj;
                Matrix4f m = new Matrix4f();

                // Apply model-specific rotation and transformations
                m.translateLocal(0.5f, 0.5f, 0.5f);
                // A point is first shifted by half a block and then scaled 100 times, so the
                // earlier 0.5 shift becomes 50 units before the origin and offset terms are added.
                m.scaleLocal(100f);
                m.translateLocal((-model.origin.values[0] + model.offset.values[0]) / 16f, (-model.origin.values[1] + model.offset.values[1]) / 16f,
                        (-model.origin.values[2] + model.offset.values[2]) / 16f);
                m.rotateLocalZ((float) Math.toRadians(model.rotation.values[2]));
                m.rotateLocalY((float) Math.toRadians(model.rotation.values[1]));
                m.rotateLocalX((float) Math.toRadians(model.rotation.values[0]));
                // rotateY multiplies on the right, so this turn acts on the point before all the
                // earlier local steps, while the rotateLocalY two lines down acts last; both take
                // the offset as radians without conversion.
                m.rotateY((float) Main.utils.getDisplayAngleOffset());
                m.translateLocal(model.origin.values[0] / 16f, model.origin.values[1] / 16f, model.origin.values[2] / 16f);
                m.rotateLocalY((float) Main.utils.getDisplayAngleOffset());

                // Spawn the item display entity
                ItemDisplay display = (ItemDisplay) loc.getWorld().spawnEntity(loc, EntityType.ITEM_DISPLAY);
                // Yaw and pitch come from the first two entries of the entity's stored rotation.
                display.setRotation(modelEntity.data.rotation[0], modelEntity.data.rotation[1]);
                // Custom model data is the model id shifted by 100, e.g. model_id 5 gives 105;
                // update never replaces this item.
                display.setItemStack(ItemStackBuilder.Builder(Material.PAPER).setCustomModelData(model.model_id + 100).build());
                display.setTransformationMatrix(m.mulLocal(matrix));
                // Tags the display with the owning entity's UUID under the ModelEditor.MODEL key
                // so the display can be traced back to it.
                display.getPersistentDataContainer().set(ModelEditor.MODEL, PersistentDataType.STRING, modelEntity.data.uuid.toString());

                // Store the UUID of the spawned entity
                modelEntity.data.uuids.put(id + model.id, display.getUniqueId());
            }
        }
    }

    /**
     * Recomputes every leaf's matrix with current animation frames and moves the displays recorded
     * by spawn; leaves without a recorded UUID are skipped.
     */
    public void update(ModelEntity modelEntity, Location loc, String id, Matrix4f matrix) {
        update(modelEntity, this.content, loc, id, matrix);
    }

    /**
     * Passed as the base value to every getProperty call; being static, this one pair is shared by
     * all instances and all calls.
     */
    private static final double[] baseRotation = new double[3];
    private static final double[] basePosition = new double[3];
    private void update(ModelEntity modelEntity, List<Object> content, Location loc, String id, Matrix4f matrix) {
        for (Object obj : content) {
            if (obj instanceof BBModelFileGroup) {
                BBModelFileGroup group = (BBModelFileGroup) obj;
                Matrix4f m = new Matrix4f();
                m.translateLocal(-group.origin.values[0] / 16f, -group.origin.values[1] / 16f, -group.origin.values[2] / 16f);
                m.rotateLocalZ((float) Math.toRadians(group.rotation.values[2]));
                m.rotateLocalY((float) Math.toRadians(group.rotation.values[1]));
                m.rotateLocalX((float) Math.toRadians(group.rotation.values[0]));
                m.translateLocal(group.origin.values[0] / 16f, group.origin.values[1] / 16f, group.origin.values[2] / 16f);
                // Each channel is taken from the first animation state, in modelEntity.states
                // order, that yields a value for this group; later states are ignored for that
                // channel.
                boolean rotationB = true;
                boolean positionB = true;
                for (ModelEntity.AnimationState state : modelEntity.states) {
                    AnimationElement animationElement = state.animation.getElement(group.id);
                    if(animationElement == null) continue;
                    if(rotationB) {
                        // The frame wraps with the animation length, e.g. tick 45 with a duration
                        // of 40 reads frame 5, so the animation loops.
                        Object o = animationElement.getProperty(baseRotation, "rotation", (state.tick % state.animation.tickDurations));
                        if(o != null) {
                            double[] rotationValues = (double[])o;
                            if (rotationValues != null) {
                                // These rotations come after the group's pivot step is complete,
                                // so they turn about the parent frame's origin rather than the
                                // group origin; the values are used as radians, with Y negated.
                                m.rotateLocalZ((float)rotationValues[2]);
                                m.rotateLocalY((float)(-rotationValues[1]));
                                m.rotateLocalX((float)rotationValues[0]);
                                rotationB = false;
                            }
                        }
                    }
                    if(positionB) {
                        Object o = animationElement.getProperty(basePosition, "position", (state.tick % state.animation.tickDurations));
                        if(o != null) {
                            double[] positionValues = (double[])o;
                            if (positionValues != null) {
                                // Animated position is added as given, with no division by 16 as
                                // is done for origins.
                                m.translateLocal((float)positionValues[0], (float)positionValues[1], (float)positionValues[2]);
                                positionB = false;
                            }
                        }
                    }
                }
                update(modelEntity, group.content, loc, id, m.mulLocal(matrix));
            } else if (obj instanceof BBModelFileModel) {
                BBModelFileModel model = (BBModelFileModel) obj;
                // Null when spawn never ran with this prefix or the leaf was added after spawning.
                UUID uuid = modelEntity.data.uuids.get(id + model.id);
                if (uuid != null) {
                    Matrix4f m = new Matrix4f();

                    // Apply model-specific rotation and transformations
                    m.translateLocal(0.5f, 0.5f, 0.5f);
                    m.scaleLocal(100f);
                    m.translateLocal((-model.origin.values[0] + model.offset.values[0]) / 16f, (-model.origin.values[1] + model.offset.values[1]) / 16f,
                            (-model.origin.values[2] + model.offset.values[2]) / 16f);
                    m.rotateLocalZ((float) Math.toRadians(model.rotation.values[2]));
                    m.rotateLocalY((float) Math.toRadians(model.rotation.values[1]));
                    m.rotateLocalX((float) Math.toRadians(model.rotation.values[0]));
                    m.rotateY((float) Main.utils.getDisplayAngleOffset());
                    m.translateLocal(model.origin.values[0] / 16f, model.origin.values[1] / 16f, model.origin.values[2] / 16f);
                    m.rotateLocalY((float) Main.utils.getDisplayAngleOffset());

                    // Update the existing item display entity
                    Entity ent = Bukkit.getEntity(uuid);
                    if (ent != null && ent instanceof ItemDisplay) {
                        ItemDisplay display = (ItemDisplay) ent;
                        // The display is moved to loc first, then its transformation is replaced
                        // with the newly combined matrix.
                        CrashScheduler.teleport(display, loc);
                        display.setTransformationMatrix(m.mulLocal(matrix));
                    }
                }
            }
        }
    }

    /**
     * Counts model leaves at every depth; groups themselves add nothing and an empty tree gives 0.
     */
    public int countModels() {
        int count = 0;
        for (Object obj : content) {
            if (obj instanceof BBModelFileGroup) {
                BBModelFileGroup group = (BBModelFileGroup) obj;
                count += group.countModels();
            } else if (obj instanceof BBModelFileModel) {
                count++;
            }
        }
        return count;
    }

    /**
     * Appends each leaf's model_id depth-first in content order; repeated ids are appended again.
     */
    public void getIds(JsonArray ids) {
        for (Object obj : content) {
            if (obj instanceof BBModelFileGroup) {
                BBModelFileGroup group = (BBModelFileGroup) obj;
                group.getIds(ids);
            } else if (obj instanceof BBModelFileModel) {
                BBModelFileModel model = (BBModelFileModel) obj;
                ids.add(model.model_id);
            }
        }
    }

    /**
     * Inner node whose origin and rotation pivot all of its children; content follows the same
     * mixed rules as the root.
     */
    public static class BBModelFileGroup implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public List<Object> content = new ArrayList<>();
        public Vector origin;
        public Vector rotation;

        public BBModelFileGroup(String id, Vector origin, Vector rotation) {
            this.id = id;
            this.origin = origin;
            this.rotation = rotation;
        }

        /**
         * Same recursive leaf count as the root's, starting from this group.
         */
        public int countModels() {
            int count = 0;
            for (Object obj : content) {
                if (obj instanceof BBModelFileGroup) {
                    BBModelFileGroup group = (BBModelFileGroup) obj;
                    count += group.countModels();
                } else if (obj instanceof BBModelFileModel) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Same depth-first id collection as the root's, starting from this group.
         */
        public void getIds(JsonArray ids) {
            for (Object obj : content) {
                if (obj instanceof BBModelFileGroup) {
                    BBModelFileGroup group = (BBModelFileGroup) obj;
                    group.getIds(ids);
                } else if (obj instanceof BBModelFileModel) {
                    BBModelFileModel model = (BBModelFileModel) obj;
                    ids.add(model.model_id);
                }
            }
        }

        /**
         * Writes the shape deserializeContentAndChange reads: having a "content" key is what marks
         * an entry as a group, while leaves are written inline with id, model_id, origin, rotation
         * and offset.
         */
        public void toJson(JsonObject json) {
            json.addProperty("id", id);
            json.add("origin", origin.toJsonArray());
            json.add("rotation", rotation.toJsonArray());
            JsonArray children = new JsonArray();
            for (Object child : content) {
                if (child instanceof BBModelFileGroup) {
                    BBModelFileGroup group = (BBModelFileGroup) child;
                    JsonObject groupJson = new JsonObject();
                    group.toJson(groupJson);
                    children.add(groupJson);
                } else if (child instanceof BBModelFileModel) {
                    BBModelFileModel model = (BBModelFileModel) child;
                    JsonObject modelJson = new JsonObject();
                    modelJson.addProperty("id", model.id);
                    modelJson.addProperty("model_id", model.model_id);
                    modelJson.add("origin", model.origin.toJsonArray());
                    modelJson.add("rotation", model.rotation.toJsonArray());
                    modelJson.add("offset", model.offset.toJsonArray());
                    children.add(modelJson);
                }
            }
            json.add("content", children);
        }

        /**
         * Replaces content from JSON; each leaf gets the next value of ModelEditor.idCounter, and
         * the old id is mapped to it in change.models, e.g. counter 12 and incoming id 3 store 12,
         * map 3 to 12 and leave the counter at 13.
         */
        public void deserializeContentAndChange(JsonArray array, PackageIdsChange change) {
            this.content.clear();
            for (int i = 0; i < array.size(); i++) {
                JsonElement elem = array.get(i);
                // Non-object entries are skipped; an object lacking any read key makes Gson's get
                // return null and the chained call throw.
                if (elem.isJsonObject()) {
                    JsonObject obj = elem.getAsJsonObject();
                    if (obj.has("content")) {
                        BBModelFileGroup group = new BBModelFileGroup(obj.get("id").getAsString(), Vector.fromJson(obj.get("origin").getAsJsonArray()), Vector.fromJson(obj.get("rotation").getAsJsonArray()));
                        group.content.clear();
                        group.deserializeContentAndChange(obj.getAsJsonArray("content"), change);
                        this.content.add(group);
                    } else {
                        int modelid = obj.get("model_id").getAsInt();
                        // If one old id appears twice, the second put replaces the first, so the
                        // map keeps only the last new id.
                        change.models.put(modelid, ModelEditor.idCounter);
                        BBModelFileModel model = new BBModelFileModel(obj.get("id").getAsString(), ModelEditor.idCounter, Vector.fromJson(obj.get("origin").getAsJsonArray()), Vector.fromJson(obj.get("rotation").getAsJsonArray()), Vector.fromJson(obj.get("offset").getAsJsonArray()));
                        ModelEditor.idCounter++;
                        this.content.add(model);
                    }
                }
            }
        }
    }

    /**
     * Leaf: one display's worth of data, with its id, the number behind its custom model data, and
     * the vectors used to place it.
     */
    public static class BBModelFileModel implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public int model_id;
        public Vector origin;
        public Vector rotation;
        public Vector offset;

        public BBModelFileModel(String id, int model_id, Vector origin, Vector rotation, Vector offset) {
            this.id = id;
            this.model_id = model_id;
            this.origin = origin;
            this.rotation = rotation;
            this.offset = offset;
        }
    }

    /**
     * The result has the content-array shape that deserializeContentAndChange reads, not the
     * outline/models shape that fromJson reads.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id.toString());
        JsonArray contentarr = new JsonArray();
        for (Object obj : this.content) {
            if (obj instanceof BBModelFileGroup) {
                BBModelFileGroup group = (BBModelFileGroup) obj;
                JsonObject groupJson = new JsonObject();
                group.toJson(groupJson);
                contentarr.add(groupJson);
            } else if (obj instanceof BBModelFileModel) {
                BBModelFileModel model = (BBModelFileModel) obj;
                JsonObject modelJson = new JsonObject();
                modelJson.addProperty("id", model.id);
                modelJson.addProperty("model_id", model.model_id);
                modelJson.add("origin", model.origin.toJsonArray());
                modelJson.add("rotation", model.rotation.toJsonArray());
                modelJson.add("offset", model.offset.toJsonArray());
                contentarr.add(modelJson);
            }
        }
        json.add("content", contentarr);
        return json;
    }

    /**
     * Root counterpart of the group method; id is left as it is and only content is rebuilt and
     * renumbered.
     */
    public void deserializeContentAndChange(JsonArray array, PackageIdsChange change) {
        this.content.clear();
        for (int i = 0; i < array.size(); i++) {
            JsonElement elem = array.get(i);
            if (elem.isJsonObject()) {
                JsonObject obj = elem.getAsJsonObject();
                if (obj.has("content")) {
                    BBModelFileGroup group = new BBModelFileGroup(obj.get("id").getAsString(), Vector.fromJson(obj.get("origin").getAsJsonArray()), Vector.fromJson(obj.get("rotation").getAsJsonArray()));
                    group.content.clear();
                    group.deserializeContentAndChange(obj.getAsJsonArray("content"), change);
                    this.content.add(group);
                } else {
                    int modelid = obj.get("model_id").getAsInt();
                    change.models.put(modelid, ModelEditor.idCounter);
                    BBModelFileModel model = new BBModelFileModel(obj.get("id").getAsString(), ModelEditor.idCounter, Vector.fromJson(obj.get("origin").getAsJsonArray()), Vector.fromJson(obj.get("rotation").getAsJsonArray()), Vector.fromJson(obj.get("offset").getAsJsonArray()));
                    ModelEditor.idCounter++;
                    this.content.add(model);
                }
            }
        }
    }

    /**
     * Writes to bbmodels/<uuid>.dat in the plugin data folder; any failure is printed and
     * swallowed, so the caller gets no signal.
     */
    public void save(){
        File folder = new File(Main.INSTANCE.getDataFolder(), "bbmodels");
        if(!folder.exists()) folder.mkdirs();
        try {
            SLAPI.save(this, new File(folder, id.toString() + ".dat"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File.delete reports a missing file by returning false rather than throwing, so the registry
     * entry in ModelEditor.bbModels is removed either way.
     */
    public void remove() {
        File folder = new File(Main.INSTANCE.getDataFolder(), "bbmodels");
        try {
            new File(folder, id.toString() + ".dat").delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ModelEditor.bbModels.remove(this.id);
    }

    /**
     * Merges compatible models in raw model JSON in place; it does nothing unless both "outline"
     * and "models" are present.
     */
    public static void optimizeJson(JsonObject json) {
        if (json.has("outline") && json.has("models")) {
            JsonArray outline = json.getAsJsonArray("outline");
            JsonArray models = json.getAsJsonArray("models");

            optimizeArray(outline, models);

            json.add("outline", outline);
            json.add("models", models);
        }
    }

    /**
     * Works on one outline level: nested "children" arrays are handled first by recursion, and
     * only string references directly in this array are grouped, so models under different groups
     * never merge.
     */
    private static void optimizeArray(JsonArray arr, JsonArray models) {
        List<ModelRef> modelRefs = new ArrayList<>();

        // First pass: find all model references
        for (int i = 0; i < arr.size(); i++) {
            JsonElement elem = arr.get(i);
            if (elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isString()) {
                String id = elem.getAsString();
                JsonObject modelObj = findModelById(models, id);
                if (modelObj != null) {
                    // Outline references to ids absent from models are left out of merging and
                    // stay in the outline unchanged.
                    modelRefs.add(new ModelRef(modelObj, i, true, id));
                }
            } else if (elem.isJsonObject()) {
                JsonObject obj = elem.getAsJsonObject();
                if (obj.has("children")) {
                    optimizeArray(obj.getAsJsonArray("children"), models);
                }
            }
        }

        // Second pass: find models that can be merged
        List<List<ModelRef>> mergeGroups = findMergeGroups(modelRefs);

        // Third pass: merge models in each group
        for (List<ModelRef> group : mergeGroups) {
            // Groups of a single model are left untouched.
            if (group.size() > 1) {
                ModelRef merged = mergeModels(group);

                // Remove old model refs
                for (int i = group.size() - 1; i >= 0; i--) {
                    // JsonArray.remove drops the first element equal by value, so each string
                    // reference goes; the merged reference is then appended at the end, not at the
                    // first member's old index.
                    arr.remove(new JsonPrimitive(group.get(i).id));
                }

                // Add merged model reference
                arr.add(new JsonPrimitive(merged.id));

                // Remove old models from models array
                for (int i = 0; i < group.size(); i++) {
                    // The merged model keeps the first member's id, so all old objects are removed
                    // before it is appended, leaving one entry with that id.
                    String modelIdToRemove = group.get(i).obj.get("id").getAsString();
                    removeModelById(models, modelIdToRemove);
                }

                // Add merged model to models array
                models.add(merged.obj);
            }
        }
    }

    /**
     * Linear scan returning the first object whose id matches; non-object entries are skipped, and
     * null means no match.
     */
    private static JsonObject findModelById(JsonArray models, String id) {
        for (JsonElement el : models) {
            if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                if (obj.has("id") && obj.get("id").getAsString().equals(id)) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Greedy grouping: each unused reference seeds a group, and later references join when
     * compatible with the seed, e.g. A and B unrotated and C and D both at 45 degrees with one
     * origin give [A,B] and [C,D].
     */
    private static List<List<ModelRef>> findMergeGroups(List<ModelRef> refs) {
        List<List<ModelRef>> groups = new ArrayList<>();
        boolean[] used = new boolean[refs.size()];

        for (int i = 0; i < refs.size(); i++) {
            if (used[i]) continue;

            List<ModelRef> group = new ArrayList<>();
            group.add(refs.get(i));
            used[i] = true;

            JsonArray originA = refs.get(i).obj.getAsJsonArray("origin");
            JsonArray rotA = refs.get(i).obj.getAsJsonArray("rotation");

            for (int j = i + 1; j < refs.size(); j++) {
                if (used[j]) continue;

                JsonArray originB = refs.get(j).obj.getAsJsonArray("origin");
                JsonArray rotB = refs.get(j).obj.getAsJsonArray("rotation");

                if (canMerge(originA, rotA, originB, rotB)) {
                    group.add(refs.get(j));
                    used[j] = true;
                }
            }

            groups.add(group);
        }

        return groups;
    }

    /**
     * Two models merge when both are unrotated, whatever their origins, or when their origin and
     * rotation arrays are equal element by element.
     */
    private static boolean canMerge(JsonArray originA, JsonArray rotA, JsonArray originB, JsonArray rotB) {
        // Can merge if both models have no rotation
        if (isZeroRotation(rotA) && isZeroRotation(rotB)) {
            return true;
        }

        // Can merge if both models have same origin and rotation
        if (originA.equals(originB) && rotA.equals(rotB)) {
            return true;
        }

        return false;
    }

    /**
     * The result takes id, origin, rotation and offset from the first member; every member's
     * elements are shifted by its offset minus the first's, times 0.01, e.g. offsets 0 and 16 on x
     * move a member's x by 0.16.
     */
    private static ModelRef mergeModels(List<ModelRef> group) {
        JsonObject first = group.get(0).obj;
        JsonObject merged = new JsonObject();

        // Copy basic properties from first model
        merged.addProperty("id", first.get("id").getAsString());
        // Gson stores these arrays by reference, so the merged object shares them with the first
        // model's object.
        merged.add("origin", first.getAsJsonArray("origin"));
        merged.add("rotation", first.getAsJsonArray("rotation"));

        // The first model's offset is the reference for all others
        JsonArray offset = first.getAsJsonArray("offset");
        merged.add("offset", offset);

        // Merge elements with adjusted positions
        JsonArray content = new JsonArray();

        for (ModelRef ref : group) {
            JsonObject model = ref.obj;
            // A member without "content" adds no elements, though the caller still removes it.
            if (!model.has("content")) continue;

            JsonArray modelContent = model.getAsJsonArray("content");
            JsonArray modelOffset = model.getAsJsonArray("offset");

            // Calculate offset difference
            JsonArray diffOffset = new JsonArray();
            for (int i = 0; i < offset.size(); i++) {
                // Each member's offset must have at least as many entries as the first's, or get
                // throws.
                diffOffset.add(modelOffset.get(i).getAsDouble() - offset.get(i).getAsDouble());
            }

            // Adjust element positions based on offset difference
            for (JsonElement elem : modelContent) {
                JsonObject objElem = elem.getAsJsonObject();
                JsonArray from = objElem.getAsJsonArray("from");
                JsonArray to = objElem.getAsJsonArray("to");

                JsonArray newFrom = new JsonArray();
                JsonArray newTo = new JsonArray();

                for (int i = 0; i < from.size(); i++) {
                    newFrom.add(from.get(i).getAsDouble() + diffOffset.get(i).getAsDouble() * 0.01);
                    newTo.add(to.get(i).getAsDouble() + diffOffset.get(i).getAsDouble() * 0.01);
                }

                JsonObject newElem = new JsonObject();
                newElem.add("from", newFrom);
                newElem.add("to", newTo);
                // Only from, to and faces are carried over; any other key on an element is
                // dropped.
                newElem.add("faces", objElem.getAsJsonObject("faces"));
                content.add(newElem);
            }
        }

        merged.add("content", content);

        return new ModelRef(merged, group.get(0).index, group.get(0).isString, merged.get("id").getAsString());
    }

    /**
     * True only for exactly three entries that are all zero; any other length is treated as
     * rotated.
     */
    private static boolean isZeroRotation(JsonArray rotation) {
        return rotation.size() == 3 &&
               rotation.get(0).getAsDouble() == 0 &&
               rotation.get(1).getAsDouble() == 0 &&
               rotation.get(2).getAsDouble() == 0;
    }

    /**
     * Removes only the first match; a non-object entry before it makes getAsJsonObject throw.
     */
    private static void removeModelById(JsonArray models, String modelId) {
        for (int i = 0; i < models.size(); i++) {
            JsonObject model = models.get(i).getAsJsonObject();
            if (model.has("id") && model.get("id").getAsString().equals(modelId)) {
                models.remove(i);
                break;
            }
        }
    }

    /**
     * A model object found in the outline, with its index in that array, whether it came from a
     * string entry, and its id.
     */
    private static class ModelRef {
        JsonObject obj;
        int index;
        boolean isString;
        String id;

        ModelRef(JsonObject obj, int index, boolean isString, String id) {
            this.obj = obj;
            this.index = index;
            this.isString = isString;
            this.id = id;
        }
    }

    /**
     * The "id" must be a UUID string; outline entries are added in order, so content mirrors the
     * outline's order.
     */
    public static BBModelFile fromJson(JsonObject json) {
        BBModelFile file = new BBModelFile(UUID.fromString(json.get("id").getAsString()));

        if (json.has("models") || json.has("outline") || json.has("textures")) {
            JsonArray models = json.getAsJsonArray("models");
            JsonArray outline = json.getAsJsonArray("outline");

            for (int i = 0; i < outline.size(); i++) {
                JsonElement obj = outline.get(i);
                addGroup(obj, file.content, models);
            }
        }

        return file;
    }

    /**
     * A string entry becomes a leaf for the first model with that id, keeping its model_id without
     * renumbering, and an unknown id is dropped; an object entry becomes a group built from its
     * "children".
     */
    private static void addGroup(JsonElement obj, List<Object> content, JsonArray models) {
        if (obj.isJsonPrimitive() && obj.getAsJsonPrimitive().isString()) {
            String modelId = obj.getAsString();
            for (int i = 0; i < models.size(); i++) {
                JsonElement modelElement = models.get(i);
                if (modelElement.isJsonObject()) {
                    JsonObject modelObj = modelElement.getAsJsonObject();
                    if (modelObj.has("id") && modelObj.get("id").getAsString().equals(modelId)) {
                        BBModelFileModel model = new BBModelFileModel(modelObj.get("id").getAsString(),
                                modelObj.get("model_id").getAsInt(), Vector.fromJson(modelObj.get("origin").getAsJsonArray()),
                                Vector.fromJson(modelObj.get("rotation").getAsJsonArray()), Vector.fromJson(modelObj.get("offset").getAsJsonArray()));
                        content.add(model);
                        break;
                    }
                }
            }
        } else {
            JsonObject groupObj = obj.getAsJsonObject();
            BBModelFileGroup group = new BBModelFileGroup(groupObj.get("id").getAsString(),
                    Vector.fromJson(groupObj.get("origin").getAsJsonArray()), Vector.fromJson(groupObj.get("rotation").getAsJsonArray()));
            JsonArray contentArray = groupObj.getAsJsonArray("children");
            // Children keep their outline order, and the group is appended to its parent only
            // after they are all added.
            for (int i = 0; i < contentArray.size(); ++i) {
                JsonElement element = contentArray.get(i);
                addGroup(element, group.content, models);
            }
            content.add(group);
        }
    }
}
