/*
 * Gson deserializer that turns a JSON object into a ParticlePropertyValue: an optional
 * interpolation string is copied as is, and value becomes a Double, a String or a Vector3D
 * depending on its JSON shape.
 */
package com.meltador.crashcore.utilities.gson;

import com.meltador.crashcore.particles.ParticlePropertyValue;
import com.meltador.crashcore.utilities.MathUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class ParticlePropertyValueDeserializer implements JsonDeserializer<ParticlePropertyValue> {
    @Override
    public ParticlePropertyValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        ParticlePropertyValue propertyValue = new ParticlePropertyValue();

        // Deserialize interpolation
        if (jsonObject.has("interpolation")) {
            // Without the key, interpolation is left as the new object's default.
            propertyValue.interpolation = jsonObject.get("interpolation").getAsString();
        }

        // Deserialize value (which could be a number, string, or 3D vector)
        JsonElement valueElement = jsonObject.get("value");

        if (valueElement.isJsonPrimitive()) {
            JsonPrimitive primitive = valueElement.getAsJsonPrimitive();

            // A boolean primitive matches neither branch and leaves value at its default, without
            // an error.
            if (primitive.isNumber()) {
                propertyValue.value = primitive.getAsDouble();
            } else if (primitive.isString()) {
                propertyValue.value = primitive.getAsString();
            }
        } else if (valueElement.isJsonObject()) {
            JsonObject vectorObject = valueElement.getAsJsonObject();
            // All three axes must be present and extra keys are ignored; an object with x 1, y 2
            // and z 3 yields Vector3D(1, 2, 3), while one lacking z is rejected.
            if (vectorObject.has("x") && vectorObject.has("y") && vectorObject.has("z")) {
                double x = vectorObject.get("x").getAsDouble();
                double y = vectorObject.get("y").getAsDouble();
                double z = vectorObject.get("z").getAsDouble();
                propertyValue.value = new MathUtil.Vector3D(x, y, z);
            } else {
                throw new JsonParseException("Invalid Vector3D structure");
            }
        } else {
            // Arrays and JSON null values are rejected here.
            throw new JsonParseException("Unsupported type for 'value'");
        }

        return propertyValue;
    }
}
