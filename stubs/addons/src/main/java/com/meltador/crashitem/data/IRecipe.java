// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data;

import java.io.Serializable;

/** One of an item's recipes. */
public interface IRecipe extends Serializable {
}
