/*
 * Wraps one package record in the newest layout, PackageData5, together with a flag telling
 * whether it is a local server package or a purchased one. getObjects resolves each id list in the
 * record against the static registry for that content kind and appends a JSON summary for every
 * object it finds. Links use the static network and server ids held by ConnectionClientHandler,
 * and its addons list decides which kinds are listed at all. save and remove both derive the same
 * file, named after the record's uuid with a .dat extension, inside a folder chosen by the flag.
 */
package com.meltador.crashcore.pkg;

import com.meltador.crashblock.data.NormalBlock;
import com.meltador.crashblock.data.NormalBlocks;
import com.meltador.crashblock.world.WorldGenerator;
import com.meltador.crashblock.world.WorldManager;
import com.meltador.crashcommand.data.Command;
import com.meltador.crashcommand.data.Commands;
import com.meltador.crashcore.Main;
import com.meltador.crashcore.model.CustomModel;
import com.meltador.crashcore.model.ModelEditor;
import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashcore.particles.CustomParticle;
import com.meltador.crashcore.particles.ParticleEditor;
import com.meltador.crashcore.script.CustomEvent;
import com.meltador.crashcore.script.CustomNode;
import com.meltador.crashcore.script.CustomNodes;
import com.meltador.crashcore.storage.SLAPI;
import com.meltador.crashitem.data.Item;
import com.meltador.crashitem.data.Items;
import com.meltador.crashitem.data.emote.Emote;
import com.meltador.crashitem.data.emote.Emotes;
import com.meltador.crashitem.data.gui.Gui;
import com.meltador.crashitem.data.gui.Guis;
import com.meltador.crashitem.data.loottable.LootTable;
import com.meltador.crashitem.data.loottable.LootTables;
import com.meltador.crashmob.data.Mob;
import com.meltador.crashmob.data.Mobs;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.UUID;

import org.bukkit.Material;

public class Package {

    /**
     * The package record itself, public and mutable. Its uuid names the stored file, so changing
     * the uuid after a save makes the next save or remove use a different file.
     */
    public PackageData5 data;
    /**
     * Selects the folder: "serverpackages" when true, "purchasedpackages" when false. save and
     * remove read it on each call, so flipping it between the two calls points them at different
     * folders.
     */
    public boolean local;


    /**
     * Starts an empty package with a fresh random UUID, the title "Untitled" and an empty
     * description. createdOn stays 0 and createdBy stays null, and every id list starts empty from
     * the field initializers.
     */
    public Package(boolean local) {
        this.local = local;
        this.data = new PackageData5();
        this.data.uuid = UUID.randomUUID();
        this.data.title = "Untitled";
        this.data.description = "";
    }

    /**
     * Wraps an existing record as given, with no copy and no checks. A null record makes any later
     * getObjects, save or remove call throw a NullPointerException.
     */
    public Package(PackageData5 data, boolean local) {
        this.data = data;
        this.local = local;
    }

    /**
     * Appends to the caller's array and never clears it, so calling it twice on one array
     * duplicates every entry. Each entry has an id, title, type and link, plus either an image
     * path or a modeltype. Entries come in a fixed order: custom models, then item-addon kinds,
     * block-addon kinds, mobs, commands, custom nodes, listeners, sounds and particles.
     */
    public void getObjects(JsonArray elements) {
        for(int i = 0; i < data.customModels.size(); i++) {
            // Ids that no longer resolve return null here and are skipped silently, so stale ids
            // in the record produce no entry and no error. The same skip pattern is used by every
            // kind that is looked up.
            CustomModel model = ModelEditor.models.get(data.customModels.get(i));
            if (model != null) {
                JsonObject element = new JsonObject();
                element.addProperty("id", model.data.uuid.toString());
                element.addProperty("image", "/images/invsee/items/stone.png");
                element.addProperty("title", model.data.name);
                element.addProperty("type", "Custom Model");
                // networkID and serverID are read at call time. If either is still null, string
                // concatenation writes the text "null" into the link.
                element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/model/" +
                        ConnectionClientHandler.serverID + "?file=" + model.data.uuid.toString() );
                elements.add(element);
            }
        }
        // Items, guis, emotes, armors and loot tables are only listed when the "crashitems" addon
        // is present. Their ids stay in the record either way.
        if (ConnectionClientHandler.addons.contains("crashitems")) {
            for (int i = 0; i < data.items.size(); i++) {
                Item item = Items.getItem(data.items.get(i), null);
                if (item != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("id", item.data.id);
                    // The attribute must be a String or null; any other stored type makes this
                    // cast throw ClassCastException.
                    String minecrafthead = (String) item.data.attributes.get("customskull");

                    // A player head with a customskull attribute is shown as a head model.
                    // Otherwise, textureType 0 maps to the vanilla icon (a DIAMOND_SWORD gives
                    // "/images/invsee/items/diamond_sword.png") and textureType 3 to a vanilla
                    // model id. Any other value uses the resource pack texture named by the item
                    // id. A player head without the attribute falls through to the textureType
                    // checks.
                    if (item.data.type == Material.PLAYER_HEAD && minecrafthead != null) {
                        element.addProperty("modeltype", "minecrafthead:" + minecrafthead);
                    } else if (item.data.textureType == 0) {
                        element.addProperty("image", "/images/invsee/items/" + item.data.type.toString().toLowerCase() + ".png");
                    } else if (item.data.textureType == 3) {
                        element.addProperty("modeltype", "minecraft:" + item.data.type.toString().toLowerCase());
                    } else {
                        element.addProperty("image", "/serverdata/" + ConnectionClientHandler.serverID +
                                "/resourcepack/assets/crashplugin/textures/item/" + item.data.id + ".png");
                    }

                    element.addProperty("title", item.data.name);
                    element.addProperty("type", "Item");
                    element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                            ConnectionClientHandler.serverID + "/iteminformation/" + item.data.id);
                    elements.add(element);
                }
            }
            for (int i = 0; i < data.guis.size(); i++) {
                Gui gui = Guis.guis.get(data.guis.get(i));

                if (gui != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("id", gui.data.id);
                    element.addProperty("image", "/serverdata/" + ConnectionClientHandler.serverID + "/resourcepack/assets/crashplugin/textures/gui/" + gui.data.id + ".png");
                    // Gui entries have no name field here, so the title is built from the id: id 5
                    // gives "Gui N.5".
                    element.addProperty("title", "Gui N." + gui.data.id);
                    element.addProperty("type", "Gui");
                    element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                            ConnectionClientHandler.serverID + "/guiinformation/" + gui.data.id);
                    elements.add(element);
                }
            }
            for(int i = 0; i < data.emotes.size(); i++) {
                Emote emote = Emotes.emotes.get(data.emotes.get(i));

                if (emote != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("id", emote.data.id);
                    element.addProperty("image", "/serverdata/" + ConnectionClientHandler.serverID + "/resourcepack/assets/crashplugin/textures/font/" + emote.data.id + ".png");
                    element.addProperty("title", emote.data.name);
                    element.addProperty("type", "Emote");
                    element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                            ConnectionClientHandler.serverID + "/emoteinformation/" + emote.data.id);
                    elements.add(element);
                }
            }
            // Armor ids are not looked up in any registry, so every id yields an entry. Id 7 gives
            // the image "/serverdata/<serverID>/armors/7_1.png" and the title "Armor N.7".
            for(int i = 0; i < data.armors.size(); i++) {
                int id = data.armors.get(i);
                JsonObject element = new JsonObject();
                element.addProperty("id", id);
                element.addProperty("image", "/serverdata/" + ConnectionClientHandler.serverID + "/armors/" + id + "_1.png");
                element.addProperty("title", "Armor N." + id);
                element.addProperty("type", "Armor");
                element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                        ConnectionClientHandler.serverID + "/armorinformation/" + id );
                elements.add(element);
            }
            for(int i = 0; i < data.lootTables.size(); i++) {
                UUID id = data.lootTables.get(i);
                // The entry id comes from the list's UUID rather than from the loot table object;
                // only the name is read from the object.
                LootTable lootTable = LootTables.getLootTable(id);
                if (lootTable != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("id", id.toString());
                    element.addProperty("image", "/images/invsee/items/chest.png" );
                    element.addProperty("title", lootTable.data.name);
                    element.addProperty("type", "LootTable");
                    element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                            ConnectionClientHandler.serverID + "/loottableinformation/" + id );
                    elements.add(element);
                }
            }
        }

        // The "crashblock" addon gates both normal blocks and world generators.
        if (ConnectionClientHandler.addons.contains("crashblock")) {
            for (int i = 0; i < data.blocks.size(); i++) {
                NormalBlock block = NormalBlocks.getNormalBlock(data.blocks.get(i), null);
                if (block != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("id", block.data.id);
                    // Blocks get only a modeltype built from the lower-cased material name, such
                    // as "minecraft:stone", and no image.
                    element.addProperty("modeltype", "minecraft:" + block.data.type.toString().toLowerCase());
                    element.addProperty("title", block.data.name);
                    element.addProperty("type", "Block");
                    element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                            ConnectionClientHandler.serverID + "/normalblockinformation/" + block.data.id );
                    elements.add(element);
                }
            }
            for(int i = 0; i < data.worldGenerators.size(); i++) {
                WorldGenerator generator = WorldManager.getWorldGenerator(data.worldGenerators.get(i), null);
                if (generator != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("id", generator.data.uuid.toString());
                    element.addProperty("image", "/images/crashcommand/CommandBlock.webp" );
                    element.addProperty("title", generator.data.name);
                    element.addProperty("type", "World Generator");
                    element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                            ConnectionClientHandler.serverID + "/generatorinformation/" + generator.data.uuid.toString() );
                    elements.add(element);
                }
            }
        }

        // Mobs are listed only when the "crashmob" addon is present.
        if (ConnectionClientHandler.addons.contains("crashmob")) {
            for (int i = 0; i < data.mobs.size(); i++) {
                Mob mob = Mobs.getMob(data.mobs.get(i), null);
                if (mob != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("id", mob.data.id);
                    element.addProperty("image", "/images/invsee/items/zombie_head.png");
                    element.addProperty("title", mob.data.name);
                    element.addProperty("type", "Mob");
                    element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                            ConnectionClientHandler.serverID + "/mobinformation/" + mob.data.id);
                    elements.add(element);
                }
            }
        }
        // Commands are listed only when the "crashcommand" addon is present.
        if (ConnectionClientHandler.addons.contains("crashcommand")) {
            for (int i = 0; i < data.commands.size(); i++) {
                Command command = Commands.getCommand(data.commands.get(i), null);
                if (command != null) {
                    JsonObject element = new JsonObject();
                    element.addProperty("id", command.data.id);
                    element.addProperty("image", "/images/crashcommand/CommandBlock.webp" );
                    element.addProperty("title", command.data.name);
                    element.addProperty("type", "Command");
                    element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/serverdata/" +
                            ConnectionClientHandler.serverID + "/commandinformation/" + command.data.id );
                    elements.add(element);
                }
            }

        }


        // Custom nodes, listeners, sounds and particles are listed regardless of addons, like
        // custom models.
        for(int i = 0; i < data.customNodes.size(); i++) {
            CustomNode node = CustomNodes.nodes.get(data.customNodes.get(i));
            if (node != null) {
                JsonObject element = new JsonObject();
                element.addProperty("id", node.data.uuid.toString() );
                element.addProperty("image", "/images/invsee/items/bedrock.png" );
                element.addProperty("title", node.data.name);
                element.addProperty("type", "Custom Node");
                element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/editor/" +
                        ConnectionClientHandler.serverID + "/customnodes?file=" + node.data.uuid.toString());
                elements.add(element);
            }
        }
        for(int i = 0; i < data.customListeners.size(); i++) {
            // Listener UUIDs resolve through CustomNodes.customevent, not through the nodes map
            // used above.
            CustomEvent event = CustomNodes.customevent.get(data.customListeners.get(i));
            if (event != null) {
                JsonObject element = new JsonObject();
                element.addProperty("id", event.data.uuid.toString() );
                element.addProperty("image", "/images/invsee/items/paper.png" );
                element.addProperty("title", event.data.name);
                element.addProperty("type", "Listeners");
                element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/editor/" +
                        ConnectionClientHandler.serverID + "/customevents?file=" + event.data.uuid.toString());
                elements.add(element);
            }
        }
        for(int i = 0; i < data.sounds.size(); i++) {
            String sound = data.sounds.get(i);
            // Sounds are plain strings with no registry behind them, so only null entries are
            // skipped. The string serves as both id and title, and every sound links to the same
            // resource pack page.
            if (sound != null) {
                JsonObject element = new JsonObject();
                element.addProperty("id", sound);
                element.addProperty("image", "/images/invsee/items/note_block.png" );
                element.addProperty("title", sound );
                element.addProperty("type", "Sound");
                element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/server/" +
                        ConnectionClientHandler.serverID + "/resourcepack");
                elements.add(element);
            }
        }
        for(int i = 0; i < data.customParticles.size(); i++) {
            CustomParticle particles = ParticleEditor.particles.get(data.customParticles.get(i));
            if (particles != null) {
                JsonObject element = new JsonObject();
                element.addProperty("id", particles.data.id.toString());
                // The preview image is a .gif named by the particle id, unlike the .png paths used
                // by the other kinds.
                element.addProperty("image", "/serverdata/" + ConnectionClientHandler.serverID + "/particleimgs/" + particles.data.id.toString() + ".gif" );
                element.addProperty("title", particles.data.name);
                element.addProperty("type", "Custom Particles");
                element.addProperty("link", "/crashpanel/network/" + ConnectionClientHandler.networkID + "/particles/" +
                        ConnectionClientHandler.serverID + "?file=" + particles.data.id.toString());
                elements.add(element);
            }
        }
    }

    /**
     * Writes data to "<uuid>.dat", so saving again overwrites the previous file. The result of
     * mkdirs is not checked. A failed save is thrown to the caller.
     */
    public void save() {
        // The folder is recomputed from the plugin's data folder on each call and matches the one
        // remove uses.
        File folder = new File(Main.INSTANCE.getDataFolder(), local ? "serverpackages" : "purchasedpackages");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        try {
            // For example, a record whose uuid prints as "abc" is written to "abc.dat".
            SLAPI.save(data, new File(folder, data.uuid.toString() + ".dat"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the file written by save from the folder given by the current flag. File.delete
     * returns false instead of throwing when the file is missing, and the result is not read, so
     * removing a package that was never saved does nothing visible. The in-memory record is left
     * untouched.
     */
    public void remove() {
        File folder = new File(Main.INSTANCE.getDataFolder(), local ? "serverpackages" : "purchasedpackages");
        try {
            new File(folder, data.uuid.toString() + ".dat").delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
