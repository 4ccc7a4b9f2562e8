/*
 * Holds the second record layout, which inherits every first-layout field and adds emote ids and
 * custom model UUIDs. toV3 moves it forward one layout.
 */
package com.meltador.crashcore.pkg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PackageData2 extends PackageData implements Serializable {
    private static final long serialVersionUID = 1L;


    public List<Integer> emotes = new ArrayList<>();
    public List<UUID> customModels = new ArrayList<>();

    /**
     * Works the same way as toV2: list references are shared. The armor, world generator and sound
     * lists added in the third layout start empty.
     */
    public PackageData3 toV3() {
        PackageData3 data = new PackageData3();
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

        return data;
    }
}
