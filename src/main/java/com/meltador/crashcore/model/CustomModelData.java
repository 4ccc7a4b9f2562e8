/*
 * Holds a custom model's persistent state: its UUID, name, a tree of outline elements, model
 * files, animations and linked script UUIDs. It also converts that state to and from JSON with
 * Gson. Two adapters are registered on every Gson built here. One picks the concrete BaseElement
 * subclass from a "type" property. The other reads AnimationValue values as either numeric arrays
 * or arbitrary JSON. toJson also inlines the content of referenced bbmodel files loaded in
 * ModelEditor.bbModels.
 */
package com.meltador.crashcore.model;

import com.meltador.crashcore.model.data.Animation;
import com.meltador.crashcore.model.data.AnimationValue;
import com.meltador.crashcore.model.data.BaseElement;
import com.meltador.crashcore.model.data.Collision;
import com.meltador.crashcore.model.data.Group;
import com.meltador.crashcore.model.data.Head;
import com.meltador.crashcore.model.data.Hitbox;
import com.meltador.crashcore.model.data.Item;
import com.meltador.crashcore.model.data.Model;
import com.meltador.crashcore.model.data.ModelFile;
import com.meltador.crashcore.model.data.Particle;
import com.meltador.crashcore.model.data.Sensor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CustomModelData implements Serializable {

    /**
     * A fixed version id. Java serialization rejects stored data whose id differs from this one.
     */
    private static final long serialVersionUID = 1L;

    public UUID uuid;

    public String name;

    /**
     * Top-level elements of the model; Group elements nest further elements in their content.
     */
    public List<BaseElement> outline = new ArrayList<>();

    public List<ModelFile> models = new ArrayList<>();
    public List<Animation> animations = new ArrayList<>();

    /**
     * Only UUIDs are stored here. The scripts themselves live in Scripts, and CustomModel adds and
     * removes them in step.
     */
    public List<UUID> scripts = new ArrayList<>();

    private static class BaseElementAdapter implements JsonSerializer<BaseElement>, JsonDeserializer<BaseElement> {

        @Override
        public JsonElement serialize(BaseElement src, Type typeOfSrc, JsonSerializationContext context) {
            // Serializing with the runtime class writes the fields of the concrete subclass. The
            // "type" property that deserialize needs is not added here, so it has to come from the
            // element's own fields.
            return context.serialize(src, src.getClass());
        }

        @Override
        public BaseElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            JsonObject jsonObject = json.getAsJsonObject();
            // A missing "type" makes get return null, and this line then throws a
            // NullPointerException.
            String type = jsonObject.get("type").getAsString();

            switch (type) {
                case "group":
                    return context.deserialize(json, Group.class);
                case "model":
                    return context.deserialize(json, Model.class);
                case "head":
                    return context.deserialize(json, Head.class);
                case "particle":
                    return context.deserialize(json, Particle.class);
                case "hitbox":
                    return context.deserialize(json, Hitbox.class);
                case "sensor":
                    return context.deserialize(json, Sensor.class);
                case "item":
                    return context.deserialize(json, Item.class);
                case "collision":
                    return context.deserialize(json, Collision.class);
                default:
                    // One unknown element type aborts parsing of the whole model.
                    throw new JsonParseException("Tipo di elemento sconosciuto: " + type);
            }

        }

    }
    private static class AnimationValueAdapter implements JsonDeserializer<AnimationValue>, JsonSerializer<AnimationValue> {

        @Override
        public AnimationValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // JSON that is not an object yields a fresh AnimationValue with its fields left at
            // their defaults.
            AnimationValue result = new AnimationValue();

            if (json.isJsonObject()) {
                JsonObject obj = json.getAsJsonObject();
                if (obj.has("value")) {

                    JsonElement valueElem = obj.get("value");

                    // Numeric arrays become double[]: [1, 2.5, 0] becomes {1.0, 2.5, 0.0}, and a
                    // non-numeric entry throws. Other values go through Gson's generic Object
                    // mapping.
                    if (valueElem.isJsonArray()) {

                        JsonArray arr = valueElem.getAsJsonArray();

                        double[] values = new double[arr.size()];

                        for (int x = 0; x < arr.size(); x++) values[x] = arr.get(x).getAsDouble();
                        result.value = values;

                    } else {

                        result.value = context.deserialize(valueElem, Object.class);
                    }

                }
                if (obj.has("interpolation")) {
                    result.interpolation = obj.get("interpolation").getAsString();
                }
            }

            return result;
        }

        @Override
        public JsonElement serialize(AnimationValue src, Type typeOfSrc, JsonSerializationContext context) {

            JsonObject obj = new JsonObject();

            // Null fields are omitted, so a value with neither field serializes to an empty
            // object.
            if (src.value != null) obj.add("value", context.serialize(src.value));
            if (src.interpolation != null) obj.addProperty("interpolation", src.interpolation);

            return obj;
        }

    }

    /**
     * A new Gson is built on every call to toJson or fromJson.
     */
    private static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(BaseElement.class, new BaseElementAdapter())
                .registerTypeAdapter(AnimationValue.class, new AnimationValueAdapter())
                .create();
    }

    public JsonObject toJson() {

        Gson gson = createGson();

        // Nested BaseElement and AnimationValue fields pass through the registered adapters during
        // this conversion.
        JsonObject jsonObject = gson.toJsonTree(this).getAsJsonObject();

        if (jsonObject.has("models")) {

            JsonArray modelsArray = jsonObject.getAsJsonArray("models");

            for (int i = 0; i < modelsArray.size(); i++) {
                JsonObject modelFileJson = modelsArray.get(i).getAsJsonObject();

                // Only "bbmodel" entries with a parsable UUID id that is loaded in
                // ModelEditor.bbModels get a "content" array from that file's JSON. Malformed ids
                // and files that are not loaded leave the entry unchanged.
                if (modelFileJson.has("type") && "bbmodel".equals(modelFileJson.get("type").getAsString())) {
                    if (modelFileJson.has("id")) {
                        try {
                            UUID modelId = UUID.fromString(modelFileJson.get("id").getAsString());
                            BBModelFile bbModelFile = ModelEditor.bbModels.get(modelId);
                            if (bbModelFile != null) {
                                JsonObject fullModelJson = bbModelFile.toJson();
                                modelFileJson.add("content", fullModelJson.get("content").getAsJsonArray());
                            }
                        } catch (IllegalArgumentException ignored) {

                        }
                    }
                }
            }
        }

        return jsonObject;
    }
    public static CustomModelData fromJson(JsonObject json) {

        Gson gson = createGson();

        return gson.fromJson(json, CustomModelData.class);
    }

}
