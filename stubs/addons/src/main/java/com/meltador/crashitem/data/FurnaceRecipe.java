// Stand-in for the CrashItems add-on (it can't be had here): only the members the plug-in calls.
package com.meltador.crashitem.data;

/** A cooking recipe and the blocks that cook it. */
public class FurnaceRecipe implements IRecipe {

    private static final long serialVersionUID = 1L;

    public String input;
    public boolean active;
    public int amount = 1;
    public int time;
    public float experience;
    public boolean smoker;
    public boolean blasting;
    public boolean campfire;
    public boolean furnace;
    public boolean unlocks;
}
