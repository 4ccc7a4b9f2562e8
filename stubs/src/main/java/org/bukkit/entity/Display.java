// Stand-in for the Bukkit/Paper API (Minecraft can't be had here): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setTransformationMatrix(Matrix4f transformationMatrix);

    int getInterpolationDuration();

    void setInterpolationDuration(int duration);

    int getInterpolationDelay();

    void setInterpolationDelay(int ticks);

    float getShadowRadius();

    void setShadowRadius(float radius);

    float getShadowStrength();

    void setShadowStrength(float strength);
}
