/*
 * Keyframe value paired with the name of the curve used to reach it.
 */
package com.meltador.crashcore.model.data;

import java.io.Serializable;

public class AnimationValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object value;
    public String interpolation;


}
