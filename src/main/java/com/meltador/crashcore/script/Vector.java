package com.meltador.crashcore.script;

import com.google.gson.JsonArray;

import java.io.Serializable;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * The scripts' 3D vector: values holds x, y, z and callers may change it in place.
 */
public class Vector implements Serializable{
    private static final long serialVersionUID = 1L;

    public float[] values;

    public Vector(double x, double y, double z) {
        values = new float[]{(float) x, (float) y, (float) z};
    }

    public Vector(float[] values) {
        this.values = values.clone();
    }

    public Vector(Location loc) {
        this(loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * The unit direction of a yaw and pitch in radians, as Minecraft looks: yaw 0 faces +z, a
     * positive pitch faces down.
     */
    public Vector(double yaw, double pitch) {
        this(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vector copy() {
        return new Vector(values);
    }

    /**
     * Returns a new vector of length 1; this one is left unchanged. The zero vector gives NaN.
     */
    public Vector normalize() {
        double length = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        return new Vector(values[0] / length, values[1] / length, values[2] / length);
    }

    public Location getLocation(World world) {
        return new Location(world, values[0], values[1], values[2]);
    }

    public org.bukkit.util.Vector getVector() {
        return new org.bukkit.util.Vector(values[0], values[1], values[2]);
    }

    /**
     * Turns this vector in place by the angle (right-handed) about the axis, which need not have
     * length 1 (Rodrigues' formula), and returns it.
     */
    public Vector rotateVector(float[] axis, double angle) {
        double length = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        double kx = axis[0] / length, ky = axis[1] / length, kz = axis[2] / length;
        double x = values[0], y = values[1], z = values[2];
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double dot = (kx * x + ky * y + kz * z) * (1 - cos);
        values[0] = (float) (x * cos + (ky * z - kz * y) * sin + kx * dot);
        values[1] = (float) (y * cos + (kz * x - kx * z) * sin + ky * dot);
        values[2] = (float) (z * cos + (kx * y - ky * x) * sin + kz * dot);
        return this;
    }

    public static Vector fromJson(JsonArray array) {
        return new Vector(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    public JsonArray toJsonArray() {
        JsonArray array = new JsonArray();
        array.add(values[0]);
        array.add(values[1]);
        array.add(values[2]);
        return array;
    }
}
