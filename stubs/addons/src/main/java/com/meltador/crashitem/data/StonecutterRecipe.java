// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data;

public class StonecutterRecipe implements IRecipe {

    private static final long serialVersionUID = 1L;

    public String input;
    public boolean active;
    public int amount = 1;
}
