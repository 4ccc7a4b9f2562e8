package com.meltador.crashcore.utilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class SkullUtils {

    /**
     * A player head wearing the skin at textureUrl (a textures.minecraft.net address). The profile
     * id comes from the address, so heads of the same skin stack. A malformed address gives a
     * plain head.
     */
    public static ItemStack getSkull(String textureUrl) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8)), null);
        PlayerTextures textures = profile.getTextures();
        try {
            textures.setSkin(new URL(textureUrl));
        } catch (MalformedURLException e) {
            return item;
        }
        profile.setTextures(textures);
        meta.setOwnerProfile(profile);
        item.setItemMeta(meta);
        return item;
    }
}
