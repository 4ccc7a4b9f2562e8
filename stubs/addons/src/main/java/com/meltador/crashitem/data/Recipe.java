// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data;

/** A crafting recipe: 9 grid slots (item names). */
public class Recipe implements IRecipe {

    private static final long serialVersionUID = 1L;

    public String[] items = new String[9];
    public boolean active;
    public boolean shapeless;
    public int amount = 1;
    public boolean unlocks;
}
