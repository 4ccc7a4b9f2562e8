package com.meltador.crashcore.particles;

import com.meltador.crashcore.model.data.AnimationElement;
import com.meltador.crashcore.model.data.AnimationInstant;
import com.meltador.crashcore.model.data.AnimationValue;
import com.meltador.crashcore.utilities.MathUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One emitter of a custom particle: its shape and its properties, each a set of keyframes by
 * tick. Stored with SLAPI and sent to the panel as {"emitter": shape, "properties": {name: {tick:
 * {"interpolation": curve, "value": value}}}}.
 */
public class ParticleEmitter implements Serializable {

    private static final long serialVersionUID = 1L;

    // AnimationElement takes whole ticks, so keyframe and sample ticks are scaled by this to keep
    // fractional samples.
    private static final int TICK_SCALE = 1000;

    public String emitter = "point";
    public Map<String, TreeMap<Double, ParticlePropertyValue>> properties = new HashMap<>();

    // Keyframes turned into model animation timelines, built on first use. Not saved nor sent.
    private transient Map<String, AnimationElement> timelines;

    /**
     * Value of a property at a tick, blended between the keyframes around it with the curves of
     * model animations; before the first keyframe and after the last one the nearest keyframe
     * holds. Numbers are Doubles, vectors new MathUtil.Vector3Ds, strings are stepped. A property
     * without keyframes gives its default.
     */
    public Object getProperty(String name, double tick) {
        TreeMap<Double, ParticlePropertyValue> keyframes = properties.get(name);
        if (keyframes == null || keyframes.isEmpty()) return getDefault(name);

        if (timelines == null) timelines = new ConcurrentHashMap<>();
        AnimationElement timeline = timelines.computeIfAbsent(name, n -> toTimeline(keyframes));

        // From the first keyframe on, AnimationElement never falls back to its base value.
        int scaledTick = (int) Math.round(Math.max(tick, keyframes.firstKey()) * TICK_SCALE);
        Object value = timeline.getProperty(null, timeline.id, scaledTick);

        if (value instanceof double[] v) return new MathUtil.Vector3D(v[0], v[1], v[2]);
        if (value instanceof Number n) return n.doubleValue();
        return value;
    }

    /**
     * The timeline's property name picks AnimationElement's handling: "position" blends the
     * components of a vector, "model_id" steps, any other name blends a number.
     */
    private static AnimationElement toTimeline(TreeMap<Double, ParticlePropertyValue> keyframes) {
        Object first = keyframes.firstEntry().getValue().value;
        AnimationElement timeline = new AnimationElement(first instanceof MathUtil.Vector3D ? "position" : first instanceof String ? "model_id" : "value");

        for (Map.Entry<Double, ParticlePropertyValue> keyframe : keyframes.entrySet()) {
            AnimationValue value = new AnimationValue();
            value.value = keyframe.getValue().value instanceof MathUtil.Vector3D v ? new double[] {v.x, v.y, v.z} : keyframe.getValue().value;
            value.interpolation = keyframe.getValue().interpolation == null ? "linear" : keyframe.getValue().interpolation;

            AnimationInstant instant = new AnimationInstant((int) Math.round(keyframe.getKey() * TICK_SCALE));
            instant.properties.put(timeline.id, value);
            timeline.timeline.add(instant);
        }
        return timeline;
    }

    private static Object getDefault(String name) {
        return switch (name) {
            case "amount" -> 10.0d;
            case "speed" -> 20.0d;
            case "detail" -> 4.0d;
            case "velocity" -> 0.1d;
            case "size" -> 1.0d;
            case "scale" -> new MathUtil.Vector3D(1.0d, 1.0d, 1.0d);
            case "direction" -> new MathUtil.Vector3D(0.0d, 1.0d, 0.0d);
            case "color" -> new MathUtil.Vector3D(255.0d, 255.0d, 255.0d);
            case "position", "offset", "rotation" -> new MathUtil.Vector3D(0.0d, 0.0d, 0.0d);
            case "type" -> "flame";
            case "placement" -> "other";
            case "direction_system" -> "global";
            default -> 0.0d;
        };
    }
}
