/*
 * Snaps a display entity's yaw to the nearest of four right angles, adds an offset, applies it
 * with zero pitch and returns the applied yaw.
 */
package com.meltador.crashcore.utilities;

import org.bukkit.entity.Display;

public class DisplayUtils {

    public static float rotateBlock(Display display, float yaw, float add) {
        if (display != null) {

            // Yaw 150 or -160 lands here and becomes 180 plus the offset; a null display skips all
            // branches and returns 0.
            if ((yaw >= 135 && yaw <= 180) || (yaw >= -180 && yaw <= -135)) {
                display.setRotation(180 + add, 0);
                return 180 + add;
            } else if (yaw > -135 && yaw <= -45) {
                display.setRotation((-90) + add, 0);
                return -90 + add;
            } else if (yaw > 45 && yaw <= 135) {
                display.setRotation(90 + add, 0);
                return 90 + add;
            } else {
                display.setRotation(add, 0);
                return add;
            }

        }
        return 0;
    }

}
