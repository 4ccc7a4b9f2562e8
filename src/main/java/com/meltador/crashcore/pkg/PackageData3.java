/*
 * Holds the third layout, which adds armor ids, world generator UUIDs and sound names, kept as
 * plain strings, to the second. Because each layout extends the one before, a record reaches the
 * newest form by chaining toV3, toV4 and toV5.
 */
package com.meltador.crashcore.pkg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PackageData3 extends PackageData2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<Integer> armors = new ArrayList<>();
    public List<UUID> worldGenerators = new ArrayList<>();
    public List<String> sounds = new ArrayList<>();

    /**
     * Carries all seventeen inherited and own fields over, with lists shared by reference. The
     * loot table list of the fourth layout starts empty.
     */
    public PackageData4 toV4() {
        PackageData4 data = new PackageData4();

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
        data.emotes = this.emotes;
        data.customModels = this.customModels;
        data.armors = this.armors;
        data.worldGenerators = this.worldGenerators;
        data.sounds = this.sounds;

        return data;
    }
}
