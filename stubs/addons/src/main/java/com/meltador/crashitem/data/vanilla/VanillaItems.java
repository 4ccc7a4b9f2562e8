// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data.vanilla;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Material;

/** Vanilla items the add-on gives a script to (the stand-in gives none). */
public class VanillaItems {

    public static HashMap<Material, UUID> items = new HashMap<>();
}
