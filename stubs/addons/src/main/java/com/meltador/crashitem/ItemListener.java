// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The players the item listener follows (the stand-in add-on follows none: it has no item behaviour). */
public class ItemListener {

    public static Set<UUID> players = ConcurrentHashMap.newKeySet();
}
