/*
 * Returns the server-internal entity behind a Bukkit entity by calling the craft entity class's
 * getHandle through reflection, caching the found method in a static field so later calls skip the
 * class lookup.
 */
package com.meltador.crashcore.utilities;

import com.meltador.crashcore.packet.ChannelManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

public class NMSUtils {

    private static Method handleMethod;

    public static Entity getEntityHandle(org.bukkit.entity.Entity entity) {

        try {
            // Store the CraftEntity handle method if it has not been defined yet
            if (handleMethod == null) {
                Class<?> craftEntityClass = ChannelManager.getNMSClass("org.bukkit.craftbukkit.", "entity.CraftEntity");
                handleMethod = craftEntityClass.getMethod("getHandle");
            }

            // Return the entity handle
            return (Entity) handleMethod.invoke(entity);
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Any reflection failure is printed and execution falls through to return null, so
            // callers must handle a null handle.
            e.printStackTrace();
        }

        return null;
    }
}
