/*
 * Holds the oldest package record layout: identity, title, creation time, author, description, and
 * id lists for items, guis, blocks, commands, mobs, custom nodes and listeners. toV2 moves it into
 * the next layout.
 */
package com.meltador.crashcore.pkg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PackageData implements Serializable {
    /**
     * A fixed serial version, set to the same 1L value in every later layout class.
     */
    private static final long serialVersionUID = 1L;

    public UUID uuid;
    public String title;
    public long createdOn;
    public UUID createdBy;
    public String description;
    public List<Integer> items = new ArrayList<>();
    public List<Integer> guis = new ArrayList<>();
    public List<Integer> blocks = new ArrayList<>();
    public List<Integer> commands = new ArrayList<>();
    public List<Integer> mobs = new ArrayList<>();
    public List<UUID> customNodes = new ArrayList<>();
    public List<UUID> customListeners = new ArrayList<>();


    /**
     * Copies the scalar fields and hands over the same list objects, not copies, so an edit made
     * through either record shows in both. The emote and model lists of the second layout start
     * empty.
     */
    public PackageData2 toV2() {
        PackageData2 data = new PackageData2();
        data.uuid = this.uuid;
        data.title = this.title;
        data.createdOn = this.createdOn;
        data.createdBy = this.createdBy;
        data.description = this.description;
        data.items = this.items;
        data.guis = this.guis;
        data.blocks = this.blocks;
        data.commands = this.commands;
        data.mobs = this.mobs;
        data.customNodes = this.customNodes;
        data.customListeners = this.customListeners;


        return data;
    }
}
