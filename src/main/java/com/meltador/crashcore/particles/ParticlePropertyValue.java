package com.meltador.crashcore.particles;

import java.io.Serializable;

/**
 * One keyframe of an emitter property: value is a Double, a String or a MathUtil.Vector3D, and
 * interpolation (may be null, read as linear) is the curve used to reach it from the keyframe
 * before.
 */
public class ParticlePropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public String interpolation;
    public Object value;

    public ParticlePropertyValue() {
    }
}
