/*
 * Tag lookups for scripts. Vanilla item tags come from Bukkit, and custom tags stored on the item
 * are added when the crashitems addon is connected.
 */
package com.meltador.crashcore.script.miscellaneous;

import com.meltador.crashcore.net.ConnectionClientHandler;
import com.meltador.crashitem.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class TagManager {
    public static List<String> getItemTags(ItemStack item){
        Material type = item.getType();
        List<String> tags = new ArrayList<>();
        // Returns keys without their namespace, e.g. "logs" rather than "minecraft:logs", and
        // never includes custom item tags.
        for(Tag<Material> tag : Bukkit.getTags("items",Material.class)){
            if(tag.isTagged(type)){
                tags.add(tag.getKey().getKey());
            }
        }
        return tags;
    }

    public static boolean checkItemTags(ItemStack item,String tag){
        // tag is treated as a key in the minecraft namespace; a null from getTag means no such
        // vanilla tag exists.
        Tag<Material> bukkitTag = Bukkit.getTag("items", NamespacedKey.minecraft(tag), Material.class);
        if(bukkitTag!=null){
            if(bukkitTag.isTagged(item.getType())){
                return true;
            }
        }
        // Custom tags are checked only when "crashitems" is listed in
        // ConnectionClientHandler.addons.
        if(ConnectionClientHandler.addons.contains("crashitems")){
            if(item.hasItemMeta()){
                ItemMeta meta = item.getItemMeta();
                if(meta.getPersistentDataContainer().has(Main.TAG_KEY, PersistentDataType.STRING)) {
                    // Custom tags are a single string under Main.TAG_KEY with one tag per line,
                    // and a match must be exact.
                    List<String> tags = Arrays.asList(meta.getPersistentDataContainer().get(Main.TAG_KEY, PersistentDataType.STRING).split("\\n"));
                    if(tags.contains(tag)){
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
