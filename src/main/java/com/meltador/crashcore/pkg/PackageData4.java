/*
 * Holds the fourth layout, which adds loot table UUIDs to the third. toV5 produces the newest
 * layout, the one Package stores.
 */
package com.meltador.crashcore.pkg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PackageData4 extends PackageData3 implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<UUID> lootTables = new ArrayList<>();


    /**
     * Carries all eighteen fields over, with lists shared by reference, and the custom particle
     * list starts empty. A field added to an earlier layout also has to be copied in every later
     * toVn method, or it is dropped during the upgrade.
     */
    public PackageData5 toV5() {
        PackageData5 data = new PackageData5();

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
        data.lootTables = this.lootTables;

        return data;
    }
}
